// Stand-in, not the real class: only what this project calls; an adjusted column of an adjust record keeping what is set
// (its key, type — MEASURE or not —, the adjustment and the values before and after it).
package kd.epm.eb.common.centralapproval;

public class AdjustRecordColInfo implements java.io.Serializable {

    private String key;
    private AppRecordColType type;
    private Object adjust;
    private Object preAdjust;
    private Object afterAdjust;

    public AdjustRecordColInfo() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key == null ? null : key.toString();
    }

    public void setAdjust(Object adjust) {
        this.adjust = adjust;
    }

    public void setType(Object type) {
        this.type = type instanceof AppRecordColType ? (AppRecordColType) type : null;
    }

    public Object getAdjust() {
        return adjust;
    }

    public void setPreAdjust(Object preAdjust) {
        this.preAdjust = preAdjust;
    }

    public Object getPreAdjust() {
        return preAdjust;
    }

    public void setAfterAdjust(Object value) {
        this.afterAdjust = value;
    }

    public AppRecordColType getType() {
        return type;
    }

    public Object getAfterAdjust() {
        return afterAdjust;
    }
}
