// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
// The EAS system is outside: getEasDataSources gives the EAS data sources (isc_data_source records of the store), the
// one last chosen (the id given) first; the status updates write the member (memupstatus) and data (dataupstatus) upgrade
// status of the eb_easupgrade_record records (mode 1 member, 2 data, 3 both); the upgrade itself is EAS's, not played.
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

    public void upEasModelStatus(DynamicObject[] selectedRows, Object status, int upgradeType) {
        for (DynamicObject row : selectedRows) {
            if (upgradeType != 2) {
                setStatus(row.getPkValue(), "memupstatus", status);
            }
            if (upgradeType != 1) {
                setStatus(row.getPkValue(), "dataupstatus", status);
            }
        }
    }

    public void startEasModelMemberUpgrade(Object upgradeModelId) {
        setStatus(upgradeModelId, "memupstatus", kd.epm.eb.business.easupgrade.enums.UpgradeStatus.ING);
    }

    public void upEasModelMemberUpgrade(Object upgradeModelId, Object status, Object object2) {
        setStatus(upgradeModelId, "memupstatus", status);
    }

    public void upEasModelDataUpgradeStatus(Object upgradeModelId, Object status) {
        setStatus(upgradeModelId, "dataupstatus", status);
    }

    public void startEasModelDataUpgrade(Object upgradeModelId) {
        setStatus(upgradeModelId, "dataupstatus", kd.epm.eb.business.easupgrade.enums.UpgradeStatus.ING);
    }

    private static void setStatus(Object upgradeModelId, String field, Object status) {
        DynamicObject record = kd.bos.runner.Store.byId("eb_easupgrade_record", upgradeModelId);
        if (record != null) {
            record.set(field, ((kd.epm.eb.business.easupgrade.enums.UpgradeStatus) status).getVal());
        }
    }
}
