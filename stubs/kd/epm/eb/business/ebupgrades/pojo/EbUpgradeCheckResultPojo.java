// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.ebupgrades.pojo;


public class EbUpgradeCheckResultPojo {

    public Boolean getIgnoreOption() {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public kd.epm.eb.business.ebupgrades.constants.EbUpgradeItemEnum getEbUpgradeItem() {

        return null;
    }

    public String getResult() {
        return null;
    }

    public String getSuggest() {
        return null;
    }
}
