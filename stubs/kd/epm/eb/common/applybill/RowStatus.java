// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class RowStatus {

    public RowStatus() {
    }

    public RowStatus(int index, boolean preSplitRowIsClose) {
    }

    public int getIndex() {
        return 0;
    }

    public boolean isClose() {
        return false;
    }
}
