/*
 * Lets a user edit aggoprt, accounttype, drcrdirect and description for the account members of one
 * dataset at a time, then save the edits in one batch. A left tree lists the model's datasets
 * under a generated root node. Clicking a dataset reloads the tree-entry grid with that dataset's
 * account members, limited by the user's member permissions. Edits are tracked as member-id sets
 * in the page cache; saving writes grid values back, bumps the dimension version and pushes the
 * parents of aggoprt-changed members to the cube. A search box and up/down buttons step through
 * matching members, inserting missing ancestor rows so the match can be shown and selected.
 */
package kd.epm.eb.formplugin.dataset;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.SearchHelper;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekMemberServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Page state lives in the page cache rather than in fields, because the plugin instance is not
 * kept between requests; the cache keys below tie the handlers together.
 */
public class AccountMemberBatchUpdatePlugin extends MainSubAbstractFormPlugin {

    /**
     * Page-cache key holding the id of the focused left-tree node; it is written on every tree
     * click and used by the search and save paths as the current dataset id.
     */
    private final static String FOCUSNODEID = "focusnodeid";

    /**
     * Page-cache key for the generated id of the synthetic root node that the dataset nodes hang
     * under.
     */
    private final static String HEADNODEID = "headnodeid";

    /**
     * Page-cache key that a search resets to an empty JSON set once the grid has been positioned.
     */
    private final static String allshowrowid = "allshowrowid";

    /**
     * Page-cache key for the JSON list of member ids matched by the last search, in match order;
     * up/down navigation indexes into it.
     */
    private final static String rowlist = "rowlist";

    /**
     * Page-cache key for the position, as a string, of the currently shown match within the
     * rowlist entry; starts at "0".
     */
    private final static String rowcount = "rowcount";

    /**
     * Member properties copied into each grid row when a dataset's accounts are loaded; the search
     * path adds "isleaf" to a copy of this list.
     */
    private static final String[] proArr = {"number", "shownumber", "name", "aggoprt", "storagetype",
            "accounttype", "drcrdirect", "description", "level"};

    /**
     * Page-cache key for the JSON set of ids of members whose accounttype, drcrdirect, description
     * or aggoprt was edited; batch save loads only these members.
     */
    private static final String CACHE_ACCOUNT_IDS = "CACHE_ACCOUNT_IDS";

    /**
     * Page-cache key for the JSON set of ids of members whose aggoprt was edited; after saving,
     * their parents are pushed to the cube.
     */
    private static final String CACHE_ACCOUNT_AGG_IDS = "CACHE_ACCOUNT_AGG_IDS";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit modelBaseData = (BasedataEdit) this.getView().getControl("model");
        modelBaseData.addBeforeF7SelectListener(this::registerListener);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("imageup", "imagedown");
        // tview and tree both resolve the same control key; the click listener captures tree to
        // read the new focus.
        TreeView tview = this.getControl("treeviewap");
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The clicked node id is cached before the grid is rebuilt so later handlers see
                // the new dataset even if the reload returns early.
                getPageCache().put(FOCUSNODEID, evt.getNodeId().toString());
                dealEntryLock();
                treeOnClick(tree);
            }

        });
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        treeEntry.addHyperClickListener(this);
        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {

            public void search(SearchEnterEvent event) {
                // With no selected row the search starts from row 0; the first row is still needed
                // to tell whether the grid has any accounts.
                int[] rows = treeEntry.getSelectRows();
                int selectRow = 0;
                if (rows.length > 0) {
                    selectRow = rows[0];
                }
                DynamicObject select = getModel().getEntryRowEntity("treeentryentity", selectRow);
                if (select == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请添加科目。", "AccountMemberBatchUpdatePlugin_0",
                                    "epm-eb-formplugin", new Object[0]));
                    return;
                }
                String selectPk = select.getString("id");
                if (event.getText() == null || "".equals(event.getText())) {
                    getView().showTipNotification(ResManager.loadKDString("请输入编码或名称，按回车键确认。",
                            "AccountMemberBatchUpdatePlugin_1", "epm-eb-formplugin", new Object[0]));
                } else {
                    // Matching is done on the trimmed, lower-cased text; the selected row and its
                    // member id let the search continue from the current position rather than from
                    // the top.
                    Search(event.getText().toLowerCase().trim(), selectRow, selectPk);
                }
            }

        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model comes from the custom parameter passed by the opening form; without it the
        // tree stays empty and only a tip is shown.
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
        if (IDUtils.isNotNull(modelId)) {
            getModel().setValue("model", modelId);
            getPageCache().put("model", modelId.toString());
            // modelChanged builds the dataset tree and, when a dataset exists, loads its accounts;
            // the lock is then applied to those loaded rows.
            modelChanged(modelId);
            dealEntryLock();
            getView().updateView("treeentryentity");
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "AccountMemberBatchUpdatePlugin_2", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Rebuilds the left tree for the current model and clears the cached model number and
     * dimension ids, so getAndCacheDimId queries the Account dimension again for the new model.
     */
    public void modelChanged(Long modelId) {
        initTree();
        getPageCache().put("model", modelId.toString());
        getPageCache().put("modelNum", null);
        getPageCache().put("KEY_DIM_ID", null);
        getPageCache().put("ACCOUNTDIM", null);
    }

    /**
     * Builds a single-level tree: a root with a freshly generated id and one child per dataset of
     * the model, ordered by catalog creation time, catalog number, dataset creation date and
     * number. When modelId is 0 nothing is built and no cache keys are written.
     */
    public void initTree() {
        long modelId = getModelId();
        String rootId = String.valueOf(GlobalIdUtil.genGlobalLongId());
        if (modelId != 0) {
            TreeNode root = new TreeNode();
            QFilter qb = new QFilter("model", "=", modelId);
            DynamicObjectCollection dataset = QueryServiceHelper.query("eb_dataset",
                    "id,number,name,catalog", new QFilter[] {qb}, "catalog.createtime, catalog.number, createdate, number");
            List<Map<String, String>> treeList = new ArrayList<>();
            if (!dataset.isEmpty()) {
                for (DynamicObject data : dataset) {
                    Map<String, String> memberMap1 = new HashMap<>();
                    memberMap1.put("id", data.getString("id"));
                    memberMap1.put("number", data.getString("number"));
                    memberMap1.put("name", data.getString("name"));
                    // Every dataset hangs directly under the generated root, so setEntryNode
                    // yields exactly one level of children.
                    memberMap1.put("parentid", rootId);
                    memberMap1.put("type", "dataset");
                    treeList.add(memberMap1);
                }
            }
            root.setId(rootId);
            root.setParentid("");
            root.setText(ResManager.loadKDString("数据集", "AccountMemberBatchUpdatePlugin_3",
                    "epm-eb-formplugin", new Object[0]));
            // The root carries "catalog" as its data, so clicking it never loads accounts; only
            // nodes tagged "dataset" do.
            root.setData("catalog");
            this.setEntryNode(root, treeList, rootId);
            spreadAllNode(root);
            // The whole tree is serialized to the page cache so getSelectedNode can later read a
            // node's type without querying again.
            getPageCache().put("treelist", SerializationUtils.serializeToBase64(root));
            getPageCache().put(HEADNODEID, rootId);
            TreeView tree = this.getControl("treeviewap");
            tree.deleteAllNodes();
            tree.addNode(root);
            getView().updateView("treeviewap");
            // When at least one dataset exists, the first one is focused and clicked so the grid
            // opens already filled; with no datasets the grid stays empty.
            if (root.getChildren() != null && root.getChildren().size() > 0
                    && root.getChildren().get(0) != null) {
                tree.focusNode(root.getChildren().get(0));
                tree.treeNodeClick(root.getId(), root.getChildren().get(0).getId());
                treeOnClick(tree);
            }
            // Focus is read back from the control, so it is the first dataset's id, or whatever
            // the control reports when there were no datasets.
            getPageCache().put(FOCUSNODEID, tree.getTreeState().getFocusNodeId());
        }
    }

    /**
     * tree展开所有节点
     * @param treenode
     */
    public static void spreadAllNode(TreeNode treenode) {
        if (treenode == null) {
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

    /**
     * Clears the grid and reloads accounts only when the focused node is a dataset; clicking the
     * root leaves an empty grid. Pending-edit caches are not touched here.
     */
    protected void treeOnClick(TreeView tree) {
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        String nodeId = tree.getTreeState().getFocusNodeId();
        if (nodeId == null) {
            return;
        }
        this.getModel().deleteEntryData("treeentryentity");
        // The node comes from the cached copy of the tree, so a node whose id is missing from that
        // copy yields null.
        TreeNode treeNode = this.getSelectedNode(nodeId);
        if ("dataset".equals(treeNode.getData())) {
            this.refreshAccountEntry(treeEntry, nodeId);
        }
        this.getPageCache().put(FOCUSNODEID, nodeId);
    }

    /**
     * Groups the flat node maps by their parentid, then builds the children of headId recursively
     * via createNode; returns the same root it was given.
     */
    private TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList,
            String headId) {
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>();
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (null == nodeList) {
                nodeList = new ArrayList<>();
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        return createNode(root, nodeMap, headId);
    }

    private TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap,
            String headId) {
        // Only maps whose parentid equals headId become children here; each child then recurses
        // with its own id as the next head, so deeper levels come from the same grouping.
        List<Map<String, String>> list = nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (null == children) {
                children = new ArrayList<>(16);
                root.setChildren(children);
            }
            for (Map<String, String> map : list) {
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                // Node text shows the name followed by the number in parentheses, e.g. name Budget
                // and number DS01 give "Budget(DS01)".
                entry.setText(map.get("name") + '(' + map.get("number") + ')');
                entry.setData(map.get("type"));
                String entryHeadId = map.get("id");
                createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }
        return root;
    }

    /**
     * 获取当前（选择）集合id
     */
    public String getCurrentNodeId() {
        TreeView treeView = this.getControl("treeviewap");
        return treeView.getTreeState().getFocusNodeId();
    }

    /**
     * Restores the left tree from the serialized copy written by initTree; fails with a business
     * exception when that copy is absent.
     */
    public TreeNode getCacheLefTreeRoot() {
        String rootStr = this.getPageCache().get("treelist");
        TreeNode root = null;
        if (rootStr == null) {
            throw new KDBizException(
                    ResManager.loadKDString("左树缓存获取失败。", "AccountMemberBatchUpdatePlugin_4",
                            "epm-eb-formplugin", new Object[0]));
        } else {
            root = (TreeNode) SerializationUtils.deSerializeFromBase64(rootStr);
        }
        return root;
    }

    /**
     * 根据集合id获得当前TreeNode树节点
     * @param nodeId
     */
    private TreeNode getSelectedNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        TreeNode root = getCacheLefTreeRoot();
        TreeNode currentNode = root.getTreeNode(nodeId, 20);
        return currentNode;
    }

    /**
     * Like treeOnClick, but it also drops both pending-edit id sets, so edits made before the
     * refresh are no longer saved by batch save.
     */
    private void refreshList() {
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        String nodeId = tree.getTreeState().getFocusNodeId();
        if (nodeId == null) {
            return;
        }
        cacheAccountIds(getPageCache(), CACHE_ACCOUNT_IDS, null);
        cacheAccountIds(getPageCache(), CACHE_ACCOUNT_AGG_IDS, null);
        this.getModel().deleteEntryData("treeentryentity");
        TreeNode treeNode = this.getSelectedNode(nodeId);
        // A null node from getSelectedNode would fail on getData; nodes built by initTree are
        // either the root or datasets.
        if ("dataset".equals(treeNode.getData())) {
            this.refreshAccountEntry(treeEntry, nodeId);
        }
    }

    private String getSelectMemberField() {
        return "id,name,number,shownumber,dseq,parent,aggoprt,accounttype,drcrdirect,description,level,isleaf,storagetype";
    }

    /**
     * Loads the account members for the given dataset id into the grid in dseq order and expands
     * the first row.
     */
    private void refreshAccountEntry(TreeEntryGrid treeEntry, String datasetId) {
        String menberentityid = "epm_accountmembertree";
        String selectMemberFields = getSelectMemberField();
        long modelId = getModelId();
        QFilter qFilter = new QFilter("dataset", "=", Long.parseLong(datasetId));
        // The member numbered "Account" is ORed in so the dimension's root row is always present,
        // giving the tree grid a top node even if it has no dataset.
        QFilter rootQf = new QFilter("number", "=", "Account");
        QFilter modelQf = new QFilter("model", "=", modelId);
        Set<Long> permIds = DimMembPermUtil.getDimManagerHasPermMembIds(modelId,
                UserUtils.getUserId(), SysDimensionEnum.Account.getNumber(), null, false);
        QFilter[] memberFilters;
        if (permIds == null) {
            // A null permission set leaves the dataset filter unrestricted; otherwise only
            // permitted members of the dataset are shown, while the root still comes through the
            // OR.
            memberFilters = new QFilter[] {qFilter.or(rootQf), modelQf};
        } else {
            QFilter perQf = new QFilter("id", "in", permIds);
            memberFilters = new QFilter[] {qFilter.and(perQf).or(rootQf), modelQf};
        }
        DynamicObjectCollection members = QueryServiceHelper.query(menberentityid,
                selectMemberFields, memberFilters, "dseq");
        List<String> properties = getProperties();
        if (members.size() == 0) {
            return;
        } else {
            // The filled rows take their properties from the property list; the trailing true flag
            // is passed to the helper as-is.
            TreeEntryEntityUtils.fillTreeEntryEntityUserSeq(this.getModel(), members, properties, true);
        }
        treeEntry.setCollapse(true);
        treeEntry.expandOne(0);
        // The lock must run after the rows exist because it works by row index.
        this.dealEntryLock();
        getView().updateView("treeentryentity");
    }


    private List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.addAll(Arrays.asList(proArr));
        return properties;
    }

    @Override
    public Long getModelId() {
        return UserSelectUtil.getF7SelectId(this.getView(), "model");
    }

    /**
     * Disables editing of all listed fields on every level-0 row, so the dimension's root member
     * cannot be changed from this grid. Row indexes are taken from the data entity, so it must be
     * called after the grid has been filled.
     */
    private void dealEntryLock() {
        DynamicObject billObj = getModel().getDataEntity(true);
        DynamicObjectCollection docs = billObj.getDynamicObjectCollection("treeentryentity");
        int j = docs.size();
        for (int i = 0; i < j; i++) {
            DynamicObject obj = docs.get(i);
            int level = obj.getInt("level");
            if (level == 0) {
                this.getView().setEnable(Boolean.FALSE, i, new String[] {"number", "name",
                        "memberid", "aggoprt", "storagetype", "accounttype", "dimentryentity", "drcrdirect", "description"});
            }
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // This case has no break, so a save continues into the refresh case and the grid is
            // reloaded from the database afterwards.
            case "baritemsave": {
                batchUpdateDimMemberInfo();
            }
            case "baritemrefresh": {
                refreshList();
                break;
            }
            case "baritemclose": {
                // Closing hands the string "refreshList" back to the parent form.
                getView().returnDataToParent("refreshList");
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        switch (propertyKey) {
            // No break after the aggoprt handler, so an aggoprt edit is also recorded in the
            // general id set; that is required because batch save loads only members from that
            // set.
            case "aggoprt":
                propertyChanged_aggOprt(e);
            case "accounttype":
            case "drcrdirect":
            case "description":
                propertyChanged_propertyValue(e);
            default:
                break;
        }
    }

    /**
     * Records the edited row's member id in the aggoprt set; only the first change in the change
     * set is used.
     */
    protected void propertyChanged_aggOprt(PropertyChangedArgs e) {
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas != null && changeDatas.length > 0) {
            DynamicObject account = changeDatas[0].getDataEntity();
            propertyChanged_propertyValue(account, CACHE_ACCOUNT_AGG_IDS);
        }
    }

    /**
     * Records the edited row's member id in the general edit set; only the first change in the
     * change set is used.
     */
    protected void propertyChanged_propertyValue(PropertyChangedArgs e) {
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas != null && changeDatas.length > 0) {
            DynamicObject account = changeDatas[0].getDataEntity();
            propertyChanged_propertyValue(account, CACHE_ACCOUNT_IDS);
        }
    }

    /**
     * Read-add-write on a JSON set in the page cache; adding an id that is already present leaves
     * the set unchanged.
     */
    private void propertyChanged_propertyValue(DynamicObject account, String cacheKey) {
        if (account == null) {
            return;
        }
        Set<Long> accountIds = getAccountIdsFromCache(getPageCache(), cacheKey);
        if (accountIds == null) {
            accountIds = new HashSet<>();
        }
        accountIds.add(account.getLong("id"));
        cacheAccountIds(getPageCache(), cacheKey, accountIds);
    }

    /**
     * An empty or null set removes the key instead of storing "[]", so a later read returns a
     * fresh empty set.
     */
    private void cacheAccountIds(@NotNull IPageCache pageCache, String pageCacheKey,
            Set<Long> accountIds) {
        if (accountIds == null || accountIds.isEmpty()) {
            pageCache.remove(pageCacheKey);
        } else {
            pageCache.put(pageCacheKey, JSON.toJSONString(accountIds));
        }
    }

    private Set<Long> getAccountIdsFromCache(@NotNull IPageCache pageCache, String pageCacheKey) {
        String cacheStr = pageCache.get(pageCacheKey);
        if (StringUtils.isNotEmpty(cacheStr)) {
            // The JSON is parsed into a raw Set, so element types follow fastjson's number mapping
            // rather than the declared Long.
            return JSON.parseObject(cacheStr, Set.class);
        }
        return new HashSet<>();
    }

    /**
     * Saves the edited accounts: loads the members whose ids are in the general edit set, copies
     * the four editable fields from the matching grid rows, saves, then updates the dimension
     * version. Members with aggoprt edits then have their parents collected from the model cache
     * and sent to the cube for the focused dataset. Both id sets are cleared only after everything
     * succeeds; any exception shows a failure notice and keeps them.
     */
    private void batchUpdateDimMemberInfo() {
        Set<Long> accountIds = getAccountIdsFromCache(getPageCache(), CACHE_ACCOUNT_IDS);
        if (accountIds == null || accountIds.isEmpty()) {
            return;
        }
        DynamicObject billObj = getModel().getDataEntity(true);
        DynamicObjectCollection entries = billObj.getDynamicObjectCollection("treeentryentity");
        // Grid rows are keyed by member id so each loaded member can find its edited row.
        Map<Long, DynamicObject> entryMap = entries.stream().filter(Objects::nonNull)
                .collect(Collectors.toMap(entry -> entry.getLong("id"), entry -> entry));
        DynamicObject[] toUpdateMembers = BusinessDataServiceHelper.load("epm_accountmembertree",
                "id,aggoprt,accounttype,drcrdirect,description", new QFilter("id", "in", accountIds).toArray());
        if (toUpdateMembers != null) {
            for (DynamicObject toUpdateMember : toUpdateMembers) {
                DynamicObject doc = entryMap.get(toUpdateMember.getLong("id"));
                // A member with no matching grid row is saved with its loaded values unchanged.
                if (doc != null) {
                    toUpdateMember.set("aggoprt", doc.get("aggoprt"));
                    toUpdateMember.set("accounttype", doc.get("accounttype"));
                    toUpdateMember.set("drcrdirect", doc.get("drcrdirect"));
                    toUpdateMember.set("description", doc.get("description"));
                }
            }
        }
        try {
            SaveServiceHelper.save(toUpdateMembers);
            // The dimension version is bumped right after the save, before the cube update, using
            // the cached Account dimension id.
            CubeUtils.updateDimensionVersion(getModelId(), getAndCacheDimId());
            List<Member> members = Lists.newArrayListWithExpectedSize(accountIds.size());
            // The variable is reused for the aggoprt set; only members whose aggoprt changed get
            // their parent pushed.
            accountIds = getAccountIdsFromCache(getPageCache(), CACHE_ACCOUNT_AGG_IDS);
            if (accountIds != null && !accountIds.isEmpty()) {
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId(), true);
                Dimension accountDim = modelCache.getDimension("Account");
                for (Long accountId : accountIds) {
                    Member member = accountDim.getMember(null, accountId);
                    if (member != null) {
                        // The parent, not the edited member, is sent to the cube; a member without
                        // a parent in the cached dimension is skipped.
                        Member parent = accountDim.getMember(null, member.getParentId());
                        if (parent != null) {
                            members.add(parent);
                        }
                    }
                }
                if (!members.isEmpty()) {
                    // The cube update targets only the dataset focused in the left tree, and is
                    // skipped if that dataset cannot be found.
                    Dataset dataset = DatasetServiceHelper.getInstance().getDataSet(IDUtils.toLong(getCurrentNodeId()));
                    if (dataset != null) {
                        ShrekConfig config = ShrekConfigServiceHelper.getBgMDConfig();
                        ShrekMemberServiceHelper.updateCubeMembers(modelCache.getModelobj(),
                                Collections.singletonList(dataset), "Account",
                                members, config);
                    }
                }
            }
            cacheAccountIds(getPageCache(), CACHE_ACCOUNT_IDS, null);
            cacheAccountIds(getPageCache(), CACHE_ACCOUNT_AGG_IDS, null);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "AccountMemberBatchUpdatePlugin_5", "epm-eb-formplugin", new Object[0]));
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "AccountMemberBatchUpdatePlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Returns the Account dimension id of the current model, reading it from the page cache first
     * and otherwise querying it once and caching it; modelChanged clears the cached value.
     */
    private Long getAndCacheDimId() {
        String dimId = getPageCache().get("KEY_DIM_ID");
        if (dimId != null) {
            return Long.valueOf(dimId);
        }
        QFilter modelQf = new QFilter("model", "=", getModelId());
        QFilter numberQf = new QFilter("number", "=", "Account");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[] {modelQf, numberQf});
        dimId = dynamicObject.getString("id");
        getPageCache().put("KEY_DIM_ID", dimId);
        return Long.valueOf(dimId);
    }

    /**
     * 根据搜索关键字定位到指定成员
     * @param text 搜索关键字
     * @param selectRow 当前选中行
     * @param selectPk 当前选中行的成员id
     */
    protected void Search(String text, int selectRow, Object selectPk) {
        // Model events are suspended while rows are inserted; each return ends init.
        this.getModel().beginInit();
        // Rows are matched against every member of the current dataset plus the root, queried here
        // independently of the permission filter used to fill the grid.
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        Long dimensionID = getAndCacheDimId();
        String defaultModelId = getPageCache().get("model");
        if (kd.bos.util.StringUtils.isEmpty(defaultModelId)) {
            getView().showTipNotification(ResManager.loadKDString("没有体系。",
                    "AccountMemberBatchUpdatePlugin_7", "epm-eb-formplugin", new Object[0]));
            this.getModel().endInit();
            return;
        }
        Long modelId = Long.valueOf(defaultModelId);
        QFilter qcf = new QFilter("model", "=", modelId);
        QFilter qcd = new QFilter("dimension", "=", dimensionID);
        QFilter qdataset = new QFilter("dataset", "=", Long.parseLong(getCurrentNodeId()));
        QFilter qdroot = new QFilter("number", "=", "Account");
        QFilter[] memberFilters = new QFilter[] {qcf, qcd, qdataset.or(qdroot)};
        String selectMemberFields = getSelectMemberFields();
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(),
                "epm_accountmembertree", selectMemberFields, memberFilters, "dseq");
        int memberSize = members.size();
        if (memberSize == 0) {
            this.getModel().endInit();
            return;
        }
        TreeMap<Integer, Long> rowTreeMapAll = new TreeMap<Integer, Long>();
        // Two maps are built: rowTreeMapAll is then searched by member id to find the selected
        // member's key, while rowTreeMap holds the keys of matches only and is probed from that
        // key onward.
        TreeMap<Integer, Long> rowTreeMap = SearchHelper.getSearchItemId(text, members,
                rowTreeMapAll, true);
        if (rowTreeMap.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。",
                    "AccountMemberBatchUpdatePlugin_8", "epm-eb-formplugin", new Object[0]));
            treeEntry.selectRows(0);
            this.getModel().endInit();
            return;
        }
        List<Long> rowList = new ArrayList<Long>(rowTreeMap.values());
        // Matched ids are kept in key order so the up/down buttons can step through them by
        // position.
        getPageCache().put(rowlist, SerializationUtils.toJsonString(rowList));
        long focusID = rowList.get(0);// 要定位到的单据节点id
        getPageCache().put(rowcount, "0");
        // Starting from row 0 (or with no selected member) focuses the first match. Otherwise the
        // first match at or after the selected member's key is chosen; e.g. matches at keys 3, 7
        // and 12 with the selection at key 5 probe keys 5, 6 and 7, focus the match at 7 and store
        // rowcount "1".
        if (selectRow > 0 && selectPk != null) {
            int realSelectRow = 0;
            Iterator<Map.Entry<Integer, Long>> iter = rowTreeMapAll.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, Long> entry = iter.next();
                if (entry.getValue().toString().equals(String.valueOf(selectPk))) {
                    realSelectRow = entry.getKey();
                    break;
                }
            }
            // If the selected member's id is not found, realSelectRow stays 0 and the first match
            // is chosen; if no match lies at or after it, focusID and rowcount keep their
            // first-match values.
            for (int i = realSelectRow; i < memberSize; i++) {
                if (rowTreeMap.get(i) != null) {
                    focusID = rowTreeMap.get(i);
                    Iterator<Map.Entry<Integer, Long>> iterRowTreeMap = rowTreeMap.entrySet().iterator();
                    // Counts how many matches precede the chosen one in key order, which is its
                    // position in rowlist.
                    int selectRowCount = 0;
                    while (iterRowTreeMap.hasNext()) {
                        Map.Entry<Integer, Long> entrySelRow = iterRowTreeMap.next();
                        if (entrySelRow.getValue().equals(focusID)) {
                            break;
                        }
                        selectRowCount++;
                    }
                    getPageCache().put(rowcount, selectRowCount + "");
                    break;
                }
            }
        }
        // True asks dealEbMembSearch to collapse the whole grid before expanding the path to the
        // new match.
        dealEbMembSearch(modelId, dimensionID, String.valueOf(focusID),
                "epm_accountmembertree", true);
        getPageCache().put(allshowrowid,
                SerializationUtils.toJsonString(new HashSet<String>()));
        this.getModel().endInit();
    }

    /**
     * 搜索和上下切换通用方法
     * @param model 体系id
     * @param dimension 维度
     * @param focusID 聚焦id
     * @param entityname 实体
     * @param isCol 是否需要所有收起再展开 类型为搜索传true，类型为上下切换传false
     */
    public void dealEbMembSearch(Long model, Long dimension, String focusID, String entityname,
            boolean isCol) {
        List<String> parentlist = SearchHelper.getOrgParentNodeList(model, dimension, focusID,
                entityname);
        // 所有展开的父节点id全部展示
        Set<String> allShowRowid = new HashSet<String>();
        allShowRowid.add(String.valueOf(focusID));
        // The list becomes [focus, parent, grandparent, ...], the order
        // removeExistNodeForSearchShow expects.
        parentlist.add(0, focusID);
        List<Integer> matchRowIndex = removeExistNodeForSearchShow(parentlist,
                this.getModel().getEntryEntity("treeentryentity"));

        // A single remaining entry means the focus row is already in the grid; its row is the last
        // recorded match and the rows before it are its loaded ancestors.
        if (parentlist.size() == 1) {
            TreeEntryGrid entryGrid = this.getControl("treeentryentity");
            entryGrid.selectRows(matchRowIndex.get(matchRowIndex.size() - 1));
            matchRowIndex.remove(matchRowIndex.size() - 1);
            int[] pRowIndexs = new int[matchRowIndex.size()];
            for (int i = 0; i < matchRowIndex.size(); i++) {
                pRowIndexs[i] = matchRowIndex.get(i);
            }
            entryGrid.expandOne(pRowIndexs);
        } else {
            // The focus id is dropped so only ancestors remain, from the direct parent up to the
            // deepest one already in the grid.
            parentlist.remove(0);
            QFilter qcd = new QFilter("dimension", "=", dimension);
            // Each remaining ancestor's children are collected so that, with siblings at every
            // level, the path down to the focus is filled in.
            for (int i = parentlist.size() - 1; i >= 0; i--) {
                String parentid = parentlist.get(i);
                QFilter qf1 = new QFilter("parent", "=", parentid);
                DynamicObjectCollection theSameLevel = QueryServiceHelper.query(entityname, "id",
                        new QFilter[] {qcd, qf1});
                if (theSameLevel != null && theSameLevel.size() > 0) {
                    for (DynamicObject dy : theSameLevel) {
                        allShowRowid.add(dy.getString("id"));
                    }
                }
            }
            // 添加上一级展开的id
            allShowRowid.add(parentlist.get(parentlist.size() - 1));
            // New rows go under the last recorded matching row, which belongs to the deepest
            // ancestor already loaded.
            insertAndRefreshTreeEntry(allShowRowid, entityname, Long.parseLong(focusID), isCol,
                    matchRowIndex.get(matchRowIndex.size() - 1),
                    parentlist.get(parentlist.size() - 1));
        }
    }

    /**
     * 插入并且刷新TreeEntry树形单据体视图
     * @param allShowRowid 需要插入数据的所有成员id
     * @param entityname 实体名
     * @param focusID 聚焦id
     * @param col 是否先全部收起
     * @param parentRow 已加载的父节点所在行
     * @param parentId 已加载的父节点id
     */
    private void insertAndRefreshTreeEntry(Set<String> allShowRowid, String entityname,
            long focusID, boolean col, int parentRow, String parentId) {
        QFilter qf2 = new QFilter("id", "in", allShowRowid.toArray());
        String selectFields = getSelectMemberFields();
        DynamicObjectCollection membercolls = QueryServiceHelper.query(entityname, selectFields,
                new QFilter[] {qf2});
        // Nothing is inserted or refocused when none of the ids exist any more.
        if (membercolls.size() == 0) {
            return;
        }
        List<String> properties = getPropertiesAndLeaf();
        int focusrow = 0;
        focusrow = SearchHelper.fillTreeEntryEntity(this.getModel(), membercolls, properties,
                String.valueOf(focusID), parentRow, parentId);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        this.getView().updateView("treeentryentity");
        int[] eids = TreeEntryEntityUtils.focus(this.getModel(), focusrow);
        if (col) {
            treeEntry.collapse(0);
        }
        // Collapses the rows right after parentRow, one fewer than the number of members queried;
        // e.g. parentRow 5 with 4 members collapses rows 6, 7 and 8.
        collapseExpNode(parentRow + 1, membercolls.size() - 1, treeEntry);
        treeEntry.expandOne(eids);
        treeEntry.selectRows(focusrow);
    }

    private List<String> getPropertiesAndLeaf() {
        List<String> list = getProperties();
        list.add("isleaf");
        return list;
    }

    /**
     * Collapses rowCount consecutive rows starting at beginRow; zero rows is a no-op.
     */
    private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
        if (rowCount == 0) {
            return;
        }
        int[] allRowIndexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            allRowIndexs[i] = beginRow + i;
        }
        entryGrid.collapseOne(allRowIndexs);
    }

    /**
     * 获取查询字段
     */
    protected String getSelectMemberFields() {
        // Besides the grid properties these fields include id aliased as memberid and the
        // modifier's name, used by the search and insert paths.
        String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storagetype,"
                + "modifier.name as modifier,modifyTime,isleaf,level ,description ,accounttype,drcrdirect";
        return selectMemberFields;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Navigation needs a focused dataset, because the searches resolve the dataset from the
        // left tree focus.
        String currentNodeId = getCurrentNodeId();
        if (currentNodeId == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择左树节点。",
                    "AccountMemberBatchUpdatePlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        switch (c.getKey().toLowerCase()) {
            case "imageup":
            case "imagedown": {
                preAndNextSearch(c.getKey().toLowerCase());
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 上一个，下一个搜索的具体实现方法
     * @param key
     */
    private void preAndNextSearch(String key) {
        if ("imageup".equals(key) || "imagedown".equals(key)) {
            String rowcache = getPageCache().get(rowlist);
            if (rowcache == null) {
                getView().showTipNotification(ResManager.loadKDString("请搜索相关内容",
                        "AccountMemberBatchUpdatePlugin_10", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Long dimensionID = getAndCacheDimId();
            Long defaultModelId = Long.valueOf(getPageCache().get("model"));
            String menberentityid = "epm_accountmembertree";
            List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
            // 处在列表的第几行(初始时为0，此时搜索出来的第一个高亮，也是处在第一行)
            int rowCount = Integer.parseInt(getPageCache().get(rowcount));
            if ("imageup".equals(key)) {
                if (0 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。",
                            "AccountMemberBatchUpdatePlugin_11", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
                getPageCache().put(rowcount, String.valueOf(rowCount));
                Long focusID = rowList.get(rowCount);
                // False keeps the current expansion state, unlike a new search which collapses
                // everything first.
                dealEbMembSearch(defaultModelId, dimensionID, String.valueOf(focusID),
                        menberentityid, false);
            } else {
                if (rowList.size() - 1 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。",
                            "AccountMemberBatchUpdatePlugin_12", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
                getPageCache().put(rowcount, String.valueOf(rowCount));
                Long focusID = rowList.get(rowCount);
                dealEbMembSearch(defaultModelId, dimensionID, String.valueOf(focusID),
                        menberentityid, false);
            }
        }
    }

    /**
     * 移除节点
     * @param parentlist 第一个为聚焦节点id，其后依次为各级父节点id
     * @param currentRowObjs 当前单据体表格所有的数据
     * @return 上级列表刚好有值的，即已加载出来的所有节点的行号
     */
    public static List<Integer> removeExistNodeForSearchShow(List<String> parentlist,
            DynamicObjectCollection currentRowObjs) {
        int rowIndex = 0;
        int lastIndex = parentlist.size();
        int currentIndex = lastIndex;
        List<Integer> pRowIndexs = new ArrayList<Integer>();
        if (!currentRowObjs.isEmpty()) {
            for (DynamicObject row : currentRowObjs) {
                String rowId = row.getString("id");
                // 如果在父级别包含，先判断有没有颠倒（上级出现在下级后面），有则抛出异常
                if (parentlist.contains(rowId)) {
                    // 如果当前已在parentlist找到过，而这次找到的rowId反而变大了，则说明有问题(已调整顺序等等)！
                    if (parentlist.indexOf(rowId) > currentIndex) {
                        throw new KDBizException(ResManager.loadKDString("已更新成员结构，请刷新。",
                                "AccountMemberBatchUpdatePlugin_13", "epm-eb-formplugin", new Object[0]));
                    }
                    pRowIndexs.add(rowIndex);
                    currentIndex = parentlist.indexOf(rowId);
                }
                // 已找到聚焦节点本身，停止查找
                if (currentIndex == 0) {
                    break;
                }
                rowIndex++;
            }
        }
        // 只匹配到最上级节点时视为成员结构已变更
        if (currentIndex == lastIndex - 1 && lastIndex != 1) {
            throw new KDBizException(ResManager.loadKDString("已更新成员结构，请刷新。",
                    "AccountMemberBatchUpdatePlugin_13", "epm-eb-formplugin", new Object[0]));
        }
        // Entries above the deepest matched ancestor are nulled and then removed, leaving the
        // focus and its chain up to that ancestor; with the focus itself matched, only the focus
        // remains.
        for (int i = lastIndex - 1; i >= 0; i--) {
            if (currentIndex < i) {
                parentlist.set(i, null);
            }
        }
        parentlist.removeIf(pid -> pid == null);
        return pRowIndexs;
    }
}
