// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// getDataType reads the rolling data type member of a start period from the store, queryRollConfigByModelId the model's roll schemes.
package kd.epm.eb.common.utils;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class RollBudgetServiceHelper {

    public static RollBudgetServiceHelper getInstance() {
        return new RollBudgetServiceHelper();
    }

    public List<Long> queryTemplateById(Object rollConfigId, Long modelId) {
        return null;
    }

    public DynamicObject queryOneRecord(Long recordId, Long modelId) {
        return null;
    }

    /** The model's roll schemes (eb_rollconfig) in the store, with their ids. */
    public DynamicObjectCollection queryRollConfigByModelId(Long modelId) {
        return kd.bos.servicehelper.QueryServiceHelper.query("eb_rollconfig", "id", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)});
    }

    public DynamicObjectCollection getInitRecords(List mainIds) {
        return null;
    }

    public DynamicObjectCollection queryRecordByConfigIds(List mainIds) {
        return null;
    }

    /** The model's data type member of the rolling budget that starts at this period ("<period>RollBudget"), or null. */
    public DynamicObject getDataType(Long modelId, String startDateNumber) {
        return kd.bos.runner.Store.find("epm_datatypemembertree", null, null, 0).stream()
                .filter(d -> modelId != null && modelId.equals(d.getLong("model")) && (startDateNumber + "RollBudget").equals(d.getString("number")))
                .findFirst().orElse(null);
    }
}
