/*
 * Drives an integration-scheme list page: a left tree of scheme catalogs for the selected model
 * (体系) and a bill list of scheme entities filtered to the focused catalog, optionally including
 * its descendant catalogs. The page cache is the shared state: the focused node id, the root
 * catalog id, the model id and a JSON copy of the flat catalog list are written by initTree, tree
 * clicks and modelChange, then read by setFilter, the buttons and the delete path. Choosing a
 * model runs modelChange, which rebuilds the tree before refreshing the list, because the list
 * filter depends on the focus that the rebuild sets. Catalog and scheme forms open with close
 * callbacks, and closedCallBack rebuilds the tree or list afterwards. Deleting a catalog needs a
 * confirmation and runs in a transaction, only when no scheme uses the catalog or any catalog
 * below it.
 */
package kd.epm.eb.formplugin.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * The plugin registers itself as the F7 listener of the model field in registerListener, so
 * beforeF7Select can restrict which models are offered.
 */
public class EbIntegrationSchemeListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    private static final String ctl_schemecatalog = "schemecatalog";  //方案分类
    private static final String ctl_billlistap ="billlistap";  //方案实体
    private static final String ctl_model ="model";     //体系
    private static final String btn_addgroup = "btn_addgroup";  //添加方案目录
    private static final String btn_editgroup = "btn_editgroup"; //编辑方案目录
    private static final String btn_delgroup = "btn_delgroup"; //删除方案目录
    private static final String ctl_checkbox_tree ="treecheckbox"; //树包含下级

    private static final String openType_new ="new";  //单据状态 新增
    private static final String openType_edit ="edit"; //单据状态 编辑

    private static final String schemeGroupForm ="eb_schemecatalog"; //方案分类目录表单
    private static final String schemeEntityForm ="eb_schemeentity"; //方案实体表单


    /**
     * Page-cache key for the focused catalog id. Tree clicks write it, and each initTree run
     * resets it to the root. It stays null until a tree has been built, and getFilter then shows
     * no rows.
     */
    private static final String focusNodeId = "focusNodeId";    //左侧树选择的NodeId
    /**
     * Used as both number and longnumber of the catalog that setDefaultRootNode generates.
     */
    private static final String groupRootNum = "group_root";     //默认的根目录分组编号
    /**
     * Page-cache key for the root catalog id, which the edit and delete paths check to refuse
     * changes to the root.
     */
    private static final String CachegroupRootId ="headNodeId"; //缓存根目录Id

    @Override
    public void initialize() {
        super.initialize();
        // The filter container is bound to the scheme entity form and then hidden. Its search
        // click listener, added in registerListener, still triggers a list refresh.
        FilterContainer fc = getControl("filtercontainerap");
        fc.setBillFormId(schemeEntityForm);
        fc.setTitle(new LocaleString(ResManager.loadKDString("集成方案列表", "EbIntegrationSchemeListPlugin_0", "epm-eb-formplugin", new Object[0])));
        getView().setVisible(false,"filtercontainerap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btn_addgroup,btn_editgroup,btn_delgroup);
        TreeView treeView = this.getControl(ctl_schemecatalog);  //方案目录
        BillList billList = this.getControl(ctl_billlistap);    //方案实体
        FilterContainer fc = this.getControl("filtercontainerap");  //筛选项
        // A search refreshes the list, so setFilter adds the catalog filter again on top of any
        // search conditions.
        fc.addSearchClickListener(evt -> {
            refreshBillList();
        });

        BasedataEdit modelEdit = this.getControl(ctl_model);
        modelEdit.addBeforeF7SelectListener(this);


        //左侧树节点点击事件
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
               TreeNodeClickListener.super.treeNodeClick(evt);
               // The node id is cached before the refresh because the refresh calls setFilter,
               // which reads it. The selection is cleared so rows chosen under the previous
               // catalog do not carry over into sync or edit.
               getPageCache().put(focusNodeId,evt.getNodeId().toString());
               billList.clearSelection();
               refreshBillList();
            }
        });

    }

    //刷新清除
    private void refreshBillList() {
        BillList billList = this.getControl(ctl_billlistap);
        // Refreshing re-runs setFilter. The selection is cleared afterwards so no rows that may
        // now be filtered out stay selected.
        billList.refresh();
        billList.clearSelection();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The catalog condition is added to the list's existing filters, so every load is limited
        // to the focused catalog.
        e.getQFilters().add(this.getFilter());
    }

    /**
     * 设置过滤条件
     * @return
     */
    private  QFilter getFilter(){
        String nodeid = this.getPageCache().get(focusNodeId);
        if(nodeid == null){
            // A filter that compares the constant 1 with 0 is never true, so the list stays empty
            // until some catalog is focused.
            return new QFilter("1","=",0);
        }
        // The "include children" checkbox is read from the model each time, so toggling it
        // (handled in propertyChanged) changes the next refresh.
        final boolean isallchild= Boolean.parseBoolean(this.getModel().getValue(ctl_checkbox_tree).toString());
        QFilter qFilter1 = new QFilter("schemecatalog","=", IDUtils.toLong(nodeid));
        QFilter qFilter2 = null;

        //是否选择下级
        if(isallchild){
            // The catalog hierarchy comes from the JSON list that initTree cached, not from a new
            // query. For example, with root R, child A and grandchild B, focusing A with the box
            // ticked collects [B] and builds "schemecatalog = A or schemecatalog in (B)".
            List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get("treelist"), List.class);
            List<String> list = new ArrayList<String>(16);
            // 获取该节点下所有的子节点
            queryAllChildNodeList(nodeid, treeList, list);
            if(list.size()>0){
                qFilter2 = new QFilter("schemecatalog", "in", IDUtils.toLongs(list));
            }
        }

        // With no descendants found, or with the box unticked, only the equality filter on the
        // focused node is used.
        return qFilter2 == null ? qFilter1 :qFilter1 .or(qFilter2);
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The current row's primary key is passed to showSchemeEntityForm, which opens that scheme
        // in edit status. setCancel stops the list's default hyperlink handling, so only this form
        // opens.
        ListSelectedRow row = ((BillList)args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();
        if (row != null) {
            String selecteRowId = String.valueOf(row.getPrimaryKeyValue());
            if(selecteRowId != null){
                showSchemeEntityForm(selecteRowId);
            }
        }
        args.setCancel(true);//取消默认操作
    }

    /**
     * 查询所有的子节点
     *
     * @param nodeid   节点id
     * @param treeList 树列表
     * @param allnodelist  子节点列表
     * @return {@link List}
     */
    private List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<String> allnodelist) {
        // Depth-first over the flat list: each entry whose parentid equals nodeid is appended, and
        // its own children follow right after it. Every entry needs a parentid, which initTree
        // always sets. The list passed in is filled and also returned, and the start node itself
        // is not added.
        for (Map<String, String> m : treeList) {
            if (m.get("parentid").equals(nodeid)) {
                allnodelist.add(m.get("id"));
                queryAllChildNodeList(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the user's saved selection. If it is not in the set of models
        // the user is limited to, the single user-select record for this task is used. Otherwise
        // the value strMoedlChcea returns for the permitted set is used.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), ctl_model , false);
        Set<Long> modelListByUser = MemberPermHelper.getLimitedModelListByUser(ModelUtil.queryApp(getView()));
        if(IDUtils.isNotNull(modelId)){
            if(!modelListByUser.contains(modelId)){
                //没有体系权限的
                DynamicObjectCollection dynamicObjects = UserSelectServiceHelperNew.queryUserSelectByTask(getView());
                if(dynamicObjects.size() == 1){
                    modelId = dynamicObjects.get(0).getLong(ctl_model);
                }else {
                    modelId = UserSelectServiceHelperNew.strMoedlChcea(modelListByUser);
                }
            }

            // The field is set, then modelChange is called explicitly so the cache, tree and list
            // load for the first time.
            this.getModel().setValue(ctl_model, modelId);
            this.modelChange(modelId);
        }else
        {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "EbIntegrationSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 体系改变
     * @param modelid 体系
     */
    private void modelChange(Long modelid) {
        // The id is cached before refreshing. propertyChanged compares against it to skip
        // reselecting the same model and to restore the field when it is cleared.
        this.getPageCache().put("KEY_MODEL_ID", modelid.toString());
        refreshTree();
        refreshBillList();
    }

    private void refreshTree() {
        TreeView tree =  this.getControl(ctl_schemecatalog);
        tree.deleteAllNodes();
        this.initTree();
    }

    /**
     * Queries the model's catalogs ordered by id and builds a flat list of id/number/name/parentid
     * maps. The row whose parent is 0 is taken as root, and focus is reset to it. If several rows
     * have parent 0, the last one in id order wins. If the model has no catalogs, a root record is
     * created and saved first.
     */
    private void initTree(){
        TreeNode schemecatalog = new TreeNode();

        String algoKey = this.getClass().getName();
        Long modelID= getModelId();
        // getModelId returns 0 when no model is chosen. The tree then stays empty, and the focus
        // and root cache entries are not rewritten.
        if (modelID.equals(0L)) {
            return;
        }
        String entityName = "eb_schemecatalog";
        String selectFields = "id,name,number,parent";
        QFilter fmodelid = new QFilter("model", "=", modelID);
        QFilter[] filters = {fmodelid};
        String orderBys = "id";
        Long rootid=0L;
        DynamicObjectCollection dcs= QueryServiceHelper.query(algoKey,entityName,selectFields,filters,orderBys);
        List<Map<String, String>> treeList = new ArrayList<>(16);
        if(dcs != null && dcs.size()>0){
            for (DynamicObject task : dcs) {
                Map<String, String> memberMap = new HashMap<>();
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", (String)task.get("number"));
                memberMap.put("name", (String)task.get("name"));
                // Parent ids are stored as strings, so the root's parent is "0". Both the root
                // check below and queryAllChildNodeList compare on these strings.
                memberMap.put("parentid", task.get("parent").toString());
                treeList.add(memberMap);
                //获取根目录
                if("0".equals(task.get("parent").toString())){
                    rootid=task.getLong("id");
                    this.getPageCache().put(focusNodeId,rootid.toString());
                    this.getPageCache().put(CachegroupRootId,rootid.toString());
                }
            }
        }else{
            //创建默认根目录
            rootid= GlobalIdUtil.genGlobalLongId();
            setDefaultRootNode(modelID, rootid);
            this.getPageCache().put(focusNodeId,rootid.toString());
            this.getPageCache().put(CachegroupRootId,rootid.toString());
        }
        // The displayed root always has the fixed localized caption, not the stored name.
        // EpmTreeUtils.setEntryNode hangs the treeList entries below it, starting from rootid.
        schemecatalog.setId(rootid.toString());
        schemecatalog.setParentid("");
        schemecatalog.setText(ResManager.loadKDString("方案分类", "EbIntegrationSchemeListPlugin_2", "epm-eb-formplugin", new Object[0]));
        // The list is cached so getFilter and confirmDelGroup can walk the hierarchy without
        // querying again. It changes only when initTree runs again.
        this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        EpmTreeUtils.setEntryNode(schemecatalog, treeList, rootid.toString());
        EpmTreeUtils.spreadAllNode(schemecatalog);

        TreeView tree =  this.getControl(ctl_schemecatalog);
        // Nodes are cleared here too because confirmDelGroup and closedCallBack call initTree
        // directly, without refreshTree.
        tree.deleteAllNodes();
        tree.addNode(schemecatalog);
        tree.focusNode(schemecatalog);
    }

    /**
     * 设置默认根目录名称
     * @param modelId 体系id
     * @param rootid 目录id
     */
    private static void setDefaultRootNode(final Long modelId, final Long rootid) {
        // Writes the root straight through BusinessDataWriter with id and masterid both equal to
        // the generated id and parent 0, which is what lets later initTree runs recognize it as
        // root.
        DynamicObject catalogTree = BusinessDataServiceHelper.newDynamicObject(schemeGroupForm);
        catalogTree.set("id", rootid);
        catalogTree.set("number", groupRootNum);
        catalogTree.set("model", modelId);
        catalogTree.set("name",new LocaleString(ResManager.loadKDString("方案分类", "EbIntegrationSchemeListPlugin_2", "epm-eb-formplugin", new Object[0])));
        catalogTree.set("parent", 0);
        catalogTree.set("longnumber", groupRootNum);
        catalogTree.set("masterid", rootid);
        catalogTree.set("modifier", UserUtils.getUserId());
        catalogTree.set("modifytime", TimeServiceHelper.now());
        BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new DynamicObject[]{catalogTree});
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key){
            case ctl_model:
                // A null selection means the field was cleared, so the cached model id is written
                // back and the field never stays empty. Selecting the same model as cached returns
                // early without reloading. Any other model is saved as the user's choice, then
                // loaded.
                Long modelId = UserSelectUtil.getF7SelectId(getView(),ctl_model);
                if(modelId == null){
                    this.getModel().setValue(ctl_model,this.getPageCache().get("KEY_MODEL_ID"));
                } else {
                    if(modelId.equals(IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID")))){
                        return;
                    }
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(),modelId);

                    this.modelChange(modelId);
                }
                break;
            // Toggling "include children" only re-filters the list, and the tree is unchanged.
            case ctl_checkbox_tree:
                refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case "btn_addnew":
                // A null scheme id makes showSchemeEntityForm open a new scheme instead of an
                // existing one.
                showSchemeEntityForm(null);
                break;
            case "btn_delete":
                break;
            case "btn_dimmapping":
                break;
            case "btn_sync":
                showSyncDataForm();
                break;
            default:
                break;
        }
    }

    private void showSyncDataForm(){
        FormShowParameter showP = new FormShowParameter();
        // Exactly one selected scheme is required. Zero or more than one raises a business
        // exception before the model is checked.
        List<String> rowIds = getSelectedSchemeRows();
        if(rowIds.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("请选择一个方案。", "EbIntegrationSchemeListPlugin_3", "epm-eb-formplugin", new Object[0]));
        }else if(rowIds.size()>1){
            throw new KDBizException(ResManager.loadKDString("每次只可选择一个方案同步。", "EbIntegrationSchemeListPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
        Long modelId = getModelId();
        checkModel(modelId);

        // The sync form gets the model and scheme id as custom parameters. Its "schemesycn" close
        // callback shows any message it returns.
        showP.setFormId("eb_schemesycn");
        showP.setCustomParam("model",String.valueOf(modelId));
        showP.setCustomParam("schemeId",rowIds.get(0));
        showP.getOpenStyle().setShowType(ShowType.Modal);
        showP.setCloseCallBack(new CloseCallBack(this, "schemesycn"));
        this.getView().showForm(showP);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String actionKey = ((Control) evt.getSource()).getKey();
        switch (actionKey){
            case btn_addgroup:
                showSchemeGroupForm(openType_new);
                break;
            case btn_editgroup:
                showSchemeGroupForm(openType_edit);
                break;
            case btn_delgroup:
                deleteSchemeGroups();
                break;
            default:
                break;
        }
    }

    /**
     * The root check runs before the confirmation, so the root can never reach confirmDelGroup.
     * The answer arrives in confirmCallBack under the "deleteGroups" id.
     */
    public void deleteSchemeGroups(){
        //先判断选中的树节点是否为根节点
        String nodeId = getCurrentLeftTreeNodeId();
        String rootId = this.getPageCache().get(CachegroupRootId);
        if(rootId == null){
            throw new KDBizException(ResManager.loadKDString("根节点信息获取失败。", "EbIntegrationSchemeListPlugin_5", "epm-eb-formplugin", new Object[0]));
        }else if(rootId.equals(nodeId)){
            throw new KDBizException(ResManager.loadKDString("不可删除根节点。", "EbIntegrationSchemeListPlugin_6", "epm-eb-formplugin", new Object[0]));
        }


        this.getView().showConfirm(ResManager.loadKDString("确定要删除该方案分类吗？","EbIntegrationSchemeListPlugin_17","epm-eb-formplugin",new Object[0]), MessageBoxOptions.
                OKCancel,new ConfirmCallBackListener("deleteGroups", this));
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String actionKey = messageBoxClosedEvent.getCallBackId();
        //删除方案分类
        if ("deleteGroups".equals(actionKey)){
            // Only a Yes result deletes. Any other result closes the box with no change.
            if(messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)){
                confirmDelGroup();
            }
        }
    }



    private void confirmDelGroup(){
        // The focused node and all its descendants from the cached tree list form the delete set.
        // If any scheme entity references any of them, nothing is deleted and a tip is shown.
        String nodeId = getCurrentLeftTreeNodeId();
        //要删除的对象列表
        List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get("treelist"), List.class);
        List<String> list = new ArrayList<String>(16);
        //获取节点下所有的子节点
        queryAllChildNodeList(nodeId, treeList, list);
        list.add(nodeId);
        boolean isExisted =QueryServiceHelper.exists(schemeEntityForm,new QFilter[]{new QFilter("schemecatalog","in",IDUtils.toLongs(list))});
        if(isExisted){
            this.getView().showTipNotification(ResManager.loadKDString("目录下存在方案，不允许删除。", "EbIntegrationSchemeListPlugin_7", "epm-eb-formplugin", new Object[0]));
        }else {
            // The delete, the notification, the log entry and the tree rebuild all run inside the
            // transaction. An exception in any of them logs a failure, marks rollback and rethrows
            // its message as a business exception.
            try (TXHandle th = TX.required()) {
                try {
                    DeleteServiceHelper.delete(schemeGroupForm, new QFilter[]{new QFilter("id", "in", IDUtils.toLongs(list))});
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "EbIntegrationSchemeListPlugin_8", "epm-eb-formplugin", new Object[0]));
                    this.writeLog("delete",new MultiLangEnumBridge("删除","EbIntegrationSchemeListPlugin_9","epm-eb-formplugin"),
                            new MultiLangEnumBridge("方案目录删除成功。","EbIntegrationSchemeListPlugin_10","epm-eb-formplugin"));
                    // Rebuilding the tree resets focus to the root, so the refreshed list then
                    // shows the root catalog's schemes.
                    this.initTree();
                    refreshBillList();
                } catch (Exception ex) {
                    this.writeLog("delete",new MultiLangEnumBridge("删除","EbIntegrationSchemeListPlugin_9","epm-eb-formplugin"),
                            new MultiLangEnumBridge("方案目录删除失败。","EbIntegrationSchemeListPlugin_11","epm-eb-formplugin"));
                    th.markRollback();
                    throw new KDBizException(ex.getMessage());
                }
            }
        }
    }

    /**
     * 获取单据中所选的行
     */
    public List<String> getSelectedSchemeRows() {
        // Primary keys of the selected rows are returned as strings. An empty list means nothing
        // is selected.
        List<String> rowIds = new ArrayList<>(16);
        BillList billList = this.getControl(ctl_billlistap);
        billList.getSelectedRows().forEach(row ->{
            rowIds.add(String.valueOf(row.getPrimaryKeyValue()));
        });
        return rowIds;
    }


    public void showSchemeEntityForm(String schemeId)  {
        CloseCallBack closeCallBack = null;
        // The model is checked before the catalog. Both go to the scheme form as the "model" and
        // "catalog" custom parameters.
        String groupId = this.getCurrentLeftTreeNodeId();
        Long modelId = getModelId();
        checkModel(modelId);

        if (groupId == null) {
            throw new KDBizException(ResManager.loadKDString("请选择一个方案分类。", "EbIntegrationSchemeListPlugin_12", "epm-eb-formplugin", new Object[0]));
        }

        Map<String, Object> paramData = new HashMap<>(16);
        paramData.put("model",String.valueOf(modelId));
        paramData.put("catalog",groupId);

        // New schemes pass id 0L, so showForm leaves the form in create mode. Existing ones pass
        // the parsed scheme id, which opens it in edit status.
        if (schemeId == null) {
            closeCallBack = new CloseCallBack(this, "newSchemeEntity");
            this.showForm(schemeEntityForm,paramData,closeCallBack, ShowType.MainNewTabPage, 0L, ResManager.loadKDString("预算集成方案新增", "EbIntegrationSchemeListPlugin_13", "epm-eb-formplugin", new Object[0]));
        }else{
            closeCallBack = new CloseCallBack(this, "editSchemeEntity");
            this.showForm(schemeEntityForm,paramData,closeCallBack, ShowType.MainNewTabPage, Long.valueOf(schemeId), ResManager.loadKDString("预算集成方案修改", "EbIntegrationSchemeListPlugin_14", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void showSchemeGroupForm(String openType) {
        CloseCallBack closeCallBack = null;
        Map<String, Object> customData = new HashMap<>(16);

        Long modelId = getModelId();
        checkModel(modelId);
        customData.put("model",String.valueOf(modelId));

        //先判断选中的树节点是否存在
        String nodeId = getCurrentLeftTreeNodeId();
        if (nodeId == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择一个方案目录节点。", "EbIntegrationSchemeListPlugin_15", "epm-eb-formplugin", new Object[0]));
        }


        // Adding a catalog sends the focused node as "parent" and opens a new form. Editing
        // refuses the root, then opens the focused catalog itself by primary key.
        if (openType.equals(openType_new)) {
            customData.put("parent",nodeId);
            closeCallBack = new CloseCallBack(this, "newSchemeGroup");
            this.showForm(schemeGroupForm,customData,closeCallBack, ShowType.Modal, 0L, null);
        } else {
            //判断是不是根节点
            String rootId = this.getPageCache().get(CachegroupRootId);
            if(rootId == null){
                throw new KDBizException(ResManager.loadKDString("根节点信息获取失败。", "EbIntegrationSchemeListPlugin_5", "epm-eb-formplugin", new Object[0]));
            }else if(rootId.equals(nodeId)){
                throw new KDBizException(ResManager.loadKDString("不允许更改根节点信息。", "EbIntegrationSchemeListPlugin_16", "epm-eb-formplugin", new Object[0]));
            }

            closeCallBack = new CloseCallBack(this, "editSchemeGroup");
            this.showForm(schemeGroupForm,customData,closeCallBack, ShowType.Modal, Long.valueOf(nodeId), null);
        }
    }

    /**
     * 检查体系
     */
    private void checkModel(Long modelId) {
        // Both null and 0 count as no model, since getModelId uses 0 for an empty field.
        if (modelId == null || modelId.equals(0L)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "EbIntegrationSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public Long getModelId() {
        Long modelId = null;
        // Returns 0, not null, when the model field is empty. Callers check this through
        // checkModel or the 0L test in initTree.
        DynamicObject model = (DynamicObject)this.getModel().getValue(ctl_model);
        if (model != null) {
            modelId = model.getLong("id");
        } else {
            modelId = 0L;
        }
        return modelId;

    }

    /**
     * 获取当前选中的树节点
     * @return 节点id
     */
    public String getCurrentLeftTreeNodeId() {
        String nodeId = this.getPageCache().get(focusNodeId);
        return nodeId;
    }

    /**
     * An id of 0 means create. Any other id sets the primary key and EDIT status. Custom params
     * are set only when the map is non-empty, and the caption only when one is given.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, Long id,String caption) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        if(caption != null){
            param.setCaption(caption);
        }
        param.setFormId(formId);
        if (id != 0L) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }

        if (params.size() > 0) {
            param.setCustomParams(params);
        }

        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }

        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Scheme forms only refresh the list. Catalog forms rebuild the tree, which moves focus
        // back to the root, then refresh the list. The sync form's returned text, if any, is shown
        // for 3000 ms.
        if(actionId.equals("newSchemeEntity") || actionId.equals("editSchemeEntity")){
            refreshBillList();
        }else if(actionId.equals("newSchemeGroup") || actionId.equals("editSchemeGroup")){
            initTree();
            refreshBillList();
        }else if(actionId.equals("schemesycn")){
            String backMsg = (String)closedCallBackEvent.getReturnData();
            if(backMsg != null){
                this.getView().showSuccessNotification(backMsg, Integer.valueOf(3000));
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        String propName = arg0.getProperty().getName();
        if(propName.equals(ctl_model)){
            // Only the model field's F7 is filtered. PluginUtils.setModelFilter applies the model
            // restriction for this view.
            PluginUtils.setModelFilter(arg0, this.getView());
        }
    }
}
