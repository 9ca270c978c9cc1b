/*
 * Runs the list page for data-upload schemes, keeping every action tied to one model whose id
 * lives in the page cache under "KEY_MODEL_ID". The filter panel setup, the search click and
 * new-data creation write that key, and getModelId reads it back for each toolbar action, throwing
 * a business exception when it is empty. Toolbar clicks route through itemClick to open a new or
 * copy form, a log list, a modal upload form, or a delete confirmation whose answer comes back in
 * confirmCallBack. closedCallBack refreshes the list whenever a child form closes, and setFilter
 * forces a model condition so the list is never unscoped.
 */
package kd.epm.eb.formplugin.dataUpload;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.DataUploadServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;

public class EbDataUploadSchemeListPlugin extends AbstractListPlugin{

    private final static String BTN_REMOVE = "btn_remove";
    private final static String BTN_NEW = "btn_new";
    private final static String BTN_REFUSH = "btn_refush";
    private final static String BTN_DATAUPLOAD = "btn_dataupload";
    private final static String BTN_UPLOADLOGS = "btn_uploadlogs";
    private final static String BTN_COPYSCHEME = "btn_copyscheme";

    public static final String MODEL_COMBOITEMS = "MODEL_COMBOITEMS";

    /**
     * Helper shared by the delete flow, used to find which selected schemes already have upload
     * logs and to list all schemes of the current model.
     */
    private DataUploadServiceHelper instance = DataUploadServiceHelper.getInstance();

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Nothing happens unless a model id was cached earlier, so the combo keeps its configured
        // items on a first load with no saved choice.
        String modelid = getPageCache().get("KEY_MODEL_ID");
        if (modelid==null) return;
        //清除缓存的modelid。
        getPageCache().put("KEY_MODEL_ID", null);

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // The filter panel must contain a common column on model.name; findFirst().get() throws if
        // it is absent.
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream().filter(c -> c.getFieldName().equals("model.name")).findFirst().get();
        List<QFilter> modelQFilters = new ArrayList<>(16);
        modelQFilters.addAll(ModelUtil.getModelFilter(getView()));
        // Models are restricted by ModelUtil.getModelFilter for this view, and each row becomes a
        // combo item labelled by name with the id string as its value.
        DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model",  "id,name", modelQFilters.toArray(new QFilter[0]), null);
        filterColumn.getComboItems().clear();
        List<ComboItem> comboItems = new ArrayList<>(16);
        col.forEach(e->comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
        filterColumn.setComboItems(comboItems);

        // Example: cached "101" with combo values "101" and "205" keeps 101 as the default and
        // re-caches it; if only "205" is offered, noModel falls back to "205".
        if (isExistModel(modelid)) {
            //判断上次选择的体系是否在可选体系中
            long count = comboItems.stream().filter(model -> model!=null && modelid.equals(model.getValue())).count();
            if (count==0) {
                noModel(filterColumn, comboItems);
            }else {
                filterColumn.setDefaultValue(modelid);
                getPageCache().put("KEY_MODEL_ID", modelid);
            }
        }else {
            noModel(filterColumn, comboItems);
        }
    }

    private void noModel(CommonFilterColumn filterColumn, List<ComboItem> comboItems){
        // An empty or null item list yields "0", which then acts as the no-model marker: a tip is
        // shown and the cache stays cleared, so later getModelId calls throw.
        String value = comboItems!=null&&comboItems.size()>0?comboItems.get(0).getValue():"0";
        filterColumn.setDefaultValue(value);
        if("0".equals(value)){
            getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请新增体系。","EbDataUploadSchemeListPlugin_0",
                    "epm-eb-formplugin",new Object[0]));
        }else {
            getPageCache().put("KEY_MODEL_ID", value);
        }
    }

    /**
     * 判断体系是否存在且有效
     */
    private boolean isExistModel(String modelId){
        // A model counts as present only when its cache helper exists and holds a model object;
        // Long.parseLong throws on a non-numeric cached id.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(Long.parseLong(modelId));
        if (orCreate == null)
            return Boolean.FALSE;
        Model model = orCreate.getModelobj();
        if (model == null)
            return Boolean.FALSE;
        return Boolean.TRUE;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The model F7 in the filter panel is limited by the same model filter used to fill the
        // combo.
        if("model.id".equals(args.getFieldName())){
            args.setCustomQFilters(ModelUtil.getModelFilter(getView()));
        }
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The model comes from the srcmodel.id condition when there is one; otherwise the main-org
        // selection is used, but only when exactly one id is selected.
        QFilter qFilter = args.getQFilter("srcmodel.id");
        Long modelId = 0L;
        if(qFilter!=null){
            modelId = IDUtils.toLong(qFilter.getValue());
        }
        if(IDUtils.isNull(modelId)){
            // Example: no srcmodel filter and selected ids [101] gives model 101; with [101, 205]
            // the id stays 0 and the "select a model" tip is shown.
            if(args.getSearchClickEvent().getSelectMainOrgIds().size() == 1){
                modelId = (Long) args.getSearchClickEvent().getSelectMainOrgIds().get(0);
            }
        }
        if(IDUtils.isNull(modelId)){
            getView().showTipNotification(ResManager.loadKDString("请选择体系。","AnalyzeListSet_34",
                    "epm-eb-formplugin", new Object[] {}));
        }else{
            // Saving the choice per user lets afterCreateNewData restore it on a later load
            // through getUserSelectModelId.
            UserSelectUtils.saveUserSelectModelId(getView(), modelId);
            getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BillList billList = (BillList)this.getControl("billlistap");
        // Registering this plugin as hyperlink listener is what routes row link clicks to
        // billListHyperLinkClick.
        billList.addHyperClickListener(this);
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        e.getProperty().getName();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = 0L;
        // A failure reading the saved choice becomes a tip instead of an error, and modelId keeps
        // its initial 0.
        try {
            modelId = UserSelectUtils.getUserSelectModelId(getView());
        }catch (Exception ex){
            getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请新增体系。","EbDataUploadSchemeListPlugin_0",
                    "epm-eb-formplugin",new Object[0]));
        }
        if(IDUtils.isNull(modelId)){
            getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请新增体系。","EbDataUploadSchemeListPlugin_0",
                    "epm-eb-formplugin",new Object[0]));
        }else {
            // Caching the id here lets filterContainerInit, which reads the key, preselect this
            // model in the filter combo.
            getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }
    }

    private void reFreshBillList(){
        BillList billList = this.getControl("billlistap");
        // Selection is cleared before refreshing so rows removed or changed by another action are
        // not left selected.
        billList.clearSelection();
        billList.refresh();
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Keys are the toolbar item keys declared as constants above; unknown keys are ignored.
        switch (itemKey) {
            case BTN_NEW:
                toNew();
                break;
            case BTN_REMOVE:
                toRemove();
                break;
            case BTN_DATAUPLOAD:
                toDataUpload();
                break;
            case BTN_UPLOADLOGS:
                toUploadLogs();
                break;
            case BTN_COPYSCHEME:
                toCopyScheme();
                break;
            case BTN_REFUSH:
                reFreshBillList();
                break;
            default: break;
        }
    }

    @Override
    public String getBizEntityNumber() {
        return "eb_datauploadscheme";
    }

    /**
     * 新增方案
     */
    private void toNew(){
        // getModelId throws when the cache is empty, and a cached 0 is treated as no model, giving
        // the tip instead of a form.
        long modelId = getModelId();
        if(modelId == 0L){
            getView().showTipNotification(ResManager.loadKDString("请选择体系。","EbDataUploadSchemeListPlugin_1",
                    "epm-eb-formplugin",new Object[0]));
        }else{
            BillShowParameter param = new BillShowParameter();
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setStatus(OperationStatus.ADDNEW);
            param.setFormId(getBizEntityNumber());
            // The new scheme form receives the model id; its close callback lands in
            // closedCallBack, which refreshes the list.
            param.setCustomParam("model",modelId);
            param.setCloseCallBack(new CloseCallBack(this, "bar_new"));
            this.getView().showForm(param);
        }
    }

    /**
     * 复制方案
     */
    private void toCopyScheme(){
        long modelId = getModelId();
        if(modelId == 0L){
            getView().showTipNotification(ResManager.loadKDString("请选择体系。","EbDataUploadSchemeListPlugin_1",
                    "epm-eb-formplugin",new Object[0]));
        }else {
            BillList list = (BillList) getControl("billlistap");
            // Copying needs exactly one selected row; zero or several rows give a tip and stop.
            if(list.getSelectedRows().size() == 0){
                getView().showTipNotification(ResManager.loadKDString("请选择需要复制的方案。","EbDataUploadSchemeListPlugin_2",
                        "epm-eb-formplugin",new Object[0]));
                return;
            }else if (list.getSelectedRows().size() > 1 ) {
                getView().showTipNotification(ResManager.loadKDString("仅允许选择一个方案进行复制。","EbDataUploadSchemeListPlugin_3",
                        "epm-eb-formplugin",new Object[0]));
                return;
            }
            Long schemeId = (Long) list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            // The full scheme is loaded so the copy form gets the scheme's own model id, plus the
            // source scheme id and the "copy" marker.
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(schemeId, getBizEntityNumber());
            BillShowParameter param = new BillShowParameter();
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setStatus(OperationStatus.ADDNEW);
            param.setFormId(getBizEntityNumber());
            param.setCustomParam("model", String.valueOf(dyo.getLong("model.id")));
            param.setCustomParam("schemeId", String.valueOf(schemeId));
            param.setCustomParam("operationStatus", "copy");
            param.setCloseCallBack(new CloseCallBack(this, BTN_COPYSCHEME));
            this.getView().showForm(param);
        }
    }

    /**
     * 删除方案
     */
    private void toRemove(){
        long modelId = getModelId();
        if(modelId == 0L){
            getView().showTipNotification(ResManager.loadKDString("请选择体系。","EbDataUploadSchemeListPlugin_1",
                    "epm-eb-formplugin",new Object[0]));
        }else{
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            // Nothing is deleted here; on confirmation the work continues in confirmCallBack under
            // callback id BTN_REMOVE.
            if(rows.size() < 1){
                getView().showTipNotification(ResManager.loadKDString("请选择要删除的记录。","EbDataUploadSchemeListPlugin_4",
                        "epm-eb-formplugin",new Object[0]));
            }else {
                this.getView().showConfirm(
                        ResManager.loadKDString("确认删除选择的记录？","EbDataUploadSchemeListPlugin_5",
                                "epm-eb-formplugin",new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(BTN_REMOVE, this));
            }
        }
    }

    /**
     * 显示日志
     */
    private void toUploadLogs(){
        long modelId = getModelId();
        if(modelId == 0L){
            getView().showTipNotification(ResManager.loadKDString("请选择体系。","EbDataUploadSchemeListPlugin_1",
                    "epm-eb-formplugin",new Object[0]));
        }else {
            ListShowParameter param = new ListShowParameter();
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("eb_datauploadloglist");

            // The page id joins the log list's bill form id, the model id, "_" and this page id,
            // e.g. model 101 and page "p1" give a suffix "101_p1", so each model and page pair
            // gets its own id.
            String pageId = param.getBillFormId() + getModelId() + "_" + this.getView().getPageId();
            param.setPageId(pageId);

            param.setCustomParam("model",modelId);
            IFormView parentView = this.getView().getParentView();
            // Without a parent view an empty parent page id is passed.
            String page = parentView == null ? "" : parentView.getPageId();
            param.setParentPageId(page);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCloseCallBack(new CloseCallBack(this, BTN_UPLOADLOGS));
            this.getView().showForm(param);
        }
    }

    /**
     * 显示数据上传界面
     */
    private void toDataUpload() {
        long modelId = getModelId();
        BillList list = this.getControl("billlistap");

        if(modelId == 0L){
            getView().showTipNotification(ResManager.loadKDString("请选择体系。","EbDataUploadSchemeListPlugin_1",
                    "epm-eb-formplugin",new Object[0]));
        }else{
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            if(rows.size() < 1){
                getView().showTipNotification(ResManager.loadKDString("请至少选择一个启用状态的方案。",
                        "EbDataUploadSchemeListPlugin_6", "epm-eb-formplugin",new Object[0]));
            }else {
                // Primary keys are gathered in selection order, which the enabled check below
                // follows.
                List<Long> schemeIds = new ArrayList<>(10);
                for(ListSelectedRow row : rows){
                    schemeIds.add(IDUtils.toLong(row.getPrimaryKeyValue()));
                }

                DynamicObject[] schemeArry = BusinessDataServiceHelper.load(schemeIds.toArray(new Long[schemeIds.size()]),
                        BusinessDataServiceHelper.newDynamicObject(getBizEntityNumber()).getDataEntityType());
                // Indexing the loaded schemes by id lets the selection order be kept even if the
                // load returns them in another order.
                Map<Long, DynamicObject> schemeMap = Stream.of(schemeArry).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

                List<DynamicObject> schemes = new ArrayList<>(10);
                for(Long s : schemeIds){
                    String enable = schemeMap.get(s).getString("enable");
                    // Only schemes whose enable value is "1" go to the upload; e.g. selecting A
                    // (enable "1") and B (enable "0") sends only A, and if none qualify a tip is
                    // shown.
                    if("1".equals(enable)){
                        schemes.add(schemeMap.get(s));
                    }
                }

                if(schemes.size() == 0){
                    getView().showTipNotification(ResManager.loadKDString("请至少选择一个启用状态的方案。",
                            "EbDataUploadSchemeListPlugin_6", "epm-eb-formplugin",new Object[0]));
                    return;
                }

                // Schemes are ordered newest creation time first before being handed to the upload
                // form.
                schemes = schemes.stream().sorted(Comparator.comparing((x) -> { return x.getDate("createtime"); }, Comparator.reverseOrder())).collect(Collectors.toList());

                // The scheme objects travel to the modal form as a Base64 string in the
                // "uploadschemes" custom parameter.
                String uploadSchemes = SerializationUtils.serializeToBase64(schemes);

                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId("eb_datamoreupload");
                param.setCustomParam("model", getModelId());
                param.setCustomParam("uploadschemes", uploadSchemes);
                param.setCloseCallBack(new CloseCallBack(this, BTN_DATAUPLOAD));
                this.getView().showForm(param);
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // getModelId runs before the result is checked, so an empty cache throws even when the
        // user cancelled.
        Long model = getModelId();
        // Only the Yes answer acts; results are compared by their int values.
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            // This literal matches BTN_REMOVE, the callback id given in toRemove.
            if ("btn_remove".equals(callBackId)) {
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                List<String> selectNumbers = new ArrayList<>(rows.size());
                StringBuilder sb = new StringBuilder();
                List<String> deleteid = new ArrayList<>(rows.size());

                // Numbers are kept to look up upload logs, and ids as strings to build the delete
                // list.
                for(ListSelectedRow row : rows) {
                    selectNumbers.add(row.getNumber());
                    deleteid.add(row.getPrimaryKeyValue().toString());
                }

                //判断方案是否执行
                Set<String> numbers = instance.querySchemeLogByNumbers(selectNumbers,model);
                // All schemes of the model are loaded so executed scheme numbers can be turned
                // back into ids.
                DynamicObjectCollection schemeListByModel = instance.getSchemeListByModel(model);

                //按编码索引体系下的方案
                Map<String, DynamicObject> map = new HashMap<>(16);
                schemeListByModel.forEach(e -> map.put(e.getString("number"), e));

                //对于已经执行的方案，不允许删除；
                if(numbers != null && numbers.size() > 0) {
                    sb.append(ResManager.loadKDString("删除失败，方案编码：", "EbDataUploadSchemeListPlugin_7",
                            "epm-eb-formplugin", new Object[0]));
                    int i = 0;
                    for (String number : numbers) {
                        //获取id
                        String id = map.get(number).getString("id");
                        // Executed schemes are dropped from the delete list by id; e.g. selected
                        // ids "11" and "12" where number S1 maps to "12" deletes only "11" and
                        // reports S1.
                        deleteid.remove(id);
                        // Numbers are separated by commas with none after the last one.
                        if (i == numbers.size() - 1) {
                            sb.append(number);
                        } else {
                            sb.append(number).append(",");
                        }
                        i++;
                    }

                    sb.append(ResManager.loadKDString("为已执行数据上传的方案。", "EbDataUploadSchemeListPlugin_8",
                            "epm-eb-formplugin",new Object[0]));
                }

                // Whatever ids remain are deleted; when every selected scheme was executed the
                // list is empty.
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(getBizEntityNumber()).getDataEntityType(),deleteid.toArray());

                // An empty message means no selected scheme was executed, so an operation log and
                // a success notice follow; otherwise only the failure tip is shown, even when some
                // rows were deleted.
                if(sb == null || sb.length() <= 0){
                    writeLog("delete", new MultiLangEnumBridge("删除", "AbstractMultiReportPlugin_60","epm-eb-budget"),
                            new MultiLangEnumBridge("体系内数据上传方案删除成功","AbstractMultiReportPlugin_154","epm-eb-budget"));
                    getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "EbDataUploadSchemeListPlugin_9",
                            "epm-eb-formplugin",new Object[0]));
                }else {
                    getView().showTipNotification(sb.toString());
                }

                reFreshBillList();
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Every child form closing back here refreshes the list, whatever its callback id.
        reFreshBillList();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        boolean hasModel = false;
        List<QFilter> filters = e.getMergeQFilters();
        // Looks for a merged filter on property "model", skipping null entries.
        for (QFilter filter : filters) {
            if(filter != null){
                if(filter.getProperty().equals("model")){
                    hasModel = true;
                    break;
                }
            }
        }
        if(hasModel == false){
            // Without a model condition the list is limited to model 0, the same value used
            // elsewhere to mean no model.
            e.getQFilters().add(new QFilter("model", "=", 0L));
        }
        // Rows are ordered by id, highest first.
        e.setOrderBy("id desc");
    }

    @Override
    public Long getModelId() {
        // Reads the key written by filterContainerInit, noModel, filterContainerSearchClick and
        // afterCreateNewData.
        String strModelId = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(strModelId)) {
            return Long.valueOf(strModelId);
        }
        throw new KDBizException(ResManager.loadKDString("请先选择体系", "EbDataUploadSchemeListPlugin_10", "epm-eb-formplugin", new Object[] {}));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Every toolbar click first passes the admin-mode check for the current model, with
        // "close" exempt; getModelId throws here when no model is cached.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(),
                Sets.newHashSet("close"));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // When the admin-mode check asks for it, the hyperlink click is cancelled and the default
        // handling is skipped.
        if(AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
            args.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(args);
    }
}
