// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.ebupgrades.pojo;


public class EbUpgradeCheckResultPojo {

    public Boolean getIgnoreOption() {
        return null;
    }

    public Object getEbUpgradeItem() {
        return null;
    }

    public Object getResult() {
        return null;
    }

    public Object getSuggest() {
        return null;
    }
}
