// Stand-in, not the real class: only what this project calls; the member of a dimension a measure column maps to
// (dimension number and id, member number), keeping what is set.
package kd.epm.eb.common.applytemplatecolumn;

public class DataMapDimension {

    private String dimNum;
    private Long dimensionRememberId;
    private long dimensionId;
    private Object membNum;
    private boolean var;

    public DataMapDimension() {
    }

    public String getDimNum() {
        return dimNum;
    }

    public Long getDimensionRememberId() {
        return dimensionRememberId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public Object getMembNum() {
        return membNum;
    }

    public boolean isVar() {
        return var;
    }

    public void setDimensionId(Object dimId) {
        dimensionId = dimId == null ? 0L : Long.parseLong(dimId.toString());
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public void setMembNum(Object memNum) {
        membNum = memNum;
    }

    public void setDimensionRememberId(Object rememberId) {
        dimensionRememberId = rememberId == null ? null : Long.valueOf(rememberId.toString());
    }

    public void setVar(Object isVar) {
        var = Boolean.TRUE.equals(isVar) || "true".equals(String.valueOf(isVar));
    }
}
