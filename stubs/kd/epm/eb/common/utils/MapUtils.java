// Stand-in, not the real class: only what this project calls; sortByValueAsc orders by value, mergeMap unites the value sets key by key.
package kd.epm.eb.common.utils;

import java.util.Map;

public class MapUtils {

    public static Map<String, Integer> sortByValueAsc(Map levelMap) {
        Map<String, Integer> sorted = new java.util.LinkedHashMap<>();
        ((Map<String, Integer>) levelMap).entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }

    public static void mergeMap(Map sourceMap, Map unionMap) { // each key's values added to those unionMap holds for it
        ((Map<Object, Object>) sourceMap).forEach((key, values) -> {
            if (values instanceof java.util.Collection) {
                ((java.util.Collection<Object>) unionMap.computeIfAbsent(key, k -> new java.util.LinkedHashSet<>())).addAll((java.util.Collection<?>) values);
            } else {
                unionMap.put(key, values);
            }
        });
    }
}
