// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.easupgrade.utils;

public class EASUpgradeUtils {

    public static String getDataCenter(Long esDbId) {
        return null;
    }
}
