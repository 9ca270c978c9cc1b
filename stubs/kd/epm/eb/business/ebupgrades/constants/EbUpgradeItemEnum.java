// Stand-in, not the real class: only what this project calls; the upgrade check stand-in has one item, the model check.
package kd.epm.eb.business.ebupgrades.constants;

public enum EbUpgradeItemEnum {
    MODEL;

    public String getItem() {
        return name();
    }

    public String getBridge() {
        return "Model";
    }
}
