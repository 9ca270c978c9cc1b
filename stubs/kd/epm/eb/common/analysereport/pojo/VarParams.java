// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo;

public class VarParams {

    public VarParams() {
    }

    public java.util.Set<Long> getFunctionIds() {
        return null;
    }
}
