// Stand-in, not the real class: only what this project calls, with plain defaults; the upgrade checks are the other
// module's engine: here one check, whose findings are store records (see EbUpgradeCheck).
package kd.epm.eb.business.ebupgrades.constants;

import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;

public class EbUpgradeCheckPluginEnum {

    public static EbUpgradeCheckPluginEnum[] values() {
        return new EbUpgradeCheckPluginEnum[] {new EbUpgradeCheckPluginEnum()};
    }

    public EbUpgradeCheck getEbUpgradeCheck() {
        return new EbUpgradeCheck();
    }
}
