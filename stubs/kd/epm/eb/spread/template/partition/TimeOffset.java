// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.partition;

public class TimeOffset {

    public TimeOffset() {
    }

    public TimeOffset(int value, int value2) {
    }

    public Integer getNum() {
        return null;
    }

    public String getOffsetType() {
        return null;
    }
}
