// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class ObjectSerialUtil {

    public static Object deSerializedBytes(Object str) {
        return null;
    }

    public static Object toSerializedToDynaObj(DynamicObject decomposeScheme) {
        return null;
    }

    public static Object deSerializedToDynaObj(String string, String string2) {
        return null;
    }

    public static String toByteSerialized(Object focusedids) {
        return null;
    }
}
