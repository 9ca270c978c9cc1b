// Stand-in, not the real class: ids as longs (null or not a number: 0).
package kd.epm.epbs.common.util;

public class IDUtils {

    public static Long toLong(Object customParam) {
        return toLong2(customParam);
    }

    public static long toLong2(Object newValue) {
        Object id = newValue instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) newValue).getPkValue() : newValue;
        return id instanceof Number ? ((Number) id).longValue() : id != null && id.toString().matches("-?\\d+") ? Long.parseLong(id.toString()) : 0L;
    }

    public static boolean isNotNull(Object modelId) {
        return toLong2(modelId) != 0L;
    }

    public static boolean isNotEmptyLong(Long viewId) {
        return isNotNull(viewId);
    }
}
