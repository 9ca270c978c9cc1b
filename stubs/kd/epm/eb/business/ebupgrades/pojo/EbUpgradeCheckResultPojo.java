// Stand-in, not the real class: only what this project calls; a finding of the upgrade check stand-in (model, result,
// suggestion, ignore option), kept as it is given and cached by the page (Serializable).
package kd.epm.eb.business.ebupgrades.pojo;


public class EbUpgradeCheckResultPojo implements java.io.Serializable {

    private Long modelId;
    private String result;
    private String suggest;
    private Boolean ignoreOption;

    public EbUpgradeCheckResultPojo() {
    }

    public EbUpgradeCheckResultPojo(Long modelId, String result, String suggest, Boolean ignoreOption) {
        this.modelId = modelId;
        this.result = result;
        this.suggest = suggest;
        this.ignoreOption = ignoreOption;
    }

    public Boolean getIgnoreOption() {
        return ignoreOption;
    }

    public Long getModelId() {
        return modelId;
    }

    public kd.epm.eb.business.ebupgrades.constants.EbUpgradeItemEnum getEbUpgradeItem() {

        return kd.epm.eb.business.ebupgrades.constants.EbUpgradeItemEnum.MODEL;
    }

    public String getResult() {
        return result;
    }

    public String getSuggest() {
        return suggest;
    }
}
