// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.templateperm;

public class TemplatePermUpgradeHelper {

    public static TemplatePermUpgradeHelper getInstance() {
        return null;
    }

    public void upgradeModelTemplatePermData(Long modelId) {
    }
}
