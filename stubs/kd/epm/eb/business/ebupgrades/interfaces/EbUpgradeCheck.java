// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.ebupgrades.interfaces;

import java.util.List;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;

public class EbUpgradeCheck {

    public List<EbUpgradeCheckResultPojo> upgradeCheck(List models) {
        return null;
    }
}
