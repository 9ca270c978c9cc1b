// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Set;

public class CollectionUtils {

    public static boolean isEmpty(Object selectedRows) {
        return false;
    }

    public static Object asList(Object indStr, Object indStr2, Object indStr3, Object indStr4, Object indStr5, Object indStr6, Object indStr7, Object indStr8, Object indStr9) {
        return null;
    }

    public static Object asList(Object object, Object object2, Object object3, Object object4, Object object5, Object object6, Object object7) {
        return null;
    }

    public static boolean include(Set selectedNodeIds, List parentIds) {
        return false;
    }

    public static Object asList(Long key, Long value) {
        return null;
    }

    public static Object asList(String propertyId, String propValueId) {
        return null;
    }

    public static Object asList(String id, String number, String name, Object object, String memberType) {
        return null;
    }

    public static int[] getBase(List selectedRows) {
        return null;
    }

    public static Set<String> asSet(Object strings) {
        return null;
    }

    public static Object asList(String[] strings) {
        return null;
    }

    public static boolean isNotEmpty(Object arrayList) {
        return false;
    }

    public static Object asSet(String... strings) {
        return null;
    }
}
