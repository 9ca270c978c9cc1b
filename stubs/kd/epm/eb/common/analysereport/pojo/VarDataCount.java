// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo;

public class VarDataCount {

    public Object getAllTotalCount() {
        return null;
    }

    public Object getAllSussCount() {
        return null;
    }
}
