// Stand-in, not the real class: toByteSerialized/deSerializedBytes use Java serialization in Base64; the rest are plain defaults.
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class ObjectSerialUtil {

    public static <T> T deSerializedBytes(Object str) {
        if (str == null) {
            return null;
        }
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(str.toString())))) {
            return (T) in.readObject();

        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Object toSerializedToDynaObj(DynamicObject decomposeScheme) {
        return null;
    }

    public static Object deSerializedToDynaObj(String billNumber, String serializedData) {
        return null;
    }

    public static String toByteSerialized(Object focusedids) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(focusedids);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
