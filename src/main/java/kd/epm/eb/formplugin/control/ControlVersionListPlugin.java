/*
 * Backs the list page of eb_controlversion records, restricting rows to the models from ModelUtil
 * and driving add, edit, delete and refresh from the toolbar. Add, edit and hyperlink clicks all
 * go through showAddForm, which opens the eb_controlversion form modally with the model id as
 * KEY_MODEL_ID and a close callback that refreshes the list and reports overlapping effective
 * periods. Delete asks for confirmation; confirmCallBack then runs deteControlVersion, which drops
 * rows whose model already has control records, deletes the rest in one transaction and shows a
 * summary. While the base class handles a toolbar click, the page cache holds the clicked item key
 * so getModelId can tell an add from an edit.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Registered as an F7 select and fuzzy search listener; beforeF7Select does nothing here, while
 * handleData passes fuzzy searches on to ControlModelFuzzySearchCommon.
 */
public class ControlVersionListPlugin  extends AbstractListPlugin implements BeforeF7SelectListener, BasedataFuzzySearchListener {
    public static final String BTN_ADD = "baritem_add";
    public static final String BTN_ALTER = "baritem_alter";
    public static final String BTN_DEL = "baritem_delete";
    public static final String BTN_REFRESH = "baritem_refresh";
    /**
     * Action id given to every form opened by showAddForm; closedCallBack shows the overlap
     * message only when this id comes back with a non-empty list.
     */
    public static final String CLOSEREFRESHKEY = "closerefreshkey";
    public static final String BUSSMODEL = "bussmodel";
    public static final String DELETE = "delete";
    /**
     * Page cache key that holds the clicked toolbar item only while super.beforeItemClick runs;
     * getModelId reads it.
     */
    public static final String CACHE_ITEM_KEY = "cache_itemKey";

    @Override
    public void initialize(){
        super.initialize();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items of "toolbarap" are routed to itemClick, and "model" is added as a custom
        // control of the view.
        addItemClickListeners("toolbarap");
        getView().addCustomControls(new String[]{"model"});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Reloads the list and clears any selection as soon as the page's data is created.
        reFreshBillList();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 过程缓存按钮的key
        getPageCache().put(CACHE_ITEM_KEY, evt.getItemKey());
        // The key is cached before the super call so that getModelId, if it is called during that
        // call, sees BTN_ADD and takes the user-selected model rather than the focused row's
        // model. Removing the key afterwards makes later calls, such as the hyperlink click, use
        // the focused row.
        super.beforeItemClick(evt);
        // 移除过程缓存
        getPageCache().remove(CACHE_ITEM_KEY);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getItemKey();
        switch(opKey){
            // A primary key of 0 makes showAddForm take its ADDNEW branch.
            case BTN_ADD:
                // 添加权限过滤有权模型
                showAddForm(0L, BgControlUtils.getAddNewPermissionIncludeUserSelectModelId("eb_versioncontrollist", getView()));
                break;
            case BTN_ALTER:
                BillList billList = getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                // Editing needs exactly one selected row: none and more than one each end with a
                // tip and open nothing.
                if(rows.size() == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                            "ControlVersionListPlugin_17", "epm-eb-formplugin"));
                    return;
                }
                if(rows.size() > 1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录进行修改。",
                            "ControlVersionListPlugin_13", "epm-eb-formplugin"));
                    return;
                }
                Long selPkId = (Long) rows.get(0).getPrimaryKeyValue();
                DynamicObject selDoc = QueryServiceHelper.queryOne("eb_controlversion", "model.id",
                        new QFilter[]{new QFilter("id", "=", selPkId)});
                // Takes the model from the stored record; if no record matches the id, getModelId
                // resolves the model instead.
                showAddForm(selPkId, selDoc == null ? getModelId() : selDoc.getLong("model.id"));
                break;
            case BTN_DEL:
                BillList billList1 = getControl("billlistap");
                ListSelectedRowCollection rows1 = billList1.getSelectedRows();
                if(rows1.size() == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。",
                            "ControlVersionListPlugin_2", "epm-eb-formplugin"));
                    return;
                }
                // Nothing is deleted here: the confirm dialog calls back with id DELETE, and only
                // a Yes answer reaches deteControlVersion.
                getView().showConfirm(ResManager.loadKDString("确认删除选择的记录？",
                        "ControlVersionListPlugin_14", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE, this));
                break;
            case BTN_REFRESH:
                reFreshBillList();
                break;
            default:
                break;
        }
    }



    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled so the record always opens through showAddForm
        // with its model parameters.
        args.setCancel(true);
        BillList billList = (BillList) this.getControl("billlistap");
        Object focusRowPkId = billList.getFocusRowPkId();
        //升版拦截
        upgradeIntercept(getView(),"");
        //校验权限
        DynamicObject doc = QueryServiceHelper.queryOne("eb_controlversion","model.id",new QFilter[]{new QFilter("id","=",focusRowPkId)});
        String fnumber = this.getView().getEntityId();
        int itemPermission = checkItemPermission(getUserId(), doc.getLong("model.id"), AppMetadataCache.getAppInfo(getBizAppId()).getId(), fnumber, "4715a0df000000ac");
        // Access is refused only when the item permission check returns 0 and the user also lacks
        // root permission on the record's model.
        if(itemPermission==0&&!MemberPermHelper.ifUserHasRootPermByModel(getUserId(), doc.getLong("model.id"))){
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。",
                    "ControlVersionListPlugin_23", "epm-eb-formplugin"));
        }
        // Opens in edit mode. CACHE_ITEM_KEY is not set outside beforeItemClick, so getModelId
        // here returns the focused row's model.
        showAddForm((Long) focusRowPkId, getModelId());

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Any non-null return data from the closed form reloads the list, whatever the action id.
        if(closedCallBackEvent.getReturnData()!=null){
            reFreshBillList();
        }
        if(closedCallBackEvent.getActionId().equals(CLOSEREFRESHKEY)&& closedCallBackEvent.getReturnData() instanceof List
                &&  CollectionUtils.isNotEmpty((List<String>)closedCallBackEvent.getReturnData())){
            List<String>  returnData=(List<String>)closedCallBackEvent.getReturnData();
            // The returned strings are joined with "、" and shown as the detail under the overlap
            // warning.
            String  message = BgControlUtils.handleMessageList("、",returnData);
            this.getView().showMessage(ResManager.loadKDString("已存在别的业务模型的预算版本的生效时间段重合，请检查！",
                    "ControlVersionListPlugin_22", "epm-eb-formplugin"),message, MessageTypes.Default);
        }
    }

    /**
     * 二次确认后，调用的回调方法
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmId = messageBoxClosedEvent.getCallBackId();
        if (DELETE.equals(confirmId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            deteControlVersion();
        }
    }

    /**
     * 属性改变事件
     *
     * @param e
     */

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        e.getKey();
    }

    /**
     * Callback of BasedataFuzzySearchListener; the shared helper rewrites the search results.
     */
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        //基础资料浏览器的模糊查询事件
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        if(e.getSource() instanceof BillList){
            BillList billList = (BillList) e.getSource();
            // Only the main list "billlistap" is filtered, limiting its rows to the model ids that
            // ModelUtil returns for this view.
            if("billlistap".equals(billList.getKey())){
                Set<Long> modelIds = ModelUtil.getModelIds(getView(), false);
                e.getQFilters().add(new QFilter("model", "in", modelIds));
            }
        }
    }

    /**
     * 列表召回模型ID
     * @return
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        BillList billList = this.getControl("billlistap");
        Long id = (Long) billList.getFocusRowPkId();
        DynamicObject doc = QueryServiceHelper.queryOne("eb_controlversion", "model.id,bussmodel.id",
                new QFilter[]{new QFilter("id", "=", id)});
        // 未保存情况下，获取缓存当前行按钮的key
        if (BTN_ADD.equals(getPageCache().get(CACHE_ITEM_KEY)) || IDUtils.isEmptyLong(id) || doc == null) {
            modelId = BgControlUtils.getAddNewPermissionIncludeUserSelectModelId("eb_versioncontrollist", getView());
        } else {
            modelId = doc.getLong("model.id");
        }

        return modelId;
    }

    /**
     * Deletes the selected records that pass checkDelBillListByControlRecordExist, logs the
     * outcome, clears the cached data and reloads the list, showing a result summary when some
     * rows were refused.
     */
    public void deteControlVersion(){
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // The count is captured before the check removes refused rows, so the difference gives the
        // failures: 5 selected with 2 removed leaves 3, and the title reads 5 total, 3 succeeded,
        // 2 failed.
        int allNum = rows.size();
        //判断每一张单据是否需要删除掉，删除报错的单据放到集合中返回单据界面
        List<String>  errorInfos = checkDelBillListByControlRecordExist(rows);
        //存在可以删除的单据
        if(rows.size()>0){
            // The delete and its success log run under one transaction handle. On any exception
            // the handle is marked for rollback, a failure log is written and a KDBizException
            // carries the cause message to the user.
            try(TXHandle th = TX.required()){

                try {
                    QFilter idqfilter = new QFilter("id", "in", rows.getPrimaryKeyValues());
                    DeleteServiceHelper.delete("eb_controlversion", new QFilter[]{idqfilter});
                    MultiLangEnumBridge opName                = new MultiLangEnumBridge("删除", "ControlVersionListPlugin_3", "epm-eb-formplugin");
                    MultiLangEnumBridge opDescription         = new MultiLangEnumBridge("编号“%1$s”，删除成功。",
                            "AbstractBasePlugin_15", "epm-eb-formplugin");
                    writeLog(null, DELETE, opName, opDescription, new String[]{StringUtils.join(rows.getPrimaryKeyValues(),",")});
                    //清除缓存
                    CacheServiceHelper.clearCacheByScenVer();
                }catch (Exception e1){
                    th.markRollback();
                    MultiLangEnumBridge opName                = new MultiLangEnumBridge("删除", "ControlVersionListPlugin_3", "epm-eb-formplugin");
                    MultiLangEnumBridge opDescription         = new MultiLangEnumBridge("编号“%1$s”，删除失败。",
                            "AbstractBasePlugin_16", "epm-eb-formplugin");
                    writeLog(null, DELETE, opName, opDescription, new String[]{StringUtils.join(rows.getPrimaryKeyValues(),",")});
                    throw new KDBizException(ResManager.loadResFormat("删除失败%1", "ControlVersionListPlugin_5", "epm-eb-formplugin",e1.getMessage()));
                }
            }

        }
        // Duplicate messages are dropped before they are shown.
        errorInfos=errorInfos.stream().distinct().collect(Collectors.toList());
        //弹出报错信息界面
        if(errorInfos.size()>0){
            //成功个数
            int scussNum = rows.size();
            //失败个数
            int faileNum = allNum - scussNum;
            String title = ResManager.loadResFormat("共%1张单据，成功%2条，失败%3条",
                    "ControlVersionListPlugin_20", "epm-eb-formplugin",allNum,scussNum,faileNum);
            CommonServiceHelper.showErrorInfoFormWithTitle(getView(), errorInfos,
                    ResManager.loadKDString("删除结果",
                            "ControlVersionListPlugin_21", "epm-eb-formplugin"), title);
        }

        reFreshBillList();
    }

    /**
     * 校验是否需要删除掉单据，不删除的返回错误信息
     * @param rows
     * @return
     */
    @NotNull
    private List<String> checkDelBillListByControlRecordExist(ListSelectedRowCollection rows) {
        List<String> errorInfos=new ArrayList<>(16);
        DynamicObjectCollection docs = QueryServiceHelper.query("eb_controlversion", "id,model.id,model.shownumber,model.name,bussmodel.id,bussmodel.number,bussmodel.name",
                new QFilter[]{new QFilter("id", "in", rows.getPrimaryKeyValues())});
        if(docs!=null&&!docs.isEmpty()){
            //同一体系、同一业务模型仅仅出现一条报错即可
            Map<String, Boolean> hasErrorMap = new HashMap<>(docs.size());
            for (DynamicObject doc : docs) {
                String                   key = doc.getString("model.shownumber")+"!"+doc.getString("bussmodel.number");
                // The first time a group is seen, its flag starts as false.
                boolean isError = hasErrorMap.computeIfAbsent(key, f -> false);
                if (isError) {
                    rows.removeIf(e-> doc.getString("id").equals(IDUtils.toString(e.getPrimaryKeyValue())));
                    continue;
                }
                long modelId = doc.getLong("model.id");
                Boolean hasBusinessModel = CommonUtils.hasBusinessModel(modelId);
                // Models that have business models are checked per model and business model pair;
                // other models are checked on the model alone.
                if(hasBusinessModel){
                    long bussModelId = doc.getLong("bussmodel.id");
                    isError = BgControlUtils.hasBgControlRecord(modelId, bussModelId);
                }else{
                    isError = BgControlUtils.hasEbBgControlRecord(modelId);
                }
                if (isError){
                    hasErrorMap.put(key, true);
                    rows.removeIf(e-> doc.getString("id").equals(IDUtils.toString(e.getPrimaryKeyValue())));
                    String modelName = doc.getString("model.name");
                    String bussModelName = doc.getString("bussmodel.name");
                    // The message names the business model only when the model has business
                    // models.
                    if(hasBusinessModel){
                        errorInfos.add(ResManager.loadResFormat("体系“%1”业务模型“%2”已存在控制记录，无法删除",
                                "ControlVersionListPlugin_18","epm-eb-formplugin",modelName,bussModelName));

                    }else{
                        errorInfos.add(ResManager.loadResFormat("体系“%1”已存在控制记录，无法删除",
                                "ControlVersionListPlugin_19","epm-eb-formplugin",modelName));
                    }
                }
            }
        }
        return errorInfos;
    }


    private void reFreshBillList() {
        BillList billList = getControl("billlistap");
        // The selection is cleared before the refresh so that rows that were deleted or refused
        // are not still selected afterwards.
        billList.clearSelection();
        billList.refresh();
    }


    private void showAddForm(Long fpkid,Long modelId)
    {
        // An empty model id stops here with a tip, so no form opens without a model.
        if(IDUtils.isEmptyLong(modelId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系",
                    "ControlVersionListPlugin_6", "epm-eb-formplugin"));
            return;
        }
        BaseShowParameter base = new BaseShowParameter();
        //判断修改，还是新建
        if(fpkid!=0){
            Map<String, Object> openParameter = new HashMap<String, Object>(16);
            openParameter.put("formId", "eb_controlversion");
            openParameter.put("pkId", String.valueOf(fpkid));
            openParameter.put("KEY_MODEL_ID", modelId);
            base =(BaseShowParameter) FormShowParameter.createFormShowParameter(openParameter);
            //设置id
            base.setPkId(fpkid);
            base.setBillStatus(BillOperationStatus.EDIT);
            base.setCustomParam("model", modelId);
        }else{
            base.setBillStatus(BillOperationStatus.ADDNEW);
            base.setFormId("eb_controlversion");
            Map<String, Object> params = new HashMap<>(16);
            params.put("KEY_MODEL_ID", modelId);
            base.setCustomParams(params);
        }

        // The form opens modally in "_submaintab_", and its close callback carries CLOSEREFRESHKEY
        // back to closedCallBack.
        base.getOpenStyle().setShowType(ShowType.Modal);
        base.getOpenStyle().setTargetKey("_submaintab_");
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSEREFRESHKEY);
        base.setCloseCallBack(closeCallBack);
        getView().showForm(base);
    }

    /**
     * Names the model field, the same "model" property that the list filter and the queries use.
     */
    public String getModelFieldKey() {
        return "model";
    }

    @Override
    protected void addColumnKeysToHide(Set<String> colsToHide) {
        super.addColumnKeysToHide(colsToHide);
    }
}
