// Stand-in, not the real class: only what this project calls, with plain defaults; getCurrentProgress reads the latest
// upgrade run (eb_upgraderecord, see UpgradesServiceImpl.doUpgrades): the percent of its models done (modelentry rows), under
// "success" while it is upgrading or done, else under its status (rolling, rolled, rollFailed, failed); no run: an empty map.
// reUpgradeTest: the latest run is done and holds one of the models done; upgradeFailed / upgradeRollFailed: its status is
// failed / rollFailed.
package kd.epm.eb.business.ebupgrades.utils;

import java.util.List;
import java.util.Map;

public class UpgradeProgressUtil {

    public static boolean rollBack() {
        return false;
    }

    public static boolean reUpgradeTest(List needUpgradeModel) {
        for (kd.bos.dataentity.entity.DynamicObject run : kd.bos.runner.Store.find("eb_upgraderecord", null, "id desc", 1)) {
            return "done".equals(run.getString("status")) && run.getDynamicObjectCollection("modelentry").stream()
                    .anyMatch(m -> "done".equals(m.getString("status")) && needUpgradeModel.contains(m.getLong("model")));
        }
        return false;
    }

    public static boolean upgradeFailed() {
        return latestStatus("failed");
    }

    public static boolean upgradeRollFailed() {
        return latestStatus("rollFailed");
    }

    private static boolean latestStatus(String status) {
        return kd.bos.runner.Store.find("eb_upgraderecord", null, "id desc", 1).stream().anyMatch(run -> status.equals(run.getString("status")));
    }

    public static boolean doPreUpgrades(List needUpgradeModel) {
        return false;
    }

    public static Map<String, Double> getCurrentProgress() {
        Map<String, Double> progress = new java.util.HashMap<>(1);
        for (kd.bos.dataentity.entity.DynamicObject run : kd.bos.runner.Store.find("eb_upgraderecord", null, "id desc", 1)) {
            kd.bos.dataentity.entity.DynamicObjectCollection models = run.getDynamicObjectCollection("modelentry");
            String status = run.getString("status");
            progress.put("upgrading".equals(status) || "done".equals(status) ? "success" : status,
                    models.isEmpty() ? 0d : 100d * models.stream().filter(m -> "done".equals(m.getString("status"))).count() / models.size());
        }
        return progress;
    }
}
