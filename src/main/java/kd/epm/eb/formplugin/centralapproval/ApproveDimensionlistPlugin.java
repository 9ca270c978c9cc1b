/*
 * Shows adjustment-dimension records of entity eb_adjustdimension for the currently chosen model,
 * and lets the user add, open, delete, refresh and open a preset form. The model id lives in the
 * page cache under "modelId": getModelId reads it, falls back to the user's saved selection on a
 * miss, and throws if neither exists. getQfilter builds every list filter from that id, so
 * setFilter and refreshList always show the same model. Toolbar clicks route through itemClick,
 * and a delete waits for confirmCallBack. The add and preset forms share one close action id,
 * which makes closedCallBack refresh the list.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.UserSelectUtil;

public class ApproveDimensionlistPlugin extends AbstractListPlugin implements HyperLinkClickListener, SetFilterListener,
        CreateListDataProviderListener, BeforeF7SelectListener, SearchEnterListener {

    /**
     * Used only by deldetes, to record the exception when a delete fails.
     */
    private static final Log log=LogFactory.getLog(ApproveDimensionlistPlugin.class);
    /**
     * One key serves three roles: the model field on this form, the filter field in getQfilter,
     * and the custom parameter passed to opened forms.
     */
    private static final String SYSTEM_MODEL = "model";
    private static final String BILLLIST = "billlistap";
    private static final String NEW_ADD = "newadd";
    private static final String DELETE = "delete";
    private static final String DEFAULT = "default";

    private static final String REFRESH = "refresh";
    private static final String TOOLBARAP = "toolbarap";
    private static final String ENTITY_MODEL = "eb_adjustdimension";
    private static final String ENTITY_DEFAULT = "eb_fltadjustmentdimens";
    /**
     * Action id set on the add and preset forms; closedCallBack refreshes the list only when a
     * closed form returns this id.
     */
    private static final String ADD_RETURN = "add_retuen";
    private static final String DEFAULT_RETURN = "add_retuen";

    /**
     * getQfilter hides rows whose value in this field equals "1".
     */
    private static final String IS_DEFAULT="isdefaulte";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 数据初始化
        // 添加的时候给定一个默认值
        Long modelId = getModelId();
        // getModelId has already put the id in the cache, or thrown if no model can be found, so a
        // new page never starts without a model.
        this.getModel().setValue(SYSTEM_MODEL, modelId);
        modelChanged(modelId);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public Long getModelId() {
        // The id is cached as a string; an empty entry means it has not been resolved yet on this
        // page.
        String modelIdCache = (String)this.getPageCache().get("modelId");
        if (StringUtils.isEmpty(modelIdCache)) {
            Long model = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), SYSTEM_MODEL, false);
            if (IDUtils.isNull(model)) {
                // The exception aborts whatever event asked for the id, including filter building
                // and refreshes.
                throw new KDBizException(ResManager.loadKDString("请先选择预算体系！", "ApproveDimensionlistPlugin_2", "epm-eb-formplugin", new Object[0]));
            } else {
                this.getPageCache().put("modelId", model.toString());
                return model;
            }
        } else {
            return IDUtils.toLong(modelIdCache);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        super.initialize();
        // Registers the list listeners so that the data-provider, setFilter and hyperlink
        // callbacks reach this plugin.
        BillList list=this.getControl(BILLLIST);
        list.addCreateListDataProviderListener(this);
        list.addSetFilterListener(this);
        list.addHyperClickListener(this);
        // beforeF7Select is empty, so registering here leaves the model lookup unfiltered.
        BasedataEdit modelBaseDate = this.getView().getControl(SYSTEM_MODEL);
        modelBaseDate.addBeforeF7SelectListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this, toolbar buttons would never reach itemClick.
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key=closedCallBackEvent.getActionId();
        if(ADD_RETURN.equals(key)){
            refreshList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId=messageBoxClosedEvent.getCallBackId();
        // The id must match the one given to ConfirmCallBackListener in itemClick; any other
        // answer leaves the rows untouched.
        if("delete_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            deleteSelected();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey=evt.getItemKey();
        switch (itemKey){
            case  NEW_ADD:openAddPage(null);break;
            case  DELETE: {
                BillList list=this.getControl(BILLLIST);
                ListSelectedRowCollection selectedRows=list.getSelectedRows();
                // With nothing selected, a tip is shown and no confirmation opens.
                if(0==selectedRows.size()){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ApproveDimensionlistPlugin_3", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Nothing is deleted here; deleteSelected runs from confirmCallBack after the user
                // answers.
                this.getView().showConfirm(ResManager.loadKDString("将会删除所选调整维度，是否继续删除？", "ApproveDimensionlistPlugin_6", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
                break;
            }
            case  DEFAULT:defaultPreset(this.getModelId());break;
            case  REFRESH:refreshList();break;
            default:
                break;
        }
    }

    /**
     * Rereads the selection when the confirmation closes, casts each primary key to Long, deletes,
     * then refreshes; if deldetes throws, the refresh is skipped.
     */
    private void deleteSelected() {
        BillList list=this.getControl(BILLLIST);
        ListSelectedRowCollection selectedRows=list.getSelectedRows();
        ArrayList<Long> pkids=new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            Long primaryKeyValue=(Long)selectedRow.getPrimaryKeyValue();
            pkids.add(primaryKeyValue);
        }
        deldetes(pkids);
        refreshList();
    }

    /**
     * Works in two passes: first it looks up the number of every id, then it deletes the ids one
     * by one. All numbers are therefore known before any row is removed. Any exception in either
     * pass writes a failure log with the numbers collected so far and is rethrown as
     * KDBizException.
     */
    private void deldetes(ArrayList<Long> pkids){
        ArrayList<String> numbers=new ArrayList<>();
        try {
            for (Long pkid : pkids) {
                String number= QueryServiceHelper.queryOne(ENTITY_MODEL, "number",
                        new QFilter[]{new QFilter("id", "=", pkid)}).getString("number");
                numbers.add(number);
            }
            // Each id is deleted separately, so a failure part-way leaves the earlier deletes in
            // place.
            for (Long pkid : pkids) {
                DeleteServiceHelper.delete(ENTITY_MODEL,
                        new QFilter[]{new QFilter("id", "=", pkid)});
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "ApproveDimensionlistPlugin_7", "epm-eb-formplugin", new Object[0]));
            MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "OperationLogUtil_1201", "epm-eb-common");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编号“%1$s”，删除成功。", "OperationLogUtil_1204", "epm-eb-common");
            // The numbers fill %1$s as one comma-joined string; for example, numbers A01 and A02
            // give "A01,A02".
            writeLog(null, DELETE , opName, opDescription, new String[]{String.join(",", numbers)});
        } catch (Exception e) {
            log.error("delete-error", e);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "OperationLogUtil_1201", "epm-eb-common");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编号“%1$s”，删除失败。", "OperationLogUtil_1205", "epm-eb-common");
            writeLog(null, DELETE, opName, opDescription, new String[]{String.join(",", numbers)});
            // Only the message goes to the user; the full stack trace is kept in the log call
            // above.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Opens the preset form as a modal for the given model; closing it refreshes the list through
     * the shared action id.
     */
    private void defaultPreset(long modelid) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ENTITY_DEFAULT);
        showParameter.setCustomParam(SYSTEM_MODEL, modelid);
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_RETURN);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BillList list=this.getControl(BILLLIST);
        // Same model filter as refreshList, with the newest createdate first.
        list.setFilterParameter(new FilterParameter(getQfilter(), "createdate DESC" ));
    }

    /**
     * Caches the id as a string and reloads the list; the id must not be null, because toString is
     * called on it.
     */
    public void modelChanged(Long modelId) {
        this.getPageCache().put("modelId", modelId.toString());
        refreshList();
    }

    /**
     * Reapplies the model filter and clears both selection views before reloading, so no stale
     * selection remains after a delete or a model change.
     */
    private  void refreshList(){
        BillList list=this.getControl(BILLLIST);
        list.setFilter(getQfilter());
        list.getSelectedRows().clear();
        list.clearSelection();
        list.refresh();
    }

    /**
     * For model id 100 the filter reads model = 100 AND isdefaulte != "1".
     */
    private QFilter getQfilter(){
        long modelIdValue= getModelId();
        QFilter qFilter=new QFilter(SYSTEM_MODEL, QCP.equals, modelIdValue);
        qFilter.and(IS_DEFAULT,QCP.not_equals,"1");
        return qFilter;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        DynamicObject newValue=(DynamicObject)e.getChangeSet()[0].getNewValue();
        if (SYSTEM_MODEL.equals(key)) {
            // Clearing the model field is rejected by throwing, so the cached id always refers to
            // a model.
            if (newValue == null) {
                throw new KDBizException(ResManager.loadKDString("体系不能为空！", "ApproveDimensionlistPlugin_8", "epm-eb-formplugin", new Object[0]));
            } else {
                // The cache is updated first, so the getModelId call below returns the new id
                // rather than the old one.
                this.getPageCache().put("modelId", newValue.getString("id"));
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), this.getModelId());
                refreshList();
            }
        }
        refreshList();
    }

    /**
     * From the toolbar, id is null, so a new record opens. The model custom parameter comes from
     * the model field's id, and that field must hold a value.
     */
    private void openAddPage(String id) {
        BillShowParameter showParameter=new BillShowParameter();
        showParameter.setFormId(ENTITY_MODEL);
        showParameter.setCustomParam("model", this.getPageCache().get("model"));
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        showParameter.setCustomParam("model", model.get("id"));
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(id)) {
            showParameter.setCustomParam("id", id);
        }
        // When the record page closes, the list is refreshed through closedCallBack.
        CloseCallBack closeCallBack=new CloseCallBack(this,ADD_RETURN);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        // Only clicks on the number column react. The row index selects from the rows currently
        // loaded in the list, and that row's primary key is opened in edit status. No close
        // callback is set here, so closing that tab does not refresh the list.
        int rowIndex=hyperLinkClickEvent.getRowIndex();
        String key=hyperLinkClickEvent.getFieldName();
        if ("number".equals(key)) {
            BillList bl=this.getControl("billlistap");
            BillShowParameter showParameter = new BillShowParameter();
            ListSelectedRowCollection currentListAllRowCollection=bl.getCurrentListAllRowCollection();
            ListSelectedRow listSelectedRow=currentListAllRowCollection.get(rowIndex);
            Object primaryKeyValue= listSelectedRow.getPrimaryKeyValue();
            showParameter.setFormId(ENTITY_MODEL);
            showParameter.setPkId(primaryKeyValue);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }
    }
}
