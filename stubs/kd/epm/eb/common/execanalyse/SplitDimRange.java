// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

public class SplitDimRange {

    public SplitDimRange() {
    }

    public SplitMemberRange getMemberRange(int i) {
        return null;
    }

    public void addMemberRange(Object memberRange) {
    }
}
