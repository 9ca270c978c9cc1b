/*
 * Drives the edit form for an approval type record. On open it either loads a stored record or
 * sets defaults for a new one, then shows the panels and loads the tree for the current audit
 * type. Users check tree nodes, search them and move the checked ranges into an allocation entry
 * grid. Each step that depends on the audit type is handed to an ApproveBaseType, obtained from
 * ApproveTypeUtils for the audit type value, view and model. State that must last across requests
 * lives in the page cache: saved key, change flag, search cursors, label counts, view id, and tree
 * roots read under the tree keys. Saving validates, checks for conflicts with other enabled types,
 * rebuilds the entries, persists the record, refreshes member quote references and writes an
 * operation log.
 */
package kd.epm.eb.formplugin.approveType;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveBaseType;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.SaveCheck;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;

/**
 * 审批类型编辑页面
 */
public class ApprovalTypeEditPluginNew extends AbstractFormPlugin implements BeforeF7SelectListener, TreeNodeCheckListener, SearchEnterListener, SaveCheck {

    /**
     * Wires events before the form shows: toolbar items go to itemClick, business model F7 to
     * beforeF7Select, checks on all three trees to treeNodeCheck, Enter in all four search boxes
     * to search, and the listed buttons to click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addF7SelectListener(this, "bizmodel");

        TreeView tempTree = this.getControl("temp_tree");
        tempTree.addTreeNodeCheckListener(this);
        TreeView memberTree = this.getControl("member_tree");
        memberTree.addTreeNodeCheckListener(this);
        TreeView customTree = this.getControl("custom_tree");
        customTree.addTreeNodeCheckListener(this);


        Search searchTemp = this.getControl("temp_search");
        searchTemp.addEnterListener(this);
        Search searchMember = this.getControl("member_search");
        searchMember.addEnterListener(this);
        Search searchCustom = this.getControl("custom_search");
        searchCustom.addEnterListener(this);
        Search searchCentral = this.getControl("search_central");
        searchCentral.addEnterListener(this);

        // Button keys are routed by prefix and suffix in click and getEntryOrTreeKey, so a new key
        // must fit those patterns; for example "next_custom" starts with "next" and ends with
        // "custom", which becomes a forward move in custom_tree.
        this.addClickListeners("select_all_temp", "select_all_member", "clear_all_temp", "clear_all_member",
                "expand_all_temp", "expand_all_member", "shrink_all_temp", "shrink_all_member", "select_entity", "delete_entity",
                "pre_temp", "next_temp", "pre_member", "next_member", "pre_custom", "next_custom","btn_add","btn_remove", "pre_central", "next_central");
    }


    /**
     * Needs a "model" custom parameter. With a non-zero key it binds the stored record; without
     * one, for the new-EB form it defaults the business model. The audit type is then read back to
     * set panels and trees.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object model = formShowParameter.getCustomParam("model");

        // Returning here skips all panel and tree setup, so the form keeps its designed
        // visibility.
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("体系为空，请联系管理员", "ApprovalTypeEditPluginNew_0", "epm-eb-formplugin"));
            return;
        }
        Long modelId = ConvertUtils.toLong(model);
        this.getModel().setValue("model", modelId);

        // True if either the view or the model is marked new-EB; it decides both the business
        // model default and whether that field is hidden.
        boolean isNewEB = NewEbAppUtil.isNewEbForm(this.getView()) || NewEbAppUtil.isNewEbModel(modelId);

        // A non-zero key means edit mode, whether it came from the cache or the show parameter.
        Long pkId = getPkId();
        // 有ID时自动从ID示例加载数据并赋值
        if (pkId != 0L) {
            bindData(pkId);
        } else if (isNewEB){
            // 单据界面，新建状态取默认的业务模型
            DynamicObject bizObj = NewEbAppUtil.getDefaultObj("eb_businessmodel", modelId);
            // Without a default business model the method returns before hiding the field or
            // setting up panels.
            if (bizObj == null){
                getView().showTipNotification(ResManager.loadKDString("业务模型为空，请联系管理员。", "ApprovalTypeEditPluginNew_20", "epm-eb-formplugin"));
                return;
            }
            getModel().setValue("bizmodel",bizObj);
        }
        // 单据界面隐藏业务模型
        getView().setVisible(!isNewEB, "bizmodel");

        // Read back from the model, so in edit mode these are the values bindData just wrote.
        String auditType = (String)getValue("audittype",null);
        Long bizModelId = (Long)getValue("bizmodel","id");
        setPanelVisible(auditType,bizModelId);
        updateAuditRangePanelShow(auditType,bizModelId);
        // The user cannot change the audit type after opening; per-type behaviour stays fixed for
        // the life of the form.
        getView().setEnable(false, "audittype");
    }

    /**
     * The key cached by handleSave after a successful save wins over the show parameter, so a
     * second save of a new record updates it instead of creating another.
     */
    public Long getPkId() {
        Object pkId = getCache("pkId",String.class);
        if(pkId == null){
            pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
        }
        return ConvertUtils.toLong(pkId);
    }

    public String getEntityId() {
        return "eb_approvaltypeentity";
    }


    /**
     * 根据分配类型显示隐藏对应的面板
     */
    private void setPanelVisible(String auditType,Long bizModelId) {
        // Null or empty arguments fall back to the current form values; propertyChanged passes
        // null and 0L to force this.
        if(StringUtils.isEmpty(auditType)){
            auditType = (String)getValue("audittype",null);
        }
        if(bizModelId == null || bizModelId == 0L){
            bizModelId = (Long)getValue("bizmodel","id");
        }
        // 需要隐藏的面板
        List<String> unVisiblePanels = new ArrayList<>(Arrays.asList("temp_panel", "entity_panel1", "entity_panel2", "showwaypanel",
                //虚拟单据新增
                "tempnumber","tempname","entity_number","entity_name","entityrange","type","allocatesign"));
        // 需要显示的面板
        List<String> visiblePanels = new ArrayList<>(Collections.singletonList("auditrange"));

        // Both lists are mutable copies so the audit type object can move keys between them before
        // they are applied.
        ApproveBaseType approveType = getApproveType(auditType);
        approveType.setPanelVisible(unVisiblePanels,visiblePanels,bizModelId);

        // Visible keys are applied first and hidden ones second, so a key left in both lists ends
        // up hidden.
        this.getView().setVisible(true, visiblePanels.toArray(new String[0]));
        this.getView().setVisible(false, unVisiblePanels.toArray(new String[0]));
    }

    /**
     * Asks the audit type object to load its tree for the business model; unlike setPanelVisible
     * it does nothing when no business model can be found, such as on a new form before bizmodel
     * is chosen.
     */
    private void updateAuditRangePanelShow(String auditType,Long bizModelId) {
        if(StringUtils.isEmpty(auditType)){
            auditType = (String)getValue("audittype",null);
        }

        if(bizModelId == null || bizModelId == 0L){
            bizModelId = (Long)this.getValue("bizmodel","id");
            if(bizModelId == null || bizModelId == 0L){
                return;
            }
        }

        ApproveBaseType approveType = getApproveType(auditType);
        approveType.loadTree(bizModelId);
    }

    /**
     * Keeps the label text and the cache entry with the same key in step; an empty key, which
     * getToUpdateLabelInfo returns for trees other than temp_tree, changes nothing.
     */
    private void updateLabelValue(String labelKey,int count) {
        if(StringUtils.isEmpty(labelKey)){
            return;
        }
        Label label = this.getControl(labelKey);
        label.setText(String.valueOf(count));
        this.putCache(labelKey,count);
    }


    /**
     * 打开页面时绑定数据
     * @param typeId 审批类型主键ID
     */
    private void bindData(Long typeId) {
        DynamicObject type = BusinessDataServiceHelper.loadSingle(typeId,"eb_approvaltypeentity");
        // A record that cannot be loaded leaves the form as set so far; base fields are bound
        // before the allocation rows because bindAllocateData reads audittype back from the model.
        if(type == null){
            return;
        }

        // 绑定基础数据
        bindBaseData(type);
        // 绑定审批分配记录
        bindAllocateData(filterCurVersionData(type.getDynamicObjectCollection("entryentity"), type.getLong("curdataversion"), type.getString("audit_type")));
    }


    /**
     * 绑定基础数据，主要是界面上除分配记录的字段绑定,此处只有编辑时使用
     * @param type 和本实体对应的审批类型数据实体
     */
    private void bindBaseData(DynamicObject type){
        // The stored field audit_type maps to the form field audittype; name and desc are copied
        // as locale strings rather than plain text.
        this.getModel().setValue("model",type.getLong("model.id"));
        this.getModel().setValue("bizmodel",type.getLong("bizmodel.id"));
        this.getModel().setValue("name", type.getLocaleString("name"));
        this.getModel().setValue("number", type.getString("number"));
        this.getModel().setValue("desc", type.getLocaleString("desc"));
        this.getModel().setValue("audittype", type.getString("audit_type"));
        this.getModel().setValue("status", type.getBoolean("status"));
        // 编号不允许修改
        this.getView().setEnable(false, "number");
    }

    /**
     * 绑定已有的分配记录
     * @param entryEntity 审批类型数据实体中的分配记录
     */
    private void bindAllocateData(List<DynamicObject> entryEntity) {
        // A record with no rows for its current version leaves the allocation grid untouched.
        if(entryEntity == null || entryEntity.size() == 0){
            return;
        }
        // Relies on audittype having been set by bindBaseData in the same bind pass.
        ApproveBaseType auditType = getApproveType((String) this.getValue("audittype",null));
        auditType.bindAllocateRecord(entryEntity,getModelId());
    }

    /**
     * Close asks for confirmation only when the cached change flag is set; the callback id "close"
     * is the one confirmCallBack matches.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_save".equals(itemKey)) {
            handleSave();
        }else if("btn_close".equals(itemKey)){
            if(hasChanged()){
                this.getView().showConfirm(ResManager.loadKDString("存在未保存的数据，是否退出？", "ApprovalTypeEditPluginNew_1", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close", this));
            }else {
                this.getView().close();
            }
        }
    }

    /**
     * Any result other than Cancel on the "close" callback closes the view without saving.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        if(MessageBoxResult.Cancel == result){
            return;
        }
        String callBackId = event.getCallBackId();
        if("close".equals(callBackId)){
            this.getView().close();
        }
    }

    /**
     * 审批类型保存操作处理，包含对分配记录进行冲突检查，操作成功后会显示对应的提示信息
     */
    private void handleSave() {
        // 进行校验 校验通过才能进行其他操作
        String checkMessage = this.saveValidate();
        // Any non-empty message stops the save before anything is built or written.
        if(StringUtils.isNotEmpty(checkMessage)){
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败，%s", "ApprovalTypeEditPluginNew_2", "epm-eb-formplugin",checkMessage));
            return;
        }

        // 外层对归口关系方案进行校验
        String checkSchema = checkCentralSchema();
        if(StringUtils.isNotEmpty(checkSchema)){
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败，%s", "ApprovalTypeEditPluginNew_2", "epm-eb-formplugin",checkSchema));
            return;
        }

        // Matches other enabled approval types of the same model and business model; in edit mode
        // the record itself is excluded so its stored rows are not compared with its own form
        // rows.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        // 需要添加业务模型信息
        qFilter.and("bizmodel","=",this.getValue("bizmodel","id"));
        qFilter.and("status", "=", "1");
        //排除自己不进行检查
        Long pkId = getPkId();
        if(pkId != 0L){
            qFilter.and("id", "!=", pkId);
        }

        boolean isOn = (boolean)this.getValue("status", null);
        String type = (String)this.getValue("audittype", null);
        ApproveBaseType auditType = getApproveType(type);

        // 检查当前的分配记录是否存在冲突
        AllocateRecord allocateRecord = auditType.buildHasAllocateRecords(qFilter);
        // An empty allocation skips both the conflict check and entry filling below.
        boolean isRecordEmpty = auditType.isRecordEmpty(allocateRecord);

        // Holds the ranges already stored for the types matched by qFilter, which are compared
        // with the ranges on the form.
        AllocateRecord allocatedRecordFromDB = ApproveTypeUtils.getInstance().buildAllocatedRecordFromDB(qFilter);

        // Filled during the conflict check with the names of conflicting types, which are joined
        // with commas into the error message.
        Set<String> conflictTypeList = new HashSet<>(16);
        // The check runs only for an enabled type with ranges; a disabled type can be saved even
        // if its ranges overlap others.
        if(isOn && !isRecordEmpty && ApproveTypeUtils.getInstance().checkRecordConflict(allocateRecord,allocatedRecordFromDB,conflictTypeList,getModelId(),getViewId())){
            // 把审批类型名称格式化成字符串
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败，已分配的记录与审批类型“%s”中的已分配记录冲突，请检查。", "ApprovalTypeEditPluginNew_3", "epm-eb-formplugin",String.join(",", conflictTypeList)));
            return;
        }

        // 进行数据填充，用于后续的保存
        Long userId = getUserId();
        // One timestamp serves as the create and modify date of a new record.
        Date time = TimeServiceHelper.now();
        DynamicObjectCollection records;
        boolean detailRecordChanged = true;
        long curDataVersion;
        DynamicObject approveType;
        // 标记是否是新增
        boolean isNew = false;
        // 更新的话只需要赋值部分字段，新增的话赋值时需要所有的字段
        if (IDUtils.isNotNull(pkId)) {
            // Edit mode reloads the stored record and clears its entry, so the entry is rebuilt
            // wholly from the form. The data version is reset to 0 on both paths.
            approveType = BusinessDataServiceHelper.loadSingle(pkId, "eb_approvaltypeentity");
            records = approveType.getDynamicObjectCollection("entryentity");
            // 更新操作，curDataVersion 赋值为0
            curDataVersion = 0;

            records.clear();
        } else {
            approveType = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
            records = approveType.getDynamicObjectCollection("entryentity");
            approveType.set("creater", userId);
            approveType.set("createdate", time);
            // The new key is assigned before saving so updateQuote, the log and the cache can use
            // it right after the save.
            pkId = DB.genGlobalLongId();
            approveType.set("id",pkId);
            // 新增操作时,curDataVersion没有赋值时,默认为0,因此这里直接进行赋值即可
            curDataVersion = 0;
            isNew = true;
        }

        // 填充审批类型的字段
        approveType.set("name", this.getValue("name",null));
        approveType.set("number", this.getValue("number",null));
        approveType.set("bizmodel", this.getValue("bizmodel","id"));
        // The model id is kept apart because updateQuote needs it too.
        Long modelId = (Long)this.getValue("model","id");
        approveType.set("model", modelId);
        approveType.set("audit_type", type);
        approveType.set("status", isOn);
        approveType.set("desc", this.getValue("desc",null));

        approveType.set("modifier", userId);
        approveType.set("modifydate", time);
        approveType.set("curdataversion", curDataVersion);

        if(detailRecordChanged){
            // 将分配记录数据绑定到新的分录中
            if(!isRecordEmpty) {
                // Rows are written with version 0, the value just stored in curdataversion, which
                // bindData later uses to pick the current rows.
                auditType.fillAllocateEntry(allocateRecord,records,curDataVersion,type);
            }

            // 填充归口关系数据
            saveCentralRelationEntry(approveType);

            // The record is saved before its quote references are rebuilt, so they refer to a
            // stored id.
            SaveServiceHelper.save(new DynamicObject[]{approveType});
            // After the success message the key is cached as a string; getPkId reads it first, so
            // the next save goes down the edit branch.
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ApprovalTypeEditPluginNew_4", "epm-eb-formplugin"));

            // 更新审批类型的数据在集合中的引用关系
            updateQuote(auditType,records,pkId,modelId);

            // 将保存的数据的主键放入到缓存中
            putCache("pkId",String.valueOf(pkId));
        }
        // 记录日志
        String number = approveType.getString("number");
        // The log entry defaults to add-new and switches to modify for an existing record; the
        // record number fills the %1$s placeholder.
        String opKey = "addnew";
        MultiLangEnumBridge opName = new MultiLangEnumBridge("新增","ApprovalTypeEditPluginNew_21", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("编码%1$s，新增成功","ApprovalTypeEditPluginNew_22", "epm-eb-formplugin");
        if(!isNew){
            opKey = "save";
            opName = new MultiLangEnumBridge("修改","ApprovalTypeEditPluginNew_23", "epm-eb-formplugin");
            opDesc = new MultiLangEnumBridge("编码%1$s，修改成功","ApprovalTypeEditPluginNew_24", "epm-eb-formplugin");
        }
        writeLog(number,opKey,opName,opDesc,number);

        // 保存后
        this.afterSave();
    }

    /**
     * Clearing the change flag means close no longer asks for confirmation; the number is locked
     * as in edit mode.
     */
    private void afterSave(){
        setChanged(false);
        this.getView().setEnable(false, "number");
    }

    /**
     * 更新关联关系中的审批类型数据
     * @param auditType 当前实例的审批类型
     * @param records 待保存的审批类型数据
     * @param pkId 审批类型主键ID
     */
    private void updateQuote(ApproveBaseType auditType, DynamicObjectCollection records, Long pkId, Long modelId) {
        // 删除旧的引用关系
        DispatchServiceHelper.invokeBizService(
                "epm",
                "eb",
                "MemberQuoteService",
                "delete",
                new Object[]{MemberQuoteResourceEnum.APPROVE_TYPE.getType(), Sets.newHashSet(pkId)});
        // 获取新增的审批类型和表单以及表单数据的关联关系
        List<MemberQuoteDao> quotes = auditType.getMemberQuotes(records,pkId,modelId);

        // 若存在关联关系则保存下来
        if(quotes.size() > 0){
            // Old references for this approval type id are deleted first, so the saved set
            // replaces them; save is called only when at least one quote is produced.
            DispatchServiceHelper.invokeBizService(
                    "epm",
                    "eb",
                    "MemberQuoteService",
                    "save",
                    new Object[]{quotes});
        }
    }

    /**
     * 获取当前版本的数据，主要用于对数据进行备份
     * @param records 所有的备份数据
     * @param curDataVersion 当前版本的数据
     * @param type 审批类型
     * @return 根据版本号获取的当前版本的所有备份数据
     */
    private List<DynamicObject> filterCurVersionData(DynamicObjectCollection records, long curDataVersion, String type) {
        // bindData passes the stored curdataversion and audit_type; handleSave always stores
        // version 0.
        return ApproveTypeUtils.getInstance().filterCurVersionData(records,curDataVersion,type);
    }


    public QFilter getExtraFilter() {
        return null;
    }


    /**
     * Only the bizmodel field is affected: its selection list is limited to business models of the
     * current model, added to any filters the control already has.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();
        if (!"bizmodel".equals(name)) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilterList = ((BasedataEdit) getControl("bizmodel")).getQFilters();
        // A control without filters yields null, so a list is created to hold the model filter.
        if (qFilterList == null) {
            qFilterList = new ArrayList<>();
        }
        qFilterList.add(new QFilter("model", "=", getModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    /**
     * Only a change to bizmodel or audittype rebuilds panels, trees and the allocation grid.
     * showtype changes the tree display, showway the grid columns, and the four basic fields only
     * mark the form changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (!"bizmodel".equals(name) && !"audittype".equals(name)) {
            if ("showtype".equals(name)) {
                String showType = newValue.toString();
                ApproveBaseType approveType = getApproveType((String) this.getValue("audittype", null));
                approveType.updateTreeShowType(showType);
            } else if ("showway".equals(name)) {
                String showWay = newValue.toString();
                updateAllocateShowCols(showWay);
            } else if ("number".equals(name) ||"name".equals(name) || "status".equals(name) || "desc".equals(name)) {
                setChanged(true);
            }
            return;
        }

        // Passing null and 0L makes both helpers read the new values from the model.
        setPanelVisible(null,0L);
        updateAuditRangePanelShow(null,0L);

        // An audit type change resets the column layout to "0"; a business model change drops the
        // cached view id so getViewId reads it from the form again.
        if("audittype".equals(name)){
            updateAllocateShowCols("0");
        }else {
            // 只是修改了业务模型
            removeCache("viewId");
        }

        // Allocation rows built for the old audit type or business model are cleared, which counts
        // as a change.
        getModel().deleteEntryData("entryentity_allocate");
        setChanged(true);
    }

    private void setChanged(Boolean changed){
        putCache("hasChanged",changed);
    }

    /**
     * Missing from the cache means unchanged, as on a freshly opened form.
     */
    private boolean hasChanged(){
        return getCache("hasChanged",Boolean.class,() -> false);
    }

    public void updateAllocateShowCols(String showWay) {
        // NOOP
    }

    /**
     * Every check or uncheck recounts the whole tree instead of adjusting the label by one.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        TreeView treeView = (TreeView) treeNodeCheckEvent.getSource();
        Pair<String, Integer> toUpdateLabelInfo = getToUpdateLabelInfo(treeView, false, false);
        updateLabelValue(toUpdateLabelInfo.p1,toUpdateLabelInfo.p2);
    }

    /**
     * 获取已勾选的节点数
     * @param treeView 选择的树
     * @return key 更新的label控件名  value 被更新的值
     */
    private Pair<String,Integer> getToUpdateLabelInfo(TreeView treeView,boolean isSelectAllOrClearAll,boolean selectAll) {
        // For temp_tree in normal mode it counts checked nodes that have a parent id and are not
        // marked isParent. For example, a group with three checked children counts 3, not 4.
        // Select-all takes the cached total from label_temp_all, and clear-all stays 0. Other
        // trees return an empty key and 0.
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();

        int count = 0;
        String labelKey = "";
        String key = treeView.getKey();
        if("temp_tree".equals(key)){
            labelKey = "label_temp_focus";
            // 非全选或是清除所有的场景
            if(!isSelectAllOrClearAll){
                for (Map<String, Object> checkedNode : checkedNodes) {
                    String parentId = checkedNode.get("parentid").toString();
                    Object isParent = checkedNode.get("isParent");
                    // 是父节点则不进行计算，只计算子节点
                    if(!StringUtils.isEmpty(parentId) && !Convert.toBool(isParent)){
                        count++;
                    }
                }
            }else if(selectAll){
                // 全选场景
                count = getAllSumLabelCache(key);
            }
        }else if("member_tree".equals(key)){

        }else if("custom_tree".equals(key)){

        }

        return new Pair<>(labelKey,count);
    }

    /**
     * Gives 0 when no total has been cached for the tree.
     */
    private Integer getAllSumLabelCache(String treeViewKey) {
        return getCache(getAllSumLabelCacheKey(treeViewKey),Integer.class,() -> 0);
    }

    /**
     * Only temp_tree has a total key; other trees get an empty key.
     */
    private String getAllSumLabelCacheKey(String treeViewKey){
        String cacheKey = "";
        switch (treeViewKey){
            case "temp_tree":
                cacheKey = "label_temp_all";
        }
        return cacheKey;
    }


    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // The search box key picks the tree, e.g. "member_search" starts with "member" and gives
        // member_tree.
        Control control = (Control) searchEnterEvent.getSource();
        String controlKey = control.getKey();
        String entryOrTreeKey = getEntryOrTreeKey(controlKey);
        // The tree root must already be cached under the tree key.
        TreeNode root = getCache(entryOrTreeKey, TreeNode.class);
        String searchText = searchEnterEvent.getText();
        List<TreeNode> result = new ArrayList<>(16);
        root.getTreeNodeListByText(result, searchText, 15);

        // 移除不可选中的节点
        removeEnableNodes(result,entryOrTreeKey);

        // When nothing matches, the previous search cursor stays in the cache and the pre and next
        // buttons keep using it.
        if (result.size() == 0) {
            return;
        }
        SearchResult searchResult = new SearchResult(result);
        // The first node to focus comes from the new cursor through next(1), the same call the
        // next button makes.
        TreeNode next = searchResult.next(1);
        TreeView treeView = this.getControl(entryOrTreeKey);
        treeView.focusNode(next);
        // The cursor is stored under "<tree key>_search", where moveSearchResult looks for it.
        this.putBase64Cache(entryOrTreeKey + "_search",searchResult);
    }

    /**
     * 移除无法选中的节点
     * @param nodes 待检查的节点
     * @param treeKey 树的类型
     */
    private void removeEnableNodes(List<TreeNode> nodes, String treeKey) {
        // Disabled node ids are kept per tree key in the "disableNodes" cache map; a tree with no
        // entry keeps all matches.
        Map<String, List<String>> disableNodes = getCache("disableNodes", HashMap.class, () -> new HashMap<>(16));
        List<String> nodeIds = disableNodes.get(treeKey);
        if(nodeIds == null || nodeIds.size() == 0){
            return ;
        }
        // The loop runs over a copy, so removing from the original list does not break the
        // iteration.
        List<TreeNode> tmp = new ArrayList<>(nodes);
        for (TreeNode treeNode : tmp) {
            if(nodeIds.contains(treeNode.getId())){
                nodes.remove(treeNode);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // The tree or grid key is resolved from the control key before dispatch. Order matters:
        // "select_all", "clear_all", "expand_all" and "shrink_all" are tested before the general
        // "pre" and "next" prefixes.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();

        String entryOrTreeKey = getEntryOrTreeKey(controlKey);
        if (controlKey.startsWith("select_all")) {
            this.selectOrClearAllNodes(entryOrTreeKey, true);
        } else if (controlKey.startsWith("clear_all")) {
            this.selectOrClearAllNodes(entryOrTreeKey, false);
        } else if (controlKey.startsWith("expand_all")) {
            this.expandOrShrinkAllNodes(entryOrTreeKey, true);
        } else if (controlKey.startsWith("shrink_all")) {
            this.expandOrShrinkAllNodes(entryOrTreeKey, false);
        } else if ("select_entity".equals(controlKey)) {
            this.openEntitySelectPage(entryOrTreeKey);
        } else if ("delete_entity".equals(controlKey)) {
            this.deleteSelectRows(entryOrTreeKey);
        } else if("btn_add".equals(controlKey)) {
            this.buildAllocateRecord();
        }else if("btn_remove".equals(controlKey)){
            this.removeAllocateRecord();
        }else if(controlKey.startsWith("pre")) {
            this.moveSearchResult(entryOrTreeKey,-1);
        }else if(controlKey.startsWith("next")) {
            this.moveSearchResult(entryOrTreeKey,1);
        }
    }

    /**
     * 在缓存中移动位置，用于移动搜索后的结果显示
     * @param entryOrTreeKey 并和整棵树的搜索相关
     * @param moveStep 移动的步长，向前传负数，向后传正数
     */
    private void moveSearchResult(String entryOrTreeKey, int moveStep) {
        // Without a stored cursor, meaning no search has run on this tree, the button does
        // nothing.
        SearchResult result = this.getBase64Cache(entryOrTreeKey + "_search");

        if(result == null){
            return;
        }
        TreeNode node = result.next(moveStep);
        // Null means the cursor is already at an end; a step of 1 shows the last-item tip, any
        // other step the first-item tip.
        if(node == null) {
            if(moveStep == 1){
                this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ApprovalTypeEditPluginNew_7", "epm-eb-formplugin"));
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ApprovalTypeEditPluginNew_8", "epm-eb-formplugin"));
            }
            return;
        }
        TreeView treeView = this.getControl(entryOrTreeKey);
        treeView.focusNode(node);
        // The moved cursor is written back so the next pre or next click continues from this
        // position.
        this.putBase64Cache(entryOrTreeKey + "_search",result);
    }

    private void buildAllocateRecord() {
        Long modelId = this.getModelId();
        // Builds the same filter as handleSave: other enabled types of this model and business
        // model, excluding this record once it has a key.
        QFilter qFilter = new QFilter("model", "=",modelId);
        qFilter.and("bizmodel","=",this.getValue("bizmodel","id"));
        qFilter.and("status", "=", "1");
        Long pkId = this.getPkId();
        if(pkId != 0L){
            qFilter.and("id", "!=", pkId);
        }
        Long viewId = getViewId();
        // Starts empty and is handed to both the build step and the append step below.
        Map<Long, TemplateEntryPojo> templateBaseInfo = new HashMap<>(16);

        ApproveBaseType auditType = getApproveType((String) this.getValue("audittype",null));

        // 将从树上获取的待分配记录的数据进行过滤处理，将可以分配的记录全部过滤出来
        AllocateRecord toAllocateRecord = auditType.buildToAllocateRecordAndFilter(qFilter,templateBaseInfo);

        // 将待分配记录的数据中和当前分配记录冲突的范围移除
        auditType.removeHasAllocateRecords(toAllocateRecord);

        // 将移除后可以分配的待分配记录放入到分配记录的分录中
        auditType.addToHasAllocateRecordEntry(toAllocateRecord,templateBaseInfo,viewId);

        // The form is marked changed only when some range was left to add.
        if(!auditType.isRecordEmpty(toAllocateRecord)) {
            setChanged(true);
        }
    }

    private Long getViewId() {
        // Zero in the cache means no view id cached yet; the form value is cached only when
        // present, so a missing view is read again on the next call.
        Long viewId = getCache("viewId",Long.class,() -> 0L);
        if(viewId == 0L){
            viewId = (Long)this.getValue("view","id");
            if(viewId != null) {
                this.putCache("viewId", viewId);
            }else {
                viewId = 0L;
            }
        }
        return viewId;
    }


    private void removeAllocateRecord() {
        EntryGrid entryGrid = this.getControl("entryentity_allocate");
        int[] rows = entryGrid.getSelectRows();
        this.getModel().deleteEntryRows("entryentity_allocate", rows);
        // Deleting with no rows selected does not mark the form changed.
        if(rows.length != 0) {
            setChanged(true);
        }
    }

    /**
     * 全选或是清空树上的所有节点
     * @param entryOrTreeKey 区分具体的树
     * @param isSelectAll true-全选  false-清空
     */
    private void selectOrClearAllNodes(String entryOrTreeKey,boolean isSelectAll) {
        // Select-all checks the cached root node so the whole tree is checked in one call.
        TreeView treeView = this.getControl(entryOrTreeKey);
        if (isSelectAll) {
            TreeNode root = getCache(entryOrTreeKey, TreeNode.class);
            treeView.checkNode(root);
        } else {
            // 自定义树是多棵，不能清空父节点
            if("custom_tree".equals(entryOrTreeKey)){
                List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
                treeView.uncheckNodes(checkedNodeIds);
            }else {
                treeView.uncheckNode("0");
            }
        }
        // The flag tells the counter to use the cached total on select-all and 0 on clear-all
        // instead of walking the checked nodes.
        Pair<String, Integer> toUpdateLabelInfo = getToUpdateLabelInfo(treeView, true, isSelectAll);
        updateLabelValue(toUpdateLabelInfo.p1,toUpdateLabelInfo.p2);
    }


    /**
     * 展开或收起整棵树
     * @param entryOrTreeKey 树的标识
     * @param isExpand True代表展开，false代表收起
     */
    private void expandOrShrinkAllNodes(String entryOrTreeKey, boolean isExpand) {
        TreeView treeView = this.getControl(entryOrTreeKey);
        TreeNode root = getCache(entryOrTreeKey, TreeNode.class);
        // 自定义树是多颗树，需要单独处理
        if("custom_tree".equals(entryOrTreeKey)){
            // Each top-level child of the custom root is walked as its own tree.
            List<TreeNode> children = root.getChildren();
            children.forEach(e -> expandOrShrinkNodes(treeView, e, isExpand));
        }else {
            expandOrShrinkNodes(treeView, root, isExpand);
        }
    }

    private void expandOrShrinkNodes(TreeView treeView, TreeNode node, boolean isExpand) {
        List<TreeNode> children = node.getChildren();
        // Leaf nodes are never passed to expand or collapse.
        if(children == null || children.size() == 0){
            return;
        }


        // 展开操作是先展开再递归
        if(isExpand){
            treeView.expand(node.getId());
        }
        for (TreeNode child : children) {
            expandOrShrinkNodes(treeView,child,isExpand);
        }
        // 收起操作是先递归再收起
        if(!isExpand) {
            treeView.collapse(node.getId());
        }
    }


    private void openEntitySelectPage(String entryOrTreeKey) {
    }

    private void deleteSelectRows(String entryOrTreeKey) {
        // Reached from "delete_entity", which getEntryOrTreeKey maps to the entryentity grid.
        EntryGrid entryGrid = this.getControl(entryOrTreeKey);
        int[] rows = entryGrid.getSelectRows();
        this.getModel().deleteEntryRows(entryOrTreeKey, rows);
    }

    private String getEntryOrTreeKey(String signKey) {
        String relateKey = null;
        // Checks run in this order, so overlapping keys take the first match. "select_all_member"
        // falls to the endsWith("member") branch and follows the current tab, while
        // "member_search" already matched startsWith("member"). Keys that match nothing, such as
        // "btn_add", return null.
        if (signKey.endsWith("temp") || signKey.startsWith("temp")) {
            relateKey = "temp_tree";
        } else if (signKey.startsWith("member")) {
            relateKey = "member_tree";
        } else if (signKey.endsWith("entity")) {
            // 选择实体专用
            relateKey = "entryentity";
        } else if (signKey.endsWith("member")) {
            // 按当前页签区分成员树和自定义树
            Tab tab = this.getControl("tabap");
            String currentTab = tab.getCurrentTab();
            if ("member".equals(currentTab)) {
                relateKey = "member_tree";
            } else {
                relateKey = "custom_tree";
            }
        } else if (signKey.startsWith("custom") || signKey.endsWith("custom")) {
            relateKey = "custom_tree";
        } else if(signKey.endsWith("central")) {
            relateKey = "treeview_centralorg";
        }


        return relateKey;
    }

    @Override
    public Long getModelId() {
        // Gives 0 rather than null when no model is set.
        Long modelId = (Long) this.getValue("model", "id");
        if (modelId == null) {
            modelId = 0L;
        }
        return modelId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the "selectEntity" action is handled.
        String actionId = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
        if ("selectEntity".equals(actionId)) {
            this.handleEntityClosedCallBack(backData);
        }
    }

    /**
     * 实体类型范围的选择模型
     * 处理逻辑是：先全部删除，再将选择的分类添加进去
     * @param backData 从弹出的窗口回调的数据
     */
    private void handleEntityClosedCallBack(Object backData) {
        if (backData == null) {
            return;
        }
        // The returned rows and the collected ids share positions, so grid row i gets the class,
        // id and scope of returned row i; two returned rows fill grid rows 0 and 1.
        DynamicObjectCollection selectedRows = (DynamicObjectCollection)backData;
        List<Object> selectIds = new ArrayList<>(16);
        selectedRows.forEach(row -> {
            selectIds.add(row.getLong("mid"));
        });

        IDataModel dataModel = this.getModel();
        // The entity grid is emptied first, so the selection replaces earlier rows.
        dataModel.deleteEntryData("entryentity");
        dataModel.batchCreateNewEntryRow("entryentity", selectIds.size());
        for (int i = 0; i < selectIds.size(); i++) {
            DynamicObject selectedRow = selectedRows.get(i);
            this.getModel().setValue("entitytypeclass", getType(selectedRow), i);
            this.getModel().setValue("entity", selectIds.get(i), i);
            this.getModel().setValue("entity_range", selectedRow.getString("scope"), i);
        }
    }

    private String getType(DynamicObject selectedRow) {
        String type = selectedRow.getString("type");
        // A property-type row maps to the custom property value entity; any other type maps to the
        // entity member tree.
        if(RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
            return "eb_custompropertyvalue";
        }
       return "epm_entitymembertree";
    }

    private ApproveBaseType getApproveType(String auditType) {
        // All per-type work goes through the object returned for this audit type, view and model.
        return ApproveTypeUtils.getInstance().getApproveType(auditType,this.getView(),this.getModel());
    }

    @Override
    public List<String> getAllCheckTypes() {
        // Adds the "hasSelect" check to the base check types; validate handles only that one and
        // returns null for all others.
        List<String> baseCheckTypes = getBaseCheckTypes();
        baseCheckTypes.add("hasSelect");
        return baseCheckTypes;
    }

    public String validate(String checkType) {
        if(!"hasSelect".equals(checkType)){
            return null;
        }

        Boolean enable = (Boolean) this.getValue("status", null);
        // A disabled approval type passes without needing any range.
        if(!enable){
            // 未启用的审批类型放过检查
            return null;
        }

        String type = (String)this.getValue("audittype", null);
        ApproveBaseType auditType = getApproveType(type);
        // 直接通过模型已经分配的数据
        AllocateRecord allocateRecord = auditType.buildHasAllocateRecords(null);
        boolean isRecordEmpty = auditType.isRecordEmpty(allocateRecord);
        if(isRecordEmpty){
            return ResManager.loadKDString("启用的审批类型中，审批范围不允许为空。", "ApprovalTypeEditPluginNew_12", "epm-eb-formplugin");
        }
        return null;
    }


    /**
     * Copies the split flag and the relation rows onto the record being saved; the record's
     * relation entry is cleared first so edits replace the stored rows.
     */
    private void saveCentralRelationEntry(DynamicObject approveType) {
        // 保存归口单位分摊设置
        approveType.set("centralsplit", this.getValue("cb_centralsplit", null));

        // 保存关系方案
        DynamicObjectCollection relationColl = this.getModel().getEntryEntity("entryentity_relation");
        DynamicObjectCollection centralRelationList = approveType.getDynamicObjectCollection("entryentity_relation");
        centralRelationList.clear();

        for (DynamicObject relation : relationColl) {
            DynamicObject centralRelation = centralRelationList.addNew();
            centralRelation.set("budgetorg",relation.getLong("budgetorg.id"));
            centralRelation.set("centralschema",relation.getLong("centralschema.id"));
            // 选中时的值是"1"
            centralRelation.set("validstatus","1".equals(relation.getString("validstatus")));
        }

    }

    /**
     * 对归口关系方案进行校验：关联关系方案不为空，必须存在
     * @return 校验中的错误信息
     */
    private String checkCentralSchema() {
        // An empty string means valid, including when there are no relation rows; the first row
        // without a schema stops the loop and returns the message.
        String result = "";
        DynamicObjectCollection relationColl = this.getModel().getEntryEntity("entryentity_relation");
        // 判断被指定的关系方案是否存在
        for (DynamicObject relation : relationColl) {
            Long schemaId = relation.getLong("centralschema.id");
            if(IDUtils.isNull(schemaId)){
                result = ResManager.loadKDString("归口关系方案不存在。", "ApprovalTypeEditPluginNew_25", "epm-eb-formplugin");
                break;
            }
        }
        return result;
    }
}
