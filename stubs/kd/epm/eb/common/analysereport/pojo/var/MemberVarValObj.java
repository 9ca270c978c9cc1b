// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.var;

public class MemberVarValObj {

    public Long getVarValId() {
        return null;
    }

    public Long getVarId() {
        return null;
    }

    public Long getViewId() {
        return null;
    }
}
