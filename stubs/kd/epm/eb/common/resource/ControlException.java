// Stand-in, not the real class: only what this project calls; erorrOther wraps an unexpected error.
package kd.epm.eb.common.resource;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ControlException extends RuntimeException {

    public static RuntimeException erorrOther(Throwable ex) {
        return new RuntimeException(String.valueOf(ex), ex);
    }

    public static Map<String, String> queryGroupName(Set groupIds) {
        return null;
    }

    public static void notDefaultBizProp(Object entityNumber) {
    }

    public static void existMoreModel(Collection models) {
    }

    public static void notModelOrVersion() {
    }

    public static void notDimensionMappings(Object entityNumber) {
    }

    public static void notDimensionMapping(Object bizModel, Object entityNumber) {
    }

    public static void notDimensionMappings(Map bizModelMap, Object entityNumber, Object object) {
    }
}
