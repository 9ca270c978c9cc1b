// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.var;

public class MemberVarValObj {

    public Object getVarValId() {
        return null;
    }

    public Object getVarId() {
        return null;
    }

    public Object getViewId() {
        return null;
    }
}
