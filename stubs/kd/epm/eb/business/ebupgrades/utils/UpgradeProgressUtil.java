// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.ebupgrades.utils;

import java.util.List;
import java.util.Map;

public class UpgradeProgressUtil {

    public static boolean rollBack() {
        return false;
    }

    public static boolean reUpgradeTest(List needUpgradeModel) {
        return false;
    }

    public static boolean upgradeFailed() {
        return false;
    }

    public static boolean upgradeRollFailed() {
        return false;
    }

    public static boolean doPreUpgrades(List needUpgradeModel) {
        return false;
    }

    public static Map<String, Double> getCurrentProgress() {
        return null;
    }
}
