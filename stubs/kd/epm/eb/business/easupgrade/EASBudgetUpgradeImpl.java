// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.easupgrade;

import java.util.List;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;

public class EASBudgetUpgradeImpl {

    public static EASBudgetUpgradeImpl getInstance() {
        return new EASBudgetUpgradeImpl();
    }

    public List<IEASUpgradeResult> upgrade(IEASUpgradeParam param) {
        return null;
    }
}
