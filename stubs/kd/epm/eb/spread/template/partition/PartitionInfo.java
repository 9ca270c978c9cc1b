// Stand-in, not the real class: a dynamic template's partition info, keeping the start cell, the time offset and the
// actual-data settings.
package kd.epm.eb.spread.template.partition;

public class PartitionInfo {

    private String startposition;

    private TimeOffset timeOffset;

    private boolean actualDataInRow;

    private int actualDataPartitionNumber;

    public PartitionInfo(String fg, Object object) {
        this.startposition = fg;
    }

    public PartitionInfo() {
    }

    public String getStartposition() {
        return startposition;
    }

    public void setTimeOffset(TimeOffset timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setActualDataInRow(boolean actualDataInRow) {
        this.actualDataInRow = actualDataInRow;
    }

    public void setActualDataPartitionNumber(int intStr) {
        this.actualDataPartitionNumber = intStr;
    }

    public TimeOffset getTimeOffset() {
        return timeOffset;
    }

    public void setStartposition(String startposition) {
        this.startposition = startposition;
    }
}
