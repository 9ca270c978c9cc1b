// Stand-in, not the real class: the upgrade check engine played over the runner's store: the findings of a model are its
// eb_upgradecheckresult records (model, result, suggest, ignore: true = may be ignored once confirmed, false = passed,
// absent = to be fixed before the upgrade).
package kd.epm.eb.business.ebupgrades.interfaces;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;

public class EbUpgradeCheck {

    public List<EbUpgradeCheckResultPojo> upgradeCheck(List models) {
        List<EbUpgradeCheckResultPojo> results = new ArrayList<>();
        for (Object model : models) {
            for (kd.bos.dataentity.entity.DynamicObject r : kd.bos.runner.Store.find("eb_upgradecheckresult", new kd.bos.orm.query.QFilter("model", "=", model), null, 0)) {
                results.add(new EbUpgradeCheckResultPojo(kd.epm.eb.common.utils.IDUtils.toLong(model), r.getString("result"), r.getString("suggest"),
                        (Boolean) r.get("ignore")));
            }
        }
        return results;
    }
}
