// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.quote;

public class RefDimStrInfo {

    public Object getRefParamDims() {
        return null;
    }

    public java.util.Set<String> getRefFunctionDims() {
        return null;
    }
}
