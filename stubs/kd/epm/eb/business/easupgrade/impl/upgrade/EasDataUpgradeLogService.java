// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.easupgrade.impl.upgrade;

import kd.epm.eb.business.easupgrade.impl.dao.EasDataUpgradeLog;

public class EasDataUpgradeLogService {

    public static EasDataUpgradeLogService getInstance() {
        return new EasDataUpgradeLogService();
    }

    public void add(EasDataUpgradeLog log) {
    }
}
