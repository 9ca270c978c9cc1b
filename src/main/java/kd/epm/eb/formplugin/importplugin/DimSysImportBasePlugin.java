/*
 * Lets a user copy dimension members from a source tree on the left into the model's member tree
 * on the right, then saves the new members and pushes them to the OLAP cube. On open, the model,
 * dimension and member entity passed by the caller are copied into the page cache and both trees
 * are built. Each tree is kept as a Base64-serialized TreeNode in the page cache because every
 * event starts from fresh state. Every button handler reads the cached tree, changes it in memory
 * and writes it back. Go, back and update mark copied right-side nodes as new, and save turns only
 * those new nodes into persisted members. Subclasses supply the left root, the member entity type
 * and the optional hooks.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.FactoryChangeEvent;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Several members are extension points with empty or null defaults here: getLeftRoot returns null,
 * getTreeModelType returns an empty string, and setMemberSpecialInfo, setMemberOtherInfo,
 * setBatchMemberOtherInfo, afterSave and setLeftTreeNoteColor do nothing.
 */
public class DimSysImportBasePlugin extends MainSubAbstractFormPlugin implements ClickListener, TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener {
    private static final Log log = LogFactory.getLog(DimSysImportBasePlugin.class);
    /**
     * Page-cache keys for the displayed (lazily expanded) trees. The methods below pass the same
     * literals directly, so renaming a constant alone does not move the stored value.
     */
    protected static final String cache_leftTree = "lefttree";
    protected static final String cache_rightTree = "righttree";
    protected static final String cache_rightNumbers = "rightTreeAllNumbers";
    protected static final String entityRightTree = "entityRightTree";
    protected static final String rightCurrentNode = "rightCurrentNode";
    protected static final String treeLeft = "treeleft";
    protected static final String treeRight = "treeright";
    protected static final String LList = "llist";
    protected static final String LFocus = "lfocus";
    protected static final String Loldcache = "loldcache";
    protected static final String RList = "rlist";
    protected static final String RFocus = "rfocus";
    protected static final String Roldcache = "roldcache";
    /**
     * Every getTreeNode call and getAllChilden call below passes the literal 20, which matches
     * this value.
     */
    public static final int MAX_LEVEL = 20;
    /**
     * Keys of the full trees. The displayed trees under "lefttree"/"righttree" receive children
     * copied one level at a time from these when a node is expanded. "wholeRightTree" is written
     * by getRigthRoot when the form opens.
     */
    public static final String wholeLeftTree = "wholeLeftTree";
    public static final String wholeRightTree = "wholeRightTree";
    /**
     * clickAllChoose sets this to "1" after checking every left node.
     */
    protected static final String sign_allChoose = "sign_allChoose";
    /**
     * Search state: the serialized list of hit ids, which tree ("left" or "right") produced it,
     * and the hit currently focused. clearSearchCache resets all three before each new search.
     */
    protected static final String cache_resultSearch = "resultSearch";
    protected static final String cache_currentFocusId = "currentFocusId";
    protected static final String cache_searchSign = "searchSign";
    /**
     * Names of the form's custom parameters. afterCreateNewData copies them into the page cache
     * under the same names.
     */
    protected static final String MEMBERKEY = "memberKey";
    protected static final String DIMENSIONID = "dimensionId";
    protected static final String DIMENSIONNUMBER = "dimensionNumber";
    protected static final String MODEL = "model";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("baritemconfirm", "baritemcancel");
        this.addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1");
        // Both trees get the lazy-load and check listeners. treeNodeCheck is empty in this class,
        // so only the lazy load does work unless a subclass overrides it.
        TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
        treeleft.addTreeNodeQueryListener(this);
        TreeView rightTree = (TreeView)this.getView().getControl("treeright");
        rightTree.addTreeNodeQueryListener(this);
        treeleft.addTreeNodeCheckListener(this);
        rightTree.addTreeNodeCheckListener(this);
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addClickListeners("btngo", "btnallgo", "btnback", "btnallback", "btnupdate");
        this.addClickListeners("allchoose", "allclear", "allexpand", "allshrink", "allclear1");
        Search sl = (Search)this.getControl("searchapleft");
        // Enter in the left search box. The previous hit was painted red by searchLeftTree or
        // searchUpAndDown, so its color is reset in the displayed tree before the new search
        // paints a new hit.
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                String before = DimSysImportBasePlugin.this.getPageCache().get("currentFocusId");
                if (StringUtils.isNotBlank(before)) {
                    // The lookup runs against the cached displayed left tree. If the old hit is no
                    // longer loaded there, no reset happens.
                    TreeNode beforNode = DimSysImportBasePlugin.this.getCacheLeftRoot().getTreeNode(before, 20);
                    if (beforNode != null) {
                        beforNode.setColor("");
                        TreeView treeView = (TreeView)DimSysImportBasePlugin.this.getControl("treeleft");
                        treeView.updateNode(beforNode);
                    }
                }

                DimSysImportBasePlugin.this.clearSearchCache();
                DimSysImportBasePlugin.this.searchLeftTree(event.getText());
            }
        });
        Search sr = (Search)this.getControl("searchapright");
        // The right-side search never paints hits, so there is no color to reset before searching.
        sr.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                DimSysImportBasePlugin.this.clearSearchCache();
                DimSysImportBasePlugin.this.searchRightTree(event.getText());
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        IPageCache pageCache = this.getPageCache();
        // modelId and dimensionID must be present: calling toString on them below throws a
        // NullPointerException if the caller omitted them.
        String membermodel = (String)formShowParameter.getCustomParam("memberKey");
        Long modelId = (Long)formShowParameter.getCustomParam("model");
        Long dimensionID = (Long)formShowParameter.getCustomParam("dimensionId");
        String dimensionNum = (String)formShowParameter.getCustomParam("dimensionNumber");
        pageCache.put("dimensionId", dimensionID.toString());
        pageCache.put("memberKey", membermodel);
        pageCache.put("model", modelId.toString());
        pageCache.put("dimensionNumber", dimensionNum);
        // initLeftTree and initRightTree each rebuild their control from scratch and write their
        // tree into the page cache.
        this.initLeftTree();
        this.initRightTree();
    }

    protected void initLeftTree() {
        TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
        TreeNode rootleft = this.getLeftRoot();
        // A root id of "-1" marks a synthetic root supplied by the subclass. It is hidden so that
        // only its children show as top-level nodes.
        if ("-1".equals(rootleft.getId())) {
            treeleft.setRootVisible(false);
        } else {
            treeleft.setRootVisible(true);
        }

        // The control is cleared before the root is added, so a second call does not duplicate
        // nodes. The root is cached only after it is shown.
        treeleft.deleteAllNodes();
        treeleft.updateNode(rootleft);
        treeleft.addNode(rootleft);
        treeleft.expand(rootleft.getId());
        this.cacheLeftRoot(rootleft);
    }

    protected void initRightTree() {
        TreeView treeright = (TreeView)this.getView().getControl("treeright");
        // getRigthRoot also caches the same structure as "wholeRightTree". The copy cached here
        // under "righttree" is the one that later go/back/update/save steps change.
        TreeNode rootRight = this.getRigthRoot();
        treeright.deleteAllNodes();
        treeright.addNode(rootRight);
        // Focusing the root gives go and all-go a target node even before the user clicks anything
        // on the right.
        treeright.focusNode(rootRight);
        treeright.expand(rootRight.getId());
        this.cacheRightRoot(rootRight);
    }

    /**
     * Dispatches every registered button by control key. Keys ending in "1" step through left-tree
     * search hits, and the plain "searchbefore"/"searchnext" keys step through right-tree hits.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "btngo":
                this.selectGoRight();
                break;
            case "btnback":
                this.selectGoLeft();
                break;
            case "btnallgo":
                this.allgo();
                // The color hook runs after the move. It is a no-op in this class, so any
                // recoloring of the left tree comes from a subclass.
                this.setLeftTreeNoteColor(key, "blue", null, true);
                break;
            case "btnallback":
                this.allback();
                this.setLeftTreeNoteColor(key, "", null, false);
                break;
            case "btnupdate":
                // The update button always runs with a view id of 0. That value is passed on to
                // the management-permission check for each right parent.
                this.updateNode(0L);
                break;
            case "allchoose":
                this.clickAllChoose();
                break;
            case "allclear":
                this.clickAllClear();
                break;
            case "allexpand":
                this.spreadAll();
                break;
            case "allshrink":
                this.collapseAll();
                break;
            case "baritemconfirm":
                this.saveData();
                break;
            case "baritemcancel":
                this.getView().close();
                break;
            case "searchbefore1":
            case "searchnext1":
                this.searchUpAndDown(key);
                break;
            case "searchbefore":
            case "searchnext":
                this.searchUpAndDownRight(key);
                break;
            default:
                break;
        }
    }

    /**
     * Copies the children of one selected left node under the matching selected right node. Only
     * numbers that are not yet present on the right are added, and each one goes under the right
     * node that carries its left parent's number. Exactly one node must be selected on each side,
     * otherwise a tip is shown.
     */
    protected void updateNode(Long viewId) {
        TreeView leftTreeView = (TreeView)this.getView().getControl("treeleft");
        List<Map<String, Object>> leftSelNodes = leftTreeView.getTreeState().getSelectedNodes();
        TreeView rightTreeView = (TreeView)this.getView().getControl("treeright");
        List<Map<String, Object>> rightSelNodes = rightTreeView.getTreeState().getSelectedNodes();
        if (leftSelNodes.size() == 1 && rightSelNodes.size() == 1) {
            Map<String, Object> nextLeft = leftSelNodes.get(0);
            Map<String, Object> nextRight = rightSelNodes.get(0);
            // The left node is looked up in the full left tree, not the displayed one, so
            // descendants the user never expanded are still synced.
            TreeNode cacheWholeLeftNode = this.getCacheNode("wholeLeftTree");
            TreeNode cacheRightRoot = this.getCacheRightRoot();
            TreeNode leftSelNode = cacheWholeLeftNode.getTreeNode(String.valueOf(nextLeft.get("id")), 20);
            TreeNode rightSelNode = cacheRightRoot.getTreeNode(String.valueOf(nextRight.get("id")), 20);
            if (leftSelNode != null && rightSelNode != null) {
                // The extra data and number checks run only when the two display texts differ.
                // When the texts ("number name") are equal, the nodes are taken to match without
                // reading their data.
                if (!StringUtils.equals(String.valueOf(nextLeft.get("text")), String.valueOf(nextRight.get("text")))) {
                    if (leftSelNode.getData() == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选源成员节点无数据。", "DimSysImportBasePlugin_35", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    if (rightSelNode.getData() == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选目标成员节点无数据。", "DimSysImportBasePlugin_36", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    String leftSelNumber = (String)TreeNodeUtils.getNodeProperties("number", leftSelNode);
                    String rightSelNumber = (String)TreeNodeUtils.getNodeProperties("number", rightSelNode);
                    if (!StringUtils.equals(leftSelNumber, rightSelNumber)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请左右选择一个相同编码节点后点击更新。", "DimSysImportBasePlugin_24", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                }

                // Compares relative depth for numbers that appear under both selections. Example:
                // right child "A" has relative level 2; if "A" sits two levels down on the left
                // (level 3), the update is refused. Numbers found on only one side are not
                // compared.
                Map<String, Integer> rightChildNodeLevelMap = new HashMap<>(16);
                this.getChildNodeLevelMap(rightSelNode, rightChildNodeLevelMap, 1);
                if (rightChildNodeLevelMap.size() > 0) {
                    Map<String, Integer> leftChildNodeLevelMap = new HashMap<>(16);
                    this.getChildNodeLevelMap(leftSelNode, leftChildNodeLevelMap, 1);
                    for (Map.Entry<String, Integer> entry : rightChildNodeLevelMap.entrySet()) {
                        String number = entry.getKey();
                        int level = entry.getValue();
                        if (leftChildNodeLevelMap.containsKey(number) && leftChildNodeLevelMap.get(number) != level) {
                            this.getView().showTipNotification(ResManager.loadKDString("左右两侧选择节点的下级层级结构不一致，不能更新。", "DimSysImportBasePlugin_28", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                    }
                }

                UpdateResultParam updateResultParam = new UpdateResultParam();
                // Upper-cased numbers already used on the right: those in the cached right tree
                // plus members created by analysis views. syncNode skips any left number found
                // here and adds each number it creates.
                Set<String> rightExistNumbers = this.getNodeNumber(cacheRightRoot);
                rightExistNumbers.addAll(this.queryDimViewMembers());
                // These maps memoize the permission and data-reference checks per right parent
                // member id, so each parent is checked once per update.
                Map<Long, Boolean> rightNumberToManagePermMap = new HashMap<>(16);
                Map<Long, QuoteCheckResult> rightNumberToDataQuoteMap = new HashMap<>(16);
                Map<String, TreeNode> leftNumberToNodeMap = new LinkedHashMap<>(16);
                Map<String, String> leftNumberToParentMap = new HashMap<>(16);
                Map<String, TreeNode> rightNumberToNodeMap = new HashMap<>(16);
                this.getNumberToNodeMap(leftNumberToNodeMap, leftSelNode);
                this.getNumberToNodeMap(rightNumberToNodeMap, rightSelNode);
                this.getNumberToParentMap(leftNumberToParentMap, leftSelNode);
                Long modelId = this.getModelId();
                Long dimId = this.getDimId();
                Dimension dimension = this.getIModelCacheHelper().getDimension(dimId);
                Long userId = this.getUserId();
                // The selected node's own number is removed so it is never re-added beneath its
                // right counterpart.
                leftNumberToNodeMap.remove(TreeNodeUtils.getNodeProperties("number", leftSelNode));
                Map<Long, Long> viewMemberIdMap = Maps.newHashMapWithExpectedSize(1);
                // leftNumberToNodeMap is filled in pre-order and keeps insertion order, so a
                // parent is handled before its children. syncNode relies on this, because a child
                // can only be attached once its parent's number is in rightNumberToNodeMap.
                for (Map.Entry<String, TreeNode> entry : leftNumberToNodeMap.entrySet()) {
                    String number = entry.getKey();
                    TreeNode leftNode = entry.getValue();
                    this.syncNode(number, leftNode, leftNumberToParentMap, rightNumberToNodeMap, rightExistNumbers, updateResultParam, rightNumberToManagePermMap, rightNumberToDataQuoteMap, modelId, dimension, viewId, userId, viewMemberIdMap);
                    // The limit is checked after each node. Returning here leaves the cached right
                    // tree untouched, because the in-memory changes are only written to the cache
                    // further down.
                    if (updateResultParam.getSyncNodes().size() > updateResultParam.updateMaxAmountLimit()) {
                        this.getView().showTipNotification(ResManager.loadResFormat("更新成员数量超过%1，请选择低层级节点进行更新。", "DimSysImportBasePlugin_26", "epm-eb-formplugin", new Object[]{updateResultParam.updateMaxAmountLimit()}));
                        return;
                    }
                }
                if (updateResultParam.getSyncNodes().size() > 0) {
                    // Persist the enlarged right tree, refresh and focus the target node, and
                    // uncheck the left selection so that repeating the click starts clean.
                    this.cacheNode("righttree", cacheRightRoot);
                    rightTreeView.updateNode(rightSelNode);
                    rightTreeView.expand(rightSelNode.getId());
                    rightTreeView.focusNode(rightSelNode);
                    leftTreeView.uncheckNodes(Collections.singletonList(String.valueOf(nextLeft.get("id"))));
                    this.setLeftTreeNoteColor("btnupdate", "blue", updateResultParam.getSyncNodes(), false);
                }
                this.showUpdateNodeMessage(updateResultParam);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请左右选择一个相同编码节点后点击更新。", "DimSysImportBasePlugin_24", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * If any skip reason was recorded (illegal number, duplicate, no add-child permission, cube
     * data reference), the full list of reasons is shown. Otherwise a category-node tip takes
     * precedence over the "nothing to update" tip.
     */
    private void showUpdateNodeMessage(UpdateResultParam updateResultParam) {
        if (!updateResultParam.isExistNumberIllegal() && !updateResultParam.isExistNumberRepeat() && !updateResultParam.isExistNoAddChildPerm() && !updateResultParam.isExistDataQuote()) {
            if (updateResultParam.isExistTypeNode()) {
                this.getView().showTipNotification(ResManager.loadKDString("会计科目分类无法选择至右侧。", "DimSysImportBasePlugin_16", "epm-eb-formplugin", new Object[0]));
            } else if (updateResultParam.getSyncNodes().size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前左侧选中节点没有可更新到右侧的下级成员。", "DimSysImportBasePlugin_33", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            String sb = ResManager.loadKDString("1、右侧编码已存在，左侧与右侧的层级结构不一致，自己和下级都不会更新；", "DimSysImportBasePlugin_25", "epm-eb-formplugin", new Object[0]) + "\n" + ResManager.loadKDString("2、左侧编码不是半角字符或存在非法字符，如惊叹号等；", "DimSysImportBasePlugin_4", "epm-eb-formplugin", new Object[0]) + "\n" + ResManager.loadKDString("3、左侧编码以半角小数点、下划线、减号开头；", "DimSysImportBasePlugin_5", "epm-eb-formplugin", new Object[0]) + "\n" + ResManager.loadKDString("4、左侧编码中两个小数点之间不存在其他字符；", "DimSysImportBasePlugin_6", "epm-eb-formplugin", new Object[0]) + "\n" + ResManager.loadKDString("5、左侧编码以._inv结尾；", "DimSysImportBasePlugin_29", "epm-eb-formplugin", new Object[0]) + "\n" + ResManager.loadKDString("6、左侧编码为保留字：'all', 'none', 'null', 'other'；", "DimSysImportBasePlugin_32", "epm-eb-formplugin", new Object[0]) + "\n" + ResManager.loadKDString("7、当前用户没有右侧成员的维度管理权限，不能新增下级；", "DimSysImportBasePlugin_31", "epm-eb-formplugin", new Object[0]) + "\n" + ResManager.loadKDString("8、右侧成员已被多维数据库数据引用，不能新增下级。", "DimSysImportBasePlugin_30", "epm-eb-formplugin", new Object[0]);
            this.getView().showMessage(ResManager.loadKDString("以下情况的左侧内容将不会被更新到右侧：", "DimSysImportBasePlugin_27", "epm-eb-formplugin", new Object[0]), sb, MessageTypes.Default);
        }

    }

    /**
     * Maps each descendant's number to its parent's number. The selected node itself gets no
     * entry. If a number occurs twice, the later parent overwrites the earlier one.
     */
    private void getNumberToParentMap(Map<String, String> numberToParentMap, TreeNode node) {
        String number = (String)this.getNodeProperty("number", node);
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                String childNumber = (String)this.getNodeProperty("number", child);
                numberToParentMap.put(childNumber, number);
                this.getNumberToParentMap(numberToParentMap, child);
            }
        }

    }

    /**
     * Pre-order walk that includes the start node. With a LinkedHashMap a repeated number keeps
     * its first position but takes the last node as its value.
     */
    private void getNumberToNodeMap(Map<String, TreeNode> numberToNodeMap, TreeNode node) {
        String number = (String)this.getNodeProperty("number", node);
        numberToNodeMap.put(number, node);
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                this.getNumberToNodeMap(numberToNodeMap, child);
            }
        }

    }

    /**
     * Adds one left node under the right tree when four conditions hold: its number passes
     * codeRule, it is not yet used on the right, it is not already under the right selection, and
     * its left parent's number resolves to a right node. Otherwise it is skipped, silently or with
     * a flag on updateResultParam.
     */
    private void syncNode(String number, TreeNode leftNode, Map<String, String> leftNumberToParentMap, Map<String, TreeNode> rightNumberToNodeMap, Set<String> rightExistNumbers, UpdateResultParam updateResultParam, Map<Long, Boolean> rightNumberToManagePermMap, Map<Long, QuoteCheckResult> rightNumberToDataQuoteMap, Long modelId, Dimension dimension, Long viewId, Long userId, Map<Long, Long> viewMemberIdMap) {
        if (!this.codeRule(number)) {
            updateResultParam.setExistNumberIllegal(true);
        } else {
            if (!rightExistNumbers.contains(number.toUpperCase())) {
                TreeNode rightNode = rightNumberToNodeMap.get(number);
                if (rightNode == null) {
                    String parentNumber = leftNumberToParentMap.get(number);
                    TreeNode rightParentNode = rightNumberToNodeMap.get(parentNumber);
                    // If the parent is neither under the right selection nor added earlier in this
                    // run, the node is skipped without any flag.
                    if (rightParentNode != null) {
                        Long memberId = IDUtils.toLong(rightParentNode.getId());
                        if (!View.NoViewDimNums.contains(dimension.getNumber()) && !this.isEB()) {
                            // the right tree node id is a view member id here; resolve the real member id
                            Long viewMemberId = memberId;
                            // A parent that exists only in the unsaved right tree has no
                            // eb_viewmember row, so the whole update stops with this exception
                            // instead of skipping the node.
                            boolean exists = QueryServiceHelper.exists("eb_viewmember", viewMemberId);
                            if (!exists) {
                                throw new KDBizException(ResManager.loadKDString("请先保存再同步。", "DimSysImportBasePlugin_37", "epm-eb-formplugin", new Object[0]));
                            }

                            // Memoized per view member id so that siblings sharing a parent cause
                            // only one load.
                            memberId = viewMemberIdMap.computeIfAbsent(memberId, (v) -> {
                                return BusinessDataServiceHelper.loadSingle(viewMemberId, "eb_viewmember", "memberid").getLong("memberid");
                            });
                        }

                        if (!this.checkEnableAddChild(rightNumberToManagePermMap, rightNumberToDataQuoteMap, updateResultParam, modelId, dimension.getId(), viewId, userId, memberId)) {
                            return;
                        }

                        // data is the left node's own map. The isSystem flag below is written into
                        // it before it is copied into the new right node.
                        Map<String, Object> data = (Map)leftNode.getData();

                        try {
                            String viewType = (String)this.getModel().getValue("combofield");
                            // The combo value is compared against three fixed codes by
                            // isFromSystem. Any exception while reading the field is swallowed,
                            // and the node is then copied without the flag.
                            if (this.isFromSystem(viewType)) {
                                data.put("isSystem", "true");
                            }
                        } catch (Exception e) {
                        }

                        String index = "1";
                        // Nodes whose data has isType "1" are category nodes. They are never
                        // copied, and only the flag is raised.
                        if (index.equals(data.get("isType"))) {
                            updateResultParam.setExistTypeNode(true);
                            return;
                        }

                        // The new node gets a fresh global id and its own copy of the data map, so
                        // later edits on the right do not reach the left tree. The isNew marker
                        // comes from the copied left data.
                        String nodeId = String.valueOf(GlobalIdUtil.genGlobalLongId());
                        TreeNode _node = new TreeNode();
                        _node.setId(nodeId);
                        _node.setParentid(rightParentNode.getId());
                        _node.setData(new HashMap<>(data));
                        _node.setText(leftNode.getText());
                        _node.setColor("#5E80EB");
                        rightParentNode.addChild(_node);
                        // Registering the number in both structures lets this node act as a parent
                        // for later entries in the same loop, and keeps a repeated number from
                        // being added twice.
                        rightNumberToNodeMap.put(number, _node);
                        rightExistNumbers.add(number.toUpperCase());
                        updateResultParam.addSyncNode(leftNode);
                    }
                }
            }

        }
    }

    /**
     * True only for the three view-type codes "01", "15" and "02".
     */
    private boolean isFromSystem(String viewType) {
        return kd.epm.eb.common.utils.StringUtils.equals(viewType, "01") || kd.epm.eb.common.utils.StringUtils.equals(viewType, "15") || kd.epm.eb.common.utils.StringUtils.equals(viewType, "02");
    }

    /**
     * Returns whether new children may be added under the given right member. Management
     * permission is checked first, and only if it passes is the member checked for references by
     * cube data. Both results are memoized per member id in the caller's maps. A failure sets the
     * matching flag and returns false.
     */
    private boolean checkEnableAddChild(Map<Long, Boolean> rightNumberToManagePermMap, Map<Long, QuoteCheckResult> rightNumberToDataQuoteMap, UpdateResultParam updateResultParam, Long modelId, Long dimId, Long viewId, Long userId, Long memberId) {
        Boolean hasPerm = rightNumberToManagePermMap.get(memberId);
        if (hasPerm == null) {
            hasPerm = DimMembPermHelper.hasManagerPerm(memberId, viewId, dimId, userId, modelId);
            rightNumberToManagePermMap.put(memberId, hasPerm);
        }

        if (!hasPerm) {
            updateResultParam.setExistNoAddChildPerm(true);
            return false;
        } else {
            QuoteCheckResult quote = rightNumberToDataQuoteMap.get(memberId);
            if (quote == null) {
                quote = MemberQuote.get().checkQuoteDataResult(QuoteBuilder.build(modelId, dimId, memberId));
                rightNumberToDataQuoteMap.put(memberId, quote);
            }

            if (quote.isHasQuote()) {
                updateResultParam.setExistDataQuote(true);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Records, for each descendant with a non-empty number, its depth relative to the start node.
     * Direct children get level 2 when called with 1, grandchildren 3, and so on. Example: root →
     * A → B yields {A:2, B:3}.
     */
    private void getChildNodeLevelMap(@NotNull TreeNode selNode, Map<String, Integer> nodeLevelMap, int level) {
        List<TreeNode> children = selNode.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            ++level;
            for (TreeNode child : children) {
                String number = (String)TreeNodeUtils.getNodeProperties("number", child);
                if (StringUtils.isNotEmpty(number)) {
                    nodeLevelMap.put(number, level);
                }

                this.getChildNodeLevelMap(child, nodeLevelMap, level);
            }
        }

    }

    /**
     * Checks every node of the displayed left tree, which holds only the levels already expanded,
     * and records the all-choose flag.
     */
    protected void clickAllChoose() {
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot != null) {
            TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
            treeleft.checkNodes(this.getAllNode(leftRoot, new ArrayList<>()));
            this.getPageCache().put("sign_allChoose", "1");
        }
    }

    /**
     * Unchecks every node id in the displayed left tree. clickRightClear does the same for the
     * right tree.
     */
    protected void clickAllClear() {
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot != null) {
            TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
            this.allClear(leftRoot, treeleft);
        }
    }

    protected void clickRightClear() {
        TreeNode rightRoot = this.getCacheRightRoot();
        if (rightRoot != null) {
            TreeView treeRightView = (TreeView)this.getView().getControl("treeright");
            this.allClear(rightRoot, treeRightView);
        }
    }

    /**
     * The order here matters. The OLAP connection is checked before anything is built. New nodes
     * are collected and renumbered, then saved in a new transaction together with the bail-org
     * relations and the parents' isleaf flags. The operation log is written in finally even when
     * the save fails. OLAP members are synced in the outer finally only when the save succeeded.
     */
    protected void saveData() {
        TreeNode rightRoot = this.getCacheRightRoot();
        Set<String> parentIds = new LinkedHashSet<>();
        // Throws before any tree is read for saving, so an offline cube leaves everything
        // unchanged.
        this.checkOlapConnect();
        Map<String, TreeNode> rightNewNodes = new LinkedHashMap<>();
        Set<String> addNewNumbers = new LinkedHashSet<>();
        // Besides collecting new nodes, this walk rewrites dseq, longnumber, level and parentid in
        // the data of every node in the cached right tree. transformNodes and
        // transDimensionViewMember read those values.
        this.getRightNewNodes(rightRoot, rightNewNodes, parentIds, addNewNumbers);
        // Returns member objects that have already been renumbered level by level, so their ids
        // differ from the tree node ids.
        List<DynamicObject> toSaveMembers = this.transformNodes(rightNewNodes);
        Long dimId = this.getDimId();
        Dimension dimension = this.getIModelCacheHelper().getDimension(dimId);
        Long modelId = this.getModelId();
        BailOrgService bailOrgService = BailOrgService.getInstance();
        // Bail-org relations are computed from the renumbered members before the transaction
        // opens. They are saved inside it.
        Map<String, BailOrgRelation> bailOrgRelationMap = bailOrgService.allocateBailOrgRelation(modelId, toSaveMembers);
        boolean saved = false;

        try {
            // With nothing new, neither the save nor the operation log runs, and the view still
            // closes at the end.
            if (!toSaveMembers.isEmpty()) {
                Map<String, Object> otherParams = new HashMap<>(16);
                otherParams.put("toSaveMembers", toSaveMembers);
                // Operation check on the members about to be saved. Any exception it throws stops
                // the save before a transaction is opened.
                this.canDoOperation("save", otherParams);

                try {
                    TXHandle tx = TX.requiresNew("saveData");
                    Throwable txError = null;

                    try {
                        try {
                            // For applications with views on this dimension, members are written
                            // as view members built from the tree. Otherwise the renumbered member
                            // objects are saved directly.
                            if (!this.isEB() && !View.NoViewDimNums.contains(dimension.getNumber())) {
                                List<DimensionViewMember> dimensionViewMembers = this.transDimensionViewMember(rightNewNodes, rightRoot, this.getViewId());
                                // The insert takes the raw page-cache viewId, which must hold a
                                // number here. Long.valueOf throws if it is absent.
                                Long viewId = Long.valueOf(this.getPageCache().get("viewId"));
                                ViewMemberManager.getInstance().insertViewAndDimMember(this.getModelId(), dimension.getNumber(), viewId, dimensionViewMembers);
                            } else {
                                DynamicObjectUtils.save(toSaveMembers);
                            }

                            bailOrgService.saveBailOrgRelation(modelId, bailOrgRelationMap);
                            // Removes the ids that are keys of rightNewNodes, leaving the parent
                            // ids that handleParentProperties loads and marks as non-leaf.
                            parentIds.removeAll(rightNewNodes.keySet());
                            this.handleParentProperties(parentIds.stream().map(Long::parseLong).toArray());
                            this.afterSave(toSaveMembers, parentIds);
                        } catch (Exception ex) {
                            tx.markRollback();
                            log.error("sysImport-error:", ex);
                            throw new KDBizException(ex.getMessage());
                        }
                    } catch (Throwable e1) {
                        txError = e1;
                        throw e1;
                    } finally {
                        if (tx != null) {
                            if (txError != null) {
                                try {
                                    tx.close();
                                } catch (Throwable closeError) {
                                    txError.addSuppressed(closeError);
                                }
                            } else {
                                tx.close();
                            }
                        }

                    }

                    // Reached only when the transaction block finished without throwing, which is
                    // what allows the cube sync below.
                    saved = true;
                } finally {
                    String _modelId = this.getPageCache().get("model");
                    String _dimensionId = this.getView().getFormShowParameter().getCustomParam("dimensionId").toString();
                    CubeUtils.get().checkDimension(Long.valueOf(_modelId), Long.valueOf(_dimensionId));
                    DynamicObject _dimension = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(_dimensionId), "epm_dimension", "id, name, number");
                    // The log lists every saved member as "number-name". Because the set is a
                    // HashSet, the order in the log text is not the save order.
                    Set<String> memberNames = new HashSet<>(toSaveMembers.size());

                    for (DynamicObject _member : toSaveMembers) {
                        memberNames.add(_member.getString("number") + '-' + _member.getString("name"));
                    }

                    String opMember = kd.epm.eb.common.utils.StringUtils.join(memberNames, ',');
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("维度成员系统导入", "DimSysImportBasePlugin_21", "epm-eb-formplugin");
                    MultiLangEnumBridge opDescription = new MultiLangEnumBridge("维度-%1$s，新增或修改更新维度成员(%2$s)总共%3$s条数据。", "DimSysImportBasePlugin_22", "epm-eb-formplugin");
                    this.writeLog(null, "import", opName, opDescription, new String[]{_dimension.getString("name"), opMember, String.valueOf(toSaveMembers.size())});
                }
            }
        } finally {
            // The cube is updated only after a successful commit. If the save threw, the exception
            // still propagates after this check.
            if (saved) {
                this.syncOlapData(toSaveMembers, parentIds);
            }
        }

        // Closing happens only if nothing above threw, so a failed save keeps the form open with
        // the user's tree.
        this.getView().close();
    }

    /**
     * The page-cache viewId wins over the custom parameter of the same name.
     */
    private Long getViewId() {
        String viewIdString = this.getPageCache().get("viewId");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(viewIdString)) {
            return Long.parseLong(viewIdString);
        }
        return (Long)this.getView().getFormShowParameter().getCustomParam("viewId");
    }

    /**
     * Builds one view member per new right node, with a freshly generated member id. Each one gets
     * a long number made by appending "!number" to its parent's, and its parent member id is
     * resolved either from saved view members or from a new member built earlier in the same loop.
     */
    protected List<DimensionViewMember> transDimensionViewMember(Map<String, TreeNode> rightNewNodes, TreeNode rightRoot, Long viewId) {
        String treeModelType = this.getTreeModelType();
        long modelId = this.getModelId();
        Long dimId = this.getDimId();
        List<DimensionViewMember> dimensionViewMembers = new ArrayList<>(rightNewNodes.size());
        Dimension dimension = this.getIModelCacheHelper().getDimension(dimId);
        String dimensionNumber = dimension.getNumber();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", UserUtils.getUserId());
        // parentid was written into each new node's data by getRightNewNodes. The query maps those
        // parents, when they are saved view members, to their member ids.
        List<Long> parentIds = rightNewNodes.values().stream().map((x) -> {
            return IDUtils.toLong(((Map)x.getData()).get("parentid"));
        }).filter((x) -> {
            return x != null;
        }).collect(Collectors.toList());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_viewmember", "id,memberid", (new QFilter("id", "in", parentIds)).toArray());
        Map<Long, Long> parentIdToMember;
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            parentIdToMember = new HashMap<>(16);
        } else {
            parentIdToMember = (Map)dynamicObjects.stream().collect(Collectors.toMap((x) -> {
                return x.getLong("id");
            }, (x) -> {
                return x.getLong("memberid");
            }));
        }

        Map<String, String> longNumberMap = new HashMap<>(16);

        // rightNewNodes is in pre-order, so a new parent's long number is already in longNumberMap
        // when its children are processed.
        for (TreeNode node : rightNewNodes.values()) {
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(treeModelType);
            DimensionViewMember dimensionViewMember = new DimensionViewMember();
            dimensionViewMember.setStatus("C");
            dimensionViewMember.setEnable("1");
            // Number and name are cut to the entity's declared maximum lengths, the same way
            // transformNodes does.
            TextProp tpNameProp = (TextProp)member.getDynamicObjectType().getProperty("Name");
            int iNameLen = tpNameProp.getMaxLenth();
            TextProp tpNumberProp = (TextProp)member.getDynamicObjectType().getProperty("number");
            int iNumberLen = tpNumberProp.getMaxLenth();
            String number = (String)this.getNodeProperty("number", node);
            String name = (String)this.getNodeProperty("name", node);
            String substringNumber = StringUtils.substring(number, 0, iNumberLen);
            String substringName = StringUtils.substring(name, 0, iNameLen);
            Map<String, Object> data = (Map)node.getData();
            // The tree node id is used as a temporary view member id. replaceId swaps it for a
            // generated one and remaps child parent ids to match.
            dimensionViewMember.setViewMemberId(Long.parseLong(node.getId()));
            dimensionViewMember.setName(substringName);
            dimensionViewMember.setNumber(substringNumber);
            dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.ADD.getIndex());
            dimensionViewMember.setMembersource(MemberSourceEnum.SYSTEM_IMPORT.getIndex());
            dimensionViewMember.setMemberId(GlobalIdUtil.genGlobalLongId());
            // Registering the new member id under the view member id lets new children resolve
            // their parentMemberId below.
            parentIdToMember.put(dimensionViewMember.getViewMemberId(), dimensionViewMember.getMemberId());
            // shownumber falls back to the cut number when the node data has none.
            dimensionViewMember.setShowNumber((String)data.getOrDefault("shownumber", dimensionViewMember.getNumber()));
            this.setMemberSpecialInfo(dimensionViewMember);
            if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
                dimensionViewMember.setAggoprt("1");
                dimensionViewMember.setCurrency((Long)data.get("defaultCurrency"));
            }

            dimensionViewMember.setLevel((Integer)this.getNodeProperty("level", node));
            // Example: a new parent already mapped to "Entity!A" gives child "B" the long number
            // "Entity!A!B". When the parent is a saved node without a long number, the dimension
            // number is used as the prefix instead.
            String parentLongNumber = longNumberMap.get(node.getParentid());
            TreeNode parentNode = rightRoot.getTreeNode(node.getParentid());
            String currLongNumber;
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(parentLongNumber)) {
                if (parentNode == null) {
                    currLongNumber = (String)data.get("longnumber");
                    dimensionViewMember.setLongNumber(currLongNumber);
                } else {
                    Map<String, Object> parentMap = (Map)parentNode.getData();
                    parentLongNumber = (String)parentMap.get("longnumber");
                    currLongNumber = (kd.epm.eb.common.utils.StringUtils.isEmpty(parentLongNumber) ? dimensionNumber : parentLongNumber) + "!" + dimensionViewMember.getNumber();
                    dimensionViewMember.setLongNumber(currLongNumber);
                }
            } else {
                currLongNumber = (kd.epm.eb.common.utils.StringUtils.isEmpty(parentLongNumber) ? dimensionNumber : parentLongNumber) + "!" + dimensionViewMember.getNumber();
                dimensionViewMember.setLongNumber(currLongNumber);
            }

            longNumberMap.put(node.getId(), currLongNumber);
            dimensionViewMember.setParentId(parentNode == null ? Long.parseLong(node.getParentid()) : Long.parseLong(parentNode.getId()));
            Long memberParentId = parentIdToMember.get(dimensionViewMember.getParentId());
            // If no parent member id is found, the member's own id is used as its parent member
            // id.
            dimensionViewMember.setParentMemberId(memberParentId == null ? dimensionViewMember.getMemberId() : memberParentId);
            dimensionViewMember.setModel(modelId);
            dimensionViewMember.setDimension(dimId);
            dimensionViewMember.setDseq((Integer)this.getNodeProperty("dseq", node));
            // A member is a leaf exactly when its tree node currently has no children.
            dimensionViewMember.setIsLeaf(node.getChildren() == null || node.getChildren().isEmpty());
            dimensionViewMembers.add(dimensionViewMember);
        }

        if (!dimensionViewMembers.isEmpty()) {
            // replaceId reads the first and last level, so it is only called on a non-empty list.
            this.replaceId(dimensionViewMembers);
        }

        return dimensionViewMembers;
    }

    protected void setMemberSpecialInfo(DimensionViewMember dimensionViewMember) {
    }

    // Assigns new ids level by level, so parents are renumbered before their children.
    protected void replaceId(List<DimensionViewMember> dimensionViewMembers) {
        List<DimensionViewMember> tempObjs = new ArrayList<>(dimensionViewMembers);
        dimensionViewMembers.clear();
        Map<Integer, List<DimensionViewMember>> levelDynamicObjectMap = new LinkedHashMap<>();

        for (DimensionViewMember toSaveObj : tempObjs) {
            List<DimensionViewMember> objs = levelDynamicObjectMap.computeIfAbsent(toSaveObj.getLevel(), (k) -> {
                return new LinkedList<>();
            });
            objs.add(toSaveObj);
        }

        Map<Long, Long> idsMap = new LinkedHashMap<>();
        // Levels are visited from the smallest to the largest, and empty gaps are skipped.
        // Example: levels {2, 4} visit 2, pass over 3 and then visit 4.
        List<Integer> levels = levelDynamicObjectMap.keySet().stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());

        int i = levels.get(0);
        int last = levels.get(levels.size() - 1);
        for (; i <= last; ++i) {
            List<DimensionViewMember> dimensionViewMembers1 = levelDynamicObjectMap.get(i);
            if (dimensionViewMembers1 == null) {
                continue;
            }
            // One batch of ids is generated per level, and each id is matched by position to that
            // level's members.
            long[] newIds = DBServiceHelper.genLongIds(null, dimensionViewMembers1.size());
            int jn = dimensionViewMembers1.size();

            for (int j = 0; j < jn; ++j) {
                DimensionViewMember dimensionViewMember = dimensionViewMembers1.get(j);
                // putIfAbsent keeps the first old-to-new mapping for an id. The parent is remapped
                // only if it was renumbered in an earlier (lower) level; parents outside the list
                // keep their id.
                idsMap.putIfAbsent(dimensionViewMember.getViewMemberId(), newIds[j]);
                dimensionViewMember.setViewMemberId(newIds[j]);
                Long parentId = idsMap.get(dimensionViewMember.getParentId());
                if (parentId != null) {
                    dimensionViewMember.setParentId(parentId);
                }
            }

            dimensionViewMembers.addAll(dimensionViewMembers1);
        }

    }

    /**
     * Converts each new right node into a member object of the subclass entity type. The object is
     * filled with the cut number and name, the tree-derived long number, level, sequence and
     * parent, and a leaf flag from its current children. The list is then renumbered by changeId.
     */
    protected List<DynamicObject> transformNodes(Map<String, TreeNode> rightNewNodes) {
        String treeModelType = this.getTreeModelType();
        long modelId = this.getModelId();
        Long dimId = this.getDimId();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", UserUtils.getUserId());
        Date createTime = TimeServiceHelper.now();
        List<DynamicObject> toSaveMembers = new ArrayList<>(rightNewNodes.size());

        for (TreeNode node : rightNewNodes.values()) {
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(treeModelType);
            DimensionServiceHelper.initDimensionDyObject(member, user, createTime);
            TextProp tpNameProp = (TextProp)member.getDynamicObjectType().getProperty("Name");
            int iNameLen = tpNameProp.getMaxLenth();
            TextProp tpNumberProp = (TextProp)member.getDynamicObjectType().getProperty("number");
            int iNumberLen = tpNumberProp.getMaxLenth();
            String number = (String)this.getNodeProperty("number", node);
            String name = (String)this.getNodeProperty("name", node);
            member.set("id", Long.valueOf(node.getId()));
            member.set("number", StringUtils.substring(number, 0, iNumberLen));
            member.set("shownumber", StringUtils.substring(number, 0, iNumberLen));
            member.set("name", StringUtils.substring(name, 0, iNameLen));
            member.set("membersource", MemberSourceEnum.SYSTEM_IMPORT.getIndex());
            member.set("longnumber", this.getNodeProperty("longnumber", node));
            member.set("level", this.getNodeProperty("level", node));
            // If the parent is itself a new node, its node id becomes the parent. Otherwise the
            // tree parent id is used. changeId later maps new parents to their generated ids.
            TreeNode parentNode = rightNewNodes.get(this.getNodeProperty("parentid", node));
            member.set("parent", parentNode == null ? node.getParentid() : parentNode.getId());
            member.set("model", modelId);
            member.set("dimension", dimId);
            member.set("dseq", this.getNodeProperty("dseq", node));
            // storagetype is fixed to "2" for every imported member.
            member.set("storagetype", "2");
            member.set("isleaf", node.getChildren() == null || node.getChildren().isEmpty());
            this.setMemberOtherInfo(member);
            toSaveMembers.add(member);
        }

        this.setBatchMemberOtherInfo(toSaveMembers);
        if (!toSaveMembers.isEmpty()) {
            this.changeId(toSaveMembers);
        }

        return toSaveMembers;
    }

    /**
     * Splits members into consecutive sub-list views of at most batchSize elements. Example: 5
     * members with batchSize 2 give count (5-1)/2+1 = 3 and the ranges [0,2), [2,4), [4,5). An
     * empty or null list yields an empty array. batchSize must be positive, since it is used as a
     * divisor.
     */
    protected List[] getBatchMembers(List<DynamicObject> members, int batchSize) {
        if (members != null && !members.isEmpty()) {
            int count = (members.size() - 1) / batchSize + 1;
            int fromIndex = 0;
            int toIndex = members.size() > batchSize ? batchSize : members.size();
            List[] batchMembers = new List[count];

            for (int index = 0; index < count; ++index) {
                batchMembers[index] = members.subList(fromIndex, toIndex);
                fromIndex += batchSize;
                toIndex += batchSize;
                if (toIndex > members.size()) {
                    toIndex = members.size();
                }
            }

            return batchMembers;
        } else {
            return new List[0];
        }
    }

    // Assigns new ids level by level, so parents are renumbered before their children.
    protected void changeId(List<DynamicObject> toSaveMembers) {
        List<DynamicObject> tempObjs = new ArrayList<>(toSaveMembers);
        toSaveMembers.clear();
        Map<Integer, List<DynamicObject>> levelDynamicObjectMap = new LinkedHashMap<>();

        for (DynamicObject toSaveObj : tempObjs) {
            // Members are grouped by their "level" field, keeping each level's first-seen order.
            List<DynamicObject> objs = levelDynamicObjectMap.computeIfAbsent(toSaveObj.getInt("level"), (k) -> {
                return new LinkedList<>();
            });
            objs.add(toSaveObj);
        }

        Map<Long, Long> idsMap = new LinkedHashMap<>();
        List<Integer> levels = levelDynamicObjectMap.keySet().stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());

        int i = levels.get(0);
        int last = levels.get(levels.size() - 1);
        for (; i <= last; ++i) {
            List<DynamicObject> dynamicObjects = levelDynamicObjectMap.get(i);
            if (dynamicObjects == null) {
                continue;
            }
            // Same per-level scheme as replaceId: generated ids are handed out by position, and
            // "parent" is remapped only when the parent was renumbered at a lower level.
            long[] newIds = DBServiceHelper.genLongIds(null, dynamicObjects.size());
            int jn = dynamicObjects.size();

            for (int j = 0; j < jn; ++j) {
                DynamicObject dynamicObject = dynamicObjects.get(j);
                idsMap.putIfAbsent(dynamicObject.getLong("id"), newIds[j]);
                dynamicObject.set("id", newIds[j]);
                Long parentId = idsMap.get(dynamicObject.getLong("parent"));
                if (parentId != null) {
                    dynamicObject.set("parent", parentId);
                }
            }

            toSaveMembers.addAll(dynamicObjects);
        }

    }

    /**
     * Appends every descendant of parentNode in pre-order. parentNode itself is not added.
     */
    private void getAllChildren(TreeNode parentNode, List<TreeNode> actSelectNodes) {
        if (parentNode != null) {
            List<TreeNode> children = parentNode.getChildren();
            if (children != null) {
                int size = children.size();

                for (int i = 0; i < size; ++i) {
                    TreeNode child = children.get(i);
                    actSelectNodes.add(child);
                    this.getAllChildren(child, actSelectNodes);
                }
            }

        }
    }

    /**
     * Walks the cached right tree and recomputes each child's data from its parent: dseq is the
     * previous sibling's new dseq plus one (so siblings become 1, 2, 3, …), and longnumber is the
     * parent's long number plus "!number". Level is the parent's level plus one. New nodes are
     * collected in pre-order together with their parents' ids. A repeated new number, compared in
     * upper case, throws.
     */
    protected void getRightNewNodes(TreeNode parentNode, Map<String, TreeNode> rigthNewNodes, Set<String> parentIds, Set<String> addNewNumbers) {
        List<TreeNode> rightChildren = parentNode.getChildren();
        if (rightChildren != null) {
            for (int i = 0; i < rightChildren.size(); ++i) {
                // The previous sibling's dseq was rewritten one step earlier in this loop, so the
                // renumbering does not depend on stored values. Example: three siblings get 1, 2,
                // 3.
                int lastSeq = i > 0 ? (Integer)this.getNodeProperty("dseq", rightChildren.get(i - 1)) : 0;
                TreeNode rightChild = rightChildren.get(i);
                Map<String, Object> data = (Map)rightChild.getData();
                data.put("dseq", lastSeq + 1);
                String number = (String)this.getNodeProperty("number", rightChild);
                data.put("longnumber", this.getNodeProperty("longnumber", parentNode) + "!" + number);
                data.put("level", (Integer)this.getNodeProperty("level", parentNode) + 1);
                data.put("parentid", this.getNodeProperty("id", parentNode));
                if (this.isNewNode(rightChild)) {
                    // New nodes are keyed by the "id" in their data, not by the tree node id.
                    rigthNewNodes.put(this.getNodeProperty("id", rightChild), rightChild);
                    parentIds.add(parentNode.getId());
                    if (!addNewNumbers.add(number.toUpperCase())) {
                        throw new KDBizException(ResManager.loadResFormat("存在重复编码%1。", "DimSysImportBasePlugin_19", "epm-eb-formplugin", new Object[]{number}));
                    }
                }

                // The walk goes into every child with children, new or not, because a saved node
                // can hold new descendants.
                if (rightChild.getChildren() != null && !rightChild.getChildren().isEmpty()) {
                    this.getRightNewNodes(rightChild, rigthNewNodes, parentIds, addNewNumbers);
                }
            }
        }

    }

    /**
     * Fails fast with a business exception when the model's cube is not online.
     */
    private void checkOlapConnect() {
        if (!OlapServiceHelper.checkIsOnlineByCube(this.getModelId())) {
            throw new KDBizException(ResManager.loadKDString("数据源链接不可用。", "DimSysImportBasePlugin_15", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Pushes the saved members into every relevant cube dataset and posts an asynchronous change
     * event carrying the parent ids. For the Entity dimension, members with the same numbers in
     * the internal company member tree are also added to that dimension's datasets, followed by a
     * second event with their parent ids.
     */
    protected void syncOlapData(List<DynamicObject> toInsertMembers, Set<String> parentIds) {
        if (toInsertMembers.size() != 0) {
            long modelId = this.getModelId();
            DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
            String dimensionNumber = this.getPageCache().get("dimensionNumber");
            List<Dataset> datasets = this.getDataSets(model, dimensionNumber);
            // With no datasets for the dimension, nothing is pushed and no event is posted.
            if (datasets.size() != 0) {
                ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
                Model modelObj = Model.of(model);
                ShrekOlapServiceHelper.addCubeMembers(modelObj, datasets, dimensionNumber, Member.of(toInsertMembers, "Account".equals(dimensionNumber)), config);
                Long userId = UserUtils.getUserId();
                String traceId = RequestContext.get().getTraceId();
                EventBusUtil.asyncPost(new FactoryChangeEvent(modelId, this.getDimId(), IDUtils.toLongs(parentIds), userId, traceId));
                if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
                    QFBuilder builder = new QFBuilder();
                    builder.add("model", "=", modelId);
                    builder.add("number", "=", SysDimensionEnum.InternalCompany.getNumber());
                    DynamicObject icDim = BusinessDataServiceHelper.loadSingle("epm_dimension", "id,number,name", builder.toArray());
                    String selectFields = "id,number,dseq,aggoprt,parent,isleaf,storagetype";
                    List<String> numbers = toInsertMembers.stream().map((m) -> {
                        return m.getString("number");
                    }).collect(Collectors.toList());
                    builder.clear();
                    builder.add("model", "=", modelId);
                    builder.add("number", "in", numbers);
                    DynamicObjectCollection query = QueryServiceHelper.query("epm_icmembertree", selectFields, builder.toArray());
                    // The internal company step runs only if at least one saved number also exists
                    // in the internal company member tree.
                    if (query.size() > 0) {
                        datasets = DatasetServiceHelper.getDatasets(model, SysDimensionEnum.InternalCompany.getNumber());
                        ShrekOlapServiceHelper.addCubeMembers(modelObj, datasets, SysDimensionEnum.InternalCompany.getNumber(), Member.of((List)query.stream().collect(Collectors.toList()), false), config);
                        Set<Long> icParentIds = (Set)query.stream().map((d) -> {
                            return d.getLong("parent");
                        }).collect(Collectors.toSet());
                        EventBusUtil.asyncPost(new FactoryChangeEvent(modelId, icDim.getLong("id"), IDUtils.toLongs(icParentIds), userId, traceId));
                    }
                }

            }
        }
    }

    /**
     * In the default case, all datasets of the dimension are returned. Only for an Account
     * dimension in a bgmd or new-style EB model that needs DML on the cube is the single dataset
     * whose id is stored under "dataset" in the page cache returned instead.
     */
    protected List<Dataset> getDataSets(DynamicObject modelObj, String dimensionNumber) {
        if (!ModelServiceHelper.isBGMDModel(modelObj.getLong("id")) && !NewEbAppUtil.isNewEbModel(modelObj.getLong("id")) || !ShrekOlapServiceHelper.needDMLOlap(modelObj) || !SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            return DatasetServiceHelper.getDatasets(modelObj, dimensionNumber);
        } else {
            String datasetId = this.getPageCache().get("dataset");
            DynamicObject datasetDoj = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
            Dataset dataset = new Dataset(datasetDoj.getLong("id"), datasetDoj.getString("number"));
            return Collections.singletonList(dataset);
        }
    }

    /**
     * Copies the checked left nodes under the focused right node. Illegal numbers, category nodes
     * and numbers already on the right are filtered out, and one explanation message covers all
     * skips.
     */
    protected void selectGoRight() {
        TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
        List<String> illegalSelectIds = new ArrayList<>();
        // Splits the checked ids into movable and illegal ones. When "allchildren" is on, every
        // descendant of a checked node is split the same way.
        List<String> selectIds = this.getCanMoveIds(treeleft, illegalSelectIds);
        if (selectIds.size() == 0 && illegalSelectIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择左树节点。", "DimSysImportBasePlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeView treeright = (TreeView)this.getView().getControl("treeright");
        String rightFocusId = treeright.getTreeState().getFocusNodeId();
        if (rightFocusId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "DimSysImportBasePlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Boolean allchildren = (Boolean)this.getModel().getValue("allchildren");
        // With "allchildren" on, a single illegal number anywhere in the selection cancels the
        // whole move.
        if (allchildren && illegalSelectIds.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("所选择的节点或下级包含不合法编码。", "DimSysImportBasePlugin_17", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeNode rightRoot = this.getCacheRightRoot();
        TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 20);
        // A saved right node needs add-child permission and must pass the add-child action's
        // pre-check. A node added in this session skips both checks.
        if (!this.isNewNode(rightFocusNode)) {
            String permInfo = this.checkEbMemAddNewPerm(rightFocusNode);
            if (!permInfo.equals("")) {
                this.getView().showTipNotification(permInfo);
                return;
            }

            String viewId = this.getPageCache().get("viewId");
            DimManagerInfo dimInfo = ActionFactory.buildDim(this.getModelId(), this.getDimId(), Long.parseLong(rightFocusId), IDUtils.toLong(viewId));
            IAction action = ActionFactory.getAction(DimMembActionEnum.ADDCHILD, this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
            action.beforeAction();
            if (!action.isBeforeAction()) {
                return;
            }
        }

        TreeNode leftRoot = this.getWholeTree("wholeLeftTree");
        if (leftRoot == null) {
            return;
        }

        Set<String> rightNumbers = this.getNodeNumber(rightRoot);
        rightNumbers.addAll(this.queryDimViewMembers());
        boolean hasSkip = false;
        boolean hasType = false;
        List<TreeNode> actSelectNodes = new ArrayList<>(10);
        List<String> existNumbers = new ArrayList<>(10);

        for (String id : selectIds) {
            TreeNode selectNode = leftRoot.getTreeNode(id, 20);
            Map<String, Object> datas = (Map)selectNode.getData();
            // The flag is sticky: once a category node is met, that node and every later id in the
            // list are left out of actSelectNodes.
            if (!hasType && "1".equals(datas.get("isType"))) {
                hasType = true;
            }

            // Only top-level picks, whose parent is not also selected, are moved. Their parent id
            // is set to "0" so totalMerge re-parents them under the focus node. Selected
            // descendants travel inside the clone of their ancestor.
            if (!hasType && !selectIds.contains(selectNode.getParentid())) {
                selectNode.setParentid("0");
                actSelectNodes.add(selectNode);
            }

            // Only the first number already present on the right is recorded, so existNumbers
            // holds at most one entry.
            if (!hasSkip && this.isNodeExists(rightNumbers, selectNode)) {
                existNumbers.add(this.getNodeProperty("number", selectNode));
                hasSkip = true;
            }
        }

        if (allchildren && existNumbers.size() > 0) {
            this.getView().showTipNotification(ResManager.loadResFormat("所选择的节点或下级包含重复编码%1。", "DimSysImportBasePlugin_18", "epm-eb-formplugin", new Object[]{String.join(",", existNumbers)}));
            return;
        }

        // Merges every pick into the focused right node, then caches the tree, which also
        // normalizes parent ids, before refocusing and unchecking the left selection.
        this.wholeOne(treeright, rightRoot, rightFocusNode, rightNumbers, actSelectNodes, false);
        this.cacheRightRoot(rightRoot);
        treeright.focusNode(rightFocusNode);
        treeleft.uncheckNodes(selectIds);
        this.setLeftTreeNoteColor("btngo", "blue", actSelectNodes, false);
        // Illegal picks that were skipped also trigger the full skip explanation.
        if (illegalSelectIds.size() != 0) {
            hasSkip = true;
        }

        if (hasSkip) {
            this.getView().showMessage(ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：", "DimSysImportBasePlugin_2", "epm-eb-formplugin", new Object[0]), this.getNoticeMessage(), MessageTypes.Default);
        } else if (hasType) {
            this.getView().showTipNotification(ResManager.loadKDString("会计科目分类无法选择至右侧。", "DimSysImportBasePlugin_16", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Lists the reasons a left node is not copied. The later rules mirror codeRule.
     */
    protected String getNoticeMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("1、右侧编码已存在（或因权限问题无法查看）；", "DimSysImportBasePlugin_3", "epm-eb-formplugin", new Object[0])).append("\n").append(ResManager.loadKDString("2、左侧编码不是半角字符或存在非法字符，如惊叹号等；", "DimSysImportBasePlugin_4", "epm-eb-formplugin", new Object[0])).append("\n").append(ResManager.loadKDString("3、左侧编码以半角小数点、下划线、减号开头；", "DimSysImportBasePlugin_5", "epm-eb-formplugin", new Object[0])).append("\n").append(ResManager.loadKDString("4、左侧编码中两个小数点之间不存在其他字符；", "DimSysImportBasePlugin_6", "epm-eb-formplugin", new Object[0])).append("\n").append(ResManager.loadKDString("5、左侧编码以._inv结尾；", "AccountSysImport_16", "epm-eb-formplugin", new Object[0])).append("\n").append(ResManager.loadKDString("6、左侧编码为保留字：'all', 'none', 'null', 'other'。", "DimSysImportBasePlugin_20", "epm-eb-formplugin", new Object[0]));
        return sb.toString();
    }

    /**
     * Removes the focused right node if it was added in this session. For a saved node it walks
     * the subtree with nodeBack and shows a tip that saved members are kept. The root can never be
     * removed.
     */
    protected void selectGoLeft() {
        TreeView treeright = (TreeView)this.getView().getControl("treeright");
        String rightFocusId = treeright.getTreeState().getFocusNodeId();
        if (rightFocusId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "DimSysImportBasePlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            TreeNode rightRoot = this.getCacheRightRoot();
            if (rightFocusId.equals(rightRoot.getId())) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不允许移除。", "DimSysImportBasePlugin_7", "epm-eb-formplugin", new Object[0]));
            } else {
                TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 20);
                boolean hasSkip = false;
                Set<String> rightNumbers = this.getNodeNumber(rightRoot);
                if (this.isNewNode(rightFocusNode)) {
                    TreeNode parentNode = rightRoot.deleteChildNode(rightFocusId);
                    this.removeRightCache(rightNumbers, rightFocusNode);
                    treeright.deleteNode(rightFocusId);
                    // An emptied children list is replaced by null so the parent renders as a
                    // leaf.
                    if (parentNode.getChildren() == null || parentNode.getChildren().size() == 0) {
                        parentNode.setChildren(null);
                    }

                    treeright.updateNode(parentNode);
                    treeright.expand(parentNode.getId());
                    treeright.focusNode(parentNode);
                } else {
                    // force is false here, so nodeBack removes nothing. The saved node and its
                    // subtree stay, and only the tip is shown.
                    this.nodeBack(rightRoot, rightFocusNode, rightNumbers, false);
                    treeright.updateNode(rightFocusNode);
                    treeright.expand(rightFocusId);
                    treeright.focusNode(rightFocusNode);
                    hasSkip = true;
                }

                this.cacheRightRoot(rightRoot);
                List<TreeNode> selNoteLs = new ArrayList<>();
                selNoteLs.add(rightFocusNode);
                this.setLeftTreeNoteColor("btnback", "", selNoteLs, false);
                if (hasSkip) {
                    this.getView().showTipNotification(this.getBackSlipMsg());
                }

            }
        }
    }

    /**
     * Marks every given parent as non-leaf and saves it. Parents that were leaves before are
     * collected by number and passed to updateSubSign. A null or empty array does nothing.
     */
    private void handleParentProperties(Object[] parentIds) {
        if (parentIds != null && parentIds.length != 0) {
            DynamicObject[] load = BusinessDataServiceHelper.load(this.getMemberkey(), "id, number,isleaf", new QFilter[]{new QFilter("id", "in", parentIds)});
            if (load != null) {
                Set<String> needUpdateSignParentNumbers = new HashSet<>(16);

                for (DynamicObject object : load) {
                    if (object.getBoolean("isleaf")) {
                        needUpdateSignParentNumbers.add(object.getString("number"));
                    }

                    object.set("isleaf", false);
                }

                SaveServiceHelper.save(load);
                if (CollectionUtils.isNotEmpty(needUpdateSignParentNumbers)) {
                    this.updateSubSign("updateData_entity", needUpdateSignParentNumbers, null);
                }

            }
        }
    }

    /**
     * Merges each node into rightFocusNode and then refreshes only that node in the control.
     */
    protected void wholeOne(TreeView treeright, TreeNode rightRoot, TreeNode rightFocusNode, Set<String> numbers, List<TreeNode> actSelectNodes, boolean isAllgo) {
        for (TreeNode actSelectNode : actSelectNodes) {
            this.singleGo(rightFocusNode, actSelectNode, numbers, isAllgo, rightRoot);
        }

        treeright.updateNode(rightFocusNode);
        treeright.expand(rightFocusNode.getId());
    }

    /**
     * The clone keeps only the children that are currently checked in the left tree, unless
     * isAllgo copies all of them.
     */
    protected List<TreeNode> singleGo(TreeNode rightFocusNode, TreeNode actSelectNode, Set<String> numbers, boolean isAllgo, TreeNode rightRoot) {
        TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
        List<String> selectIds = treeleft.getTreeState().getSelectedNodeId();
        TreeNode copy = this.cloneNode(actSelectNode, selectIds, isAllgo);
        return this.totalMerge(rightFocusNode, numbers, copy, rightRoot);
    }

    /**
     * When the left root's text equals the localized account-root label, the root itself is not
     * copied and each of its children is merged separately. Any other root is merged as a whole.
     */
    protected void rootGo(TreeNode rightFocusNode, TreeNode leftRoot, Set<String> rightNumbers, TreeNode rightRootNode) {
        if (!ResManager.loadKDString("科目根节点", "DimSysImportBasePlugin_8", "epm-eb-formplugin", new Object[0]).equals(leftRoot.getText())) {
            List<TreeNode> actNodes = new ArrayList<>();
            actNodes.add(leftRoot);
            TreeView treeright = (TreeView)this.getView().getControl("treeright");
            this.wholeOne(treeright, rightRootNode, rightFocusNode, rightNumbers, actNodes, true);
        } else {
            List<TreeNode> children = leftRoot.getChildren();
            if (children != null) {
                leftRoot.getChildren().forEach((selectNode) -> {
                    this.singleGo(rightFocusNode, selectNode, rightNumbers, true, rightRootNode);
                });
            }
        }

    }

    /**
     * Three cases: (1) the number is new on the right, so the copy is pruned, attached and its
     * numbers registered; (2) the number exists and a child of the focus node matches by id or
     * number, so the copy's children are merged into that child; (3) the number exists elsewhere,
     * so the copy is dropped and its pruned children are attached directly under the focus node.
     * The list returned holds the nodes actually attached, or null.
     */
    protected List<TreeNode> totalMerge(TreeNode rightFocusNode, Set<String> numbers, TreeNode copy, TreeNode rightRoot) {
        if (!this.isNodeExists(numbers, copy)) {
            this.slipTreeNode(numbers, copy);
            this.formalAddChild(rightFocusNode, copy);
            Boolean allchildren = (Boolean)this.getModel().getValue("allchildren");
            if (!allchildren || "0".equals(copy.getParentid())) {
                copy.setParentid(rightFocusNode.getId());
            }

            // The parent id is set to the focus node in every branch of case (1).
            copy.setParentid(rightFocusNode.getId());
            this.addRightCache(numbers, copy);
            List<TreeNode> copys = new ArrayList<>();
            copys.add(copy);
            return copys;
        } else {
            TreeNode matchNode = this.isMatch(rightFocusNode, copy);
            if (matchNode != null) {
                if (copy.getChildren() != null) {
                    TreeView treeright = (TreeView)this.getView().getControl("treeright");
                    this.wholeOne(treeright, rightRoot, matchNode, numbers, copy.getChildren(), true);
                }

                return null;
            } else {
                this.slipTreeNode(numbers, copy);
                if (copy.getChildren() != null) {
                    copy.getChildren().forEach((node) -> {
                        node.setParentid(rightFocusNode.getId());
                    });
                    copy.getChildren().forEach((node) -> {
                        this.addRightCache(numbers, node);
                    });
                    rightFocusNode.addChildren(copy.getChildren());
                    return copy.getChildren();
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * A copy with an illegal number is not attached. Its children are lifted under the focus node
     * in its place.
     */
    private void formalAddChild(TreeNode rightFocusNode, TreeNode copy) {
        if (!this.codeRule((String)TreeNodeUtils.getNodeProperties("number", copy))) {
            if (CollectionUtils.isNotEmpty(copy.getChildren())) {
                copy.getChildren().forEach((node) -> {
                    node.setParentid(rightFocusNode.getId());
                });
                rightFocusNode.addChildren(copy.getChildren());
            }
        } else {
            rightFocusNode.addChild(copy);
        }

    }

    /**
     * Compares in upper case against the set built by getNodeNumber. The node must have a non-null
     * number.
     */
    protected boolean isNodeExists(Set<String> numbers, TreeNode selectNode) {
        String number = (String)this.getNodeProperty("number", selectNode);
        return numbers.contains(number.toUpperCase());
    }

    /**
     * Registers the upper-cased numbers of the node and all its descendants.
     */
    private void addRightCache(Set<String> numbers, TreeNode copy) {
        String number = (String)this.getNodeProperty("number", copy);
        numbers.add(number.toUpperCase());
        if (copy.getChildren() != null) {
            for (TreeNode child : copy.getChildren()) {
                this.addRightCache(numbers, child);
            }
        }

    }

    protected void removeRightCache(Set<String> rightNumbers, TreeNode copy) {
        String number = (String)this.getNodeProperty("number", copy);
        rightNumbers.remove(number.toUpperCase());
        List<TreeNode> children = copy.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                this.removeRightCache(rightNumbers, child);
            }
        }

    }

    /**
     * Matches a child of the focus node by identical id or by exact, case-sensitive number.
     */
    private TreeNode isMatch(TreeNode rightFocusNode, TreeNode copy) {
        List<TreeNode> children = rightFocusNode.getChildren();
        if (children != null) {
            String Cnumber = (String)this.getNodeProperty("number", copy);

            for (TreeNode focusChild : children) {
                String Fnumber = (String)this.getNodeProperty("number", focusChild);
                if (focusChild.getId().equals(copy.getId()) || Fnumber.equals(Cnumber)) {
                    return focusChild;
                }
            }
        }

        return null;
    }

    /**
     * Removes from the subtree every child whose number is already used on the right or fails
     * codeRule. Kept children are pruned recursively, and a node left with no kept children gets
     * null children.
     */
    protected void slipTreeNode(Set<String> numbers, TreeNode node) {
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            List<TreeNode> newChilds = Lists.newArrayListWithExpectedSize(children.size());

            // The loop re-reads size() on each pass, so grandchildren appended from a skipped
            // child are tested in the same pass. Example: skipped B with children C and D appends
            // C and D, which are then kept or skipped like any other child.
            for (int i = 0; i < children.size(); ++i) {
                TreeNode child = children.get(i);
                if (this.isNodeExists(numbers, child) || !this.codeRule((String)TreeNodeUtils.getNodeProperties("number", child))) {
                    // skipped child: its own children move up and are examined later in this loop
                    List<TreeNode> childChildren = child.getChildren();
                    if (CollectionUtils.isNotEmpty(childChildren)) {
                        childChildren.forEach((node1) -> {
                            node1.setParentid(node.getId());
                        });
                        children.addAll(childChildren);
                    }
                } else {
                    newChilds.add(child);
                    this.slipTreeNode(numbers, child);
                }
            }

            if (CollectionUtils.isNotEmpty(newChilds)) {
                node.setChildren(newChilds);
            } else {
                node.setChildren(null);
            }
        }

    }

    private void allClear(TreeNode leftRoot, TreeView treeleft) {
        List<String> ids = this.getAllIds(leftRoot, new LinkedList<>());
        treeleft.uncheckNodes(ids);
    }

    /**
     * Checks the children of each level recursively. The node passed in is not checked itself.
     */
    protected void allChoose(TreeView treeleft, TreeNode leftRoot) {
        if (leftRoot.getChildren() != null) {
            treeleft.checkNodes(leftRoot.getChildren());
            leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    DimSysImportBasePlugin.this.allChoose(treeleft, t);
                }
            });
        }

    }

    /**
     * Copies the whole left tree into the right tree in one step, skipping numbers already on the
     * right and illegal ones, then shows the skip message if anything was skipped.
     */
    protected void allgo() {
        TreeView treeright = (TreeView)this.getView().getControl("treeright");
        String rightFocusId = treeright.getTreeState().getFocusNodeId();
        if (rightFocusId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "DimSysImportBasePlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            TreeNode rightRoot = this.getCacheRightRoot();
            TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 20);
            // Only the permission check is made here. The add-child action pre-check that
            // selectGoRight runs is not repeated.
            if (!this.isNewNode(rightFocusNode)) {
                String permInfo = this.checkEbMemAddNewPerm(rightFocusNode);
                if (!permInfo.equals("")) {
                    this.getView().showTipNotification(permInfo);
                    return;
                }
            }

            Set<String> rightNumbers = this.getNodeNumber(rightRoot);
            rightNumbers.addAll(this.queryDimViewMembers());
            TreeNode leftRoot = this.getWholeTree("wholeLeftTree");
            if (leftRoot == null) {
                return;
            }

            // Computed before merging, so it reflects the right tree as it was before this click.
            boolean hasSkip = this.hasSkip(leftRoot, rightNumbers);
            List<TreeNode> goNodes = new ArrayList<>();
            // The merge target is always the right root. The focused node only drives the
            // permission check and keeps the focus afterwards.
            goNodes.add(rightRoot);
            goNodes.forEach((goNode) -> {
                this.rootGo(goNode, leftRoot, rightNumbers, rightRoot);
                treeright.updateNode(goNode);
                treeright.expand(goNode.getId());
            });
            rightFocusNode.setExpend(true);
            this.cacheRightRoot(rightRoot);
            treeright.focusNode(rightFocusNode);
            if (hasSkip) {
                this.getView().showMessage(ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：", "DimSysImportBasePlugin_2", "epm-eb-formplugin", new Object[0]), this.getNoticeMessage(), MessageTypes.Default);
            }

        }
    }

    /**
     * Removes every node added in this session from the right tree. If any saved node exists, a
     * tip says saved members were kept.
     */
    protected void allback() {
        TreeView treeright = (TreeView)this.getView().getControl("treeright");
        TreeNode rightRoot = this.getCacheRightRoot();
        Set<String> rightNumbers = this.getNodeNumber(rightRoot);
        boolean hasSkip = false;
        List<TreeNode> list = new LinkedList<>();
        // The list includes the root itself, so the tip is also shown whenever the root is a saved
        // member.
        this.getAllChilden(rightRoot, list, true, 20);

        for (TreeNode treeNode : list) {
            if (!this.isNewNode(treeNode)) {
                hasSkip = true;
            }
        }

        this.nodeAllBack(rightRoot, rightNumbers, true);
        rightRoot.setExpend(true);
        treeright.updateNode(rightRoot);
        treeright.expand(rightRoot.getId());
        this.cacheRightRoot(rightRoot);
        treeright.focusNode(rightRoot);
        if (hasSkip) {
            this.getView().showTipNotification(this.getBackSlipMsg());
        }

    }

    /**
     * When force is true, this removes every new node found under rightFocusNode, together with
     * its subtree and numbers. It recurses into nodes that stay in place.
     */
    public void nodeBack(TreeNode rightRoot, TreeNode rightFocusNode, Set<String> rightNumbers, boolean force) {
        List<TreeNode> children = rightFocusNode.getChildren();

        // getChildren() is re-read on each pass because deletion can replace it with null. The
        // index is stepped back after a removal. Example: removing child 0 of [X, Y] moves Y to
        // index 0, and the decrement makes the loop visit it next.
        for (int i = 0; rightFocusNode.getChildren() != null && i < rightFocusNode.getChildren().size(); ++i) {
            TreeNode child = children.get(i);
            if (this.isNewNode(child) && force) {
                TreeNode parentNode = rightFocusNode.deleteChildNode(child.getId());
                if (parentNode != null && parentNode.getChildren() != null && parentNode.getChildren().size() == 0) {
                    parentNode.setChildren(null);
                }

                --i;
                this.removeRightCache(rightNumbers, child);
            } else {
                this.nodeBack(rightRoot, child, rightNumbers, force);
            }
        }

    }

    /**
     * Same walk as nodeBack, applied to the children of the root.
     */
    private void nodeAllBack(TreeNode rightFocusNode, Set<String> rightNumbers, boolean force) {
        List<TreeNode> children = rightFocusNode.getChildren();

        for (int i = 0; rightFocusNode.getChildren() != null && i < rightFocusNode.getChildren().size(); ++i) {
            TreeNode child = children.get(i);
            if (this.isNewNode(child) && force) {
                TreeNode parentNode = rightFocusNode.deleteChildNode(child.getId());
                if (parentNode.getChildren() != null && parentNode.getChildren().size() == 0) {
                    parentNode.setChildren(null);
                }

                --i;
                this.removeRightCache(rightNumbers, child);
            } else {
                this.nodeBack(rightFocusNode, child, rightNumbers, force);
            }
        }

    }

    /**
     * True if the node or any descendant is already used on the right or fails codeRule. The
     * search stops at the first hit.
     */
    protected boolean hasSkip(TreeNode leftRoot, Set<String> rightNumbers) {
        if (!this.isNodeExists(rightNumbers, leftRoot) && this.codeRule((String)TreeNodeUtils.getNodeProperties("number", leftRoot))) {
            List<TreeNode> children = leftRoot.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    if (this.hasSkip(child, rightNumbers)) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Marks every node with children under the root as closed, then reloads the control. Reloading
     * drops check marks, so nodes that were checked before are checked again.
     */
    protected void collapseAll() {
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot != null) {
            TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
            List<TreeNode> children = leftRoot.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    this.collapseChild(child, treeleft);
                }
            }

            List<Map<String, Object>> selectNodes = treeleft.getTreeState().getSelectedNodes();
            List<String> selectIds = (List)selectNodes.stream().map((e) -> {
                return e.get("id");
            }).collect(Collectors.toList());
            treeleft.deleteAllNodes();
            treeleft.addNode(leftRoot);
            List<TreeNode> allchilden = new ArrayList<>(16);
            this.getAllChilden(leftRoot, allchilden, false, 20);

            for (TreeNode node : allchilden) {
                if (selectIds.contains(node.getId())) {
                    treeleft.checkNode(node);
                }
            }

        }
    }

    /**
     * Appends children level by level. The depth budget is decremented once per child and shared
     * with later siblings. Example: with level 20 and three children, they are walked with 19, 18
     * and 17.
     */
    protected void getAllChilden(TreeNode root, List<TreeNode> nodes, boolean hasSelf, int level) {
        if (hasSelf) {
            nodes.add(root);
        }

        List<TreeNode> children = root.getChildren();
        if (children != null && children.size() > 0 && level > 0) {
            nodes.addAll(children);

            for (TreeNode child : children) {
                --level;
                this.getAllChilden(child, nodes, false, level);
            }
        }

    }

    protected void collapseChild(TreeNode leftRoot, TreeView treeleft) {
        List<TreeNode> children = leftRoot.getChildren();
        if (children != null && children.size() > 0) {
            leftRoot.setIsOpened(false);

            for (TreeNode child : children) {
                this.collapseChild(child, treeleft);
            }
        }

    }

    /**
     * Marks every node with children as opened and reloads the displayed left tree so the new
     * state is shown.
     */
    protected void spreadAll() {
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot != null) {
            TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
            this.spreadChild(leftRoot, treeleft);
            treeleft.deleteAllNodes();
            treeleft.addNode(leftRoot);
        }
    }

    protected void spreadChild(TreeNode leftRoot, TreeView treeleft) {
        List<TreeNode> children = leftRoot.getChildren();
        if (children != null && children.size() > 0) {
            leftRoot.setIsOpened(true);

            for (TreeNode child : children) {
                this.spreadChild(child, treeleft);
            }
        }

    }

    /**
     * initLeftTree reads the id of the result, so a subclass must return a non-null node.
     */
    protected TreeNode getLeftRoot() {
        return null;
    }

    /**
     * The root is the first loaded node whose parent id is "0". Its parent id is blanked after the
     * tree is built and before it is cached as "wholeRightTree". Returns null if no such node was
     * loaded.
     */
    protected TreeNode getRigthRoot() {
        Map<String, TreeNode> allNode = this.queryDimMembers();
        TreeNode root = null;

        for (Map.Entry<String, TreeNode> entry : allNode.entrySet()) {
            TreeNode node = entry.getValue();
            if ("0".equals(node.getParentid())) {
                root = node;
                break;
            }
        }

        if (root != null) {
            this.buildTree(allNode, root);
            root.setParentid("");
            this.cacheNode("wholeRightTree", root);
        }

        return root;
    }

    /**
     * Attaches each node to its loaded parent. A node whose parent was not loaded, for example
     * because it was filtered by permission, is attached directly under the root. Example: if C's
     * parent B is missing, C becomes a child of the root. Nodes with an empty parent id are left
     * out.
     */
    protected void buildTree(Map<String, TreeNode> map, TreeNode root) {
        for (Map.Entry<String, TreeNode> entry : map.entrySet()) {
            TreeNode node = entry.getValue();
            String id = entry.getKey();
            String parentId = node.getParentid();
            if (StringUtils.isNotEmpty(parentId)) {
                if (map.get(parentId) != null) {
                    TreeNode parent = map.get(parentId);
                    parent.addChild(node);
                } else if (!id.equals(root.getId())) {
                    root.addChild(node);
                }
            }
        }

    }

    /**
     * Loads the dimension's members, excluding analysis-view and invisible members, ordered by
     * level and dseq so that parents come first. A user with root permission on the model sees all
     * members; anyone else sees only members with management permission plus level-1 members.
     */
    private Map<String, TreeNode> queryDimMembers() {
        Map<String, TreeNode> map = new LinkedHashMap<>(16);
        long modelId = this.getModelId();
        Long dimId = this.getDimId();
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("dimension", "=", dimId);
        qfBuilder.add("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        qfBuilder.add("membersource", "!=", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        // For the account member entity in a bgmd app, the filter is limited to the dataset passed
        // by the caller, with an alternative condition on the "Account" number.
        if ("epm_accountmembertree".equals(this.getMemberkey()) && this.isBgmd()) {
            qfBuilder.add("dataset", "=", Long.parseLong(this.getView().getFormShowParameter().getCustomParam("datasetId").toString()));
            qfBuilder.or("number", "=", "Account");
        }

        boolean isManager = false;
        String dimNum = (String)this.getView().getFormShowParameter().getCustomParam("dimensionNumber");
        Set<Long> hasPermInfoIds = DimMembPermUtil.getDimManagerHasPermMembIds(this.getModelId(), this.getUserId(), dimNum, 0L, false);
        if (MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), this.getModelId())) {
            isManager = true;
        }

        String selectfields = "id,name,number,parent as parentid,longnumber,isleaf,dseq,level";
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".queryDimMembers", this.getMemberkey(), selectfields, qfBuilder.toArray(), "level, dseq");
        if (!dataSet.isEmpty()) {
            for (Row row : dataSet) {
                if (StringUtils.isNotEmpty(row.getString("id")) && (isManager || hasPermInfoIds.contains(row.getLong("id")) || "1".equals(row.getString("level")))) {
                    map.put(row.getString("id"), this.createTreeNode(row, "right"));
                }
            }
        }

        return map;
    }

    /**
     * Returns the upper-cased numbers of members created by analysis views. They are not shown on
     * the right but still block copying the same number. The dataset is closed even if iteration
     * throws.
     */
    protected Set<String> queryDimViewMembers() {
        Set<String> viewMembers = new LinkedHashSet<>();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", this.getModelId());
        builder.add("dimension", "=", this.getDimId());
        builder.add("membersource", "=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        DataSet ds = QueryServiceHelper.queryDataSet("queryDimViewMembers", this.getMemberkey(), "number", builder.toArray(), null);
        Throwable queryError = null;

        try {
            if (ds != null) {
                for (Row row : ds) {
                    viewMembers.add(row.getString("number").toUpperCase());
                }
            }
        } catch (Throwable e1) {
            queryError = e1;
            throw e1;
        } finally {
            if (ds != null) {
                if (queryError != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        queryError.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return viewMembers;
    }

    /**
     * The display text is "number name". isNew is "1" for left-side nodes and "0" for right-side
     * nodes, so a node copied from the left into the right tree counts as new when saving.
     */
    protected TreeNode createTreeNode(Row row, String target) {
        TreeNode node = new TreeNode();
        node.setId(row.getString("id"));
        node.setText(row.getString("number") + " " + row.getString("name"));
        node.setParentid(row.getString("parentid"));
        node.setLongNumber(row.getString("longnumber"));
        Map<String, Object> data = new HashMap<>(16);
        data.put("id", row.getString("id"));
        data.put("name", row.getString("name"));
        data.put("number", row.getString("number"));
        data.put("parentid", row.getString("parentid"));
        data.put("isleaf", row.getBoolean("isleaf"));
        data.put("longnumber", row.getString("longnumber"));
        data.put("dseq", row.getInteger("dseq"));
        data.put("level", row.getInteger("level"));
        if ("left".equals(target)) {
            data.put("isNew", "1");
        } else {
            data.put("isNew", "0");
        }

        node.setData(data);
        return node;
    }

    /**
     * Lazy loading: when a displayed node has no children yet, one level is copied from the
     * matching full tree. Copied nodes whose number already exists on the right are painted blue,
     * and the displayed tree is cached again.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        TreeView treeView = (TreeView)evt.getSource();
        String key = treeView.getKey();
        TreeNode wholeTree = null;
        TreeNode currenTree = null;
        if ("treeleft".equals(key)) {
            wholeTree = this.getCacheNode("wholeLeftTree");
            currenTree = this.getCacheLeftRoot();
        } else {
            wholeTree = this.getCacheNode("wholeRightTree");
            currenTree = this.getCacheRightRoot();
        }

        String expendNodeId = evt.getNodeId().toString();
        TreeNode expendNode = currenTree.getTreeNode(expendNodeId, 20);
        List<TreeNode> children = expendNode.getChildren();
        // A null or empty children list both count as not loaded. copyNode gives nodes with
        // children an empty list, so they show as expandable without being loaded.
        if (children == null || children.size() <= 0) {
            TreeNode treeNode = wholeTree.getTreeNode(expendNodeId, 20);
            if (treeNode != null) {
                this.copyOneLevel(expendNode, treeNode.getChildren());
                List<TreeNode> children1 = expendNode.getChildren();
                if (children1 != null) {
                    Set<String> rightNumbers = this.getRightNodeNumber();

                    for (TreeNode node : children1) {
                        if (rightNumbers.contains(((String)this.getNodeProperty("number", node)).toUpperCase())) {
                            node.setColor("blue");
                        }
                    }
                }
            }

            if ("treeleft".equals(key)) {
                this.cacheLeftRoot(currenTree);
            } else {
                this.cacheRightRoot(currenTree);
            }

            treeView.updateNode(expendNode);
            treeView.expand(expendNodeId);
        }
    }

    protected void cacheLeftRoot(TreeNode rootleft) {
        this.cacheNode("lefttree", rootleft);
    }

    protected TreeNode getCacheLeftRoot() {
        return this.getCacheNode("lefttree");
    }

    protected TreeNode getCacheRightRoot() {
        return this.getCacheNode("righttree");
    }

    /**
     * Before caching, every child's parent id is reset to its actual parent via a breadth-first
     * walk. Moves and merges can leave stale parent ids, and transformNodes and the search path
     * lookups read getParentid.
     */
    protected void cacheRightRoot(TreeNode rootRight) {
        Queue<TreeNode> queue = TreeSearchUtil.getQueue(rootRight);

        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    child.setParentid(node.getId());
                }
            }
        }

        this.cacheNode("righttree", rootRight);
    }

    /**
     * Returns null when the key is empty or the value cannot be deserialized. The error is logged
     * and not rethrown.
     */
    protected TreeNode getCacheNode(@NotNull String cacheKey) {
        String nodeCache = this.getPageCache().get(cacheKey);
        if (StringUtils.isNotEmpty(nodeCache)) {
            try {
                TreeNode node = (TreeNode)SerializationUtils.deSerializeFromBase64(nodeCache);
                return node;
            } catch (Exception ex) {
                log.error("getCacheNode-error", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Serialization errors are logged and swallowed, leaving the previous cached value in place.
     */
    protected void cacheNode(@NotNull String cacheKey, @NotNull TreeNode node) {
        try {
            this.getPageCache().put(cacheKey, SerializationUtils.serializeToBase64(node));
        } catch (Exception ex) {
            log.error("cacheNode-error", ex);
        }

    }

    /**
     * Runs the add-child permission action for the right node. An empty result means allowed,
     * which is how the callers test it.
     */
    public String checkEbMemAddNewPerm(TreeNode currentRightNode) {
        String viewId = this.getPageCache().get("viewId");
        DimManagerInfo dimInfo = ActionFactory.buildDim(this.getModelId(), this.getDimId(), Long.parseLong(currentRightNode.getId()), IDUtils.toLong(viewId));
        IAction action = ActionFactory.getMemberPermAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo, "btn_sysimport", DimMembActionEnum.ADDCHILD);
        action.beforeAction();
        return action.getResult();
    }

    protected void setMemberOtherInfo(DynamicObject member) {
    }

    protected void setBatchMemberOtherInfo(List<DynamicObject> members) {
    }

    protected void afterSave(List<DynamicObject> toSaveMembers, Set<String> parentIds) {
    }

    /**
     * Only records the clicked node id. The move actions use the tree's focus instead.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        this.getPageCache().put("rightCurrentNode", nodeId);
    }

    /**
     * Entity type for the new member objects. A subclass must supply it, since newDynamicObject is
     * called with this value.
     */
    protected String getTreeModelType() {
        return "";
    }

    /**
     * Clones the node with a fresh id and its own copy of the data map. Children are cloned
     * recursively when they are checked or isAllGo is set. Every node in the result is painted the
     * "new" color.
     */
    protected TreeNode cloneNode(TreeNode actSelectNode, List<String> selectIds, boolean isAllGo) {
        TreeNode copy = new TreeNode();
        copy.setId(String.valueOf(GlobalIdUtil.genGlobalLongId()));
        copy.setParentid(actSelectNode.getParentid());
        Object data = actSelectNode.getData();
        Map<String, Object> sourceData = (Map)data;
        Map<String, Object> copyData = new HashMap<>();
        copyData.putAll(sourceData);
        copy.setData(copyData);
        copy.setText(actSelectNode.getText());
        copy.setColor("#5E80EB");
        List<TreeNode> children = actSelectNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                if (selectIds.contains(child.getId()) || isAllGo) {
                    copy.addChild(this.cloneNode(child, selectIds, isAllGo));
                }
            }
        }

        Boolean allchildren = (Boolean)this.getModel().getValue("allchildren");
        // With "allchildren" on, the cloned children are replaced by the source's own child list.
        // Those nodes are shared with the left tree and keep their original ids.
        if (allchildren && actSelectNode.getChildren() != null) {
            copy.setChildren(actSelectNode.getChildren());
        }

        List<TreeNode> list = new LinkedList<>();
        this.getAllChilden(copy, list, true, 20);

        for (TreeNode treeNode : list) {
            treeNode.setColor("#5E80EB");
        }

        return copy;
    }

    protected String getSlipMsg() {
        return ResManager.loadKDString("已经跳过已存在的成员。", "DimSysImportBasePlugin_9", "epm-eb-formplugin", new Object[0]);
    }

    protected String getBackSlipMsg() {
        return ResManager.loadKDString("已经跳过已保存的成员。如需清除已保存的成员，请在成员列表中删除。", "DimSysImportBasePlugin_10", "epm-eb-formplugin", new Object[0]);
    }

    /**
     * Looks the key up in the node's data map, then tries the upper-cased key. Example: "number"
     * falls back to "NUMBER". Returns null when the data is not a map.
     */
    protected <T> T getNodeProperty(String key, TreeNode rightNode) {
        Object data = rightNode.getData();
        if (data instanceof Map) {
            Map<String, Object> nodeData = (Map)data;
            Object value = nodeData.get(key);
            return value != null ? (T) value : (T) nodeData.get(key.toUpperCase());
        } else {
            return null;
        }
    }

    private void setNodeProperty(String key, Object value, TreeNode rightNode) {
        Object data = rightNode.getData();
        Map<String, Object> nodeData = (Map)data;
        nodeData.put(key, value);
    }

    /**
     * Only nodes whose data has isNew "1" are treated as added in this session.
     */
    protected boolean isNewNode(TreeNode rightFocusNode) {
        return "1".equals(this.getNodeProperty("isNew", rightFocusNode));
    }

    protected String getRightSelector() {
        return "id,name,number,parent,parent.number,dseq,level,longnumber,isleaf";
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
    }

    protected void setLeftTreeNoteColor(String key, String strColor, List<TreeNode> selectNode, boolean doAll) {
    }

    private List<TreeNode> getAllNode(TreeNode treeNode, List<TreeNode> treeNodes) {
        treeNodes.add(treeNode);
        List<TreeNode> children = treeNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                this.getAllNode(child, treeNodes);
            }
        }

        return treeNodes;
    }

    private List<String> getAllIds(TreeNode treeNode, List<String> ids) {
        ids.add(treeNode.getId());
        List<TreeNode> children = treeNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                this.getAllIds(child, ids);
            }
        }

        return ids;
    }

    /**
     * Returns null, not an empty set, when no right tree is cached.
     */
    protected Set<String> getRightNodeNumber() {
        TreeNode rightTree = this.getCacheRightRoot();
        return rightTree != null ? this.getNodeNumber(rightTree) : null;
    }

    /**
     * Collects the trimmed, upper-cased numbers of the node and all descendants. A null node gives
     * an immutable empty set, so callers that add to the result need a non-null node.
     */
    protected Set<String> getNodeNumber(TreeNode node) {
        if (node == null) {
            return Collections.emptySet();
        } else {
            Set<String> numbers = new LinkedHashSet<>();
            this.getNodeNumber(node, numbers);
            return numbers;
        }
    }

    private void getNodeNumber(TreeNode node, Set<String> numbers) {
        if (node != null) {
            String number = (String)this.getNodeProperty("number", node);
            if (StringUtils.isNotEmpty(number)) {
                numbers.add(number.trim().toUpperCase());
            }

            if (node.getChildren() != null) {
                int in = node.getChildren().size();

                for (int i = 0; i < in; ++i) {
                    this.getNodeNumber(node.getChildren().get(i), numbers);
                }
            }

        }
    }

    /**
     * Ids "0" and "root" are always illegal. Other picks are looked up in the full left tree and
     * split by codeRule. With "allchildren" on, each descendant is split as well.
     */
    protected List<String> getCanMoveIds(TreeView treeleft, List<String> illegalSelectIds) {
        List<Map<String, Object>> selectNodes = treeleft.getTreeState().getSelectedNodes();
        List<String> canMoveId = new ArrayList<>(10);
        TreeNode leftRoot = this.getCacheNode("wholeLeftTree");
        Boolean allchildren = (Boolean)this.getModel().getValue("allchildren");

        for (Map<String, Object> node : selectNodes) {
            String id = node.get("id").toString();
            if (!"0".equals(id) && !"root".equals(id)) {
                TreeNode treeNode = leftRoot.getTreeNode(id, 20);
                List<TreeNode> allChilden = new ArrayList<>(10);
                allChilden.add(treeNode);
                if (treeNode != null) {
                    if (allchildren) {
                        this.getAllChildren(treeNode, allChilden);
                    }

                    for (TreeNode child : allChilden) {
                        String cid = child.getId();
                        if (this.codeRule((String)TreeNodeUtils.getNodeProperties("number", child))) {
                            canMoveId.add(cid);
                        } else {
                            illegalSelectIds.add(cid);
                        }
                    }
                }
            } else {
                illegalSelectIds.add(id);
            }
        }

        return canMoveId;
    }

    /**
     * A number is accepted when NumberCheckUtils accepts it, it is not one of the reserved words
     * all, none, null or other (any case), and it does not end with "._inv".
     */
    protected boolean codeRule(String number) {
        return NumberCheckUtils.checkNumber(number) && !number.equalsIgnoreCase("other") && !number.equalsIgnoreCase("all") && !number.equalsIgnoreCase("none") && !number.equalsIgnoreCase("null") && !StringUtils.endsWithIgnoreCase(number, "._inv");
    }

    protected boolean isBgmd() {
        return "bgmd".equals(this.getAppNum());
    }

    /**
     * True for the EB application only when the model is not a new-style EB model. Callers use the
     * negation to pick the view-member path.
     */
    protected boolean isEB() {
        return ApplicationTypeEnum.EB.getAppnum().equals(this.getAppNum()) && !NewEbAppUtil.isNewEbModel(this.getModelId());
    }

    protected String getAppNum() {
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * Shallow copy: the data map is shared with the source node. Children are not copied; a source
     * with children gets an empty list, which marks the copy as expandable and not yet loaded.
     */
    protected TreeNode copyNode(TreeNode node) {
        TreeNode copyNode = new TreeNode();
        copyNode.setId(node.getId());
        copyNode.setText(node.getText());
        copyNode.setParentid(node.getParentid());
        copyNode.setData(node.getData());
        copyNode.setLongNumber(node.getLongNumber());
        List<TreeNode> children = node.getChildren();
        if (children != null && children.size() > 0) {
            copyNode.setChildren(new ArrayList<>(16));
        }

        return copyNode;
    }

    protected void copyOneLevel(TreeNode parentNode, List<TreeNode> levelNodes) {
        if (levelNodes != null) {
            for (TreeNode levelNode : levelNodes) {
                parentNode.addChild(this.copyNode(levelNode));
            }
        }

    }

    protected TreeNode getWholeTree(String cacheKey) {
        return this.getCacheNode(cacheKey);
    }

    /**
     * Matches the lower-cased text against the display text of every node in the full left tree
     * and focuses the first hit. The hit's ancestors are expanded from the top down through
     * treeExpandEvevt, which lazily loads each level, so the hit exists in the displayed tree
     * before it is painted red.
     */
    private void searchLeftTree(String text) {
        if (StringUtils.isEmpty(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入要搜索的内容。", "DimSysImportBasePlugin_11", "epm-eb-formplugin", new Object[0]));
        } else {
            TreeNode leftWholeTree = this.getWholeTree("wholeLeftTree");
            List<String> searchResult = this.getSearchResult(new ArrayList<>(16), leftWholeTree, text.toLowerCase());
            if (searchResult.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项。", "DimSysImportBasePlugin_12", "epm-eb-formplugin", new Object[0]));
            } else {
                String focusid = searchResult.get(0);
                List<String> parentPath = this.getParentPath(leftWholeTree, new ArrayList<>(16), focusid);
                TreeView treeView = (TreeView)this.getControl("treeleft");

                // parentPath is [hit, parent, …, root], so walking backwards to index 1 expands
                // from the root down to the hit's parent. Example: [H, P, G, R] expands R, G, P.
                for (int i = parentPath.size() - 1; i > 0; --i) {
                    treeView.expand(parentPath.get(i));
                    this.treeExpandEvevt(treeView, parentPath.get(i));
                }

                TreeNode currentNode = this.getCacheLeftRoot().getTreeNode(parentPath.get(0), 20);
                currentNode.setColor("red");
                treeView.updateNode(currentNode);
                treeView.focusNode(currentNode);
                this.getPageCache().put("resultSearch", SerializationUtils.serializeToBase64(searchResult));
                this.getPageCache().put("searchSign", "left");
                this.getPageCache().put("currentFocusId", focusid);
            }
        }
    }

    /**
     * Pre-order walk: a parent's hit comes before its children's, which sets the order of next and
     * previous.
     */
    private List<String> getSearchResult(List<String> searchResult, TreeNode root, String text) {
        String text1 = root.getText().toLowerCase();
        if (text1.contains(text)) {
            searchResult.add(root.getId());
        }

        List<TreeNode> children = root.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                this.getSearchResult(searchResult, child, text);
            }
        }

        return searchResult;
    }

    /**
     * Builds [focusId, parent, grandparent, …] up to the first ancestor not found in the tree. The
     * focus id is added even if it is not in the tree.
     */
    private List<String> getParentPath(TreeNode root, List<String> parentPath, String focusId) {
        parentPath.add(focusId);
        TreeNode treeNode = root.getTreeNode(focusId, 20);
        if (treeNode != null) {
            String parentid = treeNode.getParentid();
            TreeNode parent = root.getTreeNode(parentid, 20);
            if (parent != null) {
                this.getParentPath(root, parentPath, parent.getId());
            }
        }

        return parentPath;
    }

    /**
     * Runs the same lazy load as a user expanding the node, so searches can reach unloaded levels.
     */
    private void treeExpandEvevt(TreeView treeView, String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(treeView, null, nodeId);
        this.queryTreeNodeChildren(evt);
    }

    /**
     * Steps to the previous or next left hit. It does nothing unless the last search was on the
     * left, and a tip is shown at either end. The old hit's red color is cleared before the new
     * one is painted.
     */
    protected void searchUpAndDown(String key) {
        String currentFocusId = this.getPageCache().get("currentFocusId");
        String sign = this.getPageCache().get("searchSign");
        String result = this.getPageCache().get("resultSearch");
        if (currentFocusId != null && sign != null && result != null) {
            if (!"left".equals(sign)) {
                return;
            }

            List<String> searchResult = (List)SerializationUtils.deSerializeFromBase64(result);
            String before = currentFocusId;
            int i = searchResult.indexOf(currentFocusId);
            if ("searchbefore1".equals(key)) {
                if (i == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("已经是第一条", "DimSysImportBasePlugin_13", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                --i;
            } else {
                if (i == searchResult.size() - 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("这是最后一条记录。", "DimSysImportBasePlugin_14", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                ++i;
            }

            TreeView treeView = (TreeView)this.getControl("treeleft");
            TreeNode beforNode = this.getCacheLeftRoot().getTreeNode(before, 20);
            beforNode.setColor("");
            treeView.updateNode(beforNode);
            currentFocusId = searchResult.get(i);
            List<String> parentPath = this.getParentPath(this.getWholeTree("wholeLeftTree"), new ArrayList<>(16), currentFocusId);

            for (int j = parentPath.size() - 1; j > 0; --j) {
                treeView.expand(parentPath.get(j));
                this.treeExpandEvevt(treeView, parentPath.get(j));
            }

            TreeNode treeNode = this.getCacheLeftRoot().getTreeNode(parentPath.get(0), 20);
            treeNode.setColor("red");
            treeView.updateNode(treeNode);
            treeView.focusNode(treeNode);
            this.getPageCache().put("currentFocusId", currentFocusId);
        }
    }

    /**
     * Searches the full right tree cached when the form opened, so nodes copied in this session
     * are not found. Ancestors are only expanded, not lazily loaded, and the hit is focused
     * without a color.
     */
    private void searchRightTree(String text) {
        if (StringUtils.isEmpty(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入要搜索的内容。", "DimSysImportBasePlugin_11", "epm-eb-formplugin", new Object[0]));
        } else {
            TreeNode right = this.getWholeTree("wholeRightTree");
            List<String> searchResult = this.getSearchResult(new ArrayList<>(16), right, text.toLowerCase());
            if (searchResult.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项。", "DimSysImportBasePlugin_12", "epm-eb-formplugin", new Object[0]));
            } else {
                String focusid = searchResult.get(0);
                List<String> parentPath = this.getParentPath(right, new ArrayList<>(16), focusid);
                TreeView treeView = (TreeView)this.getControl("treeright");

                for (int i = parentPath.size() - 1; i > 0; --i) {
                    treeView.expand(parentPath.get(i));
                }

                TreeNode currentNode = right.getTreeNode(parentPath.get(0), 20);
                treeView.updateNode(currentNode);
                treeView.focusNode(currentNode);
                this.getPageCache().put("resultSearch", SerializationUtils.serializeToBase64(searchResult));
                this.getPageCache().put("searchSign", "right");
                this.getPageCache().put("currentFocusId", focusid);
            }
        }
    }

    /**
     * Path lookup uses the cached right tree, unlike the initial search, which uses the full right
     * tree.
     */
    protected void searchUpAndDownRight(String key) {
        String currentFocusId = this.getPageCache().get("currentFocusId");
        String sign = this.getPageCache().get("searchSign");
        String result = this.getPageCache().get("resultSearch");
        if (currentFocusId != null && sign != null && result != null) {
            if (!"right".equals(sign)) {
                return;
            }

            List<String> searchResult = (List)SerializationUtils.deSerializeFromBase64(result);
            int i = searchResult.indexOf(currentFocusId);
            if ("searchbefore".equals(key)) {
                if (i == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("已经是第一条", "DimSysImportBasePlugin_13", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                --i;
            } else {
                if (i == searchResult.size() - 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("这是最后一条记录。", "DimSysImportBasePlugin_14", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                ++i;
            }

            TreeView treeView = (TreeView)this.getControl("treeright");
            TreeNode right = this.getCacheRightRoot();
            currentFocusId = searchResult.get(i);
            List<String> parentPath = this.getParentPath(right, new ArrayList<>(16), currentFocusId);

            for (int j = parentPath.size() - 1; j > 0; --j) {
                treeView.expand(parentPath.get(j));
            }

            TreeNode treeNode = right.getTreeNode(parentPath.get(0), 20);
            treeView.focusNode(treeNode);
            this.getPageCache().put("currentFocusId", currentFocusId);
        }
    }

    /**
     * The model id is read from the page cache, where afterCreateNewData stored it. Long.valueOf
     * throws if it is absent.
     */
    @Override
    public Long getModelId() {
        return Long.valueOf(this.getPageCache().get("model"));
    }

    public Long getDimId() {
        String dimId = this.getView().getFormShowParameter().getCustomParam("dimensionId").toString();
        Long id = 0L;
        if (dimId != null) {
            id = Long.valueOf(dimId);
        }

        return id;
    }

    protected String getMemberkey() {
        return this.getPageCache().get("memberKey");
    }

    private void clearSearchCache() {
        this.getPageCache().put("resultSearch", null);
        this.getPageCache().put("searchSign", null);
        this.getPageCache().put("currentFocusId", null);
    }

    /**
     * Result of one update run: which skip reasons occurred and which left nodes were copied. The
     * size of the copied list is checked against the limit after every node.
     */
    private static class UpdateResultParam {
        private boolean existNumberRepeat;
        private boolean existNumberIllegal;
        private boolean existNoAddChildPerm;
        private boolean existDataQuote;
        private boolean existTypeNode;
        private List<TreeNode> syncNodes;

        private UpdateResultParam() {
            this.syncNodes = new ArrayList<>(10);
        }

        public boolean isExistNumberRepeat() {
            return this.existNumberRepeat;
        }

        public void setExistNumberRepeat(boolean existNumberRepeat) {
            this.existNumberRepeat = existNumberRepeat;
        }

        public boolean isExistNumberIllegal() {
            return this.existNumberIllegal;
        }

        public void setExistNumberIllegal(boolean existNumberIllegal) {
            this.existNumberIllegal = existNumberIllegal;
        }

        public boolean isExistNoAddChildPerm() {
            return this.existNoAddChildPerm;
        }

        public void setExistNoAddChildPerm(boolean existNoAddChildPerm) {
            this.existNoAddChildPerm = existNoAddChildPerm;
        }

        public boolean isExistDataQuote() {
            return this.existDataQuote;
        }

        public void setExistDataQuote(boolean existDataQuote) {
            this.existDataQuote = existDataQuote;
        }

        public boolean isExistTypeNode() {
            return this.existTypeNode;
        }

        public void setExistTypeNode(boolean existTypeNode) {
            this.existTypeNode = existTypeNode;
        }

        public List<TreeNode> getSyncNodes() {
            return this.syncNodes;
        }

        public void addSyncNode(TreeNode node) {
            this.syncNodes.add(node);
        }

        /**
         * The cap is read from Performance on each call.
         */
        public int updateMaxAmountLimit() {
            return Performance.getImportExcelUpdateMaxAmountLimit();
        }
    }
}
