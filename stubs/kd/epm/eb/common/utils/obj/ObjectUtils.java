// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.obj;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class ObjectUtils {

    public static boolean equals(Object oldValue, Object newValue) {
        return false;
    }

    public static DynamicObject filterObject(Object bizObj, Object filters, boolean flag) {
        return null;
    }

    public static List<Map<String, Object>> toMap(DynamicObject model, Object fields) {
        return null;
    }
}
