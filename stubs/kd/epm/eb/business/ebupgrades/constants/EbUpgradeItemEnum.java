// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.ebupgrades.constants;

public enum EbUpgradeItemEnum {
    ;

    public String getItem() {
        return null;
    }

    public String getBridge() {
        return null;
    }
}
