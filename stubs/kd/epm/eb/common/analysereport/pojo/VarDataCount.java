// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo;

public class VarDataCount {

    public int getAllTotalCount() {
        return 0;
    }

    public int getAllSussCount() {
        return 0;
    }
}
