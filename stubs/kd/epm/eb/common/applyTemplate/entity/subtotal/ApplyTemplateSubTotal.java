// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.entity.subtotal;

import java.util.List;

public class ApplyTemplateSubTotal {

    public boolean isShowSubTotal() {
        return false;
    }

    public List<SubTotalConfig> getSubTotalConfigs() {
        return null;
    }

    public void setShowSubTotal(boolean showSubTotal) {
    }

    public void setSubTotalConfigs(List subTotalConfigList) {
    }
}
