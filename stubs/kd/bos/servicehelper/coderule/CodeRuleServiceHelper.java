// Stand-in, not the real class: only what this project calls; getBatchNumber gives numbers of the form <entity>-<n> from
// a counter (no code rules are kept).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final java.util.concurrent.atomic.AtomicLong NEXT = new java.util.concurrent.atomic.AtomicLong();

    public static String[] getBatchNumber(String entityName, DynamicObject bgDecomposeDy, Object org, int value) {
        String[] numbers = new String[value];
        for (int i = 0; i < value; i++) {
            numbers[i] = entityName + "-" + NEXT.incrementAndGet();
        }
        return numbers;
    }
}
