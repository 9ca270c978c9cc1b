// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.request;

import java.util.Map;

public class CheckRange {

    public CheckRange() {
    }

    public CheckRange(int value, Map dimensionViews, Map allDimMems, Object list) {
    }

    public Map getCheckRange() {
        return null;
    }

    public Object setSeq(int andIncrement) {
        return null;
    }
}
