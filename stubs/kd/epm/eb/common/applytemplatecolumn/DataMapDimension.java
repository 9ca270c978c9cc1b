// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

public class DataMapDimension {

    public DataMapDimension() {
    }

    public String getDimNum() {
        return null;
    }

    public Long getDimensionRememberId() {
        return null;
    }

    public long getDimensionId() {
        return 0L;
    }

    public Object getMembNum() {
        return null;
    }

    public boolean isVar() {
        return false;
    }

    public void setDimensionId(Object longValue) {
    }

    public void setDimNum(String dimNum) {
    }

    public void setMembNum(Object object) {
    }

    public void setDimensionRememberId(Object object) {
    }

    public void setVar(Object isVar) {
    }
}
