// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.ebupgrades.utils;

public interface UpgradeHandler {

    default Object handle(Object inputStream) {
        return null;
    }

    default void upgradeIntercept(Object view, Object key) {
    }
}
