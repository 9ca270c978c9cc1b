// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
// The EAS system is outside: getEasDataSources gives the EAS data sources (isc_data_source records of the store), the
// one last chosen (the id given) first.
package kd.epm.eb.business.easupgrade.impl.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EasUpgradeService {

    public static EasUpgradeService getInstance() {
        return new EasUpgradeService();
    }

    public DynamicObjectCollection getEasDataSources(long easdbtoCache) {
        DynamicObjectCollection sources = kd.bos.runner.Store.query("isc_data_source", "id, number, name", null, null, 0);
        sources.sort(java.util.Comparator.comparing(s -> s.getLong("id") != easdbtoCache));
        return sources;
    }

    public void checkVersion(Long easDbId) {
    }

    public void easModeltoEbModel(Long easDbId) {
    }

    public void upEasModelStatus(DynamicObject[] selectedRows, Object object, int value) {
    }

    public void startEasModelMemberUpgrade(Object upgradeModelId) {
    }

    public void upEasModelMemberUpgrade(Object upgradeModelId, Object object, Object object2) {
    }

    public void upEasModelDataUpgradeStatus(Object upgradeModelId, Object object) {
    }

    public void startEasModelDataUpgrade(Object upgradeModelId) {
    }
}
