// Stand-in, not the real class: collection checks (isEmpty/isNotEmpty), asList/asSet, include (the set holds one of the list's
// elements) and getBase (the list's ints) work.
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Set;

public class CollectionUtils {

    public static boolean isEmpty(Object selectedRows) {
        if (selectedRows instanceof java.util.Collection) {
            return ((java.util.Collection<?>) selectedRows).isEmpty();
        }
        if (selectedRows instanceof java.util.Map) {
            return ((java.util.Map<?, ?>) selectedRows).isEmpty();
        }
        return selectedRows == null || selectedRows.getClass().isArray() && java.lang.reflect.Array.getLength(selectedRows) == 0;
    }



    public static boolean include(Set selectedNodeIds, List parentIds) {
        return selectedNodeIds != null && parentIds != null && parentIds.stream().anyMatch(selectedNodeIds::contains);
    }




    public static int[] getBase(List selectedRows) {
        return selectedRows == null ? null : ((List<?>) selectedRows).stream().mapToInt(i -> ((Number) i).intValue()).toArray();
    }



    public static boolean isNotEmpty(Object arrayList) {
        return !isEmpty(arrayList);
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return new java.util.ArrayList<>(java.util.Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... items) {
        return new java.util.LinkedHashSet<>(java.util.Arrays.asList(items));
    }
}
