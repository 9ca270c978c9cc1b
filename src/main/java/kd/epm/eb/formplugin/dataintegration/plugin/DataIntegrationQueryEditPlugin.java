/*
 * Saves a query condition shared by one or more integration schemes. On save, before the operation
 * runs, it copies the scheme ids, business model id, query JSON and delete-data flag from the
 * caller's custom parameters into the model. It stamps both dates with the same time and marks
 * this condition as shown by default. It then rejects a number already used by any condition of
 * those schemes and clears the default flag on all of them directly in the database. After a
 * successful save it returns "saveQuerySuccess" to the parent and closes.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.SqlBatchUtils;

/**
 * 集成查询条件编辑
 * eb_integration_query
 */
public class DataIntegrationQueryEditPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operations not raised by a FormOperate are ignored, so the save handling below only sees
        // form operations.
        if(!(args.getSource() instanceof FormOperate)){
            return;
        }
        String operation = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(operation)) {
            Date now = new Date();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // integrationids arrives as a JSON string and is parsed into a set here.
            Set<Long> integrationIds = SerializationUtils.fromJsonString((String) formShowParameter.getCustomParam("integrationids"), Set.class);
            // Unboxing throws a NullPointerException if bizmodelid or isdeletedata is missing,
            // which aborts the save.
            long bizModelId = (Long) formShowParameter.getCustomParam("bizmodelid");
            String queryJson = (String) formShowParameter.getCustomParam("queryJson");
            boolean isdeletedata = (Boolean) formShowParameter.getCustomParam("isdeletedata");

            this.getModel().setValue("integrationids", integrationIds.toArray());
            this.getModel().setValue("bizmodelid", bizModelId);
            this.getModel().setValue("queryJson", queryJson);
            this.getModel().setValue("isdeletedata", isdeletedata);

            // Both dates get the same instant on every save, so saving an existing condition also
            // rewrites its creation date.
            this.getModel().setValue("createdatefield", now);
            this.getModel().setValue("modifydatefield", now);

            this.getModel().setValue("defaultshowstatus", true);

            // 同方案下编码不能重复，且其余查询条件取消默认显示
            List<Long> conditionIdsBySchemes = EASDataIntegrationUtil.getConditionIdsBySchemes(integrationIds);
            // When the schemes have no conditions yet, both the duplicate check and the update are
            // skipped.
            if (conditionIdsBySchemes.size() > 0) {
                String number = (String)this.getModel().getValue("number");
                QFilter qFilter = new QFilter("id", "in", conditionIdsBySchemes);
                qFilter.and(new QFilter("number", "=", number));
                if (QueryServiceHelper.exists("eb_integration_query", qFilter.toArray())) {
                    // Throwing here stops the save operation, so nothing is written and the
                    // default flags stay as they were.
                    throw new KDBizException(ResManager.loadKDString("编码已存在。", "IntegrationQueryEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                // The ids are bound as parameters from the same list, so the placeholder count
                // must match its size.
                String sql = "update t_eb_integration_query set fdefaultshowstatus='0' where fid in (" + SqlBatchUtils.getBatchParamsSql(conditionIdsBySchemes.size()) + ")";
                // The update runs before the save itself, so after saving only the new record
                // carries defaultshowstatus true.
                DB.execute(BgBaseConstant.epm, sql, conditionIdsBySchemes.toArray());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operation = ((FormOperate)args.getSource()).getOperateKey();
        // Only a successful save passes the marker string back and closes. Other operations and
        // failed saves leave the form open.
        if ("save".equals(operation) && args.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent("saveQuerySuccess");
            this.getView().close();
        }
    }
}
