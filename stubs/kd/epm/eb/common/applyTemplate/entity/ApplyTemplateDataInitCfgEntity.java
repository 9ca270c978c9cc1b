// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.entity;

import java.util.Set;

public class ApplyTemplateDataInitCfgEntity {

    public ApplyTemplateDataInitCfgEntity() {
    }

    public Set<Long> getDimIds() {
        return null;
    }

    public Set<String> getColumnKeys() {
        return null;
    }

    public void setDimIds(Set cacheSelectedDataInitPanelDimIds) {
    }

    public void setColumnKeys(Object hashSet) {
    }
}
