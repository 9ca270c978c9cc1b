// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.easupgrade.impl.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.easupgrade.impl.dao.EasUpgradeLog;

public class EasUpgradeLogService {

    public static EasUpgradeLogService getInstance() {
        return new EasUpgradeLogService();
    }

    public void add(EasUpgradeLog log) {
    }

    public DynamicObject get(Long selectedUpgradeModelId) {
        return null;
    }
}
