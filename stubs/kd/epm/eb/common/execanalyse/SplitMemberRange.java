// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

public class SplitMemberRange {

    public SplitMemberRange() {
    }

    public SplitMemberRange(Object start, Object end, boolean containAll) {
    }

    public void setEnd(int curDimRetainSize) {
    }

    public int getEnd() {
        return 0;
    }

    public int getStart() {
        return 0;
    }

    public void setContainAll(boolean containAll) {
    }
}
