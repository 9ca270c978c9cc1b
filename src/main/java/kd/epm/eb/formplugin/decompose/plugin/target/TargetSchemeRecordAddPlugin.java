/*
 * Backs the form where a target scheme is issued to organizations: a left tree lists the entity
 * members the user may read, and a right tree lists the organizations chosen for this record. Both
 * trees live in the page cache as JSON and are rebuilt from it on each action, and the
 * comma-separated "entity" field is always recomputed from the right tree and then used to redraw
 * it. Saving writes a bgm_targetschemerecord row and keeps its id under "pkId". Issuing saves
 * first, checks the source data and the dimension mappings, then opens a message form or a confirm
 * form whose close callback reports the result. cacheSchemeInfo must fill the page cache before
 * anything reads the model id, business model or scheme from it.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.target.entity.TargetSchemeDimMapper;
import kd.epm.eb.business.target.service.TargetSchemeService;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.entity.TargetSchemeRecordStatusEnum;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberF7.ParameterF7Builder;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * @Description 目标下达方案插件
 */
public class TargetSchemeRecordAddPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, TreeNodeClickListener, TreeNodeCheckListener {

    public static final String TARGET_SCHEME = "targetscheme";

    public static final String BIZCTRL = "bizctrl";

    public static final String DATATYPE = "datatype";

    public static final String VERSION = "version";

    public static final String AUDITTRAIL = "audittrail";

    public static final String TOOLBARAP = "toolbarap";

    public static final String ISSUED = "issued";

    public static final String REFRESH = "refresh";

    public static final String TREE_LEFT = "treeleft";

    public static final String TREE_RIGHT = "treeright";

    public static final String MODEL = "model";

    /**
     * Page-cache key for the left tree, serialized as JSON by cacheLeftRoot and read back by
     * getCacheLeftRoot.
     */
    public static final String LEFT_TREE_CACHE = "lefttreecache";

    /**
     * Page-cache key for the right tree; initRightTree, the move methods and getCacheRightRoot all
     * go through this JSON copy.
     */
    public static final String RIGHT_TREE_CACHE = "righttreecache";

    /**
     * This key and the two after it hold the left tree's search hits, the current focus and the
     * previously focused node; TreeSearchUtil keeps them apart from the right tree's R_ keys.
     */
    public static final String L_LIST = "llist";

    public static final String L_FOCUS = "lfocus";

    public static final String L_OLD_NODE_CACHE = "loldnode";

    public static final String R_LIST = "rlist";

    public static final String R_FOCUS = "rfocus";

    public static final String R_OLD_NODE_CACHE = "roldnode";

    /**
     * Depth limit passed to TreeNode.getTreeNode when singleMoveRight looks up a selected left
     * node by id.
     */
    public static final int MAX_LEVEL = 20;

    public static final String GET_LOOK_UP_LIST = "getLookUpList";

    public static final String CLICK = "click";

    public static final String ID = "id";

    /**
     * Action id given to the close callback of the dimension-mapping message form.
     */
    public static final String TARGET_SCHEME_MESSAGE = "targetSchemeMessage";

    /**
     * Action id of the issue-confirm form's close callback; closedCallBack reacts only to this id.
     */
    public static final String TARGET_SCHEME_ISSUED_CONFIRM = "targetSchemeIssuedConfirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 lookups on these six fields are narrowed in beforeF7Select.
        addF7SelectListener(this, BIZCTRL, DATATYPE, VERSION, AUDITTRAIL, TARGET_SCHEME, "entityview");
        addClickListeners(ISSUED, "save");
        // 左侧树注册checkListener
        TreeView treeLeft = this.getView().getControl(TREE_LEFT);
        TreeView treeRight = this.getView().getControl(TREE_RIGHT);
        // The left tree gets a check listener and the right tree a click listener. Moving items
        // right uses the left tree's selected ids, and moving them left uses the right tree's
        // checked ids.
        treeLeft.addTreeNodeCheckListener(this);
        treeRight.addTreeNodeClickListener(this);
        addClickListeners("btngo", "btnallgo", "btnback", "btnallback");
        addClickListeners("allexpand", "allshrink");
        addClickListeners(new String[]{"searchbefore", "searchnext", "searchbefore1", "searchnext1"});
        // The cache and view are captured once so the two search lambdas can use them whenever
        // Enter is pressed.
        IPageCache pageCache = getPageCache();
        IFormView view = getView();
        Search sl = this.getControl("searchapleft");
        sl.addEnterListener((SearchEnterEvent event)->{
            // Search text is lower-cased and trimmed. Each search box passes its own tree key,
            // cache key and L_ or R_ state keys, so the two searches never share focus state.
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(),view,pageCache, new TreeSearchUtil.TreeSearchParam(TREE_LEFT,LEFT_TREE_CACHE,L_LIST,L_FOCUS,L_OLD_NODE_CACHE));
        });
        Search sr = this.getControl("searchapright");
        sr.addEnterListener((SearchEnterEvent event)->{
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(),view,pageCache, new TreeSearchUtil.TreeSearchParam(TREE_RIGHT,RIGHT_TREE_CACHE,R_LIST,R_FOCUS,R_OLD_NODE_CACHE));
        });
    }

    /**
     * On a new record the page cache is filled first, because fillSchemeInfo reads the scheme,
     * model and business model ids from it. The right tree is built before the left one;
     * getRightRoot reads the cached left tree only when "entity" is non-empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.cacheSchemeInfo();
        this.fillSchemeInfo();
        this.initRightTree();
        this.initLeftTree();
        // The scheme, business model and number come from the caller or the code rule and cannot
        // be edited.
        this.getView().setEnable(false, TARGET_SCHEME, "businessmodel", "number");
    }

    /**
     * @Description 目标方案下达树右侧树初始化
     */
    private void initRightTree() {
        TreeView rightTree = this.getControl(TREE_RIGHT);
        rightTree.deleteAllNodes();
        TreeNode root = getRightRoot();
        this.cacheRightRoot(root);
        rightTree.addNode(root);
        rightTree.expand(root.getId());
    }

    /**
     * @Description 缓存右侧树结构
     */
    protected void cacheRightRoot(TreeNode rootRight) {
        Queue<TreeNode> queue = TreeSearchUtil.getQueue(rootRight);
        Map<String,String> textMap = new HashMap<>(16);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            if (StringUtils.equals(node.getId(),rootRight.getId())) {
                continue;
            }
            textMap.put(node.getId(),node.getText());
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    // Children get their parent id set before the tree is serialized, so the
                    // cached JSON keeps the links.
                    child.setParentid(node.getId());
                    textMap.put(child.getId(),child.getText());
                }
            }
        }
        this.getPageCache().put(RIGHT_TREE_CACHE, SerializationUtils.toJsonString(rootRight));
        this.getPageCache().put("rightTreeNodeIds", ObjectSerialUtil.toByteSerialized(textMap));
    }

    /**
     * @Description 右侧树构建，维护原有树结构
     */
    protected TreeNode getRightRoot() {
        TreeNode rightTreeNode = new TreeNode();
        TreeNode leftTreeNode = this.getCacheLeftRoot();
        rightTreeNode.setId("-1");
        rightTreeNode.setText(ResManager.loadKDString("已分配组织", "TargetSchemeRecordAddPlugin_12", "epm-eb-formplugin"));
        rightTreeNode.setData(new HashMap<>(16));
        String entity = (String) this.getModel().getValue("entity");
        // The helper comes from the page-cached model id, so it is 0 when cacheSchemeInfo has not
        // run.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        if (StringUtils.isEmpty(entity)) {
            return rightTreeNode;
        }
        String[] split = entity.split(",");
        for (String s : split) {
            // The member is looked up across all views. A number with no member here is skipped.
            Member member = modelCacheHelper.getMemberByAnyView(SysDimensionEnum.Entity.getNumber(), s);
            if (member == null) {
                continue;
            }
            // The left tree is read again on every pass of the loop. If it has no children, no
            // number can match and the right tree stays bare.
            List<TreeNode> children = leftTreeNode.getChildren();
            if (CollectionUtils.isEmpty(children)) {
                continue;
            }
            // Matching is by member number stored in the node data. The id is not used, because
            // right nodes are rebuilt from numbers only.
            TreeNode treeNode = this.getCheckedNode(children, member.getNumber());
            if (treeNode != null) {
                rightTreeNode.addChild(copyTreeNode(treeNode));
            }
        }
        return rightTreeNode;
    }

    /**
     * @Description 逐层查找节点
     * @Param [children, number]
     */
    private TreeNode getCheckedNode(List<TreeNode> children, String number) {
        for (TreeNode child : children) {
            Map<String, String> tempMap = (Map<String, String>) child.getData();
            if (tempMap != null) {
                String tempNumber = tempMap.get("number");
                if (StringUtils.equals(number, tempNumber)) {
                    return child;
                }
                if (!CollectionUtils.isEmpty(child.getChildren())) {
                    TreeNode checkedNode = this.getCheckedNode(child.getChildren(), number);
                    if (checkedNode != null) {
                        return checkedNode;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @Description 目标方案下达树左侧树初始化
     */
    private void initLeftTree() {
        TreeView leftTree = (TreeView) this.getControl(TREE_LEFT);
        TreeNode root = getLeftRoot();
        leftTree.deleteAllNodes();
        this.cacheLeftRoot(root);
        leftTree.addNode(root);
        leftTree.expand(root.getId());
        TreeSearchUtil.clearSearchPageCache(getPageCache(),new TreeSearchUtil.TreeSearchParam(TREE_LEFT,LEFT_TREE_CACHE));
    }

    /**
     * @Description 缓存左侧树结构信息
     */
    protected void cacheLeftRoot(TreeNode rootLeft) {
        this.getPageCache().put(LEFT_TREE_CACHE, SerializationUtils.toJsonString(rootLeft));
    }

    /**
     * @Description 构建树结构
     */
    protected TreeNode getLeftRoot() {
        TreeNode memberTree = new TreeNode();
        Long modelID = Long.valueOf(this.getCacheModelId(MODEL).toString());
        QFilter qFilter = new QFilter(MODEL, "=", modelID);
        qFilter.and("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        String memberKey = "epm_entitymembertree";
        Long viewId = null;
        // 获取组织视图数据
        if (this.getModel().getValue("entityview") != null) {
            viewId = ((DynamicObject) this.getModel().getValue("entityview")).getLong("id");
        }
        // 不为空只加载视图数据，含汇率组织
        if (viewId != null) {
            qFilter.and("view", "=", viewId);
            memberKey = "eb_viewmember";
        } else {
            // 为空过滤出不是汇率组织
            qFilter.and("isexchangerate", "!=", "1");
        }
        DynamicObjectCollection org = QueryServiceHelper.query(memberKey, "id,number,name,parent",
                new QFilter[]{qFilter}, "level,number");
        if (org == null || org.isEmpty()) {
            return memberTree;
        }
        Map<String, String> treeRootNode = new HashMap<>(16);
        treeRootNode.put("id", org.get(0).getString("id"));
        treeRootNode.put("number",org.get(0).getString("number"));
        treeRootNode.put("name", org.get(0).getString("name"));
        this.getPageCache().put("treeRootNode", ObjectSerialUtil.toByteSerialized(treeRootNode));
        String rootID = org.get(0).getString("id");
        memberTree.setId(rootID);
        memberTree.setText(org.get(0).getString("name"));
        // The root is removed so getMemberList does not add it again as a child of itself.
        org.remove(0);
        // 组织权限
        Set<Long> noPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelID, this.getCacheModelId("businessmodel"), viewId != null ? IDUtils.toLong(viewId) : null, false);
        if (noPermMembIds != null) {
            // 过滤同组织视图权限
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelID);
            // When the first set is non-null, the sets for every other view in the business
            // model's entity view group are merged into it. A member excluded in any of those
            // views is therefore also left out here.
            List<Long> views = modelCache.getViewGroupViewsByBusModelAndDimNumber(this.getCacheModelId("businessmodel"), SysDimensionEnum.Entity.getNumber());
            for (Long view : views) {
                if (!view.equals(IDUtils.toLong(viewId))) {
                    Set<Long> noPerms = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelID, this.getCacheModelId("businessmodel"), view, false);
                    if (noPerms != null && !noPerms.isEmpty()) {
                        noPermMembIds.addAll(noPerms);
                    }
                }
            }
        }
        List<Map<String, String>> memberList = getMemberList(org, noPermMembIds, rootID);
        Map<String, List<Map<String, String>>> memberMap = new HashMap<>(16);
        for (Map<String, String> map : memberList) {
            // Groups members by parent id, for example {root: [A, B], A: [A1]}, so setEntryNode
            // can find a node's children with one lookup.
            memberMap.computeIfAbsent(map.get("parentid"), f -> new ArrayList<>(16)).add(map);
        }
        this.setEntryNode(memberTree, memberMap, rootID);
        return memberTree;
    }

    /**
     * Recursively attaches to root every member whose parent id equals headId. Each child subtree
     * is finished before the child is appended, and the member map itself, including "number",
     * becomes the node data, marked "isNew" = "1". Members whose parent chain never reaches the
     * starting id are never attached. The passed root is returned for chaining.
     */
    public TreeNode setEntryNode(TreeNode root, Map<String, List<Map<String, String>>> memberMap, String headId) {
        List<Map<String, String>> rootNodeList = memberMap.get(headId);
        if (rootNodeList != null) {
            for (Map<String, String> map : rootNodeList) {
                if (map.get("parentid").equals(headId)) {
                    TreeNode entry = new TreeNode();
                    entry.setParentid(headId);
                    entry.setId(map.get("id"));
                    entry.setText(map.get("name"));
                    String entryHeadId = map.get("id");
                    map.put("isNew", "1");
                    entry.setData(map);
                    this.setEntryNode(entry, memberMap, entryHeadId);
                    List<TreeNode> children = root.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(10);
                        root.setChildren(children);
                    }
                    children.add(entry);
                }
            }
        }
        return root;
    }

    /**
     * Turns query rows into maps with id, number, display name and parent id, skipping rows in the
     * exclusion set; a null set counts as empty. The display name is "number\n\nname", which
     * setEntity later splits on "\n\n" to get the number back. If a member's parent is excluded,
     * the member is hung directly under rootId instead. For example, member 300 with excluded
     * parent 200 gets parentid = rootId.
     */
    private List<Map<String, String>> getMemberList(DynamicObjectCollection dcs, Set<Long> noPermMembId, String rootId) {
        List<Map<String, String>> memberList = new ArrayList<>(10);
        if (noPermMembId == null) {
            noPermMembId = new HashSet<>(10);
        }
        if (dcs == null || dcs.size() <= 0) {
            return memberList;
        }
        for (DynamicObject task : dcs) {
            String id = task.getString("id");
            if (noPermMembId.contains(Long.valueOf(id))) {
                continue;
            }
            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.put("id", task.get("id").toString());
            memberMap.put("number",task.getString("number"));
            memberMap.put("name", task.getString("number") + "\n\n" + task.getString("name"));
            String pid = task.getString("parent");
            if (noPermMembId.contains(Long.valueOf(pid))) {
                pid = rootId;
            }
            memberMap.put("parentid", pid);
            memberList.add(memberMap);
        }
        return memberList;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Dispatches on the clicked control's key; keys not listed are ignored.
        switch (key) {
            case "btngo":
                this.singleMoveRight();
                break;
            case "btnallgo":
                this.allMoveRight();
                break;
            case "allexpand":
                this.spreadAll();
                break;
            case "allshrink":
                this.collapseAll();
                break;
            case "btnback":
                this.singleMoveLeft();
                break;
            case "btnallback":
                this.allMoveLeft();
                break;
            // The "…1" search buttons step through the left tree's hits and the plain ones through
            // the right tree's, in the direction given by SearchBtnStatus.
            case "searchbefore1":
                TreeSearchUtil.getLeftOrRight(getPageCache(),this.getView(),new TreeSearchUtil.TreeSearchParam(TREE_LEFT,LEFT_TREE_CACHE,L_LIST,L_FOCUS,L_OLD_NODE_CACHE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext1":
                TreeSearchUtil.getLeftOrRight(getPageCache(),this.getView(),new TreeSearchUtil.TreeSearchParam(TREE_LEFT,LEFT_TREE_CACHE,L_LIST,L_FOCUS,L_OLD_NODE_CACHE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(getPageCache(),this.getView(),new TreeSearchUtil.TreeSearchParam(TREE_RIGHT,RIGHT_TREE_CACHE,R_LIST,R_FOCUS,R_OLD_NODE_CACHE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(getPageCache(),this.getView(),new TreeSearchUtil.TreeSearchParam(TREE_RIGHT,RIGHT_TREE_CACHE,R_LIST,R_FOCUS,R_OLD_NODE_CACHE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case ISSUED:
                //目标方案下达
                this.issued(key);
                break;
            case "save":
                this.saveData(key);
                break;
            default:
        }
    }

    /**
     * Marks every left node that has children as opened, starting from the cached root, and
     * redraws the left tree. The changed copy is only rendered; the cached JSON keeps its previous
     * open flags. It does nothing when no left tree has been cached.
     */
    protected void spreadAll() {
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        TreeView treeLeft = (TreeView) this.getView().getControl("treeleft");
        if (leftRoot.getChildren() != null) {
            leftRoot.setIsOpened(true);
            spreadChild(leftRoot);
        }
        treeLeft.deleteAllNodes();
        treeLeft.addNode(leftRoot);
    }

    /**
     * Recursion stops at nodes whose children list is null, so leaves are never given an open
     * flag. The caller must make sure leftRoot has children.
     */
    protected void spreadChild(TreeNode leftRoot) {
        leftRoot.getChildren().forEach(t -> {
            if (t.getChildren() != null) {
                t.setIsOpened(true);
                this.spreadChild(t);
            }
        });
    }

    /**
     * Closes every descendant that has children but leaves the root's own flag as cached, so the
     * first level can still show. As in spreadAll, only the rendered tree changes.
     */
    protected void collapseAll() {
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        TreeView treeLeft = (TreeView) this.getView().getControl("treeleft");
        if (leftRoot.getChildren() != null) {
            this.collapseChild(leftRoot);
        }
        treeLeft.deleteAllNodes();
        treeLeft.addNode(leftRoot);
    }

    protected void collapseChild(TreeNode leftRoot) {
        leftRoot.getChildren().forEach(t -> {
            if (t.getChildren() != null) {
                t.setIsOpened(false);
                this.collapseChild(t);
            }
        });
    }

    /**
     * @Description 左移
     */
    private void singleMoveLeft() {
        if (beforeSetEntityCheck()) {
            TreeView rightTree = (TreeView) this.getView().getControl(TREE_RIGHT);
            List<String> checkOrgIds = rightTree.getTreeState().getCheckedNodeIds();
            if (checkOrgIds.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择右侧树的一个节点。", "TargetSchemeRecordAddPlugin_3", "epm-eb-formplugin"));
                return;
            }
            TreeNode rightTreeNode = getCacheRightRoot();
            checkOrgIds.forEach(rightTreeNode::deleteChildNode);
            rightTree.deleteAllNodes();
            rightTree.addNode(rightTreeNode);
            rightTree.expand(rightTreeNode.getId());
            cacheRightRoot(rightTreeNode);
            this.setEntity();
        }
    }

    /**
     * @Description 全部左移
     */
    private void allMoveLeft() {
        if (beforeSetEntityCheck()){
            TreeView rightTree = (TreeView) this.getView().getControl(TREE_RIGHT);
            TreeNode rightTreeNode = getCacheRightRoot();
            rightTreeNode.setChildren(null);
            rightTree.deleteAllNodes();
            rightTree.addNode(rightTreeNode);
            rightTree.expand(rightTreeNode.getId());
            cacheRightRoot(rightTreeNode);
            this.setEntity();
        }
    }

    /**
     * All four target settings must be filled before "entity" can change, because handleEntity
     * reads their ids to build its duplicate-record query. It returns false after showing a tip
     * when any of them is missing.
     */
    private boolean beforeSetEntityCheck() {
        Object bizctrl = this.getModel().getValue(BIZCTRL);
        Object datatype = this.getModel().getValue(DATATYPE);
        Object version = this.getModel().getValue(VERSION);
        Object audittrail = this.getModel().getValue(AUDITTRAIL);
        if (bizctrl == null || datatype == null || version == null || audittrail == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先填写目标承接设置，再进行操作。", "TargetSchemeRecordAddPlugin_11",
                    "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * @Description 设置entity加减刷新右侧树
     */
    private void setEntity() {
        Map<String, String> rightTreeNodeIds = getRightTreeNodeIds();
        Set<String> values = new HashSet<>(16);
        for (Map.Entry<String, String> entry : rightTreeNodeIds.entrySet()) {
            String value = entry.getValue();
            values.add(value.split("\n\n")[0]);
        }
        List<String> entities = this.handleEntity(values);
        if (!CollectionUtils.isEmpty(entities)) {
            getModel().setValue("entity", String.join(",", entities));
        } else {
            getModel().setValue("entity", "");
        }
        this.initRightTree();
    }

    /**
     * Opens an existing record. After the page cache is filled, the business model is restored
     * from it and the scheme field is reset by id. The left tree must be built before the right
     * one, because getRightRoot matches "entity" numbers against the cached left tree.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.cacheSchemeInfo();
        DynamicObject targetScheme = (DynamicObject) getModel().getValue("targetscheme");
        getModel().setValue("businessmodel", this.getCacheInfo("businessmodel"));
        getModel().setValue("targetscheme", targetScheme.getLong("id"));
        getView().setEnable(false, TARGET_SCHEME, "number", "businessmodel");
        this.initLeftTree();
        this.initRightTree();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In view mode the header fields and move buttons are locked, and save, issue and refresh
        // are hidden.
        if (status.getValue() == OperationStatus.VIEW.getValue()) {
            this.setEnable();
            this.getView().setVisible(false, "save", ISSUED, REFRESH);
        }
        // The setValue calls above would otherwise mark a freshly loaded record as changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * 绑定itemClick事件
     *
     * @param evt 事件对象，单击事件发送该事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the toolbar refresh item is handled here; other items fall through.
        if (REFRESH.equals(itemKey)) {
            this.refresh();
        }
    }

    /**
     * Clears "saveSuccess" when validation fails, so issued, which reads that flag right after
     * this call, stops instead of issuing an unsaved record.
     */
    private void saveData(String key) {
        boolean isCancel = checkInfo();
        if (!isCancel) {
            doSaveData(key);
        } else {
            this.getPageCache().put("saveSuccess","");
        }
    }

    /**
     * @Description 保存并刷新
     */
    private void doSaveData(String key) {
        String pkId = this.getPageCache().get("pkId");
        Long userId = UserUtils.getUserId();
        DynamicObjectType dataEntityType = (DynamicObjectType) BusinessDataServiceHelper.newDynamicObject("bgm_targetschemerecord").getDataEntityType();
        // The number is read before saving because the operation log entry at the end needs it.
        Object number = getModel().getValue("number");
        DynamicObject dynamicObject;
        if (StringUtils.isEmpty(pkId)) {
            dynamicObject = new DynamicObject(dataEntityType);
            long id = GlobalIdUtil.genGlobalLongId();
            dynamicObject.set("id", id);
            dynamicObject.set("creator", userId);
            dynamicObject.set("createdate", new Date());
            dynamicObject.set("number", number);
            dynamicObject.set(TARGET_SCHEME, getModel().getValue(TARGET_SCHEME));
            dynamicObject.set(MODEL, getModel().getValue(MODEL));
            dynamicObject.set("status", getModel().getValue("status"));
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkId),"bgm_targetschemerecord");
        }
        dynamicObject.set("entityview", getModel().getValue("entityview"));
        dynamicObject.set("desc",getModel().getValue("desc"));
        dynamicObject.set(BIZCTRL, getModel().getValue(BIZCTRL));
        dynamicObject.set(DATATYPE, getModel().getValue(DATATYPE));
        dynamicObject.set(VERSION, getModel().getValue(VERSION));
        dynamicObject.set(AUDITTRAIL, getModel().getValue(AUDITTRAIL));
        dynamicObject.set("entity", getModel().getValue("entity"));
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifydate", new Date());
        BusinessDataServiceHelper.save(dataEntityType, new Object[]{dynamicObject});
        this.getPageCache().put("saveSuccess","true");
        this.getPageCache().put("pkId", String.valueOf(dynamicObject.getLong("id")));
        if ("save".equals(key)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TargetSchemeRecordAddPlugin_15", "epm-eb-formplugin"));
        }
        this.getModel().setDataChanged(false);
        // refresh reloads the stored status, locking the form if it is already issued or redrawing
        // the right tree if it is only saved.
        this.refresh();
        // The log label depends on whether a "pkId" existed before this save: none means a new
        // save, otherwise a modify save.
        if (StringUtils.isEmpty(pkId)) {
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("新增保存", "TargetSchemeRecordAddPlugin_16", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，保存成功。", "TargetSchemeRecordAddPlugin_18", "epm-eb-formplugin");
            OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), "save", "save", opNameBridge, opDescBridge, new String[]{number.toString()});
        } else {
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("修改保存", "TargetSchemeRecordAddPlugin_17", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，保存成功。", "TargetSchemeRecordAddPlugin_18", "epm-eb-formplugin");
            OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), "save", "save", opNameBridge, opDescBridge, new String[]{number.toString()});
        }
    }

    /**
     * Guards the form's own save operation with the same rule as saveData: no selected
     * organizations cancels it. "saveSuccess" is cleared here and set again by afterDoOperation
     * only when the save succeeds.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            boolean isCancel = this.checkInfo();
            args.setCancel(isCancel);
            this.getPageCache().put("saveSuccess","");
        }
    }

    /**
     * Returns true, meaning cancel, when the cached right-tree id map is empty. Since the right
     * root "-1" is never put in that map, at least one organization must be on the right.
     */
    private boolean checkInfo() {
        boolean isCancel = false;
        Map<String, String> rightTreeNodeIds = this.getRightTreeNodeIds();
        if (CollectionUtils.isEmpty(rightTreeNodeIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织后再进行操作。", "TargetSchemeRecordAddPlugin_1", "epm-eb-formplugin"));
            isCancel = true;
        }
        return isCancel;
    }

    /**
     * @Description 将entity数据转换成符合要求的数据
     */
    private List<String> handleEntity(Set<String> strings) {
        List<String> entities = new ArrayList<>(10);
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Long viewId = cacheHelper.getViewByBusModelAndDimNumber(this.getCacheModelId("businessmodel"), "Entity");
        for (String string : strings) {
            Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, string);
            if (member == null) {
                member = cacheHelper.getMemberByAnyView(SysDimensionEnum.Entity.getNumber(), string);
            }
            List<Member> parents = cacheHelper.getParents(viewId, member, false);
            List<String> collect = parents.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            List<Member> children = cacheHelper.getChildren(member, false);
            List<String> collect1 = children.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            // The first number always goes in, because there is nothing yet to compare it with.
            if (CollectionUtils.isEmpty(entities)) {
                entities.add(string);
            } else if (!Collections.disjoint(entities, collect)) {
                // Only the listed parents are removed, and all of them, so siblings already in the
                // list stay.
                List<String> retainAll = retainAll(entities, collect);
                entities.removeAll(retainAll);
                entities.add(string);
            } else if (Collections.disjoint(entities, collect1)) {
                entities.add(string);
            }
        }
        //校验下达记录不能重复
        DynamicObject targetScheme = (DynamicObject) this.getModel().getValue(TARGET_SCHEME);
        DynamicObject bizctrl = (DynamicObject) this.getModel().getValue(BIZCTRL);
        DynamicObject datatype = (DynamicObject) this.getModel().getValue(DATATYPE);
        DynamicObject version = (DynamicObject) this.getModel().getValue(VERSION);
        DynamicObject audittrail = (DynamicObject) this.getModel().getValue(AUDITTRAIL);
        QFilter schemeFilter = new QFilter(TARGET_SCHEME, "=", targetScheme.getLong(ID));
        QFilter bizctrlFilter = new QFilter(BIZCTRL, "=", bizctrl.getLong(ID));
        QFilter datatypeFilter = new QFilter(DATATYPE, "=", datatype.getLong(ID));
        QFilter versionFilter = new QFilter(VERSION, "=", version.getLong(ID));
        QFilter audittrailFilter = new QFilter(AUDITTRAIL, "=", audittrail.getLong(ID));
        QFilter model = new QFilter(MODEL, "=", this.getModelId());
        String id = this.getCacheInfo("pkId");
        model.and(schemeFilter).and(bizctrlFilter).and(datatypeFilter).and(versionFilter).and(audittrailFilter);
        if (!StringUtils.isEmpty(id)) {
            QFilter idQFilter = new QFilter(ID, "!=", Long.valueOf(id));
            model.and(idQFilter);
        }
        // Every stored number of each matching record is expanded to its parents and children
        // (flag true). Any overlap with the new list stops the whole operation with a tip and a
        // null result, which setEntity turns into an empty "entity".
        DynamicObjectCollection query = QueryServiceHelper.query("bgm_targetschemerecord", "id,entity", new QFilter[]{model});
        if (!CollectionUtils.isEmpty(query)) {
            for (DynamicObject dynamicObject : query) {
                String entity = dynamicObject.getString("entity");
                if (!StringUtils.isEmpty(entity)) {
                    String[] split = entity.split(",");
                    for (String s : split) {
                        Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, s);
                        if (member == null) {
                            member = cacheHelper.getMemberByAnyView(SysDimensionEnum.Entity.getNumber(), s);
                        }
                        List<Member> parents = cacheHelper.getParents(viewId, member, true);
                        List<Member> children = cacheHelper.getChildren(member, true);
                        List<String> parent = parents.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        List<String> child = children.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        if (!Collections.disjoint(parent, entities) || !Collections.disjoint(child, entities)) {
                            this.getView().showTipNotification(ResManager
                                    .loadKDString("目标下达方案所选的下达组织已存在下达记录，不允许重新下达，请检查。",
                                            "TargetSchemeRecordAddPlugin_2", "epm-eb-formplugin"));
                            return null;
                        }
                    }
                }
            }
        }
        return entities;
    }

    /**
     * Returns the elements of collection that also occur in retain, in collection order, keeping
     * duplicates. Neither input list is changed.
     */
    private List<String> retainAll(List<String> collection,List<String> retain) {
        List<String> list = new ArrayList<>(Math.min(collection.size(), retain.size()));
        for (String obj : collection) {
            if (retain.contains(obj)) {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * After the form's own save operation succeeds, the first success id becomes "pkId" and
     * "saveSuccess" is set, matching what doSaveData does after a direct save.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(operateKey, "save")) {
            OperationResult operationResult = args.getOperationResult();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                this.getPageCache().put("pkId", String.valueOf(successPkIds.get(0)));
                this.getPageCache().put("saveSuccess","true");
                this.refresh();
            }
        }
    }

    /**
     * Narrows each F7 list by the field being opened.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case BIZCTRL:
                this.switchBizctrl(beforeF7SelectEvent);
                break;
            case DATATYPE:
                this.switchDataType(beforeF7SelectEvent);
                break;
            case VERSION:
                this.switchVersion(beforeF7SelectEvent);
                break;
            case AUDITTRAIL:
                this.switchAudittaril(beforeF7SelectEvent);
                break;
            // Entity views are limited to the view group of the chosen business model. When no
            // business model is cached, only a tip is shown and no filter is added.
            case "entityview":
                Long businessmodel = this.getCacheModelId("businessmodel");
                if (IDUtils.isEmptyLong(businessmodel)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型。", "TargetSchemeRecordAddPlugin_23",
                            "epm-eb-formplugin"));
                    return;
                }
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
                List<Long> views = modelCache.getViewGroupViewsByBusModelAndDimNumber(businessmodel, SysDimensionEnum.Entity.getNumber());
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter(ID, "in", views.toArray()));
                break;
            default:
        }
    }

    /**
     * Maps the three member fields to their dimension numbers: datatype to DataType, version to
     * Version and audittrail to AuditTrail. Any other key returns null.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        if (DATATYPE.equals(controlKey)) {
            return "DataType";
        }
        else if (VERSION.equals(controlKey)) {
            return "Version";
        }
        else if (AUDITTRAIL.equals(controlKey)) {
            return "AuditTrail";
        }
        return null;
    }

    /**
     * Handles only the issue-confirm form. Return codes "1", "2" and "3" each show their own
     * success message. The record is refreshed in every case, so a completed issue locks the form.
     * The issue is logged only when some data came back; closing without a result logs nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (TARGET_SCHEME_ISSUED_CONFIRM.equals(actionId)) {
            String returnData = (String) e.getReturnData();
            if ("1".equalsIgnoreCase(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("已自动启用分解方案进行执行。", "TargetSchemeRecordAddPlugin_8",
                        "epm-eb-formplugin"));
            } else if ("2".equalsIgnoreCase(returnData)){
                this.getView().showSuccessNotification(ResManager.loadKDString("已暂存分解方案，可按需启用执行。", "TargetSchemeRecordAddPlugin_9",
                        "epm-eb-formplugin"));
            } else if ("3".equalsIgnoreCase(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("分解方案已自动分解完成。", "TargetSchemeRecordAddPlugin_10", "epm-eb-formplugin"));
            }
            this.refresh();
            if (StringUtils.isNotEmpty(returnData)) {
                Object number = this.getModel().getValue("number");
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("下达", "TargetSchemeRecordAddPlugin_19", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，保存成功。", "TargetSchemeRecordAddPlugin_20", "epm-eb-formplugin");
                OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), ISSUED, ISSUED, opNameBridge, opDescBridge, new String[]{number.toString()});
            }
        }
    }

    /**
     * @Description 目标方案下达
     */
    private void issued(String key) {
        this.saveData(key);
        String pkId = this.getPageCache().get("pkId");
        String saveSuccess = this.getPageCache().get("saveSuccess");
        if (StringUtils.isEmpty(pkId) || StringUtils.isEmpty(saveSuccess)){
            return;
        }
        long id = Long.parseLong(this.getPageCache().get("pkId"));
        DynamicObject targetSchemeRecord = BusinessDataServiceHelper.loadSingle(id, "bgm_targetschemerecord");
        String status = targetSchemeRecord.getString("status");
        String number = targetSchemeRecord.getString("number");
        if (TargetSchemeRecordStatusEnum.ISSUED.getValue().equals(status)) {
            String message = ResManager.loadKDString("目标方案已下达。", "TargetSchemeRecordAddPlugin_7", "epm-eb-formplugin");
            getView().showTipNotification(message);
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("下达", "TargetSchemeRecordAddPlugin_19", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，下达失败，%2$s。", "TargetSchemeRecordAddPlugin_21", "epm-eb-formplugin");
            OperationLogUtil.log(getBizAppId(), this.getBizEntityNumber(), ISSUED, ISSUED, opNameBridge, opDescBridge, new String[]{number, message});
        }else {
            TargetSchemeService instance = TargetSchemeService.getInstance();
            // Source cells for the record; an empty result means the chosen organizations have no
            // target data, handled in the last branch.
            List<IKDCell> srcOlap = instance.getSrcOlap(id);
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(srcOlap)) {
                Long modelId = getModelId();
                DynamicObject targetScheme = (DynamicObject) getModel().getValue("targetscheme");
                // The mapping check compares the scheme's business model, the source business
                // model from the "businessmodel" field and the target business model from
                // "bizctrl".
                DynamicObject bizModel = targetScheme.getDynamicObject("bizmodel");
                long bizModelId = bizModel.getLong("id");
                DynamicObject srcBizCtrl = (DynamicObject) getModel().getValue("businessmodel");
                long srcBizCtrlId = srcBizCtrl.getLong("id");
                DynamicObject tarBizCtrl = (DynamicObject) getModel().getValue("bizctrl");
                long tarBizCtrlId = tarBizCtrl.getLong("id");
                List<TargetSchemeDimMapper> checkDimMappers = instance.checkDimMapper(srcOlap, modelId, bizModelId, srcBizCtrlId, tarBizCtrlId);
                // Unmatched dimension mappings open the message form and are logged as a failure.
                // Otherwise the confirm form opens, and its result comes back through
                // closedCallBack.
                if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(checkDimMappers)) {
                    String message = ResManager.loadKDString("维度承接映射未匹配。", "TargetSchemeRecordAddPlugin_22", "epm-eb-formplugin");
                    openTargetSchemeIssueMessage(id, checkDimMappers, modelId, bizModelId, srcBizCtrlId, tarBizCtrlId);
                    MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("下达", "TargetSchemeRecordAddPlugin_19", "epm-eb-formplugin");
                    MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，下达失败，%2$s。", "TargetSchemeRecordAddPlugin_21", "epm-eb-formplugin");
                    OperationLogUtil.log(getBizAppId(), this.getBizEntityNumber(), ISSUED, ISSUED, opNameBridge, opDescBridge, new String[]{number, message});
                }else {
                    openTargetSchemeIssuedConfirm(id, modelId, bizModelId, srcBizCtrlId, tarBizCtrlId);
                }
            }else {
                String message = ResManager.loadKDString("目标下达的组织，无目标数据，请检查。", "TargetSchemeRecordAddPlugin_6", "epm-eb-formplugin");
                getView().showTipNotification(message);
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("下达", "TargetSchemeRecordAddPlugin_19", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("编号：“%1$s”，下达失败，%2$s。", "TargetSchemeRecordAddPlugin_21", "epm-eb-formplugin");
                OperationLogUtil.log(getBizAppId(), this.getBizEntityNumber(), ISSUED, ISSUED, opNameBridge, opDescBridge, new String[]{number, message});
            }
        }
    }

    /**
     * 维度承接映射记录
     */
    private void openTargetSchemeIssueMessage(long id, List<TargetSchemeDimMapper> checkDimMappers, long modelId, long bizModelId, long srcBizCtrlId, long tarBizCtrlId) {
        Map<String, Object> params = new HashMap(16);
        params.put("dimMappers", JSON.toJSONString(checkDimMappers));
        params.put("modelId", modelId);
        params.put("bizModelId", bizModelId);
        params.put("srcBizCtrlId", srcBizCtrlId);
        params.put("tarBizCtrlId", tarBizCtrlId);
        params.put("recordId", id);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bgm_targetschemmessage");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("目标方案下达提示信息", "TargetSchemeRecordAddPlugin_13",
                "epm-eb-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_SCHEME_MESSAGE);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 下达确认弹窗
     */
    private void openTargetSchemeIssuedConfirm(long id, long modelId, long bizModelId, long srcBizCtrlId, long tarBizCtrlId) {
        Map<String, Object> params = new HashMap(16);
        params.put("modelId", modelId);
        params.put("bizModelId",bizModelId);
        params.put("srcBizCtrlId", srcBizCtrlId);
        params.put("tarBizCtrlId", tarBizCtrlId);
        params.put("recordId", id);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bgm_targetissuedconfirm");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("下达操作确认", "TargetSchemeRecordAddPlugin_14",
                "epm-eb-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, TARGET_SCHEME_ISSUED_CONFIRM);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Reloads the stored record by the cached "pkId" and does nothing without one. An issued
     * record has its inputs locked and save, issue and refresh hidden. A record in saved status
     * has its right tree rebuilt from "entity". Other statuses leave the form unchanged.
     */
    private void refresh() {
        String pkId = this.getCacheInfo("pkId");
        if (!StringUtils.isEmpty(pkId)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkId), "bgm_targetschemerecord");
            if (StringUtils.equals(TargetSchemeRecordStatusEnum.ISSUED.getValue(),dynamicObject.getString("status"))) {
                this.setEnable();
                this.getView().setVisible(false, "save", ISSUED, REFRESH);
            } else if (StringUtils.equals(TargetSchemeRecordStatusEnum.SAVE.getValue(),dynamicObject.getString("status"))) {
                this.initRightTree();
            }
        }
    }

    /**
     * Only ever disables. It covers the header fields, the four target settings and the four move
     * buttons; the trees and search controls stay usable.
     */
    private void setEnable() {
        this.getView().setEnable(false,"number","desc", TARGET_SCHEME, "businessmodel", BIZCTRL, DATATYPE,
                VERSION, AUDITTRAIL, "btngo", "btnallgo", "btnback", "btnallback");
    }

    /**
     * @Description 审计追踪
     * @Param [beforeF7SelectEvent]
     */
    private void switchAudittaril(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject bizctrl = (DynamicObject) getModel().getValue(BIZCTRL);
        long bizModelId = bizctrl != null ? bizctrl.getLong(ID) : getCacheModelId(BIZCTRL);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ParameterF7Builder builder = new ParameterF7Builder("left");
        QFilter isLeaf = new QFilter("isleaf", "=", "1");
        showParameter.getListFilterParameter().getQFilters().add(isLeaf);
        this.switchLeftTreeF7(beforeF7SelectEvent, bizModelId, (LeftTreeF7Parameter) builder.build());
    }

    /**
     * @Description 版本
     */
    private void switchVersion(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject bizctrl = (DynamicObject) getModel().getValue(BIZCTRL);
        long bizModelId = bizctrl != null ? bizctrl.getLong(ID) : getCacheModelId(BIZCTRL);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        QFilter isLeaf = new QFilter("isleaf", "=", "1");
        QFilter qFilter = new QFilter("number", "!=", "ACTUAL");
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.add(isLeaf);
        qFilters.add(qFilter);
        ParameterF7Builder builder = new ParameterF7Builder("left");
        this.switchLeftTreeF7(beforeF7SelectEvent, bizModelId, (LeftTreeF7Parameter) builder.build());
    }

    /**
     * @Description 内容类型
     * @Param [beforeF7SelectEvent]
     */
    private void switchDataType(BeforeF7SelectEvent beforeF7SelectEvent) {
        long bizModelId = getCacheModelId("businessmodel");
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        QFilter isLeaf = new QFilter("isleaf", "=", "1");
        showParameter.getListFilterParameter().getQFilters().add(isLeaf);
        ParameterF7Builder builder = new ParameterF7Builder("left");
        this.switchLeftTreeF7(beforeF7SelectEvent, bizModelId, (LeftTreeF7Parameter) builder.build());
    }

    /**
     * @Description 下达业务模型
     */
    private void switchBizctrl(BeforeF7SelectEvent beforeF7SelectEvent) {
        QFilter qf = new QFilter(MODEL, "=", this.getModelId());
        DynamicObject businessModel = (DynamicObject) getModel().getValue("businessmodel");
        QFilter qFilter = new QFilter(ID, "!=", businessModel.getLong(ID));
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.add(qf);
        qFilters.add(qFilter);
    }

    /**
     * @Description 获取缓存中的模型id
     */
    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.valueOf(modelId);
    }

    private Long getCacheModelId(String key) {
        String s = this.getPageCache().get(key);
        return IDUtils.toLong(s);
    }

    /**
     * @Description 缓存界面传入的方案信息
     */
    private void cacheSchemeInfo() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String businessModel = (String) customParams.get("businessmodel");
        String model = (String) customParams.get(MODEL);
        Long targetSchemeId = (Long) customParams.get("targetschemeid");
        Long pkId = (Long) customParams.get("pkId");
        this.getPageCache().put(MODEL, model);
        this.getPageCache().put("businessmodel", businessModel);
        this.getPageCache().put(TARGET_SCHEME, String.valueOf(targetSchemeId));
        if (pkId != null) {
            this.getPageCache().put("pkId", String.valueOf(pkId));
        }
    }

    /**
     * @Description 填充方案信息
     */
    private void fillSchemeInfo() {
        Long id = Long.valueOf(this.getCacheInfo(TARGET_SCHEME));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgm_targetscheme",
                "id,number,name,datatype,version,audittrail", new QFilter[]{new QFilter("id", "=", id)});
        if (dynamicObject != null) {
            Long modelId = IDUtils.toLong(this.getCacheInfo(MODEL));
            Long bussModelId = Long.valueOf(this.getCacheInfo("businessmodel"));
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            this.getModel().setValue("businessmodel", bussModelId);
            Long view = modelCacheHelper.getViewByBusModelAndDimNumber(bussModelId, SysDimensionEnum.Entity.getNumber());
            this.getModel().setValue("entityview", view);
            this.getModel().setValue(MODEL, modelId);
            this.getModel().setValue(TARGET_SCHEME, getCacheModelId(TARGET_SCHEME));
            this.getPageCache().put("schemeNumber", dynamicObject.getString("number"));
            this.getModel().setValue("datatype", dynamicObject.getLong("datatype"));
            this.getModel().setValue("version", dynamicObject.getLong("version"));
            long auditTrailId = dynamicObject.getLong("audittrail");
            Member auditTrail = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, Long.valueOf(auditTrailId));
            if (auditTrail != null && auditTrail.isLeaf()) {
                this.getModel().setValue("audittrail", auditTrailId);
            } else {
                this.getModel().setValue("audittrail", null);
            }
            this.setRecordNumber();
            this.getView().updateView();
        }
    }

    private String getCacheInfo(String key) {
        return this.getPageCache().get(key);
    }

    /**
     * Builds a throw-away record holding only the scheme, so the code rule service can produce a
     * number for bgm_targetschemerecord; nothing is saved here.
     */
    private void setRecordNumber() {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bgm_targetschemerecord");
        DynamicObject targetScheme = (DynamicObject) getModel().getValue(TARGET_SCHEME);
        object.set(TARGET_SCHEME, targetScheme);
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        String number = service.getNumber("bgm_targetschemerecord", object, null);
        this.getModel().setValue("number", number);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {

    }

    /**
     * @Description 单独加
     */
    private void singleMoveRight() {
        if (beforeSetEntityCheck()) {
            TreeView leftTree = (TreeView) this.getView().getControl(TREE_LEFT);
            TreeView rightTree = (TreeView) this.getView().getControl(TREE_RIGHT);
            TreeNode leftTreeRoot = this.getCacheLeftRoot();
            TreeNode rightTreeRoot = this.getCacheRightRoot();
            Map<String, String> rightTreeNodeIds = this.getRightTreeNodeIds();
            rightTreeNodeIds.put(leftTreeRoot.getId(),"");
            List<String> selectIds = leftTree.getTreeState().getSelectedNodeId();
            selectIds.forEach(selectId -> {
                if (!rightTreeNodeIds.containsKey(selectId)) {
                    TreeNode node = leftTreeRoot.getTreeNode(selectId, MAX_LEVEL);
                    rightTreeRoot.addChild(copyTreeNode(node));
                }
            });
            // 删除增加刷新树节点
            rightTree.deleteAllNodes();
            rightTree.addNode(rightTreeRoot);
            rightTree.expand(rightTreeRoot.getId());
            // 缓存
            this.cacheRightRoot(rightTreeRoot);
            // 更新entity属性值
            this.setEntity();
        }
    }

    /**
     * @Description 全部加
     */
    private void allMoveRight() {
        if (beforeSetEntityCheck()) {
            TreeView rightTree = (TreeView) this.getView().getControl(TREE_RIGHT);
            TreeNode leftTreeRoot = this.getCacheLeftRoot();
            TreeNode rightTreeRoot = this.getCacheRightRoot();
            // 清空rightTree
            rightTreeRoot.setChildren(null);
            // 复制当前完整树
            copyWholeTree(leftTreeRoot, rightTreeRoot);
            rightTree.deleteAllNodes();
            rightTree.addNode(rightTreeRoot);
            rightTree.expand(rightTreeRoot.getId());
            // 缓存
            this.cacheRightRoot(rightTreeRoot);
            // 更新entity属性值
            this.setEntity();
        }
    }

    /**
     * @Description 获取左侧树
     */
    protected TreeNode getCacheLeftRoot() {
        if (StringUtils.isNotEmpty(getPageCache().get(LEFT_TREE_CACHE))) {
            return SerializationUtils.fromJsonString(getPageCache().get(LEFT_TREE_CACHE), TreeNode.class);
        }
        return null;
    }

    /**
     * @Description 获取右侧树
     */
    protected TreeNode getCacheRightRoot() {
        return SerializationUtils.fromJsonString(this.getPageCache().get(RIGHT_TREE_CACHE), TreeNode.class);
    }

    /**
     * @Description 获取右侧树节点的id集合
     */
    private Map<String,String> getRightTreeNodeIds() {
        String nodeIdsStr = this.getPageCache().get("rightTreeNodeIds");
        Map<String,String> nodeMap;
        if (nodeIdsStr == null) {
            nodeMap = new HashMap<>(16);
            this.getPageCache().put("rightTreeNodeIds", ObjectSerialUtil.toByteSerialized(nodeMap));
        } else {
            nodeMap = (Map<String,String>) ObjectSerialUtil.deSerializedBytes(nodeIdsStr);
        }
        return nodeMap;
    }

    /**
     * @Description 创建treenode
     */
    private TreeNode copyTreeNode(TreeNode node) {
        TreeNode newNode = new TreeNode();
        newNode.setId(node.getId());
        newNode.setText(node.getText());
        return newNode;
    }

    /**
     * @Description 完整copy树
     */
    public void copyWholeTree(TreeNode fromTree, TreeNode toTree) {
        List<TreeNode> children = fromTree.getChildren();
        if (children != null) {
            children.forEach(child -> {
                TreeNode copyChild = copyTreeNode(child);
                this.copyWholeTree(child, copyChild);
                toTree.addChild(copyChild);
            });
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Changing any target setting clears "entity" and the right tree, because the earlier
        // selection was checked for duplicates under the old settings.
        if (BIZCTRL.equals(name) || DATATYPE.equals(name) || VERSION.equals(name) || AUDITTRAIL.equals(name)) {
            getModel().setValue("entity", "");
            this.initRightTree();
        }
        // A new entity view reloads the left tree from that view. The right tree is then rebuilt,
        // and "entity" numbers that no longer appear on the left drop out of it.
        if ("entityview".equals(name)) {
            this.initLeftTree();
            this.initRightTree();
        }
    }
}
