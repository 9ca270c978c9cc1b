/*
 * Shows, for one member of a chosen dimension, which users and user groups hold data permissions
 * on it. Choosing the model, dimension and (when required) a view rebuilds the left member tree,
 * and clicking a node or refreshing fills the entry grid. To fill the grid, the code collects the
 * node's ancestor path and the property values attached to it, loads the permission records of all
 * those ids, and resolves them. Single-dimension records are resolved by walking the path;
 * dimension-combination records are resolved by expanding each row's member combinations. User
 * groups are then expanded into one set of rows per member user. Tree search hits are kept as JSON
 * in the page cache, so the up/down buttons can step through them across requests, and the
 * permission-way hyperlink opens the matching permission setting form.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.ContainResult;
import kd.epm.eb.common.cache.impl.perm.MemberRecord;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.pojo.serch.SearchType;
import kd.epm.eb.common.pojo.serch.TreeSearchInfo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 按成员查看数据权限
 */
public class DataPermByMemberPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TreeNodeClickListener,
        SearchEnterListener {

    //模型
    private static final String modelKey = "model";
    //业务模型
    private static final String bizModelKey = "bizmodel";
    //选择维度
    private static final String dimensionKey = "dimension";
    //选择视图
    private static final String dimViewKey = "dimview";
    //左侧树
    private static final String treeViewKey = "treeviewap";
    //分录
    private static final String entryEntityKey = "entryentity";
    //全部权限
    private static final byte allPermVal = 13;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Listener registration runs before any data exists, so every control wired here (search
        // box, arrow buttons, toolbar, grid) must be present on the form.
        super.registerListener(e);

        // The F7 hook is registered on four fields, but beforeF7Select only narrows the dimension
        // and view lists; the model and business model pickers keep their unfiltered choices.
        addF7SelectListener(this, modelKey, bizModelKey, dimensionKey, dimViewKey);
        addTreeNodeClickListener(this, treeViewKey);
        Search search = (Search) this.getControl("treesearch");
        search.addEnterListener(this);

        // The up and down buttons do not search again; click() steps through the results that
        // search() cached earlier.
        addClickListeners("treeup", "treedown");
        addItemClickListeners("toolbar_main");

        // Hyperlink clicks in the grid arrive in hyperLinkClick, which only reacts to the permway
        // column.
        EntryGrid entryGrid = this.getControl(entryEntityKey);
        entryGrid.addHyperClickListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置默认值
        setDefaultVal();
    }

    /**
     * Both ids come in as strings from the caller's custom params and are parsed with
     * Long.valueOf, so a non-numeric value throws NumberFormatException here. A missing value
     * simply leaves the field empty.
     */
    private void setDefaultVal() {
        String modelId = (String) this.getCustomFormParam("modelId");
        String bizModelId = (String) this.getCustomFormParam("bizModelId");
        if (notEmpty(modelId)) {
            this.getModel().setValue(modelKey, Long.valueOf(modelId));
            //不是业务模型，则隐藏业务模型
            if (!ModelServiceHelper.isBGMDModel(Long.valueOf(modelId))) {
                this.getView().setVisible(false, bizModelKey);
            }
        }
        if (notEmpty(bizModelId)) {
            this.getModel().setValue(bizModelKey, Long.valueOf(bizModelId));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // btn_refresh is the only toolbar item handled; every other item key is ignored.
        if ("btn_refresh".equals(itemKey)) {
            this.refresh();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        if ("treedown".equals(itemKey)) {
            // Passing null makes handleSearch reload the cached TreeSearchInfo, whose internal
            // cursor remembers the last hit, so each click moves one hit further.
            handleSearch(null, SearchType.NEXT);
        } else if ("treeup".equals(itemKey)) {
            handleSearch(null, SearchType.PRE);
        }
    }

    /**
     * 刷新
     */
    public void refresh() {
        String dimensionNumber = getDimensionNumber();
        Long dimViewId = this.getDimViewId();
        // Nothing is rebuilt while no dimension is chosen, or while the model needs a view and
        // none is picked, so the current tree and grid stay as they are.
        if (!notEmpty(dimensionNumber) || (needDimView() && !notEmpty(dimViewId))) {
            return;
        }
        TreeView treeView = getTreeView();
        // The focus id must be read before initData, because initLeftTree deletes all nodes;
        // passing it on keeps the same member focused and its ancestors expanded.
        String focusNodeId =  treeView.getTreeState().getFocusNodeId();
        this.initData(focusNodeId);
    }

    /**
     * 查询或缓存树搜索结果
     */
    private TreeSearchInfo getOrCacheTreeSearchInfo(TreeSearchInfo treeSearchInfo) {
        // Works both ways. A non-null argument is written to the page cache and returned. A null
        // argument reads the cache back, and when the cache is empty it returns a new
        // TreeSearchInfo, so callers always get an object.
        if (treeSearchInfo != null) {
            getPageCache().putBigObject("TreeSearchInfo", SerializationUtils.toJsonString(treeSearchInfo));
        } else {
            String cacheStr = getPageCache().getBigObject("TreeSearchInfo");
            if (notEmpty(cacheStr)) {
                treeSearchInfo = SerializationUtils.fromJsonString(cacheStr, TreeSearchInfo.class);
            } else {
                treeSearchInfo = new TreeSearchInfo();
            }
        }
        return treeSearchInfo;
    }

    /**
     * 处理树搜索
     * @param searchInfo  查询结果
     * @param searchType  搜索类型
     */
    private void handleSearch(TreeSearchInfo searchInfo, SearchType searchType) {

        if (searchInfo == null) {
            searchInfo = getOrCacheTreeSearchInfo(null);
        }
        // An empty hit list ends here with the search type's empty-result tip, whether the search
        // found nothing or no search has run yet.
        if (searchInfo == null || searchInfo.getNodeIds().isEmpty()) {
            this.getView().showTipNotification(searchType.getEmptyTip());
            return;
        }

        // ENT takes the current hit, while PRE and NEXT move the cursor held inside the
        // TreeSearchInfo backward or forward. Any other type leaves the target null and shows the
        // error tip.
        String targetNodeId = null;
        if (searchType == SearchType.ENT) {
            targetNodeId = searchInfo.getCurrentId();
        } else if (searchType == SearchType.PRE) {
            targetNodeId = searchInfo.getNodeId(true);
        } else if (searchType == SearchType.NEXT) {
            targetNodeId = searchInfo.getNodeId(false);
        }

        if (targetNodeId == null)  {
            this.getView().showTipNotification(searchType.getErrorTip());
        } else {
            TreeView treeView = this.getControl(treeViewKey);
            // Every ancestor of the target, the target included, is expanded so the focused node
            // is actually visible in the tree.
            List<Long> allParentNode = getAllParentIds(targetNodeId);
            for (Long nodeId : allParentNode) {
                treeView.expand(String.valueOf(nodeId));
            }
            TreeNode targetNode = new TreeNode();
            targetNode.setId(targetNodeId);
            treeView.focusNode(targetNode);
            // The info is cached again after moving, because the cursor changed and the next
            // up/down click must start from this position.
            getOrCacheTreeSearchInfo(searchInfo);
        }
    }

    /**
     * 查询所有父节点
     * @param focusId 当前节点
     * @return  目标节点路径
     */
    private List<Long> getAllParentIds(String focusId) {
        String dimensionNumber = getDimensionNumber();
        Long dimViewId = getDimViewId();
        Long memberId = IDUtils.toLong(focusId);
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        // This path uses the in-memory parent chain of the current view only (needAllView false),
        // matching the tree that the user sees.
        return getAllParentIds(memberId, dimensionNumber, dimViewId, modelCacheHelper, false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        //选择切换维度
        if (dimensionKey.equals(propName)) {
            // A dimension change may also reset the view; see dealDimChange for how the tree then
            // gets rebuilt.
            dealDimChange();
        }
        //选择视图切换
        else if (dimViewKey.equals(propName)) {
            // Any view change, including clearing it, rebuilds the tree and grid from scratch with
            // no focused node.
            dealDimViewChange();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        // The filters are appended to the event's own list, so they narrow the picker in addition
        // to any filters already present.
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        //选择维度
        if (dimensionKey.equals(propName)) {
            customQFilters.add(getDimFilter());
        }
        //选择视图
        else if (dimViewKey.equals(propName)) {
            customQFilters.add(getDimViewFilter());
        }
    }

    private QFilter getDimFilter() {
        // Only dimensions that the model puts under permission control can be picked, because the
        // grid only explains permissions on those.
        List<Dimension> permControlDim = DimMembPermUtil.getPermControlDim(this.getModelId());
        List<Long> dimIds = permControlDim.stream().map(BaseCache::getId).collect(Collectors.toList());
        return new QFilter("id", "in", dimIds);
    }

    private QFilter getDimViewFilter() {
        Long bizModelId = getBizModelId();
        String dimNum = getDimensionNumber();
        QFilter viewFilter = null;
        List<Long> viewIds = null;
        // View choices are limited to the views of the business model's view group for this
        // dimension, so both a business model and a dimension are needed.
        if (notEmpty(bizModelId) && notEmpty(dimNum)) {
            viewIds = getIModelCacheHelper().getViewGroupViewsByBusModelAndDimNumber(getBizModelId(), dimNum);
        }
        if (notEmpty(viewIds)) {
            viewFilter = new QFilter("id", "in", viewIds);

        } else {
            // When no view ids are found, the filter asks for id -1, which leaves the picker empty
            // as long as no view has that id.
            viewFilter = new QFilter("id", "=", -1L);
        }
        return viewFilter;
    }

    /**
     * 维度切换处理
     */
    private void dealDimChange() {
        String dimensionNumber = getDimensionNumber();
        // If the business model names a view for the new dimension, setting it fires the
        // view-change handler, which rebuilds the tree.
        Long refViewId = this.getIModelCacheHelper().getViewByBusModelAndDimNumber(getBizModelId(), dimensionNumber);
        if (notEmpty(refViewId)) {
            this.getModel().setValue(dimViewKey, refViewId);
        } else {
            Long dimViewId = this.getDimViewId();
            // With no referenced view, an already empty view field is rebuilt directly here. A
            // filled one is cleared instead, and the view-change handler does the rebuild.
            if (isEmpty(dimViewId)) {
                initData(null);
            } else {
                this.getModel().setValue(dimViewKey, null);
            }
        }

        // The view field is visible only when needDimView says a view is required, so a leftover
        // view from the previous dimension is hidden.
        this.getView().setVisible(needDimView(), dimViewKey);
    }

    private boolean needDimView() {
        // Returns true only for a model accepted by isBGMDModel whose selected dimension has
        // views; any other case works without a view.
        boolean needDimView = false;
        if (ModelServiceHelper.isBGMDModel(getModelId())) {
            String dimNumber = getDimensionNumber();
            if (dimNumber != null && DimensionViewServiceHelper.hasView(dimNumber)) {
                needDimView = true;
            }
        }
        return needDimView;
    }

    /**
     * 视图切换处理
     */
    private void dealDimViewChange() {
        this.initData(null);
    }

    public Long getDimViewId() {
        // Reads the id of the referenced F7 object and returns null when no view is selected.
        return (Long) getValue(dimViewKey, "id");
    }

    public String getDimensionNumber() {
        return (String) getValue(dimensionKey, "number");
    }

    public Long getDimensionId() {
        return (Long) getValue(dimensionKey, "id");
    }

    public Long getBizModelId() {
        Long bizModelId = (Long) getValue(bizModelKey, "id");
        // Unlike the other getters, this never returns null: an unset business model becomes 0L,
        // and callers and the opened form receive that 0.
        bizModelId = bizModelId == null ? 0L : bizModelId;
        return bizModelId;
    }

    @Override
    public Long getModelId() {
        return (Long) this.getValue(modelKey, "id");
    }

    private void initData(String focusMember) {
        // The tree is built before the grid; when focusMember is null, initEntry falls back to the
        // tree's focus state, which the rebuild has just reset.
        this.initLeftTree(focusMember);
        this.initEntry(focusMember);
    }

    /**
     * 初始化树
     */
    private void initLeftTree(String focusMember) {
        TreeView treeView = this.getTreeView();

        // The tree is emptied even when no dimension is chosen, so switching to an incomplete
        // selection leaves an empty tree rather than stale members.
        treeView.deleteAllNodes();
        // This unnamed wrapper node is added to the view; the real root member becomes its only
        // child.
        TreeNode root = new TreeNode();
        String dimensionNumber = this.getDimensionNumber();

        // Replacing the cached search info with an empty one stops the up/down buttons from
        // jumping to hits found in a previous tree.
        getOrCacheTreeSearchInfo(new TreeSearchInfo());
        List<String> expendNodeIds = new LinkedList<>();
        if (notEmpty(dimensionNumber)) {
            Long dimViewId = this.getDimViewId();
            // The tree is built when the model needs no view, or when it needs one and a view is
            // selected; otherwise only the empty wrapper is shown.
            if (!needDimView() || notEmpty(dimViewId)) {
                IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
                Member rootMember = modelCacheHelper.getRootMember(dimensionNumber, dimViewId);
                if (rootMember != null) {
                    TreeNode rootMemberNode = buildNode(rootMember);

                    root.addChild(rootMemberNode);
                    List<Member> children = rootMember.getChildrenNotWithCosmic();
                    if(notEmpty(children)) {
                        // Siblings are ordered by sequence number, so the tree follows member
                        // order instead of cache order.
                        children.sort(Comparator.comparingInt(Member::getSeq));
                        Set<Long> dataSetIds = null;
                        // Only for the Account dimension of a model accepted by isBGMDModel are
                        // the root's direct children limited to datasets of the business model.
                        // Deeper levels under a kept child are all added.
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber) && ModelServiceHelper.isBGMDModel(getModelId())) {
                            dataSetIds = new HashSet<>(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(this.getBizModelId()));
                        }

                        for (Member child : children) {
                            //只有科目维度进行取数主体过滤
                            if(dataSetIds != null && !dataSetIds.contains(child.getDatasetId())) {
                                continue;
                            }
                            buildTree(child, rootMemberNode);
                        }
                    }

                    if (focusMember != null) {
                        // When refocusing, every member on the path from the focus up to the root
                        // is expanded. focusMember must hold a numeric id for Long.valueOf.
                        for (Long memberId : getAllParentIds(Long.valueOf(focusMember), dimensionNumber, dimViewId, modelCacheHelper, false)) {
                            expendNodeIds.add(String.valueOf(memberId));
                        }
                    } else {
                        // Without a focus member, only the root member node is expanded, leaving
                        // its children collapsed.
                        expendNodeIds.add(rootMemberNode.getId());
                    }
                }
            }
        }

        // The wrapper is added once, even with no members under it.
        treeView.addNode(root);
        //展开根节点或当前节点的所有父节点
        if(notEmpty(expendNodeIds)) {
            expendNodeIds.forEach(treeView::expand);
        }
        // Focus is set after the nodes are added and expanded; otherwise the target node would not
        // yet exist in the view.
        if (focusMember != null) {
            TreeNode targetNode = new TreeNode();
            targetNode.setId(focusMember);
            treeView.focusNode(targetNode);
        }
    }

    /**
     * 创建后续树
     */
    private void buildTree(Member member, TreeNode parentNode) {
        // Depth-first recursion: each member is attached under its parent before its own children,
        // which are sorted by sequence at every level. The recursion depth equals the depth of the
        // member tree.
        TreeNode treeNode = buildNode(member);
        parentNode.addChild(treeNode);
        List<Member> children = member.getChildrenNotWithCosmic();
        if(children != null) {
            children.sort(Comparator.comparingInt(Member::getSeq));
            for (Member child : children) {
                buildTree(child, treeNode);
            }
        }
    }




    private TreeNode buildNode(Member member) {
        TreeNode treeNode = new TreeNode();
        // The node id is the member id as a string, which getAllParentIds and initEntry parse back
        // into a Long.
        treeNode.setId(member.getId().toString());
        // Label is number, a space, then name; for example, number A01 and name Sales give "A01
        // Sales".
        treeNode.setText(member.getNumber() + " " + member.getName());
        return treeNode;
    }


    /**
     * 初始化分录
     * 当前节点的可见成员为  该成员及所有父节点自己可见的成员
     */
    private void initEntry(String focusNodeId) {
        // Rows are cleared first, so every early return below leaves an empty grid instead of rows
        // for the previous member.
        this.getModel().deleteEntryData(entryEntityKey);

        TreeView treeView = this.getTreeView();
        // With no explicit focus id, the tree's current focus is used; with neither, the grid
        // stays empty.
        if (isEmpty(focusNodeId)) {
            focusNodeId = treeView.getTreeState().getFocusNodeId();
        }
        if (isEmpty(focusNodeId)) {
            return;
        }
        Long focusMemberId = IDUtils.toLong(focusNodeId);
        Long dimViewId = getDimViewId();
        Long dimensionId = getDimensionId();

        IModelCacheHelper iModelCacheHelper = this.getIModelCacheHelper();
        // The grid needs both the model cache and a selected dimension; either one missing ends
        // the method with an empty grid.
        if (iModelCacheHelper == null || isEmpty(dimensionId)) {
            return;
        }
        Long modelId = iModelCacheHelper.getModelobj().getId();
        Dimension dimension = iModelCacheHelper.getDimension(dimensionId);
        String dimNumber = dimension.getNumber();
        //业务模型维度视图为空返回
        if (this.needDimView()){
            // A model that needs a view but has none selected gets no rows, the same rule as
            // refresh and initLeftTree.
            if (isEmpty(dimViewId)) {
                return;
            }
        }
        Long bizModelId = getBizModelId();
        // needAllView is true here, so ancestors are collected across all views related to the
        // selected one; a grant on a parent in any of those views is found.
        List<Long> allParentIds = this.getAllParentIds(focusMemberId, dimNumber, dimViewId, iModelCacheHelper, true);

        // An empty path means the member could not be resolved, and no records are looked up.
        if (allParentIds.isEmpty()) {
            return;
        }
        // 查询所有成员的属性专题  用于解析权限和组合权限比较
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        //取所有成员属性的成员ID，方便后续解析查询权限
        Map<Long, Set<Long>> memberPropValMap = CustomPropertyUtils.queryPropertyValue(allParentIds);
        //当前维度所有所有id  主成员，属性成员，属性成员对应的属性 ID
        Set<Long> toSearchMemberIds = new HashSet<>(allParentIds);
        // Permissions can be granted on property values as well as on members, so the property
        // value ids attached to path members join the ids to query.
        memberPropValMap.values().forEach(toSearchMemberIds::addAll);
        //查询这些成员下的所有权限
        List<DimMembPermRecord> permRecordByMemberIds = MembPermRecordUtil.getPermRecordByMemberIds(iModelCacheHelper, bizModelId, toSearchMemberIds);

        // All filtering happens in parsePermRecord, which writes the grid rows itself.
        parsePermRecord(permRecordByMemberIds, allParentIds, this.getIModelCacheHelper(), memberPropCache, bizModelId, dimension, focusMemberId, memberPropValMap);

    }


    /**
     * 解析权限记录
     * @param permRecordByMemberIds   所有相关的权限记录，在全部父节点的下一级查询
     * @param allParentIds            当前节点到所有父节点的路径 【数据权限，不包括给出权限,需要判断父节点既是主成员,也是属性成员】
     * @param modelCacheHelper        缓存
     * @param memberPropCache         成员属性缓存
     * @param bizModelId              业务模型
     * @param dimension               维度
     * @param focusMemberId           当前节点  只查询当前节点和父节点权限
     * @param memberPropValMap        所有成员的父成员属性值 Map(成员ID,属性值ID)
     */
    private void parsePermRecord(List<DimMembPermRecord> permRecordByMemberIds, List<Long> allParentIds,
                                 IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache,
                                 Long bizModelId, Dimension dimension, Long focusMemberId, Map<Long, Set<Long>> memberPropValMap) {
        //所有数据权限
        List<DimMembPermType> permTypeList = DimMembPermType.getPermTypeListByGroup(PermGroupEnum.DATA);
        //所有数据权限，去掉需要扩展的权限
        List<DimMembPermType> permTypeNoExtendsList = DimMembPermType.getPermTypeListByGroup(PermGroupEnum.DATA);
        // DATAPERMEXTENDS is dropped from the list used for matching because it is read as an
        // "includes children" flag on each record. permTypeList still keeps it, so its checkbox is
        // still filled in the grid.
        permTypeNoExtendsList.remove(DimMembPermType.DATAPERMEXTENDS);

        Map<String, Map<Long, DimMembPermRecord>> permRecordGroup = new HashMap<>(16);
        Set<Long> userIds = new HashSet<>(16);
        //权限按短维度组合分组，用户ID分组
        permRecordByMemberIds.forEach(record -> {
            userIds.add(record.getUid());
            // Records are keyed by dimension string, then by user id; a second record for the same
            // user and the same key replaces the first.
            permRecordGroup.computeIfAbsent(record.getDimNumsStr(), key -> new HashMap<>(16))
                    .put(record.getUid(), record);
        });
        Map<Long, UserInfo> userInfoMap = new HashMap<>(16);
        Map<Long, UserInfo> userGroupInfoMap = new HashMap<>(16);
        Map<Long, Set<Long>> userGroupRefUser = new HashMap<>(16);
        // Fills the three maps in place: direct users, user groups, and the member user ids of
        // each group.
        this.selUserInfo(userInfoMap, userGroupInfoMap, userGroupRefUser, userIds);
        Long modelId = modelCacheHelper.getModelobj().getId();
        // Collectors.toMap throws IllegalStateException if two groups share a short number string;
        // each configured combination must have a unique key.
        Map<String, PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId).stream()
                .collect(Collectors.toMap(PermDimGroup::getDimShortNumStr, g -> g));
        //选中成员的属性表专题ID
        Set<Long> refPropValIds = memberPropValMap.get(focusMemberId);
        //待写入的分录
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(entryEntityKey);
        permRecordGroup.forEach((dimShortStr, userPermRecord) -> {
            // dimGroup is null when the key is not a configured combination; addPermInfo2Entry
            // then labels rows with the first dimension.
            PermDimGroup dimGroup = permControlDimGroup.get(dimShortStr);
            Map<Long, List<Object>> allMatchPermRecords = new HashMap<>(16);
            // dimShortStr 格式不一样  单维度为维度编码   多维度为维度组合编码
            List<String> dimNums = DimMembPermUtil.getDimNumsByShortStr(dimShortStr, modelCacheHelper);
            List<Dimension> dimensionList = new ArrayList<>(dimNums.size());
            dimNums.forEach(dimNum -> dimensionList.add(modelCacheHelper.getDimension(dimNum)));

            if (dimNums.size() == 1) {
                // One dimension: decided by walking the ancestor path and the member's property
                // values.
                this.parseSingleDimPermRecord(allMatchPermRecords, permTypeNoExtendsList, userPermRecord, allParentIds, focusMemberId, refPropValIds);
            } else {
                // Several dimensions: each row's member combinations are expanded, with the
                // current dimension fixed to the focus member.
                this.parseMultiDimPermRecord(dimGroup, allMatchPermRecords, permTypeNoExtendsList, userPermRecord, modelCacheHelper, memberPropCache, bizModelId, focusMemberId, dimension.getDimNum());
            }
            if (allMatchPermRecords.size() > 0) {
                allMatchPermRecords.forEach((userId, matchPermInfo) -> {
                    UserInfo userInfo = null;
                    UserInfo userGroupInfo = null;
                    // The permission holder may be a user group. A group yields one set of rows
                    // per member user that has loaded info, and users without info are skipped.
                    userGroupInfo = userGroupInfoMap.get(userId);
                    //权限准备
                    if (userGroupInfo != null) {
                        Set<Long> refUserIds = userGroupRefUser.get(userId);
                        if (refUserIds != null) {
                            for (Long uId : refUserIds) {
                                userInfo = userInfoMap.get(uId);
                                if (userInfo != null) {
                                    addPermInfo2Entry(permTypeList, dimGroup, entryRows, userGroupInfo, userInfo, matchPermInfo, dimensionList, memberPropCache);
                                }
                            }
                        }
                    } else {
                        userInfo = userInfoMap.get(userId);
                        if (userInfo != null) {
                            addPermInfo2Entry(permTypeList, dimGroup, entryRows, null, userInfo, matchPermInfo, dimensionList, memberPropCache);
                        }
                    }
                });
            }
        });
        // The entry cache and view are only pushed when at least one row was added; an empty
        // result keeps the grid cleared by initEntry.
        if (entryRows.size() > 0) {
            this.getModel().updateEntryCache(entryRows);
            this.getView().updateView(entryEntityKey);
        }
    }

    private void addPermInfo2Entry(List<DimMembPermType> permTypeList, PermDimGroup dimPermGroup,
                                   DynamicObjectCollection entryRows, UserInfo userGroupInfo, UserInfo userInfo,
                                   List<Object> permInfo, List<Dimension> dimensionList, MemberPropCache memberPropCache) {
        StringBuilder sb = new StringBuilder();
        // Source is the fixed "user" text for direct grants, or the group name for grants through
        // a group. sourceid holds the matching user or group id, which openPermSettingForm passes
        // on.
        String source = userGroupInfo == null ? ResManager.loadKDString("用户", "DataPermByMemberPlugin_0", "epm-eb-formplugin") : userGroupInfo.getName();
        Long sourceId = userGroupInfo == null ? userInfo.getId() : userGroupInfo.getId();
        String permWay;
        if (dimPermGroup == null) {
            //维度:%1
            permWay = ResManager.loadResFormat("维度:%1", "DataPermByMemberPlugin_1", "epm-eb-formplugin", dimensionList.get(0).getName());
        } else {
            //维度组合:%1
            permWay = ResManager.loadResFormat("维度组合:%1", "DataPermByMemberPlugin_2", "epm-eb-formplugin", dimPermGroup.getName());
        }
        // permwaynum holds the dimension number for single dimensions and the short combination
        // string for groups; openPermSettingForm expands strings starting with "!".
        String permWayNum = dimPermGroup == null ? dimensionList.get(0).getDimNum() : dimPermGroup.getDimShortNumStr();

        // One grid row per matched record. The shared StringBuilder is emptied after each row so
        // member names do not carry over.
        permInfo.forEach(permRowRecord -> {
            DynamicObject newRow = entryRows.addNew();
            newRow.set("source", source);
            newRow.set("sourceid", sourceId);
            newRow.set("permway", permWay);
            newRow.set("permwaynum", permWayNum);
            newRow.set("user", userInfo.getName());
            byte permVal;
            // Two shapes arrive: RowRecord from the combination path, and DimMembPermDetailRecord
            // arrays from the single-dimension path. In both, position i selects the dimension in
            // dimensionList.
            if (permRowRecord instanceof RowRecord) {
                RowRecord permRow = (RowRecord) permRowRecord;
                permVal = permRow.getPermVal();
                List<MemberRecord> memberRecords = permRow.getMemberRecords();
                for (int i = 0; i < memberRecords.size(); i++) {
                    MemberRecord memberRecord = memberRecords.get(i);
                    sb.append(selMemberName(memberRecord.isMember(), memberRecord.getId(), memberRecord.getViewId(), dimensionList, i, memberPropCache)).append(',');
                }
            } else {
                DimMembPermDetailRecord[] permRow = (DimMembPermDetailRecord[]) permRowRecord;
                for (int i = 0; i < permRow.length; i++) {
                    sb.append(selMemberName(permRow[i].isMember(), permRow[i].getMemberId(), permRow[i].getViewId(), dimensionList, i, memberPropCache)).append(',');
                }
                // For detail arrays, the permission value of the row is taken from the first
                // element.
                permVal = permRow[0].getPermVal();
            }
            if (sb.length() > 0) {
                // Drops the trailing comma; for example, "Cash,Bank," becomes "Cash,Bank".
                sb.setLength(sb.length() - 1);
            }
            newRow.set("member", sb.toString());

            sb.setLength(0);
            // Each data permission type, the extends flag included, becomes a checkbox set from
            // the row's permission bits.
            for (DimMembPermType permType : permTypeList) {
                newRow.set(permType.getBoxKey(), permType.hasPerm(permVal));
            }
        });
    }

    private String selMemberName(boolean isMember, Long memberId, Long viewId, List<Dimension> dimensionList, int dimIndex, MemberPropCache memberPropCache) {
        String name = null;
        // dimIndex picks which dimension of the combination the id belongs to, so it must stay
        // below dimensionList's size.
        Dimension dimension = dimensionList.get(dimIndex);
        if (!isMember) {
            // Property value names come from the property cache by dimension number; member names
            // come from the dimension in the given view.
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimension.getNumber(), memberId);
            if (propertyValue != null) {
                name = propertyValue.getName();
            }
        } else {
            Member member = dimension.getMember(viewId, memberId);
            if (member != null) {
                name = member.getName();
            }
        }
        if (name == null) {
            // Falls back to the raw id, so an unresolved member 1234 shows as "1234" instead of an
            // empty cell.
            name = memberId.toString();
        }
        return name;
    }

    /**
     * 查询用户和用户组信息
     *
     * @param userInfoMap      成员信息
     * @param userGroupInfoMap 用户组信息
     * @param userGroupRefUser 用户组引用成员
     * @param userIds          用户或用户组ID
     */
    private void selUserInfo(Map<Long, UserInfo> userInfoMap, Map<Long, UserInfo> userGroupInfoMap,
                             Map<Long, Set<Long>> userGroupRefUser, Set<Long> userIds) {
        // The ids mix users and groups; each result is sorted into one of the two maps by
        // isUserGroup.
        List<UserInfo> allUserInfo = UserUtils.getUserInfo(userIds, false);
        allUserInfo.forEach(uInfo -> {
            if (uInfo.isUserGroup()) {
                userGroupInfoMap.put(uInfo.getId(), uInfo);
            } else {
                userInfoMap.put(uInfo.getId(), uInfo);
            }
        });
        if (userGroupInfoMap.size() > 0) {
            // Member users of every group are recorded per group, then loaded in one extra query.
            Map<Long, Set<Long>> allUserGroupMap = UserUtils.queryAllUserGroupMap(userGroupInfoMap.keySet());
            Set<Long> toSearchUserIds = new HashSet<>(16);
            allUserGroupMap.forEach((groupId, refUserIds) -> {
                userGroupRefUser.put(groupId, refUserIds);
                toSearchUserIds.addAll(refUserIds);
            });
            // Users already loaded as direct permission holders are not fetched again.
            toSearchUserIds.removeAll(userInfoMap.keySet());
            if (toSearchUserIds.size() > 0) {
                UserUtils.getUserInfo(toSearchUserIds, true).forEach(userInfo -> {
                    userInfoMap.put(userInfo.getId(), userInfo);
                });
            }
        }
    }

    private void parseMultiDimPermRecord(PermDimGroup dimGroup, Map<Long, List<Object>> allMatchPermRecords,
                                         List<DimMembPermType> permTypeList,
                                         Map<Long, DimMembPermRecord> userPermRecord, IModelCacheHelper modelCacheHelper,
                                         MemberPropCache memberPropCache, Long bizModelId,
                                         Long focusMemberId, String targetDimNum) {
        // One member tree per dimension of the combination, used to expand and compare row
        // members.
        List<MemberTree> dimTrees = DimMembPermUtil.getDimViews(dimGroup.getDimNums(), modelCacheHelper, bizModelId);
        Map<String, Set<Long>> memberFilter = new HashMap<>(1);
        // Expansion on the current dimension is restricted to the focus member, so only
        // combinations containing it are checked.
        memberFilter.put(targetDimNum, Sets.newHashSet(focusMemberId));
        userPermRecord.forEach((userId, mainPermRecord) -> {
            List<RowRecord> rowRecords = MembPermRecordUtil.switchPermRecord(mainPermRecord.getAllDetailRecords().values(), dimTrees, true, memberPropCache, true);

            List<DimMembPermType> toCheckPermTypes = new ArrayList<>(16);
            //已经匹配到的权限类型
            Set<DimMembPermType> ignoreTypes = new HashSet<>(16);
            //匹配到的维度组合行权限
            List<Object> matchRows = new LinkedList<>();
            // Rows are scanned from last to first. A type claimed by a later row is ignored in
            // earlier rows, and an earlier row loses its data types for any combination that a
            // later row also covers.
            for (int i = rowRecords.size() - 1; i > -1; i--) {
                // permVal holds only the types this row grants that no later row has already
                // claimed.
                byte permVal = 0;
                RowRecord rowRecord = rowRecords.get(i);
                for (DimMembPermType permType : permTypeList) {
                    if (permType.hasPerm(rowRecord.getPermVal()) && !ignoreTypes.contains(permType)) {
                        toCheckPermTypes.add(permType);
                        permVal = permType.setPermValue(permVal, true);
                    }
                }

                if (!toCheckPermTypes.isEmpty()) {
                    //包含下级
                    boolean containsChild = DimMembPermType.DATAPERMEXTENDS.hasPerm(rowRecord.getPermVal());
                    //包含给出权限
                    boolean containNotDataPerm = DimMembPermType.GIVE.hasPerm(rowRecord.getPermVal());
                    // Count objects act as mutable holders, because the lambda below can only
                    // capture effectively final locals. jCount is the index of the first later
                    // row.
                    Count descartesCount = new Count(1);
                    List<List<PermMemberItem>> allMember = new ArrayList<>(16);
                    Count jCount = new Count(i + 1);
                    final byte rowPermVal = permVal;
                    // Only rows that have later rows behind them need combination checks; the last
                    // row is handled in the else branch.
                    if (jCount.getCount() < rowRecords.size()) {

                        // The row's members are expanded into per-dimension lists and a
                        // combination count. Only a true result leads to checking combinations;
                        // otherwise this row adds nothing.
                        boolean member = DimMembPermUtil.selAllDimMember(rowRecord.getMemberRecords(), dimTrees, containsChild, containNotDataPerm, memberPropCache, descartesCount, allMember, null, memberFilter);

                        if (member) {
                            Count matchPerm = new Count(0);
                            // The callback runs once per member combination and returns false once
                            // every type of the row has survived somewhere, so no further
                            // combinations are checked.
                            DimMembPermUtil.parseMemberDKRJ(descartesCount.getCount(), dimTrees, allMember, memberContext -> {
                                Map<String, PermMemberItem> groupMembers = memberContext.getGroupMembers();
                                byte pVal = rowPermVal;
                                // Only the first later row containing the combination counts; it
                                // removes the data types, and types for which isDataPerm is false
                                // are kept.
                                for (int j = jCount.getCount(); j < rowRecords.size(); j++) {
                                    RowRecord compRow = rowRecords.get(j);
                                    ContainResult containResult = DimMembPermUtil.checkRowAndGroupContains(compRow, dimTrees, groupMembers, memberPropCache, true);
                                    if (!containResult.isMatchMembPerm()) {
                                        continue;
                                    }
                                    //被后续行覆盖的数据权限清除
                                    for (DimMembPermType permType : toCheckPermTypes) {
                                        if (permType.isDataPerm()) {
                                            pVal = permType.setPermValue(pVal, false);
                                        }
                                    }
                                    break;
                                }
                                // matchPerm gathers, across all combinations, the types that
                                // survived in at least one; it starts at 0.
                                byte matchPermVal = (byte) matchPerm.getCount();
                                if (pVal > 0) {
                                    for (DimMembPermType permType : toCheckPermTypes) {
                                        if (permType.hasPerm(pVal)) {
                                            matchPermVal = permType.setPermValue(matchPermVal, true);
                                        }
                                    }
                                }
                                matchPerm.setCount(matchPermVal);
                                //所有权限均已匹配则不需要继续验证了
                                if (matchPermVal == rowPermVal) {
                                    return false;
                                }
                                return true;
                            });
                            byte matchPermVal = (byte) matchPerm.getCount();
                            // A row with any surviving type is shown, and those types are claimed
                            // so earlier rows cannot add them again.
                            if (matchPermVal > 0) {
                                matchRows.add(rowRecord);
                                for (DimMembPermType permType : toCheckPermTypes) {
                                    if (permType.hasPerm(matchPermVal)) {
                                        ignoreTypes.add(permType);
                                    }
                                }
                            }
                            // Once every type is claimed, earlier rows cannot change the result,
                            // so the scan ends.
                            if (ignoreTypes.size() == permTypeList.size()) {
                                break;
                            }
                        }
                    } else {
                        // The last row has nothing after it to override it, so all its unclaimed
                        // types match directly.
                        if (permVal > 0) {
                            matchRows.add(rowRecord);
                            for (DimMembPermType permType : toCheckPermTypes) {
                                if (permType.hasPerm(permVal)) {
                                    ignoreTypes.add(permType);
                                }
                            }
                        }
                        if (ignoreTypes.size() == permTypeList.size()) {
                            break;
                        }

                    }
                    // Reset for the next row, because the list is shared across iterations.
                    toCheckPermTypes.clear();
                }
            }
            // Users with no matching row are left out of the map and get no grid rows.
            if (matchRows.size() > 0) {
                allMatchPermRecords.put(userId, matchRows);
            }
        });
    }

    /**
     * 解析单维度权限
     *
     * @param allMatchPermRecords 匹配到的权限
     * @param permTypeList        权限类型
     * @param userPermRecord      某一种维度组合下的权限
     * @param allParentIds        当前节点到所有父节点的路径
     * @param focusMemberId       当前节点
     * @param refPropValIds       当前节点的所有上级节点是属性成员的属性
     */
    private void parseSingleDimPermRecord(Map<Long, List<Object>> allMatchPermRecords,
                                          List<DimMembPermType> permTypeList,
                                          Map<Long, DimMembPermRecord> userPermRecord, List<Long> allParentIds,
                                          Long focusMemberId, Set<Long> refPropValIds) {
        userPermRecord.forEach((userId, mainPermRecord) -> {
            // Every detail array is indexed by its first element's member id, so member ids and
            // property value ids share one lookup map.
            Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
            Map<Long, DimMembPermDetailRecord[]> permRecordMap = new HashMap<>(allDetailRecords.size());
            List<DimMembPermDetailRecord[]> propValRefRecords = new ArrayList<>(16);
            allDetailRecords.values().forEach(record -> {
                DimMembPermDetailRecord memberRecord = record[0];
                if (!memberRecord.isMember()) {
                    propValRefRecords.add(record);
                }
                permRecordMap.put(memberRecord.getMemberId(), record);
            });
            //按照序号排序
            propValRefRecords.sort(Comparator.comparingInt(row -> row[0].getSeq()));
            Set<Long> matchMemberIds = new HashSet<>(permTypeList.size());
            Set<DimMembPermType> breakPermTypes = new HashSet<>(permTypeList.size());
            //查询属性成员的权限
            if (propValRefRecords.size() > 0) {
                boolean checkedDataPerm = false;
                int end = propValRefRecords.size() - 1;
                for (int index = end; index > -1; index--) {
                    DimMembPermDetailRecord[] rowRecord = propValRefRecords.get(index);
                    byte permVal = rowRecord[0].getPermVal();
                    // The highest-sequence property row granting GIVE is matched whether or not
                    // the focus member has that property value, and it settles GIVE for the path
                    // walk too.
                    if (DimMembPermType.GIVE.hasPerm(permVal) && breakPermTypes.add(DimMembPermType.GIVE)) {
                        matchMemberIds.add(rowRecord[0].getMemberId());
                    }
                    // The highest-sequence property row whose value belongs to the focus member
                    // decides every data type at once. A granted type matches, and all data types
                    // are settled even when none is granted.
                    if (!checkedDataPerm && refPropValIds != null && refPropValIds.contains(rowRecord[0].getMemberId())) {
                        checkedDataPerm = true;
                        for (DimMembPermType permType : permTypeList) {
                            if (permType.isDataPerm()) {
                                if (permType.hasPerm(permVal)) {
                                    matchMemberIds.add(rowRecord[0].getMemberId());
                                }
                                breakPermTypes.add(permType);
                            }
                        }
                    }
                }
            }
            //查询主成员的权限
            A:
            for (Long memberId : allParentIds) {
                // Path members are checked in list order; a member without a record of its own is
                // skipped.
                DimMembPermDetailRecord[] detailRecord = permRecordMap.get(memberId);
                if (detailRecord != null) {
                    byte permVal = detailRecord[0].getPermVal();
                    for (DimMembPermType permType : permTypeList) {
                        if (breakPermTypes.contains(permType)) {
                            continue;
                        }
                        boolean hasPerm = permType.hasPerm(permVal);
                        boolean isGivePerm = permType == DimMembPermType.GIVE;
                        boolean containsChild = DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal);
                        boolean isFocusMember = memberId.equals(focusMemberId);
                        // A granted type matches if it is GIVE, if the record sits on the focus
                        // member, or if the record carries the extends flag. For example, read
                        // plus extends on a parent gives the focus member read, while read alone
                        // on a parent does not.
                        if (hasPerm && (isGivePerm || isFocusMember || containsChild)) {
                            breakPermTypes.add(permType);
                            matchMemberIds.add(memberId);
                        } else if (!hasPerm && !isGivePerm && (isFocusMember || containsChild)) {
                            breakPermTypes.add(permType);
                        }
                        if (breakPermTypes.size() == permTypeList.size()) {
                            // All types settled: the outer loop over path members ends early
                            // through the labeled break.
                            break A;
                        }
                    }
                }
            }
            if (matchMemberIds.size() > 0) {
                List<Object> permRecordRows = new ArrayList<>(matchMemberIds.size());
                // matchMemberIds is a set, so a member that matched several types yields a single
                // grid row.
                matchMemberIds.forEach(mId -> {
                    permRecordRows.add(permRecordMap.get(mId));
                });
                allMatchPermRecords.put(userId, permRecordRows);
            }
        });
    }


    /**
     * 获取所有父节点ID, needAllView  是否包含关联视图中的父节点
     *
     * @param memberId        成员ID
     * @param dimensionNum    维度编码
     * @param viewId          所在视图
     * @param modelCacheHelper  缓存
     * @param needAllView       是否包含关联视图中的父节点
     * @return 父节点ID（含自身）
     */
    private List<Long> getAllParentIds(Long memberId, String dimensionNum, Long viewId, IModelCacheHelper modelCacheHelper, boolean needAllView) {
        List<Long> parentIds = new ArrayList<>(16);
        // Returns the views related to the given one; the cross-view lookup below is only used
        // when callers ask for it and such views exist.
        Set<Long> refViewIds = DimensionViewServiceHelper.getViewsByViewId(viewId);
        if (!isEmpty(refViewIds) && needAllView) {
            QFBuilder qb = new QFBuilder("memberid", "=", memberId);
            qb.add("view", "in", refViewIds);
            // Reads the long number of the member in each related view; each long number lists the
            // member's ancestor numbers joined by "!".
            DynamicObjectCollection viewMemberObjs = QueryServiceHelper.query("eb_viewmember", "longnumber", qb.toArrays());
            if (notEmpty(viewMemberObjs)) {
                Set<String> allParentMember = new HashSet<>(16);
                viewMemberObjs.forEach(obj -> {
                    // Splitting and merging gives every ancestor number across views; for example,
                    // "A!A01!A0101" adds A, A01 and A0101.
                    allParentMember.addAll(Arrays.asList(obj.getString("longnumber").split("!")));
                });
                if (notEmpty(allParentMember)) {
                    Long dimensionId = getDimensionId();
                    qb = new QFBuilder("dimension", "=", dimensionId);
                    qb.add("number", "in", allParentMember);
                    // Numbers are turned back into ids within the form's selected dimension, so
                    // the result order follows the query, not the path.
                    DynamicObjectCollection pMemberObjs = QueryServiceHelper.query(SysDimensionEnum.getMemberTreemodelByNumber(dimensionNum), "id", qb.toArrays());
                    pMemberObjs.forEach(obj -> parentIds.add(obj.getLong("id")));
                }
            }
        } else {
            // Walks up the cached parent chain starting with the member itself; for example, 30
            // with parent 20 and grandparent 10 gives [30, 20, 10]. It stops at an empty parent id
            // or a member missing from the view.
            while (notEmpty(memberId)) {
                Member member = modelCacheHelper.getMember(dimensionNum, viewId, memberId);
                if (member != null) {
                    parentIds.add(member.getId());
                    memberId = member.getParentId();
                } else {
                    memberId = null;
                }
            }
        }
        return parentIds;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Passing null makes initEntry read the newly clicked node from the tree state.
        this.initEntry(null);
    }

    private TreeView getTreeView() {
        return this.getControl(treeViewKey);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        // Empty input only shows a tip and leaves the cached results unchanged.
        if (isEmpty(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入要搜索的内容", "MultiDimMemberF7Plugin_9", "epm-eb-formplugin"));
            return;
        }

        String dimensionNumber = getDimensionNumber();
        Long dimViewId = getDimViewId();
        TreeSearchInfo searchInfo = new TreeSearchInfo();
        //业务模型维度视图为空返回
        if (!notEmpty(dimensionNumber) || (needDimView() && !notEmpty(dimViewId))) {
            this.getOrCacheTreeSearchInfo(searchInfo);
            //处理替换高亮状态
            handleSearch(searchInfo, SearchType.ENT);
            return;
        }
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Member rootMember = modelCacheHelper.getRootMember(dimensionNumber, dimViewId);
        if (rootMember != null) {
            List<String> nodeIds = new ArrayList<>(16);
            // Matching is a case-sensitive substring test on the member's number or name.
            if (rootMember.getNumber().contains(text) || rootMember.getName().contains(text)) {
                nodeIds.add(rootMember.getId().toString());
            }
            if (rootMember.getChildrenNotWithCosmic() != null) {
                Set<Long> dataSetIds = null;
                // The same Account dataset filter as initLeftTree, so hits only point at nodes the
                // tree actually shows.
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber) && ModelServiceHelper.isBGMDModel(getModelId())) {
                    dataSetIds = new HashSet<>(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(this.getBizModelId()));
                }
                for (Member child : rootMember.getChildrenNotWithCosmic()) {
                    //只有科目维度进行取数主体过滤
                    if(dataSetIds != null && !dataSetIds.contains(child.getDatasetId())) {
                        continue;
                    }
                    // Walks the kept child's subtree and collects every matching member id as a
                    // string, the same form as the tree node ids.
                    child.iterate(member -> {
                        if (member.getNumber().contains(text) || member.getName().contains(text)) {
                            nodeIds.add(member.getId().toString());
                        }
                    });
                }
            }
            // When the root member is missing, the node ids are never set and the search behaves
            // as having no hits.
            searchInfo.setNodeIds(nodeIds);
        }
        // Results are cached before jumping to the first hit, so the up/down buttons continue from
        // this search.
        this.getOrCacheTreeSearchInfo(searchInfo);
        //处理替换高亮状态
        handleSearch(searchInfo, SearchType.ENT);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("permway".equals(fieldName)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // The row index identifies the clicked grid row, whose source id and permission way
            // are passed to the setting form.
            this.openPermSettingForm(rowIndex);
        }
    }

    /**
     * 打开目标权限设置界面
     * @param rowIndex 分录行号
     */
    private void openPermSettingForm(int rowIndex) {
        DynamicObject row = this.getModel().getEntryRowEntity(entryEntityKey, rowIndex);
        // For group rows this holds the group id, so the setting form opens on the group that
        // actually holds the grant.
        String sourceUserId = row.getString("sourceid");
        String dimShortNumStr = row.getString("permwaynum");
        //多维度需要转成长维度拼接后的字符串
        if (dimShortNumStr.startsWith("!")) {
            List<String> dimNumsByShortStr = DimMembPermUtil.getDimNumsByShortStr(dimShortNumStr, this.getIModelCacheHelper());
            dimShortNumStr = String.join(",", dimNumsByShortStr);
        }

        Long modelId = getModelId();
        Long bizModelId = getBizModelId();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_dimmembdataperm");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // All params are sent as strings; an unset business model is sent as "0" because
        // getBizModelId never returns null.
        formShowParameter.setCustomParam("modelId", modelId + "");
        formShowParameter.setCustomParam("bizModelId", bizModelId + "");
        formShowParameter.setCustomParam("userId", sourceUserId);
        formShowParameter.setCustomParam("dimNumStr", dimShortNumStr);
        // Opens in a new main tab, so the current form with its tree and grid stays open.
        this.getView().showForm(formShowParameter);
    }
}
