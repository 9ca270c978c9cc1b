// Stand-in, not the real class: only what this project calls, with plain defaults; getNumberStringList
// hands out one running number (000001, 000002, ...) per object, counted per entity; getNumber the next one for one object.
package kd.epm.eb.common.utils.base;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceUtils {

    public static String getNumber(String string, DynamicObject dynamicObject) {
        return getNumberStringList(string, List.of(dynamicObject)).get(0);
    }

    private static final java.util.Map<String, java.util.concurrent.atomic.AtomicLong> NEXT = new java.util.concurrent.ConcurrentHashMap<>();

    public static List<String> getNumberStringList(String p0, List<DynamicObject> p1) {
        java.util.concurrent.atomic.AtomicLong next = NEXT.computeIfAbsent(p0, k -> new java.util.concurrent.atomic.AtomicLong());
        return p1.stream().map(o -> String.format("%06d", next.incrementAndGet())).collect(java.util.stream.Collectors.toList());
    }
}
