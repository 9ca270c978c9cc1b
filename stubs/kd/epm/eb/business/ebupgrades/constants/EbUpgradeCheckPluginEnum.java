// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.ebupgrades.constants;

import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;

public class EbUpgradeCheckPluginEnum {

    public static EbUpgradeCheckPluginEnum[] values() {
        return null;
    }

    public EbUpgradeCheck getEbUpgradeCheck() {
        return null;
    }
}
