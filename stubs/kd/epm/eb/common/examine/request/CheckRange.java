// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its members by dimension number (those it is made with).
package kd.epm.eb.common.examine.request;

import java.util.Map;

public class CheckRange {

    public CheckRange() {
    }

    public CheckRange(int value, Map dimensionViews, Map allDimMems, Object list) {
        if (allDimMems != null) {
            checkRange.putAll(allDimMems);
        }
    }

    private final java.util.Map<String, java.util.Set<String>> checkRange = new java.util.LinkedHashMap<>();

    public java.util.Map<String, java.util.Set<String>> getCheckRange() {
        return checkRange;
    }

    public Object setSeq(int andIncrement) {
        return null;
    }
}
