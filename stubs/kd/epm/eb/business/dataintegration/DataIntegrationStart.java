// Stand-in, not the real class: only what this project calls. The integration engine reads the source systems (outside):
// here run records each target scheme's run as an `eb_integration_log` store record (integration, actionid, model,
// bizmodel, type, deldata, status), which EASDataIntegrationUtil.getExecProgress reads; no data is fetched.
package kd.epm.eb.business.dataintegration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;

public class DataIntegrationStart {

    private final ExecuteCondition condition;

    private DataIntegrationStart(ExecuteCondition condition) {
        this.condition = condition;
    }

    public static DataIntegrationStart getInstance(ExecuteCondition executeCondition) {
        return new DataIntegrationStart(executeCondition);
    }

    public void run(boolean flag) {
        for (Object schemeId : condition.getTargetSchemeIds()) {
            DynamicObject log = Store.newObject("eb_integration_log");
            log.set("integration", schemeId);
            log.set("actionid", String.valueOf(condition.getActionId()));
            log.set("model", condition.getModelId());
            log.set("bizmodel", condition.getBizModelId());
            log.set("type", condition.isOut() ? "output" : "input");
            log.set("deldata", condition.isDelOldData());
            log.set("status", "success");
            log.set("createtime", new java.util.Date());
            Store.save(log);
        }
    }

    public Object getActionId() {
        return condition.getActionId();
    }
}
