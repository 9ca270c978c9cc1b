/*
 * Backs the modal form that adds or edits one application scenario (`eb_applicationscenario`)
 * inside a model. The model id arrives as the `model` custom parameter from the opener. It is kept
 * in the page cache and written into the `model` field. On save, `beforeDoOperation` checks the
 * model, the number format, the localized name and number uniqueness within the model, and cancels
 * at the first failure. On close, the data is marked unchanged. `getModelId` reads the cached id
 * first and falls back to the field.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * description: 应用场景编辑
 *
 */
public class AppScenarioEditPlugin extends AbstractBasePlugin {

    private static final String MODEL = "model";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The cast assumes a String; `AppScenarioListPlugin.openAddPage` passes its page-cache
        // string under this key.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam(MODEL);
        this.getPageCache().put(MODEL, modelId);
        this.getModel().setValue(MODEL, modelId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        // Checks run in order; each failure shows a tip, cancels the operation and returns, so at
        // most one message appears per save.
        if ("save".equals(opType)) {
            IDataModel dataModel = this.getModel();
            DynamicObject model = (DynamicObject) dataModel.getValue(MODEL);
            if (null == model) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString(
                        "读取体系失败，请返回重试。", "AppScenarioEditPlugin_0",
                        "epm-eb-formplugin"));
                return;
            }
            Long modelId = model.getLong("id");
            String number = (String) dataModel.getValue("number");
            OrmLocaleValue name = (OrmLocaleValue) dataModel.getValue("name");
            // A number is rejected only when the checker fails and it is not the `TARGETMEASURE`
            // preset number, so that preset number always passes this step.
            if (!CheckStringsUtil.checkAllowNumStart(number) && !ApplicationScenarioEnum.TARGETMEASURE.getNumber().equals(number)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请修改编码，只能使用半角数字和半角字母。", "AppScenarioEditPlugin_1",
                        "epm-eb-formplugin"), 5000);
                args.setCancel(true);
                return;
            }
            if (StringUtils.isEmpty(name.getLocaleValue())) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请修改名称后重试。", "AppScenarioEditPlugin_2",
                        "epm-eb-formplugin"), 5000);
                args.setCancel(true);
                return;
            }
            // Example: editing record 5 with number "A" in model 9 builds model=9, number="A",
            // id!=5, so the record's own stored row does not count as a duplicate.
            QFBuilder qb = new QFBuilder();
            qb.add("model", "=", modelId);
            qb.add("number", "=", number);
            Object id = dataModel.getValue("id");
            // A record is excluded from the search only when `id` holds a Long; otherwise every
            // record in the model with this number counts.
            if (id instanceof Long) {
                qb.add(new QFilter("id", "!=", id));
            }
            Boolean exists = QueryServiceHelper.exists("eb_applicationscenario", qb.toArrays());
            // This last check does not return, but the close branch below cannot match a save, so
            // nothing else runs.
            if (exists) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "同一体系下已存在相同编码的应用场景。", "AppScenarioEditPlugin_3",
                        "epm-eb-formplugin"));
                args.setCancel(true);
            }
        }

        if("close".equals(opType)) {
            // Clearing the changed flag here and in `beforeClosed` marks the edits as unchanged
            // before the form closes.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }


    @Override
    public Long getModelId() {
        // Example: with an empty cache and model id 12 in the field, this stores "12" and returns
        // 12; with no model it returns 0 without caching.
        String modelId = (String) this.getPageCache().get(MODEL);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            if (null == model) {
                return 0L;
            }
            modelId = model.getString("id");
            this.getPageCache().put(MODEL, modelId);
        }
        return Long.valueOf(modelId);
    }
}
