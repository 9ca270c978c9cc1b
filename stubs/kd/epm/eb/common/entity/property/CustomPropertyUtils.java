// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.entity.property;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class CustomPropertyUtils {

    public static boolean hasCustomProperty(String dimensionNumber) {
        return false;
    }

    public static Map<Long, Set<Long>> queryPropertyValue(List allParentIds) {
        return null;
    }

    public static List<Map<String, Object>> queryAllPropertyValue(List memberIds) {
        return null;
    }

    public static Map<Object, DynamicObject> getCustomPropertyValue(Set propValueIdSet, Object object) {
        return null;
    }

    public static String checkRefCustomPropertyValue(Set cusPropertiesIds) {
        return null;
    }

    public static void clearErrorPropertyByRef() {
    }
}
