// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.easupgrade.face;

import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class IEASUpgradeParam {

    public void setUpgradeBaseData(Boolean booleanValue) {
    }

    public void setUpgradeData(Boolean booleanValue) {
    }

    public IEASSchema getEASSchema() {
        return null;
    }

    public void setApplication(ApplicationTypeEnum application) {
    }

    public void setUpgradeModelId(Long selectedUpgradeModelId) {
    }

    public void setEpmDataSourceId(Long selectEpmDataSourceId) {
    }

    public void setUpgradeSourceId(Long selectedEasDbId) {
    }

    public Object getUpgradeModelId() {
        return null;
    }

    public void setSyncData(boolean flag) {
    }
}
