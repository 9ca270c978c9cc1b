/*
 * Backs a dialog for picking organizations from two lazily loaded trees, one for the
 * business-organization view and one for the administrative-organization view, and returns the
 * picked list to the calling form. Checking a tree node appends a row to the entry grid. It also
 * records the org in a page-cache map keyed by source key, a one-character separator and org id.
 * Unchecking, removing or clearing deletes the rows and map entries and unchecks the nodes. Each
 * tree's root is kept as JSON in the page cache under the tree's control key, so expansions read
 * it, add children and write it back. Preselected orgs arrive as a Base64 custom parameter, and
 * confirming returns the selection in grid order, serialized the same way, before closing.
 */
package kd.epm.eb.formplugin.mapping;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Also serves as a row-click listener on the entry grid, so that the clicked row becomes the
 * cursor for searching the selected-org list.
 */
public class WhiteListSetOrgPlugin  extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Passed as the level argument to every getTreeNode lookup against a cached tree root.
     */
    protected static final int MAXLEVEL = 20;
    /**
     * Control keys for the business-organization tree's search box and its two match-stepping
     * buttons; LEFT_TREE is both that tree's control key and the page-cache key under which its
     * serialized root is stored.
     */
    public static final String TREE_SEARCH = "treesearch";
    public static final String TREE_UP = "treeup";
    public static final String TREE_DOWN = "treedown";
    public static final String LEFT_TREE = "lefttree";
    /**
     * Page-cache keys handed to TreeSearchUtil when searching the business-organization tree; this
     * class only passes them through.
     */
    protected static final String L_TREE_LIST = "ltreelist";
    protected static final String L_TREE_FOCUS = "ltreefocus";
    protected static final String L_OLD_TREE_NODE_CACHE = "loldtreenode";

    /**
     * The same set of keys for the administrative-organization tree; TREE_ADMIN_ORG is likewise
     * both its control key and the page-cache key of its serialized root.
     */
    public static final String ADMIN_ORG_SEARCH = "adminorgsearch";
    public static final String ADMIN_ORG_UP = "adminorgup";
    public static final String ADMIN_ORG_DOWN = "adminorgdown";
    public static final String TREE_ADMIN_ORG = "treeadminorg";
    protected static final String L_ADMIN_ORG_TREE_LIST = "ladminorgtreelist";
    protected static final String L_ADMIN_ORG_TREE_FOCUS = "ladminorgtreefocus";
    protected static final String L_OLD_ADMIN_ORG_TREE_NODE_CACHE = "loldadminorgtreenode";

    /**
     * Model field holding the label mode, one of the SHOW_TYPE_* values; changing it rebuilds both
     * trees.
     */
    public static final String SHOW_TYPE = "showtype";
    public static final String BTN_MOVE_UP = "btn_moveup";// 组织上移
    public static final String BTN_MOVE_DOWN = "btn_movedown";// 组织下移
    public static final String BTN_REMOVE = "btn_remove";// 组织移除
    public static final String BTN_CLEAR_SELECTED = "btn_clearselected";// 清空所有已选组织
    public static final String SEARCH_LIST = "searchlist";
    public static final String LIST_UP = "listup";
    public static final String LIST_DOWN = "listdown";
    /**
     * Entry-grid field names for the org id and its source key; the tree handlers write BOS_ORG or
     * BOS_ADMIN_ORG as the source.
     */
    public static final String ORG_ID = "orgid";
    public static final String ORG_SOURCE = "orgsource";
    public static final String BTN_CANCEL = "btncancel";
    public static final String BTN_SURE = "btn_sure";
    /**
     * 缓存列表行索引key
     */
    public static final String CACHE_ORG_LIST_ROW_INDEX = "cache_org_list_row_index";


    /**
     * 组织来源-行政组织视图
     */
    public static final String ORG_SOURCE_ADMIN_ORG_VIEW = "01";
    /**
     * 组织来源-业务组织视图
     */
    public static final String ORG_SOURCE_ORG_VIEW = "15";
    /**
     * 组织来源-行政组织
     */
    public static final String BOS_ADMIN_ORG = "bos_adminorg";
    /**
     * 组织来源-业务组织
     */
    public static final String BOS_ORG = "bos_org";



    /**
     * 缓存左树选中组织
     */
    public static final String CACHE_ORG_LIST_SELECT = "cache_org_list_select";
    /**
     * Label modes: number only, name only, or name followed by a space and the number; any other
     * value yields an empty label.
     */
    public static final String SHOW_TYPE_NUMBER = "1";
    public static final String SHOW_TYPE_NAME = "2";
    public static final String SHOW_TYPE_NAME_AND_NUMBER = "3";

    /**
     * Separator between source key and org id in selection keys, a single character with code 1;
     * String.split treats it literally because it is not a regex metacharacter.
     */
    public static final String SPLIT_STRING = new String(new char[]{1});

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the controls listed here reach click(); the two tree searches and the grid search
        // use the enter listeners registered below.
        this.addClickListeners(new String[]{TREE_UP, TREE_DOWN,
                ADMIN_ORG_UP, ADMIN_ORG_DOWN,
                BTN_MOVE_UP, BTN_MOVE_DOWN,BTN_REMOVE,BTN_CLEAR_SELECTED,
                LIST_UP, LIST_DOWN, BTN_SURE
        });

        IPageCache pageCache = this.getPageCache();
        IFormView view = getView();

        String showType = (String) getModel().getValue(SHOW_TYPE);
        final Search search = getControl(TREE_SEARCH);
        // Pressing enter first rebuilds the business-organization tree in search mode, which loads
        // every node of the view rather than one level. The rebuild clears the tree, so the
        // selected nodes are checked again before the lowercased, trimmed text is searched.
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                WhiteListSetOrgPlugin.this.buildTree(LEFT_TREE, ORG_SOURCE_ORG_VIEW, showType, true);
                handleTreeViewCheckNodes();
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache, new TreeSearchUtil.TreeSearchParam(LEFT_TREE, LEFT_TREE, L_TREE_LIST, L_TREE_FOCUS, L_OLD_TREE_NODE_CACHE));
            }
        });

        final Search adminOrgSearch = getControl(ADMIN_ORG_SEARCH);
        // Same sequence for the administrative-organization tree, with its own search cache keys.
        adminOrgSearch.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                WhiteListSetOrgPlugin.this.buildTree(TREE_ADMIN_ORG, ORG_SOURCE_ADMIN_ORG_VIEW, showType, true);
                handleTreeViewCheckNodes();
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(),
                                            view,
                                            pageCache,
                                            new TreeSearchUtil.TreeSearchParam(TREE_ADMIN_ORG,
                                                                               TREE_ADMIN_ORG,
                                                                               L_ADMIN_ORG_TREE_LIST,
                                                                               L_ADMIN_ORG_TREE_FOCUS,
                                                                               L_OLD_ADMIN_ORG_TREE_NODE_CACHE));
            }
        });

        final Search searchList = getControl(SEARCH_LIST);
        searchList.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Null or empty text only shows a prompt; otherwise the grid is searched downward
                // from the row cursor.
                if (event.getText() == null || "".equals(event.getText())) {
                    getView().showTipNotification(ResManager.loadKDString("请输入编码或名称，按回车键确认。", "WhiteListSetOrgPlugin_0", "epm-eb-formplugin"));
                } else {
                    searchSelectOrgList(event.getText(), true);
                }
            }
        });

        // Both trees share one check handler, which tells them apart by the event source's control
        // key; each tree's expansion handler loads children from its own organization view.
        TreeView orgTree = getControl(WhiteListSetOrgPlugin.LEFT_TREE);
        orgTree.addTreeNodeCheckListener(new TreeNodeCheckListener() {
            @Override
            public void treeNodeCheck(TreeNodeCheckEvent evt) {
                orgTreeNodeClick(evt);
            }
        });
        orgTree.addTreeNodeQueryListener(new TreeNodeQueryListener() {
            @Override
            public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
                orgTreeQueryTreeNodeChildren(LEFT_TREE, ORG_SOURCE_ORG_VIEW, treeNodeEvent);
            }
        });

        TreeView adminOrgTree = getControl(WhiteListSetOrgPlugin.TREE_ADMIN_ORG);
        adminOrgTree.addTreeNodeCheckListener(new TreeNodeCheckListener() {
            @Override
            public void treeNodeCheck(TreeNodeCheckEvent evt) {
                orgTreeNodeClick(evt);
            }
        });
        adminOrgTree.addTreeNodeQueryListener(new TreeNodeQueryListener() {
            @Override
            public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
                orgTreeQueryTreeNodeChildren(TREE_ADMIN_ORG, ORG_SOURCE_ADMIN_ORG_VIEW, treeNodeEvent);
            }
        });

    }

    /**
     * 展开节点数据
     * @param treeKey
     * @param orgSource
     * @param treeNodeEvent
     */
    private void orgTreeQueryTreeNodeChildren(String treeKey, String orgSource, TreeNodeEvent treeNodeEvent) {
        // The cached root is deserialized afresh and the expanded node is located in it. Children
        // are queried only while the node's child list is still empty. After the first load the
        // list is filled and cached, so expanding the same node again adds nothing.
        String leftTreeNodeId = (String) treeNodeEvent.getNodeId();
        TreeNode root = getCacheOrgTreeRoot(treeKey);
        TreeNode currentNode = root.getTreeNode(leftTreeNodeId, MAXLEVEL);
        if (CollectionUtils.isEmpty(currentNode.getChildren())) {
            // Only the direct children of this node are queried, labeled with the show type
            // currently in the model.
            Map<String, List<TreeNode>> orgChildrenTreeDataEB = getOrgChildrenTreeDataEB(orgSource, leftTreeNodeId, (String) getModel().getValue(SHOW_TYPE));
            expandLeftTreeNode(treeKey, leftTreeNodeId, orgChildrenTreeDataEB, root, currentNode);
        }
    }

    /**
     * 节点点击事件
     * 功能：点击checkbox，处理已选中数据
     *
     * @param evt
     */
    private void orgTreeNodeClick(TreeNodeCheckEvent evt) {
        // A check adds a grid row and a cache entry unless the source/id key is already selected,
        // so re-checking an org never duplicates its row. An uncheck removes every row with that
        // id and source.
        boolean checked = evt.getChecked();
        Object nodeId = evt.getNodeId();
        if (nodeId == null) {
            return;
        }
        // Events whose source is not a TreeView are ignored.
        if (evt.getSource() instanceof TreeView) {
            String orgSource = getOrgSource((Control) evt.getSource());
            TreeNode treeNode = getOrgTreeNode((TreeView) evt.getSource(), nodeId );
            Map<String, Map<String, String>> selectedOrgs = getSelectedIdsFromCache(getPageCache());

            if (checked) {
                if (!selectedOrgs.containsKey(orgSource + SPLIT_STRING + nodeId )) {
                    selectedNode(selectedOrgs,orgSource, treeNode);
                }
            } else {
                unSelectedNode(nodeId, selectedOrgs,orgSource);
            }
        }
    }


    /**
     *
     * @param treeView
     * @param nodeId
     * @return
     */
    private TreeNode getOrgTreeNode(@NotNull TreeView treeView, Object nodeId) {
        // The node is looked up in the cached root stored under the tree's own control key, so
        // each tree resolves ids only among its own nodes.
        String treeViewKey = treeView.getKey();
        TreeNode cacheOrgTreeRoot = getCacheOrgTreeRoot(treeViewKey);
        return cacheOrgTreeRoot.getTreeNode((String) nodeId, MAXLEVEL);
    }

    /**
     * 得到组织来源
     * @param control
     * @return bos_org：业务组织；bos_adminorg：行政组织
     */
    private String getOrgSource(@NotNull Control control) {
        // LEFT_TREE maps to BOS_ORG and TREE_ADMIN_ORG to BOS_ADMIN_ORG; any other control falls
        // back to BOS_ORG.
        String controlKey = control.getKey();
        String orgSource = BOS_ORG;
        if (LEFT_TREE.equals(controlKey)) {
            orgSource = BOS_ORG;
        } else if (TREE_ADMIN_ORG.equals(controlKey)) {
            orgSource = BOS_ADMIN_ORG;
        }
        return orgSource;
    }


    /**
     * 选中节点,写入已选列表数据
     * @param selectedOrgs
     * @param orgSource
     * @param treeNode
     */
    private void selectedNode(@NotNull Map<String, Map<String, String>> selectedOrgs,@NotNull String orgSource, TreeNode treeNode) {
        // 填充单据体数据
        // orgId number name
        Map<String, Object> data = (Map<String, Object>) treeNode.getData();
        // The new row is appended at the end of the grid, so grid order follows check order until
        // rows are moved. Number and name come from the node's data map built by createNode or
        // genTreeNode.
        int rowIndex = getModel().createNewEntryRow("entryentity");
        getModel().setValue(ORG_ID, treeNode.getId(), rowIndex);
        getModel().setValue("number", data.get("number"), rowIndex);
        getModel().setValue("name", data.get("name"), rowIndex);
        getModel().setValue(ORG_SOURCE, orgSource, rowIndex);
        // The caller's map is a parsed copy of the cached JSON, so it is updated and then written
        // back whole to the page cache.
        putSelectedOrg(treeNode, selectedOrgs,orgSource);
        // 缓存选中记录
        cacheSelectOrg(getPageCache(), selectedOrgs);
    }

    /**
     * 填充缓存
     * @param treeNode
     * @param selectedOrgs
     */
    private void putSelectedOrg(TreeNode treeNode, Map<String, Map<String, String>> selectedOrgs, String orgSource) {
        // Each entry stores id, number, name and the source key under "type", and an existing
        // entry with the same key is replaced. Example: source bos_org and node id 100 give the
        // key bos_org, the separator, then 100.
        Map<String, Object> data = (Map<String, Object>) treeNode.getData();
        Map<String, String> orgMap = new HashMap<>(16);
        orgMap.put("id", treeNode.getId());
        orgMap.put("number", (String)data.get("number"));
        orgMap.put("name", (String)data.get("name"));
        orgMap.put("type", orgSource);
        selectedOrgs.put(orgSource + SPLIT_STRING + treeNode.getId() , orgMap);
    }

    /**
     * 获取缓存已选组织
     * @param pageCache
     * @return
     */
    private Map<String, Map<String, String>> getSelectedIdsFromCache(IPageCache pageCache) {
        // fastjson parses into a LinkedHashMap, so the order in which orgs were selected survives
        // the JSON round trip. A missing or empty cache entry gives a new empty map. Changes to
        // the returned map persist only after cacheSelectOrg.
        String _cacheStr = pageCache.get(CACHE_ORG_LIST_SELECT);
        if (StringUtils.isNotEmpty(_cacheStr)) {
            return JSON.parseObject(_cacheStr, LinkedHashMap.class);
        }
        return new LinkedHashMap<>();
    }

    /**
     *
     * @param nodeId
     * @param selectedOrgs
     * @param orgSource
     */
    private void unSelectedNode(@NotNull Object nodeId, @NotNull Map<String, Map<String, String>> selectedOrgs, String orgSource) {
        // Rows are scanned from last to first, so deleting row i does not shift the rows still to
        // be checked, and every matching row is removed. Example: if rows 1 and 3 match, row 3 is
        // deleted first and row 1 is still at index 1 when reached.
        Long orgId = IDUtils.toLong(nodeId);

        DynamicObjectCollection selOrgs = ((DynamicObjectCollection) getModel().getEntryEntity("entryentity"));
        for (int i = selOrgs.size() - 1; i >= 0; i--) {
            DynamicObject selOrg = selOrgs.get(i);
            // Both the id, compared as a long, and the source must match, so the same id picked
            // from the other tree keeps its row.
            if (selOrg.getLong(ORG_ID) == orgId && selOrg.getString(ORG_SOURCE).equals(orgSource)) {
                getModel().deleteEntryRow("entryentity", i);
                selectedOrgs.remove(orgSource + SPLIT_STRING + IDUtils.toString(nodeId));
            }
        }
        cacheSelectOrg(getPageCache(), selectedOrgs);
    }

    /**
     * 缓存已选组织
     * @param pageCache
     * @param selectOrgs
     */
    private void cacheSelectOrg(IPageCache pageCache, Map<String, Map<String, String>> selectOrgs) {
        // A null or empty map removes the cache entry instead of storing an empty JSON object;
        // readers treat both cases as no selection.
        if (selectOrgs == null || selectOrgs.isEmpty()) {
            pageCache.remove(CACHE_ORG_LIST_SELECT);
        } else {
            pageCache.put(CACHE_ORG_LIST_SELECT, JSON.toJSONString(selectOrgs));
        }
    }

    /**
     * 查找节点并选中
     * 
     * @param searchTxt         查找内容
     * @param isDown            查找方向
     */
    protected void searchSelectOrgList(@NotNull String searchTxt, boolean isDown) {
        // The row cursor in CACHE_ORG_LIST_ROW_INDEX is set by row clicks and by each match, so
        // repeated searches step through the matches. At most one row is selected per call.
        DynamicObjectCollection selOrgs = ((DynamicObjectCollection) getModel().getEntryEntity("entryentity"));
        DynamicObject selOrg;
        List<Integer> selectRows = new ArrayList<>();

        if (selOrgs != null && !selOrgs.isEmpty()) {
            int selRowIndex = -1;
            // A missing or unparsable cursor counts as -1, meaning no current row.
            String _selRowIndex = getPageCache().get(CACHE_ORG_LIST_ROW_INDEX);
            if (StringUtils.isNotEmpty(_selRowIndex)) {
                try {
                    selRowIndex = Integer.parseInt(_selRowIndex);
                } catch (Exception ignored) {
                }
            }
            if (isDown) {
                // A downward search starts just after the cursor, or at row 0 without one.
                // Example: with the cursor at 2 in a five-row grid, rows 3 and 4 are scanned.
                int rowIndex = selRowIndex != -1 ? (selRowIndex + 1) : 0;
                for (int i = rowIndex, in = selOrgs.size(); i < in; i++) {
                    selOrg = selOrgs.get(i);
                    if (selOrg != null && equalsSearchText(selOrg, searchTxt)) {
                        // The matched row becomes the new cursor so the next search continues past
                        // it.
                        getPageCache().put(CACHE_ORG_LIST_ROW_INDEX, String.valueOf(i));
                        selectRows.add(i);
                        break;
                    }
                }
            } else {
                // With no cursor, an upward search starts at the last row. Otherwise it starts at
                // cursor − 1, but never past the last row. A cursor of 0 gives -1, so nothing is scanned.
                int rowIndex = selRowIndex != -1 ? Math.min(selRowIndex - 1, selOrgs.size() - 1) : (selOrgs.size() - 1);
                for (int i = rowIndex; i >= 0; i--) {
                    selOrg = selOrgs.get(i);
                    if (selOrg != null && equalsSearchText(selOrg, searchTxt)) {
                        getPageCache().put(CACHE_ORG_LIST_ROW_INDEX, String.valueOf(i));
                        selectRows.add(i);
                        break;
                    }
                }
            }
        }
        EntryGrid entry = this.getControl("entryentity");
        // With no match, the message depends on whether the grid already has a selected row: none
        // means nothing matched, otherwise the end in the search direction was reached. The cursor
        // stays where it was.
        if (selectRows.isEmpty()) {
            int[] selectRows1 = entry.getSelectRows();
            if (selectRows1 == null || selectRows1.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "WhiteListSetOrgPlugin_1", "epm-eb-formplugin"), 1000);
            } else {
                if (isDown) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "WhiteListSetOrgPlugin_8", "epm-eb-formplugin"), 1000);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "WhiteListSetOrgPlugin_9", "epm-eb-formplugin"), 1000);
                }
            }
        } else {
            if (entry != null) {
                // Converts the boxed index list to the int array that EntryGrid.selectRows takes.
                int[] rows = selectRows.stream().mapToInt(x -> x).toArray();
                entry.selectRows(rows, 0);
            }
        }

    }

    /**
     * 判断行数据和搜索文本是否一致
     * 
     * @param org           行对象
     * @param searchTxt     搜索文本内容
     * @return              判断结果，一致返回true，反之false
     */
    private boolean equalsSearchText(@NotNull DynamicObject org, @NotNull String searchTxt) {
        // A row matches when its name contains the text as given, or when its number contains the
        // text with both lowercased; empty names and numbers never match. Example: text "ab"
        // matches number "XAB1".
        String name = org.getString("name");
        String number = org.getString("number");
        String _searchTxt = searchTxt.toLowerCase();
        return (StringUtils.isNotEmpty(name) && name.contains(searchTxt))
                || (StringUtils.isNotEmpty(number) && number.toLowerCase().contains(_searchTxt));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Trees are built before the preselected orgs are loaded and checked, because
        // handleTreeViewCheckNodes resolves ids against the roots cached by buildTree and reads
        // the selection cache filled by initSelectOrgs.
        initLeftTree((String) getModel().getValue(SHOW_TYPE));
        initSelectOrgs();
        handleTreeViewCheckNodes();
    }

    /**
     * 勾选树上的已选节点
     */
    private void handleTreeViewCheckNodes() {
        // 通过orgsource分类树的已选id
        Map<String, List<String>> selectOrgByOrgSourceMap = getSelectIdsByOrgSource();
        for (Map.Entry<String, List<String>> entry : selectOrgByOrgSourceMap.entrySet()) {
            String key = entry.getKey();
            String treeKey;
            // Source key BOS_ORG targets the business-organization tree; every other source key
            // goes to the administrative-organization tree.
            if (key.equals(BOS_ORG)) {
                treeKey = LEFT_TREE;
            } else {
                treeKey = TREE_ADMIN_ORG;
            }
            TreeView orgTreeView = getControl(treeKey);
            List<String> selectOrgIds = entry.getValue();

            if (CollectionUtils.isNotEmpty(selectOrgIds)) {
                List<TreeNode> selectTreeNodes = new ArrayList<>(selectOrgIds.size());
                // Ids are resolved in the cached root, which after a normal build holds the root,
                // its first level and any levels expanded since. Selected nodes under unexpanded
                // parents are checked by expandLeftTreeNode when those parents load.
                TreeNode treeRoot = getCacheOrgTreeRoot(treeKey);
                for (String selectOrgId : selectOrgIds) {
                    selectTreeNodes.add(treeRoot.getTreeNode(selectOrgId, MAXLEVEL));
                }
                orgTreeView.checkNodesWithoutChild(selectTreeNodes);
            }
        }
    }

    /**
     * 已选数据按组织来源分类,kv->组织来源:组织list
     * @return
     */
    @NotNull
    private Map<String, List<String>> getSelectIdsByOrgSource() {
        // Splits each cache key at the separator into source and id. Example: bos_adminorg, the
        // separator, then 42 adds "42" to the bos_adminorg list. Within each source, ids keep
        // cache order.
        Map<String, List<String>> selectOrgByOrgSourceMap = new HashMap<>(16);
        Map<String, Map<String, String>> selectedIdsFromCache = getSelectedIdsFromCache(getPageCache());
        for (Map.Entry<String, Map<String, String>> entry : selectedIdsFromCache.entrySet()) {
            String key = entry.getKey();
            String[] split = key.split(SPLIT_STRING);
            List<String> orgIds = selectOrgByOrgSourceMap.computeIfAbsent(split[0], f-> new ArrayList<String>(16));
            orgIds.add(split[1]);
        }
        return selectOrgByOrgSourceMap;
    }

    /**
     * 初始化已选组织
     */
    private void initSelectOrgs() {
        // The setOrg custom parameter, when present, is a Base64-serialized
        // DynamicObjectCollection. Its orgbizid, orgbiznumber, orgbizname and orgbiztype fields
        // seed both the grid rows and the selection cache, in the same order.
        String setOrgStr = (String) this.getView().getFormShowParameter().getCustomParam("setOrg");
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(setOrgStr)){
            DynamicObjectCollection selectOrgs =
                    (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(setOrgStr);
            if (CollectionUtils.isNotEmpty(selectOrgs)) {
                Map<String, Map<String, String>> selectedOrgMap = new LinkedHashMap<>(selectOrgs.size());
                IDataModel dataModel = getModel();
                // All rows are created in one batch between beginInit and endInit and filled
                // through their row entities rather than setValue, so the grid is redrawn
                // explicitly with updateView afterwards.
                dataModel.beginInit();
                dataModel.batchCreateNewEntryRow("entryentity", selectOrgs.size());
                for (int i = 0; i < selectOrgs.size(); i++) {
                    DynamicObject entity = dataModel.getEntryRowEntity("entryentity", i);
                    DynamicObject dynamicObject = selectOrgs.get(i);
                    entity.set(ORG_ID, dynamicObject.getLong("orgbizid"));
                    entity.set("number", dynamicObject.getString("orgbiznumber"));
                    entity.set("name", dynamicObject.getString("orgbizname"));
                    entity.set(ORG_SOURCE, dynamicObject.getString("orgbiztype"));
                    // 放入缓存
                    Map<String, String> orgMap = selectedOrgMap
                            .computeIfAbsent(dynamicObject.getString("orgbiztype") + SPLIT_STRING + dynamicObject.getString("orgbizid" ), f -> new HashMap<>(16));
                    // The key is built from orgbiztype and orgbizid, the same shape as keys built
                    // from ORG_SOURCE and ORG_ID elsewhere, so later unchecks, removals and the
                    // final return find these entries.
                    orgMap.put("id", dynamicObject.getString("orgbizid"));
                    orgMap.put("number", dynamicObject.getString("orgbiznumber"));
                    orgMap.put("name", dynamicObject.getString("orgbizname"));
                    orgMap.put("type", dynamicObject.getString("orgbiztype"));
                }
                dataModel.endInit();
                getView().updateView("entryentity");
                // 缓存已选组织
                cacheSelectOrg(getPageCache(), selectedOrgMap);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // When the form was opened in edit status, the model's changed flag is cleared before
        // closing.
        if (this.getView().getFormShowParameter().getStatus().getValue() == OperationStatus.EDIT.getValue()) {
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // For each tree, the up button passes LEFT and the down button passes RIGHT to
        // TreeSearchUtil, together with that tree's search cache keys.
        String opkey = ((Control) evt.getSource()).getKey();
        switch (opkey) {
            case TREE_UP:
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(LEFT_TREE, LEFT_TREE, L_TREE_LIST, L_TREE_FOCUS, L_OLD_TREE_NODE_CACHE,
                                                                                                            TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case TREE_DOWN:
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(LEFT_TREE, LEFT_TREE, L_TREE_LIST, L_TREE_FOCUS, L_OLD_TREE_NODE_CACHE,
                                                                                                            TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case ADMIN_ORG_UP:
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(TREE_ADMIN_ORG, TREE_ADMIN_ORG, L_ADMIN_ORG_TREE_LIST,
                                                                                                            L_ADMIN_ORG_TREE_FOCUS, L_OLD_ADMIN_ORG_TREE_NODE_CACHE,
                                                                                                            TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case ADMIN_ORG_DOWN:
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam(TREE_ADMIN_ORG, TREE_ADMIN_ORG, L_ADMIN_ORG_TREE_LIST,
                                                                                                            L_ADMIN_ORG_TREE_FOCUS, L_OLD_ADMIN_ORG_TREE_NODE_CACHE,
                                                                                                            TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            // The list buttons search the grid with the text currently in its search box; LIST_UP
            // searches upward and LIST_DOWN downward.
            case LIST_UP:
                Search searchList = getControl(SEARCH_LIST);
                searchSelectOrgList(searchList.getSearchKey(), false);
                break;
            case LIST_DOWN:
                Search listSearch = getControl(SEARCH_LIST);
                searchSelectOrgList(listSearch.getSearchKey(), true);
                break;
            case BTN_MOVE_UP:
                clickMoveUp();
                break;
            case BTN_MOVE_DOWN:
                clickMoveDown();
                break;
            case BTN_REMOVE:
                clickRemove();
                break;
            case BTN_CLEAR_SELECTED:
                clickClearSelected();
                break;
            case BTN_SURE:
                fillSetOrgToReturnData();
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Records the clicked row as the cursor for the next grid search.
        getPageCache().put(CACHE_ORG_LIST_ROW_INDEX, String.valueOf(evt.getRow()));
    }

    /**
     * 上移操作
     */
    protected void clickMoveUp() {
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            // The selected rows are moved by the model in a single call. The cache map is not
            // touched, because the returned order is taken from the grid.
            int[] rows = entryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择组织成员。", "WhiteListSetOrgPlugin_2", "epm-eb-formplugin"));
                return;
            }
            Arrays.stream(rows).forEach(rowIndex -> {
                if (rowIndex == 0) {
                    getView().showTipNotification(ResManager.loadKDString("数据已经处于第一行，无法上移。",
                            "WhiteListSetOrgPlugin_3", "epm-eb-formplugin"));
                    return;
                }
            });
            // 执行数据上移操作
            getModel().moveEntryRowsUp("entryentity", rows);
        }
    }

    /**
     * 下移操作
     */
    protected void clickMoveDown() {
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择组织成员。", "WhiteListSetOrgPlugin_2", "epm-eb-formplugin"));
                return;
            }
            // The row count is read once so that each selected index can be compared with the last
            // row index.
            final int count = getModel().getEntryRowCount("entryentity");
            Arrays.stream(rows).forEach(rowIndex -> {
                if (rowIndex == count - 1) {
                    getView().showTipNotification(ResManager.loadKDString("数据已处于最后一行，无法下移。",
                            "WhiteListSetOrgPlugin_4", "epm-eb-formplugin"));
                    return;
                }
            });
            getModel().moveEntryRowsDown("entryentity", rows);
        }
    }

    /**
     * 移除操作
     */
    protected void clickRemove() {
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows == null || rows.length == 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择组织成员。", "WhiteListSetOrgPlugin_2", "epm-eb-formplugin"));
                return;
            }
            // 去掉树上的勾
            // 获取id
            Set<String> unCheckedIdAndSources = new HashSet<>(rows.length);
            // Source/id keys are read from the selected rows before the rows are deleted, because
            // afterwards the indices no longer refer to them; the set collapses duplicate keys.
            for (int row : rows) {
                DynamicObject org = getModel().getEntryRowEntity("entryentity", row);
                if (org != null) {
                    unCheckedIdAndSources.add(org.getString(ORG_SOURCE) + SPLIT_STRING +  org.getString(ORG_ID));
                }
            }
            // Check marks, grid rows and cache entries are removed in that order, all driven by
            // the same key set.
            unClearTreeNode(getView(), new ArrayList<>(unCheckedIdAndSources));
            // 执行已选中组织的删除操作
            getModel().deleteEntryRows("entryentity", rows);
            Map<String, Map<String, String>> selectData = getSelectedIdsFromCache(getPageCache());
            unCheckedIdAndSources.forEach(selectData::remove);
            // 更新缓存
            cacheSelectOrg(getPageCache(), selectData);
        }
    }

    /**
     * 取消勾选
     *
     * @param view
     * @param nodes
     */
    public void unClearTreeNode(@NotNull IFormView view, List<String> nodes) {
        // Keys are grouped by source key and each group is unchecked in its tree; keys with any
        // other source are ignored. Null or empty input does nothing.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        Map<String, List<String>> unClearTreeNodeMap = new HashMap<>(16);
        for (String node : nodes) {
            String[] s = node.split(SPLIT_STRING);
            List<String> treeNodes = unClearTreeNodeMap.computeIfAbsent(s[0], f -> new ArrayList<>(16));
            treeNodes.add(s[1]);
        }

        for (Map.Entry<String, List<String>> entry : unClearTreeNodeMap.entrySet()) {
            if (BOS_ORG.equals(entry.getKey())) {
                unCheckNodesByTreeView(view, LEFT_TREE, entry.getValue());
            } else if (BOS_ADMIN_ORG.equals(entry.getKey())) {
                unCheckNodesByTreeView(view, TREE_ADMIN_ORG, entry.getValue());
            }
        }
    }

    /**
     * 更新view
     *
     * @param view
     * @param leftTree
     * @param value
     */
    private void unCheckNodesByTreeView(@NotNull IFormView view, String leftTree, List<String> value) {
        // A missing control is skipped; uncheckNodes receives plain node id strings, taken from
        // the second half of each key.
        TreeView treeView = view.getControl(leftTree);
        if (treeView != null) {
            treeView.uncheckNodes(value);
        }
    }

    /**
     * 清空所选
     */
    protected void clickClearSelected() {
        // Every cached key is unchecked in its tree before the cache entry is removed and all grid
        // rows are deleted.
        Map<String, Map<String, String>> selectData = getSelectedIdsFromCache(getPageCache());
        unClearTreeNode(getView(), new ArrayList<>(selectData.keySet()));
        cacheSelectOrg(getPageCache(), null);
        getModel().deleteEntryData("entryentity");
    }

    /**
     * 返回已选组织到设值页面
     */
    private void fillSetOrgToReturnData() {
        Map<String, Map<String, String>> selectedIdsFromCache = getSelectedIdsFromCache(getPageCache());

        // The result follows grid order, so moves made with the up and down buttons decide the
        // order returned. Each row's data comes from the cache map, and rows without a cache entry
        // are left out.
        Map<String, Map<String, String>> selectDatas = Maps.newLinkedHashMapWithExpectedSize(selectedIdsFromCache.size());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            String key = dynamicObject.getString(ORG_SOURCE) + SPLIT_STRING + dynamicObject.getString(ORG_ID);
            Map<String,String> selectData =  selectedIdsFromCache.get(key);
            if (selectData != null) {
                selectDatas.put(key, selectData);
            }
        }
        // 返回序列化后的结果
        getView().returnDataToParent(SerializationUtils.serializeToBase64(selectDatas));
        // Closes right after handing the parent a Base64 string of the ordered map, keyed like the
        // selection cache.
        getView().close();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only changes to the show-type field are handled here.
        String key = e.getProperty().getName();
        switch (key) {
            case SHOW_TYPE:
                orgTreeShowTypeChange(e);
                break;
            default:
                break;
        }
    }

    private void orgTreeShowTypeChange(PropertyChangedArgs evt) {
        // Both trees are rebuilt from the database with the new label mode, which discards
        // expanded levels and check marks, so the checks are reapplied from the selection cache. A
        // loading mask covers the rebuild.
        ChangeData[] changeData = evt.getChangeSet();
        if (changeData == null || changeData.length == 0) {
            return;
        }
        getView().showLoading(new LocaleString(
                ResManager.loadKDString("显示方式切换中，请稍候...", "WhiteListSetOrgPlugin_6", "epm-eb-formplugin")));
        initLeftTree((String) changeData[0].getNewValue());
        handleTreeViewCheckNodes();
        getView().hideLoading();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    /**
     * 重新加载树
     * @param showType
     */
    private void initLeftTree(String showType) {
        // Builds the business view into LEFT_TREE and the administrative view into TREE_ADMIN_ORG;
        // each loads only its root's first level.
        buildTree(LEFT_TREE, ORG_SOURCE_ORG_VIEW, showType, false);
        buildTree(TREE_ADMIN_ORG, ORG_SOURCE_ADMIN_ORG_VIEW, showType, false);
    }

    /**
     * 构建树
     * @param treeKey
     * @param orgSource
     * @param showType
     */
    private void buildTree(String treeKey, String orgSource, String showType, boolean isSearch) {
        TreeView orgTreeView = getControl(treeKey);
        // Existing nodes are removed first, so the rebuilt root replaces the old tree.
        orgTreeView.deleteAllNodes();
        TreeNode orgTreeRoot = getLeftRoot(orgSource, showType);
        if (orgTreeRoot != null) {
            // Search mode queries every node of the view with no parent filter and attaches them
            // recursively; otherwise only the root's direct children are queried.
            if (isSearch) {
                Map<String, List<TreeNode>> orgChildrenTreeDataEB = getOrgChildrenTreeDataEB(orgSource, null, showType);
                expandLeftNextLevel(orgTreeRoot, orgChildrenTreeDataEB);
            } else {
                Map<String, List<TreeNode>> orgChildrenTreeDataEB = getOrgChildrenTreeDataEB(orgSource, orgTreeRoot.getId(), showType);
                if (orgChildrenTreeDataEB != null) {
                    List<TreeNode> treeNodes = orgChildrenTreeDataEB.get(orgTreeRoot.getId());
                    // 根节点下可能没有子组织
                    if (treeNodes != null) {
                        for (TreeNode treeNode : treeNodes) {
                            // Non-leaf children get an empty child list, which
                            // orgTreeQueryTreeNodeChildren treats as not yet loaded.
                            if (!treeNode.isLeaf()) {
                                treeNode.setChildren(new ArrayList<>());
                            }
                            orgTreeRoot.addChild(treeNode);
                        }
                    }
                }
            }
            // The root is added, expanded and cached under the tree key, overwriting any earlier
            // cached root.
            orgTreeView.addNode(orgTreeRoot);
            orgTreeView.expand(orgTreeRoot.getId());
            cacheOrgTreeRoot(treeKey, orgTreeRoot);
        }
    }

    /**
     * 左侧树展开子节点操作
     * @param treeKey
     * @param leftTreeNodeId
     * @param orgChildrenTreeDataEB
     * @param root
     * @param currentNode
     */
    public void expandLeftTreeNode(String treeKey, String leftTreeNodeId, Map<String, List<TreeNode>> orgChildrenTreeDataEB, TreeNode root, TreeNode currentNode) {
        // A null map, or no children recorded for this node, leaves both the view and the cache
        // unchanged.
        if (orgChildrenTreeDataEB == null) {
            return;
        }
        List<TreeNode> treeNodes = orgChildrenTreeDataEB.get(leftTreeNodeId);
        if (CollectionUtils.isNotEmpty(treeNodes)) {
            // Children already selected for this tree's source are collected so their check marks
            // appear as soon as they load. Example: with bos_org keys for ids 7 and 9 cached,
            // expanding a business-tree node whose children are 7 and 8 checks node 7.
            Map<String, List<String>> selectIdsByOrgSource = getSelectIdsByOrgSource();
            List<String> checkedNodeIds = new ArrayList<>();
            List<TreeNode> checkedNodes = new ArrayList<>();
            String orgKey = "";
            if (treeKey.equals(LEFT_TREE)) {
                orgKey = BOS_ORG;
            } else if (treeKey.equals(TREE_ADMIN_ORG)) {
                orgKey = BOS_ADMIN_ORG;
            }
            if (selectIdsByOrgSource.get(orgKey) != null) {
                checkedNodeIds.addAll(selectIdsByOrgSource.get(orgKey));
            }
            for (TreeNode treeNode : treeNodes) {
                if (!treeNode.isLeaf()) {
                    treeNode.setChildren(new ArrayList<>());
                }
                currentNode.addChild(treeNode);

                // Ids are compared as strings, the same form in which they appear in the cache
                // keys.
                if (checkedNodeIds.contains(treeNode.getId())) {
                    checkedNodes.add(treeNode);
                }
            }
            TreeView treeView = getControl(treeKey);
            // The expanded node is added and updated in the view so its new children render; then
            // it is expanded.
            treeView.addNode(currentNode);
            treeView.updateNode(currentNode);
            if (CollectionUtils.isNotEmpty(checkedNodes)) {
                treeView.checkNodesWithoutChild(checkedNodes);
            }
            treeView.expand(currentNode.getId());
            // The whole root is written back, because currentNode was located inside this
            // deserialized root and its new children are therefore part of it.
            cacheOrgTreeRoot(treeKey, root);
        }
    }

    /**
     * 获取左侧树根节点，无组织数据时根节点id为"-1"
     *
     * @return
     */
    protected TreeNode getLeftRoot(String orgSource, String showType) {
        boolean check = false;
        // The first row returned for an empty parent id within the given view type becomes the
        // root, labeled according to the show type.
        DynamicObjectCollection root = OrgTreeUtils.getSubOrgByParentId("", orgSource, null, "level", check);
        TreeNode rootNode;
        // With no rows, a placeholder root is used: id "-1", an empty parent and the localized
        // text for "all" as its label.
        if (CollectionUtils.isEmpty(root)) {
            LocaleString text = new LocaleString(
                    ResManager.loadKDString("全部", "WhiteListSetOrgPlugin_7", "epm-eb-formplugin"));
            rootNode = new TreeNode("", "-1", text.getLocaleValue());
        } else {
            DynamicObject orgObj = root.get(0);
            rootNode = genTreeNode(orgObj, showType);
            rootNode.setParentid("");
            rootNode.setIsOpened(true);
        }
        return rootNode;
    }

    private TreeNode genTreeNode(DynamicObject orgObj, String showType) {
        TreeNode rootleft = new TreeNode();
        // The node id comes from the org field. The data map's number holds the long number, and
        // isNew is set to "1" only on nodes built here.
        Long leftRootId = orgObj.getLong("org");
        rootleft.setId(leftRootId.toString());
        rootleft.setLongNumber(orgObj.getString("longNumber"));
        Map<String, String> data = new HashMap<>();
        data.put("isNew", "1");
        data.put("name", orgObj.getString("name"));
        data.put("number", orgObj.getString("longnumber"));
        data.put("id", orgObj.getString("org"));
        rootleft.setData(data);
        rootleft.setText(getTreeTextByShowType(rootleft, showType));
        return rootleft;
    }

    /**
     *
     * @param treeNode
     * @param showType
     * @return
     */
    private String getTreeTextByShowType(TreeNode treeNode, String showType) {
        String treeText = "";
        // A null node or null data gives an empty label. Example: name Sales and number S01 give
        // "S01" for type 1, "Sales" for type 2 and "Sales S01" for type 3.
        if (treeNode == null || treeNode.getData() == null) {
            return treeText;
        }
        Map<String, Object> data = (Map<String, Object>) treeNode.getData();
        if (SHOW_TYPE_NUMBER.equals(showType)) {
            treeText =  (String) data.get("number");
        } else if (SHOW_TYPE_NAME.equals(showType)) {
            treeText = (String)data.get("name");
        } else if (SHOW_TYPE_NAME_AND_NUMBER.equals(showType)) {
            treeText = (String) data.get("name") + " " + (String)data.get("number");
        }
        return treeText;
    }

    /**
     * 展开左树,下一层
     *
     * @param parentNode        被展开的父节点
     * @param childrenDataMap   下级组织数据
     */
    private void expandLeftNextLevel(TreeNode parentNode, Map<String, List<TreeNode>> childrenDataMap) {
        if (childrenDataMap == null) {
            return;
        }
        // Children are taken from the map by this node's id, and the same is then done for each
        // child, so a map from one full query yields the whole tree. The recursion is as deep as
        // the tree.
        List<TreeNode> treeNodes = childrenDataMap.get(parentNode.getId());
        if (treeNodes != null) {
            parentNode.addChildren(treeNodes);
        }
        if (parentNode.getChildren() != null) {
            // An empty child list is replaced by null; non-empty lists are recursed into.
            if (parentNode.getChildren().size() == 0) {
                parentNode.setChildren(null);
            } else {
                for (TreeNode child : parentNode.getChildren()) {
                    expandLeftNextLevel(child, childrenDataMap);
                }
            }
        }
    }

    /**
     * 获取指定组织下的子组织树对象，按父节点id分组，同时区分组织视图和行政组织视图
     *
     * @param ovType 名称为01表示行政组织视图，15表示组织视图进行区分。
     * @param parentId
     * @param showType
     * @return
     */
    private Map<String, List<TreeNode>> getOrgChildrenTreeDataEB(String ovType, String parentId, String showType) {
        // Returns lists of child nodes keyed by parent id, each in query order; the map is empty
        // when nothing matches.
        Map<String, List<TreeNode>> orgHashMap = new HashMap<>(16);
        Set<String> idset = new HashSet<>(16);
        ORM ormOV = ORM.create();
        String id;
        // Rows are limited to the given view type and, when parentId is not empty, to that
        // parent's direct children; a null parentId loads the entire view.
        QFilter f2 = new QFilter("view.treetype", "=", ovType);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(parentId)) {
            f2.and(new QFilter("parent.id", "=", IDUtils.toLong(parentId)));
        }
        // Only enabled orgs whose structure row is not frozen, with isfreeze equal to 0 or null,
        // are returned.
        QFilter f4 = new QFilter("org.enable", "=", "1");
        QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
        QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
        freezeFilter = freezeFilter.or(freezeFilter1);
        String selectFields = "org.id,org.name,org.number,org.fcomment,parent.id,isleaf,longNumber,level,isfreeze";
        // Ordering by level, then sort code, then long number fixes the order of siblings and puts
        // shallower rows first.
        DataSet ds = ormOV.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org_structure", selectFields, new QFilter[] { f2, f4,freezeFilter },"level,sortcode,longnumber");
        if (ds != null) {
            try {
                Iterator iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    id = row.getString("org.id");
                    // Only the first row for each org id is kept; since level leads the ordering,
                    // that is its shallowest row.
                    if (idset.contains(id)) {
                        continue;
                    }
                    idset.add(id);
                    String parentid = row.getString("parent.id");
                    String number = row.getString("longNumber");
                    String orgNumber =row.getString("org.number");
                    String name = row.getString("org.name");

                    TreeNode orgLeft = createNode(id, parentid, number, orgNumber, name , showType);
                    // The leaf flag decides whether callers give the node an empty child list to
                    // be filled on expansion.
                    orgLeft.setLeaf(row.getBoolean("isleaf"));

                    if (orgHashMap == null)
                        continue;
                    List<TreeNode> treeNodeList = orgHashMap.get(parentid);
                    if (treeNodeList == null) {
                        treeNodeList = new ArrayList<>(16);
                        orgHashMap.put(parentid, treeNodeList);
                    }
                    treeNodeList.add(orgLeft);
                }
            } finally {
                // The data set is closed even if building a node throws.
                if (ds != null)
                    ds.close();
            }
        }
        return orgHashMap;
    }

    private TreeNode createNode(String id, String parentid, String number, String orgNumber, String name, String showType) {
        TreeNode orgLeft = new TreeNode();
        // Unlike genTreeNode, the data map's number here is the org's own number, while the
        // structure's long number is set on the node itself.
        orgLeft.setId(id);
        orgLeft.setLongNumber(number);
        Map<String, String> data = new HashMap<>(16);
        data.put("name", name);
        data.put("number", orgNumber);
        orgLeft.setData(data);
        orgLeft.setText(getTreeTextByShowType(orgLeft, showType));
        orgLeft.setParentid(parentid);
        return orgLeft;
    }

    /**
     * 获取缓存树数据根节点
     *
     * @return
     */
    protected TreeNode getCacheOrgTreeRoot(String treeKey) {
        // Each call deserializes a new tree from JSON, so changes to it persist only through
        // cacheOrgTreeRoot; null is returned when nothing is cached under the key.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(getPageCache().get(treeKey))) {
            TreeNode orgTreeRoot = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(treeKey),
                    TreeNode.class);
            return orgTreeRoot;
        }
        return null;
    }

    /**
     * 缓存树数据
     *
     * @param orgTreeRoot
     */
    protected void cacheOrgTreeRoot(String treeKey, TreeNode orgTreeRoot) {
        // Serializes the whole tree to JSON under the tree's control key, overwriting the previous
        // root.
        getPageCache().put(treeKey, SerializationUtils.toJsonString(orgTreeRoot));
    }
}
