// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.easupgrade.constant;

public enum EasUpgradeConstants {
    EB_EAS_DIM_MAP;

    public static String[] UPGRADE_TABLES;

    public boolean containsKey(String dimtarget) {
        return false;
    }

    public Object get(String dimtarget) {
        return null;
    }
}
