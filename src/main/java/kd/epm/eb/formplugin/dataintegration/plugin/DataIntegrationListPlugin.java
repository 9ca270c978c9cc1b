/*
 * Handles the list of input schemes on the eb_integration bill. After the list data is created, it
 * finds the model (体系), letting a Long modelId passed by the parent form take precedence. It
 * writes that model to the "model" field and refreshes the execute-scheme tree. Clicking a row
 * hyperlink replaces the default open with an edit form in a new main tab. The scheme type read
 * from the database decides which single form plugin that tab runs. Several EAS-related custom
 * parameters from this list's own show parameter are handed on to it.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 数据集成方案列表：eb_integration单据
 */
public class DataIntegrationListPlugin extends DataIntegrationListBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", Boolean.FALSE);
        // When no model can be resolved the method stops after the tip, so the parent's modelId is
        // never consulted and the tree is not refreshed.
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DataIntegrationListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }

        /* 上级表单以Long类型传入的体系优先 */
        Object modelId1 = this.getView().getFormShowParameter().getCustomParam("modelId");
        // The instanceof test also rejects null and ids passed as other types such as String,
        // which are ignored rather than converted.
        if (modelId1 instanceof Long && IDUtils.isNotNull((Long) modelId1)) {
            modelId = (Long) modelId1;
        }
        this.getModel().setValue("model", modelId);
        // The tree is refreshed with the id finally written to the field, so a parent-supplied
        // model wins here too.
        refreshExecuteSchemeTree(modelId);
    }

    @Override
    public void executeTrigger() {
        super.executeTrigger();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling stops the list's default hyperlink handling, so only the form built below is
        // opened.
        args.setCancel(true);
        BillList billList = this.getView().getControl("billlistap");
        Long focusId = (Long) billList.getFocusRowPkId();
        // Only schemeType is fetched. A null result means no record matches the focused row id,
        // and the user is asked to pick a row.
        DynamicObject query = QueryServiceHelper.queryOne(getBillFormId(), "schemeType", new QFilter("id", "=", focusId).toArray());
        if (query == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录。", "DataIntegrationListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        // The page id joins this list's page id, the form id and the row id, so each row maps to
        // its own tab id. For example, page "p1" and row 100 give "p1eb_integration100".
        showParameter.setPageId(this.getView().getPageId() + this.getBillFormId() + focusId);
        showParameter.setFormId(this.getBillFormId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setPkId(focusId);
        IntegrationSchemeType schemeType = IntegrationSchemeType.getTypeByVal(query.getString("schemeType"));
        // The scheme type is resolved before this call because the override below uses it to
        // choose the plugin.
        showParameterSpecialDeal(showParameter, schemeType);
        this.getView().showForm(showParameter);
    }

    @Override
    protected void showParameterSpecialDeal(BaseShowParameter showParameter, IntegrationSchemeType schemeType) {
        super.showParameterSpecialDeal(showParameter, schemeType);
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        // Values come from the parameters this list itself was opened with, so they pass through
        // unchanged to the edit form.
        showParameter.setCustomParam("easdbId", formShowParameter.getCustomParam("easdbId"));
        showParameter.setCustomParam("srcDsId", formShowParameter.getCustomParam("srcDsId"));

        showParameter.setCustomParam("easModelID", formShowParameter.getCustomParam("easModelID"));
        showParameter.setCustomParam("easModelNumber", formShowParameter.getCustomParam("easModelNumber"));
        showParameter.setCustomParam("easModelName", formShowParameter.getCustomParam("easModelName"));

        // 替换表单插件为方案类型对应的插件
        FormConfig formConfig = FormMetadataCache.getFormConfig(getBillFormId());
        // The plugin list is emptied before the scheme type's plugin is added, so the edit form
        // runs that plugin instead of the ones declared in its metadata.
        formConfig.getPlugins().clear();
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin(schemeType.getPlugin());
    }

    @Override
    protected String getBillFormId() {
        return "eb_integration";
    }

    @Override
    protected DataIntegrationType getDataIntegrationType() {
        // INPUT tells the base class which integration direction this list serves.
        return DataIntegrationType.INPUT;
    }
}
