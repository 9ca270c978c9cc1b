// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.Map;

public class BgApplyENtryInfo {

    public BgApplyENtryInfo() {
    }

    public Map<String, EntryTemplateConfig> getEntryTemplateConfig() {
        return null;
    }

    public Map<String, EntryTemplateConfig> getSplitEntryConfig() {
        return null;
    }

    public void setSplitEntryConfig(Map splitEntry) {
    }

    public void setEntryTemplateConfig(Map entryTemplateConfig) {
    }

    public Map<String, EntryTemplateConfig> mergeAllEntryConfig() {
        return null;
    }
}
