/*
 * Manages the list of centralized control schemes for the model chosen in the "model" field.
 * initialize registers this plugin on billlistap, so the list's columns, row filter and data
 * provider all pass through here. setFilter keeps only schemes whose organization and dimension
 * ranges the user may fully read, and createListDataProvider rewrites each row's range string into
 * member names. Toolbar and hyperlink clicks open the modal edit, copy or import forms, enable or
 * disable rows, delete after a confirm, or export to Excel; each form's close callback refreshes
 * the list. Changing the model clears the page-cache keys that hold per-model data, then
 * refreshes.
 */
package kd.epm.eb.formplugin.centralized;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralizedcontrol.service.CentralizedFileService;
import kd.epm.eb.business.centralizedcontrol.service.impl.CentralizedFileServiceImpl;
import kd.epm.eb.business.control.BgmdControlParamQueryService;
import kd.epm.eb.business.control.domain.BgmdControlParam;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.control.BgControlCache;
import kd.epm.eb.common.central.CentralizedServiceImpl;
import kd.epm.eb.common.central.CentralizedUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/*
 *方案列表
 *
 */
public class CentralControlListPlugin extends AbstractListPlugin implements  BeforeF7SelectListener,
        CreateListColumnsListener,
        SetFilterListener,
        BasedataFuzzySearchListener,
        CreateListDataProviderListener {

    /**
     * Used by the list data provider, so a row whose organization range cannot be converted is
     * logged and the rest of the page still loads.
     */
    private static final Log log = LogFactory.getLog(CentralControlListPlugin.class);

    /**
     * Toolbar item keys that itemClick matches to route clicks to the import and export handlers.
     */
    private static final String BTN_IMPORT = "btn_import";
    private static final String BTN_EXPORT = "btn_export";

    /**
     * Callback id given to the import dialog; closedCallBack matches it to reload the list after
     * an import.
     */
    private static final String CLOSE_CALL_BACK_IMPORT_PAGE = "import_page";

    /**
     * Writes the selected schemes to Excel in handleExportClick, given the view, page cache and
     * model id.
     */
    private final CentralizedFileService centralizedFileService = CentralizedFileServiceImpl.getInstance();

    @Override
    public void initialize() {
        // The "model" field is added as a custom control so onGetControl can swap in its own
        // editor. The three listeners on billlistap route column building, data loading and
        // filtering to createListColumns, createListDataProvider and setFilter.
        super.initialize();
        getView().addCustomControls(new String[]{"model"});
        BillList billList = getControl("billlistap");
        billList.addCreateListColumnsListener(this);
        billList.addCreateListDataProviderListener(this);
        billList.addSetFilterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Starts the list on the model the user last chose. When none is stored, only a tip is
        // shown; setFilter then sees model id 0 and restricts the list to id 0.
        Long modelId = UserSelectUtils.getUserSelectModelId(getView());

        // 体系Id（常规体系ModelId， 预算体系 ModelId）
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(this.getModelFieldKey(), modelId);
            this.reFreshBillList();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系","CentralControlListPlugin_12",
                    "epm-eb-formplugin", new Object[0]));
        }
    }


    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();

        // getModelId returns 0 rather than null when no model is set, so the greater-than-zero
        // test is what keeps ModelCacheContext from being asked for model 0.
        Long modelId = getModelId();
        boolean modelByEb = false; //预算库模型
        if (modelId != null && modelId>0) {
            modelByEb = ModelCacheContext.getOrCreate(modelId).getModelobj().isModelByEB();
        }
        // For budget-library or BG models the business-model column is removed from the column
        // list, not just hidden, because such schemes carry no business model.
        if (modelByEb || ModelUtil.isBGModel(modelId)) { //新环境预算大类
            //隐藏业务模型标识
            Set<String> toHideKeys = new java.util.HashSet<>(listColumns.size());
            toHideKeys.add("bussmodel.name");

            listColumns.removeIf(col -> toHideKeys.contains(col.getListFieldKey()));
        }

        /*
         *处理 text 开头的列（text0 除外），按维度映射名称显示或隐藏
         */
        Map<String, String> fildMapped2Name = getFildMapped2Name();
        // Columns whose key starts with "text" (except text0) are shown only when the map names
        // them, and take that name as caption. For example, with {text1 -> "Project"}, text1
        // becomes visible with caption "Project", text2 is hidden and text0 is left as it is. With
        // no map, every such column is hidden.
        if(null != fildMapped2Name && !fildMapped2Name.isEmpty()){
            listColumns.forEach(e -> {
                String key = e.getListFieldKey();
                if(key.startsWith("text") && !key.equals("text0")) {
                    if(fildMapped2Name.containsKey(key)){
                        e.setVisible(1);
                        e.setCaption(new LocaleString(fildMapped2Name.get(key)));
                    }
                    else
                        e.setVisible(0);
                }
            });
        }else{
            listColumns.forEach(e -> {
                if(!e.getListFieldKey().equals("text0") && e.getListFieldKey().startsWith("text"))
                    e.setVisible(0);
            });
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick; hyperlink clicks on list cells reach hyperLinkClick.
        addItemClickListeners("toolbarap");
        BillList billList = getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the model field receives the model filter; other F7 fields open unfiltered here.
        String key = e.getProperty().getName();
        if (this.getModelFieldKey().equals(key)) {
            PluginUtils.setModelFilter(e, this.getView());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        // btn_start and btn_stop share setStatus, which reads the key to choose enable or disable.
        // btn_delete does nothing here; the delete prompt is raised in afterDoOperation once the
        // delete operation has run.
        switch (itemKey) {
            case "btn_add":
                addnew();
                break;
            case "btn_copy":
                copy();
                break;
            case "btn_modify":
                modify();
                break;
            case "btn_start":
            case "btn_stop":
                setStatus(itemKey);
                break;
            case "btn_delete":
                 break;
            case "btn_refresh":
                //点击刷新按钮
                reFreshBillList();
                break;
            case "btn_close":
                getView().close();
                break;
            case BTN_IMPORT:
                handleImportClick();
                break;
            case BTN_EXPORT:
                handleExportClick();
                break;
        }
    }

    private void handleImportClick() {
        // getModelId yields 0 when no model is chosen, so comparing with boxed 0 is how the import
        // is refused until a model is set.
        long modelId = this.getModelId();
        if (Long.valueOf(0L).equals(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系","DiffAnalyzeSchemeListPlugin_14",
                    "epm-eb-formplugin", new Object[0]));
            return;
        } else {
            openFileDialog();
        }
    }

    private void handleExportClick() {
        // Export needs at least one selected row. For models not built by EB, the model's control
        // dimensions are Base64-serialized into the page cache under "controlparam" before that
        // same cache is passed to exportExcel. propertyChanged clears this key when the model
        // changes.
        Object[] selectPKids = getSelectPKids();
        if (null == selectPKids || selectPKids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。", "AdjustBillListPlugin_22",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        if(!modelCacheHelper.getModelobj().isModelByEB()) {
            Map<String, BgmdControlParam> controlDimsByModel = BgmdControlParamQueryService.getInstance().getControlDimsByModel(this.getModelId());
            getPageCache().put("controlparam", SerializationUtils.serializeToBase64(controlDimsByModel));
        }
        centralizedFileService.exportExcel(selectPKids, getView(), getPageCache(), getModelId());
    }

    private void openFileDialog() {
        // The import form opens modally, driven by CentralControlImportPlugin. It receives the
        // model id and the isBgmd and isEb flags. Its close callback id makes closedCallBack
        // reload the list.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("isBgmd", ModelServiceHelper.isBGMDModel(this.getModelId()));
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(this.getModelId(), "epm_model");
        showParameter.setCustomParam("isEb", ModelServiceHelper.isEBModel(model));
        showParameter.setCaption(ResManager.loadKDString("归口管控方案 - 导入","CentralControlListPlugin_26",
                "epm-eb-formplugin",new Object[0]));

        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.centralized.CentralControlImportPlugin");
        //追加Close的回调事件
        CloseCallBack callBack = new CloseCallBack(this, CLOSE_CALL_BACK_IMPORT_PAGE);
        showParameter.setCloseCallBack(callBack);
        getView().showForm(showParameter);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        String fieldName = event.getFieldName();
        // Clicking a scheme number opens the edit form for the focused row. This uses the same
        // path as the modify button but needs no row selection.
        if ("number".equalsIgnoreCase(fieldName)) {
            BillList bl = (BillList) this.getControl("billlistap");
            Object focusRowPkId = bl.getFocusRowPkId();    //获取焦点行对应的主键值
            this.modify(focusRowPkId);
        }
    }

    /**
     * @Description 新增归口控制方案
     */
    private void addnew() {
        // A new scheme needs a selected model, whose id the edit form receives. The "addCallback"
        // id makes closedCallBack refresh the list when the form closes.
        DynamicObject model = this.getSelModel();
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系","CentralControlListPlugin_12",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_centralizededit");
        //设置回调函数，控制新建页面
        param.setCloseCallBack(new CloseCallBack(this, "addCallback"));
        //弹出框
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("model", model.getLong("id"));
        this.getView().showForm(param);
    }

    /**
     * @Description 修改归口控制方案
     */
    private void modify() {
        // getSelectPKids returns null for an empty selection and never an empty array, so this
        // null check also covers zero rows. Exactly one row may be edited.
        Object[] selectPKids = getSelectPKids();
        //没有选中行，提示选中
        if (selectPKids == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要修改的数据。", "CentralControlListPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        //仅选中一条数据进行修改
        if (selectPKids.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一组数据进行修改。", "CentralControlListPlugin_1",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object selectPKid = selectPKids[0];

        this.modify(selectPKid);
    }

    /**
     * The delete confirmation is raised after the delete operation when at least one row is selected. The
     * actual delete runs only through the "delete" confirm callback.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        // checkAtListOneSelect shows its own tip when no row is selected, so no confirm appears
        // then. Deletion itself waits for the "delete" confirm callback.
        if ("delete".equals(eventArgs.getOperateKey()) && this.checkAtListOneSelect()) {
            this.getView()
                    .showConfirm(ResManager.loadKDString("删除该方案后，将无法恢复，是否确定删除？","CentralControlListPlugin_14",
                                    "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("delete")); //delete
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String actionId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Any answer other than Yes ends here, so closing the box or choosing No deletes nothing.
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        switch (actionId) {
            case "delete":
                deleteData();
                break;
        }
    }


    /**
     * Returns false after showing a tip when no row is selected; afterDoOperation uses it only to
     * decide whether to ask for confirmation.
     */
    private boolean checkAtListOneSelect() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","CentralControlListPlugin_15",
                    "epm-eb-formplugin",new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * Shared by the modify button and the number hyperlink. The edit form gets the current model
     * and the record id, and "modifyCallback" refreshes the list on close.
     */
    private void modify(Object selectPKid) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_centralizededit");
        //设置回调函数，控制修改页面
        param.setCloseCallBack(new CloseCallBack(this, "modifyCallback"));
        //弹出框
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("model", this.getModelId());
        param.setCustomParam("id", selectPKid);

        this.getView().showForm(param);
    }

    /**
     * @Description 复制
     */

    private void copy() {
        // Copy takes exactly one selected row. The full record is loaded to check its dimension:
        // schemes with no dimension are refused. Otherwise the same edit form opens with an iscopy
        // parameter and refreshes the list on close.
        Object[] selectPKids = getSelectPKids();
        //没有选中行，提示选中
        if (selectPKids == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要复制的数据。","CentralControlListPlugin_16",
                    "epm-eb-formplugin",new Object[0]));
            return;
        }
        //仅选中一条数据进行复制
        if (selectPKids.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一组数据进行复制。","CentralControlListPlugin_17",
                    "epm-eb-formplugin",new Object[0]));
            return;
        }
        Object selectPKid = selectPKids[0];
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectPKid, "eb_centralized_entity");
        Object dimension = dynamicObject.get("dimension");
        if (dimension != null) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("eb_centralizededit");
            //设置回调函数，控制修改页面
            param.setCloseCallBack(new CloseCallBack(this, "modifyCallback"));
            //弹出框
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("model", this.getModelId());
            param.setCustomParam("id", selectPKid);
            param.setCustomParam("iscopy", 0);

            this.getView().showForm(param);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("不能复制旧方案。","CentralControlListPlugin_18",
                    "epm-eb-formplugin",new Object[0]));
        }
    }


    private void deleteData() {
        // The selection is read again when the confirm closes. Rows are deleted through the list's
        // entity type, and then the model's centralized control cache is cleared so the deleted
        // schemes are no longer served from it. After that come the log entry, the notice and the
        // refresh.
        Object[] selectPKids = getSelectPKids();
        //没有选中行，提示选中
        if (selectPKids == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。","CentralControlListPlugin_2",
                    "epm-eb-formplugin",new Object[0]));
            return;
        }
        //获取模型，进行删除操作
        BillList bl = (BillList) this.getControl("billlistap");
        DeleteServiceHelper.delete(bl.getEntityType(), selectPKids);
        BgControlCache.clearCentralized(this.getModelId());
        //记日志
        this.writeLog("delete",
                new MultiLangEnumBridge("删除", "CentralControlListPlugin_19", "epm-eb-formplugin"), new MultiLangEnumBridge("归口管控方案删除成功。", "CentralControlListPlugin_20",
                        "epm-eb-formplugin"));
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","CentralControlListPlugin_25",
                "epm-eb-formplugin",new Object[0]));
        //删除后刷新列表
        this.reFreshBillList();
    }

    // 启用、禁用

    private void setStatus(String itemKey) {
        // Only btn_stop yields false; btn_start, the other key routed here, enables.
        boolean status = true;
        if ("btn_stop".equals(itemKey)) status = false;
        Object[] selectPKids = getSelectPKids();

        if (selectPKids == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据","CentralControlListPlugin_4",
                    "epm-eb-formplugin",new Object[0]));
            return;
        }
        // Enabling is limited to one row, while disabling may cover many. For example, three
        // selected rows can be disabled together but not enabled.
        if (selectPKids.length > 1 && status) {
            this.getView().showTipNotification(ResManager.loadKDString("暂时不支持多条方案同时启用。","CentralControlListPlugin_21",
                    "epm-eb-formplugin",new Object[0]));
            return;
        }

        BillList bl = (BillList) this.getControl("billlistap");
        // Every loaded record gets the new status and all are saved in one call. When enabling,
        // changeContralStatus receives selectPKids[0]; the single-row rule above makes that the
        // row being enabled.
        DynamicObject[] load = BusinessDataServiceHelper.load(selectPKids, bl.getEntityType());
        if (load != null) {
            for (DynamicObject object : load) {
                object.set("status", status);
                if(status){
                    CentralizedServiceImpl.getInstance().changeContralStatus(selectPKids[0], getModelId(),status);
                }
            }
            SaveServiceHelper.save(load);
            if (status) {
                this.writeLog("enable",
                        new MultiLangEnumBridge("归口控制列表", "CentralControlListPlugin_22", "epm-eb-formplugin"), new MultiLangEnumBridge("启用一条数据",
                                "CentralControlListPlugin_23","epm-eb-formplugin"));
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。","bizRuleGroupListPlugin_10",
                        "epm-eb-formplugin",new Object[0]));
            } else {
                this.writeLog("disable",
                        new MultiLangEnumBridge("归口控制列表", "CentralControlListPlugin_22", "epm-eb-formplugin"), new MultiLangEnumBridge("禁用一条数据",
                                "CentralControlListPlugin_24", "epm-eb-formplugin"));
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。","bizRuleGroupListPlugin_11",
                        "epm-eb-formplugin",new Object[0]));
            }
            // The centralized cache for the model is cleared after the save so the new statuses
            // are not hidden by cached data. The list is refreshed even when load returns null.
            BgControlCache.clearCentralized(getModelId());
        }
        this.reFreshBillList();
    }

    /**
     * selectModel - 体系
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // On a model change, the choice is stored for the user, and the four page-cache keys
        // holding per-model column names, control parameters and dimension info are emptied so
        // they are rebuilt for the new model. Then the list reloads and the event goes on to
        // dealModelChanged4Bg.
        String propName = e.getProperty().getName();
        if (this.getModelFieldKey().equalsIgnoreCase(propName)) {
            Object obj = this.getModel().getValue("model");
            if (obj instanceof DynamicObject) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                getPageCache().put("fildMapped2Name",null);
                getPageCache().put("controlparam",null);
                getPageCache().put("dimInfo",null);
                getPageCache().put("dimInfoByControlDim",null);
            }

            // 体系（预算库体系 ,  常规体系）
            this.reFreshBillList();
            // 处理 预算库模型数据
            this.dealModelChanged4Bg(e);
        }
    }

    /**
     * 预算库体系特殊处理 权限 业务模型要素
     *
     * @param e
     */

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only the billlistap list is filtered. Without a model, the filter restricts rows to id 0
        // instead of showing the schemes of every model.
        if (e.getSource() instanceof BillList) {  //清单权限控制
            BillList billList = (BillList) e.getSource();
            if ("billlistap".equals(billList.getKey())) {
                if (getModelId() == null || getModelId().longValue() == 0l) {
                    e.getQFilters().add(new QFilter("id", "=", 0l));
                    e.setOrderBy("id");
                    return;
                }
                IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                //查询相关归口管控方案中业务模型两个维度信息
                QFilter filter = new QFilter("model", "=", Long.valueOf(getModelId()));
                Map<Object, DynamicObject> centralizedMap = BusinessDataServiceHelper.loadFromCache("eb_centralized_entity",
                        filter.toArray());
                List<Long> authorityIds = new ArrayList<>(centralizedMap.size());
                Map<Long, Map<String, Set<Long>>> permOrgs = getPermOrgs(iModelCacheHelper);

                for (Map.Entry<Object, DynamicObject> entry : centralizedMap.entrySet()) {
                    Long key = (Long) entry.getKey();
                    DynamicObject centralized = (DynamicObject) entry.getValue();
                    // For EB models bussModelId stays 0, which matches the single 0 key that
                    // getPermOrgs builds for them. For other models, a scheme without a business
                    // model is skipped and so never reaches authorityIds.
                    Long bussModelId = 0l;
                    if (!iModelCacheHelper.getModelobj().isModelByEB()) {
                        //业务模型为空，不校验
                        if (null == centralized.getDynamicObject("bussmodel")) {
                            continue;
                        }
                        bussModelId = centralized.getDynamicObject("bussmodel").getLong("id");
                    }
                    // 组织范围
                    DynamicObjectCollection orgRange = centralized.getDynamicObjectCollection("orgrange");
                    // 组织成员id
                    Set<Long> entityIdSet = orgRange.stream().filter(obj -> obj.getDynamicObject("entity") != null).map(obj -> obj.getDynamicObject("entity").getLong("id")).collect(Collectors.toSet());
                    // 组织维度属性范围
                    List<String> entityRangeList = orgRange.stream().map(obj -> obj.getString("entityrange")).collect(Collectors.toList());
                    // 转换
                    List<Member> entityRangeMembers = new ArrayList<>(16) ;
                    for(String entityRange : entityRangeList){
                        entityRangeMembers.addAll(CentralizedUtils.mbgRangeString(iModelCacheHelper, SysDimensionEnum.Entity.getNumber(), bussModelId, entityRange));
                    }
                    Set<Long> entityRangeIdSet = entityRangeMembers.stream().filter(k -> !k.isProperty()).map(Member::getId).collect(Collectors.toSet());
                    entityRangeIdSet.addAll(entityIdSet) ;
                    // 获取当前操作人员有权限的组织id
                    Map<String, Set<Long>> dimPerms = permOrgs.get(bussModelId);
                    Set<Long> permEntityMembIdSet = dimPerms.get(SysDimensionEnum.Entity.getNumber());
                    // Sets.difference gives range members the user may not read; any such member
                    // hides the scheme. For example, range {101, 102} with permitted {101} gives
                    // {102}, so the scheme is hidden. A null permission set means no check is made
                    // and the scheme stays.
                    if (permEntityMembIdSet != null && CollectionUtils.isNotEmpty(Sets.difference(entityRangeIdSet, permEntityMembIdSet))) {
                        continue;
                    }

                    // 判断所选的维度，如果是组织维度，如果是属性维度，判断属性维度中的业务实体是否都有权限
                    if(centralized.getDynamicObject("dimension") == null){
                        authorityIds.add(key);
                        continue;
                    }
                    String dimensionNumber = centralized.getDynamicObject("dimension").getString("number");
                    // Only entity-dimension schemes check the dimension range, and only when none
                    // of its members is a property. If one is a property, the scheme is kept
                    // without this check.
                    if(SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)){
                        List<String> dimensionRangeStr = orgRange.stream().map(obj -> obj.getString("dimensionrange")).collect(Collectors.toList());
                        List<Member> dimensionRangeMembers = new ArrayList<>(16) ;
                        for(String dimensionRange : dimensionRangeStr){
                            dimensionRangeMembers.addAll(CentralizedUtils.mbgRangeString(iModelCacheHelper, dimensionNumber, bussModelId, dimensionRange));
                        }
                        // 如果没有属性维度，直接查询
                        if(dimensionRangeMembers.stream().noneMatch(k -> k.isProperty())){
                            Set<Long> dimensionRangeIdSet = dimensionRangeMembers.stream().map(Member::getId).collect(Collectors.toSet());
                            Set<Long> permDimensionMembIdSet = dimPerms.get(dimensionNumber);
                            if (permDimensionMembIdSet != null && CollectionUtils.isNotEmpty(Sets.difference(dimensionRangeIdSet, permDimensionMembIdSet))) {
                                continue;
                            }
                        }
                    }
                    authorityIds.add(key);
                }
                // The collected ids become an "in" filter, so the list shows only the schemes that
                // passed.
                e.getQFilters().add(new QFilter("id", "in", authorityIds));
                e.setOrderBy("id");
            }
        }

    }

    /**
     * 获取基本信息
     *
     * @param iModelCacheHelper
     * @return
     */
    private Map<Long, Map<String, Set<Long>>> getPermOrgs(IModelCacheHelper iModelCacheHelper) {
        // Builds a map keyed by business model id, then by dimension number, giving the member ids
        // the user may read. For non-EB models there is one entry per business model. Each
        // dimension's set is the union over that dimension's view-group views, and it stays null
        // when there are no views or every view returns null. setFilter treats null as no
        // restriction.
        Map<Long, Map<String, Set<Long>>> permMaps = new HashMap<>();
        if (!iModelCacheHelper.getModelobj().isModelByEB()) {
            DynamicObject[] businessModels = BusinessDataServiceHelper.load("eb_businessmodel", "id",
                    new QFBuilder("model", "=", iModelCacheHelper.getModelobj().getId()).toArray());
            for (DynamicObject Dy : businessModels) {
                // Each business model id appears once in the load, so the default always supplies
                // a fresh map for it.
                Map<String, Set<Long>> dimensionMaps = permMaps.getOrDefault(Dy.getLong("id"), new HashMap<>());
                // 实体维度预算方案
                List<Long> views = iModelCacheHelper.getViewGroupViewsByBusModelAndDimNumber(Dy.getLong("id"), SysDimensionEnum.Entity.getNumber());
                Set<Long> entityViewSets = null;
                if (views != null && !views.isEmpty()) {
                    for (Long viewId : views) {
                        Set<Long> permEntityMembIdSet = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), iModelCacheHelper.getModelobj().getId(),
                                Dy.getLong("id"), viewId, DimMembPermType.READ, true);
                        if (null != permEntityMembIdSet) {
                            if (null == entityViewSets) {
                                entityViewSets = new HashSet<>();
                            }
                            entityViewSets.addAll(permEntityMembIdSet);
                        }
                    }
                }
                dimensionMaps.put(SysDimensionEnum.Entity.getNumber(), entityViewSets);

                // 自定义维度预算方案
                Set<String> definedDimNumbers = iModelCacheHelper.getDimensionListByBusModel(Dy.getLong("id")).stream().filter(k -> !k.isPreset()).map(k -> k.getNumber()).collect(Collectors.toSet());
                for (String definedDimNumber : definedDimNumbers) {
                    Set<Long> definedMaps = null;
                    List<Long> definedViews = iModelCacheHelper.getViewGroupViewsByBusModelAndDimNumber(Dy.getLong("id"), definedDimNumber);
                    if (definedViews != null && !definedViews.isEmpty()) {
                        for (Long viewId : definedViews) {
                            Set<Long> permEntityMembIdSet = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), iModelCacheHelper.getModelobj().getId(),
                                    Dy.getLong("id"), viewId, DimMembPermType.READ, true);
                            if (null != permEntityMembIdSet) {
                                if (null == definedMaps) {
                                    definedMaps = new HashSet<>();
                                }
                                definedMaps.addAll(permEntityMembIdSet);
                            }
                        }
                    }
                    dimensionMaps.put(definedDimNumber, definedMaps);
                }
                permMaps.put(Dy.getLong("id"), dimensionMaps);
            }
        } else {
            // EB models have no business models, so business model and view are both passed as 0,
            // with one lookup per dimension stored under key 0. setFilter reads that key because
            // bussModelId stays 0 for these models.
            Set<Long> permEntityMembIdSet = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), iModelCacheHelper.getModelobj().getId(),
                    0l, 0l, DimMembPermType.READ, true);
            Map<String, Set<Long>> entityPerms = new HashMap<>(16);
            entityPerms.put(SysDimensionEnum.Entity.getNumber(), permEntityMembIdSet);
            // 自定义维度预算方案
            Set<String> definedNumbers = iModelCacheHelper.getDimensionList().stream().filter(k -> !k.isPreset()).map(k -> k.getNumber()).collect(Collectors.toSet());
            for (String definedNum : definedNumbers) {
                permEntityMembIdSet = DimMembPermHelper.getPermMembIds(definedNum, iModelCacheHelper.getModelobj().getId(),
                        0l, 0l, DimMembPermType.READ, true);
                entityPerms.put(definedNum, permEntityMembIdSet);
            }
            permMaps.put(0l, entityPerms);
        }
        return permMaps;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        //回调标识
        String actionId = evt.getActionId();
        // All three callbacks (add, modify or copy, and import) only reload the list.
        if ("addCallback".equals(actionId)) {
            this.reFreshBillList();
        } else if ("modifyCallback".equals(actionId)) {
            this.reFreshBillList();
        } else if (CLOSE_CALL_BACK_IMPORT_PAGE.equals(actionId)) {
            reFreshBillList();
        }
    }

    /**
     * @return 登陆体系DynamicObject
     * @Description 获取选择体系DynamicObject
     */
    public DynamicObject getSelModel() {
        // Returns null when the model field is empty or holds something other than a
        // DynamicObject; addnew and reFreshBillList test for that.
        Object obj = this.getModel().getValue(this.getModelFieldKey());
        if (obj instanceof DynamicObject) {
            return (DynamicObject) obj;
        }
        return null;
    }

    @Override
    public Long getModelId() {

        // Returns 0, never null, when no model is set; callers such as setFilter and
        // createListDataProvider compare against 0.
        Long modelId = 0L;

        DynamicObject model = (DynamicObject) this.getModel().getValue(this.getModelFieldKey());
        if (null != model) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    /**
     * @Description 刷新BillList
     */
    private void reFreshBillList() {
        // Column visibility follows the model's report type. Selection is cleared before the
        // reload so buttons never act on rows from the earlier list. Without a model, only a tip
        // is shown.
        if (this.getSelModel() != null) {
            this.setDTAndATVisible();
            BillList billList = (BillList) this.getControl("billlistap");
            billList.clearSelection(); //清除选中行
            billList.refresh();       //刷新单据列表
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系","DiffAnalyzeSchemeListPlugin_14",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * @return 选中的id
     * @Description 获取选中的id
     */
    private Object[] getSelectPKids() {
        BillList bl = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = bl.getSelectedRows();   //当前单据列表选中行
        // Null stands for "nothing selected"; callers check for null rather than for length 0.
        if (selectedRows == null || selectedRows.size() == 0) return null;
        return selectedRows.getPrimaryKeyValues();  //当前所选行的主键数组
    }


    /**
     * @Description 模型回调部分
     */

    /**
     * 重写模型监听事件主要实现将弹出框设置为当前插件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();

        // The model field's editor is rebuilt by ControlModelFuzzySearchCommon and bound to this
        // view and model. It is wired to this plugin, so F7 opening runs beforeF7Select and fuzzy
        // search runs handleData.
        if (this.getModelFieldKey().equals(key)) {
            BasedataEdit b = ControlModelFuzzySearchCommon.getInstance().reBuildBasedataEdit(key);
            b.setView(this.getView());
            b.setModel(this.getModel());
            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }

    /**
     * 重写模型模糊搜索事件，实现向公共类的回调
     */
    @Override
    public void handleData(BasedataFuzzySearchEvent e) {
        // Fuzzy-search results for the model field are rewritten by the shared helper used for
        // control models.
        ControlModelFuzzySearchCommon.getInstance().reWriteData(e);
    }

    public String getModelFieldKey() {
        return "model";
    }

    /**
     * @return 返回值存在了缓存 维度IDNUM-NAME
     */
    private Map<String, String> getFildMapped2Name() {
        // The serialized map is reused until propertyChanged clears the key. When the model id is
        // 0, an empty map is cached, so createListColumns then hides every text column other than
        // text0.
        if (null != getPageCache().get("fildMapped2Name")) {
            Map<String, String> fildMapped2Name = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("fildMapped2Name"));
            return fildMapped2Name;
        }
        long modelId = getModelId();
        Map<String, String> fildMapped2Name = new HashMap<>();
        if (!Long.valueOf(0l).equals(modelId)) {
            QFilter modelFilter = new QFilter("model", "=", modelId);
            QFilter qfIsSys = new QFilter("issysdimension", "=", false);
            QFilter[] udqf = {modelFilter, qfIsSys};
            DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension",
                    "id, number, shortnumber, name, fieldmapped, issysdimension", udqf);
            for (Iterator iterator = dims.iterator(); iterator.hasNext(); ) {
                DynamicObject object = (DynamicObject) iterator.next();
            }
        }
        getPageCache().put("fildMapped2Name",   ObjectSerialUtil.toByteSerialized(fildMapped2Name));
        return fildMapped2Name;
    }

    /**
     * 按体系类型设置业务模型列的显示
     *
     */
    private void setDTAndATVisible() {
        // The model's reporttype decides the columns. For BGMD models the bussmodel and
        // entityrange columns get setVisible(11); otherwise the bussmodel column is set to 0.
        DynamicObject model = ModelUtils.getModel(getModelId());
        String reportType = model.getString("reporttype");
        if (ApplicationTypeEnum.isBGMD(reportType)) {
            ((ListColumn)getView().getControl("bussmodel")).setVisible(11);
            ((ListColumn)getView().getControl("entityrange")).setVisible(11);
        } else {
            ((ListColumn)getView().getControl("bussmodel")).setVisible(0);
        }
    }

    /**
     * 将组织范围转换为成员名称显示
     * @param args
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Without a model, the default data provider is kept.
        if(getModelId() == 0l)
            return;
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int startRow, int pageSize) {
                // Each page is first loaded by the standard provider, and then each row's
                // organization range string is replaced by its members' names joined with commas.
                // For example, a range resolving to members A and B is shown as "A,B".
                IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();

                DynamicObjectCollection collection = super.getData(startRow, pageSize);

                for (DynamicObject dynamicObject : collection) {
                    // Rows without an orgrange.entityrange property, and rows with an empty value,
                    // are left unchanged.
                    if (!dynamicObject.containsProperty("orgrange.entityrange")) {
                        continue;
                    }
                    try {
                        String o = dynamicObject.getString("orgrange.entityrange");
                        if (StringUtils.isNotEmpty(o)) {
                            List<Member> members = null ;
                            // EB models expand the range without a business model. Other models
                            // use the row's bussmodel id when the entity has that field and it is
                            // set, or 0 otherwise.
                            if (iModelCacheHelper.getModelobj().isModelByEB()) {
                                members = CentralizedUtils.mbgRangeString(iModelCacheHelper, SysDimensionEnum.Entity.getNumber(), null, o);
                            } else {
                                members = CentralizedUtils.mbgRangeString(iModelCacheHelper, SysDimensionEnum.Entity.getNumber(),
                                        ((MainEntityType) dynamicObject.getDynamicObjectType()).getFields().containsKey("bussmodel") && dynamicObject.get("bussmodel") != null?
                                                dynamicObject.getLong("bussmodel.id"): 0l, o) ;
                            }
                            dynamicObject.set("orgrange.entityrange", members.stream().map(Member::getName).collect(Collectors.joining(","))) ;
                        }
                    } catch (Exception e) {
                        // A failure on one row is logged and that row keeps its raw range string,
                        // so the rest of the page still shows.
                        log.error(e);
                    }
                }
                return collection;
            }
        });
    }
}
