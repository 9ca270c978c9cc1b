/*
 * Drives a list page for analysis-report variables. A left tree holds one node per
 * VariableTypeEnum value, and clicking a node stores its number in the page cache under
 * "clickTree". Every later step reads that value through getTypeEnumByLeftTree to choose the
 * metadata, the select fields, the visible columns and the add or edit form. The grid
 * "entryentity" is rebuilt from the database by refreshEntryEntity, filtered by the current model
 * and business model, after a tree click, a business-model change, a delete, a parameter update or
 * a child form closing with data. The tree must be built first, in afterCreateNewData or on a
 * bizmodel change, because toolbar actions look up the type and that lookup throws while nothing
 * is cached.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.impexp.ARptExportService;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteCheck;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteDelete;
import kd.epm.eb.common.analysereport.constants.SectionEventType;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

/**
 * 分析报告变量列表
 */
public class AnalyReportVariableListPlugin extends AbstractListPlugin implements TreeNodeClickListener, BeforeF7SelectListener {

    /**
     * Wires the tree, the grid's hyperlink cells, the toolbar items, the bizmodel F7 picker and
     * the batch-setting button to this plugin. As a result, treeNodeClick, hyperLinkClick,
     * itemClick, beforeF7Select and click all arrive in this class.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl("treeview");
        treeView.addTreeNodeClickListener(this);

        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);

        addItemClickListeners("toolbarap");
        this.addF7SelectListener(this, "bizmodel");
        addClickListeners("btn_batsetting");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Model is set from the caller's "model" custom parameter before bizmodel. The order
        // matters because getDefBizModelId falls back to a query filtered by the model id read
        // back from this field.
        this.getModel().setValue("model", this.getView().getFormShowParameter().getCustomParam("model"));
        this.getModel().setValue("bizmodel", getDefBizModelId());
        // The tree is built last so it can use both ids. Building it also seeds the page cache and
        // fills the grid.
        this.initLeftTree();
    }

    /**
     * 初始化左侧树形
     */
    private void initLeftTree() {
        TreeView treeView = this.getControl("treeview");
        // All nodes are removed first because this method runs again whenever bizmodel changes,
        // and the tree would otherwise gain a second set of nodes.
        treeView.deleteAllNodes();
        // The root has an empty parent id and the id "root". Each type node hangs under it with
        // the enum number as its node id, which treeNodeClick caches and getVariableTypeByNumber
        // maps back to a type.
        TreeNode root = new TreeNode("",
                "root",
                ResManager.loadKDString("变量分类", "AnalyReportVariableListPlugin_0", "epm-eb-formplugin", new Object[0]));
        //检查并补充内置变量数据
        AnalyseRptCommonService.checkAndBuildDefVariable(this.getModelId(), this.getBizModelId());
        // One child is added per enum value, in declaration order. The built-in variable rows for
        // the current model and business model are ensured just above, so the grid filled below
        // already includes them.
        for (VariableTypeEnum typeEnum : VariableTypeEnum.values()) {
            root.addChild(new TreeNode("root", typeEnum.getNumber(), typeEnum.getName()));
        }
        // The tree is added and expanded before the Combination node is focused. treeNodeClick is
        // then called directly with that node's number, so the cache and the grid match the
        // focused node without a user click.
        treeView.addNode(root);
        treeView.expand("root");
        //默认选择组合节点
        treeView.focusNode(root.getTreeNode(VariableTypeEnum.Combination.getNumber(), 20));
        //模拟树形节点点击事件；
        this.treeNodeClick(new TreeNodeEvent(treeView, "root", VariableTypeEnum.Combination.getNumber()));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Every toolbar action, including refresh and import log, is refused while the business
        // model id is 0. getBizModelId turns a missing value into 0.
        if (getBizModelId() ==0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "AnalyReportVariableListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Add and copy are blocked on the RptSection node. The returned message is shown as a tip,
        // and no action runs.
        String errorMes = this.checkOp4RptSection(itemKey);
        if (notEmpty(errorMes)) {
            this.getView().showTipNotification(errorMes);
            return;
        }
        switch (itemKey) {
            case "btn_add" :
                this.addNew(itemKey);
                break;
            case "btn_delete":
                this.beforeDelete(itemKey);
                break;
            case "btn_refresh":
                this.refreshEntryEntity();
                break;
            case "btn_copy":
                this.copyOpen(itemKey);
                break;
            case "btn_upgrade":
                // Calls the remote upgrade service with four null arguments. The success tip
                // appears once that call returns without throwing.
                DispatchServiceHelper.invokeBizService("epm", "eb", "ReportVarUpgradeService", "beforeExecuteSqlWithResult", new Object[]{null,null,null,null});
                this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。","AnalyReportVariableListPlugin_11", "epm-eb-formplugin", new Object[0]));
                break;
            case "btn_update_param":
                this.updateParamDims();
                break;
            case "btn_export":
                this.exportVar();
                break;
            case "btn_import":
                importVar();
                break;
            case "btn_importlog":
                this.importLog();
                break;
            default:
                //NOOP
        }
    }

    @Override
    public void click(EventObject evt) {
        // The batch-setting button is a plain button rather than a toolbar item, so it arrives
        // here instead of in itemClick.
        super.click(evt);
        String ctrlKey = this.getClickCtrlKey(evt);
        if("btn_batsetting".equals(ctrlKey)){
            this.batSetRptSection();
        }
    }

    /**
     * Opens the import-log list in a new main tab, passing the model and business-model ids as
     * custom parameters. Each id is checked with isEmpty first, and a failed check shows a tip and
     * stops.
     */
    private void importLog() {
        Long modelId = this.getModelId();
        if(isEmpty(modelId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "MembPermSearchPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long bizModelId = this.getBizModelId();
        if(isEmpty(bizModelId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "DimMembPermBasePlugin_41", "epm-eb-formplugin", new Object[0]));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("eb_analysevarimportlog");
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("bizmodel", bizModelId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    private void importVar() {
        // The import page gets a close callback with the action id "import". When it closes with
        // return data, closedCallBack refreshes the grid.
        AnalyseReportUtil.getInstance().openImportPage(this.getView()
                , false, this.getModelId(), this.getBizModelId(), new CloseCallBack(this,"import"));
    }

    /**
     * Exports the variables of the current model and business model after the same two id checks
     * as importLog.
     */
    private void exportVar() {
        Long modelId = this.getModelId();
        if(isEmpty(modelId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "MembPermSearchPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long bizModelId = this.getBizModelId();
        if(isEmpty(bizModelId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "DimMembPermBasePlugin_41", "epm-eb-formplugin", new Object[0]));
            return;
        }
        ARptExportService.getInstance().exportVar(this.getView(), modelId, bizModelId);
        // The operation log is written only after exportVar returns. It records the "export"
        // operation under this app and entity, with a multilingual name and description.
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("导出", "DimMembPermBasePlugin_45", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("导出成功", "DimMembPermBasePlugin_46","epm-eb-formplugin");
        OperationLogUtil.log(this.getBizAppId(), this.getView().getEntityId(), "", "export", opNameBridge, opDescBridge, null);
    }

    /**
     * 报表切片不允许在此添加和复制
     * @param itemKey    itemKey
     * @return    错误信息，允许操作时为null
     */
    private String checkOp4RptSection(String itemKey) {
        // Returns null for every other combination of item and type. Because it reads the cached
        // tree node, it throws when no node has been cached.
        String mes = null;
        VariableTypeEnum typeEnum = this.getTypeEnumByLeftTree();
        if (VariableTypeEnum.RptSection == typeEnum && ("btn_add".equals(itemKey) || "btn_copy".equals(itemKey))) {
            mes = ResManager.loadKDString("请在预算模板界面通过“生成报告变量”按钮增加报表切片。", "AnalyReportVariableListPlugin_14", "epm-eb-formplugin", new Object[0]);
        }
        return mes;
    }

    /**
     * Opens the batch-setting form for report sections with the selected ids as a JSON string and
     * the flag "BatSetting" set to "true". With no rows selected, only a tip is shown.
     */
    private void batSetRptSection() {
        LinkedHashSet<Long> selectRowIds = this.getSelectRowIds();
        if (isEmpty(selectRowIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要操作的行。", "AnalyReportVariableListPlugin_15", "epm-eb-formplugin", new Object[0]));
            return;
        }
        BaseShowParameter rptSectionForm = AnalyseReportUtil.getInstance().getRptSectionForm(this.getView(), this.getModelId(), this.getBizModelId(),
                "eb_rptsection_batset");
        // The button that reaches this method is shown only on the RptSection node (see
        // setFieldVisible), so the ids here are report-section rows.
        rptSectionForm.setCustomParam("BatSettingIds", SerializationUtils.toJsonString(selectRowIds));
        rptSectionForm.setCustomParam("BatSetting", "true");
        this.getView().showForm(rptSectionForm);
    }

    /**
     * 更新参数维度
     */
    private void updateParamDims() {
        // Brings the Parameter records of this model and business model in line with the business
        // model's dimensions. Dimensions without a parameter get a new record. Parameters whose
        // dimension left the business model are deleted unless they are referenced; referenced
        // ones get a notice appended to their description instead.
        Long modelId = this.getModelId();
        QFilter qFilter1 = new QFilter("model", "=", modelId);
        Long bizModelId = this.getBizModelId();
        QFilter qFilter2 = new QFilter("bizmodel", "=", bizModelId);
        DynamicObjectCollection parameters = QueryServiceHelper.query(VariableTypeEnum.Parameter.getMetadata(), "id, dimension", new QFilter[]{qFilter1, qFilter2});
        Set<Long> paramDims = new HashSet<>(16);
        Map<Long, List<Long>> paramDimMap = new HashMap<>(16);
        for (DynamicObject parameter : parameters) {
            long dimension = parameter.getLong("dimension");
            paramDims.add(dimension);
            // One dimension can have several parameter rows, so ids are grouped per dimension.
            // paramDims holds the same keys and is trimmed later.
            List<Long> pkIds = paramDimMap.computeIfAbsent(dimension, k -> new ArrayList<Long>(16));
            pkIds.add(parameter.getLong("id"));
        }
        QFilter qFilter3 = new QFilter("id", "=", bizModelId);
        // Each row of this query is one view-entry dimension of the selected business model. A
        // repeated dimension id just overwrites the same map entry.
        DynamicObjectCollection businessModels = QueryServiceHelper.query("eb_businessmodel", "viewentry.dimension.id as dimId, viewentry.dimension.number as dimNumber, viewentry.dimension.name as dimName", new QFilter[] {qFilter1, qFilter3});
        Map<Long, BasedataPojo> bizModelDims = new HashMap<>(16);
        for (DynamicObject businessModel : businessModels) {
            long dimId = businessModel.getLong("dimId");
            bizModelDims.put(dimId, new BasedataPojo(dimId, businessModel.getString("dimNumber"), businessModel.getString("dimName")));
        }
        List<DynamicObject> toAddParameters = new ArrayList<>(16);
        Long userId = UserUtils.getUserId();
        Date time = TimeServiceHelper.now();
        // dims is a copy of the business-model dimension ids. It is used first to pick missing
        // dimensions and later to subtract from paramDims.
        Set<Long> dims = new HashSet<>(bizModelDims.keySet());
        // Example: if parameters exist for dimensions A, B and C and the business model has B, C
        // and D, only D gets a new parameter here. A is handled by the removal step below.
        for (Long dim : dims) {
            if (paramDims.contains(dim)) {
                continue;
            }
            BasedataPojo basedataPojo = bizModelDims.get(dim);
            // A new parameter takes the dimension's number and name. The creator and modifier are
            // both the current user, and both dates use the same timestamp.
            DynamicObject parameter = BusinessDataServiceHelper.newDynamicObject(VariableTypeEnum.Parameter.getMetadata());
            parameter.set("dimension", dim);
            parameter.set("number", basedataPojo.getNumber());
            parameter.set("name", basedataPojo.getName());
            parameter.set("model", modelId);
            parameter.set("bizmodel", bizModelId);
            parameter.set("creater", userId);
            parameter.set("modifier", userId);
            parameter.set("createdate", time);
            parameter.set("modifydate", time);
            toAddParameters.add(parameter);
        }
        // The save is skipped when no dimension is new.
        if (toAddParameters.size() != 0) {
            SaveServiceHelper.save(toAddParameters.toArray(new DynamicObject[0]));
        }
        // After this removal, paramDims holds only dimensions that have parameters but are no
        // longer in the business model; in the example, only A. Every remaining key came from
        // paramDimMap, so the lookup below finds a list for each.
        paramDims.removeAll(dims);
        Set<Long> toRemoveParameters = new HashSet<>(16);
        paramDims.forEach(e -> toRemoveParameters.addAll(paramDimMap.get(e)));
        // The quote check takes the model id, 0L, the candidate parameter ids and the parameter
        // reference type. It returns the ids that are still referenced, and those are kept rather
        // than deleted.
        CheckQuote checkQuote = new CheckQuote(this.getModelId(), 0L, toRemoveParameters, VariableTypeEnum.Parameter.getRefMemberType());
        Set<Long> quoteParams = QuoteCheck.get().checkQuote(checkQuote);
        toRemoveParameters.removeAll(quoteParams);
        if (toRemoveParameters.size() != 0) {
            QFilter qFilter = new QFilter("id", "in", toRemoveParameters);
            DeleteServiceHelper.delete(VariableTypeEnum.Parameter.getMetadata(), new QFilter[] {qFilter});
        }
        // Referenced parameters are loaded with their full entity type so that the notice can be
        // appended to each description and saved.
        DynamicObject[] load = BusinessDataServiceHelper.load(quoteParams.toArray(), EntityMetadataCache.getDataEntityType(VariableTypeEnum.Parameter.getMetadata()));
        for (DynamicObject dynamicObject : load) {
            String description = dynamicObject.getString("description");
            description = description + ResManager.loadKDString("此维度已被业务模型移除，请检查报告模板是否引用此维度作为参数，如有引用，请自行删除。", "AnalyReportVariableListPlugin_12", "epm-eb-formplugin", new Object[0]);
            dynamicObject.set("description", description);
        }
        SaveServiceHelper.save(load);
        this.getView().showSuccessNotification(ResManager.loadKDString("参数维度更新成功。","AnalyReportVariableListPlugin_13", "epm-eb-formplugin", new Object[0]));
        // The grid is refreshed so new and removed parameters show at once.
        refreshEntryEntity();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if ("bizmodel".equals(key)) {
            // Clearing bizmodel puts the old value's id back instead of leaving the field empty.
            // Any other new value rebuilds the tree, which re-checks the built-in variables and
            // reloads the grid for the new business model.
            if (newValue == null) {
                this.getModel().setValue("bizmodel", ((DynamicObject) changeData.getOldValue()).getLong("id"));
            } else {
                this.initLeftTree();
            }
        }
    }

    /**
     * 删除数据
     * @param itemKey    itemKey
     */
    private void beforeDelete(String itemKey) {
        // Runs three gates in order. A row must be selected, deleteValidator must pass, and then a
        // Yes/No confirm opens with the item key as its callback id. The delete itself happens
        // only in confirmCallBack.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "AnalyReportVariableListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (this.deleteValidator()) {
            this.getView().showConfirm(ResManager.loadKDString("是否要删除所选择的数据？", "AnalyReportVariableListPlugin_3", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(itemKey, this));
        }
    }

    /**
     * 前往数据添加界面
     * @param key    key
     */
    private void addNew(String key) {
        // A null parameter means no type was resolved, so nothing opens.
        FormShowParameter formShowParameter = this.getAddFormShowParameter(key);
        if (formShowParameter == null) {
            return;
        }
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Opens the clicked row's record in edit status on the form page mapped from the row's
        // stored type number. The Function type opens in a new main tab, and any other type opens
        // as a modal. The "update" callback refreshes the grid when the form closes.
        super.hyperLinkClick(evt);
        int rowIndex = evt.getRowIndex();
        DynamicObject object = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        // A missing row entity or a type number with no matching enum ends the click without
        // opening anything.
        if (object == null) {
            return;
        }
        String typeNumber = object.getString("type");
        VariableTypeEnum type = VariableTypeEnum.getVariableTypeByNumber(typeNumber);
        if (type == null) {
            return;
        }
        Map<String, Object> openParameter = new HashMap<>(4);
        openParameter.put("formId", type.getShowPage());
        openParameter.put("pkId", object.getString("id"));
        openParameter.put("Status", String.valueOf(OperationStatus.EDIT.getValue()));
        FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
        if (VariableTypeEnum.Function == type) {
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        } else {
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "update"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // A child form closing without return data changes nothing.
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        String actionId = evt.getActionId();
        // With return data, update, add, copy and import all refresh the grid. Only update and add
        // with the return text "successful" also show the saved message, so copy and import
        // refresh silently.
        if ("update".equals(actionId)
                || "btn_add".equals(actionId)
                || "btn_copy".equals(actionId)
                || "import".equals(actionId)) {
            this.refreshEntryEntity();
            if (("update".equals(actionId) || "btn_add".equals(actionId)) && "successful".equals(returnData.toString())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "", "", new Object[0]));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only a Yes answer on the delete confirm reaches delVar.
        if (MessageBoxResult.Yes == evt.getResult() && "btn_delete".endsWith(callBackId)) {
            this.delVar();
        }
    }

    /**
     * 删除数据
     */
    private void delVar() {
        // Ids come from the grid selection at confirm time, and the type comes from the cached
        // tree node.
        LinkedHashSet<Long> ids = this.getSelectRowIds();
        VariableTypeEnum value = this.getTypeEnumByLeftTree();
        if(null != value){
            // The row delete and the reference cleanup run in one required transaction. If either
            // throws, the transaction is marked for rollback and the error is rethrown as a
            // business exception with the same message.
            try (TXHandle tx = TX.required("delVar")) {
                try {
                    DeleteServiceHelper.delete(value.getMetadata(), new QFilter[]{new QFilter("id", "in", ids)});
                    //删除引用
                    QuoteDelete.get().delete(value.getRefQuoteResource().getType(), ids);
                } catch (Exception e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
            // After the transaction block ends, a RptSection delete is also reported to the
            // section service. The report carries the model, the business model, the deleted ids
            // as a list and the DELETE event.
            if(value == VariableTypeEnum.RptSection){
                DispatchServiceHelper.invokeBizService("epm", "eb", "RptSectionService", "notify4Change2Bcm", new Object[] {this.getModelId(), this.getBizModelId(), new ArrayList<>(ids), SectionEventType.DELETE});
            }
        }
        // The refresh and the success tip run even when no type was resolved and nothing was
        // deleted.
        this.refreshEntryEntity();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalyReportVariableListPlugin_9", "epm-eb-formplugin", new Object[0]));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The clicked node id is cached under "clickTree". The rest of the page reads only this
        // value to know the current type, including the root node's "root".
        String nodeId = (String) evt.getNodeId();
        this.getView().getPageCache().put("clickTree", nodeId);
        this.refreshEntryEntity();
    }

    /**
     * 获取当前界面选择的体系id
     * @return    体系id
     */
    @Override
    public Long getModelId() {
        // A missing model yields 0 rather than null. Callers such as getDefBizModelId compare the
        // id against 0, and query filters then use 0.
        Long value = (Long) this.getValue("model", "id");
        if (value == null) { value = 0L; }
        return value;
    }

    /**
     * 获取当前界面选择的业务模型id
     * @return    业务模型id
     */
    private Long getBizModelId() {
        // Same rule as getModelId: a missing business model becomes 0, which itemClick checks
        // before any toolbar action.
        Long value = (Long) this.getValue("bizmodel", "id");
        if (value == null) { value = 0L; }
        return value;
    }

    /**
     * 刷新数据拉取属性值刷新model和ui
     */
    private void refreshEntryEntity() {
        // Returns without touching the grid when the cached node maps to no type. Otherwise the
        // grid is cleared, reloaded and re-shaped for that type.
        VariableTypeEnum variableType = this.getTypeEnumByLeftTree();
        if(variableType == null){
            return;
        }
        String typeNumber = variableType.getNumber();
        IDataModel iDataModel = this.getModel();
        //1、先清空已有的数据列表
        iDataModel.deleteEntryData("entryentity");

        //2、重新从数据库拉取值
        QFBuilder qf = new QFBuilder("model", "=", this.getModelId());
        // Rows are limited to the current model and business model ids, 0 when unset.
        qf.add("bizmodel", "=", this.getBizModelId());
        String selectProps = this.getSelectFields(variableType);
        // loadFromCache returns a map keyed by primary key. Rows are requested newest-modified
        // first, and grid rows follow the map's iteration order.
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache(
                variableType.getMetadata(),
                selectProps,
                qf.toArrays(),
                "modifydate desc"
        );
        if (objectMap.size() > 0)  {
            // Rows are created in one batch inside beginInit/endInit. Each row index i is then
            // filled from the matching object by the common service, and updateCache runs after
            // every row is written.
            iDataModel.beginInit();
            iDataModel.batchCreateNewEntryRow("entryentity", objectMap.size());
            iDataModel.endInit();
            int i = 0;
            for (DynamicObject object : objectMap.values()) {
                AnalyseRptCommonService.fillEntryEntityRow(object, iDataModel, i, typeNumber,variableType);
                i++;
            }
            iDataModel.updateCache();
        }
        // 按分类显示或隐藏对应的字段和按钮
        this.setFieldVisible(variableType);
        // setFieldVisible runs on every path past the null check, even with an empty list, so the
        // columns match the selected type.
        this.getView().updateView("entryentity");
    }

    private void setFieldVisible(VariableTypeEnum variableType) {
        // Starts with the type-specific columns and buttons hidden and add, copy and delete shown,
        // then moves keys to the shown list by type. Function shows showfields and functiontype.
        // Combination shows formula and functiontype. RptSection shows btn_batsetting and
        // ebtemplate. btn_update_param stays hidden for every type in this method.
        List<String> unVisibleKeys = new ArrayList<>(Arrays.asList(new String[]{"showfields", "functiontype", "formula", "btn_update_param", "btn_batsetting","ebtemplate"}));
        List<String> visibleKeys = new ArrayList<>(Arrays.asList(new String[]{"btn_add", "btn_copy", "btn_delete"}));
        if (VariableTypeEnum.Function == variableType) {
            this.changeFieldVisible(unVisibleKeys, visibleKeys, "showfields");
            this.changeFieldVisible(unVisibleKeys, visibleKeys, "functiontype");
        } else if (VariableTypeEnum.Combination == variableType) {
            this.changeFieldVisible(unVisibleKeys, visibleKeys, "formula");
            this.changeFieldVisible(unVisibleKeys, visibleKeys, "functiontype");
        }else if(VariableTypeEnum.RptSection == variableType){
            this.changeFieldVisible(unVisibleKeys, visibleKeys, "btn_batsetting");
            this.changeFieldVisible(unVisibleKeys, visibleKeys, "ebtemplate");
        }
        //标签
        for (VariableTypeEnum variableTypeEnum : VariableTypeEnum.values()) {
            // Label keys are the enum constant name in lower case plus "_label"; for example,
            // RptSection gives "rptsection_label". Only the selected type's label is shown.
            String labelKey = variableTypeEnum.name().toLowerCase() + "_label";
            if (variableTypeEnum == variableType) {
                visibleKeys.add(labelKey);
            } else {
                unVisibleKeys.add(labelKey);
            }
        }
        //2、批量操作，隐藏、显示对应字段
        if (unVisibleKeys.size() != 0) {
            // Hiding runs before showing, and the two lists never share a key, so the order does
            // not change the result.
            this.getView().setVisible(false, unVisibleKeys.toArray(new String[0]));
        }
        if (visibleKeys.size() != 0) {
            this.getView().setVisible(true, visibleKeys.toArray(new String[0]));
        }
    }

    private void changeFieldVisible(List<String> unVisibleKeys, List<String> visibleKeys, String fieldKey) {
        // Moves one key from the hidden list to the shown list. Removing a key that is absent
        // leaves the hidden list unchanged.
        unVisibleKeys.remove(fieldKey);
        visibleKeys.add(fieldKey);
    }

    /**
     * 不同分类拉取的字段不一样
     * @param variableType    分类
     * @return    字段
     */
    private String getSelectFields(VariableTypeEnum variableType) {
        // Base fields shared by every type, with extras per type. For example, Combination gives
        // the base list plus ",dimgrouptype,formula_show". Types without a branch, such as
        // Parameter, get the base list only.
        String selectProps = "id,number,name,description,modifier,modifydate,creater,createdate";
        if (VariableTypeEnum.Function == variableType) {
            selectProps += ",showfields,type";
        } else if (VariableTypeEnum.Combination == variableType) {
            selectProps += ",dimgrouptype,formula_show";
        }else if (VariableTypeEnum.RptSection == variableType) {
            selectProps += ",template";
        }
        return selectProps;
    }

    /**
     * 获取左侧树形节点类型
     * @return    类型
     */
    private VariableTypeEnum getTypeEnumByLeftTree() {
        // Throws a business exception when no node has been cached yet, so a call made before the
        // tree is built aborts. Callers such as refreshEntryEntity, getAddFormShowParameter and
        // deleteValidator still guard against a null result.
        String focusNodeId = (String) this.getView().getPageCache().get("clickTree");
        if (focusNodeId == null) {
            throw new KDBizException(ResManager.loadKDString("请选择左侧分类节点。", "AnalyReportVariableListPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
        return VariableTypeEnum.getVariableTypeByNumber(focusNodeId);
    }

    /**
     * 业务模型按体系筛选
     * @param evt    f7筛选事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Limits the business-model picker to records of the current model. With no model set, the
        // filter uses 0.
        String name = evt.getProperty().getName();
        if("bizmodel".equals(name)){
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("model","=",this.getModelId()));
        }
    }

    private Long getDefBizModelId(){
        // Prefers the caller's "bizmodel" custom parameter, cast directly to Long. Otherwise, with
        // a model set, it takes the business model with the smallest id under that model, because
        // the query is ordered by id and limited to one row. It returns 0 when neither source
        // gives a value.
        Object bizmodel = this.getView().getFormShowParameter().getCustomParam("bizmodel");
        if(bizmodel != null){
            return (Long) bizmodel;
        }
        Long modelId = this.getModelId();
        if(modelId == 0){
            return 0L;
        }
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        // try-with-resources closes the DataSet whether or not a row is found.
        try (DataSet rows = QueryServiceHelper.queryDataSet("getDefBizModelId",
                "eb_businessmodel",
                "id",
                qf.toArray(),
                "id",
                1)) {
            if(rows != null && !rows.isEmpty()){
                return rows.iterator().next().getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 复制打开
     * @param key    key
     */
    private void copyOpen(String key) {
        LinkedHashSet<Long> ids = this.getSelectRowIds();
        // Exactly one row must be selected, since the copy form takes a single "copyId".
        if (ids.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "AnalyReportVariableListPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long firstRowId = ids.iterator().next();
        VariableTypeEnum type = this.getTypeEnumByLeftTree();
        // For the Parameter type, only a record whose dimension number is "BudgetPeriod" may be
        // copied. When the record cannot be loaded, this check is skipped.
        if (VariableTypeEnum.Parameter == type) {
            DynamicObject load = BusinessDataServiceHelper.loadSingle(firstRowId, "eb_dimensionparameter", "dimension.number");
            if (load != null && !"BudgetPeriod".equals(load.getString("dimension.number"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅允许复制期间参数。", "AnalyReportVariableListPlugin_8", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        FormShowParameter formShowParameter = this.getAddFormShowParameter(key);
        if (formShowParameter == null) {
            return;
        }
        // The copy opens as an add form with "copyId" set to the selected id. Its close callback
        // uses the btn_copy key, so the grid refreshes on return.
        formShowParameter.setCustomParam("copyId", firstRowId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 代码公共处
     * 获取添加用的表单paramter
     * @param key key值
     * @return paramter
     */
    private FormShowParameter getAddFormShowParameter(String key) {
        // Returns null when no type is resolved, and callers then open nothing. Otherwise it opens
        // the type's show page in add-new status with the current model and business-model ids.
        // Function uses a new main tab and any other type a modal, and the close callback's action
        // id is the button key passed in, which closedCallBack matches.
        VariableTypeEnum value = this.getTypeEnumByLeftTree();
        if (value == null) {
            return null;
        }
        Map<String, Object> openParameter = new HashMap<>(4);
        openParameter.put("formId", value.getShowPage());
        openParameter.put("Status", String.valueOf(OperationStatus.ADDNEW.getValue()));
        openParameter.put("model", this.getModelId());
        openParameter.put("bizmodel", this.getBizModelId());
        FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
        if (value == VariableTypeEnum.Function) {
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        } else {
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        return formShowParameter;
    }

    /**
     * 获取当前选择行的主键id
     * @return    主键id
     */
    private LinkedHashSet<Long> getSelectRowIds() {
        // Maps selected grid row indexes to record ids by parsing each row's id string. The
        // LinkedHashSet keeps selection order and holds each id once, and an empty selection gives
        // an empty set.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        LinkedHashSet<Long> ids = new LinkedHashSet<>(selectedRows.length);
        for (int selectedRow : selectedRows) {
            ids.add(Long.parseLong(this.getModel().getEntryRowEntity("entryentity", selectedRow).getString("id")));
        }
        return ids;
    }

    /**
     * 删除校验
     * @return    是否通过
     */
    private boolean deleteValidator() {
        // Returns false after a tip when no type resolves, or when the quote check finds any
        // selected id still referenced. In that case the tip inserts the check's message into the
        // "cannot be deleted" text.
        VariableTypeEnum type = this.getTypeEnumByLeftTree();
        if (type == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择左侧分类节点。", "AnalyReportVariableListPlugin_4", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        LinkedHashSet<Long> selectRowIds = this.getSelectRowIds();
        CheckQuote checkQuote = new CheckQuote(this.getModelId(), 0L, selectRowIds, type.getRefMemberType());

        QuoteCheckResult quoteCheckResult = QuoteCheck.get().checkQuoteResult(checkQuote);
        if(quoteCheckResult.isHasQuote()){
            this.getView().showTipNotification(ResManager.loadResFormat(
                    "%1不可删除",
                    "AnalyReportVariableListPlugin_10",
                    "epm-eb-formplugin",
                    new Object[]{ quoteCheckResult.getMsg() }
            ));
            return false;
        }

        return true;
    }

}
