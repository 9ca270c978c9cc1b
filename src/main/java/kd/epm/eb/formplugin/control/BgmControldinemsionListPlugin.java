/*
 * Backs a list page of budget control dimension records: toolbar clicks open a modal form for a
 * new or focused record, refresh the list, or delete the selected records after a confirm box. A
 * delete starts in delControlDim, which stores in the page cache whether usage checks should run.
 * It finishes in confirmCallBack, which lets checkDelBillList drop blocked rows and then deletes
 * the rest in one transaction. setFilter limits the list to models the view can use, and a custom
 * ListDataProvider fills each loaded page with comma-joined control dimension and applicable
 * organization names.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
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
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * desc: 费用预算控制维度定义列表
 */
public class BgmControldinemsionListPlugin extends AbstractListPlugin implements BeforeF7SelectListener,
        BasedataFuzzySearchListener {

    /**
     * Toolbar key for adding a record; getModelId also compares the cached clicked item key
     * against it to force the permission-based model lookup.
     */
    private static final String ADDNEW = "tblnew";
    private static final String BILLLIST = "billlistap";
    /**
     * Dimension numbers that are left out of the control dimension text shown for EB models in the
     * list provider.
     */
    private static List<String> NONEDDDIM = Lists.newArrayList(SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber(),SysDimensionEnum.Process.getNumber(),
            SysDimensionEnum.DataType.getNumber());
    /**
     * Page cache key that holds the clicked toolbar item key only while the parent beforeItemClick
     * runs.
     */
    private static final String CACHE_ITEM_KEY = "cache_itemKey";

    @Override
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls(new String[]{"model"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        // Hooks the list's data provider creation so that the enriching provider built in
        // beforeCreateListDataProvider replaces the default one.
        BillList billList = (BillList)this.getControl("billlistap");
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The item key is cached before the parent handler and removed right after it. If
        // getModelId is called during super.beforeItemClick, it can then see a "tblnew" click and
        // pick the model from the user's selection instead of the focused row.
        getPageCache().put(CACHE_ITEM_KEY, evt.getItemKey());
        super.beforeItemClick(evt);
        getPageCache().remove(CACHE_ITEM_KEY);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // "tbldel" deletes with usage checks and "dete_hide" deletes without them; both only show
        // a confirm box here, and the real delete runs in confirmCallBack.
        switch (key){
            case ADDNEW:
                // A null id opens the form in add-new mode, with the model taken from the user's
                // selection under add-new permission.
                openPage(null);
                OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,ADDNEW,
                        new MultiLangEnumBridge("新增","BgmControldinemsionListPlugin_19","epm-eb-formplugin"),
                        new MultiLangEnumBridge("新增成功","BgmControldinemsionListPlugin_20","epm-eb-formplugin"),null);
                break;
            case "tblrefresh":
                this.refreshBillList();
                break;
            case "tbldel":
                this.delControlDim(true);
                break;
            case "modifer":
                this.modifer();
                OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),null,"modifer",
                        new MultiLangEnumBridge("修改","BgmControldinemsionListPlugin_21","epm-eb-formplugin"),
                        new MultiLangEnumBridge("修改成功","BgmControldinemsionListPlugin_22","epm-eb-formplugin"),null);
                break;
            case "dete_hide":
                this.delControlDim(false);
                break;
            default:
                break;
        }
    }

    private void modifer() {
        BillList list = (BillList)this.getControl("billlistap");
        // The focused row, not the selection, decides which record opens; null means no row has
        // focus.
        Long id = (Long)list.getFocusRowPkId();
        if(id == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条记录。",
                    "BgmControldinemsionListPlugin_0","epm-eb-formplugin"));
            return;
        }
        ListSelectedRowCollection rows = list.getSelectedRows();
        // Editing refuses several selected rows even though only the focused row id would be used.
        if(rows.size() > 1){
            this.getView().showTipNotification(ResManager.loadKDString("请只选择一条记录进行修改。",
                    "BgmControldinemsionListPlugin_14","epm-eb-formplugin"));
            return ;
        }

        this.openPage(String.valueOf(id));

    }

    /***
     * 删除
     */
    private void delControlDim(boolean ischenck) {
         BillList billList = (BillList) this.getControl("billlistap");
         ListSelectedRowCollection rows01 = billList.getSelectedRows();
         if (rows01.size() == 0) {
             this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。",
                     "BgmControldinemsionListPlugin_1","epm-eb-formplugin"));
             return;
         }

         this.getPageCache().put("isCheck",String.valueOf(ischenck));
         this.getView().showConfirm(ResManager.loadKDString("是否删除选择的数据。",
                 "BgmControldinemsionListPlugin_3","epm-eb-formplugin"),
                 MessageBoxOptions.OKCancel,new ConfirmCallBackListener("delete",this));
    }

    private void openPage(String id) {

        // The model for a new record comes from the permission-based selection; for an existing
        // record, getModelId reads the focused row's model. 0 means no model could be chosen.
        Long modelId = 0L;
        if(StringUtils.isEmpty(id)){
            modelId = BgControlUtils.getAddNewPermissionIncludeUserSelectModelId("eb_controldimlist",this.getView());
        }else{
            modelId = getModelId();
        }

        if(modelId==0){
            getView().showTipNotification(ResManager.loadKDString("请选择体系",
                    "BgmControldinemsionListPlugin_4","epm-eb-formplugin"));
        }else{
            FormShowParameter parameter = null;
            HashMap<String, Object> params = new HashMap<>(16);
            params.put("KEY_MODEL_ID", modelId);
            // A non-empty id opens the existing record by pkId in EDIT status; otherwise a blank
            // form opens in ADDNEW status.
            if (StringUtils.isNotEmpty(id)) {
                HashMap<String, Object> openParameter = new HashMap<>(16);
                openParameter.put("formId", "eb_bgmcontroldimension");
                openParameter.put("pkId", id);
                parameter = FormShowParameter.createFormShowParameter(openParameter);
                parameter.setStatus(OperationStatus.EDIT);

            }else{
                parameter = new FormShowParameter();
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.setFormId("eb_bgmcontroldimension");
            }
            // The caption is set only for models that CommonUtils.isBgmdModel rejects; for those
            // it accepts, the form keeps its own caption.
            if (!CommonUtils.isBgmdModel(modelId)) {
                parameter.setCaption(
                        ResManager.loadKDString("费用预算控制维度", "BgmControldinemsionListPlugin_5", "epm-eb-formplugin"));
            }
            parameter.setCustomParams(params);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // Both add and edit close with the callback id "addnew", so closedCallBack refreshes
            // the list after either one.
            CloseCallBack closeCallBack = new CloseCallBack(this, "addnew");
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The platform's default hyperlink navigation is cancelled so that the permission check
        // below runs before the edit form opens.
        args.setCancel(true);//取消平台跳转
        BillList billList = (BillList) this.getControl(BILLLIST);
        Long focusRowPkId = (Long) billList.getFocusRowPkId();

        upgradeIntercept(this.getView(), "");

        String entityId = this.getView().getEntityId();
        // A result of 0 from checkItemPermission means the user lacks the given permission item
        // for this entity. In that case only model root permission lets the link open; otherwise a
        // KDBizException is thrown.
        int is = this.checkItemPermission(this.getUserId(), this.getModelId(),
                AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), entityId, "4715a0df000000ac");
        if (is == 0) {
            // 没有查询权限
            // 判断是否有体系管理员权限
            if (!MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), this.getModelId())) {
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限。",
                        "ControlVersionListPlugin_23","epm-eb-formplugin"));
            }
        }

        // Opens the hyperlinked (focused) record in edit mode through the same path as the modify
        // button.
        this.openPage(IDUtils.toString(focusRowPkId));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.refreshBillList();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        // When the form returns a non-empty list, its entries are shown one per line, separated by
        // CRLF, under a prompt to check for duplicate organization assignments.
        if ("addnew".equals(key)) {
                this.refreshBillList();
                //如果为list，则提示是否重复
                if(evt.getReturnData() instanceof List && CollectionUtils.isNotEmpty((List)evt.getReturnData())){
                    List<String> returnData = (List)evt.getReturnData();
                    this.getView().showMessage(ResManager.loadKDString("请检查以下组织预算控制维度分配是否重复，" +
                                    "分配是否已对应组织或其上下级组织。",
                            "BgmControldinemsionPlugin_24","epm-eb-formplugin"),StringUtils
                            .join(returnData,"\r\n"), MessageTypes.Default);
                }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmId = messageBoxClosedEvent.getCallBackId();
        if ("delete".equals(confirmId)) {
            // Only Yes proceeds; the isCheck flag is removed at the end whatever the answer was.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                BillList billList01 = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection rows01 = billList01.getSelectedRows();
                // The total is captured before checkDelBillList removes blocked rows from rows01,
                // so the later difference gives the failure count.
                int allNum = rows01.size();
                List<String> errorInfos = new ArrayList<>(16);

                if(StringUtils.equals(this.getPageCache().get("isCheck"),"true")) {
                    // checkDelBillList removes blocked rows from rows01 in place; when the flag is
                    // "false", no rows are removed and errorInfos stays empty.
                    errorInfos = this.checkDelBillList(rows01);
                }
                // If every selected row was blocked, nothing is deleted, but the result dialog
                // below still lists the reasons.
                if(rows01.size() > 0){
                    //开启事务
                    try (TXHandle th = TX.required()) {
                        try {
                            QFilter idqfilter = new QFilter("id", "in", rows01.getPrimaryKeyValues());
                            DeleteServiceHelper.delete("eb_bgmcontroldimension",new QFilter[]{idqfilter});

                            //删除成功后，提示
                            MultiLangEnumBridge opName = new MultiLangEnumBridge("删除",
                                    "BgmControldinemsionListPlugin_7","epm-eb-formplugin");
                            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编号“%1$s”，删除成功。",
                                    "AbstractBasePlugin_15","epm-eb-formplugin");
                            // The log description receives the remaining primary keys joined by
                            // commas, for example "101,102".
                            writeLog(null,"delete",opName,opDescription,new String[] { StringUtils.join(rows01.getPrimaryKeyValues(), ",")});

                            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                                    "BgmControldinemsionListPlugin_8","epm-eb-formplugin"));
                        } catch (Exception e) {
                            th.markRollback();
                            MultiLangEnumBridge opName = new MultiLangEnumBridge("删除",
                                    "BgmControldinemsionListPlugin_7","epm-eb-formplugin");
                            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编号“%1$s”，删除失败。",
                                    "AbstractBasePlugin_16","epm-eb-formplugin");
                            writeLog(null,"delete",opName,opDescription,new String[] { StringUtils.join(rows01.getPrimaryKeyValues(), ",")});

                            throw new KDBizException(ResManager.loadResFormat("删除失败%1",
                                    "BgmControldinemsionListPlugin_9","epm-eb-formplugin",e.getMessage()));
                        }
                    }
                }

                // Duplicates are possible because the message for non-EB models names only the
                // model, so two business models of one model can produce the same text.
                errorInfos = errorInfos.stream().distinct().collect(Collectors.toList());
                if(errorInfos.size() > 0){
                    // Example: 5 rows selected and 2 blocked gives allNum 5, sussNum 3 and failNum
                    // 2 in the title.
                    int sussNum = rows01.size();
                    int failNum = allNum - sussNum;
                    String title = ResManager.loadResFormat("共%1张单据，成功%2条，失败%3条",
                            "BgmControldinemsionListPlugin_17","epm-eb-formplugin",
                            allNum,sussNum,failNum);
                    CommonServiceHelper.showErrorInfoFormWithTitle(this.getView(), errorInfos,
                            ResManager.loadKDString("删除结果","BgmControldinemsionListPlugin_18",
                                    "epm-eb-formplugin"),title);
                }
                this.refreshBillList();
            }
            this.getPageCache().remove("isCheck");
        }
    }

    @NotNull
    private List<String> checkDelBillList(ListSelectedRowCollection rows01) {
        List<String> errorInfos = new ArrayList<>(16);
        QFilter qfilter = new QFilter("id","in",rows01.getPrimaryKeyValues());
        //里面可能包含多个数据
        DynamicObjectCollection docs = QueryServiceHelper.query("eb_bgmcontroldimension",
                "id,model.id,model.shownumber,model.name,businessmodel.id,businessmodel.number,businessmodel.name",
                new QFilter[]{qfilter});
        if(docs == null || docs.isEmpty()){
            return errorInfos;
        }
        Map<String,Boolean> hasErrorMap = new HashMap<>(docs.size());
        for(DynamicObject doc:docs){
            // Records are grouped by model show number plus business model number, for example
            // "M01!BM02". Once a pair is blocked, later records of that pair are removed without
            // another query or message.
            String key = doc.getString("model.shownumber") + "!" + doc.getString("businessmodel.number");
            // computeIfAbsent records false for a pair seen for the first time, so only pairs
            // already marked true are skipped.
            boolean isError = hasErrorMap.computeIfAbsent(key, f->false);
            if(isError){
                rows01.removeIf(e -> doc.getString("id").equals(IDUtils.toString(e.getPrimaryKeyValue())));
                continue;
            }
            //查询是否使用
            long modelId = doc.getLong("model.id");
            long  bussModelId = doc.getLong("businessmodel.id");
            String modelName = doc.getString("model.name");
            String businessModelName = doc.getString("businessmodel.name");
            DynamicObject model = ModelUtils.getModel(modelId);
            boolean ebByModel = BizModel.isEBByModel(model);
            // For EB models, any row in t_eb_bgcontrolrecord for the model blocks deletion. For
            // other models, BgControlUtils decides using both the model and the business model.
            if(ebByModel){
                //已存在控制记录则不能删除
                isError = SqlBatchUtils.hasEbData("t_eb_bgcontrolrecord",modelId);
            }else{

                isError = BgControlUtils.hasBgControlRecord(modelId, bussModelId);
            }
            if(isError){
                hasErrorMap.put(key,true);
                rows01.removeIf(e -> doc.getString("id").equals(IDUtils.toString(e.getPrimaryKeyValue())));
                // The EB message names both the model and the business model; the other message
                // names only the model.
                if(ebByModel){
                    errorInfos.add(ResManager.loadResFormat("体系“%1”业务模型“%2”已存在控制记录，无法删除",
                            "BgmControldinemsionListPlugin_15","epm-eb-formplugin",
                            modelName,businessModelName));
                }else{
                    errorInfos.add(ResManager.loadResFormat("体系“%1”已存在控制记录，无法删除",
                            "BgmControldinemsionListPlugin_16","epm-eb-formplugin",modelName));
                }

                continue;
            }
            //判断是否是EB
            if(!isError && !BizModel.isEBByModel(model) &&
                    !BizModel.isNewEBByModel(model)){
                boolean hasMateRule = isHasMateRule(bussModelId);
                boolean hasCentral = this.isHasCentral(bussModelId);

                if(hasMateRule||hasCentral){
                    hasErrorMap.put(key,true);
                    rows01.removeIf(e -> doc.getString("id").equals(IDUtils.toString(e.getPrimaryKeyValue())));
                }else {
                    continue;
                }

                // Exactly one message is added per blocked record: the combined text when both
                // exist, otherwise the text for whichever one exists.
                if(hasMateRule&&hasCentral){
                    errorInfos.add(ResManager.loadResFormat("体系“%1”业务模型“%2”已设置维度匹配规则和归口管控方案，" +
                            "无法删除控制维度设置。",
                            "BgmControldinemsionListPlugin_11","epm-eb-formplugin",modelName,businessModelName));
                    continue;
                }

                if(hasMateRule){
                    errorInfos.add(ResManager.loadResFormat("体系“%1”业务模型“%2”已设置维度匹配规则，无法删除控制维度设置。",
                            "BgmControldinemsionListPlugin_12","epm-eb-formplugin",modelName,businessModelName));
                    continue;
                }

                if(hasCentral){
                    errorInfos.add(ResManager.loadResFormat("体系“%1”业务模型“%2”已设置归口管控方案，不可删除控制维度设置。",
                            "BgmControldinemsionListPlugin_13","epm-eb-formplugin",modelName,businessModelName));
                    continue;
                }
            }
        }


        return errorInfos;
    }


    /**
     * True when any eb_centralized_entity record points to the business model.
     */
    private boolean isHasCentral(long bussModelId) {
      QFilter qf = new QFilter("bussmodel", "=", bussModelId);
      boolean hasCentral = QueryServiceHelper.exists("eb_centralized_entity", qf.toArray());
      return hasCentral;
  }

    /**
     * The business model reference sits in a sub-entry of the matching rule, so the filter walks
     * entryentity.subentryentity.
     */
    private boolean isHasMateRule(long bussModelId) {
        QFilter qf =
                new QFilter("entryentity.subentryentity.bussmodel", "=", bussModelId);
        boolean hasMateRule = QueryServiceHelper.exists("eb_dimmaterule", qf.toArray());
        return hasMateRule;

    }

    /**
     * 列表按当前可用体系过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        //过滤只过滤BILLLIST
        if(e.getSource() instanceof BillList){
            // Only the list keyed billlistap gets the model filter; other BillList sources keep
            // their filters unchanged.
            BillList billList = (BillList)e.getSource();
            if(BILLLIST.equals(billList.getKey())){
                // Limits the list to the models that ModelUtil reports for this view.
                Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
                e.getQFilters().add(new QFilter("model","in",modelIds));
            }
        }
    }


    /**
     * 刷新列表数据
     */
    private void refreshBillList() {
        BillList billList = (BillList) this.getView().getControl(BILLLIST);
        // Clearing the selection keeps row ids that a refresh dropped from being reused by a later
        // modify or delete.
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    /**
     * Returns the focused record's model id. It falls back to the permission-based model selection
     * while a "tblnew" click is being handled, when no row has focus, or when the focused record
     * no longer exists.
     */
    @Override
    public Long getModelId() {

        Long modelId = 0L;
        BillList billList = (BillList) this.getControl(BILLLIST);
        Long id = (Long) billList.getFocusRowPkId();
        // The query runs even when no row has focus; in that case the empty-id check below selects
        // the fallback.
        DynamicObject doc = QueryServiceHelper.queryOne("eb_bgmcontroldimension","model.id",new QFilter[]{new QFilter("id", "=",id)});
        //点新增的时候取id不对
        if(ADDNEW.equals(this.getPageCache().get(CACHE_ITEM_KEY)) || IDUtils.isEmptyLong(id) || doc == null){
            modelId = BgControlUtils.getAddNewPermissionIncludeUserSelectModelId("eb_controldimlist",this.getView());
        }else{
            modelId = doc.getLong("model.id");
        }
        return modelId;
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        e.getKey();
    }

    /**
     * 基础资料模糊查询处理事件
     */
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        // Fuzzy search results for the model field are rewritten by the shared
        // ControlModelFuzzySearchCommon instance.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }

    /**
     * 取模型字段标识。
     */
    public String getModelFieldKey() {
        return "model";
    }

    @Override
    protected void addColumnKeysToHide(Set<String> colsToHide) {
        super.addColumnKeysToHide(colsToHide);
    }

    /***
     * 列表数据中填充控制维度和适用组织的显示内容
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Overrides getData so that each loaded page gets display text for the control dimension
        // and organization columns after the normal load.
        ListDataProvider listDataProvider = new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The count is read before the page loads and written back to the query result
                // after enrichment, so the reported total is the value from before the load.
                int billDataCount = this.getBillDataCount();
                DynamicObjectCollection allRows = super.getData(start, limit);
                if (CollectionUtils.isNotEmpty(allRows)) {

                    // The page's ids drive one batch load of dimension entries and one of
                    // organization rows, instead of a query per row.
                    Set<Long> ids = allRows.stream().map(k -> k.getLong("id")).collect(Collectors.toSet());
                    //查询控制维度表数据
                    DynamicObject[] controlDims =
                            BusinessDataServiceHelper.load("eb_bgmcontroldimension", "id,entryentity,entryentity.dimensionid", new QFilter[]{new QFilter("id", "in", ids)});
                    // Record ids are unique, so toMap cannot meet a duplicate key here.
                    Map<Long, DynamicObjectCollection> dimensionMap = Arrays.stream(controlDims).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getDynamicObjectCollection("entryentity")));
                    //查询适用组织表数据
                    DynamicObject[] orgs =
                            BusinessDataServiceHelper.load("eb_controlversionorg", "controlversionid,orgrange", new QFilter[]{new QFilter("controlversionid", "in", ids)});
                    // A record can have several organization rows, so they are grouped into lists
                    // by controlversionid.
                    Map<Long, List<DynamicObject>> orgMap =
                            Arrays.stream(orgs).collect(Collectors.groupingBy(k -> k.getLong("controlversionid"), Collectors.toList()));

                    for (DynamicObject row : allRows) {
                        // 循环每个模型
                        if (row.getDataEntityType().getProperties().containsKey("model")) {
                            DynamicObject model = row.getDynamicObject("model");
                            if (model == null) {
                                continue;
                            }
                            long modelId = model.getLong("id");
                            // The model cache supplies the EB flag and, for non-EB models, the
                            // dimension names for stored dimension ids.
                            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                            boolean modelByEB = modelCacheHelper.getModelobj().isModelByEB();
                            try {
                                // 处理控制维度数据
                                if (modelByEB) {
                                    // 处理维度 : 排除场景、内部单位、流程以及数据类型
                                    List<Dimension> dimensionList = DimensionServiceHelper.getDimensionByModel(modelId);
                                    List<String> dimNames = dimensionList.stream()
                                            .filter(e -> !NONEDDDIM.contains(e.getNumber()) && StringUtils.isNotEmpty(e.getName())).map(Dimension::getName)
                                            .collect(Collectors.toList());

                                    // A controldim text property is added to the row type when
                                    // missing, so the set below has a target.
                                    if (!row.getDataEntityType().getProperties().containsKey("controldim")) {
                                        TextProp controlDim = new TextProp();
                                        controlDim.setName("controldim");
                                        row.getDataEntityType().getProperties().add(controlDim);
                                    }
                                    row.set("controldim", StringUtils.join(dimNames, ","));
                                } else if (row.getDataEntityType().getProperties().containsKey("businessmodel")) {
                                    // For other models with a business model, the stored entry
                                    // dimension ids are turned into names through the model cache
                                    // and blanks are dropped; for example, entries for Account and
                                    // Entity give "Account,Entity".
                                    DynamicObject businessModel = row.getDynamicObject("businessmodel");
                                    if (businessModel != null) {
                                        // 从缓存取控制维度名称
                                        DynamicObjectCollection entryentity = dimensionMap.get(row.getLong("id"));
                                        IModelCacheHelper finalModelCache = modelCacheHelper;
                                        String dimNameStr = entryentity.stream().map(k -> finalModelCache.getDimension(k.getLong("dimensionid")).getName())
                                                .filter(k -> StringUtils.isNotEmpty(k))
                                                .collect(Collectors.joining(","));
                                        row.set("controldim", dimNameStr);
                                    }
                                }

                                // 处理适用组织数据
                                List<DynamicObject> orgDynamicObjects = orgMap.get(row.getLong("id"));
                                // Organization names are joined by commas; rows without
                                // organization records keep whatever orgrange value was loaded.
                                if (orgDynamicObjects != null && !orgDynamicObjects.isEmpty()) {
                                    String orgStr =
                                            orgDynamicObjects.stream().map(k -> k.getString("orgrange.name")).collect(Collectors.joining(","));
                                    row.set("orgrange", orgStr);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                this.getQueryResult().setDataCount(billDataCount);
                return allRows;
            }

            @Override
            public int getRealCount() {
                return super.getRealCount();
            }
        };
        args.setListDataProvider(listDataProvider);
    }

}
