// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its schema and the upgrade
// model id given.
package kd.epm.eb.business.easupgrade.face;

import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class IEASUpgradeParam {

    private final IEASSchema schema = new IEASSchema();
    private Long upgradeModelId;

    public void setUpgradeBaseData(Boolean upgradeBaseData) {
    }

    public void setUpgradeData(Boolean upgradeData) {
    }

    public IEASSchema getEASSchema() {
        return schema;
    }

    public void setApplication(ApplicationTypeEnum application) {
    }

    public void setUpgradeModelId(Long selectedUpgradeModelId) {
        upgradeModelId = selectedUpgradeModelId;
    }

    public void setEpmDataSourceId(Long selectEpmDataSourceId) {
    }

    public void setUpgradeSourceId(Long selectedEasDbId) {
    }

    public Object getUpgradeModelId() {
        return upgradeModelId;
    }

    public void setSyncData(boolean syncData) {
    }
}
