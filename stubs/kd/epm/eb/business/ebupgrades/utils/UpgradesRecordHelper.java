// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.ebupgrades.utils;

public class UpgradesRecordHelper {

    public static Object getMainRecordNew(Object object) {
        return null;
    }
}
