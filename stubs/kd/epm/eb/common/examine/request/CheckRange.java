// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.request;

import java.util.Map;

public class CheckRange {

    public CheckRange() {
    }

    public CheckRange(int value, Map dimensionViews, Map allDimMems, Object list) {
    }

    public java.util.Map<String, java.util.Set<String>> getCheckRange() {
        return null;
    }

    public Object setSeq(int andIncrement) {
        return null;
    }
}
