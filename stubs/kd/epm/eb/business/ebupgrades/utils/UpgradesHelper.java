// Stand-in, not the real class: only what this project calls; the data center is locked for an upgrade while an
// eb_upgraderecord record of the store has the status "upgrading".
package kd.epm.eb.business.ebupgrades.utils;

public class UpgradesHelper {

    public static boolean isUpLocked() {
        return !kd.bos.runner.Store.find("eb_upgraderecord", new kd.bos.orm.query.QFilter("status", "=", "upgrading"), null, 1).isEmpty();
    }
}
