// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.functions;

import java.util.List;

public class FunctionTableResult extends FunctionResult {

    public String[] getTableHead() {
        return null;
    }

    public List<String[]> getTableRows() {
        return null;
    }
}
