// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.entity.tableconfig;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.applyTemplate.TempDimConfig;

public class DimFlexInfo {

    public DimFlexInfo() {
    }

    public Map<String, TempDimConfig> getColDimConfig() {
        return null;
    }

    public Map<String, TempDimConfig> getRowDimConfig() {
        return null;
    }

    public Map<String, TempDimConfig> getHidDimConfig() {
        return null;
    }

    public void addDimConfig(TempDimConfig dimConfig) {
    }

    public Set<String> getColDims() {
        return null;
    }

    public TempDimConfig getDimConfig(String dimNumber) {
        return null;
    }

    public Set<String> getRowDims() {
        return null;
    }

    public Object getDimConfigList() {
        return null;
    }

    public Set<String> getHideDims() {
        return null;
    }
}
