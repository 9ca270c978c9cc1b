/*
 * Handles the list of export schemes on the eb_integration_out bill. After new data is created it
 * resolves the model, stores it in the "model" field and refreshes the execute-scheme tree. Unlike
 * the input list, it ignores any modelId passed by the parent. A row hyperlink opens the scheme
 * directly as an edit form in a new main tab. No plugin swap and no extra custom parameters are
 * involved.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 数据导出方案列表：eb_integration_out单据,直接打开单据
 */
public class DataIntegrationOutListPlugin extends DataIntegrationListBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", Boolean.FALSE);
        // Without a model the method returns early, leaving the field and the tree untouched.
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DataIntegrationOutListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }

        this.getModel().setValue("model", modelId);
        refreshExecuteSchemeTree(modelId);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling the default hyperlink action leaves opening the form entirely to the code
        // below.
        args.setCancel(true);
        BillList billList = this.getView().getControl("billlistap");
        Long focusId = (Long) billList.getFocusRowPkId();
        // Only existence is checked, because the form to open does not depend on any stored field.
        // A row deleted since the list loaded triggers the tip.
        boolean exist = QueryServiceHelper.exists(getBillFormId(), new QFilter("id", "=", focusId).toArray());
        if (!exist) {
            this.getView().showTipNotification(ResManager.loadKDString("当前方案不存在，可能已经被删除。", "DataIntegrationOutListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        // This uses the same page-id scheme as the input list: page id, form id and row id joined.
        showParameter.setPageId(this.getView().getPageId() + this.getBillFormId() + focusId);
        showParameter.setFormId(this.getBillFormId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setPkId(focusId);
        this.getView().showForm(showParameter);
    }

    @Override
    protected String getBillFormId() {
        return "eb_integration_out";
    }

    @Override
    protected DataIntegrationType getDataIntegrationType() {
        // OUTPUT tells the base class this list serves the export direction.
        return DataIntegrationType.OUTPUT;
    }
}
