// Stand-in, not the real class: finds the type a plug-in casts getControl's (or getValue's) result to (the checkcast
// right after the call in the caller's byte code, or, when the result is kept in a local variable first, the first
// cast of that variable; a toString() called on it at once reads it as a String), so the runner's view can hand out a
// control of that type (and an entry row's base-data field kept as an id can be read as its record).
package kd.bos.runner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CallerCast {

    private static final Map<String, byte[]> CODE = new ConcurrentHashMap<>();

    private CallerCast() {
    }

    /** The class the first caller outside kd.bos casts the result of the current call to, or null. */
    public static Class<?> castType() {
        StackWalker.StackFrame f = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(s -> s.filter(fr -> !fr.getClassName().startsWith("kd.bos.") && !fr.getClassName().startsWith("java."))
                        .findFirst().orElse(null));
        if (f == null) {
            return null;
        }
        try {
            Class<?> cls = f.getDeclaringClass();
            String key = cls.getName() + "." + f.getMethodName() + f.getDescriptor();
            byte[] code = CODE.get(key);

            if (code == null) {
                code = codeOf(cls, f.getMethodName(), f.getDescriptor());
                if (code == null) {
                    return null;
                }
                CODE.put(key, code);
            }
            int bci = f.getByteCodeIndex();
            int next = bci + ((code[bci] & 0xff) == 0xb9 ? 5 : 3);
            if ((code[next] & 0xff) == 0xb6 && "toString".equals(METHOD_NAMES.get(cls).get(((code[next + 1] & 0xff) << 8) | (code[next + 2] & 0xff)))) {
                return String.class; // getValue(...).toString(): read as a text
            }
            int index = castAt(code, next);
            if (index < 0) {
                index = castOfLocal(code, next);
            }
            if (index < 0) {
                return null;
            }
            String name = classNames(cls).get(index);
            return name == null || name.startsWith("[") ? null : Class.forName(name.replace('/', '.'), false, cls.getClassLoader());
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /** The class index of a checkcast at this offset, or -1. */
    private static int castAt(byte[] code, int at) {
        return at + 2 < code.length && (code[at] & 0xff) == 0xc0 ? ((code[at + 1] & 0xff) << 8) | (code[at + 2] & 0xff) : -1;
    }

    /** A result kept in a local variable first (astore): the class index of the first cast of a later load of it, or -1. */
    private static int castOfLocal(byte[] code, int at) {
        int op = code[at] & 0xff;
        int local = op >= 0x4b && op <= 0x4e ? op - 0x4b : op == 0x3a ? code[at + 1] & 0xff : -1;
        if (local < 0) {
            return -1;
        }
        for (int i = at + length(code, at); i < code.length; i += length(code, i)) {
            op = code[i] & 0xff;
            if (op == 0x3a && (code[i + 1] & 0xff) == local || local < 4 && op == 0x4b + local) {
                return -1;
            }
            if ((op == 0x19 && (code[i + 1] & 0xff) == local || local < 4 && op == 0x2a + local) && castAt(code, i + length(code, i)) >= 0) {
                return castAt(code, i + length(code, i));
            }
        }
        return -1;
    }

    /** The length of the instruction at this offset. */
    private static int length(byte[] code, int i) {
        int op = code[i] & 0xff;
        if (op == 0xaa || op == 0xab) {
            int p = (i + 4) & ~3;
            return op == 0xaa ? p - i + 12 + 4 * (readInt(code, p + 8) - readInt(code, p + 4) + 1) : p - i + 8 + 8 * readInt(code, p + 4);
        }
        if (op == 0xc4) {
            return (code[i + 1] & 0xff) == 0x84 ? 6 : 4;
        }
        if (op == 0xb9 || op == 0xba || op == 0xc8 || op == 0xc9) {
            return 5;
        }
        if (op == 0xc5) {
            return 4;
        }
        if (op == 0x11 || op == 0x13 || op == 0x14 || op == 0x84 || op >= 0x99 && op <= 0xa8 || op >= 0xb2 && op <= 0xb8
                || op == 0xbb || op == 0xbd || op == 0xc0 || op == 0xc1 || op == 0xc6 || op == 0xc7) {
            return 3;
        }
        return op == 0x10 || op == 0x12 || op >= 0x15 && op <= 0x19 || op >= 0x36 && op <= 0x3a || op == 0xa9 || op == 0xbc ? 2 : 1;
    }

    private static int readInt(byte[] code, int p) {
        return ((code[p] & 0xff) << 24) | ((code[p + 1] & 0xff) << 16) | ((code[p + 2] & 0xff) << 8) | (code[p + 3] & 0xff);
    }

    private static final Map<Class<?>, Map<Integer, String>> CLASS_NAMES = new ConcurrentHashMap<>();
    /** The name of the method of each method reference of a class's constant pool. */
    private static final Map<Class<?>, Map<Integer, String>> METHOD_NAMES = new ConcurrentHashMap<>();

    private static Map<Integer, String> classNames(Class<?> cls) throws IOException {
        Map<Integer, String> names = CLASS_NAMES.get(cls);
        if (names == null) {
            codeOf(cls, "", "");
            names = CLASS_NAMES.get(cls);
        }
        return names;
    }

    /** The byte code of a method, read from the class file; records the class's constant pool class names too. */
    private static byte[] codeOf(Class<?> cls, String method, String descriptor) throws IOException {
        try (InputStream raw = cls.getClassLoader().getResourceAsStream(cls.getName().replace('.', '/') + ".class")) {
            if (raw == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(raw.readAllBytes()));
            in.skipBytes(8);
            int count = in.readUnsignedShort();
            String[] utf = new String[count];
            int[] classRef = new int[count];
            int[] nameAndType = new int[count];
            int[] methodRef = new int[count];
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 1: utf[i] = in.readUTF(); break;
                    case 7: classRef[i] = in.readUnsignedShort(); break;
                    case 8: case 16: case 19: case 20: in.skipBytes(2); break;
                    case 15: in.skipBytes(3); break;
                    case 10: in.skipBytes(2); methodRef[i] = in.readUnsignedShort(); break;
                    case 12: nameAndType[i] = in.readUnsignedShort(); in.skipBytes(2); break;
                    case 5: case 6: in.skipBytes(8); i++; break;
                    default: in.skipBytes(4); break;
                }
            }
            Map<Integer, String> names = new ConcurrentHashMap<>();
            for (int i = 1; i < count; i++) {
                if (classRef[i] != 0) {
                    names.put(i, utf[classRef[i]]);
                }
            }
            CLASS_NAMES.put(cls, names);
            Map<Integer, String> methodNames = new ConcurrentHashMap<>();
            for (int i = 1; i < count; i++) {
                if (methodRef[i] != 0 && utf[nameAndType[methodRef[i]]] != null) {
                    methodNames.put(i, utf[nameAndType[methodRef[i]]]);
                }
            }
            METHOD_NAMES.put(cls, methodNames);
            in.skipBytes(6);
            in.skipBytes(2 * in.readUnsignedShort());
            skipMembers(in);
            int methods = in.readUnsignedShort();
            for (int m = 0; m < methods; m++) {
                in.skipBytes(2);
                String name = utf[in.readUnsignedShort()];
                String desc = utf[in.readUnsignedShort()];
                int attrs = in.readUnsignedShort();
                for (int a = 0; a < attrs; a++) {
                    String attr = utf[in.readUnsignedShort()];
                    int len = in.readInt();
                    if (attr.equals("Code") && name.equals(method) && desc.equals(descriptor)) {
                        in.skipBytes(4);
                        byte[] code = new byte[in.readInt()];
                        in.readFully(code);
                        return code;
                    }
                    in.skipBytes(len);
                }
            }
            return null;
        }
    }

    private static void skipMembers(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            in.skipBytes(6);
            int attrs = in.readUnsignedShort();
            for (int a = 0; a < attrs; a++) {
                in.skipBytes(2);
                in.skipBytes(in.readInt());
            }
        }
    }
}
