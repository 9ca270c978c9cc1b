// Stand-in, not the real class: only what this project calls; upgradeIntercept stops the action (a business error with
// the tip) while the data center is locked for an upgrade (UpgradesHelper.isUpLocked), but on the upgrade's progress page
// (eb_upgradeprogress), which the model list shows while the lock is held and whose backrun serves the upgrade under way.
package kd.epm.eb.business.ebupgrades.utils;

public interface UpgradeHandler {

    default Object handle(Object inputStream) {
        return null;
    }

    default void upgradeIntercept(Object view, Object key) {
        if (UpgradesHelper.isUpLocked() && !"eb_upgradeprogress".equals(((kd.bos.form.IFormView) view).getFormShowParameter().getFormId())) {
            throw new kd.bos.exception.KDBizException("The budget models are being upgraded: " + key + " is not available until the upgrade ends.");
        }
    }
}
