// Stand-in, not the real class: only what this project calls; a holder of the entry and split-entry configs by entry key
// (mergeAllEntryConfig gives both).
package kd.epm.eb.common.applytemplatecolumn;

import java.util.Map;

public class BgApplyENtryInfo {

    private Map<String, EntryTemplateConfig> entryTemplateConfig;
    private Map<String, EntryTemplateConfig> splitEntryConfig;

    public BgApplyENtryInfo() {
    }

    public Map<String, EntryTemplateConfig> getEntryTemplateConfig() {
        return entryTemplateConfig;
    }

    public Map<String, EntryTemplateConfig> getSplitEntryConfig() {
        return splitEntryConfig;
    }

    public void setSplitEntryConfig(Map splitEntry) {
        this.splitEntryConfig = splitEntry;
    }

    public void setEntryTemplateConfig(Map entryTemplateConfig) {
        this.entryTemplateConfig = entryTemplateConfig;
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
