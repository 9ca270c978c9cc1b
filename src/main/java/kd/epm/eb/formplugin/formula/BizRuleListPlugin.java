/*
 * Drives a business-rule list page: a catalog tree on the left and a rule list on the right, both
 * scoped to one model chosen on the page. After the page data is created, the model is resolved
 * and modelChange caches its id, rebuilds the tree from the catalog table and filters the list to
 * the focused catalog. The page cache carries the shared state: the model id, the focused and root
 * node ids, and a JSON copy of the flat catalog rows used to find descendants. Tree buttons open
 * catalog forms and list toolbar items open rule forms or change rules directly. Close callbacks
 * then rebuild the tree or refresh the list.
 */
package kd.epm.eb.formplugin.formula;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.constant.MessageConstant;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.catalog.utils.CatalogServiceHelper;
import kd.epm.eb.formplugin.formula.utils.BizRuleUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * Implements TreeNodeClickListener so that addListeners can register this instance on the catalog
 * tree, which routes node clicks to treeNodeClick.
 */
public class BizRuleListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    /**
     * Callback id for the rule-deletion confirm box, matched again in confirmCallBack.
     */
    private static final String DELETEBIZRULE_COMFIRM = "deletebizrule_comfirm";
    /**
     * Callback id for the catalog-deletion confirm box; confirmCallBack compares against the same
     * literal text rather than this constant.
     */
    private static final String DELETECATALOG_COMFIRM = "deletecatalog_comfirm";
    private static final String TREENAME = "bizrulecatalog";
    private static final String KEY_BIZRULECATALOG = "bizrulecatalog";
    private static final String KEY_BILLLISTAP = "billlistap";
    /**
     * Serves as both the custom parameter a calling page may use to pass a model id and the
     * page-cache key that holds the current model id; validator treats a missing cache entry as no
     * model.
     */
    private static final String modelCacheKey = "KEY_MODEL_ID";
    private static final String dynamic_allocate_formid = "eb_dynamic_brallocate";
    /**
     * Page-cache key for the id of the catalog node whose rules the list shows; initTree resets it
     * to the root on every rebuild and treeNodeClick overwrites it.
     */
    public static final String FOCUS_NODE_ID = "FOCUS_NODE_ID";
    /**
     * Page-cache key for the JSON list of flat catalog maps (id, number, name, parentid) written
     * by initTree and read when descendants must be included.
     */
    private static final String TREELIST = "treelist";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Field key of the model basedata edit, used both to look up that control and to read or write
     * the model value.
     */
    public String getModelSign() {
        return "modelbd";
    }

    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        addListeners();
        // Restricts the model F7 picker to the models ModelUtil allows for this view by adding its
        // filters before the picker opens.
        BasedataEdit model = this.getControl(this.getModelSign());
        model.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            List<QFilter> modelFilter = ModelUtil.getModelFilter(this.getView());
            beforeF7SelectEvent.getCustomQFilters().addAll(modelFilter);
        });
    }

    private void addListeners() {
        this.addClickListeners("btn_add", "btn_delete", "btn_modify", "searchbefore", "searchnext");
        TreeView treeView = (TreeView) this.getControl(TREENAME);
        BillList billList = (BillList) this.getControl(KEY_BILLLISTAP);
        // Paging re-runs refreshBillList so each page keeps the catalog filter.
        billList.addPagerClickListener(pagerClickEvent -> refreshBillList());
        treeView.addTreeNodeClickListener(this);
        Search search = this.getControl("searchap");
        search.addEnterListener(event -> {
            // Lower-cases and trims the typed text before searching the catalog tree, so the
            // search receives normalized input.
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TREENAME));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Without an application id the method stops here, so no model is set and neither the tree
        // nor the list is built.
        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) return;//没有应用ID时不执行以下操作

        this.getView().setVisible(false, new String[]{"bar_execute", "bar_executeinfo"});//隐藏公式执行、执行信息按钮

        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(modelCacheKey));//上级页面传递的体系id
        // A model id passed by the calling page wins; only when it is missing or null does the
        // user's saved or default model selection apply.
        modelId = IDUtils.isNull(modelId) ? UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), this.getModelSign(), false) : modelId;//上下文传入的体系优先，否则取用户选择的体系

        if (IDUtils.isNull(modelId)) {
            //进入页面如果找不到任何体系数据，把所有的业务规则都不显示
            BillList billList = this.getView().getControl(KEY_BILLLISTAP);
            // A condition that no row satisfies, so the list stays empty until a model exists.
            billList.setFilter(new QFilter("1", "!=", 1));
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "BizRuleListPlugin_39", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.writeLog("save", new MultiLangEnumBridge("保存", "BizRuleListPlugin_4", "epm-eb-formplugin"), new MultiLangEnumBridge("保存成功", "BizRuleListPlugin_5", "epm-eb-formplugin"));

        // Puts the resolved model into the field before modelChange, so the model control shows
        // the same model that the tree and list are built for.
        this.getModel().setValue(this.getModelSign(), modelId);
        this.modelChange(modelId);
    }

    /**
     * 场景：体系切换（加载体系页面刷新、单据列表刷新、业务规则分类刷新）
     */
    private void modelChange(Long modelId) {

        if (IDUtils.isNull(modelId)) {
            return;
        }

        // Must run before refreshTree, because initTree reads the model id from this cache entry
        // rather than from a parameter.
        this.getPageCache().put(modelCacheKey, modelId.toString());

        FilterParameter fp = new FilterParameter();
        QFilter filter = new QFilter("model", "=", modelId);
        fp.setFilter(filter);

        BillList billList = this.getControl(KEY_BILLLISTAP);
        // Replacing the filter parameter drops query conditions left over from the previous model;
        // the catalog filter is applied afterwards by refreshBillList.
        billList.setFilterParameter(fp);//切换体系时，清除可能存在的查询条件
        billList.clearSelection();

        //左侧：刷新树数据
        this.refreshTree();

        //右侧：刷新单据列表
        refreshBillList();

    }

    /**
     * Filters the list by the cached focus node. When the include-children checkbox is ticked it
     * also adds every descendant catalog found in the cached tree list. Example: rows B(parent A)
     * and C(parent B) with focus A give catalog = A or catalog in (B, C).
     */
    private void refreshBillList() {
        String nodeId = this.getPageCache().get(FOCUS_NODE_ID);
        BillList billList = this.getControl(KEY_BILLLISTAP);
        boolean isAllChild = Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString());
        QFilter qFilter1 = new QFilter("catalog", "=", IDUtils.toLong(nodeId));
        QFilter qFilter2 = null;
        if (isAllChild) {//勾选
            String str = this.getPageCache().get(TREELIST);
            // Without a cached tree list the method returns before setting a filter or refreshing,
            // so the list keeps its previous contents.
            if (StringUtils.isEmpty(str)) {
                return;
            }
            List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(str, List.class);
            List<String> list = new ArrayList(16);
            this.queryAllChildNodeList(nodeId, treeList, list);
            if (!list.isEmpty()) {
                qFilter2 = new QFilter("catalog", "in", IDUtils.toLongs(list));
            }
            billList.setFilter(qFilter1.or(qFilter2));
        } else {
            billList.setFilter(qFilter1);
        }
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Depth-first walk over the flat rows. Each call scans the whole list for rows whose parentid
     * equals nodeId, appends each match and then recurses into it. Example: A → B → C yields [B,
     * C] for A. Results accumulate in the caller's list.
     */
    private void queryAllChildNodeList(String nodeId, List<Map<String, String>> treeList, List<String> allChildNodeList) {
        for (Map<String, String> map : treeList) {
            if (map.get("parentid").equals(nodeId)) {
                allChildNodeList.add(map.get("id"));
                queryAllChildNodeList(map.get("id"), treeList, allChildNodeList);
            }
        }
    }

    /**
     * Removes every existing node first so that initTree's addNode does not stack a second copy of
     * the tree.
     */
    private void refreshTree() {
        TreeView tree = this.getControl(TREENAME);
        tree.deleteAllNodes();
        initTree();
    }

    /**
     * Queries the current model's catalogs ordered by name and turns each into a flat map. The row
     * whose parent is "0" becomes the root: its id is cached as both root and focus node, so every
     * rebuild moves focus back to the root. If several rows have parent "0", the last one read
     * wins.
     */
    private void initTree() {
        TreeNode bizrulecatalog = new TreeNode();
        String modelid = this.getPageCache().get(modelCacheKey);
        String selectFields = "id,name,number,parent";
        QFilter fmodelid = new QFilter("model", "=", IDUtils.toLong(modelid));
        QFilter[] filters = new QFilter[]{fmodelid};
        String orderBys = "name";
        String rootNodeId = "";
        DynamicObjectCollection dcs = QueryServiceHelper.query("epm_bizrulecatalog", selectFields, filters, orderBys);
        List<Map<String, String>> treeList = new ArrayList<>(16);
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dynamicObject : dcs) {
                Map<String, String> memberMap = new HashMap(16);
                memberMap.put("id", dynamicObject.getString("id"));
                memberMap.put("number", dynamicObject.getString("number"));
                memberMap.put("name", dynamicObject.getString("name"));
                memberMap.put("parentid", dynamicObject.getString("parent"));
                treeList.add(memberMap);
                // Parent "0" marks the top-level catalog; other rows are attached beneath it by
                // EpmTreeUtils.
                if ("0".equals(dynamicObject.getString("parent"))) {
                    rootNodeId = dynamicObject.getString("id");
                    bizrulecatalog.setId(rootNodeId);
                    this.getPageCache().put(FOCUS_NODE_ID, rootNodeId);
                    this.getPageCache().put("rootnodeid", rootNodeId);
                }
            }
        }
        bizrulecatalog.setParentid("");
        // The root node shows this fixed localized label instead of the root catalog's own name.
        bizrulecatalog.setText(ResManager.loadKDString("业务规则分类", "BizRuleListPlugin_6", "epm-eb-formplugin", new Object[0]));
        // Cached for later descendant lookups in refreshBillList and setFilter; with no catalogs
        // this is an empty JSON list and rootNodeId stays empty.
        this.getPageCache().put(TREELIST, SerializationUtils.toJsonString(treeList));
        EpmTreeUtils.setEntryNode(bizrulecatalog, treeList, rootNodeId);
        EpmTreeUtils.spreadAllNode(bizrulecatalog);
        // The whole built tree is also cached as JSON under treeCacheName after all nodes are
        // expanded.
        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(bizrulecatalog));
        TreeView tree = (TreeView) this.getControl(TREENAME);
        tree.addNode(bizrulecatalog);
        tree.focusNode(bizrulecatalog);

        // Search state is cleared because the rebuilt tree may no longer hold the nodes a previous
        // search matched.
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam());
    }

    /**
     * 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!this.validator()) return;

        String name = e.getProperty().getName();
        switch (name) {
            case "treecheckbox":
                refreshBillList();
                break;
            case "modelbd":
                // A cleared model field is restored from the cached id; a re-selection of the same
                // model returns without reloading.
                Long modelId = UserSelectUtil.getF7SelectId(this.getView(), this.getModelSign());

                if (IDUtils.isNull(modelId)) {
                    this.getModel().setValue(this.getModelSign(), this.getPageCache().get(modelCacheKey));
                    break;
                }
                if (modelId.equals(IDUtils.toLong(this.getPageCache().get(modelCacheKey)))) {//值没有改变，不做任何处理
                    return;
                }
                //(1)保存最近一次体系选择
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                //(2)界面内容切换
                modelChange(modelId);
                break;
        }
    }

    /**
     * Returns true only when a model id is cached, which happens only through modelChange; before
     * that every click and toolbar item shows the model-missing tip and stops.
     */
    protected boolean validator() {
        String modulid = this.getPageCache().get(modelCacheKey);
        if (StringUtils.isEmpty(modulid)) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return false;
        }
        return true;
    }

    /**
     * 按钮的点击事件
     */
    @Override
    public void click(java.util.EventObject evt) {
        if (!this.validator()) return;

        Control c = (Control) evt.getSource();
        String nodeId = this.getPageCache().get(FOCUS_NODE_ID);
        if (nodeId == null) nodeId = "0";
        switch (c.getKey().toLowerCase()) {
            case "btn_add":
                this.addCatalog(nodeId);
                break;
            case "btn_delete":
                this.deleteCatalog(nodeId);
                break;
            case "btn_modify":
                this.modifyCatalog(nodeId);
                break;
            case "searchbefore":
                // The before and next buttons step backward or forward through the matches of the
                // current tree search.
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam("bizrulecatalog", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam("bizrulecatalog", TreeSearchUtil.SearchBtnStatus.RIGHT));

                break;
        }
    }


    /**
     * Opens the catalog form modally to create a new catalog. The passed node id is replaced by
     * the id of the model's catalog numbered "root", so new catalogs are always created directly
     * under that root. The close callback id makes closedCallBack rebuild the tree.
     */
    private void addCatalog(String nodeId) {

        long modelId = this.getModelId();

        QFilter modelQfilter = new QFilter("model", "=", modelId);

        QFilter numberQfilter = new QFilter("number", "=", "root");

        DynamicObject dynamicObject = QueryServiceHelper
                .queryOne("epm_bizrulecatalog", "id,number,name", new QFilter[]{modelQfilter, numberQfilter});

        // Without a root catalog the tip shows for 3000 ms and no form opens.
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("无root节点", "BizRuleListPlugin_7", "epm-eb-formplugin", new Object[0]), 3000);
            return;
        }

        nodeId = dynamicObject.getString("id");

        java.util.Map<String, Object> customParams = new HashMap(16);
        customParams.put("model", modelId);
        long id = Long.parseLong(nodeId);
        customParams.put("parent", id);
        CloseCallBack closeCallBack = new CloseCallBack(this, "epm_bizrulecatalog");
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setFormId("epm_bizrulecatalog");
        baseShowParameter.setCustomParams(customParams);
        baseShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Checks run in order: the root cannot be deleted, a catalog with child catalogs cannot be
     * deleted, and a catalog that still holds rules cannot be deleted. Only when all pass does the
     * confirm box appear; the deletion itself runs in confirmCallBack.
     */
    private void deleteCatalog(String focusNodeId) {
        String rootNodeId = this.getPageCache().get("rootnodeid");
        boolean flag = focusNodeId.equals(rootNodeId);
        if (flag) {
            this.getView().showTipNotification(ResManager.loadKDString("该分类不允许删除。", "BizRuleListPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        } else {
            QFilter filter = new QFilter("parent", "=", IDUtils.toLong(focusNodeId));
            QFilter[] filters2 = new QFilter[]{filter};
            boolean isExists = QueryServiceHelper.exists("epm_bizrulecatalog", filters2);
            if (isExists) {
                this.getView().showTipNotification(ResManager.loadKDString("该分类下存在下级分类，不允许删除。", "BizRuleListPlugin_9", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
                // 是否存在业务规则
                QFilter filter2 = new QFilter("catalog", "=", IDUtils.toLong(focusNodeId));
                if (QueryServiceHelper.exists("eb_bizruleentity", filter2.toArray())) {
                    this.getView().showTipNotification(ResManager.loadKDString("该分类下存在业务规则，不能删除。", "BizRuleListPlugin_10", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
        }
        this.getView().showConfirm(ResManager.loadKDString("确认删除？", "BizRuleListPlugin_13", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETECATALOG_COMFIRM, this));
    }

    /**
     * Opens the focused catalog modally in edit mode by primary key. The root is refused, and on
     * close the tree is rebuilt.
     */
    private void modifyCatalog(String focusNodeId) {

        String rootNodeId = this.getPageCache().get("rootnodeid");
        if (rootNodeId.equals(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("根分类不能修改。", "BizRuleListPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setPkId(Long.parseLong(focusNodeId));
        showParameter.setFormId("epm_bizrulecatalog");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "epm_bizrulecatalog");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    /**
     * 点击按钮事件（新增 删除 启用 停用 分配 上移 下移 刷新）
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        //校验体系
        if (!this.validator()) return;
        String key = evt.getItemKey();
        BillList billList = (BillList) this.getControl(KEY_BILLLISTAP);
        switch (key) {
            case "bar_add":
                this.addBizRule("eb_bizruleentity");
                break;
            case "bar_delete":
                // Deletion needs at least one selected row; the actual delete runs after the user
                // confirms, in confirmCallBack.
                if (billList.getSelectedRows() != null && billList.getSelectedRows().size() != 0) {
                    this.getView().showConfirm(ResManager
                            .loadKDString("确认删除？", "BizRuleListPlugin_13", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETEBIZRULE_COMFIRM, this));
                } else this.getView().showTipNotification(ResManager
                        .loadKDString("请选择要删除的业务规则。", "BizRuleListPlugin_12", "epm-eb-formplugin", new Object[0]));
                break;

            case "bar_enable":
            case "bar_disable":
                // Enable and disable share one path. The primary keys of the selected rows go to
                // BizRuleUtils with true for enable and false for disable. An empty selection
                // returns without writing a log or refreshing.
                if (billList.getSelectedRows() != null && billList.getSelectedRows().size() != 0) {
                    java.util.List<Object> forbiddenIdList = new ArrayList(16);
                    billList.getSelectedRows().forEach(e -> forbiddenIdList.add(e.getPrimaryKeyValue()));
                    boolean status = key.equals("bar_enable");
                    BizRuleUtils.changeBizruleStatus(forbiddenIdList, status);
                    this.writeLog("update", new MultiLangEnumBridge("修改", "BizRuleListPlugin_15", "epm-eb-formplugin"), new MultiLangEnumBridge("修改成功", "BizRuleListPlugin_16", "epm-eb-formplugin"));
                    this.getView().showSuccessNotification(ResManager.loadKDString("修改成功", "BizRuleListPlugin_16", "epm-eb-formplugin", new Object[0]));
                    refreshBillList();
                } else return;
                break;
            case "bar_allocate":
                showDynamicAllocateForm();
                break;
            case "bar_moveup":
                moveUp();
                break;
            case "bar_movedown":
                moveDown();
                break;
            case "bar_refresh":
                billList.clearSelection();
                refreshBillList();
                break;
        }
    }

    /**
     * Opens the allocation form in a new main tab and passes the cached model id. The page id
     * combines the form id with this page's id, so each list page gets one allocation tab. If the
     * main view already holds that page, it is activated and sent the form action instead of being
     * opened twice.
     */
    private void showDynamicAllocateForm() {

        FormShowParameter form = new FormShowParameter();
        form.setFormId(dynamic_allocate_formid);
        form.setCustomParam(modelCacheKey, this.getPageCache().get(modelCacheKey));
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            form.setParentPageId(this.getView().getParentView().getPageId());
        }
        form.setPageId(form.getFormId() + "_" + this.getView().getPageId());
        form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.setCaption(ResManager.loadKDString("业务规则分配", "BizRuleListPlugin_20", "epm-eb-formplugin", new Object[0]));

        IFormView mainView = this.getView().getMainView();
        IFormView childFormView = null;
        if (mainView != null) {
            childFormView = this.getView().getMainView().getView(form.getPageId());//子界面已经打开
        }
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(form);
        }

    }

    /**
     * Moves each selected rule of the focused catalog one place later in execution order. Rules
     * load sorted by executeseq and the loop walks from the end. count marks the top of the block
     * of selected rules already pinned at the bottom; each other selected rule swaps with its next
     * neighbour. Example: [a,b,c,d] with b,d selected: d pins (count 2), b swaps with c, giving
     * [a,c,b,d].
     */
    private void moveDown() {
        if (checkSelection(ResManager
                .loadKDString("请选择需要移动的业务规则。", "BizRuleListPlugin_21", "epm-eb-formplugin", new Object[0]))) return;
        String focusNodeId = this.getPageCache().get(FOCUS_NODE_ID);
        if (focusNodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务规则所属的分类。", "BizRuleListPlugin_22", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String rootNodeId = this.getPageCache().get("rootnodeid");
        // Rules under the root catalog cannot be reordered here, and the root check also covers
        // moveUp and addBizRule.
        if (rootNodeId.equals(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点下不允许移动业务规则。", "BizRuleListPlugin_23", "epm-eb-formplugin", new Object[0]));
            return;
        }
        BillList billList = (BillList) this.getControl(KEY_BILLLISTAP);
        Set<Long> selectedIdList = new HashSet<>(16);
        billList.getSelectedRows()
                .forEach(e -> selectedIdList.add(Long.parseLong(e.getPrimaryKeyValue().toString())));
        QFilter filter = new QFilter("catalog", "=", IDUtils.toLong(focusNodeId));
        DynamicObject[] bizRules = BusinessDataServiceHelper
                .load("eb_bizruleentity", "id, name, number, executeseq", new QFilter[]{filter}, "executeseq");
        // Starts at the last index; it drops by one for each selected rule found where nothing
        // unselected lies after it.
        int count = bizRules.length - 1;
        for (int i = bizRules.length - 1; i >= 0; i--) {
            if (selectedIdList.contains(bizRules[i].getLong("id"))) {
                if (count == i) {
                    count--;
                } else {
                    // i + 1 stays in range because count never falls below i during the loop, so
                    // when count differs from i it is greater than i.
                    DynamicObject nextValue = bizRules[i + 1];
                    bizRules[i + 1] = bizRules[i];
                    bizRules[i] = nextValue;
                }
            }
        }
        // If every selected rule was pinned at the bottom, nothing moved. Example: [a,b,c,d] with
        // c,d selected ends with count 1 = 4 - 2 - 1.
        if (count == bizRules.length - selectedIdList.size() - 1) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("不存在可以移动的规则。", "BizRuleListPlugin_24", "epm-eb-formplugin", new Object[0]), 2000);
            return;
        }
        // Every rule of the catalog is renumbered 1..n after the swaps, so the saved sequence is
        // contiguous whatever gaps it had before.
        for (int i = 0; i < bizRules.length; i++) {
            bizRules[i].set("executeseq", i + 1);
        }
        SaveServiceHelper.save(bizRules);
        this.writeLog("save", new MultiLangEnumBridge("保存", "BizRuleListPlugin_4", "epm-eb-formplugin"), new MultiLangEnumBridge("保存成功", "BizRuleListPlugin_5", "epm-eb-formplugin"));
        refreshBillList();
    }

    /**
     * Mirror of moveDown: walks from the front, counts the selected rules pinned at the top, and
     * swaps each other selected rule with its previous neighbour. Example: [a,b,c,d] with a,c
     * selected: a pins (count 1), c swaps with b, giving [a,c,b,d], which is then renumbered and
     * saved.
     */
    private void moveUp() {
        if (checkSelection(ResManager
                .loadKDString("请选择需要移动的业务规则。", "BizRuleListPlugin_21", "epm-eb-formplugin", new Object[0]))) return;
        String focusNodeId = this.getPageCache().get(FOCUS_NODE_ID);
        if (focusNodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务规则所属的分类。", "BizRuleListPlugin_22", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String rootNodeId = this.getPageCache().get("rootnodeid");
        if (rootNodeId.equals(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点下不允许移动业务规则。", "BizRuleListPlugin_23", "epm-eb-formplugin", new Object[0]));
            return;
        }
        BillList billList = (BillList) this.getControl(KEY_BILLLISTAP);
        Set<Long> selectedIdList = new HashSet<>(16);
        billList.getSelectedRows().forEach(e -> selectedIdList.add(Long.parseLong(e.getPrimaryKeyValue().toString())));
        QFilter filter = new QFilter("catalog", "=", IDUtils.toLong(focusNodeId));
        DynamicObject[] bizRules = BusinessDataServiceHelper
                .load("eb_bizruleentity", "id, name, number, executeseq, catalog", new QFilter[]{filter}, "executeseq");
        int count = 0;
        for (int i = 0; i < bizRules.length; i++) {
            if (selectedIdList.contains(bizRules[i].getLong("id"))) {
                if (count == i) {
                    count++;
                } else {
                    // i - 1 is never negative, because a selected rule at index 0 always equals
                    // count and is only counted.
                    DynamicObject preValue = bizRules[i - 1];
                    bizRules[i - 1] = bizRules[i];
                    bizRules[i] = preValue;
                }
            }
        }
        // count equal to the selection size means every selected rule was already at the top, so
        // nothing is saved.
        if (count == selectedIdList.size()) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("不存在可以移动的规则。", "BizRuleListPlugin_24", "epm-eb-formplugin", new Object[0]), 2000);
            return;
        }
        for (int i = 0; i < bizRules.length; i++) {
            bizRules[i].set("executeseq", i + 1);
        }
        SaveServiceHelper.save(bizRules);
        this.writeLog("update", new MultiLangEnumBridge("修改", "BizRuleListPlugin_15", "epm-eb-formplugin"), new MultiLangEnumBridge("修改成功", "BizRuleListPlugin_16", "epm-eb-formplugin"));
        refreshBillList();
    }

    /**
     * Returns true when nothing is selected, after showing the given tip; callers therefore return
     * on true.
     */
    protected boolean checkSelection(String tips) {
        BillList billList = (BillList) this.getControl(KEY_BILLLISTAP);
        if (billList.getSelectedRows() != null && billList.getSelectedRows().size() != 0) {
            return false;
        }
        this.getView().showTipNotification(tips);
        return true;
    }

    /**
     * 添加查询条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        String nodeId = this.getPageCache().get(FOCUS_NODE_ID);
        boolean isAllChild = Boolean.parseBoolean(this.getModel().getValue("treecheckbox").toString());
        QFilter qFilter1 = new QFilter("catalog", "=", IDUtils.toLong(nodeId));
        QFilter qFilter2 = null;
        if (isAllChild) {//勾选

            String str = this.getPageCache().get(TREELIST);
            if (str == null) {
                e.getQFilters().add(new QFilter("1", "!=", 1));
                return;
            }
            List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(str, List.class);
            List<String> list = new ArrayList(16);
            this.queryAllChildNodeList(nodeId, treeList, list);
            if (!list.isEmpty()) {
                qFilter2 = new QFilter("catalog", "in", IDUtils.toLongs(list));
            }
            e.getQFilters().add(qFilter1.or(qFilter2));
        } else {
            e.getQFilters().add(qFilter1);
        }
    }

    /**
     * Loads only the named property of the given rules, sets it to one value and saves them with
     * the first entity's type. An empty id list skips the save, but the log is written either way.
     */
    private void updateBizRule(List<Object> idList, String propertyName, Object value) {

        DynamicObject[] entitys = BusinessDataServiceHelper
                .load("eb_bizruleentity", propertyName, new QFilter[]{new QFilter("id", "in", idList.toArray())});
        for (DynamicObject e : entitys) {
            e.set(propertyName, value);
        }
        if (entitys.length > 0) {
            SaveServiceHelper.save(entitys[0].getDynamicObjectType(), entitys);
        }

        this.writeLog("save", new MultiLangEnumBridge("保存", "BizRuleListPlugin_4", "epm-eb-formplugin"), new MultiLangEnumBridge("业务规则修改成功。", "BizRuleListPlugin_31", "epm-eb-formplugin"));
    }

    @Override
    public String getBizEntityNumber() {
        return "eb_bizruleentity";
    }

    /**
     * Opens a new rule form in a new main tab for the focused, non-root catalog. The cached model
     * id and a JSON catalog object are passed, with both id and processcatalog set to the focus
     * id. Closing the form refreshes the list.
     */
    private void addBizRule(String formId) {
        String focusNodeId = this.getPageCache().get(FOCUS_NODE_ID);
        if (focusNodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务规则所属的分类。", "BizRuleListPlugin_22", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String rootNodeId = this.getPageCache().get("rootnodeid");
        if (rootNodeId.equals(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点下不允许创建业务规则。", "BizRuleListPlugin_32", "epm-eb-formplugin", new Object[0]));
            return;
        }

        JSONObject catalog = new JSONObject();
        catalog.put("id", focusNodeId);
        catalog.put("processcatalog", focusNodeId);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam(modelCacheKey, this.getPageCache().get(modelCacheKey));
        formShowParameter.setCustomParam("catalog", catalog.toJSONString());
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadKDString("业务规则", "BizRuleListPlugin_0", "epm-eb-formplugin", new Object[0]));

        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if ("deletecatalog_comfirm".equals(callBackId)) {
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                TreeView tree = (TreeView) this.getControl(TREENAME);
                Map<String, Object> map = tree.getTreeState().getFocusNode();
                String nodeId = (String) map.get("id");
                String parentId = (String) map.get("parentid");
                this.deleteCatalogNode(nodeId, parentId);
            }
        } else if (DELETEBIZRULE_COMFIRM.equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            BillList billList = (BillList) this.getControl(KEY_BILLLISTAP);
            java.util.List<Object> ids = new ArrayList(16);
            // The selected rows are read again at confirmation time, so the ids deleted are those
            // selected when the user clicks OK.
            billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
            BizRuleUtils.deleteBizRuleByIds(ids);
            this.writeLog("delete", new MultiLangEnumBridge("删除", "BizRuleListPlugin_33", "epm-eb-formplugin"), new MultiLangEnumBridge("业务规则删除成功。", "BizRuleListPlugin_34", "epm-eb-formplugin"));
            refreshBillList();
        }
    }

    /**
     * Cancels the catalog's allocation, deletes the catalog, and moves any rules still pointing at
     * it to its parent. The tree is rebuilt before the list is refreshed, because the rebuild
     * resets the focus to the root that refreshBillList then uses.
     */
    private void deleteCatalogNode(String nodeId, String parentId) {
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epm_bizrulecatalog");
        CatalogServiceHelper.antiAllocate(Long.parseLong(nodeId));
        DeleteServiceHelper.delete(dataEntityType, (new Object[]{nodeId}));

        QFilter fCatId = new QFilter("catalog", "=", IDUtils.toLong(nodeId));
        DynamicObjectCollection collection = QueryServiceHelper
                .query("eb_bizruleentity", "id", fCatId.toArray());
        java.util.List<Object> ids = new ArrayList(16);
        if (collection != null && !collection.isEmpty()) {
            for (DynamicObject obj : collection) {
                ids.add(obj.getLong("id"));
            }
        }
        updateBizRule(ids, "catalog", parentId);
        refreshTree();
        refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "BizRuleListPlugin_35", "epm-eb-formplugin", new Object[0]));

        this.writeLog("delete", new MultiLangEnumBridge("删除", "BizRuleListPlugin_33", "epm-eb-formplugin"), new MultiLangEnumBridge("删除成功", "BizRuleListPlugin_35", "epm-eb-formplugin"));
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        BillList list = (BillList) evt.getSource();
        billListClick(list);
        evt.setCancel(true);
    }

    /**
     * billList单元格超链接事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        String fieldName = args.getFieldName();
        if (fieldName.equals("number")) {
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            billListClick(list);
            args.setCancel(true);
        }
    }

    /**
     * Needs a non-empty selection, then loads the focused row by primary key and opens it only
     * when both id and name are present.
     */
    public void billListClick(BillList list) {
        if (!list.getSelectedRows().isEmpty()) {
            DynamicObject dynamicObject = list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
            if (dynamicObject != null && dynamicObject.get("id") != null && dynamicObject.get("name") != null) {
                String id = dynamicObject.get("id").toString();
                String name = dynamicObject.get("name").toString();
                editBizRule(id, name);
            }
        }
    }

    /**
     * Opens the rule in edit mode in a new main tab, captioned with its name. The callback id
     * routes the close back to a list refresh.
     */
    private void editBizRule(String bizRuleId, String bizRuleName) {
        Map<String, Object> openParameter = new HashMap(16);
        openParameter.put("formId", "eb_bizruleentity");
        openParameter.put("pkId", bizRuleId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadResFormat("业务规则-%1", "BizRuleListPlugin_37_repair", "epm-eb-formplugin", new Object[]{bizRuleName}));
        CloseCallBack closeCallBack = new CloseCallBack(this, "eb_bizruleentity");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "epm_bizrulecatalog":
                refreshTree();
                break;
            case "eb_bizruleentity":
            default:
                refreshBillList();
                break;
        }
    }

    @Override
    public Long getModelId() {
        Long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue(this.getModelSign());
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        long modelId = getModelId();
        if (modelId == 0L) {
            return;
        }
        BillList billList = (BillList) this.getControl(KEY_BILLLISTAP);
        this.getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
        billList.clearSelection();
        refreshBillList();
    }
}
