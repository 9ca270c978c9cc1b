// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.utils;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class RollBudgetServiceHelper {

    public static RollBudgetServiceHelper getInstance() {
        return new RollBudgetServiceHelper();
    }

    public List<Long> queryTemplateById(Object longValue, Long modelId) {
        return null;
    }

    public DynamicObject queryOneRecord(Long longValue, Long modelId) {
        return null;
    }

    public DynamicObjectCollection queryRollConfigByModelId(Long modelId) {
        return null;
    }

    public DynamicObjectCollection getInitRecords(List mainIds) {
        return null;
    }

    public DynamicObjectCollection queryRecordByConfigIds(List mainIds) {
        return null;
    }

    public DynamicObject getDataType(Long modelId, String string) {
        return null;
    }
}
