// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.Set;

public class RefDimColInfo {

    public RefDimColInfo() {
    }

    public java.util.Set<String> getRefFunctionDims() {
        return null;
    }

    public Set<String> getRefParamDims() {
        return null;
    }
}
