// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.functions;

public class FunctionStrResult extends FunctionResult {

    public Object getShowStr() {
        return null;
    }
}
