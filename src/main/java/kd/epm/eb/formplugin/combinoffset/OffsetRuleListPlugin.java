/*
 * Drives a list page for offset rules: a catalog tree of the selected model on one side and a
 * filtered bill list of rules on the other. The model id is resolved on create, stored in the page
 * cache by modelChange, and then refreshTree rebuilds the tree (cleaning up catalogs of removed
 * business models and creating missing ones) before refreshBillList filters rules by the focused
 * catalog. The page cache is the shared state: the model id, the focused and root node ids, the
 * tree as a JSON list under "treelist", the last "operation" and a "needRefreshTree" flag. Toolbar
 * and button clicks open modal forms or a settings tab, and their close callbacks and the delete
 * confirmations rebuild the tree and list. initTree must have cached "treelist" before filtering,
 * node lookups or catalog deletion can work.
 */
package kd.epm.eb.formplugin.combinoffset;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.combinoffset.OffsetRule;
import kd.epm.eb.business.utils.EPMTreeUtils;
import kd.epm.eb.common.enums.OffsetCatalogEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * @Description 合并抵销规则
 */
public class OffsetRuleListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * Key of the tree control that shows offset rule catalogs.
     */
    private static final String CTRL_KEY_CATALOGTREE = "catalogtree";
    /**
     * Key of the model F7 field; also the property name matched in propertyChanged and
     * beforeF7Select.
     */
    private static final String CTRL_KEY_MODEL = "modelbd";

    /*
     *  回调
     */
    private static final String ADD_CATALOG_CLOSECALLBACK = "ADD_CATALOG_CLOSECALLBACK";
    private static final String ADD_OFFSETRULE_CLOSECALLBACK = "ADD_OFFSETRULE_CLOSECALLBACK";

    /**
     * Key of the bill list control that shows the offset rules.
     */
    private static final String BILLLISTAP = "billlistap";

    /**
     * Page-cache key holding the focused catalog node id as a string; set by tree clicks and
     * initTree, cleared on model change, and read to filter the list and to choose where new rules
     * and catalogs go.
     */
    private static final String FOCUSNODEID = "focusnodeid";

    /**
     * Page-cache key holding the root catalog id; the root may not be modified and may not receive
     * rules directly.
     */
    private static final String HEADNODEID = "headnodeid";

    /**
     * Target tab key used when the rule setting form opens as a new main tab.
     */
    private static final String KEY_SUB_MAIN_TAB = "_submaintab_";
    /**
     * 页面参数传递过来的体系参数key
     */
    public static final String KEY_MODEL_ID = "KEY_MODEL_ID";

    /**
     * Entity of rule catalogs (tree nodes).
     */
    public static final String EB_OFFSETRULECATALOG = "eb_offsetrulecatalog";

    /**
     * Entity of offset rules, shown in the list and opened as a modal form.
     */
    public static final String EB_OFFSETRULE = "eb_offsetrule";

    /**
     * Form that edits a rule's settings in its own tab.
     */
    public static final String EB_OFFSETRULESETTING = "eb_offsetrulesetting";

    /*
     *  页面参数传递  key
     */
    public static final String OFFSETRULE_CATALOG_ID = "OFFSETRULE_CATALOG_ID";

    /**
     * Close action of the settings tab; on return the focus is reset to the root node.
     */
    public static final String OFFSETRULESETTING_CLOSECALLBACK = "OFFSETRULESETTING_CLOSECALLBACK";

    /**
     * Close action of the rule edit form; its return data is saved by saveEditOffsetRule.
     */
    public static final String OFFSETRYLE_EDIT = "offsetRule_edit";

    /**
     * Custom-parameter key carrying the byte-serialized OffsetRule to the settings form.
     */
    public static final String OFFSETRULE_INFO = "OFFSETRULE_INFO";
    /*
     *  初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // 设置单据列表
        BillList billList = this.getView().getControl(BILLLISTAP);
        // The list entity must be set before listeners and filters use the list; rows are ordered
        // by last modification time.
        billList.setBillFormId(EB_OFFSETRULE);
        billList.setOrderBy("modifytime");
        addListeners();
    }

    protected void addListeners() {
        addItemClickListeners("toolbarap");
        BasedataEdit modelBaseDate = this.getView().getControl(CTRL_KEY_MODEL);
        modelBaseDate.addBeforeF7SelectListener(this);
        // 给按钮注册事件
        addClickListeners("btn_addnewcatalog", "btn_modifycatalog", "btn_deletecatalog", "btn_up", "btn_down");
        // 给树控件注册事件
        TreeView tview = this.getControl(CTRL_KEY_CATALOGTREE);
        // A tree click first stores the node id so that the refresh below builds its filter from
        // the new focus.
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);

                //取焦点
                getPageCache().put(FOCUSNODEID, evt.getNodeId().toString());
                refreshBillList();
            }

        });
        BillList billList = this.getView().getControl(BILLLISTAP);
        //下一页
        billList.addPagerClickListener(new PagerClickListener() {
            @Override
            public void pagerClick(PagerClickEvent pagerClickEvent) {
                // 校验模型是否选中
                if (!validateModel()) {
                    return;
                }

                refreshBillList();
            }
        });

        // When no catalog is focused, getqFilter returns null and the list falls back to a plain
        // model filter, so rules of other models are never shown.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                QFilter qFilter1 = getqFilter();
                if (qFilter1 == null) {
                    qFilter1 = new QFilter("model", "=", getModelId());
                }
                setFilterEvent.getQFilters().add(qFilter1);
            }
        });


        // The clicked row's primary key is read as a long and passed on as a string; hyperLink
        // checks that it still exists.
        billList.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent e) {
                OffsetRuleListPlugin.super.hyperLinkClick(e);
                long id = (long) billList.getFocusRowPkId();
                hyperLink(e, String.valueOf(id));
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Model id is taken first from the caller's custom parameter, then from the user's last
        // saved selection; a passed-in id is saved as the new selection.
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID));
        if (IDUtils.isNull(modelId)) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), CTRL_KEY_MODEL, false);
        } else {//外部传入模型时保存用户选择
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        }
        if (IDUtils.isNull(modelId)) {
            BillList billList = this.getView().getControl(BILLLISTAP);
            // A filter that can never match empties the list while no model exists.
            billList.setFilter(new QFilter("1", "!=", 1));
            getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "OffsetRuleListPlugin_37", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The field is set before modelChange because getModelId reads the field while the tree is
        // rebuilt.
        this.getModel().setValue(CTRL_KEY_MODEL, modelId);
        modelChange(modelId);
        // initTree sets this flag after it creates and saves new catalog records, so a second
        // rebuild loads them back from the database; the flag is then reset to avoid repeating it.
        if ("true".equals(getPageCache().get("needRefreshTree"))) {//业务模型对应任务分类生成成功
            refreshTree();
            getPageCache().put("needRefreshTree", "false");
        }
    }


    /**
     * Checks the cached model id written by modelChange, not the field value, and shows a tip when
     * it is missing.
     */
    protected boolean validateModel() {
        if (StringUtils.isEmpty(getPageCache().get(KEY_MODEL_ID))) {
            getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "OffsetRuleListPlugin_37", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Replaces the list filter with the focus filter (null when nothing is focused) and clears the
     * selection so actions do not act on rows from the previous filter.
     */
    protected void refreshBillList() {
        QFilter qFilter1 = getqFilter();
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.setFilter(qFilter1);
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * Builds the catalog filter from the focused node, or returns null when nothing is focused.
     * With "treecheckbox" ticked, descendants from the cached tree list are added: focusing 100
     * whose children are 101 and 102 (102 under 101) yields catalog = 100 OR catalog in [101,
     * 102]; unticked it is catalog = 100 alone.
     */
    protected QFilter getqFilter() {
        QFilter qFilter1;
        if (StringUtils.isNotEmpty(getPageCache().get(FOCUSNODEID))) {
            Long nodeid = Long.parseLong(getPageCache().get(FOCUSNODEID));
            boolean isallchild = Boolean.parseBoolean(getModel().getValue("treecheckbox").toString());
            qFilter1 = new QFilter("offsetrulecatalog", "=", nodeid);
            QFilter qFilter2 = null;
            if (isallchild) {
                List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
                List<Long> list = new ArrayList<>(16);
                queryAllChildNodeList(nodeid, treeList, list);
                if (list.size() > 0) {
                    qFilter2 = new QFilter("offsetrulecatalog", "in", list);
                }

            }
            // The descendant filter is joined with OR so rules of the node itself stay in the
            // result.
            qFilter1 = qFilter2 == null ? qFilter1 : qFilter1.or(qFilter2);

            return qFilter1;
        }

        return null;
    }


    /**
     * 递归查询所有子节点
     */
    private List<Long> queryAllChildNodeList(Long nodeid, List<Map<String, String>> treeList, List<Long> allnodelist) {
        for (Map<String, String> m : treeList) {
            if (m.get("parentid") != null && m.get("parentid").equals(nodeid.toString())) {
                allnodelist.add(Long.valueOf(m.get("id")));
                queryAllChildNodeList(Long.valueOf(m.get("id")), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    /**
     * 删除抵销规则
     */
    private void deleteRule() {
        Object[] selectedRows = getSelectedPKId("delete");
        if (selectedRows != null && selectedRows.length > 0) {
            this.getView().showConfirm(ResManager.loadKDString("确认删除?", "OffsetRuleListPlugin_0", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
        }
    }


    /**
     * 获取选中行的id
     *
     * @return 选中行的主键，未选中或编辑时多选则返回null
     */
    private Object[] getSelectedPKId(String flag) {
        // 获取单据列表中选中的单据
        BillList bill = this.getView().getControl(BILLLISTAP);
        if (bill.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OffsetRuleListPlugin_38", "epm-eb-formplugin", new Object[0]));
            return null;
        } else if (bill.getSelectedRows().size() > 1 && "edit".equals(flag)) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许同时修改多行，请选择其中一行。", "OffsetRuleListPlugin_39", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        return bill.getSelectedRows().getPrimaryKeyValues();
    }


    /**
     * 查询选中行的详细数据
     */
    private DynamicObject[] getSelectedRowsDetail(Object[] pkids) {
        BillList bill = this.getView().getControl(BILLLISTAP);
        if (pkids != null && pkids.length > 0) {
            return BusinessDataServiceHelper.load(pkids, bill.getEntityType());
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Toggling "include children" rebuilds the list filter once a model exists.
            case "treecheckbox":

                // 校验是否存在体系
                if (validateModel()) {
                    refreshBillList();
                }

                break;

            case CTRL_KEY_MODEL:

                // A cleared field is put back to the cached model id; that setValue fires this
                // handler again with the cached id, which then returns at the equality check.
                Long modelId = UserSelectUtil.getF7SelectId(getView(), CTRL_KEY_MODEL);
                if (IDUtils.isNull(modelId)) {
                    this.getModel().setValue(CTRL_KEY_MODEL, getPageCache().get(KEY_MODEL_ID));
                    break;
                }
                // Reselecting the current model does nothing, so the tree and list are not rebuilt
                // needlessly.
                if (modelId.equals(IDUtils.toLong(getPageCache().get(KEY_MODEL_ID)))) {
                    return;
                }

                // The new model is saved as the user's choice, then the page reloads; the case
                // then falls into the default break.
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                modelChange(modelId);
            default:
                break;
        }

    }

    /**
     * The cache entry is written first because initTree and validateModel read the model id from
     * it. A model filter is set as the list's base filter, focus and root ids are cleared so
     * initTree sets them to the new model's root, and the tree is rebuilt before the list because
     * the list filter depends on the focus and the cached tree.
     */
    private void modelChange(Long modelid) {
        getPageCache().put(KEY_MODEL_ID, modelid.toString());
        FilterParameter fp = new FilterParameter();
        QFilter filter = new QFilter("model", "=", modelid);
        fp.setFilter(filter);
        BillList billList = this.getControl(BILLLISTAP);
        billList.setFilterParameter(fp);
        getPageCache().put(FOCUSNODEID, null);
        getPageCache().put(HEADNODEID, null);
        //删除所有节点
        refreshTree();
        refreshBillList();
    }

    /**
     * The control is emptied first, old catalogs are cleaned up, then initTree builds and adds the
     * new root. If handleOldData throws, the tree stays empty.
     */
    private void refreshTree() {
        TreeView Tree = this.getControl(CTRL_KEY_CATALOGTREE);
        Tree.deleteAllNodes();
        // 调整数据结构
        handleOldData();
        initTree();
    }

    /**
     * 清理不属于当前业务模型的旧分类及其抵销规则
     * 存在旧抵销分录则提示
     */
    private void handleOldData() {
        Set<Object> busModels = BusinessModelServiceHelper.getInstance()
                .getBusModelsByModelId(this.getModelId()).keySet();
        QFilter q1 = new QFilter("model", "=", this.getModelId());
        // The root catalog created by initTree has longnumber "root" and is never removed here.
        QFilter q2 = new QFilter("longnumber", "!=", "root");
        QFilter q3 = new QFilter("busmodel", "not in", busModels);
        DynamicObjectCollection oldCatalog = QueryServiceHelper.query(
                EB_OFFSETRULECATALOG, "id, name, number", new QFilter[]{q1, q2, q3});
        if (oldCatalog == null || oldCatalog.isEmpty()) {
            return;
        }
        List<Long> ocids = oldCatalog.stream().map(oc -> oc.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection oldRule = QueryServiceHelper.query(
                EB_OFFSETRULE, "id, name, number", new QFilter[]{new QFilter("model", "=", this.getModelId()),
                        new QFilter("offsetrulecatalog", "in", ocids)});
        if (oldRule == null || oldRule.isEmpty()) {
            DeleteServiceHelper.delete(EB_OFFSETRULECATALOG, new QFilter[]{new QFilter("model", "=", this.getModelId()),
                    new QFilter("id", "in", ocids)});
            return;
        }
        List<Long> orids = oldRule.stream().map(or -> or.getLong("id")).collect(Collectors.toList());
        boolean hasOldEntry = QueryServiceHelper.exists("eb_offsetentry", new QFilter[]{
                new QFilter("model", "=", this.getModelId()), new QFilter("offsetrule" , "in", orids)});
        if (hasOldEntry) {
            throw new KDBizException(ResManager.loadKDString("存在旧抵销分录数据。", "OffsetRuleListPlugin_40", "epm-eb-formplugin", new Object[0]));
        }
        DeleteServiceHelper.delete(EB_OFFSETRULE, new QFilter[]{new QFilter("model", "=", this.getModelId()),
                new QFilter("id", "in", orids)});
        DeleteServiceHelper.delete(EB_OFFSETRULECATALOG, new QFilter[]{new QFilter("model", "=", this.getModelId()),
                new QFilter("id", "in", ocids)});
    }

    /**
     * Builds the tree for the cached model. Existing catalogs are mapped into string maps;
     * business models without a matching catalog get new nodes under the root. With no catalogs at
     * all, a root plus nodes for every business model are created. New records are saved and
     * "needRefreshTree" is set so afterCreateNewData rebuilds once more from stored data.
     */
    private void initTree() {
        TreeNode rootTreeNode = new TreeNode();

        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        // The class name is passed to the query as its algorithm key.
        String algoKey = this.getClass().getName();
        Long modelID = Long.parseLong(getPageCache().get(KEY_MODEL_ID));
        String selectFields = "id,name,number,parent,longnumber, ispreset, isleaf, level, busmodel";
        QFilter fmodelid = new QFilter("model", "=", modelID);
        QFilter[] filters = {fmodelid};
        String headid = "";

        //查询任务分类
        DynamicObjectCollection busmodels =
                QueryServiceHelper.query("eb_businessmodel", "id, name, number", filters);

        //查询分类树
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, EB_OFFSETRULECATALOG,
                selectFields, filters, null);

        List<Map<String, String>> treeList = new ArrayList<>(16);
        //合并后的树集合
        if (dcs != null && dcs.size() > 0) {

            for (DynamicObject dynamicObject : dcs) {
                Map<String, String> memberMap = new HashMap<>(16);
                memberMap.put("id", dynamicObject.get("id").toString());
                memberMap.put("number", (String) dynamicObject.get("number"));
                memberMap.put("longnumber", (String) dynamicObject.get("longnumber"));
                memberMap.put("name", (String) dynamicObject.get("name"));
                memberMap.put("parentid", dynamicObject.get("parent").toString());
                memberMap.put("ispreset", dynamicObject.getString("ispreset"));
                memberMap.put("isleaf", dynamicObject.getString("isleaf"));
                memberMap.put("level", dynamicObject.getString("level"));
                memberMap.put("busmodel", dynamicObject.getString("busmodel"));
                // Business-model nodes carry the business model's number as their own number, so a
                // catalog with number "BM1" drops business model "BM1"; its child nodes, numbered
                // like "BM1.<suffix>", match none.
                busmodels.removeIf(m -> dynamicObject.get("number").equals(m.getString("number")));
                treeList.add(memberMap);
                //设置第一个聚焦
                if ("0".equals(dynamicObject.get("parent").toString())) {
                    headid = dynamicObject.get("id").toString();
                    rootTreeNode.setId(headid);
                    rootTreeNode.setParentid("");
                    // The root node shows a localized "all" label instead of its stored name.
                    rootTreeNode.setText(ResManager.loadKDString("全部", "OffsetRuleListPlugin_3", "epm-eb-formplugin", new Object[0]));
                    if (getPageCache().get(FOCUSNODEID) == null) {
                        getPageCache().put(FOCUSNODEID, headid);
                    }
                    getPageCache().put(HEADNODEID, headid);
                }
            }
            //旧树新增任务分类节点
            if (!busmodels.isEmpty()) {
                // New business-model nodes hang under the root found in the loop above; their maps
                // join the cached tree list and their records are saved together.
                createBusModelNodes(busmodels, dynamicObjects, modelID, Long.parseLong(headid), rootTreeNode);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Map<String, String> memberMap = new HashMap<>(16);
                    memberMap.put("id", dynamicObject.getString("id"));
                    memberMap.put("number", dynamicObject.getString("number"));
                    memberMap.put("longnumber", dynamicObject.getString("longnumber"));
                    memberMap.put("name", dynamicObject.getString("name"));
                    memberMap.put("parentid", dynamicObject.getString("parent"));
                    memberMap.put("ispreset", dynamicObject.getString("ispreset"));
                    memberMap.put("isleaf", dynamicObject.getString("isleaf"));
                    memberMap.put("level", dynamicObject.getString("level"));
                    memberMap.put("busmodel", dynamicObject.getString("busmodel"));
                    treeList.add(memberMap);
                }
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
                getPageCache().put("needRefreshTree", "true");
            }
        } else {
            //创建根节点
            DynamicObject root = createOneCatalog(modelID, null, rootTreeNode, "root",
                    "root", ResManager.loadKDString("全部", "OffsetRuleListPlugin_3", "epm-eb-formplugin", new Object[0]), true);
            dynamicObjects.add(root);
            //创建业务模型节点
            if (!busmodels.isEmpty()) {
                // The root stops being a leaf once business-model nodes are added under it.
                root.set("isleaf", 0);
                createBusModelNodes(busmodels, dynamicObjects, modelID, root.getLong("id"), rootTreeNode);
            }
            //将业务模型记录、节点添加到树集合
            for (DynamicObject dynamicObject : dynamicObjects) {
                Map<String, String> memberMap = new HashMap<>(16);
                memberMap.put("id", dynamicObject.getString("id"));
                memberMap.put("number", dynamicObject.getString("number"));
                memberMap.put("longnumber", dynamicObject.getString("longnumber"));
                memberMap.put("name", dynamicObject.getString("name"));
                memberMap.put("level", dynamicObject.getString("level"));
                memberMap.put("ispreset", dynamicObject.getString("ispreset"));
                memberMap.put("isleaf", dynamicObject.getString("isleaf"));
                memberMap.put("parentid", dynamicObject.getString("parent"));
                memberMap.put("busmodel", dynamicObject.getString("busmodel"));
                treeList.add(memberMap);
            }
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
            getPageCache().put("needRefreshTree", "true");
            // In this branch the focus and head node cache keys are set to the new root's id.
            headid = root.getString("id");
            getPageCache().put(FOCUSNODEID, headid);
            getPageCache().put(HEADNODEID, headid);
        }
        // The cached list feeds getqFilter, getNodeDetailById, closedCallBack and catalog
        // deletion.
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        // Nodes attached while creating records are removed by id, so the root's children come
        // only from treeList and headid passed to setEntryNode; the whole tree is then expanded
        // and the root focused.
        dynamicObjects.stream().map(item -> item.getString("id")).forEach(id -> rootTreeNode.deleteChildNode(id));
        EPMTreeUtils.setEntryNode(rootTreeNode, treeList, headid);
        EPMTreeUtils.spreadAllNode(rootTreeNode);
        TreeView tree = this.getControl(CTRL_KEY_CATALOGTREE);
        tree.addNode(rootTreeNode);
        tree.focusNode(rootTreeNode);
    }

    /**
     * 根据业务模型创建任务分类节点，每个任务分类下创建INTEROFFSET、TRADEOFFSET两个子节点
     * 记录生成到dynamicObjects，节点生成到parentTreeNode
     */
    private void createBusModelNodes(DynamicObjectCollection busmodels, List<DynamicObject> dynamicObjects,
        Long modelID, Long parentId, TreeNode parentTreeNode) {
        if (busmodels == null || busmodels.isEmpty()) {
            return;
        }
        for (DynamicObject busModel : busmodels) {
            DynamicObject busModelNode = createOneCatalog(modelID, parentId, parentTreeNode, busModel.getString("number"),
                    "root" + "." + busModel.getString("number"), busModel.getString("name"), true);
            // Every generated node keeps the business model id, which showFormCatalog and
            // showFormCombinOffset pass on to the forms they open.
            busModelNode.set("busmodel", busModel.getLong("id"));
            busModelNode.set("isleaf", 0);
            dynamicObjects.add(busModelNode);
            // The child tree nodes are attached to the business-model node just added, found by id
            // inside parentTreeNode.
            DynamicObject interOffsetNode = createOneCatalog(modelID,
                    busModelNode.getLong("id"),
                    parentTreeNode.getTreeNode(busModelNode.getString("id"), 3),
                    busModel.getString("number") + "." + OffsetCatalogEnum.INTEROFFSET.getNumber(),
                    "root" + "." + busModel.getString("number") + "." + OffsetCatalogEnum.INTEROFFSET.getNumber(),
                    OffsetCatalogEnum.INTEROFFSET.getName(), true);
            interOffsetNode.set("busmodel", busModel.getLong("id"));
            dynamicObjects.add(interOffsetNode);
            DynamicObject tradeOffsetNode = createOneCatalog(modelID,
                    busModelNode.getLong("id"),
                    parentTreeNode.getTreeNode(busModelNode.getString("id"), 3),
                    busModel.getString("number") + "." + OffsetCatalogEnum.TRADEOFFSET.getNumber(),
                    "root" + "." + busModel.getString("number") + "." + OffsetCatalogEnum.TRADEOFFSET.getNumber(),
                    OffsetCatalogEnum.TRADEOFFSET.getName(), true);
            tradeOffsetNode.set("busmodel", busModel.getLong("id"));
            dynamicObjects.add(tradeOffsetNode);
        }
    }

    /**
     * Creates one unsaved catalog with a new global id. Level is the number of dot-separated parts
     * of longnumber, so "root" gives 1 and "root.BM1.X" gives 3, with 1 for null. Each new node
     * starts as a leaf with sequence 1. A null parent marks the root: it is forced to preset and
     * the given tree node itself takes its id and name; otherwise a child tree node is added.
     */
    private DynamicObject createOneCatalog(Long modelID, Long parentId, TreeNode parentTreeNode,
            String number, String longnumber, String name, boolean ispreset) {
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        DynamicObject dynamicObject = ORM.create().newDynamicObject(EB_OFFSETRULECATALOG);
        dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        dynamicObject.set("parent", parentId);
        dynamicObject.set("level", (longnumber == null ? 1 : longnumber.split("\\.").length));
        dynamicObject.set("isleaf", 1);
        dynamicObject.set("ispreset", ispreset ? 1 : 0);
        dynamicObject.set("name", name);
        dynamicObject.set("number", number);
        dynamicObject.set("longnumber", longnumber);
        dynamicObject.set("model", modelID);
        dynamicObject.set("sequence", 1);
        dynamicObject.set("creator", userId);
        dynamicObject.set("createtime", now);
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifytime", now);

        if (parentId == null) {
            dynamicObject.set("ispreset", 1);
            parentTreeNode.setId(dynamicObject.getString("id"));
            parentTreeNode.setText(dynamicObject.getString("name"));
        } else {
            parentTreeNode.addChild(new TreeNode(
                    dynamicObject.getString("parent"),
                    dynamicObject.getString("id"),
                    dynamicObject.getString("name")));
        }
        return dynamicObject;
    }

    /**
     * Finds rule ids in the given catalogs and loads the full rule objects; the returned array is
     * cast back to DynamicObject[] by the caller.
     */
    private Object[] queryRuleByCatalogIds(Object[] pks) {
        QFilter filter1 = new QFilter("offsetrulecatalog", "in", pks);
        DynamicObjectCollection dcs = QueryServiceHelper.query(EB_OFFSETRULE, "id", new QFilter[]{filter1});
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject d : dcs) {
            ids.add(d.getLong("id"));
        }

        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(EB_OFFSETRULE));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 校验模型是否选中
        if (!validateModel()) {
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case "btn_addnew":
                // The "operation" value is forwarded to the settings form by
                // showFormOffsetRuleSetting.
                getPageCache().put("operation", "add");
                showFormCombinOffset();
                break;
            case "btn_modify":
                Object[] selectRows = getSelectedPKId("edit");
                if (selectRows != null) {
                    getPageCache().put("operation", "edit");
                    editCombinOffsetNumber(selectRows[0].toString());
                }
                break;
            case "btn_delete":
                deleteRule();
                break;
            case "btn_refresh":
                // Refresh rebuilds the tree (including cleanup and creation of catalogs) before
                // reloading the list.
                refreshTree();
                refreshBillList();
                break;
            case "btn_enable":
                enableOrDisable("enable");
                break;
            case "btn_disable":
                enableOrDisable("disable");
                break;
            default:
                break;
        }

    }

    /**
     * Uses the "isable" flag, so several rows may be changed at once. The enable field is set to 1
     * or 0 on the loaded rules, then the notice and log are written, and the rules are saved in
     * one batch before the list is refreshed.
     */
    public void enableOrDisable(String status) {
        DynamicObject[] rules = getSelectedRowsDetail(getSelectedPKId("isable"));
        if (rules == null || rules.length <= 0) {
            return;
        }
        if ("enable".equals(status)) {
            for (DynamicObject object : rules) {
                object.set("enable", 1);
            }
            getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "OffsetRuleListPlugin_4", "epm-eb-formplugin", new Object[0]));
            writeLog("enable", new MultiLangEnumBridge("启用", "OffsetRuleListPlugin_5", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("启用抵销规则成功。", "OffsetRuleListPlugin_6", "epm-eb-formplugin"));
        } else {
            for (DynamicObject object : rules) {
                object.set("enable", 0);
            }
            getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "OffsetRuleListPlugin_7", "epm-eb-formplugin", new Object[0]));
            writeLog("disable", new MultiLangEnumBridge("禁用", "OffsetRuleListPlugin_8", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("抵销规则禁用成功。", "OffsetRuleListPlugin_9", "epm-eb-formplugin"));
        }
        SaveServiceHelper.save(rules);
        refreshBillList();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // 校验模型是否选中
        if (!validateModel()) {
            return;
        }
        // All buttons act on the cached focus rather than the tree control's own focus state.
        String nodeId = getPageCache().get(FOCUSNODEID);
        if (nodeId == null) {
            nodeId = "0"; //模板分类的顶层节点是root，root的parentid设置为0，所以此处设置为0
        }

        Map nodedetail = getNodeDetailById(nodeId);

        switch (c.getKey().toLowerCase()) {
            case "btn_addnewcatalog":
                showFormCatalog(nodeId, true);
                break;
            case "btn_modifycatalog":
                showFormCatalog(nodeId, false);
                break;
            case "btn_deletecatalog":
                // Only a node whose cached ispreset parses as true is blocked; a node not found in
                // the cached tree goes straight to confirmation.
                if (nodedetail != null && Boolean.parseBoolean((String) nodedetail.get("ispreset"))) {
                    getView().showTipNotification(ResManager.loadKDString("系统预置分类不能删除。", "OffsetRuleListPlugin_10", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                this.getView().showConfirm(
                        ResManager.loadKDString("被删除分类下的抵销规则将会被移动到其直接上级分类上，是否删除？", "OffsetRuleListPlugin_11", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(
                                "deletecatalog_comfirm", this));
                break;
            case "btn_up":
                catelogUpAndDown("btn_up");
                break;
            case "btn_down":
                catelogUpAndDown("btn_down");
                break;
            default:
                break;
        }

    }

    /**
     * 上移、下移
     */
    private void catelogUpAndDown(String key) {
        Map<String, Object> nodeMap = getFocusNode();
        if (nodeMap == null || nodeMap.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个模板分类。", "OffsetRuleListPlugin_12", "epm-eb-formplugin", new Object[0]));
            return;
        } else {
            String nodeId = nodeMap.get("id").toString();

            if ("btn_up".equals(key)) {
                catalogMove(nodeId, "up");
            } else {
                catalogMove(nodeId, "down");
            }
        }
    }

    /**
     * 分类上移下移
     *
     * @param selectId (选择的位置的Id)
     * @param operate  （操作方式，上移：up，下移：down）
     */
    private void catalogMove(String selectId, String operate) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(EB_OFFSETRULECATALOG);
        DynamicObject nodeObject = BusinessDataServiceHelper.loadSingle(selectId, dynamicObject.getDynamicObjectType());
        int seq = nodeObject.getInt("sequence");
        int level = nodeObject.getInt("level");
        // 选中节点应大于一级
        if (level == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("预置分类不能上移、下移。", "OffsetRuleListPlugin_13", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 选中节点应有序号
        if (seq == 0) {
            return;
        }
        // 同级分类只有一个时不能移动
        DynamicObject parent = (DynamicObject) nodeObject.get("parent");
        // The parent is a reference object loaded with the node; siblings are all catalogs sharing
        // its id.
        String parentId = parent.getString("id");

        QFilter qFilter2 = new QFilter("parent", "=", parentId);
        DynamicObjectCollection allSize = QueryServiceHelper.query(EB_OFFSETRULECATALOG, "id", new QFilter[]{qFilter2});
        if (allSize.size() == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该规则目录只存在一个分类，不能上移、下移。", "OffsetRuleListPlugin_14", "epm-eb-formplugin", new Object[0]));
            return;
        }

        if (seq == 1 && "up".equals(operate)) {
            this.getView().showTipNotification(ResManager.loadKDString("该规则目录已到达最顶层，不能继续上移。", "OffsetRuleListPlugin_15", "epm-eb-formplugin", new Object[0]));
            return;
        }

        if (seq == allSize.size() && "down".equals(operate)) {
            this.getView().showTipNotification(ResManager.loadKDString("该规则目录已是当前父节点的最底层，不能下移。", "OffsetRuleListPlugin_16", "epm-eb-formplugin", new Object[0]));
            return;
        }

        QFilter qFilterDown = new QFilter("sequence", ">", seq);
        QFilter qFilterUp = new QFilter("sequence", "<", seq);

        String sequenceUp = "sequence desc";
        String sequenceDown = "sequence";

        DynamicObjectCollection querys = null;
        // Finds the nearest sibling in the direction of the move: the highest sequence below seq
        // when moving up, the lowest above it when moving down, limited to one row. The two nodes
        // then swap sequence values. For example, moving seq 3 up next to a sibling with seq 2
        // leaves them at 2 and 3 respectively.
        if ("up".equals(operate)) {
            querys = QueryServiceHelper.query(this.getClass().getName(), EB_OFFSETRULECATALOG, "id,sequence",
                    new QFilter[]{qFilterUp, qFilter2}, sequenceUp, 1);
        } else {
            querys = QueryServiceHelper.query(this.getClass().getName(), EB_OFFSETRULECATALOG, "id,sequence",
                    new QFilter[]{qFilterDown, qFilter2}, sequenceDown, 1);
        }

        if (querys.size() > 0 && querys != null) {
            DynamicObject node2 =
                    BusinessDataServiceHelper.loadSingle(((DynamicObject) querys.get(0)).getString("id"), dynamicObject.getDynamicObjectType());
            node2.set("sequence", seq);
            nodeObject.set("sequence", ((DynamicObject) querys.get(0)).getInt("sequence"));
            // Both records are saved together so the sequences are swapped in one call.
            SaveServiceHelper.save(dynamicObject.getDynamicObjectType(), new Object[]{node2, nodeObject});
            writeLog("update", new MultiLangEnumBridge("修改", "OffsetRuleListPlugin_17", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("修改分类成功", "OffsetRuleListPlugin_18", "epm-eb-formplugin"));
            // After the rebuild, the moved node is focused again by its parent id and id.
            refreshTree();
            TreeNode node = new TreeNode(parentId, selectId, nodeObject.getString("name"));
            this.<TreeView>getControl(CTRL_KEY_CATALOGTREE).focusNode(node);
        } else {
            if ("up".equals(operate)) {
                this.getView().showTipNotification(ResManager.loadKDString("该规则目录已到达最顶层，不能继续上移。", "OffsetRuleListPlugin_15", "epm-eb-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("该规则目录已是当前父节点的最底层，不能下移。", "OffsetRuleListPlugin_16", "epm-eb-formplugin", new Object[0]));
            }
        }

    }

    /**
     * 调用分类窗口
     */
    private void showFormCatalog(String nodeId, boolean isAddNew) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", getPageCache().get(KEY_MODEL_ID));
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CATALOG_CLOSECALLBACK);
        if (isAddNew) {
            Map nodedetail = getNodeDetailById(nodeId);
            if (nodedetail == null) {
                return;
            }
            String longnumber = (String) nodedetail.get("longnumber");
            boolean canAddnew = "true".equals(nodedetail.get("ispreset")) && (longnumber.endsWith(OffsetCatalogEnum.INTEROFFSET.getNumber())
                || longnumber.endsWith(OffsetCatalogEnum.TRADEOFFSET.getNumber()));
            if (!canAddnew) {
                getView().showTipNotification(ResManager.loadKDString("节点不允许新增分类。", "OffsetRuleListPlugin_41", "epm-eb-formplugin", new Object[0]));
                return;
            }
            long id = Long.parseLong(nodeId);
            params.put("parent", id);
            params.put("busmodel", nodedetail.get("busmodel"));
            showForm(EB_OFFSETRULECATALOG, params, closeCallBack, ShowType.Modal, 0L);
        } else {
            //编辑时不允许修改根分类
            if (nodeId.equals(getPageCache().get(HEADNODEID))) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不允许修改。", "OffsetRuleListPlugin_42", "epm-eb-formplugin", new Object[0]));
                return;
            }
            long id = Long.parseLong(nodeId);
            Map<String, String> node = getNodeDetailById(nodeId);
            if (node == null) {
                return;
            }
            params.put("number", node.get("number"));
            showForm(EB_OFFSETRULECATALOG, params, closeCallBack, ShowType.Modal, id);
        }
    }

    /**
     * 调用合并抵销页面
     */
    private void showFormCombinOffset() {

        String catelogId = getPageCache().get(FOCUSNODEID);
        if (catelogId == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择规则分类。", "OffsetRuleListPlugin_25", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Map map = getNodeDetailById(catelogId);
        if (map == null) {
            return;
        }
        String level = (String) map.get("level");
        if (catelogId.equals(getPageCache().get(HEADNODEID)) || "2".equals(level)) {
            getView().showTipNotification(ResManager.loadKDString("节点不允许新增抵销规则。", "OffsetRuleListPlugin_43", "epm-eb-formplugin", new Object[0]));
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, EB_OFFSETRULE);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EB_OFFSETRULE);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(KEY_MODEL_ID, getPageCache().get(KEY_MODEL_ID));
        formShowParameter.setCustomParam("KEY_BUSMODEL_ID", map.get("busmodel"));
        formShowParameter.setCustomParam(OFFSETRULE_CATALOG_ID, catelogId);
        formShowParameter.setCaption(ResManager.loadKDString("抵销规则", "OffsetRuleListPlugin_24", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 调用合并规则抵销编辑界面
     */
    private void editCombinOffset(String id) {

        DynamicObject[] dynamicObjects = getSelectedRowsDetail(new String[]{id});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        OffsetRule offsetRule = new OffsetRule();

        offsetRule.setId(Long.parseLong(id));
        offsetRule.setModelID(getModelId());
        offsetRule.setBusmodelID(dynamicObjects[0].getLong("busmodel.id"));
        offsetRule.setCatalogID(Long.parseLong(dynamicObjects[0].get("offsetrulecatalog.id").toString()));
        offsetRule.setNumber(dynamicObjects[0].get("number").toString());
        offsetRule.setName(dynamicObjects[0].get("name").toString());
        offsetRule.setDescription(dynamicObjects[0].get("description").toString());
        offsetRule.setEntityViewId(dynamicObjects[0].getLong("entityview.id"));

        this.showFormOffsetRuleSetting(offsetRule);
    }

    /**
     * 编辑合并抵销规则编号
     */
    private void editCombinOffsetNumber(String id) {
        String catelogId = getPageCache().get(FOCUSNODEID);
        if (catelogId == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择规则分类。", "OffsetRuleListPlugin_25", "epm-eb-formplugin", new Object[0]));
        }
        Map<String, Object> map = new HashMap<>(16);
        map.put("formId", EB_OFFSETRULE);
        map.put("pkId", id);

        FormShowParameter form = FormShowParameter.createFormShowParameter(map);
        form.setStatus(OperationStatus.EDIT);
        form.setCaption(ResManager.loadKDString("抵销规则 - 编辑", "OffsetRuleListPlugin_44", "epm-eb-formplugin", new Object[0]));
        form.setCustomParam("id", id);
        form.setCustomParam("isEdit", true);
        form.setCustomParam(KEY_MODEL_ID, getPageCache().get(KEY_MODEL_ID));
        form.setCustomParam(OFFSETRULE_CATALOG_ID, catelogId);
        form.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, OFFSETRYLE_EDIT);
        form.setCloseCallBack(closeCallBack);
        this.getView().showForm(form);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case ADD_CATALOG_CLOSECALLBACK:
                // Returns the ids of saved catalogs; the tree is rebuilt first so the cached list
                // contains the new node, which is then focused both in the control and in the
                // cache.
                List<Long> ids = closedCallBackEvent.getReturnData() == null ? null : (ArrayList<Long>) closedCallBackEvent.getReturnData();
                if (ids != null && ids.size() > 0) {
                    refreshTree();
                    String nodeid = ids.get(0).toString();
                    List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
                    for (Map<String, String> m : treeList) {
                        if (nodeid.equals(m.get("id"))) {
                            TreeNode node = new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
                            this.<TreeView>getControl(CTRL_KEY_CATALOGTREE).focusNode(node);
                            getPageCache().put(FOCUSNODEID, nodeid);
                        }
                    }
                    refreshBillList();
                }
                break;
            case EB_OFFSETRULE:
                Object returndata = closedCallBackEvent.getReturnData();
                if (returndata != null) {
                    // The returned value is a string decoded by ObjectSerialUtil into the rule to
                    // open in the settings tab.
                    OffsetRule offsetrule = (OffsetRule) ObjectSerialUtil.deSerializedBytes((String) returndata);
                    showFormOffsetRuleSetting(offsetrule);
                }
                break;
            case OFFSETRYLE_EDIT:
                Object data = closedCallBackEvent.getReturnData();
                if (data != null) {
                    OffsetRule offsetrule = (OffsetRule) ObjectSerialUtil.deSerializedBytes((String) data);
                    saveEditOffsetRule(offsetrule);
                }
                //刷新树
                refreshTree();
                refreshBillList();

                break;
            case OFFSETRULESETTING_CLOSECALLBACK:
                // Closing the settings tab moves the focus to the root before the rebuild.
                getPageCache().put(FOCUSNODEID, getPageCache().get(HEADNODEID));
                refreshTree();
                refreshBillList();
                break;
            default:
                break;
        }
    }

    /**
     * Copies only name, number and description onto the stored rule and stamps modifier and time.
     * A failed save writes a failure log entry and is rethrown as KDBizException with the original
     * message.
     */
    private void saveEditOffsetRule(OffsetRule newData) {

        Long id = newData.getId();

        DynamicObject offsetRule = BusinessDataServiceHelper.loadSingle(id, EB_OFFSETRULE);
        offsetRule.set("name", newData.getName());
        offsetRule.set("number", newData.getNumber());
        offsetRule.set("description", newData.getDescription());
        offsetRule.set("modifier", UserUtils.getUserId());
        offsetRule.set("modifytime", TimeServiceHelper.now());
        DynamicObject[] dynamicObjects = {offsetRule};
        try {
            SaveServiceHelper.save(dynamicObjects);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("修改", "OffsetRuleListPlugin_17", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编号“%1$s”，修改成功。", "AbstractBasePlugin_19", "epm-eb-formplugin");
            writeLog(null, "update", opName, opDescription, new String[]{newData.getNumber()});

            getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "OffsetRuleListPlugin_45", "epm-eb-formplugin", new Object[0]));
        } catch (Exception e) {
            MultiLangEnumBridge opName = new MultiLangEnumBridge("修改", "OffsetRuleListPlugin_17", "epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编号“%1$s”，修改失败。", "AbstractBasePlugin_20", "epm-eb-formplugin");
            writeLog(null, "update", opName, opDescription, new String[]{newData.getNumber()});

            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Focus node map from the tree state; callers read its "id" and "parentid" keys.
     */
    private Map<String, Object> getFocusNode() {
        TreeView tree = this.getControl(CTRL_KEY_CATALOGTREE);
        Map<String, Object> nodeMap = tree.getTreeState().getFocusNode();
        return nodeMap;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmId = messageBoxClosedEvent.getCallBackId();

        if ("delete_comfirm".equals(confirmId)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // The selection is read again because it may have changed while the dialog was
                // open.
                Object[] selectedPKId = getSelectedPKId("delete");
                /*
                 * 选中行的其它几种情况在前面已经拦截了，这里只需判断异常的情况即可
                 */
                if (selectedPKId == null) {
                    return;
                }
                // Ids of rules referenced by the model's offset entries; such rules are skipped.
                // For example, selecting 1, 2 and 3 while an entry uses 2 deletes 1 and 3, shows
                // the partial notice and logs 2 rows.
                Set<Long> set = getUsedRuleIdSet();
                List<Long> ids = new ArrayList<>(16);
                if (set != null && set.size() > 0) {
                    for (Object pkId : selectedPKId) {
                        if (!set.contains(Long.parseLong(pkId.toString()))) {
                            ids.add((Long) pkId);
                        }
                    }
                    DynamicObject[] selectedRowsDetail = getSelectedRowsDetail(ids.toArray(new Object[ids.size()]));
                    // Quote cleanup uses the ids of rules that still load, collected before the
                    // delete.
                    Set<Long> offsetRuleIds = Sets.newLinkedHashSet();
                    if (selectedRowsDetail != null) {
                        for (DynamicObject dynamicObject : selectedRowsDetail) {
                            offsetRuleIds.add(dynamicObject.getLong("id"));
                        }
                    }

                    if (ids.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选数据已产生抵销分录不允许删除。", "OffsetRuleListPlugin_28", "epm-eb-formplugin", new Object[0]));
                    } else if (ids.size() == selectedPKId.length) {
                        DeleteServiceHelper.delete(EB_OFFSETRULE, new QFilter[]{new QFilter("id", "in", ids)});
                        deleteQuote(offsetRuleIds);
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "OffsetRuleListPlugin_29", "epm-eb-formplugin", new Object[0]));
                        writeLog("delete", new MultiLangEnumBridge("删除", "OffsetRuleListPlugin_30", "epm-eb-formplugin"),
                                new MultiLangEnumBridge("成功删除%1$s条数据。", "OffsetRuleListPlugin_30_repair", "epm-eb-formplugin"), new String[]{ids.size() + ""});
                    } else {
                        DeleteServiceHelper.delete(EB_OFFSETRULE, new QFilter[]{new QFilter("id", "in", ids)});
                        deleteQuote(offsetRuleIds);
                        this.getView().showTipNotification(ResManager.loadKDString("部分删除成功，自动跳过已产生抵销分录的抵销规则。",
                                "OffsetRuleListPlugin_32", "epm-eb-formplugin", new Object[0]));
                        writeLog("delete", new MultiLangEnumBridge("删除", "OffsetRuleListPlugin_30", "epm-eb-formplugin"),
                                new MultiLangEnumBridge("成功删除%1$s条数据。", "OffsetRuleListPlugin_30_repair", "epm-eb-formplugin"), new String[]{ids.size() + ""});
                    }
                } else {
                    DynamicObject[] selectedRowsDetail = getSelectedRowsDetail(selectedPKId);
                    Set<Long> offsetRuleIds = Sets.newLinkedHashSet();
                    if (selectedRowsDetail != null) {
                        for (DynamicObject dynamicObject : selectedRowsDetail) {
                            offsetRuleIds.add(dynamicObject.getLong("id"));
                        }
                    }
                    DeleteServiceHelper.delete(EB_OFFSETRULE, new QFilter[]{new QFilter("id", "in", selectedPKId)});
                    deleteQuote(offsetRuleIds);
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "OffsetRuleListPlugin_29", "epm-eb-formplugin", new Object[0]));
                    writeLog("delete", new MultiLangEnumBridge("删除", "OffsetRuleListPlugin_30", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("成功删除%1$s条数据。", "OffsetRuleListPlugin_30_repair", "epm-eb-formplugin"), new String[]{selectedPKId.length + ""});
                }
                refreshBillList();

            }
        }

        if ("deletecatalog_comfirm".equals(confirmId)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // Deletes the focused catalog and all its descendants from the cached tree; their
                // rules are first reassigned to the deleted node's direct parent and saved, so no
                // rule points to a removed catalog.
                Map<String, Object> nodeMap = getFocusNode();
                Long nodeId = IDUtils.toLong(nodeMap.get("id"));
                String parentId = nodeMap.get("parentid").toString();

                List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
                List<Long> childenNodeIds = new ArrayList<>(16);
                queryAllChildNodeList(nodeId, treeList, childenNodeIds);
                childenNodeIds.add(nodeId);

                DynamicObject[] proTemplates = (DynamicObject[]) queryRuleByCatalogIds(childenNodeIds.toArray());
                for (DynamicObject proTemplate : proTemplates) {
                    proTemplate.set("offsetrulecatalog", parentId);
                }
                SaveServiceHelper.save(proTemplates);
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(EB_OFFSETRULECATALOG), childenNodeIds.toArray());
                refreshTree();
                refreshBillList();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "OffsetRuleListPlugin_29", "epm-eb-formplugin", new Object[0]));
                writeLog("delete", new MultiLangEnumBridge("删除", "OffsetRuleListPlugin_30", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("删除抵销规则分类成功。", "OffsetRuleListPlugin_34", "epm-eb-formplugin"));
            }
        }

    }

    /**
     * 删除抵销规则时删除规则对应引用
     */
    private void deleteQuote(Set<Long> offsetRuleIds) {
        if (offsetRuleIds == null || offsetRuleIds.size() == 0) {
            return;
        }
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                "delete", new Object[]{MemberQuoteResourceEnum.OffsetRule.getType(), offsetRuleIds});
    }


    /**
     * 根据节点id获取节点详情
     */
    private Map<String, String> getNodeDetailById(String nodeid) {
        List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(getPageCache().get("treelist"), List.class);
        if (treeList != null && nodeid != null) {
            for (Map<String, String> node : treeList) {
                if (node.get("id").equals(nodeid)) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * 获取已生成的抵销分录所用的抵销规则ids
     */
    private Set<Long> getUsedRuleIdSet() {

        Set<Long> set = new HashSet<>(16);
        String entityName = "eb_offsetentry";
        String selectedFiled = "id,offsetrule.id";
        QFilter filter = new QFilter("model", "=", this.getModelId());
        QFilter[] filters = {filter};
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, selectedFiled, filters);
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject.get("offsetrule.id") != null && !"0".equals(dynamicObject.get("offsetrule.id").toString())) {
                    set.add(Long.parseLong(dynamicObject.get("offsetrule.id").toString()));
                }
            }
        }
        return set;
    }

    /**
     * Page id is this page id plus catalog id plus rule number concatenated, for example page "P",
     * catalog 100, number "R01" give "P100R01". If the main view already holds that page it is
     * activated instead of opening a duplicate; otherwise a new main tab is opened with the
     * serialized rule, model and business-model ids and the cached operation.
     */
    private void showFormOffsetRuleSetting(OffsetRule offsetRule) {
        IFormView mainview = this.getView().getMainView();
        String pageid = this.getView().getPageId() + offsetRule.getCatalogID() + offsetRule.getNumber();
        IFormView toshowview = null;
        if (mainview != null) {
            toshowview = mainview.getView(pageid);
        }
        if (toshowview == null) {
            FormShowParameter param = new FormShowParameter();
            param.setCustomParam(OFFSETRULE_INFO, ObjectSerialUtil.toByteSerialized(offsetRule));
            CloseCallBack closeCallBack = new CloseCallBack(this, OFFSETRULESETTING_CLOSECALLBACK);
            param.setCloseCallBack(closeCallBack);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey(KEY_SUB_MAIN_TAB);
            param.setFormId(EB_OFFSETRULESETTING);

            param.setCaption(ResManager.loadResFormat("编辑抵销规则-%1", "OffsetRuleListPlugin_35_repair", "epm-eb-formplugin", offsetRule.getNumber()));
            param.setCustomParam(KEY_MODEL_ID, offsetRule.getModelID());
            param.setCustomParam("KEY_BUSMODEL_ID", offsetRule.getBusmodelID());
            param.setCustomParam("operation", getPageCache().get("operation"));
            if (this.getView().getParentView() != null) {
                param.setParentPageId(this.getView().getParentView().getPageId());
            }
            param.setPageId(pageid);
            this.getView().showForm(param);
        } else {
            toshowview.activate();
            this.getView().sendFormAction(toshowview);
        }
    }

    /**
     * An id of 0 opens an empty form; any other id opens that record in edit status. Custom
     * parameters and the callback are only set when present.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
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
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // For the model field, the model filters from ModelUtil are appended to the field's own
        // filters to limit which models can be picked.
        if (((BasedataEdit) e.getSource()).getKey().equals(CTRL_KEY_MODEL)) {
            if (StringUtils.isNotEmpty("modelbd") && getControl(CTRL_KEY_MODEL) != null) {
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(CTRL_KEY_MODEL)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(16);
                }
                qFilterList.addAll(ModelUtil.getModelFilter(getView()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
        // The F7 list for the model property is shown with the "epm_model" form.
        if (CTRL_KEY_MODEL.equals(key)) {
            ListShowParameter rel_show = (ListShowParameter) e.getFormShowParameter();
            rel_show.setBillFormId("epm_model");
            e.setFormShowParameter(rel_show);
        }
    }

    /**
     * Checks the row still exists because the list may be stale. An existing rule is logged as
     * viewed and opened in its settings tab with operation "edit"; a missing one shows a tip and
     * reloads the list.
     */
    public void hyperLink(HyperLinkClickEvent e, String id) {
        boolean exists = QueryServiceHelper.exists(EB_OFFSETRULE, id);
        if (exists) {//若数据存在则弹出
            getPageCache().put("operation", "edit");
            MultiLangEnumBridge opName = new MultiLangEnumBridge("查询", "OffsetRuleListPlugin_48", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("编号：%1$s，查看抵消规则成功。", "OffsetRuleListPlugin_49", "epm-eb-formplugin");
            String[] opDescArgs = new String[]{id};
            this.writeLog(id, "view", opName, opDesc, opDescArgs);
            editCombinOffset(id);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("数据不存在，可能已删除。", "OffsetRuleListPlugin_46", "epm-eb-formplugin", new Object[0]));
            refreshBillList();
        }
    }

    /**
     * Reads the model field, returning 0 when it is empty; other code reads the cached id instead,
     * which modelChange keeps equal to the field.
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue(CTRL_KEY_MODEL);
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

}
