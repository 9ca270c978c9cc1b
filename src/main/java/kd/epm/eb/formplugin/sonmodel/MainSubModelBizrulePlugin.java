/*
 * Backs a list of business rule sets for one model, with a left tree of template catalogs and
 * templates that narrows the list. initLeftTemplateTree builds the tree from catalog and template
 * queries and stores it as JSON in the page cache under "lefttree". It also stores the focused
 * node under "clickNodeCache", and treeNodeClick overwrites that entry. setFilter reads the cached
 * node to limit the list to rule sets linked to templates in its subtree. The inner
 * ListDataProvider reads the rows and drops those whose dataset is outside the allowed business
 * models, then caches the remaining count for getRealCount. Clicking a rule number opens the rule
 * editor in a new tab.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelThread;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 主子模型的业务规则表插件
 **/
public class MainSubModelBizrulePlugin extends MainSubAbstractListPlugin implements TreeNodeClickListener, EBPermission, CreateListDataProviderListener {

    private static final Log log = LogFactory.getLog(MainSubModelBizrulePlugin.class);
    private static final String BILLLISTKEY = "billlistap";
    private static final String TREE_VIEW_AP = "treeviewap";
    protected static final String MODEL_KEY = "model";

    /**
     * Page-cache key for the serialized left tree root; written by putLeftRootToCache and read by
     * treeNodeClick and getLeftTreeViewRootNode.
     */
    private static final String LEFT_TREE = "lefttree";


    /**
     * Registering as the create-list-data-provider listener makes the list call
     * createListDataProvider, which swaps in the filtering provider defined below.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(BILLLISTKEY);
        billList.addCreateListDataProviderListener(this);
    }

    /**
     * Tree clicks go to treeNodeClick, and hyperlink clicks on list cells go to
     * billListHyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView leftTree = this.getControl(TREE_VIEW_AP);
        leftTree.addTreeNodeClickListener(this);

        BillList billList = this.getControl(BILLLISTKEY);
        billList.addHyperClickListener(this);
    }

    @Override
    protected TreeView getLeftTreeView() {
        return this.getControl(TREE_VIEW_AP);
    }

    /**
     * Every query is limited to the current model. When a clicked node is cached and is not a root
     * (parent id neither empty nor "0"), the query is also limited to rule-set ids linked to the
     * templates under that node. For example, templates 101 and 102 mapping to rule sets [5,6] and
     * [7] give the filter id in [5,6,7]. Clicking the root adds no id filter.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //增加模型查询条件
        final Long modelId = getModelId();
        e.getQFilters().add(new QFilter(MODEL_KEY, "=", modelId));
        //增加树形的值过滤
        final TreeNode currentNode = getClickNodeFromCache();
        if (currentNode != null) {
            log.info("currentNode:" + SerializationUtils.toJsonString(currentNode));
            String id = currentNode.getParentid();
            if (!"0".equals(id) && StringUtils.isNotEmpty(id)) {

                List<Long> bizrulesetIds = new ArrayList<>(16);
                Set<String> templateIds = new LinkedHashSet<>();
                getAllChildrenIds(templateIds, currentNode);
                // Tree node ids are strings, so they are parsed to longs here; template ids come
                // from numeric entity ids.
                Set<Long> collect = templateIds.stream().mapToLong(Long::parseLong).boxed().collect(Collectors.toSet());
                ConcurrentHashMap<Long, List<Long>> tempRules = DataModelThread.getInstance().getBizByTemplate(collect, modelId);
                for (Map.Entry<Long, List<Long>> entry : tempRules.entrySet()) {
                    bizrulesetIds.addAll(entry.getValue());
                }
                e.getQFilters().add(new QFilter("id", "in", bizrulesetIds));
            }
            //如果是主模型，默认只能查询rulebatch为0的数值
            if (MainSubModelService.getInstance().isMainModel(this.getView())) {
                e.getQFilters().add(new QFilter("rulebatch", "=", 0L));
            }

        }

    }

    /**
     * Walks the subtree depth first and collects the ids of nodes whose data map has type "1", the
     * marker initLeftTemplateTree puts on template nodes. The starting node is included when it is
     * itself a template. Because ids is a set, a child seen both in the loop and in its own
     * recursive call is stored once.
     */
    private void getAllChildrenIds(Set<String> ids, TreeNode curNode) {
        if (curNode == null) {
            return;
        }

        //类型为1的是模板节点
        if (curNode.getData() != null) {
            Map<String, String> data = (Map<String, String>) curNode.getData();
            String type = data.get("type");
            if ("1".equals(type)) {
                ids.add(curNode.getId());
            }


        }
        List<TreeNode> children = curNode.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }

        for (TreeNode child : children) {
            if (child.getData() != null) {
                Map<String, String> data = (Map<String, String>) child.getData();
                String type = data.get("type");
                if ("1".equals(type)) {
                    ids.add(child.getId());
                }

            }

            getAllChildrenIds(ids, child);
        }


    }


    /**
     * Returns null when nothing has been cached yet or the entry is blank. setFilter then skips
     * the tree-based filtering.
     */
    private TreeNode getClickNodeFromCache() {
        String treeNode = this.getPageCache().get("clickNodeCache");
        return org.apache.commons.lang.StringUtils.isBlank(treeNode) ? null :
                (TreeNode) SerializationUtils.fromJsonString(treeNode, TreeNode.class);
    }

    private void putClickNodeToCache(TreeNode clickNode) {
        this.getPageCache().put("clickNodeCache", SerializationUtils.toJsonString(clickNode));
    }

    /**
     * Looks up the clicked id in the cached root and caches that node, then reloads the list so
     * setFilter picks up the new node.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String id = evt.getNodeId().toString();
        final TreeNode root = getLeftRootFromCache();
        if (root != null) {
            putClickNodeToCache(root.getTreeNode(id, 20));
        }
        initBillList();
    }

    private TreeNode getLeftRootFromCache() {
        return (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(LEFT_TREE), TreeNode.class);
    }

    /**
     * Unless the form was opened for sub-model sync, a missing model id stops setup with a tip,
     * and the tree and list are never built.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final Long modelId = getModelId();

        //关联子模型同步时允许没有模型
        if (!IDUtils.isNotNull(getModelId()) && !isSubModelSync()) {
            this.getView().showTipNotification(ResManager.loadKDString("请新增体系。",
                    "MainSubModelBizrulePlugin_0",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Puts the model on the form so getCurModelId can read it back, and caches the id under
        // KEY_MODEL_ID.
        this.getModel().setValue(MODEL_KEY, modelId);
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        pageRefresh();
        setMainSubModelSyncVisible();
    }



    private void setMainSubModelSyncVisible() {
        this.getView().setVisible(isSubModelSync(), new String[]{"syncdate", "syncstatus"});
    }

    /**
     * Only a Boolean custom parameter counts. A missing value, or any other type such as the
     * string "true", gives false.
     */
    private boolean isSubModelSync() {
        Object isSync = this.getView().getFormShowParameter().getCustomParam("isSync");
        if (isSync instanceof Boolean) {
            return (boolean) isSync;
        }
        return false;
    }

    /**
     * The tree is built first because it caches the focused node, which setFilter reads when
     * initBillList loads the list.
     */
    private void pageRefresh() {
        initLeftTemplateTree();
        initBillList();
    }


    public Long getModelId() {
        return MainSubModelService.getInstance().getSourceModelId(this.getView());
    }

    /**
     * 初始化左侧模板分类树
     */
    private void initLeftTemplateTree() {
        // Catalogs of the model are read in sequence order and keyed by id in a LinkedHashMap, so
        // the later assembly follows that order. Catalog nodes get type "0".
        QFilter qFilter = new QFilter("model", "=", getModelId());
        //查询所有的目录
        Set<Long> catalogIds = new HashSet<>(16);
        Map<Long, TreeNode> catalogMap = new LinkedHashMap<>(16);
        TreeNode rootNode = null;
        String orderBys = "sequence";
        DynamicObjectCollection templateCatalogCollection = QueryServiceHelper.query("eb_templatecatalog", "id, name, parent", qFilter.toArray(), orderBys);
        for (DynamicObject dynamicObject : templateCatalogCollection) {
            catalogIds.add(dynamicObject.getLong("id"));
            String parent = dynamicObject.getString("parent");
            TreeNode catalogTreeNode = catalogMap.computeIfAbsent(dynamicObject.getLong("id"), t -> new TreeNode());
            catalogTreeNode.setId(dynamicObject.getString("id"));
            catalogTreeNode.setText(dynamicObject.getString("name"));
            catalogTreeNode.setParentid(parent);
            // Marks a catalog with no parent (empty or "0") as the root. If there are several, the
            // last one read wins.
            if (StringUtils.isEmpty(parent) || "0".equals(parent)) {
                rootNode = catalogTreeNode;
            }
            Map<String, String> nodeData = new LinkedHashMap<>(16);
            nodeData.put("type", "0");
            catalogTreeNode.setData(nodeData);
        }


        // The model filter is extended with a business-model condition taken from the "bizmodel"
        // parameter, so templates must match both.
        qFilter.and("dataset.businessmodel", "in", getBizModels());
        //查询所有模板
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "templatecatalog, id, number, name", qFilter.toArray());
        Map<Long, List<TreeNode>> templateMap = new LinkedHashMap<>(16);
        for (DynamicObject dynamicObject : query) {
            long templatecatalog = dynamicObject.getLong("templatecatalog");
            // Templates whose catalog was not returned for this model are skipped, so every
            // template node has a catalog to attach to.
            if (!catalogIds.contains(templatecatalog)) {
                continue;
            }
            List<TreeNode> templateNodes = templateMap.computeIfAbsent(dynamicObject.getLong("templatecatalog"), t -> new ArrayList<>(16));
            TreeNode template = new TreeNode();
            template.setId(dynamicObject.getString("id"));
            template.setText(dynamicObject.getString("name"));
            template.setParentid(templatecatalog + "");
            Map<String, String> nodeData = new LinkedHashMap<>(16);
            nodeData.put("type", "1");
            template.setData(nodeData);
            templateNodes.add(template);
        }


        // When no catalog is a root, a placeholder root labelled with the template-category text
        // is created. This guarantees rootNode is non-null in the assembly loop below.
        if (rootNode == null) {
            rootNode = new TreeNode("","0",
                    ResManager.loadKDString("模板分类", "",
                            "epm-eb-formplugin",  new Object[0]));
        }
        //组装树

        List<TreeNode> treeNodesInRoot = new ArrayList<>(16);
        // Each catalog is attached to its parent catalog when that parent exists. Root-level
        // catalogs replace rootNode, and catalogs whose parent is missing go under the root. For
        // example, with A (parent 0), B (parent A) and C (parent 999, not loaded), A becomes the
        // root and both B and C go under A. A's own templates are held in treeNodesInRoot and
        // added after the loop, so they follow B and C.
        for (Map.Entry<Long, TreeNode> entry : catalogMap.entrySet()) {
            Long key = entry.getKey();
            TreeNode value = entry.getValue();

            String parentid = value.getParentid();
            TreeNode treeNode = catalogMap.get(IDUtils.toLong(parentid));
            if (treeNode == null) {
                if (StringUtils.isEmpty(parentid) || "0".equals(parentid)) {
                    rootNode = value;
                } else {
                    rootNode.addChild(value);
                }
            } else {
                treeNode.addChild(value);
            }
            List<TreeNode> treeNodes = templateMap.get(key);
            if (StringUtils.isEmpty(parentid) || "0".equals(parentid)) {
                if (CollectionUtils.isNotEmpty(treeNodes)) {
                    treeNodesInRoot.addAll(treeNodes);

                }

            } else {
                if (CollectionUtils.isNotEmpty(treeNodes)) {
                    value.addChildren(treeNodes);
                }

            }

        }

        if (CollectionUtils.isNotEmpty(treeNodesInRoot)) {
            rootNode.addChildren(treeNodesInRoot);
        }

        TreeView treeLeft = this.getView().getControl(TREE_VIEW_AP);
        // An empty model field on the form clears the tree and the cached click, even though the
        // queries above have already run.
        if (Objects.equal(0L, getCurModelId())) {
            treeLeft.deleteAllNodes();
            this.getPageCache().remove("clickNodeCache");
            return;
        }
        treeLeft.deleteAllNodes();
        // Clearing the parent id makes the control treat this node as a top-level node.
        rootNode.setParentid("");
        treeLeft.addNode(rootNode);
        treeLeft.updateNode(rootNode);
        spreadAllNode(rootNode);
        putLeftRootToCache(rootNode);
        // The first child is focused and cached as the clicked node, so the first list load is
        // filtered to that child's subtree.
        if (CollectionUtils.isNotEmpty(rootNode.getChildren())) {
            treeLeft.focusNode(rootNode.getChildren().get(0));
            putClickNodeToCache(rootNode.getChildren().get(0));
        }


    }

    /**
     * Builds a business model / dataset tree with generateTree and tries to keep the previous
     * selection by looking up the cached node's id. With no cached node it falls back to the first
     * child, or to the root when there are no children. If the old id is not found, the cached
     * click is removed.
     */
    private void initLeftTree() {
        TreeView treeLeft = this.getView().getControl(TREE_VIEW_AP);
        if (Objects.equal(0L, getCurModelId())) {
            treeLeft.deleteAllNodes();
            this.getPageCache().remove("clickNodeCache");
            return;
        }
        TreeNode leftNode = generateTree();
        treeLeft.deleteAllNodes();
        treeLeft.updateNode(leftNode);
        treeLeft.addNode(leftNode);
        spreadAllNode(leftNode);
        putLeftRootToCache(leftNode);
        TreeNode lastNode = getClickNodeFromCache();
        if (lastNode != null) {
            lastNode = leftNode.getTreeNode(lastNode.getId(), 20);
        } else if (leftNode.getChildren() != null && !leftNode.getChildren().isEmpty()) {
            lastNode = leftNode.getChildren().get(0);
        } else {
            lastNode = leftNode;
        }
        if (lastNode!=null) {
            treeLeft.focusNode(lastNode);
            putClickNodeToCache(lastNode);
        }else {
            this.getPageCache().remove("clickNodeCache");
        }
    }


    /**
     * Returns 0 when the form has no model value; callers compare against 0L to detect an empty
     * model.
     */
    private Long getCurModelId() {
        DynamicObject curModel = (DynamicObject) this.getModel().getValue("model");
        if (curModel == null) {
            return 0L;
        }
        return curModel.getLong("id");
    }

    /**
     * 树全部展开
     *
     * @param treenode
     */
    private void spreadAllNode(TreeNode treenode) {
        if (null == treenode) {
            return;
        }
        treenode.setIsOpened(true);
        if (null != treenode.getChildren()) {
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode t : nodes) {
                spreadAllNode(t);
            }
        }
    }

    private void putLeftRootToCache(TreeNode rootleft) {
        this.getPageCache().put(LEFT_TREE, SerializationUtils.toJsonString(rootleft));
    }

    /**
     * Unchecked read of the "bizmodel" custom parameter; it may be null when the form was opened
     * without it.
     */
    private List<Long> getBizModels() {
        return (List<Long>) this.getView().getFormShowParameter().getCustomParam("bizmodel");
    }

    /**
     * 生成树
     */
    private TreeNode generateTree() {
        QFilter qFilter = new QFilter(MODEL_KEY, "=", getModelId());
        @SuppressWarnings("unchecked")
        List<Long> bizmodel = (List<Long>) this.getView().getFormShowParameter().getCustomParam("bizmodel");
        if (bizmodel != null && bizmodel.size() > 0)
            qFilter.and(new QFilter("id", "in", bizmodel));

        DynamicObjectCollection businessModels = QueryServiceHelper.query(
                "eb_businessmodel"
                , "id,name", qFilter.toArray(), "number,createdate");

        // 生成第一层业务模型节点
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setParentid("");

        List<TreeNode> level2Nodes = new ArrayList<>(16);
        List<Long> businessId = new ArrayList<>(businessModels.size());
        for (DynamicObject businessModel : businessModels) {
            businessId.add(businessModel.getLong("id"));
            TreeNode node = new TreeNode();
            String nodeText = businessModel.getString("name");

            node.setId(businessModel.getString("id"));
            node.setText(nodeText);
            node.setParentid("0");

            level2Nodes.add(node);
        }
        root.setChildren(level2Nodes);


        // 生成  第三层业务数据集级别
        Map<String, List<DynamicObject>> levelNode3 = new HashMap<>(16);
        QFilter qFilter1 = new QFilter(MODEL_KEY, "=", getModelId());
        qFilter1.and(new QFilter("businessmodel", "in", businessId));

        DynamicObjectCollection dataSet = QueryServiceHelper.query(
                "eb_dataset", "id,name,businessmodel", qFilter1.toArray());

        for (DynamicObject dynamicObject : dataSet) {
            String businessmodel = String.valueOf(dynamicObject.getLong("businessmodel"));
            List<DynamicObject> buss = levelNode3.get(businessmodel);
            if (buss == null) {
                buss = new ArrayList<>(16);
                buss.add(dynamicObject);
                levelNode3.put(businessmodel, buss);
            } else {
                buss.add(dynamicObject);
                levelNode3.put(businessmodel, buss);
            }
        }

        for (TreeNode nonRootNode : level2Nodes) {
            TreeNode node = null;
            String id = nonRootNode.getId();

            List<DynamicObject> objectList = levelNode3.get(id);
            if (objectList == null) continue;
            List<TreeNode> nodes = new ArrayList<>(16);
            for (DynamicObject object : objectList) {
                node = new TreeNode();
                node.setId(String.valueOf(object.getLong("id")));
                node.setText(object.getString("name"));
                node.setParentid(id);
                nodes.add(node);
            }
            nonRootNode.setChildren(nodes);
        }
        return root;
    }


    /**
     * Returns an empty string when the parameter is missing. The provider treats a blank value as
     * not being in sync mode.
     */
    private String getSubModelNumber() {
        Object subModelNumber = this.getView().getFormShowParameter().getCustomParam("subModelNumber");
        if (subModelNumber == null) {
            return "";
        } else {
            return subModelNumber.toString();
        }
    }

    /**
     * Collects the ids of every dataset under the allowed business models; the provider uses this
     * set to drop rows. In sync mode the sub-model number is also passed so that sync details are
     * rendered.
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        List<Long> bizModels = getBizModels();
        QFilter qFilter = new QFilter("businessmodel", "in", bizModels);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dataset", "id", qFilter.toArray());
        Set<Long> datasetIds = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject dynamicObject : query) {
                datasetIds.add(dynamicObject.getLong("id"));
            }
        }


        if (!isSubModelSync()) {
            args.setListDataProvider(new MainSubModelBizRuleCreateListDataProvider(datasetIds));
        } else {
            args.setListDataProvider(new MainSubModelBizRuleCreateListDataProvider(getSubModelNumber(), datasetIds));
        }
    }


    /**
     * 单据列表的自定义查询操作
     */
    class MainSubModelBizRuleCreateListDataProvider extends ListDataProvider {

        /**
         * Stays null when the single-argument constructor is used, which switches off the
         * sync-specific paths in getData.
         */
        private String subModelNumber;

        //允许看到的数据集
        private final Set<Long> dataSetIds;

        public MainSubModelBizRuleCreateListDataProvider(String subModelNumber, Set<Long> dataSetIds) {
            this.subModelNumber = subModelNumber;
            this.dataSetIds = dataSetIds;
        }

        public MainSubModelBizRuleCreateListDataProvider(Set<Long> dataSetIds) {
            this.dataSetIds = dataSetIds;
        }

        /**
         * Splits the filters into template-property filters (userFilter) and the rest
         * (baseFilter). The limit argument is not used: the first read asks for up to 10000 rows
         * from start. When a template filter exists, the rows are read again from row 0, using the
         * parent class's count, not this class's override.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            //过滤后查询

            List<QFilter> qFilters = this.getQFilters();
            List<QFilter> baseFilter = new ArrayList<>(qFilters.size());
            List<QFilter> userFilter = new ArrayList<>(10);
            for (QFilter qFilter : qFilters) {
                String property = qFilter.getProperty();
                if (MainSubListDataFilterUtil.templateProperties.contains(property)) {
                    userFilter.add(qFilter);
                } else {
                    baseFilter.add(qFilter);
                }
            }



            //查询全量数据
            DynamicObjectCollection allRows = super.getData(start, 10000);

            // In sync mode the provider keeps only the base filters; otherwise it keeps all of
            // them. The query builder gets the base filters in both cases.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(subModelNumber)) {
                setQFilters(baseFilter);
            } else {
                setQFilters(qFilters);
            }

            QueryBuilder queryBuilder = this.getQueryBuilder();
            queryBuilder.setFilters(baseFilter.toArray(new QFilter[0]));
            this.setQueryBuilder(queryBuilder);

            if (CollectionUtils.isNotEmpty(userFilter)) {
                // When a template filter was found, the list is read again from row 0 under the
                // base filters only, with the database count as the limit.
                allRows = super.getData(0, super.getRealCount());
            }


            // The id/index cache is refreshed even when no rows came back, before returning null.
            if (allRows == null) {
                getMainSubModelCacheHelper().cacheBillListIdAndIndexMap(allRows);
                return null;
            }
            getMainSubModelCacheHelper().cacheBillListIdAndIndexMap(allRows);

            if (StringUtils.isNotEmpty(subModelNumber)) {
                new BgmdMainSubModelSyncService().renderSyncInfoToBillList(allRows, subModelNumber, "eb_bizruleset", userFilter);

            }
            // Selection state is restored against the unfiltered rows using the original start
            // offset.
            setUserSelect(allRows, start);

            // A row with a non-empty bizmodels value is dropped when that value, as a long, is not
            // an allowed dataset id, unless its syncstatus is "2". For example, with allowed
            // {10,11}: "12" with status "1" is removed, "12" with status "2" is kept, and an empty
            // value is kept. periodoffset is blanked on every row visited.
            Iterator<DynamicObject> iterator = allRows.iterator();
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                String bizmodels = next.getString("bizmodels");
                if (StringUtils.isNotEmpty(bizmodels)) {
                    if (!dataSetIds.contains(IDUtils.toLong(bizmodels)) && !"2".equals(next.getString("syncstatus"))) {
                        iterator.remove();
                    }
                }
                next.set("periodoffset","");
            }
            // Both the query result count and the "realCount" cache entry are set to the number of
            // rows left after filtering, so paging reflects the dropped rows.
            getQueryResult().setDataCount(allRows.size());
            MainSubModelBizrulePlugin.this.getView().getPageCache().put("realCount", allRows.size() + "");

            return allRows;
        }


        /**
         * Prefers the count cached by the last getData. The parent's count is used only before any
         * data has been read.
         */
        @Override
        public int getRealCount() {
            String realCount = MainSubModelBizrulePlugin.this.getView().getPageCache().get("realCount");
            if (StringUtils.isNotEmpty(realCount)) {
                return Integer.parseInt(realCount);
            }
            return super.getRealCount();
        }
    }

    public void setUserSelect(DynamicObjectCollection data, int startIndex) {
        getMainSubModelCacheHelper().setUserSelect(data, getBillList(), getMainSubModelCacheHelper(), startIndex);
    }

    /**
     * Only clicks on "number" open a rule, but every hyperlink click is cancelled so the default
     * handling never runs. When the focused row is not in a non-empty selection, it is loaded and
     * added to a copy of the map. An empty selection leaves the map empty, which leads to the
     * refresh prompt.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        String fieldName = args.getFieldName();
        if("number".equals(fieldName)) {
            BillList list = getControl(BILLLISTKEY);
            Long focusRowPkId = (Long) list.getFocusRowPkId();
            Map<Long,DynamicObject> ruleMap = getSelectRuleIdAndName(list);
            if (focusRowPkId != null && !ruleMap.isEmpty() && !ruleMap.containsKey(focusRowPkId)) {
                ruleMap = new HashMap<>(ruleMap);
                for (DynamicObject focusRule : list.getModel().loadReferenceDataBatch(list.getEntityType(), new Object[]{focusRowPkId}).values()) {
                    ruleMap.put(focusRule.getLong("id"), focusRule);
                }
            }
            this.editBizRule(ruleMap, focusRowPkId);
        }

        args.setCancel(true);
    }

    /**
     * Returns an empty map when nothing is selected. Otherwise it loads the selected rows in one
     * batch and keys them by each loaded object's own id.
     */
    private Map<Long,DynamicObject> getSelectRuleIdAndName(BillList list) {
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if(CollectionUtils.isEmpty(selectedRows)) {
            return Collections.emptyMap();
        }
        Map<Long,DynamicObject> ruleMap = new HashMap<>(16);

        Object[] idObjectArray = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        Map<Object, DynamicObject> objectMap = list.getModel().loadReferenceDataBatch(list.getEntityType(), idObjectArray);
        for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            ruleMap.put(value.getLong("id"),value);
        }
        return ruleMap;
    }


    /**
     * With no usable id (null or 0), the first key of the map is opened; the HashMap gives no
     * particular order. A rule whose syncstatus is "2" is refused with a tip, and the editor is
     * not opened.
     */
    private void editBizRule(Map<Long,DynamicObject> ruleMap, Long ruleId) {
        if(ruleMap.size() == 0){
            getView().showConfirm(ResManager.loadKDString("数据在依赖计算中已更新，请重新刷新界面。", "BizRuleGroupListPlugin2_33", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OK, new ConfirmCallBackListener("refresh_comfirm", this));
        }else{
            if(ruleId == null || ruleId.longValue() == 0L){
                ruleId =  ruleMap.entrySet().iterator().next().getKey();
            }
            // If the focused row is not among the selected rows, the caller has loaded it into
            // the map.
            DynamicObject rule = ruleMap.get(ruleId);
            if(rule.getString("syncstatus").compareTo("2") == 0){
                getView().showTipNotification(ResManager.loadKDString("该数据主体系已删除，不允许打开。", "MainSubModelDataSetPlugin_2", "epm-eb-formplugin",  new Object[0]));
                return;
            }
            String rulename = rule.getString("name");
            this.editBizRule(ruleId, rulename);
        }
    }

    /**
     * Reads the rule's group and control-range ids with direct SQL; when no row is found, the user
     * is asked to refresh. The new page id is this page's id plus the group id when it is
     * non-zero, otherwise plus the rule id, so rules in the same group share a page id.
     */
    private void editBizRule(Long bizRuleId, String bizRuleName) {
        Map<String, Object> openParameter = new HashMap(16);
        openParameter.put("formId", "eb_rulemanage5");
        openParameter.put("pkid", String.valueOf(bizRuleId));
        openParameter.put("MODELID", this.getModelId());

        List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fid,fgroupid,fbizctrlrangeid from t_eb_bizruleset where fid = ?", ObjUtils.getObjectArray(bizRuleId));
        Long groupIdLong = null;
        Long bizCtrlRangeId = null;
        if (CollectionUtils.isNotEmpty(rowMapList)) {
            groupIdLong = ObjUtils.getLong(rowMapList.get(0).get("fgroupid"));
            bizCtrlRangeId = ObjUtils.getLong(rowMapList.get(0).get("fbizctrlrangeid"));
            String pageKeyString;
            if (groupIdLong != null && groupIdLong != 0L) {
                pageKeyString = this.getView().getPageId() + groupIdLong;
            } else {
                pageKeyString = this.getView().getPageId() + bizRuleId;
            }

            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            IFormView parentView = this.getView().getParentView();
            showParameter.setParentPageId(parentView == null ? "" : parentView.getPageId());
            showParameter.setPageId(pageKeyString);
            OpenRulePojo openRulePojo = new OpenRulePojo();
            openRulePojo.setModelIdLong(this.getModelId());
            openRulePojo.setRuleIdLongList(Lists.newArrayList(bizRuleId));
            // Checks through the ORM that the rule id still exists; any missing id raises a
            // business exception that names it.
            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field(new String[]{"fid", "fnumber"}).whereIn("fid", openRulePojo.getRuleIdLongList()).toRowList();
            Set<Long> existRuleIdLongSet = (Set)ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet());
            Collection subtractCollection = CollectionUtils.subtract(openRulePojo.getRuleIdLongList(), existRuleIdLongSet);
            if (CollectionUtils.isNotEmpty(subtractCollection)) {
                throw new KDBizException(ResManager.loadResFormat("业务规则“%1”不存在。", "RuleManagePlugin3_9", "epm-eb-formplugin", new Object[]{StrUtils.join(",", subtractCollection)}));
            } else {
                // Opens eb_rulemanage5 read-only in a new main tab. The rule parameters are passed
                // as JSON, with the control range id as bizModelId. The close callback is
                // registered under the key "eb_bizruleset".
                showParameter.setCustomParam(OpenRulePojo.class.getName(), JsonUtils.getJsonString(openRulePojo));
                showParameter.setCustomParam("RealParentPageId", this.getView().getPageId());
                showParameter.setCustomParam("!sign_main_sub_model","1");
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCaption(ResManager.loadResFormat("业务规则-%1", "BizRuleGroupListPlugin2_34", "epm-eb-formplugin", new Object[]{bizRuleName}));
                CloseCallBack closeCallBack = new CloseCallBack(this, "eb_bizruleset");
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setCustomParam("parentpageid", this.getView().getPageId());
                showParameter.setCustomParam("bizModelId", bizCtrlRangeId);
                this.getView().showForm(showParameter);
            }
        } else {
            this.getView().showConfirm(ResManager.loadKDString("数据在依赖计算中已更新，请重新刷新界面。", "BizRuleGroupListPlugin2_33", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OK, new ConfirmCallBackListener("refresh_comfirm", this));
        }
    }



    /**
     * Gives the base class the cached left tree root, or null when the tree has not been cached or
     * the entry is blank.
     */
    @Override
    protected TreeNode getLeftTreeViewRootNode() {
        String lefttreeStr = this.getPageCache().get(LEFT_TREE);
        if (org.apache.commons.lang3.StringUtils.isBlank(lefttreeStr)) {
            return null;
        }
        TreeNode treeNode = (TreeNode) SerializationUtils.fromJsonString(lefttreeStr, TreeNode.class);
        return treeNode;
    }
}
