/*
 * Drives a form that exports and imports models (体系) and picks the base-data types to go with
 * them. Models come from an epm_model query, filtered by app and user permission, and form the
 * left tree. Clicking a model rebuilds a right tree of base-data types and an empty selected tree.
 * Checks made in the right tree are recorded per model id; the go and back buttons move those
 * nodes into and out of the selected tree. Toolbar items start export, import, refresh, the log
 * view and repairs, and closedCallBack handles what the child forms and the background export task
 * return. All state between events is kept in the page cache as JSON or serialized strings, keyed
 * by the constants below.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.controller.DataModelExportController;
import kd.epm.eb.formplugin.dataModelTrans.dto.DataModelFormClosedResult;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportRequest;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportMain;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildTemplate;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DataModelRepairPeriod;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelIsLeafUtil;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 体系导入导出
 */
public class DataModelExportBillV2Plugin extends AbstractFormPlugin {

    /**
     * Page cache key for the key of the current tab. getCacheExportMode reads it back, and the
     * code compares the value with "exportall" and "exportselect" to choose single or multi
     * selection on the right tree.
     */
    private static final String EXPORT_TAB = "radiogroupfield";// 缓存当前页签的key

    /**
     * 模型树
     */
    private static final String CACHE_MODEL_TREE = "model_tree";// 模型树
    // 左边树 模型维度树相关
    private static final String MODEL_TREE_VIEW = "modeltreeap";// 左边树

    /**
     * 基础资料树
     */
    private static final String CACHE_DIM_TREE = "dim_tree";// 维度树 右边树根节点
    /**
     * Page cache key for the JSON of the selected tree's root. goNode and backNode change that
     * tree in place and write it back under this key.
     */
    private static final String CACHE_SELECT_DIM_TREE = "dim_select_tree";// 选中树 右边树根节点
    /**
     * Control key of the right tree. It lists base-data types under a root with id "1000" and is
     * the only tree with a check listener.
     */
    private static final String DIM_TREE_VIEW = "dimtreeap";// 维度树
    /**
     * Control key of the selected tree. Its nodes are copied from the right tree by goNode and
     * removed by backNode.
     */
    private static final String DIM_SELECT_TREE = "dimselecttreeap";// 选中树

    private static final String CACHE_DIM_DETAIL_TREE = "dim_detail_tree";// 维度树二级树
    private static final String DIM_DETAIL_TREE_VIEW = "dimdetailtreeap";// 维度树二级树

    /**
     * The right tree's search box. Its searches and its previous/next buttons use the suffix "_1"
     * in TreeSearchUtil.TreeSearchParam, so their cache entries stay apart from those of the other
     * trees.
     */
    private static final String DIM_SEARCH_CONTROL = "dimsearchap";// 维度树的搜索控件
    /**
     * The selected tree's search box. It pairs with the suffix "_2", just as the right tree's box
     * pairs with "_1".
     */
    private static final String DIM_SEARCH_CONTROL_1 = "dimsearchap1";// 选中树的搜索控件

    // 维度树和选中树的搜索上下控件
    private static final String DIM_SEARCH_BEFORE = "dimsearchbefore";// 维度树的搜索上控件
    /**
     * Previous-result button of the selected tree. click() matches it after lower-casing the
     * control key, so this value has to stay lower case.
     */
    private static final String SELECT_SEARCH_BEFORE = "selectsearchbefore";

    private static final String DIM_SEARCH_NEXT = "dimsearchnext";// 维度树的搜索下控件
    private static final String SELECT_SEARCH_NEXT = "selectsearchnext";

    private static final String FOCUS1 = "focus1";// 维度树的搜索结果定位(左或右)1
    private static final String RESULT_LIST1 = "resultList1";// 维度树的搜索结果信息标识，存放搜索关键字对应的查询结果列表 供下次搜索使用1
    private static final String FOCUS2 = "focus2";// 维度树的搜索结果定位(左或右)2
    private static final String RESULT_LIST2 = "resultList2";// 维度树的搜索结果信息标识，存放搜索关键字对应的查询结果列表 供下次搜索使用2

    private static final String OLD_NODE_CACHE_NAME1 = "oldNodeCacheName1";// 树搜索上次搜索节点1
    private static final String OLD_NODE_CACHE_NAME2 = "oldNodeCacheName2";// 树搜索上次搜索节点2

    /**
     * 树节点缓存
     */
    private static final String CURRENT_MODEL_NODE_ID = "current_model_node_id";
    /**
     * Holds the id of the clicked right-tree node. cacheModelNode removes it on every model click,
     * and isClickedTheSameNode compares right-tree clicks against it.
     */
    private static final String CURRENT_DIM_NODE_ID = "current_dim_node_id";
    /** 点击左树 或右树的当前节点 */
    private static final String CLICK_LEFT_NODE_CACHE = "clickLeftNodeCache";
    private static final String CLICK_RIGHT_NODE_CACHE = "clickRightNodeCache";
    /** 缓存左树对象 */
    private static final String CACHE_MODEL_TREE_NODE = "cachemodeltreenode";
    /** 缓存右树对象 */
    private static final String CACHE_DIM_TREE_NODE = "cachedimtreenode";
    /** 缓存已选树节点列表 */
    private static final String CACHE_SELECT_TREE_NODES = "cacheselecttreenode";
    /** 缓存勾选了基础资料根节点的体系 */
    private static final String CACHE_MODEL_CHECK_ALL_NODE = "cachemodelcheckallnode";
    /** 缓存右树 根节点*/
    private static final String CACHE_RIGHT_TREE_ROOT_NODE = "getCacheRightTreeRootNode";

    /**
     * 工具栏相关
     */
    private static final String TOOLBARAP = "toolbarap";
    /**
     * Toolbar item keys that itemClick switches on. BTN_IMPORT is also the action id of the import
     * form's close callback, which is how closedCallBack recognises it.
     */
    private static final String BTN_EXPORT = "exportap";
    private static final String BTN_IMPORT = "importap";
    private static final String BTN_TRANSPORT_LOG = "btn_transport_log";// 作业日志
    private static final String BTN_REFRESH = "refreshap";

    /**
     * 按钮操作相关的
     */
    private static final String BTN_GO = "go";                    //增加按钮
    /**
     * BTN_GO and BTN_BACK are buttons, not toolbar items. They are registered in registerListener
     * and handled in click() by goNode and backNode.
     */
    private static final String BTN_BACK = "back";                //移除按钮

    /**
     * Used only as the initial capacity of lists; it does not limit how many nodes a list can
     * hold.
     */
    private static final int COLLECTION_SIZE = 16;
    /** 查找树节点时的层级上限 */
    private static final int TREE_MAX_SIZE = 10;
    /** 体系树的根节点 */
    private static final String modelTreeRootNodeId = "100";
    /** 基础资料整树的根节点 */
    private static final String baseDataTreeRootNodeId = "1000";

    /**
     * Logger for this plugin.
     */
    private static Log log = LogFactory.getLog(DataModelExportBillV2Plugin.class);

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // Adds nothing to the base initialisation. Listeners are attached in registerListener
        // instead.
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The click listener is attached to the left tree only. The check listener is attached to
        // the right tree only.
        addTreeNodeClickListeners(); // 树节点点击事件
        addTreeNodeCheckListeners();
        addTreeSearchClickListeners();

        // click() lower-cases each control key before its switch, so every key registered here
        // must be lower case to reach its case.
        addClickListeners("searchbefore", "searchnext");//树上的查找上下控件
        addClickListeners("dimsearchbefore", "dimsearchnext", "selectsearchbefore", "selectsearchnext",
            BTN_GO, BTN_BACK);

        // Toolbar items report through itemClick, not click, so they are registered separately
        // from the buttons above.
        addItemClickListeners(TOOLBARAP);

        addTabSelectListener();
    }

    /**
     * 增加三个搜索的监听
     */
    private void addTreeSearchClickListeners() {
        //左边树增加搜索回车事件
        Search searchLeft = (Search)this.getControl("searchap");
        // Searching the left tree: the text is lower-cased and trimmed, TreeSearchUtil stores the
        // matches in the page cache, and the first match at index 0 is then clicked in the tree so
        // the focus moves to it.
        searchLeft.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (StringUtils.isNotBlank(event.getText())) {
                    TreeSearchUtil.TreeSearchParam treeSearchParam = new TreeSearchUtil.TreeSearchParam(MODEL_TREE_VIEW, CACHE_MODEL_TREE);
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), DataModelExportBillV2Plugin.this.getView(), getPageCache(),
                            treeSearchParam, true);
                    String resultStr = getPageCache().get(treeSearchParam.getResultList());
                    if (StringUtils.isNotBlank(resultStr)) {
                        // The result list is stored as a Base64-serialized List<TreeNode>, which
                        // is why it is read back with deSerializeFromBase64 instead of the JSON
                        // helper.
                        List<TreeNode> nodes = SerializationUtils.deSerializeFromBase64(resultStr);
                        if (nodes != null && nodes.size() > 0) {
                            TreeNode node = nodes.get(0);
                            TreeView tree = (TreeView)getView().getControl(treeSearchParam.getTreeKey());
                            tree.treeNodeClick(node.getParentid(), node.getId());
                        }
                    }


                } else {
                    // Blank text runs no search. The user only gets a prompt to type a name or
                    // code and press Enter.
                    getView().showTipNotification(
                        ResManager.loadKDString("请输入名称或编码，按回车键确认。", "DataModelExportBillV2Plugin_0", "epm-eb-formplugin",
                            new Object[0]));
                }
            }
        });

        //右上边的 搜索
        Search searchRight = (Search) this.getControl(DIM_SEARCH_CONTROL);
        // Searching the right tree. Unlike the left tree, it only marks the matches and does not
        // click the first one, so it never triggers a rebuild.
        searchRight.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (StringUtils.isNotBlank(event.getText())) {
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(),
                            new TreeSearchUtil.TreeSearchParam(DIM_TREE_VIEW, CACHE_DIM_TREE, "_1"));
                } else {
                    getView().showTipNotification(
                        ResManager.loadKDString("请输入名称或编码，按回车键确认。", "DataModelExportBillV2Plugin_0", "epm-eb-formplugin",
                            new Object[0]));
                }
            }
        });

        //右下面的已选中的树节点 搜索
        Search searchSelected = (Search) this.getControl(DIM_SEARCH_CONTROL_1);
        // Searching the selected tree works like the right tree but with the suffix "_2", so the
        // two searches keep separate result lists.
        searchSelected.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (StringUtils.isNotBlank(event.getText())) {
                    TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(),
                            new TreeSearchUtil.TreeSearchParam(DIM_SELECT_TREE, CACHE_SELECT_DIM_TREE, "_2"));
                } else {
                    getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请输入名称或编码，按回车键确认。", "DataModelExportBillV2Plugin_0", "epm-eb-formplugin",
                                            new Object[0]));
                }
            }
        });
    }

    /**
     * 增加页签监听
     */
    private void addTabSelectListener() {
        Tab tab = this.getControl("tabap");
        // On "exportall" only flexpanelap8 is shown. On any other tab all three panels are shown,
        // and if a model has been clicked the selected tree is rebuilt as a bare root, which drops
        // the nodes added to it earlier.
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent tabSelectEvent) {
                String key = tabSelectEvent.getTabKey();
                if ("exportall".equalsIgnoreCase(key)) { // 导出整个体系
                    getView().setVisible(true, "flexpanelap8");
                    getView().setVisible(false, "flexpanelap9", "flexpanelap10"); // 把
                                                                                  // 选中的基础资料全部隐藏

                } else {
                    getView().setVisible(true, "flexpanelap8", "flexpanelap9", "flexpanelap10");
                    if (getCacheCurrentLeftNodeID() != null) {
                        initSelectedTree();
                    }
                }
                // The new key must be cached before setMulti2DimTree runs, because that method
                // reads the mode back from the page cache.
                getPageCache().put(EXPORT_TAB, key);
                setMulti2DimTree();
            }
        });
    }

    /**
     * 右边的维度树可多选，和只可单选
     */
    private void setMulti2DimTree() {
        // "exportall" makes the right tree single-select and "exportselect" makes it multi-select.
        // Any other value leaves the current setting as it is.
        TreeView tree = getView().getControl(DIM_TREE_VIEW);
        if (StringUtils.equals(getCacheExportMode(), "exportall")) {
            tree.setMulti(false);
        } else if (StringUtils.equals(getCacheExportMode(), "exportselect")) {
            tree.setMulti(true);
        }
    }

    /**
     * 获取选择的树节点的 详细树及已选
     */
    private void getRightTreeByLeftTree() {
        // Without a clicked model there is no id to key the per-model caches by, so nothing is
        // built.
        if (StringUtils.isEmpty(getCacheCurrentLeftNodeID())) {
            return;
        }
        refreshRightTree();// 加载右上边的维度树
        refreshSelectedTree();// 加载已选中的树
    }

    /**
     * 体系树节点点击
     * 
     * @param evt
     */
    public void clickTreeNode(TreeNodeEvent evt) {
        // Only clicks on the left tree count here. Clicking the root "100" empties both right
        // trees instead of building base data for it.
        String nodeId = (String) evt.getNodeId();
        TreeView source = (TreeView)evt.getSource();
        if (MODEL_TREE_VIEW.equals(source.getKey())) {
            // The model id must be cached before the rebuild, because cacheRightTreeRootNode
            // stores the new right tree under getCacheCurrentLeftNodeID.
            cacheModelNode(nodeId);
            if (modelTreeRootNodeId.equals(nodeId)) { // 根节点，不需要刷新右边的树
                TreeView treeRight = getView().getControl(DIM_TREE_VIEW);
                treeRight.deleteAllNodes();
                TreeView treeSelected = getView().getControl(DIM_SELECT_TREE);
                treeSelected.deleteAllNodes();
            } else {
                getRightTreeByLeftTree();
            }
        }
    }

    /**
     * 将节点放在缓存中
     * 
     * @param clickNode
     * @param caheTreeKey
     *            存放左边树还是右边树的节点
     */
    private void putClickNodeToCache(TreeNode clickNode, String caheTreeKey) {
        // A blank key makes this a no-op. The node is stored as JSON, and getClickNodeFromCache
        // reads it back.
        if (StringUtils.isNotBlank(caheTreeKey)) {
            getPageCache().put(caheTreeKey, SerializationUtils.toJsonString(clickNode));
        }
    }

    /**
     * 重新加载右边树
     */
    private void refreshRightTree() {
        initRightTree();

        Search searchSelected = (Search) this.getControl(DIM_SEARCH_CONTROL);
        // Clearing the search box and TreeSearchUtil's cache for "_1" stops previous/next from
        // stepping through matches that belong to the model shown before.
        searchSelected.setSearchKey("");  //清空之前的搜索
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam(DIM_TREE_VIEW, CACHE_DIM_TREE, "_1"));
    }

    /**
     * 重新加载右下的已选基础资料
     */
    private void refreshSelectedTree() {
        // Same order as refreshRightTree, but for the selected tree and its "_2" search state.
        initSelectedTree();

        Search searchSelected = (Search) this.getControl(DIM_SEARCH_CONTROL_1);
        searchSelected.setSearchKey("");  //清空之前的搜索
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam(DIM_SELECT_TREE, CACHE_SELECT_DIM_TREE, "_2"));
    }


    /**
     * 初始化右边的维度树
     */
    private void initRightTree() {
        // The single- or multi-select setting is applied again on every rebuild, so the new tree
        // matches the cached tab.
        TreeView treeRight = getView().getControl(DIM_TREE_VIEW);
        if (StringUtils.equals(getCacheExportMode(), "exportall")) {
            treeRight.setMulti(false); // 整个体系下面的树为单选树
        } else {
            treeRight.setMulti(true);
        }

        TreeNode rightNode = generateRightTree();
        // Existing nodes are deleted before the new root is added, so the tree never shows two
        // "基础资料" roots.
        treeRight.deleteAllNodes();
        treeRight.addNode(rightNode);
        spreadAllNode(rightNode); // 展开根节点
        // The JSON copy cached under CACHE_DIM_TREE is what checkTreeNode and
        // addNodeToSelectedTree search to find nodes by id.
        cacheRootNode(rightNode, CACHE_DIM_TREE); // 缓存树
        // The right tree is also cached per model id. Switching models writes another entry to
        // this map instead of replacing the earlier ones.
        cacheRightTreeRootNode(rightNode);// 缓存各模型下右边树的根节点信息

        // 清空上一次保存在缓存中节点数据
        getPageCache().put(CACHE_DIM_TREE_NODE, null);
    }

    /**
     * 初始化已选树
     */
    private void initSelectedTree() {
        // The selected tree is always multi-select, because backNode removes every checked node in
        // one go.
        TreeView treeRight = getView().getControl(DIM_SELECT_TREE);
        treeRight.setMulti(true);

        TreeNode selectNode = generateSelectedTree();
        treeRight.deleteAllNodes();
        treeRight.addNode(selectNode);
        spreadAllNode(selectNode);// 展开根节点
        cacheRootNode(selectNode, CACHE_SELECT_DIM_TREE);
    }

    /**
     * 获取缓存右树
     * 
     * @return 各体系对应的维度树根节点
     */
    private Map<String, TreeNode> getCacheRightTreeRootNode() {
        // When nothing is cached yet, a new empty map is returned, so callers never receive null
        // from this path.
        Map<String, TreeNode> rootMap = null;
        String cache = getPageCache().get(CACHE_RIGHT_TREE_ROOT_NODE);
        if (StringUtils.isNotBlank(cache)) {
            rootMap = (Map<String, TreeNode>)ObjectSerialUtil.deSerializedBytes(cache);
        } else {
            rootMap = new HashMap<>(16);
        }

        return rootMap;
    }

    /**
     * 维度树 右边树保存根节点
     */
    private void cacheRightTreeRootNode(TreeNode root) {
        // The entry for the current model is overwritten on each rebuild, and the whole map is
        // serialized back under CACHE_RIGHT_TREE_ROOT_NODE.
        Map<String, TreeNode> rootMap = getCacheRightTreeRootNode();
        if (rootMap != null) {
            rootMap.put(getCacheCurrentLeftNodeID(), root);
        }
        this.getPageCache().put(CACHE_RIGHT_TREE_ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootMap));  //保存当前模型对应的基础资料树
    }

    /**
     * 生成维度树结构，添加上多级结构
     * 
     * @return
     */
    private TreeNode generateRightTree() {
        // The root id "1000" is the value goNode, backNode and addNodeToSelectedTree test to skip
        // or keep the root, so it must stay equal to baseDataTreeRootNodeId.
        TreeNode rootRight = new TreeNode();
        rootRight.setId(baseDataTreeRootNodeId);
        rootRight.setText(ResManager.loadKDString("基础资料", "DataModelExportBillV2Plugin_1", "epm-eb-formplugin", new Object[0]));
        rootRight.setParentid("");

        Map<String, String> data = new HashMap<>(16);
        data.put("name", ResManager.loadKDString("基础资料", "DataModelExportBillV2Plugin_1", "epm-eb-formplugin", new Object[0]));
        data.put("level", "1");
        data.put("id", "1000");
        rootRight.setData(data);

        Long.valueOf(getCacheCurrentLeftNodeID());

        // Enum entries of level 0 come first and level 1 entries are appended, and this order
        // becomes the child order under the root. The model entry itself is removed because the
        // model is picked in the left tree.
        List<String> numbers = DataModelTransEnum.getNumberByLevel(0);
        numbers.addAll(DataModelTransEnum.getNumberByLevel(1));
        numbers.remove(DataModelTransEnum.model.getNumber());

        // In the new budget app, the numbers returned by getNewEbIgnoreForm are removed from this
        // list in place.
        filter4NewEbApp(numbers);// 过滤，只导入部分基础资料给规划用。

        List<TreeNode> treeNodes = new ArrayList<TreeNode>(16);
        for (String number : numbers) {
            // Each type node uses the enum number as its id and long number and the form id as its
            // type. Its data "id" holds the enum's dseq, not the node id.
            DataModelTransEnum dataModel = DataModelTransEnum.getEnumByNumber(number);
            TreeNode node = new TreeNode();
            node.setId(dataModel.getNumber());
            node.setText(dataModel.getChineseName());
            node.setLongNumber(dataModel.getNumber());
            node.setType(dataModel.getFormID());
            node.setParentid(rootRight.getId());// 添加上多级结构

            Map<String, String> data1 = new HashMap<>();
            data1.put("id", String.valueOf(dataModel.getDseq()));
            data1.put("name", dataModel.getChineseName());
            data1.put("number", dataModel.getNumber());
            // addNodeToSelectedTree sorts nodes by this "level" string, so the root's "1" places
            // it before the type nodes' "2".
            data1.put("level", "2"); // 体系树是3级点击，右边树是二级点击
            node.setData(data1);
            treeNodes.add(node);

            if (node.getChildren() != null && node.getChildren().size() == 0) {
            }
        }
        rootRight.setChildren(treeNodes);

        return rootRight;
    }

    /**
     * The selected tree starts as a lone root with the same id "1000" as the right tree's root.
     * Parent ids copied from right-tree nodes can therefore be found in it.
     */
    private TreeNode generateSelectedTree() {
        TreeNode rootRight = new TreeNode();
        rootRight.setId(baseDataTreeRootNodeId);
        rootRight.setText(ResManager.loadKDString("基础资料", "DataModelExportBillV2Plugin_1", "epm-eb-formplugin", new Object[0]));
        rootRight.setParentid("");

        Map<String, String> data = new HashMap<>(16);
        data.put("name", ResManager.loadKDString("基础资料", "DataModelExportBillV2Plugin_1", "epm-eb-formplugin", new Object[0]));
        data.put("level", "1");
        data.put("id", "1000");
        rootRight.setData(data);

        return rootRight;
    }

    /**
     * 获得导出的方式，整个体系或者只是部分内容 获取的是tab的值
     * 
     * @return
     */
    private String getCacheExportMode() {
        return getPageCache().get(EXPORT_TAB);
    }

    /**
     * 缓存体系树当前点击的节点
     * 
     * @param nodeId 点击的节点id
     */
    private void cacheModelNode(String nodeId) {
        // The old right-tree node id is removed, so a click on a node of the new right tree is not
        // taken for a repeat click.
        getPageCache().put(CURRENT_MODEL_NODE_ID, nodeId);
        getPageCache().remove(CURRENT_DIM_NODE_ID);

        TreeNode root = getCacheRootNode(CACHE_MODEL_TREE);
        if (root != null) {
            // The full node, up to depth TREE_MAX_SIZE, is stored under CLICK_LEFT_NODE_CACHE.
            // Export, the repairs, refresh focus and the range callback all read it from there.
            TreeNode node = root.getTreeNode(nodeId, TREE_MAX_SIZE);
            putClickNodeToCache(node, CLICK_LEFT_NODE_CACHE);
        }
    }

    /**
     * 从缓存中获取当前模型ID
     * 
     * @return
     */
    private String getCacheCurrentLeftNodeID() {
        return getPageCache().get(CURRENT_MODEL_NODE_ID);
    }

    /**
     * 注册右边维度树的勾选监听
     */
    private void addTreeNodeCheckListeners() {
        // Checks in the selected tree need no listener, because goNode and backNode read that
        // tree's checked ids straight from its state.
        TreeView treeRight = getView().getControl(DIM_TREE_VIEW);
        treeRight.addTreeNodeCheckListener(new TreeNodeCheckListener() {

            @Override
            public void treeNodeCheck(TreeNodeCheckEvent evt) {
                checkTreeNode(evt);
            }
        });
    }

    /**
     * 从缓存中获取上次传进来的根节点
     * 
     * @return
     */
    private TreeNode getCacheRootNode(String cacheTreeKey) {
        // Returns null when the key has no cached JSON. Callers such as backNode and
        // addNodeToSelectedTree test for null and stop.
        String cache = getPageCache().get(cacheTreeKey);
        if (StringUtils.isNotEmpty(cache)) {
            return SerializationUtils.fromJsonString(cache, TreeNode.class);
        }
        return null;
    }

    /**
     * 记录右边维度树的勾选节点
     */
    private void checkTreeNode(TreeNodeCheckEvent evt) {
        // Only checks in the right tree are handled. The checked id is looked up in the cached
        // JSON tree, which holds the children that the event does not carry.
        TreeNode root = null;
        TreeView source = (TreeView)evt.getSource();
        String nodeId = evt.getNodeId().toString();
        boolean isChecked = evt.getChecked();
        if (DIM_TREE_VIEW.equals(source.getKey())) {// 右上边树的逻辑
            root = getCacheRootNode(CACHE_DIM_TREE);
            if (root != null) {
                TreeNode treeNode = root.getTreeNode(nodeId, TREE_MAX_SIZE);
                cacheCheckedTreeNodes(treeNode, isChecked); // 缓存起来
            }
        }
    }

    /**
     * 右上角 缓存选中的 二级树节点
     * 
     * @param treeNode
     * @param isChecked
     */
    private void cacheCheckedTreeNodes(TreeNode treeNode, boolean isChecked) {
        // The tree's whole checked state decides whether the root "1000" is checked at this
        // moment. The result is recorded per model in CACHE_MODEL_CHECK_ALL_NODE before the node
        // list is updated.
        TreeView tree = getView().getControl(DIM_TREE_VIEW);
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds.contains(baseDataTreeRootNodeId)) {
            cacheAllCheckedModel(true);
        } else {
            cacheAllCheckedModel(false);
        }

        // Checked nodes are kept per model id. For example, checking root "1000" under model 42
        // stores the root and every type node under key "42", and entries for other models stay
        // untouched.
        Map<String, List<TreeNode>> treeNodeMap = getCacheCheckedRightTreeNodes();
        List<TreeNode> treeNodes = treeNodeMap.get(getCacheCurrentLeftNodeID());
        if (null == treeNodes) {
            treeNodes = new ArrayList<TreeNode>(COLLECTION_SIZE);
        }

        putTreeNode2List(treeNodes, treeNode, isChecked); // 把该节点树放入到列表中
        treeNodeMap.put(getCacheCurrentLeftNodeID(), treeNodes);

        getPageCache().put(CACHE_DIM_TREE_NODE, ObjectSerialUtil.toByteSerialized(treeNodeMap));// 保存选中的基础资料树信息

    }

    /**
     * 把节点对应的树放在List中<br>
     * 说明：<br>
     * 1.通过isChecked判断其操作<br>
     * 2.勾选时不包含则添加，取消勾选时包含则去除<br>
     * 3.是否包含以节点id的比较为准<br>
     * 
     * @param treeNodes
     *            已操作的被缓存的列表（或待操作列表）
     * @param treeNode
     *            当前选择的节点树
     * @param isChecked
     *            是否被选中
     * 
     */
    private void putTreeNode2List(List<TreeNode> treeNodes, TreeNode treeNode, boolean isChecked) {
        // A null list is a no-op. When checking, nodes are added by id only if missing; when
        // unchecking, they are removed by id. For example, unchecking the root removes the root
        // and every type node, while unchecking one type node removes only that node.
        if (null == treeNodes) {// 待操作列表为null，直接返回
            return;
        }

        // 1.获取该节点树上的所有节点并且遍历,将其循环插入
        List<TreeNode> allChildren = new ArrayList<TreeNode>(COLLECTION_SIZE);
        getAllChildren(treeNode, allChildren);
        allChildren.forEach(child -> {
            if (isChecked) {
                if (!containsNode(treeNodes, child)) {
                    treeNodes.add(child);
                }
            } else {
                if (containsNode(treeNodes, child)) {
                    removeNode(treeNodes, child);
                }
            }
        });
    }

    /**
     * 判断缓存列表中是否包含当前节点<br>
     * 逻辑说明：<br>
     * 依据节点id进行判断, 根据id比较，相同则返回true，不同则返回false<br>
     * 
     * @param treeNodes
     * @param treeNode
     * @return 根据节点id比较，相同则返回true，不同则返回false<br>
     * 
     */
    private boolean containsNode(List<TreeNode> treeNodes, TreeNode treeNode) {
        // Linear search that compares ids only, so two different TreeNode objects with the same id
        // count as the same node.
        for (TreeNode node : treeNodes) {
            if (StringUtils.equals(treeNode.getId(), node.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 动态移除当前节点树，根据节点id的比较为准<br>
     * 
     * @param treeNodes
     *            待操作列表
     * @param treeNode
     *            待移除缓存的节点
     */
    private void removeNode(List<TreeNode> treeNodes, TreeNode treeNode) {
        // Every entry with a matching id is removed, not only the first one.
        Iterator<TreeNode> iterator = treeNodes.iterator();
        while (iterator.hasNext()) {
            TreeNode node = iterator.next();
            if (StringUtils.equals(treeNode.getId(), node.getId())) {
                iterator.remove();
            }
        }
    }

    /**
     * 依据树状结构进行遍历，收集目标树节点及其下所有的子节点<br>
     * 
     * @param treeNode
     *            根节点
     * @param treeNodes
     * 
     */
    private void getAllChildren(TreeNode treeNode, List<TreeNode> treeNodes) {
        // Collects nodes parent first. Children that have their own children also get those
        // grandchildren added here, and the recursive call adds them again. putTreeNode2List's
        // containsNode check keeps such repeats out of the cached list.
        treeNodes.add(treeNode);// 先添加父节点
        if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) { // 说明有子节点
            for (TreeNode node : treeNode.getChildren()) {
                if (node != null && node.getChildren() != null) {
                    treeNodes.addAll(node.getChildren()); // 将第一级节点放入，其节点下含有子节点等详细信息，下次可做比较
                }

                getAllChildren(node, treeNodes);
            }
        }
    }

    /**
     * 获取缓存中右边树勾选的节点<br>
     * 说明：<br>
     * 以当前模型id为key, 对应模型的被操作节点树列表为value,以map键值对形式对数据进行保存<br>
     * 
     * @return 关于模型id为key, 对应模型的被操作节点树列表为键值对
     * 
     */
    private Map<String, List<TreeNode>> getCacheCheckedRightTreeNodes() {
        // Map from model id to that model's checked right-tree nodes. An empty map is returned
        // when nothing is cached, and goNode treats that as nothing to add.
        Map<String, List<TreeNode>> treeNodeMap = null;
        String treeNodeCache = getPageCache().get(CACHE_DIM_TREE_NODE);
        if (StringUtils.isNotBlank(treeNodeCache)) {
            treeNodeMap = (Map<String, List<TreeNode>>)ObjectSerialUtil.deSerializedBytes(treeNodeCache);
        } else {
            treeNodeMap = new HashMap<>(16);
        }
        
        return treeNodeMap;
    }

    /**
     * 记录当前体系是否勾选了基础资料根节点<br>
     * 
     * @param isChecked
     *            右边树的根节点是否被勾选
     */
    private void cacheAllCheckedModel(boolean isChecked) {
        // Keeps the set of model ids whose right-tree root is checked. Checking adds the current
        // model id; unchecking removes every copy of it.
        Set<String> modelIds = getCacheAllCheckedModel();
        if (isChecked) {
            // 1.选择添加
            modelIds.add(getCacheCurrentLeftNodeID());
        } else {
            // 2.取消勾选时移除
            Iterator<String> iterator = modelIds.iterator();
            while (iterator.hasNext()) {
                String id = iterator.next();
                if (StringUtils.equals(id, getCacheCurrentLeftNodeID())) {
                    iterator.remove();
                }
            }
        }
        
        getPageCache().put(CACHE_MODEL_CHECK_ALL_NODE, ObjectSerialUtil.toByteSerialized(modelIds));
    }

    /**
     * 获取缓存中的根结节点操作记录<br>
     * 
     * @return 缓存中的根结节点操作记录
     */
    private Set<String> getCacheAllCheckedModel() {
        // Returns an empty set when nothing is cached, so cacheAllCheckedModel can add to it
        // directly.
        Set<String> set = null;
        String cache = getPageCache().get(CACHE_MODEL_CHECK_ALL_NODE);
        if (StringUtils.isNotBlank(cache)) {
            set = (Set<String>)ObjectSerialUtil.deSerializedBytes(cache);
        } else {
            set = new HashSet<>(16);
        }
        
        return set;
    }

    /**
     * 注册树的节点点击事件 触发clickTreeNode
     * 
     */
    private void addTreeNodeClickListeners() {
        // A click on the model that is already current is ignored. Rebuilding would otherwise wipe
        // the right trees and the checked-node cache for no change.
        TreeView treeLeft = getView().getControl(MODEL_TREE_VIEW);
        treeLeft.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                if (isClickedTheSameNode(evt)) {
                    return;
                }
                clickTreeNode(evt);
            }
        });
    }

    /**
     * 判断 重复点击相同
     * 
     * @param evt
     * @return 点击的是当前已选节点时为true
     */
    private boolean isClickedTheSameNode(TreeNodeEvent evt) {
        // For the left tree the click is compared with the cached model id, for the right tree
        // with the cached right-node id. Any other tree never counts as a repeat.
        String nodeId = (String) evt.getNodeId();
        TreeView source = (TreeView)evt.getSource();
        if (MODEL_TREE_VIEW.equals(source.getKey())) {
            return StringUtils.equals(nodeId, getCacheCurrentLeftNodeID());
        } else if (DIM_TREE_VIEW.equals(source.getKey())) {
            return StringUtils.equals(nodeId, getCacheCurrentRightNodeID());
        }
        return false;
    }

    /**
     * 获取缓存的右边树 选中的节点信息 （维度）
     * 
     * @return
     */
    private String getCacheCurrentRightNodeID() {
        return getPageCache().get(CURRENT_DIM_NODE_ID);
    }

    /**
     * 创建新单据后执行
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: the left tree is built first, then the panels follow the current tab, and
        // the tab key is cached last so later rebuilds read the right mode.
        super.afterCreateNewData(e);
        initLeftTree();
        setTabVisible();
        cacheExportMode();
    }

    /**
     * 设置tab标签的visible属性 和 对应的两个控件的visible属性
     */
    private void setTabVisible() {
        // Uses the same panel rule as the tab listener, applied once to the tab that is open when
        // the form is created.
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();// 获取当前显示的tab的key
        if ("exportall".equalsIgnoreCase(currentTab)) { // 导出整个体系
            getView().setVisible(true, "flexpanelap8");
            getView().setVisible(false, "flexpanelap9", "flexpanelap10"); // 把
                                                                          // 选中的基础资料全部隐藏

        } else {
            getView().setVisible(true, "flexpanelap8", "flexpanelap9", "flexpanelap10");
        }
    }

    /**
     * 缓存当前页签作为导出方式
     */
    private void cacheExportMode() {
        // Stores the key of the tab that is currently open, which setMulti2DimTree and
        // initRightTree read later.
        String key = ((Tab)this.getControl("tabap")).getCurrentTab();
        getPageCache().put(EXPORT_TAB, key);
    }

    /**
     * 初始化 体系 树，缓存树
     */
    private void initLeftTree() {
        // The left tree is rebuilt from a fresh query and its JSON is re-cached, so later lookups
        // by id see the same models that are on screen.
        TreeView treeLeft = getView().getControl(MODEL_TREE_VIEW);
        TreeNode leftNode = generateLeftTree();
        treeLeft.deleteAllNodes();
        treeLeft.addNode(leftNode);
        if (leftNode != null) {
            leftNode.setIsOpened(true);// 设置根节点打开
        }
        cacheRootNode(leftNode, CACHE_MODEL_TREE);// 缓存左边树的根节点
    }

    /**
     * 获得当前用户维度权限范围内的模型
     * 
     * @param view
     * @return
     */
    public static List<QFilter> getModelFilter(IFormView view) {
        // Always starts with the app filter. A parent view of epm_user_assignperm adds ids from
        // ModelServiceHelper; any other parent view adds ids from MemberPermHelper; without a
        // parent view only the app filter is returned.
        QFilter qf = ModelUtil.getModelQfilterByApp(view);
        List<QFilter> modelQFilters = new ArrayList<>();
        modelQFilters.add(qf);
        if (view.getParentView() != null) {
            if ("epm_user_assignperm".equals(view.getParentView().getEntityId())) {// 分配权限进来的
                Set<Long> ids = ModelServiceHelper.getLimitedModelListByUser(null);// 获取当前主体自身权限范围内有权限的ID
                modelQFilters.add(new QFilter("id", "in", ids));
            } else {// 维度权限进来的
                String source = view.getEntityId();
                if ((view instanceof ListView) && "bos_list".equals(source)) {
                    source = ((ListView)view).getBillFormId();
                } else if ((view instanceof ListView) && "bos_templatetreelist".equals(source)) {
                    source = ((ListView)view).getBillFormId();
                } else if ((view instanceof ListView) && "bos_treelist".equals(source)) {
                    source = ((ListView)view).getBillFormId();
                }
                QFilter superid = new QFilter("id", "in",
                    MemberPermHelper.getLimitedModelListByUser());// 获取超级管理范围内的ID
                modelQFilters.add(superid);
            }
        }
        return modelQFilters;
    }

    /**
     * 初始化左边的树
     * 
     * @return
     */
    private TreeNode generateLeftTree() {
        // The root id "100" is the value clickTreeNode, the repairs and the export test to reject
        // a click on the root.
        TreeNode rootleft = new TreeNode();
        // 这里必须为字符串
        rootleft.setId(modelTreeRootNodeId);
        rootleft.setText(ResManager.loadKDString("体系", "DataModelExportBillV2Plugin_2", "epm-eb-formplugin", new Object[0]));
        rootleft.setParentid("");
        Map<String, String> data = new HashMap<>(16);
        data.put("name", ResManager.loadKDString("体系", "DataModelExportBillV2Plugin_2", "epm-eb-formplugin", new Object[0]));
        data.put("level", "1");
        data.put("id", modelTreeRootNodeId);
        rootleft.setData(data);

        // A special_appId custom parameter replaces the app filter with an equality filter on
        // ReportType.
        Object appId = this.getView().getFormShowParameter().getCustomParam("special_appId");
        QFilter qFilter = null;
        if (appId == null) {
            qFilter = ModelUtil.getModelQfilterByApp(this.getView());
        } else {
            qFilter = new QFilter("ReportType", "=", appId.toString());
        }

        // Rows come newest first by createtime, and this order carries through to the top-level
        // list and to each parent's children.
        DynamicObjectCollection modelList = QueryServiceHelper.query("epm_model", "id,name,number,shownumber, level, parentnumber",
            qFilter.toArray(), "createtime desc");
        // With no models, the tree is just the "体系" root.
        if (CollectionUtils.isEmpty(modelList)) {
            return rootleft;
        }

        Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser(); // 当前用户有权限的体系

        // 第一步先构建所有的节点树
        Map<String, TreeNode> modelTreeNodeMap = new HashMap<>(16);
        for (DynamicObject model : modelList) {
            TreeNode node = new TreeNode();
            node.setId(model.getString("id"));
            // Nodes are labelled "name(shownumber)", for example a model named Plan with show
            // number P01 reads "Plan(P01)".
            node.setText(model.getString("name") + '(' + model.getString("shownumber") + ')');
            node.setLongNumber(model.getString("shownumber"));
            node.setParentid(rootleft.getId());// 添加上多级结构

            Map<String, String> data1 = new HashMap<>();
            data1.put("id", model.getString("id"));
            data1.put("name", model.getString("name"));
            data1.put("number", model.getString("shownumber"));
            // The level is shifted by two so the root is level 1. For example, a model of level 1
            // is stored as "3" and one of level 2 as "4".
            data1.put("level", (model.getInt("level") + 2) + ""); // 根节点为1级，体系层级从下一级开始
            node.setData(data1);
            // Nodes are keyed by shownumber because parentnumber refers to the parent's show
            // number. A repeated show number keeps only the last row's node.
            modelTreeNodeMap.put(model.getString("shownumber"), node);
        }

        // 第二步构建父子关系
        List<TreeNode> treeNodes = new ArrayList<>(COLLECTION_SIZE);
        for (DynamicObject model : modelList) {
            String shownumber = model.getString("shownumber");
            TreeNode treeNode = modelTreeNodeMap.get(shownumber);
            if (treeNode == null) {
                continue;
            }

            String parentnumber = model.getString("parentnumber");
            // Models without a parent number, and models whose parent is not among the query
            // results, are placed directly under the root.
            if (StringUtils.isEmpty(parentnumber)) {
                treeNodes.add(treeNode);
            } else {
                TreeNode parentTreeNode = modelTreeNodeMap.get(parentnumber);
                if (parentTreeNode == null) { // 防止出现根下面没有父节点，而导致新建树形列表没有节点
                    treeNodes.add(treeNode);
                } else {
                    treeNode.setParentid(parentTreeNode.getId());
                    parentTreeNode.addChild(treeNode);
                }
            }
        }

        // 第三步，过滤层级和权限
        Iterator<TreeNode> iterator = treeNodes.iterator();
        while (iterator.hasNext()) {
            TreeNode treeNode = iterator.next();
            String id = treeNode.getId();
            Map<String, String> dataMap = (Map<String, String>)treeNode.getData();
            String levelStr = dataMap.get("level");
            int level = Integer.parseInt(levelStr);
            if (level > 3) { // 只保留层级不超过3的节点
                iterator.remove();
                continue;
            }

            if (!limitedModelListByUser.contains(IDUtils.toLong(id))) { // 无权限的体系去掉
                iterator.remove();
            }
        }

        rootleft.setChildren(treeNodes);

        return rootleft;
    }

    /**
     * 展开树节点
     * 
     * @param treenode
     */
    private void spreadAllNode(TreeNode treenode) {
        // Only the given node is marked opened; its descendants keep their own flag.
        if (treenode == null) {
            return;
        }

        treenode.setIsOpened(true);
    }

    /**
     * 缓存树及所有树节点
     * 
     * @param root
     *            树
     */
    private void cacheRootNode(TreeNode root, String cacheTreeKey) {
        // Caches the tree as it is at call time. Later changes to the object, as in goNode and
        // backNode, have to be cached again to be seen.
        if (StringUtils.isNotBlank(cacheTreeKey)) {
            getPageCache().put(cacheTreeKey, SerializationUtils.toJsonString(root));
        }
    }

    /**
     * 需要注册监听,按钮点击
     */
    @Override
    public void click(EventObject evt) {

        // The control key is lower-cased before the switch, so all case labels must be lower case.
        super.click(evt);

        Control control = (Control)(evt.getSource());
        String key = control.getKey().toLowerCase();
        switch (key) {
            case "searchbefore":
                // Previous/next on the left tree only run once a search has stored results under
                // "resultList". Otherwise the user is asked to search first.
                if (checkResultList("resultList")) {
                    TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam(MODEL_TREE_VIEW, CACHE_MODEL_TREE, TreeSearchUtil.SearchBtnStatus.LEFT));
                }
                break;
            case "searchnext":
                if (checkResultList("resultList")) {
                    TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam(MODEL_TREE_VIEW, CACHE_MODEL_TREE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                }
                break;
            // The right and selected trees' previous/next buttons run without that check; only
            // their suffix and direction differ.
            case DIM_SEARCH_BEFORE:   // 维度树点击
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                    new TreeSearchUtil.TreeSearchParam(DIM_TREE_VIEW, CACHE_DIM_TREE, "_1", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case DIM_SEARCH_NEXT: // 维度树点击
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                    new TreeSearchUtil.TreeSearchParam(DIM_TREE_VIEW, CACHE_DIM_TREE, "_1", TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case SELECT_SEARCH_BEFORE:   // 已选树点击
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam(DIM_SELECT_TREE, CACHE_SELECT_DIM_TREE, "_2", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case SELECT_SEARCH_NEXT: // 已选树点击
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(),
                        new TreeSearchUtil.TreeSearchParam(DIM_SELECT_TREE, CACHE_SELECT_DIM_TREE, "_2", TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case BTN_GO: // 增加
                goNode();
                break;
            case BTN_BACK: // 移除
                backNode();
                break;
            default:
                break;
        }
    }

    /**
     * 判断缓存中是否存在搜索到的节点列表信息
     * 
     * @param resultList
     *            搜索结果存放的缓存key
     * @return
     */
    private boolean checkResultList(String resultList) {
        // Only a missing entry counts as no search; an empty string passes.
        String rowcache = getPageCache().get(resultList);
        if (rowcache == null) {
            getView().showTipNotification(
                ResManager.loadKDString("请输入名称或编码，按回车键确认。", "DataModelExportBillV2Plugin_0", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;

    }

    /**
     * 注册事件,需要注册监听
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar item keys are matched exactly as given, without lower-casing.
        super.itemClick(evt);
        String actionKey = evt.getItemKey();
        switch (actionKey) {
            case BTN_IMPORT:
                doImport();
                break;
            case BTN_EXPORT:
                exportModel();
                break;
            // Refresh resets the left tree and the tab, then rebuilds the right trees for the
            // model id that is still cached, and moves the focus back to the cached left node.
            case BTN_REFRESH:
                doRefresh();
                getRightTreeByLeftTree();// 刷新树的时候重新加载基础参数
                // 获取上次焦点
                TreeNode node = getClickNodeFromCache(CLICK_LEFT_NODE_CACHE);
                if (node != null) {
                    TreeView tree = (TreeView)(getView().getControl(MODEL_TREE_VIEW));
                    tree.focusNode(node);
                }
                break;
            case BTN_TRANSPORT_LOG:
                openModelTransportLogForm();
                break;
            case "btn_periodtime": // 修复时间维度
                repairPeriod();
                break;
            case "btn_prepareisleaf": // 修复成员末级状态
                repairDimMemberLeaf();
                break;
            default:
                break;
        }
    }

    /**
     * 打开 作业日志
     */
    private void openModelTransportLogForm() {
        // 打开列表 bgmd_modeltransport_log
        ListShowParameter showParameter = new ListShowParameter();
        // Opens the transport log list as a 960 by 580 modal window, showing only records whose
        // creater is the current user.
        showParameter.setBillFormId("bgmd_modeltransport_log");
        // 弹出样式
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        // 设置弹出页面大小
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        // 设置页面为多选模式
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(true);
        showParameter.setLookUp(false);
        ArrayList<QFilter> filters = Lists.newArrayList();
        filters.add(new QFilter("creater", "=", getUserId()));
        showParameter.getListFilterParameter().setQFilters(filters);
        this.getView().showForm(showParameter);
    }

    /**
     * 修复体系成员的是不是末级
     */
    private void repairDimMemberLeaf() {
        // Does nothing without a chosen model or when the root is chosen. Otherwise the
        // leaf-status repair runs for that model id, and the completion tip always follows.
        TreeNode node = getClickNodeFromCache(CLICK_LEFT_NODE_CACHE);
        if (node == null || StringUtils.equals(modelTreeRootNodeId, node.getId())) {
            return;
        }

        DataModelIsLeafUtil.repairDimMemberLeafStatus(Long.parseLong(node.getId()), true);
        getView().showTipNotification(ResManager.loadKDString("修复完成。", "DataModelExportBillV2Plugin_4", "epm-eb-formplugin", new Object[0]));

    }

    /**
     * 修复时间维度
     */
    private void repairPeriod() {
        // Unlike the leaf repair, this one warns when no model is chosen, and it shows the
        // completion tip only when repairPeriod returns true.
        TreeNode node = getClickNodeFromCache(CLICK_LEFT_NODE_CACHE);
        if (node == null || StringUtils.equals(modelTreeRootNodeId, node.getId())) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择需要修复的体系。", "DataModelExportBillV2Plugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }

        boolean repairPeriod = DataModelRepairPeriod.getInstance().repairPeriod(Long.parseLong(node.getId()));
        if (repairPeriod) { // 返回成功
            getView().showTipNotification(ResManager.loadKDString("修复完成。", "DataModelExportBillV2Plugin_4", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 刷新
     */
    private void doRefresh() {
        // The left tree is rebuilt and the tab is forced back to "exportall" through both
        // activeTab and selectTab, then the mode is cached again so the cache matches the tab.
        initLeftTree();

        Tab tab = this.getControl("tabap");
        tab.activeTab("exportall");
        tab.selectTab("exportall");
        cacheExportMode();

        cleanTree();
    }

    /**
     * 维度树和已选树的清除
     * 
     */
    private void cleanTree() {
        // Only the nodes in the two views are removed. The cached trees and checked-node maps stay
        // as they are.
        TreeView tree = getView().getControl(DIM_TREE_VIEW);
        TreeView treeSelect = getView().getControl(DIM_SELECT_TREE);

        tree.deleteAllNodes();
        treeSelect.deleteAllNodes();
    }

    /**
     * 按钮 增加，把维度树中勾选的节点加入已选树，并取消两棵树的勾选
     */
    private void goNode() {
        TreeView treeSelected = getView().getControl(DIM_SELECT_TREE);// 选中树
        TreeView treeRight = getView().getControl(DIM_TREE_VIEW); // 树信息

        // The selected tree cached by initSelectedTree or an earlier goNode is the one that grows
        // here. Nothing is added when no checked nodes are cached for any model.
        TreeNode selectRoot = getCacheRootNode(CACHE_SELECT_DIM_TREE);// 已选树
        Map<String, List<TreeNode>> treeNodeMap = getCacheCheckedRightTreeNodes();// 缓存中勾选的节点
        if (treeNodeMap == null || treeNodeMap.size() == 0) {
            return;
        }

        // Only the current model's checked nodes are used. addNodeToSelectedTree may insert
        // missing ancestors into that list and attaches the nodes to selectRoot in place.
        addNodeToSelectedTree(selectRoot, treeNodeMap.get(getCacheCurrentLeftNodeID()));
        List<String> checkedSelNodeIds = treeSelected.getTreeState().getCheckedNodeIds();
        List<String> checkedRightNodeIds = treeRight.getTreeState().getCheckedNodeIds();

        // Both trees are unchecked to match the checked-node cache, which is cleared below.
        treeSelected.uncheckNodes(checkedSelNodeIds);
        treeRight.uncheckNodes(checkedRightNodeIds);

        // 重新放入缓存。
        cacheRootNode(selectRoot, CACHE_SELECT_DIM_TREE);
        // The whole checked map is cleared, not just the current model's entry.
        getPageCache().put(CACHE_DIM_TREE_NODE, null);// 清空勾选节点缓存
        // 新增节点list集合缓存
        List<TreeNode> list = new ArrayList<>(COLLECTION_SIZE);
        // The selected tree is flattened into a list because backNode looks nodes up by id in this
        // list.
        TreeNodeUtils.treeConvertList(selectRoot, list);
        cacheSelectNodeList(list);
    }

    /**
     * 缓存已选树节点列表
     * 
     * @param list
     */
    private void cacheSelectNodeList(List<TreeNode> list) {
        // Stores the flat list serialized. getCacheSelectNodeList reads it back, or returns an
        // empty list when nothing is cached.
        getPageCache().put(CACHE_SELECT_TREE_NODES, ObjectSerialUtil.toByteSerialized(list));
    }

    /**
     * 获取已选列表信息
     * 
     * @return
     */
    private List<TreeNode> getCacheSelectNodeList() {
        List<TreeNode> treeList = null;
        String treeNodeCache = getPageCache().get(CACHE_SELECT_TREE_NODES);
        if (StringUtils.isNotBlank(treeNodeCache)) {
            treeList = (List<TreeNode>)ObjectSerialUtil.deSerializedBytes(treeNodeCache);
        } else {
            treeList = new ArrayList<>(16);
        }

        return treeList;
    }

    /**
     * 按钮 移除，从已选树中移除勾选的节点
     */
    private void backNode() {
        TreeView treeSelected = getView().getControl(DIM_SELECT_TREE);

        List<String> checkedNodeIds = treeSelected.getTreeState().getCheckedNodeIds();
        // With nothing checked in the selected tree, both the view and the caches stay as they
        // are.
        if (checkedNodeIds == null || checkedNodeIds.size() == 0) {
            return;
        }

        // 页面进行处理
        if (checkedNodeIds != null && checkedNodeIds.contains(baseDataTreeRootNodeId)) {
            // The root "1000" is dropped from the ids so it is never deleted from the view or the
            // cache.
            checkedNodeIds.remove(baseDataTreeRootNodeId); // 根节点不能移除
        }

        treeSelected.deleteNodes(checkedNodeIds);

        TreeNode selectRoot = getCacheRootNode(CACHE_SELECT_DIM_TREE);// 已选树
        if (selectRoot == null) {
            return;
        }

        // 清除缓存中的数据
        List<TreeNode> selectNodeList = getCacheSelectNodeList();
        Iterator<TreeNode> iterator = selectNodeList.iterator();
        while (iterator.hasNext()) {
            TreeNode node = iterator.next();
            String id = node.getId();
            if (checkedNodeIds.contains(id)) {
                iterator.remove(); // 去除数据
                selectRoot.deleteChildNode(id);
            }
        }

        cacheRootNode(selectRoot, CACHE_SELECT_DIM_TREE);
        cacheSelectNodeList(selectNodeList);

    }

    /**
     * 添加没有勾选的父节点
     * 
     * @param selectRoot
     * @param nodes
     */
    private void addNodeToSelectedTree(TreeNode selectRoot, List<TreeNode> nodes) {
        // Null means no checked nodes for this model, and nothing changes.
        if (nodes == null) {
            return;
        }

        List<String> nodeIds = nodes.stream().map(e -> e.getId()).collect(Collectors.toList());
        // Collects parent ids that were not checked themselves, skipping the root and nodes
        // directly under "1000". A set is used because siblings share one parent.
        Set<String> notExist = new HashSet<>(16);// 多个子节点的父节点可能相同
        for (TreeNode node : nodes) {
            if (baseDataTreeRootNodeId.equals(node.getId())) {// 根节点直接跳过
                continue;
            }

            if (!baseDataTreeRootNodeId.equals(node.getParentid())) { // 一级下面的不需要添加附加节点
                if (!nodeIds.contains(node.getParentid())) {
                    notExist.add(node.getParentid());
                }
            }
        }

        TreeNode root = getCacheRootNode(CACHE_DIM_TREE); // 没有勾选的也要添加上
        if (root == null) {
            return;
        }

        for (String s : notExist) {
            // The path to each missing parent is taken from the cached right tree, the root "1000"
            // is removed from it, and the rest is put at the front of the list.
            List<TreeNode> childPathNodes = root.getChildPathNodes(s);// 没选中的，这里当父节点选上
            Iterator<TreeNode> iterator = childPathNodes.iterator();
            while (iterator.hasNext()) {
                TreeNode node = iterator.next();
                if (baseDataTreeRootNodeId.equals(node.getId())) {
                    iterator.remove(); // 移除根节点
                }
            }

            nodes.addAll(0, childPathNodes);// 附加节点添加到列表前面
        }

        // Nodes are sorted by their "level" string so parents come before children when attached;
        // equal levels keep their order, since Collections.sort is stable.
        Collections.sort(nodes, new Comparator<TreeNode>() {// 节点改成按层级排序，父在子前面
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                Map<String, String> data1 = (Map<String, String>) o1.getData();
                Map<String, String> data2 = (Map<String, String>) o2.getData();
                if (data1 != null && StringUtils.isNotEmpty(data1.get("level")) && data2 != null
                    && StringUtils.isNotEmpty(data2.get("level"))) {
                    return data1.get("level").compareTo(data2.get("level"));
                }
                return 0;
            }
        });

        // Children are cleared so each node is attached once under its parent. Nodes whose parent
        // id is not found in selectRoot are not attached to the cached tree.
        for (TreeNode node : nodes) {
            node.setChildren(null); // 清空子节点，重新构建树结构

            TreeNode parent = selectRoot.getTreeNode(node.getParentid(), TREE_MAX_SIZE);
            if (parent != null) {
                List<TreeNode> childrens = parent.getChildren();
                // Checks by id, so checking a node that is already in the selected tree does not
                // add it a second time to the cached tree.
                if ((childrens == null) || !containsNode(childrens, node)) {
                    parent.addChild(node);
                }
            }
        }

        TreeView treeSelected = getView().getControl(DIM_SELECT_TREE);
        treeSelected.addNodes(nodes);
    }

    /**
     * 当前选中的树节点，体系树
     * 
     * @return
     */
    private TreeNode getCurrentSelectTreeNode() {
        // The model cached when the left tree was last clicked. closedCallBack also uses it for
        // the export file's name and number.
        return getClickNodeFromCache(CLICK_LEFT_NODE_CACHE);
    }

    /**
     * 体系导出 选中体系后导出
     * 
     */
    private void exportModel() {
        // Timed-out temporary export files are deleted before any check, so this cleanup runs even
        // when no export follows.
        DataModelReadJsonFile.deleteTimeOutFile(DataModelReadJsonFile.export_temp_file_prefix); // 先删除超时的临时文件

        TreeNode node = getCurrentSelectTreeNode();
        // A model must be chosen; the root "100" does not count as a model.
        if (node == null || StringUtils.equals(modelTreeRootNodeId, node.getId())) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择需要导出的数据。", "DataModelExportBillV2Plugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String selectModelId = node.getId();
        if (StringUtils.isEmpty(selectModelId)) {
            return;
        }

        String parentid = node.getParentid();
        // A model whose parent is another model is rejected: sub-models are exported only through
        // their main model.
        if (!StringUtils.isEmpty(parentid) && !modelTreeRootNodeId.equals(parentid)) {
            TreeNode root = getCacheRootNode(CACHE_MODEL_TREE);
            if (root != null) {
                TreeNode nodeInTree = findNodeInTree(root, parentid);
                // 跳过根节点
                if (nodeInTree != null && !nodeInTree.getId().equals(root.getId())) {
                    getView().showTipNotification(ResManager.loadKDString("不允许单独导出子孙体系，请选择主体系导出。",
                            "DataModelExportBillV2Plugin_8", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }

        }

        // A model with no sub-models is exported directly with its own id. Otherwise the range
        // form is opened so the user picks which models to include.
        Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(IDUtils.toLong(selectModelId));
        if (CollectionUtils.isEmpty(allSubIds)) {
            // 构造公共参数，准备导出
            DataModelExportRequest exportRequest = createExportRequest(Collections.singletonList(IDUtils.toLong(selectModelId)));
            Map<String, String> data = (Map<String, String>)node.getData();
            String name = data.get("name");
            String number = data.get("number");

            // The special-field template update check runs before the controller's export call.
            DMSpecialFeildTemplate.getInstance().exportCheckTemplateUpdate(IDUtils.toLong(selectModelId), getView());

            DataModelExportController.getInstance().exportModel(exportRequest, getView(), this, number, name);

            // 记录日志
            this.writeLog(number, "export", new MultiLangEnumBridge("体系导出", "DataModelExportController_01", "epm-eb-formplugin"),
                new MultiLangEnumBridge("体系“%1$s”导出。", "DataModelExportController_02", "epm-eb-formplugin"), new String[] {name});
        } else { // 存在含有子孙体系情况
            openExportRangeForm(node);
        }
    }

    /**
     * 在树中递归查找节点
     */
    private TreeNode findNodeInTree(TreeNode node, String findNodeId) {
        // Depth-first search that returns the first node with the id. It returns null for an empty
        // id, a null node or no match.
        if (StringUtils.isEmpty(findNodeId) || node == null) {
            return null;
        }

        if (StringUtils.equals(findNodeId, node.getId())) {
            return node;
        }

        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return null;
        }

        for (TreeNode child : children) {
            TreeNode nodeInTree = findNodeInTree(child, findNodeId);
            if (nodeInTree != null) {
                return nodeInTree;
            }
        }

        return null;
    }

    /**
     * 打开选择导出模型的范围表单
     * 
     * @param node
     */
    private void openExportRangeForm(TreeNode node) {
        // The form gets the model id, and the number when the node data is a map. If that map has
        // no number, no form is opened.
        if (node == null) {
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgmd_modelexportrange");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.getCustomParams().put("selectModelId", node.getId());

        Object data = node.getData();
        if (data instanceof Map) {
            Map<String, String> nodeDataMap = (Map<String, String>)data;
            String number = nodeDataMap.get("number");
            if (StringUtils.isEmpty(number)) {
                return;
            }

            formShowParameter.getCustomParams().put("selectModelNumber", number);
        }

        // ACTION_EXPORT_MODEL_RANGE is the action id that closedCallBack matches to run the chosen
        // export.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_EXPORT_MODEL_RANGE));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Action id for the export-range form's close callback.
     */
    private static final String ACTION_EXPORT_MODEL_RANGE = "exportModelRange";

    /**
     * 创建导出需要的request
     * 
     * @param modelIdList
     */
    private DataModelExportRequest createExportRequest(List<Long> modelIdList) {
        // Returns null for a null or empty id list. Otherwise the four flags come from the form
        // fields docheckdatavaliad, breakoutput, usemultithread and useencry.
        DataModelExportRequest dataModelExportRequest = new DataModelExportRequest();
        if (CollectionUtils.isEmpty(modelIdList)) {
            return null;
        }

        dataModelExportRequest.setExportModelIdList(modelIdList);
        dataModelExportRequest.setExportType(OutputTypeEnum.DEFAULT);
        dataModelExportRequest.setCheckDataValiad((Boolean)this.getModel().getValue("docheckdatavaliad"));
        dataModelExportRequest.setBreakOutput((Boolean)this.getModel().getValue("breakoutput"));
        dataModelExportRequest.setUseMultiThread((Boolean)this.getModel().getValue("usemultithread"));
        dataModelExportRequest.setUseEncry((Boolean)this.getModel().getValue("useencry"));
        return dataModelExportRequest;
    }

    /**
     * 导出模型，返回url
     * 
     * @param dmParam
     * @return
     */
    private String getExportUrls(DataModelExportParam dmParam) {
        // Runs the export synchronously with DataModelExportMain, logs the tip information to a
        // file named after the model number plus "_out", and returns the output URL.
        DataModelImportResult result = new DataModelExportMain().dataModelExport(dmParam);
        DataModelFormCommon.logTipInfoToFile(result, dmParam.getModelNumber() + "_out", this.getView());
        return result.getOutFileUrl();
    }

    public void stop() {
    }

    public void start() {
    }

    /**
     * 得到当前节点
     * 
     * @param caheTreeKey
     * @return
     */
    private TreeNode getClickNodeFromCache(String caheTreeKey) {
        // Returns null for a blank key or when nothing is cached. Otherwise the node is rebuilt
        // from the JSON written by putClickNodeToCache.
        if (StringUtils.isNotBlank(caheTreeKey)) {
            String treeNode = getPageCache().get(caheTreeKey);
            return StringUtils.isBlank(treeNode) ? null : SerializationUtils.fromJsonString(treeNode, TreeNode.class);
        }
        return null;
    }

    /**
     * 体系导入
     */
    private void doImport() {
        // 展开导入表单
        FormShowParameter showParameter = new FormShowParameter();
        // The import form opens modally. In the new budget app it gets newEbForm set to "true",
        // and its close callback comes back with BTN_IMPORT as the action id.
        showParameter.setFormId("eb_dataimport");
        // 用弹窗形式展示
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (NewEbAppUtil.isNewEbApp(getView())) {
            showParameter.setCustomParam("newEbForm", "true");
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_IMPORT);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    /**
     * 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Three kinds of result arrive here: the import form, the export-range form, and a
        // background export task with the action id "dataModelExportTaskAction".
        super.closedCallBack(evt);
        String actionKey = evt.getActionId();
        Object backData = evt.getReturnData();
        if (StringUtils.equals(actionKey, BTN_IMPORT)) { // 数据导入返回值
            // Null return data means the import was cancelled, and the trees stay as they are.
            if (null == backData) {// 取消操作
                return;
            }
            doRefresh();// 重新加载体系树形列表和相关内容
            // Removed after the refresh, so no model counts as current. The next left-tree click
            // is then never taken as a repeat.
            getPageCache().remove(CURRENT_MODEL_NODE_ID);
            Map<String, String> backDataMap = null;
            try {
                // The return data is parsed as a JSON map: "success" shows the success notice, any
                // other status shows the returned message. Text that cannot be parsed is shown as
                // it is.
                backDataMap = SerializationUtils.fromJsonString(backData.toString(), Map.class);
                String status = backDataMap.get("status");
                if (StringUtils.equals("success", status)) {
                    getView().showSuccessNotification(
                        ResManager.loadKDString("导入成功。", "DimMemberMapperPlugin_19", "epm-eb-formplugin", new Object[0]));
                } else {
                    // 失败时提示返回的信息
                    getView().showTipNotification(backDataMap.get("message"));
                }
            } catch (Exception e) {
                // 返回值无法解析时直接提示
                getView().showSuccessNotification(backData.toString());
            }
        } else if (ACTION_EXPORT_MODEL_RANGE.equals(actionKey)) {
            // Only a DataModelFormClosedResult with code SUCCESS starts the export of the chosen
            // model ids. The name and number come from the cached left node.
            if (backData instanceof DataModelFormClosedResult) {
                DataModelFormClosedResult dataModelFormClosedResult = (DataModelFormClosedResult)backData;

                if (dataModelFormClosedResult.getCode() == DataModelFormClosedResult.DataModelFormClosedResultCode.SUCCESS) {
                    List<Long> exportModelIdList = dataModelFormClosedResult.getExportModelIdList();
                    DataModelExportRequest exportRequest = createExportRequest(exportModelIdList);

                    TreeNode node = getCurrentSelectTreeNode();
                    if (node == null) {
                        return;
                    }

                    Map<String, String> data = (Map<String, String>)node.getData();
                    String name = data.get("name");
                    String number = data.get("number");
                    DataModelExportController.getInstance().exportModel(exportRequest, getView(), this, number, name);
                }
            }

        } else if ("dataModelExportTaskAction".equals(actionKey)) {// 从后台任务返回的结果
            if (backData != null) {
                // The task result is nested: backData's "taskinfo" is a JSON string whose "data"
                // entry is another JSON string holding status and exportResult.
                Map<String, Object> backDataMap = (Map<String, Object>)backData;
                Map<String, Object> taskInfo = (Map<String, Object>)SerializationUtils.fromJsonString((String)backDataMap.get("taskinfo"), HashMap.class);
                Map<String, Object> data = (Map<String, Object>)SerializationUtils.fromJsonString((String)taskInfo.get("data"), HashMap.class);
                Object status = data.get("status");
                if (status == null) {
                    getView().showTipNotification(
                        ResManager.loadKDString("url为空，没有可导出的体系。", "", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                if ("success".equals(status)) {
                    // On success, exportResult is a Base64-serialized DataModelImportResult. An
                    // empty URL gives a tip; otherwise the client is sent a download action for
                    // the URL.
                    DataModelImportResult result = SerializationUtils.deSerializeFromBase64(data.get("exportResult").toString());
                    if (StringUtils.isEmpty(result.getOutFileUrl())) {
                        getView().showTipNotification(
                            ResManager.loadKDString("url为空，没有可导出的体系。", "", "epm-eb-formplugin", new Object[0]));
                    } else {
                        // 下载导出的文件
                        DataModelFormCommon.getClientViewProxy(getView()).addAction("download", result.getOutFileUrl());
                    }
                } else {
                    // On any other status, exportResult is shown as the message text.
                    getView().showTipNotification(data.get("exportResult").toString());
                }
            }
        }
    }

    /** 操作不需要检查模型状态 **/
    @Override
    public boolean isCheckModel() {
        return false;
    }

    /**
     * 新预算应用下过滤掉不需要导出的基础资料
     * 
     * @param formNumbs
     */
    private void filter4NewEbApp(List<String> formNumbs) {
        // Only in the new budget app form: the numbers in the ignore set are removed from the list
        // in place, so the caller's list changes.
        if (isNewEbForm()) {
            Set<String> newEbIgnoreForm = DataModelTransEnum.getNewEbIgnoreForm();
            formNumbs.removeIf(number -> {
                return newEbIgnoreForm.contains(number);
            });
        }
    }
}
