// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

public class AdjustRecordColInfo {

    public AdjustRecordColInfo() {
    }

    public String getKey() {
        return null;
    }

    public void setKey(Object key) {
    }

    public void setAdjust(Object bigDecimal) {
    }

    public void setType(Object object) {
    }

    public Object getAdjust() {
        return null;
    }

    public void setPreAdjust(Object object) {
    }

    public Object getPreAdjust() {
        return null;
    }

    public void setAfterAdjust(Object value) {
    }

    public AppRecordColType getType() {
        return null;
    }

    public Object getAfterAdjust() {
        return null;
    }
}
