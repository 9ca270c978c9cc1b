// Stand-in, not the real class: finds the type a plug-in casts getControl's result to (the checkcast
// right after the call in the caller's byte code), so the runner's view can hand out a control of that type.
package kd.bos.runner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CallerCast {

    private static final Map<String, byte[]> CODE = new ConcurrentHashMap<>();

    private CallerCast() {
    }

    /** The class the first caller outside kd.bos casts the result of the current call to, or null. */
    static Class<?> castType() {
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
            if (next + 2 >= code.length || (code[next] & 0xff) != 0xc0) {
                return null;
            }
            int index = ((code[next + 1] & 0xff) << 8) | (code[next + 2] & 0xff);
            String name = classNames(cls).get(index);
            return name == null || name.startsWith("[") ? null : Class.forName(name.replace('/', '.'), false, cls.getClassLoader());
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            return null;
        }
    }

    private static final Map<Class<?>, Map<Integer, String>> CLASS_NAMES = new ConcurrentHashMap<>();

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
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 1: utf[i] = in.readUTF(); break;
                    case 7: classRef[i] = in.readUnsignedShort(); break;
                    case 8: case 16: case 19: case 20: in.skipBytes(2); break;
                    case 15: in.skipBytes(3); break;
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
        int n = in.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            in.skipBytes(6);
            int attrs = in.readUnsignedShort();
            for (int a = 0; a < attrs; a++) {
                in.skipBytes(2);
                in.skipBytes(in.readInt());
            }
        }
    }
}
