/*
 * Lists the receive-parameter records of the model chosen in the "model" field and lets the user
 * add, edit and delete them in modal forms. The field is filled from the user's stored model
 * selection on first load. Every property change stores the model again and reloads the list,
 * which is filtered by that model id both in refresh and in setFilter. Add and edit forms report
 * back through close callbacks keyed by their action ids, and closing either one triggers a
 * refresh. Deleting takes two steps: the selected ids are serialized into the page cache, and
 * after the user confirms they are read back, deleted, logged and the list refreshed.
 */
package kd.epm.eb.formplugin.dataUpload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

public class ReceiveParameterListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, SetFilterListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        // Routes the model field's F7 opening to beforeF7Select below.
        addF7SelectListener(this, new String[]{"model"});
        BillList billlistap = (BillList) this.getControl("billlistap");
        billlistap.addHyperClickListener(this);
        // Hyperlink clicks and platform filter requests on the list both come back to this plugin.
        billlistap.addSetFilterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long modelId = UserSelectUtils.getUserSelectModelId(getView());
        // Without a stored selection the field stays empty, and the refresh below then filters by
        // model id 0.
        if (IDUtils.isNull(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "ReceiveParameterListPlugin_0", "epm-eb-formplugin"));
        } else {
            getModel().setValue("model", modelId);
        }
        refresh();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key=evt.getItemKey();
        switch(key){
            case "btn_add":
                addNew(key);
                break;
            case "btn_delete":
                beforeDelete(key);
                break;
            case "btn_refresh":
                refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any property change, not only the model field, stores the selection and reloads. The
        // stored id is not updated when the field is empty, because getModelId then returns 0.
        Long modelId = getModelId();
        if (IDUtils.isNotNull(modelId)) {
            UserSelectUtils.saveUserSelectModelId(getView(), modelId);
        }
        refresh();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(ModelUtil.getModelFilter(this.getView()));
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        NewF7Utils.dealSelectRows(showParameter, evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // "btn_add" comes from addNew's callback and "btn_modify" from hyperLinkClick's, so
        // closing either form reloads the list.
        if ("btn_add".equals(actionId) || "btn_modify".equals(actionId)) {
            refresh();
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String actionId= evt.getCallBackId();
        MessageBoxResult result = evt.getResult();

        // Acts only on Yes to the delete prompt. The ids were cached by beforeDelete because the
        // answer arrives in a later request.
        if ("btn_delete".equals(actionId) && result == MessageBoxResult.Yes) {
            List<Object> deleteIds = (List<Object>) SerializationUtils.deSerializeFromBase64((String) getPageCache().get("deleteIdsCache"));
            int rows = DeleteServiceHelper.delete("eb_receiveparameter", new QFilter[]{new QFilter("id", "in", deleteIds)});
            // The deleted row count is placed into the %1$s slot of the log message.
            writeLog(null, "delete", new MultiLangEnumBridge("删除", "ReceiveParameterListPlugin_1", "epm-eb-formplugin"), new MultiLangEnumBridge("删除%1$s条接受参数", "ReceiveParameterListPlugin_2", "epm-eb-formplugin"), new String[]{String.valueOf(rows)});
            refresh();
        }
    }

    private void addNew(String key) {
        // An empty field yields 0 from getModelId, which blocks opening the add form.
        long modelId = getModelId();
        if (modelId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系", "ReceiveParameterListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("eb_receiveparameter");
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.setCaption(ResManager.loadKDString("接收参数", "ReceiveParameterListPlugin_3", "epm-eb-formplugin"));
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The button key ("btn_add") becomes the callback id that closedCallBack matches.
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        // The new record's form receives the current model id as a string custom parameter.
        baseShowParameter.setCustomParam("model", String.valueOf(modelId));
        getView().showForm(baseShowParameter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        BillList billlistap = this.getControl("billlistap");
        Object focusRowPkId = billlistap.getFocusRowPkId();
        // With no focused row there is no record to open.
        if (focusRowPkId == null) {
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPkId(focusRowPkId);
        baseShowParameter.setFormId("eb_receiveparameter");
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setCaption(ResManager.loadKDString("接收参数", "ReceiveParameterListPlugin_3", "epm-eb-formplugin"));
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_modify"));
        this.getView().showForm(baseShowParameter);
    }

    private void beforeDelete(String key) {
        BillList billlistap = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择要删除的分录行。", "ReceiveParameterListPlugin_4", "epm-eb-formplugin"));
            return;
        }
        List<Object> ids = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            ids.add(selectedRow.getPrimaryKeyValue());
        }
        // Stored as a Base64 string in the page cache so confirmCallBack, which runs in a later
        // request, can rebuild the same id list.
        this.getPageCache().put("deleteIdsCache", SerializationUtils.serializeToBase64(ids));
        // The key passed here ("btn_delete") is the callback id that confirmCallBack checks.
        this.getView().showConfirm(ResManager.loadKDString("删除后数据将无法恢复，确认要删除当前记录吗？", "ReceiveParameterListPlugin_5", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
    }

    private void refresh() {
        BillList billlistap = this.getControl("billlistap");
        // Clears the old selection so rows picked under an earlier filter do not stay selected
        // after the reload.
        billlistap.clearSelection();
        billlistap.setFilter(new QFilter("model", "=", getModelId()));
        billlistap.refresh();
    }

    @Override
    public Long getModelId() {
        Object model=this.getModel().getValue("model");
        if(model==null){
            // 0 stands for "no model" and is what addNew checks for.
            return 0L;
        }
        return ((DynamicObject)model).getLong("id");
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        // Replaces the custom filters with a single model filter, so platform-driven loads match
        // refresh.
        evt.setCustomQFilters(Collections.singletonList(new QFilter("model", "=", getModelId())));
    }
}
