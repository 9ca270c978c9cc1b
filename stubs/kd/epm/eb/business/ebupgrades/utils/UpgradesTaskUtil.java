// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.ebupgrades.utils;

public class UpgradesTaskUtil {

    public static UpgradesTaskUtil getInstance() {
        return new UpgradesTaskUtil();
    }

    public void clearDataEntityCache(String entityNumber) {
    }
}
