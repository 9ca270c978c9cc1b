// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.templateperm;

public class TemplatePermUpgradeHelper {

    public static TemplatePermUpgradeHelper getInstance() {
        return new TemplatePermUpgradeHelper();
    }

    public void upgradeModelTemplatePermData(Long modelId) {
    }
}
