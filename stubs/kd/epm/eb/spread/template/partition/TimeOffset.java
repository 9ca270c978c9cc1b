// Stand-in, not the real class: a time offset (a number and its type), keeping what it is made with.
package kd.epm.eb.spread.template.partition;

public class TimeOffset {

    private Integer num;

    private String offsetType;

    public TimeOffset() {
    }

    public TimeOffset(int num, int offsetType) {
        this.num = num;
        this.offsetType = String.valueOf(offsetType);
    }

    public Integer getNum() {
        return num;
    }

    public String getOffsetType() {
        return offsetType;
    }
}
