// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.partition;

public class PartitionInfo {

    public PartitionInfo(String fg, Object object) {
    }

    public PartitionInfo() {
    }

    public String getStartposition() {
        return null;
    }

    public void setTimeOffset(TimeOffset timeOffset) {
    }

    public void setActualDataInRow(boolean flag) {
    }

    public void setActualDataPartitionNumber(int intStr) {
    }

    public TimeOffset getTimeOffset() {
        return null;
    }

    public void setStartposition(String string) {
    }
}
