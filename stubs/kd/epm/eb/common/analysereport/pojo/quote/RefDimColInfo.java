// Stand-in, not the real class: only what this project calls; it holds the referenced dimension numbers that are added to it.
package kd.epm.eb.common.analysereport.pojo.quote;

import java.util.Set;

public class RefDimColInfo {

    public RefDimColInfo() {
    }

    private final Set<String> refFunctionDims = new java.util.LinkedHashSet<>();
    private final Set<String> refParamDims = new java.util.LinkedHashSet<>();

    public java.util.Set<String> getRefFunctionDims() {
        return refFunctionDims;
    }

    public Set<String> getRefParamDims() {
        return refParamDims;
    }
}
