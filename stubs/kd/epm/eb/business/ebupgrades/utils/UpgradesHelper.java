// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.ebupgrades.utils;

public class UpgradesHelper {

    public static boolean isUpLocked() {
        return false;
    }
}
