// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.ebupgrades.utils;

public class UpgradesTaskUtil {

    public static UpgradesTaskUtil getInstance() {
        return null;
    }

    public void clearDataEntityCache(String string) {
    }
}
