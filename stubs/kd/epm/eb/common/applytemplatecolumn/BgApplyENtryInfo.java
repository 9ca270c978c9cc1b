// Stand-in, not the real class: only what this project calls; a holder of the entry and split-entry configs by entry key
// (mergeAllEntryConfig gives both; none: empty); configs read from JSON come back as EntryTemplateConfig.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.Map;

public class BgApplyENtryInfo {

    private Map<String, EntryTemplateConfig> entryTemplateConfig = new java.util.LinkedHashMap<>();
    private Map<String, EntryTemplateConfig> splitEntryConfig = new java.util.LinkedHashMap<>();

    public BgApplyENtryInfo() {
    }

    public Map<String, EntryTemplateConfig> getEntryTemplateConfig() {
        return entryTemplateConfig;
    }

    public Map<String, EntryTemplateConfig> getSplitEntryConfig() {
        return splitEntryConfig;
    }

    public void setSplitEntryConfig(Map splitEntry) {
        this.splitEntryConfig = configs(splitEntry);
    }

    public void setEntryTemplateConfig(Map entryTemplateConfig) {
        this.entryTemplateConfig = configs(entryTemplateConfig);
    }

    /** The configs by entry key (those read from JSON as EntryTemplateConfig). */
    private static Map<String, EntryTemplateConfig> configs(Map<?, ?> configs) {
        if (configs == null) {
            return null;
        }
        Map<String, EntryTemplateConfig> map = new java.util.LinkedHashMap<>();
        configs.forEach((k, v) -> map.put(String.valueOf(k), v instanceof Map
                ? new com.alibaba.fastjson.JSONObject((Map<String, Object>) v).toJavaObject(EntryTemplateConfig.class) : (EntryTemplateConfig) v));
        return map;
    }

    public Map<String, EntryTemplateConfig> mergeAllEntryConfig() {
        Map<String, EntryTemplateConfig> all = new java.util.LinkedHashMap<>();
        if (entryTemplateConfig != null) {
            all.putAll(entryTemplateConfig);
        }
        if (splitEntryConfig != null) {
            all.putAll(splitEntryConfig);
        }
        return all;
    }
}
