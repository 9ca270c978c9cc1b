// Stand-in, not the real class: only what this project calls; it keeps a variable's id, its value's member id and view id.
package kd.epm.eb.common.analysereport.pojo.var;

public class MemberVarValObj {

    private Long varId;
    private Long varValId;
    private Long viewId;

    public MemberVarValObj() {
    }

    public MemberVarValObj(Long varId, Long varValId, Long viewId) {
        this.varId = varId;
        this.varValId = varValId;
        this.viewId = viewId;
    }

    public Long getVarValId() {
        return varValId;
    }

    public Long getVarId() {
        return varId;
    }

    public Long getViewId() {
        return viewId;
    }
}
