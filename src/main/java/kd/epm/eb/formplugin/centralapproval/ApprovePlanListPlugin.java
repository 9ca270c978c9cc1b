/*
 * Drives a list of central approval plans shown beside a tree of approval classifications, both
 * scoped to the model id kept in the page cache. The tree is rebuilt from the classification
 * entity on load, on model change and on refresh. Each node is stored in the page cache as JSON
 * under its id, and the whole root with its children under "<pageId>.root", so focus, search and
 * filtering read nodes back from the cache rather than from the control. Clicking a node refreshes
 * the list, and setFilter narrows it to the focused classification and its descendants. Toolbar
 * items enable, disable, copy and relate plans; classification add, edit and delete go through
 * modal dialogs, a confirm box and a transaction, each ending in refreshPage.
 */
package kd.epm.eb.formplugin.centralapproval;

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
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanClassifyEntity;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Handles toolbar clicks, the delete button, the model F7, tree clicks and search enter, so it
 * implements the three listener interfaces and registers itself for each in registerListener.
 */
public class ApprovePlanListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener {
    /**
     * Key of the plan list control; selection reads and list refreshes both go through it.
     */
    private static final String BILL_LIST = "billlistap";
    /**
     * Plan entity number, used for queries, copies, the relation update and the data provider's
     * cache load.
     */
    private static final String ENTITY_NAME = "eb_centralappplanentity";

    /**
     * Suffix appended to a plan number when copying, before any numeric counter.
     */
    private static final String COPY_BAK = "copy";
    /**
     * Classification entity number. It is also the form id of the add/edit dialog and that
     * dialog's close-callback id, so closedCallBack routes on it.
     */
    private static final String EB_CENPLANCLASSIFYENTITY = "eb_cenplanclassifyentity";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar items go to itemClick, btn_delete to click, the model field's F7 to
        // beforeF7Select, tree node clicks to treeNodeClick and search enter to search.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btn_delete");
        this.addF7SelectListener(this, "model");
        TreeView treeview = this.getControl("treeview");
        treeview.addTreeNodeClickListener(this);

        Search search = this.getSearchAp();
        search.addEnterListener(this);
    }

    private Search getSearchAp() {
        return this.getControl("searchap");
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The list's setFilter reads the newly focused node from the tree state, so a refresh is
        // enough to re-scope the list; refreshBillList also clears the selection, so stale rows
        // are not acted on.
        this.refreshBillList();
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchValue = searchEnterEvent.getText();
        // Empty input is ignored. Otherwise the first match, which is the one with the earliest
        // modify date, gets focus and the tree around it is expanded.
        if (StringUtils.isEmpty(searchValue)) {
            return;
        }
        List<String> searchResult = this.createSearchResult(searchValue);
        if (CollectionUtils.isEmpty(searchResult)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有匹配的审批分类。", "ApprovePlanListPlugin_37", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.focusSearchNode(searchResult.get(0));
    }

    /**
     * 创建搜索结果
     *
     * @param searchValue 搜索值
     * @return 搜搜结果（id)
     */
    private List<String> createSearchResult(String searchValue) {
        // Matches a name or number that contains the text, within the current model. Results are
        // ordered by modify date ascending, and searchClassifyTree relies on that fixed order to
        // step forward and back.
        QFilter filter = new QFilter("name", "like", "%" + searchValue + "%");
        filter.or("number", "like", "%" + searchValue + "%");
        filter.and("model", "=", this.getModelId());
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_cenplanclassifyentity", "id, modifydate", filter.toArray(), "modifydate asc");
        List<String> resultIds = new ArrayList<>(16);
        for (DynamicObject dynamicObject : load) {
            resultIds.add(dynamicObject.getString("id"));
        }
        return resultIds;
    }

    /**
     * 聚焦搜索节点
     *
     * @param nodeId 匹配节点的id
     */
    private void focusSearchNode(String nodeId) {
        TreeView classifyTreeView = this.getClassifyTreeView();
        // Only nodes cached by buildClassifyTreeRootNode can be focused, so an id with no cache
        // entry does nothing. These cached copies carry no children, because each was serialized
        // before the linking pass.
        String nodeStr = this.getPageCache().get(nodeId);
        if (StringUtils.isNotEmpty(nodeStr)) {
            TreeNode focusNode = SerializationUtils.fromJsonString(nodeStr, TreeNode.class);
            classifyTreeView.focusNode(focusNode);
            String parentid = focusNode.getParentid();
            TreeNode parentNode = this.getTreeNodeFromCache(parentid);
            TreeNode rootNodeFromCache = this.getRootNodeFromCache();
            // When the parent has no cached entry, or the cached root is gone, the node is focused
            // but nothing is expanded.
            if (rootNodeFromCache == null || parentNode == null) {
                return;
            }
            classifyTreeView.expand(parentNode.getId());
            // Walks the cached root, which does carry the full child structure. It expands every
            // branch except the one whose id equals the parent, because that branch was just
            // expanded directly.
            this.expandTreeNodeChild(rootNodeFromCache, parentNode);
        }
    }

    /**
     * 展开源节点的孩子节点，但除了目标节点
     * @param node node
     * @param parentNode 父节点
     */
    private void expandTreeNodeChild(TreeNode node, TreeNode parentNode) {
        // Depth-first: expands the node, then expands and recurses into each child except the one
        // matching parentNode. Example: root -1 has children 1 and 2, and 2 has child 5; with
        // parentNode 2, it expands -1 and 1 and recurses into 1, while 2 and 5 are not visited.
        if (node == null) {
            return;
        }
        TreeView classifyTreeView = this.getClassifyTreeView();
        classifyTreeView.expand(node.getId());
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (TreeNode child : children) {
            if (StringUtils.equals(parentNode.getId(), child.getId())) {
                continue;
            }
            classifyTreeView.expand(child.getId());
            this.expandTreeNodeChild(child, parentNode);
        }
    }

    /**
     * @return 树控件
     */
    private TreeView getClassifyTreeView() {
        return this.getControl("treeview");
    }

    /***
     * 	F7即将被选中
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the model field gets a filter; PluginUtils.setModelFilter limits which models can
        // be picked.
        if (StringUtils.equals(name, "model")) {
            PluginUtils.setModelFilter(beforeF7SelectEvent, this.getView());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // getModelId falls back to the user's stored selection and caches the result, so the model
        // field, the stored selection and the page cache agree before the tree is built. It throws
        // when no model can be resolved.
        Long modelId = this.getModelId();
        this.getModel().setValue("model", modelId);
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        this.initLeftTree();
        this.setVisible();
    }

    /**
     * 未使用的按钮进行隐藏处理
     */
    private void setVisible() {
        this.getView().setVisible(false, "btn_up", "btn_down");
    }

    /**
     * 初始化左侧树
     */
    private void initLeftTree() {
        this.buildClassifyTree();
    }

    /**
     * 构建分类树节点
     */
    private TreeNode buildClassifyTreeRootNode() {
        // Makes two passes over the flat list. The first creates a node per classification and
        // caches its JSON under its id; the second links each node to its parent. A node whose
        // parent id is not among the loaded classifications hangs directly under the root.
        // Example: rows 1 (parent 0) and 2 (parent 1) give root -1 → 1 → 2, provided no
        // classification has id 0.
        TreeNode root = this.getRootNode();
        List<ApprovePlanClassifyEntity> planClassifyList = this.getPlanClassifyList();
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        for (ApprovePlanClassifyEntity approvePlanClassifyEntity : planClassifyList) {
            TreeNode node = new TreeNode();
            node.setId(approvePlanClassifyEntity.getId() + "");
            node.setText(approvePlanClassifyEntity.getName());
            node.setParentid(approvePlanClassifyEntity.getParentId() + "");
            nodeMap.put(node.getId(), node);
            // Serialized before the second pass adds children, so the cached per-node copies hold
            // only id, text and parent id.
            this.getPageCache().put(node.getId(), SerializationUtils.toJsonString(node));
        }

        // Because the list is ordered by modify date, siblings appear in that order.
        for (ApprovePlanClassifyEntity approvePlanClassifyEntity : planClassifyList) {
            Long parentId = approvePlanClassifyEntity.getParentId();
            Long id = approvePlanClassifyEntity.getId();
            TreeNode node = nodeMap.get(id + "");
            TreeNode parentNode = nodeMap.get(parentId + "");
            if (parentNode == null) {
                // 根节点
                root.addChild(node);
            } else {
                // 非根节点
                parentNode.addChild(node);
            }
        }
        return root;
    }

    /**
     * @return 树根节点
     */
    private TreeNode getRootNode() {
        TreeNode root = new TreeNode();
        // "-1" is the root id everywhere. Delete, edit, new-plan checks and setFilter all compare
        // the focused id with it, since each call builds a fresh root object.
        root.setId("-1");
        root.setText(ResManager.loadKDString("审批分类", "ApprovePlanListPlugin_42", "epm-eb-formplugin", new Object[0]));
        root.setParentid("");
        return root;
    }

    private void buildClassifyTree() {
        // Clearing all nodes before adding the rebuilt root keeps removed classifications from
        // lingering. The root ends up focused, so after any rebuild the list shows every plan of
        // the model.
        TreeView treeView = this.getControl("treeview");
        TreeNode rootNode = this.buildClassifyTreeRootNode();
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        treeView.updateNode(rootNode);
        treeView.expand(rootNode.getId());
        treeView.focusNode(rootNode);
        cacheRootNode(rootNode);
    }

    /**
     * 缓存根节点
     *
     * @param rootNode
     */
    private void cacheRootNode(TreeNode rootNode) {
        // The root is stored twice: under "-1" so getFocusNode can resolve a focused root, and
        // under "<pageId>.root" for focusSearchNode's expansion walk. Both copies include the full
        // children.
        this.getPageCache().put(rootNode.getId(), SerializationUtils.toJsonString(rootNode));
        this.getPageCache().put(String.format("%s.root", this.getView().getPageId()), SerializationUtils.toJsonString(rootNode));
    }

    private TreeNode getRootNodeFromCache() {
        // Returns null when no tree has been built on this page yet.
        String nodeStr = this.getPageCache().get(String.format("%s.root", this.getView().getPageId()));
        if (StringUtils.isEmpty(nodeStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(nodeStr, TreeNode.class);
    }

    private Map<String, ApprovePlanClassifyEntity> getApprovePlanClassifyEntityMap() {
        // Runs the same query and mapping as getApprovePlanClassifyList but keys the result by id
        // string, so the edit dialog can look up the focused node's entity directly. Children are
        // not filled in.
        Map<String, ApprovePlanClassifyEntity> result = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", this.getModelId());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_cenplanclassifyentity", "id, model, name, number, parentid", filter.toArray(), "modifydate asc");
        for (DynamicObject value : dynamicObjects) {
            long id = value.getLong("id");
            ApprovePlanClassifyEntity approvePlanClassifyEntity = new ApprovePlanClassifyEntity();
            approvePlanClassifyEntity.setId(value.getLong("id"));
            approvePlanClassifyEntity.setModelId(value.getLong("model.id"));
            approvePlanClassifyEntity.setName(value.getString("name"));
            approvePlanClassifyEntity.setNumber(value.getString("number"));
            approvePlanClassifyEntity.setParentId(value.getLong("parentid"));
            result.put(id + "", approvePlanClassifyEntity);
        }
        return result;
    }

    /**
     * 获取审批分类列表
     *
     * @return 审批分类列表
     */
    private List<ApprovePlanClassifyEntity> getApprovePlanClassifyList() {
        // Loads the model's classifications as a flat list, oldest modify date first; children
        // lists are left as the entity constructs them.
        List<ApprovePlanClassifyEntity> result = new ArrayList<>(16);
        QFilter filter = new QFilter("model", "=", this.getModelId());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_cenplanclassifyentity", "id, model, name, number, parentid", filter.toArray(), "modifydate asc");
        for (DynamicObject value : dynamicObjects) {
            ApprovePlanClassifyEntity approvePlanClassifyEntity = new ApprovePlanClassifyEntity();
            approvePlanClassifyEntity.setId(value.getLong("id"));
            approvePlanClassifyEntity.setModelId(value.getLong("model.id"));
            approvePlanClassifyEntity.setName(value.getString("name"));
            approvePlanClassifyEntity.setNumber(value.getString("number"));
            approvePlanClassifyEntity.setParentId(value.getLong("parentid"));
            result.add(approvePlanClassifyEntity);
        }
        return result;
    }

    /**
     * 获取审批分类列表（含子分类）
     *
     * @return 审批分类列表
     */
    private List<ApprovePlanClassifyEntity> getPlanClassifyList() {
        // Groups the entities by parent id, then appends each entity's group to its children, so
        // the returned flat list shares its objects with the tree it now forms. Example: A (id 1,
        // parent 0) and B (id 2, parent 1) give groups {"0":[A], "1":[B]}, and A's children become
        // [B]; A is still a top-level entry in the list.
        List<ApprovePlanClassifyEntity> approvePlanClassifyList = this.getApprovePlanClassifyList();
        Map<String, List<ApprovePlanClassifyEntity>> childsMap = new HashMap<>(16);
        for (ApprovePlanClassifyEntity approvePlanClassifyEntity : approvePlanClassifyList) {
            List<ApprovePlanClassifyEntity> approvePlanClassifyEntities = childsMap.computeIfAbsent(approvePlanClassifyEntity.getParentId() + "", t -> new ArrayList<>(16));
            approvePlanClassifyEntities.add(approvePlanClassifyEntity);
        }
        for (ApprovePlanClassifyEntity value : approvePlanClassifyList) {
            Long id = value.getId();
            List<ApprovePlanClassifyEntity> approvePlanClassifyEntities = childsMap.get(id + "");
            if (CollectionUtils.isNotEmpty(approvePlanClassifyEntities)) {
                value.getChildren().addAll(approvePlanClassifyEntities);
            }
        }
        return approvePlanClassifyList;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        BillList billentry = this.getView().getControl("billlistap");
        // The selection is read once here, and each case checks it itself. Only btn_copy tells the
        // user when nothing is selected; the other cases return silently.
        ListSelectedRowCollection rows = billentry.getSelectedRows();
        switch (itemKey) {
            case "btn_setapprelat":
                if (rows == null || rows.size() == 0) {
                    return;
                }
                this.openAppScenarioPage(itemKey);
                break;
            case "btn_enable":
                if (rows == null || rows.size() == 0) {
                    return;
                }
                this.updateEnaleStatus(rows, Boolean.TRUE);
                break;
            case "btn_unable":
                if (rows == null || rows.size() == 0) {
                    return;
                }
                this.updateEnaleStatus(rows, Boolean.FALSE);
                break;
            case "btn_copy":
                if (rows == null || rows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "ApprovePlanListPlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                this.copyListRows(rows);
                break;
            case "settemplate":
                Set<Long> set = new HashSet<>(16);
                // checkModelAndBussnessmodel shows a tip and returns null when nothing is
                // selected, and throws when the rows differ in model or business range. For a null
                // result, openMoreTemplatePage opens nothing.
                String modelAndbus = this.checkModelAndBussnessmodel(set);//校验返回体系+“！！”+业务模型。
                this.openMoreTemplatePage(modelAndbus, set);
                break;
            case "btn_refresh":
                // Rebuilds the tree, which also moves focus back to the root, then reloads the
                // list.
                this.refreshPage();
                break;
            default:
                break;

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if (StringUtils.equals(key, "btn_delete")) {
            // The delete button acts on the focused tree classification, not on list rows.
            TreeNode focusNode = this.getFocusNode();
            if (focusNode == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个要删除的审批分类节点。", "ApprovePlanListPlugin_32", "epm-eb-formplugin", new Object[0]));
                return;
            }
            TreeNode rootNode = this.getRootNode();
            if (StringUtils.equals(rootNode.getId(), focusNode.getId())) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不允许移除。", "ApprovePlanListPlugin_35", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // Checks only the plans filed directly under the focused classification. Enabled plans
            // in descendant classifications are found later by deleteApprovePlanByClassify, inside
            // the transaction. A plan counts as enabled when effectstatus reads as the string
            // "true".
            QFilter filter = new QFilter("approveclassify", "=", IDUtils.toLong(focusNode.getId()));
            filter.and("model", "=", this.getModelId());
            DynamicObject[] load = BusinessDataServiceHelper.load("eb_centralappplanentity", "effectstatus,name", filter.toArray());
            List<String> enablePlanNames = new ArrayList<>(16);
            for (DynamicObject value : load) {
                String effectstatus = value.getString("effectstatus");
                if (StringUtils.equals("true", effectstatus)) {
                    enablePlanNames.add(value.getString("name"));
                }
            }
            if (CollectionUtils.isNotEmpty(enablePlanNames)) {
                this.getView().showTipNotification(ResManager.loadResFormat("审批分类中包含已启用的审批方案“%1”，不允许删除。", "ApprovePlanListPlugin_43", "epm-eb-formplugin", new Object[]{String.join(",", enablePlanNames)}));
                return;
            }
            // The actual deletion runs in confirmCallBack under the "deleteClassify" id.
            this.getView().showConfirm(ResManager.loadKDString("确认删除此审批分类及其下所有审批方案？", "ApprovePlanListPlugin_33", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteClassify", this));
        }
    }

    private ListSelectedRowCollection getSelectedRowData() {
        BillList billList = this.getControl(BILL_LIST);
        return billList.getSelectedRows();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if (StringUtils.equals(callBackId, "deleteClassify")) {
            // Any result other than Cancel proceeds.
            if (result == MessageBoxResult.Cancel) {
                return;
            }
            // Plans are deleted first, then the classifications, all in one new transaction. If
            // deleteApprovePlanByClassify throws for an enabled plan, or any other step fails, the
            // exception is caught, the success message is skipped and the transaction is marked
            // for rollback. The node focused at this moment decides what is deleted.
            try (TXHandle tx = TX.requiresNew("BgmdTaskListUpgrade")) {
                try {
                    this.deleteApprovePlanByClassify();
                    this.deleteApproveClassifyByFocusNode();
                    this.refreshPage();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ApprovePlanListPlugin_34", "epm-eb-formplugin", new Object[0]));
                } catch (Exception e) {
                    tx.markRollback();
                }
            }
        }
    }

    private String checkModelAndBussnessmodel(Set<Long> set) {
        // The caller's set is filled with the selected ids as a side effect, and
        // openMoreTemplatePage then passes that set on.
        BillList billlistap = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条记录。", "ApprovePlanListPlugin_2", "epm-eb-formplugin", new Object[0]));
            return null;
        } else {
            return this.queryapproveCen(selectedRows, set);
        }
    }

    //返回：体系ID!!业务模型ID
    private String queryapproveCen(ListSelectedRowCollection selectedRows, Set<Long> set) {
        // Returns "<model id>!!<business range id>". Example: two rows both in model 7 and range 9
        // yield "7!!9", while rows in models 7 and 8 raise a business exception instead. Both sets
        // collapse duplicates, so any number of rows sharing one pair passes.
        String modelAndbus = "";
        List<Long> list = new ArrayList<>(selectedRows.size());
        Set<Long> modelSet = new HashSet<>(8);
        Set<Long> bussSet = new HashSet<>(8);

        for (ListSelectedRow selectedRow : selectedRows) {
            list.add((Long) selectedRow.getPrimaryKeyValue());
            set.add((Long) selectedRow.getPrimaryKeyValue());
        }
        DynamicObjectCollection message = QueryServiceHelper.query(
                ENTITY_NAME, "model.id,busirang.id",
                new QFilter[]{new QFilter("id", "in", list)});
        for (DynamicObject dny : message) {
            modelSet.add(dny.getLong("model.id"));
            bussSet.add(dny.getLong("busirang.id"));
        }
        if (modelSet.size() > 1 || bussSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择相同的体系和业务模型。", "ApprovePlanListPlugin_3", "epm-eb-formplugin", new Object[0]));
        } else {
            modelAndbus = modelSet.toArray()[0] + "!!" + bussSet.toArray()[0];
            return modelAndbus;
        }
    }

    private void openMoreTemplatePage(String modelAndbus, Set<Long> set) {
        // Opens nothing when the key string is empty or null, or when the id set is empty. The ids
        // are passed Base64-serialized, and closing the dialog returns as "moeretemplate", which
        // only refreshes the list.
        if (!StringUtils.isEmpty(modelAndbus) && set != null && set.size() != 0) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_setmoretemplate_new");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "moeretemplate"));
            formShowParameter.setCustomParam("modelAndbus", modelAndbus);
            formShowParameter.setCustomParam("ids", SerializationUtils.serializeToBase64(set));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    private void openAppScenarioPage(String key) {
        if ("btn_setapprelat".equals(key)) {
            // Opens the relation entity's list form. Its close callback carries the clicked key,
            // which closedCallBack handles.
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("eb_centralapprelentity", true);
            showParameter.setCloseCallBack(new CloseCallBack(this, key));
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("btn_setapprelat".equals(key)) {//审批关系弹框关闭之后的回调
            BillList billentry = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectRows = billentry.getSelectedRows();
            DynamicObjectCollection updateObjectCollect = new DynamicObjectCollection();
            DynamicObject updateObj = null;
            // The return data is the rows picked in the relation list; a dialog closed without
            // return data changes nothing. Each plan row selected in the main list gets a partial
            // object holding only its id, every picked relation in apprela, the modifier and the
            // modify date, and the batch is written with SaveServiceHelper.update. Example: 2
            // plans and 3 relations give 2 updates, each with 3 relation entries.
            if (closedCallBackEvent.getReturnData() != null) {
                ListSelectedRowCollection returnRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                List<Long> relatIdList = new ArrayList<>();
                returnRows.forEach(e -> {
                    Long reletId = Long.parseLong(e.getPrimaryKeyValue().toString());
                    relatIdList.add(reletId);
                });
                QFilter filter = new QFilter("id", "in", relatIdList);
                // Reloading keeps only the ids that still exist in the relation entity.
                DynamicObject[] apprelaCollect = BusinessDataServiceHelper.load("eb_centralapprelentity", "id", new QFilter[]{filter});
                Long userId = this.getUserId();
                Date sysDate = TimeServiceHelper.now();
                for (ListSelectedRow row : selectRows) {
                    updateObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                    updateObj.set("id", row.getPrimaryKeyValue());
                    DynamicObjectCollection updateDyo = updateObj.getDynamicObjectCollection("apprela");
                    DynamicObjectType objectType = updateDyo.getDynamicObjectType();
                    if (apprelaCollect != null && apprelaCollect.length > 0) {
                        for (DynamicObject dyo : apprelaCollect) {
                            DynamicObject saveDyo = new DynamicObject(objectType);
                            saveDyo.set("fbasedataid", Long.valueOf(dyo.getLong("id")));
                            updateDyo.add(saveDyo);
                        }
                    }
                    updateObj.set("modifier", userId);
                    updateObj.set("modifydate", sysDate);
                    updateObjectCollect.add(updateObj);
                }
                if (updateObjectCollect.size() > 0) {
                    SaveServiceHelper.update(updateObjectCollect.toArray(new DynamicObject[0]));
                    this.refreshBillList();
                }
            }
        } else if ("moeretemplate".equals(key)) {
            refreshBillList();
        } else if (StringUtils.equals(EB_CENPLANCLASSIFYENTITY, key)) {
            // Both the add and the edit classification dialogs close with this callback id.
            this.handleAddApproveClassifyAction(closedCallBackEvent);
        }

    }

    /**
     * 处理添加审批分类回调
     *
     * @param event 事件
     */
    private void handleAddApproveClassifyAction(ClosedCallBackEvent event) {
        // Expects a map with an "id" entry. Returns early when there is no return data, no focused
        // node, or when the id is empty according to IDUtils.
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        TreeNode focusNode = this.getFocusNode();
        if (focusNode == null) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) returnData;
        String id = map.get("id").toString();
        if (IDUtils.isEmptyLong(IDUtils.toLong(id))) {
            return;
        }
        // The new or edited node is in the page cache only after the tree is rebuilt, so the
        // rebuild must come before the lookup. The rebuild focuses the root, then focusSearchNode
        // moves focus to the node and expands the tree around it.
        this.initLeftTree();
        TreeNode treeNodeFromCache = this.getTreeNodeFromCache(id);
        if (treeNodeFromCache != null) {
            this.focusSearchNode(treeNodeFromCache.getId());
        }
        this.refreshBillList();
    }

    /**
     * 获取聚焦的节点
     *
     * @return 节点
     */
    private TreeNode getFocusNode() {
        TreeView treeview = this.getControl("treeview");
        // Resolves the focused id through the page cache rather than the tree control. It returns
        // null when nothing is focused or the id was not cached by the last rebuild; a focused
        // root resolves through its "-1" entry.
        String focusNodeId = treeview.getTreeState().getFocusNodeId();
        String nodeStr = this.getPageCache().get(focusNodeId);
        if (StringUtils.isEmpty(nodeStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(nodeStr, TreeNode.class);
    }

    private void updateEnaleStatus(ListSelectedRowCollection selectRows, Boolean isEnable) {
        // Writes straight to the plan table with SQL: 1 for enable, 0 for disable, with the
        // current user as modifier and the database time as modify date. Example: enabling rows
        // 101 and 102 produces "... feffectstatus = 1 ... where fid in (101,102)". No plan entity
        // save logic runs on this path.
        String userId = RequestContext.get().getUserId();
        String status = "0";
        if (isEnable) {
            status = "1";
        }
        if (selectRows != null && selectRows.size() > 0) {
            String sql = "update t_eb_centralappplan set feffectstatus = " + status + ",fmodifier=" + userId + ",fmodifydate=  now()  where fid in "
                    + selectRows.stream().map(e -> e.getPrimaryKeyValue().toString()).collect(Collectors.joining(",", "(", ")"));
            DB.execute(BgBaseConstant.epm, sql);
            this.refreshBillList();
        }

    }

    /**
     * 刷新界面列表
     */
    private void refreshBillList() {
        // Clears the selection before reloading, so any follow-up toolbar action needs a fresh
        // selection.
        BillList billList = this.getControl(BILL_LIST);
        billList.clearSelection();
        billList.refresh();
    }

    private void copyListRows(ListSelectedRowCollection rows) {
        // Copies are built one at a time. If any new number exceeds 50 characters, the method
        // returns before the save, so none of the selected plans is copied.
        List<DynamicObject> copyPlans = new ArrayList<>(16);
        long userId = this.getUserId();
        Date sysDate = TimeServiceHelper.now();
        // Holds every number already used in the current model. getNewNumber adds each new number
        // to it, so two copies made in one batch never get the same number.
        Set<String> numbers = this.getAllNumbers(this.getModelId());
        // Distinct ids keep the same plan from being loaded and copied twice. The full plan entity
        // type is loaded, so the copy carries all fields.
        Object[] selectIds = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
        DynamicObject[] selectPlans = BusinessDataServiceHelper.load(selectIds, BusinessDataServiceHelper.newDynamicObject("eb_centralappplanentity").getDynamicObjectType());
        for (DynamicObject plan : selectPlans) {
            DynamicObject new_plan = BusinessDataServiceHelper.newDynamicObject("eb_centralappplanentity");
            DynamicObjectUtils.copy(plan, new_plan);
            String number = this.getNewNumber(plan.getString("number"), numbers);
            if (number.length() > 50) {
                this.getView().showTipNotification(ResManager.loadKDString("复制失败。复制后的方案编码长度不能大于50个字符。", "ApprovePlanListPlugin_31", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Every other copied field, such as name, classification and effect status, is kept;
            // only number, creator and create date are reset.
            new_plan.set("number", number);
            new_plan.set("creater", userId);
            new_plan.set("createdate", sysDate);
            copyPlans.add(new_plan);
        }
        SaveServiceHelper.save(copyPlans.toArray(new DynamicObject[0]));
        this.refreshBillList();
    }

    private String getNewNumber(String number, Set<String> numberSet) {

        // Appends "copy", then a counter that starts at 1 and grows only while the candidate is
        // taken. Example with number "P1": if "P1copy" is free, the result is "P1copy". If only
        // "P1copy" is taken, the result is "P1copy1". If "P1copy" and "P1copy1" are both taken,
        // the first pass skips appending 1 and the second appends 2, giving "P1copy2".
        StringBuilder temp = new StringBuilder(number);
        temp.append(COPY_BAK);
        int i = 1;
        while (numberSet.contains(temp.toString())) {
            String tmp = temp.toString();
            if (!numberSet.contains(tmp + i)) {
                temp.append(i);
            }
            i += 1;
        }
        String newNumber = temp.toString();
        // Registering the result makes the next copy in the same batch skip it.
        numberSet.add(newNumber);
        return newNumber;
    }

    private Set<String> getAllNumbers(Long model) {
        Set<String> numberSet = new HashSet<>(16);
        // Queries plan numbers filtered by model; an empty or null result gives an empty set.
        DynamicObjectCollection query = QueryServiceHelper.query(ENTITY_NAME, "number", new QFilter[]{new QFilter("model", "=", model)});
        if (query != null && query.size() != 0) {
            query.forEach(e -> numberSet.add(e.getString("number")));
            return numberSet;
        }
        return numberSet;
    }

    /**
     * Holds the model's show number from the last setFilter call, which also uses it as the list
     * filter value.
     */
    private String modelNumber = "";

    private String getModelNumber() {
        // Returns the model's shownumber when the field holds a model object, and an empty string
        // otherwise.
        Object model = this.getModel().getValue("model");
        if (model instanceof DynamicObject) {
            DynamicObject modelObj = (DynamicObject) model;
            return modelObj.getString("shownumber");
        }
        return "";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Rewrites any list filter on "modelid.id" to "model.id", the property name the plan
        // entity uses.
        e.getQFilters().forEach(customQFilter -> {
            String property = customQFilter.getProperty();
            if (StringUtils.equals("modelid.id", property)) {
                customQFilter.__setProperty("model.id");
            }
        });
        this.modelNumber = this.getModelNumber();
        // Limits the list to plans of the model currently in the model field.
        e.getCustomQFilters().add(new QFilter("model.shownumber", "=", modelNumber));

        TreeNode rootNode = this.getRootNode();
        TreeNode focusNode = this.getFocusNode();
        // The root shows every plan of the model. Any other focused node restricts the list to
        // plans filed in that classification or in any of its descendants.
        if (focusNode != null && !StringUtils.equals(rootNode.getId(), focusNode.getId())) {
            List<Long> focusNodeAllChildrenIds = this.getFocusNodeAllChildrenIds();
            e.getCustomQFilters().add(new QFilter("approveclassify", "in", focusNodeAllChildrenIds));
        }
    }

    private List<Long> getFocusNodeAllChildrenIds() {
        // Starts with the focused id, then walks that classification's children recursively, so
        // the focused id is added a second time by getAllChildrenIds. Duplicates do not change an
        // "in" filter or a delete by id. If the focused id matches no loaded classification, the
        // list holds that id alone. Example: focus 1 with child 2 and grandchild 5 gives [1, 1, 2,
        // 5].
        List<Long> result = new ArrayList<>(16);
        TreeNode focusNode = this.getFocusNode();
        if (focusNode == null) {
            return result;
        }
        result.add(IDUtils.toLong(focusNode.getId()));
        List<ApprovePlanClassifyEntity> planClassifyList = this.getPlanClassifyList();
        for (ApprovePlanClassifyEntity approvePlanClassifyEntity : planClassifyList) {
            if (IDUtils.toLong(focusNode.getId()).equals(approvePlanClassifyEntity.getId())) {
                this.getAllChildrenIds(result, approvePlanClassifyEntity);
                break;
            }
        }
        return result;
    }

    /**
     * 获取所有的孩子节点id
     *
     * @param childIds                孩子节点id
     * @param approvePlanClassifyEntity 节点实体
     */
    private void getAllChildrenIds(List<Long> childIds, ApprovePlanClassifyEntity approvePlanClassifyEntity) {
        // Pre-order: adds the entity's id, then recurses into each child linked by
        // getPlanClassifyList.
        if (approvePlanClassifyEntity == null) {
            return;
        }
        childIds.add(approvePlanClassifyEntity.getId());
        List<ApprovePlanClassifyEntity> children = approvePlanClassifyEntity.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (ApprovePlanClassifyEntity child : children) {
            this.getAllChildrenIds(childIds, child);
        }
    }

    /**
     * 使用自定义数据提供者，补充集中审场景和审批人信息
     *
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Each page of rows then gets its explain and bapprela columns computed in
        // MyListDataProvider.
        args.setListDataProvider(new MyListDataProvider());
    }

    /**
     * Static nested class, so it uses no plugin state; it post-processes only the rows of the
     * requested page.
     */
    static class MyListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The base provider's page already reflects setFilter. Only these row ids are reloaded
            // in full, from the cache, to reach their entry collections.
            DynamicObjectCollection rows = super.getData(start, limit);

            List<Long> ids = new ArrayList<>(16);

            for (DynamicObject row : rows) {
                ids.add(row.getLong("id"));
            }

            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(), ENTITY_NAME);

            for (DynamicObject row : rows) {
                long id = row.getLong("id");
                DynamicObject scheme = dynamicObjectMap.get(id);


                DynamicObjectCollection centralizedentryentity = scheme.getDynamicObjectCollection("centralizedentryentity");

                List<String> names = new ArrayList<>(16);
                Set<String> userNames = new HashSet<>(16);

                // For each related central-approval scenario, its name joins the explain list and
                // its checkers come from the first row of its entryentity2 only. A scenario with
                // an empty name is skipped entirely, checkers included.
                for (DynamicObject dynamicObject : centralizedentryentity) {
                    DynamicObject centralizedscheme = dynamicObject.getDynamicObject("centralizedscheme");
                    DynamicObjectCollection entryentity2 = centralizedscheme.getDynamicObjectCollection("entryentity2");

                    // 集中审场景构建
                    String name = centralizedscheme.getString("name");
                    if (StringUtils.isEmpty(name)) {
                        continue;
                    }
                    names.add(name);


                    // 集中审场景审批关系构建
                    if (CollectionUtils.isEmpty(entryentity2)) {
                        continue;
                    }
                    DynamicObjectCollection collection = entryentity2.get(0).getDynamicObjectCollection("checker");
                    if (collection == null) {
                        continue;
                    }
                    for (DynamicObject checker : collection) {
                        // Checker names go into a set, so duplicates collapse and their order in
                        // the joined text is not fixed.
                        if (!StringUtils.isEmpty(checker.get("fbasedataid.name").toString())) {
                            userNames.add(checker.get("fbasedataid.name").toString());
                        }
                    }


                }

                // 审批关系构建
                DynamicObjectCollection auditorentryentity = scheme.getDynamicObjectCollection("auditorentryentity");

                // Each non-empty auditorrange value of the plan is added to the same name set as
                // the checkers.
                for (DynamicObject dynamicObject : auditorentryentity) {
                    String auditorrange = dynamicObject.getString("auditorrange");
                    if (StringUtils.isEmpty(auditorrange)) {
                        continue;
                    }
                    userNames.add(auditorrange);
                }
                // Both columns are reset to empty first, so a row with nothing to show never keeps
                // an earlier value; otherwise the values are joined with ";". Example: scenarios
                // "S1" and "S2" give explain "S1;S2".
                row.set("explain", "");
                if (CollectionUtils.isNotEmpty(names)) {
                    row.set("explain", String.join(";", names));
                }

                row.set("bapprela", "");
                if (CollectionUtils.isNotEmpty(userNames)) {
                    String join = String.join(";", userNames);

                    row.set("bapprela", join);
                }
            }
            return rows;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (StringUtils.equals(name, "model")) {
            // Only the first change in the change set is read. A cleared model raises a business
            // exception. Otherwise the new id replaces the cached "modelId", the choice is saved
            // for the user, and the tree and list are rebuilt for that model.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                throw new KDBizException(ResManager.loadKDString("体系不能为空。", "ApprovePlanListPlugin_36", "epm-eb-formplugin", new Object[0]));
            }
            this.getPageCache().put("modelId", newValue.getString("id"));
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), this.getModelId());
            this.refreshPage();
        }
    }

    /**
     * 获取模型ID
     *
     * @return 模型ID
     */
    @Override
    public Long getModelId() {
        // The page cache wins. On a miss, the model comes from the user's stored selection via
        // UserSelectUtil; a null id raises a business exception, and a found id is cached so later
        // calls skip the lookup. Every model-filtered query in this class goes through here.
        String modelIdCache = this.getPageCache().get("modelId");
        if (StringUtils.isEmpty(modelIdCache)) {
            Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
            if (IDUtils.isNull(modelId)) {
                throw new KDBizException(ResManager.loadKDString("请选择预算体系。", "ApproveRelatFormPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            this.getPageCache().put("modelId", modelId.toString());
            return modelId;

        } else {
            return IDUtils.toLong(modelIdCache);
        }
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<Long> selectMainOrgIds = args.getSearchClickEvent().getSelectMainOrgIds();
        // The first selected main org id becomes the cached model id, or 0 when none is selected.
        // This changes what getModelId returns for the tree, the search and the deletes.
        this.getPageCache().put("modelId", String.valueOf(selectMainOrgIds.size() > 0 ? selectMainOrgIds.get(0) : Long.valueOf(0L)));
        List<String> selectFields = args.getFilterParameter().getSelectFields();
        // permmodelId is written only when the first select field is "model.id", and is set to an
        // empty string when nothing is selected.
        if (selectFields != null && selectFields.size() > 0 && selectFields.get(0).equals("model.id")) {
            this.getPageCache().put("permmodelId", selectMainOrgIds.size() > 0 ? selectMainOrgIds.get(0).toString() : "");
        }

        // The user's stored choice is updated only when exactly one id is selected.
        if (selectMainOrgIds.size() == 1)
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), selectMainOrgIds.get(0));

    }

    /**
     * The empty body does not call the parent, so the parent's filter-container setup is skipped.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Branches on the operation key; keys not listed here pass through unchanged.
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        if (type.equals("new")) {
            // A new plan needs a model and a focused classification other than the root. The
            // checks do not return early, so two tips can appear together. Once allowed,
            // beforeShowBill passes the focused id to the plan form.
            if (this.getModel().getValue("model") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AnalyzeListSet_34", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            }
            TreeNode focusNode = this.getFocusNode();
            TreeNode root = this.getRootNode();
            if (focusNode == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个审批分类节点。", "ApprovePlanListPlugin_45", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            } else if (StringUtils.equals(focusNode.getId(), root.getId())) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许在审批分类根节点上新增审批方案。", "ApprovePlanListPlugin_44", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            }
        } else if (StringUtils.equals("btn_addnew", type)) {
            // btn_addnew and btn_modify open the classification dialogs without cancelling the
            // operation.
            this.openAddApproveClassifyDialog();
        } else if (StringUtils.equals("btn_modify", type)) {
            this.openModifyApproveClassifyDialog();
        } else if (StringUtils.equals("searchbefore", type)) {
            // searchbefore steps to the previous match and searchnext to the next, using the
            // current text in the search box.
            Search search = this.getSearchAp();
            String searchKey = search.getSearchKey();
            this.searchClassifyTree(searchKey, false);
        } else if (StringUtils.equals("searchnext", type)) {
            Search search = this.getSearchAp();
            String searchKey = search.getSearchKey();
            this.searchClassifyTree(searchKey, true);
        } else if (StringUtils.equals("refresh", type)) {
            // The refresh and btn_delete operations are cancelled; the btn_delete control's click
            // is handled in click.
            e.setCancel(true);
        } else if (StringUtils.equals("btn_delete", type)) {
            e.setCancel(true);
        } else if (StringUtils.equals("delete", type)) {
            // Deleting list rows is blocked when any selected plan is enabled, and the tip names
            // all of them. With no selection, the id set is empty.
            ListSelectedRowCollection selectedRowData = this.getSelectedRowData();
            Set<Long> ids = new HashSet<>(16);
            if (CollectionUtils.isNotEmpty(selectedRowData)) {
                Object primaryKeyValue;
                for (ListSelectedRow selectedRowDatum : selectedRowData) {
                    primaryKeyValue = selectedRowDatum.getPrimaryKeyValue();
                    ids.add(IDUtils.toLong(primaryKeyValue));
                }
            }
            QFilter filter = new QFilter("id", "in", ids);
            DynamicObject[] load = BusinessDataServiceHelper.load("eb_centralappplanentity", "effectstatus,name", filter.toArray());
            List<String> enablePlanNames = new ArrayList<>(16);
            for (DynamicObject value : load) {
                String effectstatus = value.getString("effectstatus");
                if (StringUtils.equals("true", effectstatus)) {
                    enablePlanNames.add(value.getString("name"));
                }
            }
            if (CollectionUtils.isNotEmpty(enablePlanNames)) {
                this.getView().showTipNotification(ResManager.loadResFormat("审批方案“%1”已启用，无法删除。", "ApprovePlanListPlugin_other_01", "epm-eb-formplugin", new Object[]{String.join(",", enablePlanNames)}));
                e.setCancel(true);
            }

        }
    }

    /**
     * 搜索分类树
     *
     * @param searchKey 输入字符
     * @param isNext    true 代表下一个， false代表上一个
     */
    private void searchClassifyTree(String searchKey, boolean isNext) {
        // Example: with matches [10, 20, 30] and 20 focused, next focuses 30 and previous focuses
        // 10. With 30 focused, next shows the last-node tip; with 10 focused, previous shows the
        // first-node tip. When no node is focused, or the focused node is not among the matches,
        // the first match is focused.
        List<String> searchResult = this.createSearchResult(searchKey);
        if (CollectionUtils.isEmpty(searchResult)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有匹配的审批分类。", "ApprovePlanListPlugin_37", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeNode focusNode = this.getFocusNode();
        TreeNode searchFocusNode = null;
        if (focusNode != null) {
            int index = 0;
            for (int i = 0; i < searchResult.size(); i++) {
                String nodeId = searchResult.get(i);
                if (StringUtils.equals(nodeId, focusNode.getId())) {
                    if (isNext) {
                        if (i == searchResult.size() - 1) {
                            this.getView().showTipNotification(ResManager.loadKDString("搜索已到达最后一个节点。", "ApprovePlanListPlugin_38", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        index = (i + 1);
                        if (index < searchResult.size()) {
                            searchFocusNode = this.getTreeNodeFromCache(searchResult.get(index));
                        } else {
                            searchFocusNode = this.getTreeNodeFromCache(searchResult.get(searchResult.size() - 1));
                        }
                        break;
                    } else {
                        if (i == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("搜索已到达第一个节点。", "ApprovePlanListPlugin_39", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        index = (i - 1);
                        if (index > 0) {
                            searchFocusNode = this.getTreeNodeFromCache(searchResult.get(index));
                        } else {
                            searchFocusNode = this.getTreeNodeFromCache(searchResult.get(0));
                        }
                    }
                    break;
                }
            }
        } else {
            searchFocusNode = this.getTreeNodeFromCache(searchResult.get(0));
        }
        // A match whose node is missing from the cache falls back to the first match.
        if (searchFocusNode == null) {
            this.focusSearchNode(searchResult.get(0));
        } else {
            this.focusSearchNode(searchFocusNode.getId());
        }
    }

    /**
     * 从缓存中获取节点
     *
     * @param nodeId 节点id
     * @return 节点
     */
    private TreeNode getTreeNodeFromCache(String nodeId) {
        // Returns null for ids not cached by the last tree rebuild; a returned node carries no
        // children, except the root.
        String nodeStr = this.getPageCache().get(nodeId);
        if (StringUtils.isEmpty(nodeStr)) {
            return null;
        }
        return SerializationUtils.fromJsonString(nodeStr, TreeNode.class);
    }

    /**
     * 编辑审批分类
     */
    private void openModifyApproveClassifyDialog() {
        // The root cannot be edited. The dialog receives the focused node, the model id, the
        // classification entity as JSON and isEdit set to true, and its close returns through the
        // same callback as the add dialog.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(EB_CENPLANCLASSIFYENTITY);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        TreeNode focusNode = this.getFocusNode();
        if (focusNode == null) {
            this.getView().showTipNotification(ResManager.loadResFormat("请选择要修改的审批分类节点。", "ApprovePlanListPlugin_other_02", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.equals(this.getRootNode().getId(), focusNode.getId())) {
            this.getView().showTipNotification(ResManager.loadResFormat("根节点不允许修改。", "ApprovePlanListPlugin_other_03", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Map<String, ApprovePlanClassifyEntity> approvePlanClassifyEntityMap = this.getApprovePlanClassifyEntityMap();
        // The entity comes from a fresh query by model, so it reflects the stored name, number and
        // parent.
        ApprovePlanClassifyEntity approvePlanClassifyEntity = approvePlanClassifyEntityMap.get(focusNode.getId());
        baseShowParameter.setCustomParam("focusNode", SerializationUtils.toJsonString(focusNode));
        baseShowParameter.setCustomParam("modelId", this.getModelId());
        baseShowParameter.setCustomParam("classifyEntity", SerializationUtils.toJsonString(approvePlanClassifyEntity));
        baseShowParameter.setCustomParam("isEdit", true);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, EB_CENPLANCLASSIFYENTITY));
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        // Refreshes the tree and the list after an operation keyed btn_delete.
        if (StringUtils.equals(type, "btn_delete")) {
            this.refreshPage();
        }
    }

    /**
     * 刷新页面: 左侧树和列表
     */
    private void refreshPage() {
        // initLeftTree must run first: it rebuilds the cache and resets focus to the root, which
        // the list's setFilter then reads.
        this.initLeftTree();
        this.refreshBillList();
    }

    /**
     * 删除分类下关联的审批方案
     */
    private void deleteApprovePlanByClassify() {
        // Covers the focused classification and every descendant; returns without action when the
        // list is empty.
        List<Long> classifyIds = this.getFocusNodeAllChildrenIds();
        if (CollectionUtils.isEmpty(classifyIds)) {
            return;
        }

        QFilter filter = new QFilter("model", "=", this.getModelId());
        filter.and("approveclassify", "in", classifyIds);
        // A second filter adds effectstatus = true to the same scope. Any match shows a tip and
        // throws, and confirmCallBack catches that and marks the rollback, so the delete with the
        // first filter runs only when no enabled plan remains in the whole subtree.
        QFilter filter11 = new QFilter("model", "=", this.getModelId());
        filter11.and("approveclassify", "in", classifyIds);
        filter11.and("effectstatus", "=", true);
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_centralappplanentity", "effectstatus", filter11.toArray());
        if (load != null && load.length > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该审批分类下存在已启用的审批方案，不允许删除。", "ApprovePlanListPlugin_other_04", "epm-eb-formplugin", new Object[0]));
            throw new KDBizException("exit valid scheme");
        }
        DeleteServiceHelper.delete("eb_centralappplanentity", filter.toArray());

    }

    /**
     * 删除聚焦节点及其孩子节点
     */
    private void deleteApproveClassifyByFocusNode() {
        // Recomputes the same subtree ids as deleteApprovePlanByClassify. The tree focus does not
        // change between the two calls, so both act on the same classifications.
        List<Long> focusNodeAllChildrenIds = this.getFocusNodeAllChildrenIds();
        List<Long> collect = focusNodeAllChildrenIds.stream().map(IDUtils::toLong).collect(Collectors.toList());
        this.deleteApproveClassify(this.getModelId(), collect);
    }

    /**
     * 删除审批分类
     *
     * @param modelId 模型ID
     * @param ids     删除的节点ID
     */
    private void deleteApproveClassify(Long modelId, List<Long> ids) {
        // Scoped to the given model as well as the ids.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "in", ids);
        DeleteServiceHelper.delete("eb_cenplanclassifyentity", filter.toArray());
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Passes the focused classification id to the plan form the list opens; nothing is set
        // when no node is focused.
        BillShowParameter parameter = e.getParameter();
        TreeNode focusNode = this.getFocusNode();
        if (focusNode != null) {
            parameter.setCustomParam("focusNodeId", focusNode.getId());
        }
    }

    /**
     * 打开添加审批分类弹框
     */
    private void openAddApproveClassifyDialog() {
        // Unlike edit, add accepts the root as the parent. The dialog gets the focused node as the
        // parent and the model id, and its close hands the new id to
        // handleAddApproveClassifyAction.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(EB_CENPLANCLASSIFYENTITY);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        TreeNode focusNode = this.getFocusNode();
        if (focusNode == null) {
            this.getView().showTipNotification(ResManager.loadResFormat("请选择要添加的审批分类的父节点。", "ApprovePlanListPlugin_41", "epm-eb-formplugin", new Object[0]));
            return;
        }
        baseShowParameter.setCustomParam("focusNode", SerializationUtils.toJsonString(focusNode));
        baseShowParameter.setCustomParam("modelId", this.getModelId());
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, EB_CENPLANCLASSIFYENTITY));
        this.getView().showForm(baseShowParameter);
    }
}
