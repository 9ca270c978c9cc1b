// Stand-in, not the real class: only what this project calls; keeps the dimension settings added to it, by dimension number
// in the order added, and gives those of each panel (row, column, hidden: the setting's panel value); its JSON is the list of settings.
package kd.epm.eb.common.applyTemplate.entity.tableconfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;

public class DimFlexInfo {

    private final Map<String, TempDimConfig> dimConfigs = new LinkedHashMap<>();

    public DimFlexInfo() {
    }

    private Map<String, TempDimConfig> ofPanel(TempDimConfigType type) {
        Map<String, TempDimConfig> result = new LinkedHashMap<>();
        dimConfigs.forEach((dim, config) -> {
            if (String.valueOf(type.getValue()).equals(String.valueOf(config.getPanel()))) {
                result.put(dim, config);
            }
        });
        return result;
    }

    @com.alibaba.fastjson.annotation.JSONField(serialize = false, deserialize = false)
    public Map<String, TempDimConfig> getColDimConfig() {
        return ofPanel(TempDimConfigType.COLDIM);
    }

    @com.alibaba.fastjson.annotation.JSONField(serialize = false, deserialize = false)
    public Map<String, TempDimConfig> getRowDimConfig() {
        return ofPanel(TempDimConfigType.ROWDIM);
    }

    @com.alibaba.fastjson.annotation.JSONField(serialize = false, deserialize = false)
    public Map<String, TempDimConfig> getHidDimConfig() {
        return ofPanel(TempDimConfigType.HIDEDIM);
    }

    public void addDimConfig(TempDimConfig dimConfig) {
        dimConfigs.put(dimConfig.getDimensionNumber(), dimConfig);
    }

    @com.alibaba.fastjson.annotation.JSONField(serialize = false, deserialize = false)
    public Set<String> getColDims() {
        return getColDimConfig().keySet();
    }

    public TempDimConfig getDimConfig(String dimNumber) {
        return dimConfigs.get(dimNumber);
    }

    @com.alibaba.fastjson.annotation.JSONField(serialize = false, deserialize = false)
    public Set<String> getRowDims() {
        return getRowDimConfig().keySet();
    }

    public Object getDimConfigList() {
        return new java.util.ArrayList<>(dimConfigs.values());
    }

    /** What its JSON gives back: the settings in order. */
    public void setDimConfigList(java.util.List<TempDimConfig> list) {
        list.forEach(this::addDimConfig);
    }

    @com.alibaba.fastjson.annotation.JSONField(serialize = false, deserialize = false)
    public Set<String> getHideDims() {
        return getHidDimConfig().keySet();
    }
}
