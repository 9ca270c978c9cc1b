// Stand-in, not the real class: only what this project calls; ids: null or 0 is "no id", toLong parses numbers and text (0 when missing), toLongs and $toLongs each of a set, collection or array, toStringCollection and toStrings each as a text.
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Set;

public class IDUtils {

    public static boolean isEmptyLong(Object modelId) {
        return isNull(modelId);
    }

    public static boolean isNotEmptyLong(Object modelId) {
        return !isNull(modelId);
    }

    public static boolean isNull(Object bizRangeId) {
        Long id = toLong(bizRangeId);
        return id == null || id == 0L;
    }

    /** Each id as a text, in the collection's order. */
    public static java.util.Collection<String> toStringCollection(java.util.Collection filterSet) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        filterSet.forEach(id -> texts.add(String.valueOf(id)));
        return texts;
    }

    public static boolean isNotNull(Object modelId) {
        return !isNull(modelId);
    }

    public static boolean equals(Object parentDecomposeOrgId, Object orgId) {
        return java.util.Objects.equals(toLong(parentDecomposeOrgId), toLong(orgId));
    }

    public static String toString(Object index) {
        return index == null ? null : String.valueOf(index);
    }

    public static List<String> toStrings(List selectedIds) {
        return selectedIds == null ? null : new java.util.ArrayList<>(toStringCollection(selectedIds));
    }

    public static <T extends java.util.Collection<Long>> T $toLongs(Object ids) {
        return toLongs(ids);
    }

    /** Each id as a Long: a set gives a set, another collection or an array a list; null gives null. */
    @SuppressWarnings("unchecked")
    public static <T extends java.util.Collection<Long>> T toLongs(Object ids) {
        if (ids == null) {
            return null; // no ids given
        }
        java.util.Collection<?> in = ids instanceof Object[] ? java.util.Arrays.asList((Object[]) ids) : (java.util.Collection<?>) ids;
        java.util.Collection<Long> out = in instanceof java.util.Set ? new java.util.LinkedHashSet<>() : new java.util.ArrayList<>();
        in.forEach(i -> out.add(toLong(i)));
        return (T) out;
    }

    public static Long toLong(Object i) {
        if (i instanceof Number) {
            return ((Number) i).longValue();
        }
        if (i instanceof kd.bos.dataentity.entity.DynamicObject) {
            return toLong(((kd.bos.dataentity.entity.DynamicObject) i).getPkValue());
        }
        if (i == null || String.valueOf(i).trim().isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(String.valueOf(i).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isEmptyObj(Object viewStr) {
        return viewStr == null || String.valueOf(viewStr).trim().isEmpty();
    }
}
