// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.quote;

public class QuoteTemplateUpgradeService {

    public QuoteTemplateUpgradeService() {
    }

    public void upgradeTemplateQuote(long toModelId, boolean flag) {
    }

    public void updateTemplateMemberQuote() {
    }

    public void saveTemplateMemberQuote(Long modelId) {
    }
}
