/*
 * Form plugin for the member list of a dimension on a main/sub model page. For a main model, it
 * replaces the dimension tree with a custom tree of view groups, directories and views. It loads
 * the member tree grid for the focused view and preselects rows from the scheme, default and user
 * selections that MainSubModelHelper keeps. Methods share state through page cache keys such as
 * "currentNodeKey" (the focused view), "entryRow" (the last clicked grid row), "SEARCHED_ROW",
 * "expandAll", "isEntryRow" and "ClickRowIndex". afterCreateNewData caches the default selections
 * before afterBindData builds the trees and selects rows. Custom tree clicks, grid clicks and
 * toolbar items then recompute the selection.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.formplugin.customtree.CustomTreeBuilder;
import kd.epm.eb.formplugin.customtree.CustomTreeEvent;
import kd.epm.eb.formplugin.customtree.model.Node;
import kd.epm.eb.formplugin.customtree.model.NodeTag;
import kd.epm.eb.formplugin.customtree.model.TreeConfig;
import kd.epm.eb.formplugin.customtree.model.TreeModel;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelHelper;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Registers itself as the cell click listener of the member grid, so that single and double clicks
 * drive the row selection.
 */
public class MainSubModelDimension extends DimensionManagerList implements CellClickListener {
    /**
     * Keys of the previous and next member controls and the member search box. click and doSearch
     * handle all three by reselecting the searched row.
     */
    private static final String MEMBER_PREVIOUS = "upmember";
    private static final String MEMBER_DOWN = "downmember";
    private static final String SEARCH_MEMBER = "searchmember";
    /**
     * Page cache key written by cacheSearchedRow and read back in reSels under the same literal
     * string.
     */
    private static final String SEARCHED_ROW = "SEARCHED_ROW";


    @Override
    public void registerListener(EventObject e) {
        // The base listeners are registered first. Adding this plugin afterwards makes cellClick
        // and cellDoubleClick below fire for the member grid.
        super.registerListener(e);
        EntryGrid treeentryentity = this.getControl("treeentryentity");
        treeentryentity.addCellClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        //判断是否是子模型
        MainSubModelService.getInstance().checkSource(this.getView(), "flexpanelap");
        // All setup below runs only for a main model page. For other pages the base binding is
        // left as it is.
        if (MainSubModelService.getInstance().isMainModel(this.getView())) {
            String dimId = (String) this.getView().getFormShowParameter().getCustomParam("dimension");
            // Reads the dimension tree that the base class stored in the page cache as base64 and
            // looks up the node of the dimension passed in the "dimension" custom parameter.
            TreeNode treeNode = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("dimTreeCache"));
            TreeNode node = treeNode.getTreeNode(dimId, 20);
            TreeView dimTree = this.getControl("dimtree");
            dimTree.focusNode(node);
            // Simulates a click on that dimension node so the base class loads its dimension info
            // before the view tree is built from it.
            TreeNodeEvent treeNodeEvent = new TreeNodeEvent(dimTree, node.getParentid(), node.getId());
            this.treeNodeClick(treeNodeEvent);
            MainSubModelService.getInstance().checkSource(this.getView(), getOperateAllKeys());
            this.getView().setVisible(true, "expandall", "collapseall", "includeall", "clearall");
            // The dimension tree is hidden and replaced by the custom view tree. initViewTree also
            // stores the first view as "currentNodeKey".
            this.hideDimTree();
            this.initViewTree();
            String currentNodeKey = this.getPageCache().get("currentNodeKey");
            // Members are loaded only when initViewTree found a view leaf. If no view exists, the
            // grid stays empty and treeSelectRow returns early.
            if (StringUtils.isNotEmpty(currentNodeKey)) {
                initMemberTreeV2(currentNodeKey,null);
            }

            this.treeSelectRow();
        }
    }

    @Override
    protected void initMemberTree() {
        super.initMemberTree();
        // The sync date and status columns are shown only when the "isSync" custom parameter is
        // Boolean true.
        this.getView().setVisible(isSubModelSync(), new String[]{"syncdate", "syncstatus"});
    }

    /**
     * Builds the custom view tree from the base view tree. The root holds groups. A group child of
     * type "2" becomes a directory holding leaf views, and any other child becomes a leaf directly
     * under the group. The default focus is the first leaf directly under a group, so views inside
     * directories never become the default. With no such leaf, null is cached as "currentNodeKey".
     */
    @Override
    protected void initViewTree(BaseDimensionManager.EnumTime clickTime) {
        this.dimInfo = this.getDimManagerInfo();
        TreeNode root = this.getViewTreeRootV2(this.dimInfo);
        // Caches the view tree root as base64 under "viewTreeCache" before building nodes,
        // alongside the dimension manager info.
        this.getPageCache().put("viewTreeCache", SerializationUtils.serializeToBase64(root));
        this.cacheDimManagerInfo();
        TreeConfig treeConfig = new TreeConfig();
        treeConfig.setDefaultExpandAll(true);
        List<TreeNode> rootChildren = root.getChildren();

        NodeTag rootTag = CustomTreeBuilder.createRootNodeTag();
        NodeTag groupTag = CustomTreeBuilder.createGroupNodeTag();
        // Directory nodes reuse the group tag style but are passed to the tag map in their own
        // slot.
        NodeTag dirTag = CustomTreeBuilder.createGroupNodeTag();
        NodeTag viewTag = CustomTreeBuilder.createLeafNodeTag();
        treeConfig.setTag(CustomTreeBuilder.buildDefaultTagMap(rootTag, groupTag, viewTag, dirTag));

        String currentNodeKey = null;
        // The root gets parent id "0". Only its children are sent as tree data at the end, so the
        // root itself is not displayed.
        Node rootNode = CustomTreeBuilder.createRootNode(root.getId(), "0", root.getText());
        for (TreeNode group : rootChildren) {
            List<TreeNode> groupChildren = group.getChildren();
            boolean hasChild = CollectionUtils.isNotEmpty(groupChildren);
            // The last argument is true when the group has no children.
            Node groupNode = CustomTreeBuilder.createGroupNode(group.getId(), rootNode.getId(), group.getText(), !hasChild);
            rootNode.addChild(groupNode);
            if (hasChild) {
                for (TreeNode dir : groupChildren) {
                    if ("2".equals(dir.getType())) {
                        List<TreeNode> dirChildren = dir.getChildren();
                        boolean dirHasChild = CollectionUtils.isNotEmpty(dirChildren);
                        Node dirNode = CustomTreeBuilder.createDirNode(dir.getId(), groupNode.getId(), dir.getText(), !dirHasChild);
                        groupNode.addChild(dirNode);

                        if (dirHasChild) {
                            for (TreeNode view : dirChildren) {
                                Node viewNode = CustomTreeBuilder.createLeafNode(view.getId(), dir.getId(), view.getText());
                                dirNode.addChild(viewNode);
                            }
                        }
                    } else {
                        Node viewNode = CustomTreeBuilder.createLeafNode(dir.getId(), groupNode.getId(), dir.getText());
                        // Only the first direct leaf is kept. For example, with groups A{dir
                        // D{v1}, v2} and B{v3}, the focus is v2.
                        if(currentNodeKey==null) {
                            currentNodeKey = viewNode.getId();
                        }
                        groupNode.addChild(viewNode);
                    }
                }
            }
        }
        treeConfig.setCurrentNodeKey(currentNodeKey);
        getPageCache().put("currentNodeKey",currentNodeKey);
        TreeModel treeModel = new TreeModel();
        treeModel.setData(rootNode.getChildren());
        treeModel.setConfig(treeConfig);
        // Pushes the whole tree model to the client-side custom tree control in one rebuild event.
        CustomTreeEvent.getInstance().sendRebuild(this.getView(), treeModel);
        // Shows the member grid and its button panel and hides the bill list, which customEvent
        // also does on each view click.
        this.getView().setVisible(true,"treeentryentity","buttonpanel");
        this.getView().setVisible(false,"billlistap");
    }


    /**
     * Limits view groups to those linked to the business models in the "bizmodel" custom
     * parameter. For each business model, the group id is looked up by dimension number, and that
     * group plus its direct child groups (parent = group id) are OR-ed in. An empty list leaves
     * only the dimension and model filter. Results are ordered by creation date, oldest first.
     */
    @Override
    protected DynamicObjectCollection queryAllViewGroup(long modelId, long dimensionId) {
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        List<Long> bizmodel = (List<Long>) this.getView().getFormShowParameter().getCustomParam("bizmodel");
        QFilter qFilter = new QFilter("dimension", "=", dimensionId).and("model", "=", modelId);
        Dimension dimension = orCreate.getDimension(Long.valueOf(dimensionId));

        QFilter filter = null;
        for (Long aLong : bizmodel) {
            Map<String, Long> viewGroupsByBusModel = orCreate.getViewGroupsByBusModel(aLong);
            Long groupId = viewGroupsByBusModel.get(dimension.getNumber());
            if (filter == null) {
                filter = new QFilter("id", "=", groupId).or(new QFilter("parent", "=", groupId));
            } else {
                filter.or(new QFilter("id", "=", groupId).or(new QFilter("parent", "=", groupId)));
            }
        }
        if (filter != null) {
            qFilter.and(filter);
        }

        return QueryServiceHelper.query("eb_dimensionview_group", "id,number,name,parent,type,createdate", qFilter.toArray(), "createdate asc");
    }

    /**
     * In sync mode with a sub model number, members are rendered through
     * BgmdMainSubModelSyncService with the current view id, dimension number, entity, fields and
     * member order. The view id is 0 and the dimension number is null when there is no dimension
     * manager info. Otherwise the members are returned unchanged.
     */
    @Override
    protected DynamicObject[] reGetMember(DynamicObject[] members, String selectFields) {
        String subModelNumber = getSubModelNumber();
        if (this.isSubModelSync() && StringUtils.isNotEmpty(subModelNumber)) {
            DimManagerInfo dimManagerInfo = getDimManagerInfo();
            Long viewId = 0L;
            String dimensionNum = null;
            if (dimManagerInfo != null) {
                viewId = dimManagerInfo.getViewId();
                DimensionInfo dimension = dimManagerInfo.getDimension();
                dimensionNum = dimension.getNumber();
            }
            return new BgmdMainSubModelSyncService().renderDimMemberSyncList(subModelNumber, members, viewId, dimensionNum, this.getEntityNumber(this.dimInfo), selectFields, this.getMemberTreeOrderBy());
        } else {
            return members;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The row index is remembered so that getSelectRows returns the clicked row while the base
        // handler runs. The value is cleared afterwards.
        this.putCache("ClickRowIndex",evt.getRowIndex());
        // finally removes the cached row even when the base handler throws, so later getSelectRows
        // calls fall back to the real grid selection.
        try {
            super.hyperLinkClick(evt);
        } finally {
            this.getPageCache().remove("ClickRowIndex");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt){
        // After a child form closes, the members of the focused view are reloaded and the
        // selection is re-applied, since the grid may have changed.
        super.closedCallBack(evt);
        String currentNodeKey = getPageCache().get("currentNodeKey");
        this.initMemberTreeV2(currentNodeKey,null);
        this.treeSelectRow();
    }

    /**
     * Returns "" when the parameter is absent, so reGetMember's non-empty check skips sync
     * rendering.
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
     * Only a real Boolean counts. A string "true" or a missing value yields false.
     */
    private boolean isSubModelSync() {
        Object isSync = this.getView().getFormShowParameter().getCustomParam("isSync");
        if (isSync instanceof Boolean) {
            return (Boolean) isSync;
        } else {
            return false;
        }
    }

    /**
     * Creates a fresh helper on every call, so nothing is held on this plugin between calls.
     */
    private MainSubModelHelper getMainSubModelHelper() {
        return new MainSubModelHelper();
    }

    /**
     * Selects the grid rows for the focused view node. The ids are the union of three parts: the
     * all-selected ids stored for that node, the root member of the view, and the view relation
     * ids from the helper. Rows are found by seq, which is 1-based, so seq 3 becomes row 2. Only
     * the first two parts are recorded as "userSelect", not the view relation ids.
     */
    public void treeSelectRow() {
        String leftFocusNodeId = this.getPageCache().get("currentNodeKey");
        if (StringUtils.isEmpty(leftFocusNodeId)) {
            return;
        }
        // The dimension number comes from the "dimension" parameter first, then from the dimension
        // manager info. If neither is available, nothing is selected.
        String dimNumber = getDimensionNumber();
        if (StringUtils.isEmpty(dimNumber)) {
            DimManagerInfo dimManagerInfo = getDimManagerInfo();
            if (dimManagerInfo != null) {
                DimensionInfo dimension = dimManagerInfo.getDimension();
                dimNumber = dimension.getNumber();
            }
        }
        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }
        Set<Long> leftNodeSelectIds = new HashSet<>(16);
        Map<String, Set<Long>> allSelectedIdMap = this.getMainSubModelHelper().getAllSelectedIdMap(getView(), dimNumber);
        if (allSelectedIdMap != null) {
            Set<Long> longs = allSelectedIdMap.get(leftFocusNodeId);
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(longs)) {
                leftNodeSelectIds.addAll(longs);
            }
        }
        // "currentNodeKey" is a view id here. The root lookup throws when the view or its root
        // member is missing.
        leftNodeSelectIds.add(getLeftTreeFocusRightRootId(IDUtils.toLong(leftFocusNodeId)));
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        TreeEntryGrid treeentryentity = this.getControl("treeentryentity");
        Set<Long> viewRelationIds = new HashSet<>(16);
        Map<String, Set<Long>> viewRelationSelectIdMap = this.getMainSubModelHelper().getViewRelationSelectIdMap(getView(), dimNumber, allSelectedIdMap);
        if (viewRelationSelectIdMap != null) {
            Set<Long> longs = viewRelationSelectIdMap.get(leftFocusNodeId);
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(longs)) {
                viewRelationIds.addAll(longs);
            }
        }
        // Only rows already loaded into the grid can be selected. Ids of unloaded members are kept
        // for the cache but produce no row index.
        int[] selectIndexList = entity.stream().filter(d -> {
            return leftNodeSelectIds.contains(d.getLong("id")) || viewRelationIds.contains(d.getLong("id"));
        }).mapToInt(d -> {
            return d.getInt("seq") - 1;
        }).toArray();
        this.getMainSubModelHelper().setTreeEntitySelect(selectIndexList, 0, treeentryentity, this.getView(), leftFocusNodeId, dimNumber, this.getModel(), entity);
        this.getMainSubModelHelper().addSelectedIdsCache(this.getView(), dimNumber, leftFocusNodeId, "userSelect", leftNodeSelectIds);
    }

    /**
     * Finds the root member of a view. A view with source "1" uses the dimension number as its
     * root number. Any other view uses dimension number + "_" + view number, so dimension "Entity"
     * with view "V01" gives "Entity_V01". Throws a KDBizException when the view or the root row is
     * missing.
     */
    private Long getLeftTreeFocusRightRootId(Long viewId) {
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        Dimension dimension = orCreate.getDimension(this.getDimensionNumber());
        View view = dimension.getView(viewId);
        if (view == null) {
            throw new KDBizException(ResManager.loadKDString("视图信息异常，请检查此体系是否正确创建。", "", "epm-eb-formplugin"));
        }
        String source = view.getSource();
        String viewNumber = view.getNumber();
        String rootNumber;
        if ("1".equals(source)) {
            rootNumber = dimension.getNumber();
        } else {
            rootNumber = dimension.getNumber() + "_" + viewNumber;
        }
        QFilter qFilter = new QFilter("view", "=", view.getId()).and("number", "=", rootNumber);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_viewmember", "id", qFilter.toArray());
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("没有根成员，请检查此体系是否正确创建。", "MainSubModelDimension_5", "epm-eb-formplugin"));
        }
        return dynamicObject.getLong("id");
    }


    /**
     * Expands a set of selected ids into a map with three kinds of keys. "0" holds the ids that
     * are not view members, plus the underlying member ids. Each view id (as a string) holds its
     * view-member ids plus its root member. The key `number` holds the union of all. For example,
     * selecting view member 101 (view 7, member 5), where view 8 also has member 202 for member 5,
     * gives "0"={5}, "7"={101, root7}, "8"={202, root8}.
     */
    private Map<String, Set<Long>> getSelectMap(Set<Long> selectDataId, String number) {
        QFBuilder qfBuilder = new QFBuilder("id", "in", selectDataId);
        qfBuilder.add("model", "=", getModelId());
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("eb_viewmember", "id,number,name,view,memberid,dimension", qfBuilder.toArray());
        Set<Long> memberid = new HashSet<>(loadFromCache.size());
        Set<Long> ids = new HashSet<>(loadFromCache.size());
        Map<Long, Set<DynamicObject>> viewCll = new HashMap<>(16);
        Long dimensionId = null;
        loadFromCache.forEach((key, value) -> {
            memberid.add(value.getLong("memberid"));
        });
        for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
            long viewId = entry.getValue().getDynamicObject("view").getLong("id");
            ids.add(entry.getValue().getLong("id"));
            memberid.add(entry.getValue().getLong("memberid"));
            Set<DynamicObject> dynamicObjects = viewCll.computeIfAbsent(viewId, v -> new HashSet<>(16));
            dynamicObjects.add(entry.getValue());
            // The dimension is taken from the first loaded row only, so all selected ids are
            // expected to belong to one dimension.
            if (dimensionId == null) {
                dimensionId = entry.getValue().getLong("dimension.id");
            }
        }
        // Second pass: loads every view member of the same dimension that shares a member id, so
        // each view representing a selected member gets its own entry.
        QFBuilder qfBuilder2 = new QFBuilder();
        qfBuilder2.add("memberid", "in", memberid);
        qfBuilder2.add("model", "=", getModelId());
        qfBuilder2.add("dimension", "in", dimensionId);
        Map<Object, DynamicObject> fromCache = BusinessDataServiceHelper.loadFromCache("eb_viewmember", "id,number,name,view,memberid", qfBuilder2.toArray());
        Set<String> viewNumbers = new HashSet<>(16);
        for (Map.Entry<Object, DynamicObject> entry : fromCache.entrySet()) {
            DynamicObject value = entry.getValue();
            memberid.add(value.getLong("memberid"));
            DynamicObject view = value.getDynamicObject("view");
            Set<DynamicObject> dynamicObjects = viewCll.computeIfAbsent(view.getLong("id"), v -> new HashSet<>(16));
            viewNumbers.add(view.getString("number"));
            dynamicObjects.add(value);
        }

        // Ids not found as view members are assumed to be member ids already and are kept under
        // "0".
        Set<Long> collect = selectDataId.stream().filter(d -> !ids.contains(d)).collect(Collectors.toSet());
        collect.addAll(memberid);

        Set<Long> rootView = new HashSet<>(16);
        Set<Long> allSelect = new HashSet<>(16);
        Map<String, Set<Long>> defSelect = new HashMap<>(16);
        defSelect.put("0", collect);
        allSelect.addAll(collect);
        for (Map.Entry<Long, Set<DynamicObject>> entry : viewCll.entrySet()) {
            Set<Long> id = entry.getValue().stream().map(d -> d.getLong("id"))
                    .collect(Collectors.toSet());
            defSelect.put(String.valueOf(entry.getKey()), id);
            rootView.add(entry.getKey());
            allSelect.addAll(id);
        }

        // Root numbers cover the plain dimension number (views with source "1") and dimension
        // number + "_" + view number for each view seen. A root is added only to a view entry that
        // already exists.
        QFBuilder qfBuilder3 = new QFBuilder("view", "in", rootView);
        Set<String> rootNumbers = new HashSet<>(16);
        rootNumbers.add(number);
        viewNumbers.forEach(viewNumber -> {
            rootNumbers.add(number + "_" + viewNumber);
        });
        qfBuilder3.add("number", "in", rootNumbers);
        qfBuilder3.add("model", "=", getModelId());
        Map<Object, DynamicObject> rootId = BusinessDataServiceHelper.loadFromCache("eb_viewmember", "id,view", qfBuilder3.toArray());
        for (Map.Entry<Object, DynamicObject> entry : rootId.entrySet()) {
            DynamicObject value = entry.getValue();
            DynamicObject view = value.getDynamicObject("view");
            Set<Long> set = defSelect.get(String.valueOf(view.getLong("id")));
            if (set != null) {
                set.add(value.getLong("id"));
                allSelect.add(value.getLong("id"));
            }
        }
        // Written last, so a dimension number equal to "0" or to a view id string would overwrite
        // that entry.
        defSelect.put(number, allSelect);
        return defSelect;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // The base class loads the children first. The default selection is re-applied only for
        // ordinary user expansions.
        super.queryTreeNodeChildren(evt);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        String number = this.getDimManagerInfo().getDimension().getNumber();
        if (isSearchQueryTreeNodeChildren) {
            //搜索过程中的展开不设置默认选中
            return;
        }
        // expandAll sets this key while it expands many nodes, so that each expansion does not
        // re-run selection. expandAll applies the selection once at the end instead.
        String expandAll = getPageCache().get("expandAll");
        if (StringUtils.isEmpty(expandAll)) {
            new MainSubModelHelper().setDefaultSelectedData(false, evt.getRowKey(), getView(), treeEntryGrid, treeView, getModel(), entity, number);
        }
    }

    /**
     * Left empty, so nothing runs here after a single node expand refresh.
     */
    @Override
    protected void afterRefreshMemberExpandOne(TreeEntryGrid treeEntry, int focusRowIndex) {
    }

    /**
     * Set by beforeSearchMemberExpandNode and cleared in afterSearchMember. While true,
     * queryTreeNodeChildren skips the default selection.
     */
    private boolean isSearchQueryTreeNodeChildren;

    @Override
    protected void beforeSearchMemberExpandNode() {
        super.beforeSearchMemberExpandNode();
        isSearchQueryTreeNodeChildren = true;
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        String number = this.getDimManagerInfo().getDimension().getNumber();
        // Highlights the row and records it as "entryRow" before applying the selection, which the
        // toolbar actions read later.
        setRowBackcolor(evt.getRow());
        String isEntryRowStr = this.getPageCache().get("isEntryRow");
        boolean isEntryRow = true;
        // Any non-empty "isEntryRow" value, including the "false" that reSels stores, turns the
        // flag off.
        if (!StringUtils.isEmpty(isEntryRowStr)) {
            isEntryRow = false;
        }
        new MainSubModelHelper().setDefaultSelectedData(isEntryRow, evt.getRow(), getView(), treeEntryGrid, treeView, getModel(), entity, number);
    }

    /**
     * The selection is read before updateView refreshes the grid and is restored afterwards,
     * because the refresh would otherwise drop it. The focus is passed as -1 when restoring. The
     * clicked row is then painted green and stored as "entryRow".
     */
    private void setRowBackcolor(int row){
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        this.getView().updateView("treeentryentity");
        treeEntryGrid.selectRows(selectRows, -1);
        treeEntryGrid.setRowBackcolor("#e5ffe5",new int[]{row});
        this.getPageCache().put("entryRow",String.valueOf(row));
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        String number = this.getDimManagerInfo().getDimension().getNumber();
        String fieldKey = evt.getFieldKey();
        // A double click on the number column re-applies the selection without a row. Any other
        // column applies it for the clicked row with the entry-row flag set.
        if (fieldKey.compareTo("number") == 0) {
            new MainSubModelHelper().setDefaultSelectedData(false, null, getView(), treeEntryGrid, treeView, getModel(), entity, number);
            return;
        }
        new MainSubModelHelper().setDefaultSelectedData(true, evt.getRow(), getView(), treeEntryGrid, treeView, getModel(), entity, number);
    }

    @Override
    protected void afterSearchMember(List<Long> searchResult, Long focusId, TreeEntryGrid treeEntryGrid, int row) {
        super.afterSearchMember(searchResult, focusId, treeEntryGrid, row);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        String number = this.getDimManagerInfo().getDimension().getNumber();
        // Applies the selection for the found row before clearing the search flag, so expansions
        // made during the search never trigger it.
        new MainSubModelHelper().setDefaultSelectedData(false, row, getView(), treeEntryGrid, treeView, getModel(), entity, number);
        isSearchQueryTreeNodeChildren = false;
    }



    /**
     * The empty array only fixes the element type for toArray. The resulting order follows the
     * set's iteration order.
     */
    private int[] getInts(Set<Integer> set) {
        Integer[] arr = new Integer[]{};
        Integer[] integers = set.toArray(arr);
        return ArrayUtils.toPrimitive(integers);
    }

    /**
     * The map is stored as base64 under "select". getSelect returns a new empty map when nothing
     * is cached, and changes to it persist only through putSelect.
     */
    private void putSelect(Map<String, Set<Long>> select) {
        this.getPageCache().put("select", SerializationUtils.serializeToBase64(select));
    }

    private Map<String, Set<Long>> getSelect() {
        String data = this.getPageCache().get("select");
        Map<String, Set<Long>> select;
        if (StringUtils.isNotEmpty(data)) {
            select = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(data);
        } else {
            select = new HashMap<>(16);
        }
        return select;
    }

    @Override
    protected void viewTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {
        super.viewTreeNodeClick(evt, dimInfo, focusNode);
        // Records the clicked view id so other steps can read it from the page cache.
        this.getPageCache().put("treeNodeClick", String.valueOf(dimInfo.getView().getId()));
    }

    @Override
    protected void setBtnVisible(DimManagerInfo dimInfo) {
        super.setBtnVisible(dimInfo);
        // All operate buttons are hidden after the base class sets their visibility, so the base
        // class's choice never shows them here.
        this.getView().setVisible(Boolean.FALSE, this.getOperateAllKeys());
    }

    /**
     * Returns an empty map when "temporary" is absent. The deserialized map is a copy and is not
     * written back.
     */
    private Map<String, Set<Long>> getTemporary() {
        String temporary = this.getPageCache().get("temporary");
        if (StringUtils.isNotEmpty(temporary)) {
            return (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(temporary);
        } else {
            return new HashMap<>(16);
        }
    }


    /**
     * Same pattern for the "oneByOne" id mapping.
     */
    private Map<Long, Long> getOneByOne() {
        String oneByOne = this.getPageCache().get("oneByOne");
        if (StringUtils.isNotEmpty(oneByOne)) {
            return (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(oneByOne);
        } else {
            return new HashMap<>(16);
        }
    }


    /**
     * Prefers the cached "dimViewId". Otherwise the "dimension" parameter is parsed with
     * Long.parseLong, which throws NumberFormatException for non-numeric text.
     */
    private Long getDimensionView() {
        String dimViewId = this.getPageCache().get("dimViewId");
        if (StringUtils.isNotEmpty(dimViewId)) {
            return IDUtils.toLong(dimViewId);
        }
        long dimension = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("dimension"));
        return MainSubModelService.getInstance().queryDimViewId(dimension, this.getModelId());
    }

    /**
     * Unboxes the "isBas" parameter directly, so it must be present and Boolean.
     */
    private boolean isBas() {
        return (Boolean) this.getView().getFormShowParameter().getCustomParam("isBas");
    }


    @Override
    public void click(EventObject evt) {
        // After the base class moves between search hits, the searched row is reselected and
        // highlighted.
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case MEMBER_DOWN:
            case MEMBER_PREVIOUS:
                reSels();
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "expandall":
                expandAll();
                break;
            case "collapseall":
                collapseAll();
                break;
            case "includeall":
                includeAll();
                break;
            case "clearall":
                clearAll();
                break;
        }
    }

    /**
     * Removes the clicked row and every descendant from the selection. The ids are passed to the
     * helper only through the "clearSelectAll" cache entry, which is set just before
     * setDefaultSelectedData and removed right after. The entry must not remain, or later
     * selections would keep clearing these ids.
     */
    private void clearAll() {
        String entryRow = this.getPageCache().get("entryRow");
        // Requires a prior row click. An "entryRow" of -1 means no row and ends silently.
        if (StringUtils.isEmpty(entryRow)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先点击一行数据，再进行操作。", "MainSubModelDimension_4", "epm-eb-formplugin"));
            return;
        }
        TreeEntryGrid treeentryentity = this.getControl("treeentryentity");
        int focusRow = Integer.parseInt(entryRow);
        if (focusRow == -1) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObject dynamicObject = (DynamicObject) entryEntity.get(focusRow);
        long focusId = dynamicObject.getLong("id");
        Map<Long, List<DynamicObject>> parentKeyMap = this.getParentKeyMap();
        // Descendants come from all searched members, so they include children not yet loaded into
        // the grid.
        Set<Long> children = findChildren(parentKeyMap, focusId, true);

        // In sync mode, the top row also pulls in every grid row whose sync status is "2".
        if (isSubModelSync() && focusRow == 0) {
            for (DynamicObject object : entryEntity) {
                String syncstatus = object.getString("syncstatus");
                if (StringUtils.equals("2", syncstatus)) {
                    long id = object.getLong("id");
                    children.add(id);
                }
            }
        }
        DynamicObject focusDynamic = (DynamicObject) entryEntity.get(focusRow);
        if (focusDynamic != null) {
            children.add(focusDynamic.getLong("id"));
        }

        String dimNumber = this.getDimManagerInfo().getDimension().getNumber();
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");

        this.getView().getPageCache().put("clearSelectAll", SerializationUtils.serializeToBase64(children));
        new MainSubModelHelper().setDefaultSelectedData(true, focusRow, getView(), treeentryentity, treeView, getModel(), entryEntity, dimNumber);
        this.getView().getPageCache().remove("clearSelectAll");

    }

    /**
     * Selects the clicked row and all its descendants that have grid rows, keeping rows already
     * selected. It then records two sets: the ids of the row and its descendants as "userSelect",
     * and the ids of every selected grid row as "currentTreeSelect". A missing focused view node
     * throws only after the grid selection has changed.
     */
    private void includeAll() {
        String entryRow = this.getPageCache().get("entryRow");
        if (StringUtils.isEmpty(entryRow)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先点击一行数据，再进行操作。", "MainSubModelDimension_4", "epm-eb-formplugin"));
            return;
        }
        TreeEntryGrid treeentryentity = this.getControl("treeentryentity");
        int focusRow = Integer.parseInt(entryRow);
        if (focusRow == -1) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObject dynamicObject = (DynamicObject) entryEntity.get(focusRow);
        long focusId = dynamicObject.getLong("id");
        Map<Long, List<DynamicObject>> parentKeyMap = this.getParentKeyMap();
        Set<Long> children = this.findChildren(parentKeyMap, focusId, true);

        if (isSubModelSync() && focusRow == 0) {
            for (DynamicObject object : entryEntity) {
                String syncstatus = object.getString("syncstatus");
                if (StringUtils.equals("2", syncstatus)) {
                    long id = object.getLong("id");
                    children.add(id);
                }
            }
        }

        // 缓存当前模型下的直接勾选的id
        Set<Long> cacheCurrentSelectIds = new HashSet<>(16);
        children.add(focusId);
        if (children.size() > 0) {
            Set<Integer> allIndexById = getAllIndexById(children);
            Set<Integer> needSelectIds = new HashSet<>(16);
            needSelectIds.addAll(allIndexById);
            int[] selectRows = treeentryentity.getSelectRows();
            for (int selectRow : selectRows) {
                needSelectIds.add(selectRow);
            }

            // Descendants without a grid row give index -1, which is dropped because it is not a
            // real row.
            needSelectIds.remove(-1);
            needSelectIds.add(focusRow);
            DynamicObject focusDynamic = (DynamicObject) entryEntity.get(focusRow);
            if (focusDynamic != null) {
                children.add(focusDynamic.getLong("id"));
            }
            // The clicked row becomes the focus row of the new selection.
            treeentryentity.selectRows(needSelectIds.stream().mapToInt(Integer::intValue).toArray(), focusRow);

        }
        String dimNumber = this.getDimManagerInfo().getDimension().getNumber();
        String leftTreeFocusId = this.getPageCache().get("currentNodeKey");
        if (StringUtils.isEmpty(leftTreeFocusId)) {
            throw new KDBizException(ResManager.loadKDString("请先选中左树节点。", "MainSubModelDimension_8", "epm-eb-formplugin"));
        }

        this.getMainSubModelHelper().addSelectedIdsCache(this.getView(), dimNumber, leftTreeFocusId, "userSelect", children);
        // The selection is read back from the grid after selectRows, so "currentTreeSelect" also
        // includes rows that were selected earlier.
        int[] selectRows = treeentryentity.getSelectRows();
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject1 = (DynamicObject) entryEntity.get(selectRow);
            if (dynamicObject1 != null) {
                cacheCurrentSelectIds.add(dynamicObject1.getLong("id"));
            }
        }
        this.getMainSubModelHelper().addSelectedIdsCache(this.getView(), dimNumber, leftTreeFocusId, "currentTreeSelect", cacheCurrentSelectIds);
    }

    /**
     * Collapses the clicked row and every loaded descendant row. With no descendants, nothing
     * collapses.
     */
    private void collapseAll() {
        String entryRow = this.getPageCache().get("entryRow");
        if (StringUtils.isEmpty(entryRow)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先点击一行数据，再进行操作。", "MainSubModelDimension_4", "epm-eb-formplugin"));
            return;
        }
        TreeEntryGrid treeentryentity = this.getControl("treeentryentity");
        int focusRow = Integer.parseInt(entryRow);
        if (focusRow == -1) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObject dynamicObject = (DynamicObject) entryEntity.get(focusRow);
        long focusId = dynamicObject.getLong("id");
        Map<Long, List<DynamicObject>> parentKeyMap = this.getParentKeyMap();
        Set<Long> children = this.findChildren(parentKeyMap, focusId, true);
        if (children.size() > 0) {
            Set<Integer> allIndexById = getAllIndexById(children);
            allIndexById.add(focusRow);
            treeentryentity.collapseOne(allIndexById.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * Groups all searched members by parent id and sorts each child list by the member sequence
     * comparator. Top-level members sit under parent 0, which expandAll uses to find the root.
     */
    private Map<Long, List<DynamicObject>> getParentKeyMap() {
        DynamicObjectCollection members = this.getAllSearchMember();
        Map<Long, List<DynamicObject>> parentKeyMap = members.stream().collect(Collectors.groupingBy(m -> m.getLong("parent")));
        for (Map.Entry<Long, List<DynamicObject>> entry : parentKeyMap.entrySet()) {
            entry.getValue().sort(TreeEntryEntityUtils.getMembDseqComparator());
        }
        return parentKeyMap;
    }

    /**
     * With all=false, only direct children are returned. With true, all descendants are returned.
     * For 1→{2,3} and 2→{4}, the results are {2,3} and {2,3,4}.
     */
    private Set<Long> findChildren(Map<Long, List<DynamicObject>> parentKeyMap, Long focusId, boolean all) {
        Set<Long> children = new HashSet<>(16);
        doFindChildren(parentKeyMap, focusId, children, all);
        return children;
    }

    /**
     * Returns a set, so ids mapping to the same row, such as -1 for ids with no row, merge into
     * one entry.
     */
    private Set<Integer> getAllIndexById(Set<Long> children) {
        Set<Integer> index = new HashSet<>(children.size());
        for (Long child : children) {
            int entryEntityRow = getEntryEntityRow(child);
            index.add(entryEntityRow);
        }
        return index;
    }

    private void doFindChildren(Map<Long, List<DynamicObject>> parentKeyMap, Long id, Set<Long> children, boolean all) {
        List<DynamicObject> dynamicObjects = parentKeyMap.get(id);
        if (dynamicObjects == null) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            long childId = dynamicObject.getLong("id");
            children.add(childId);
            if (all && parentKeyMap.containsKey(childId)) {
                doFindChildren(parentKeyMap, childId, children, true);
            }
        }
    }

    /**
     * Expands every descendant of the clicked row. The number of descendants not yet in the grid
     * is the total minus those with a row. For example, 6000 descendants with 500 loaded gives
     * 5500, which is at least 5000 and throws. Above 1000, it is only logged.
     */
    private void expandAll() {
        String entryRow = this.getPageCache().get("entryRow");
        if (StringUtils.isEmpty(entryRow)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先点击一行数据，再进行操作。", "MainSubModelDimension_4", "epm-eb-formplugin"));
            return;
        }
        TreeEntryGrid treeentryentity = this.getControl("treeentryentity");
        int focusRow = Integer.parseInt(entryRow);
        if (focusRow == -1) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObject dynamicObject = (DynamicObject) entryEntity.get(focusRow);
        long focusId = dynamicObject.getLong("id");
        Map<Long, List<DynamicObject>> parentKeyMap = this.getParentKeyMap();
        Set<Long> allChildren = findChildren(parentKeyMap, focusId, true);
        //展开的所有数据，包括当前已加载出来的
        Set<Integer> allIndexById = getAllIndexById(allChildren);
        //需要展开的id
        Set<Long> needExpandId = new HashSet<>(16);
        allIndexById.remove(-1);
        if (allChildren.size() - allIndexById.size() >= 5000) {
            throw new KDBizException(ResManager.loadKDString("展开超过5000条数据，可能会影响性能。建议逐层展开。", "MainSubModelDimension_3", "epm-eb-formplugin"));
        }
        if (allChildren.size() - allIndexById.size() > 1000) {
            log.info("当前维度" + this.dimInfo.getDimension().getNumber() + "所选节点展开所有下级需要展开：" + (allChildren.size() - allIndexById.size()) + " 行");
        }
        // The "expandAll" flag stops queryTreeNodeChildren from re-applying the selection for
        // every node. It is cleared right after the grid refresh.
        this.getPageCache().put("expandAll", "true");
        doExpandAll(parentKeyMap, allChildren, focusRow, focusId, needExpandId);
        this.getView().updateView("treeentryentity");
        this.getPageCache().put("expandAll", null);
        // 所有加载的节点，包括自己
        List<Long> parentList = new ArrayList<>(10);
        DynamicObjectCollection members = this.getAllSearchMember();
        Map<Long, DynamicObject> map = new HashMap<>(members.size());
        for (DynamicObject member : members) {
            map.put(member.getLong("id"), member);
        }
        // The first member under parent 0 is taken as the root for the ancestor walk.
        DynamicObject root = parentKeyMap.get(0L).get(0);
        // Collects the focus member's loaded ancestors so their rows are expanded too and the
        // focus stays visible.
        this.findHasLoadParent(map, focusId, parentList, root.getLong("id"));
        needExpandId.addAll(parentList);

        Set<Integer> index = getAllIndexById(needExpandId);
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        String number = this.getDimManagerInfo().getDimension().getNumber();
        // Row indices are sorted ascending. The list is never empty, because doExpandAll always
        // adds the focus id, so the last element is the highest expanded row.
        int[] array = index.stream().sorted().mapToInt(Integer::intValue).toArray();

        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        new MainSubModelHelper().setDefaultSelectedData(false, array[array.length - 1], getView(), treeentryentity, treeView, getModel(), entity, number);


        treeentryentity.expandOne(array);

        // The grid refresh cleared the highlight, so the clicked row is painted again.
        this.setRowBackcolor(focusRow);
    }

    /**
     * Expands the given row, records its id, then recurses into each direct child that has
     * children of its own, using that child's grid row. Leaf children are not expanded.
     */
    private void doExpandAll(Map<Long, List<DynamicObject>> parentKeyMap, Set<Long> allChildren, int focusRow, long focusId, Set<Long> needExpandId) {
        TreeEntryGrid treeentryentity = this.getControl("treeentryentity");
        this.expendOneEvevt(focusRow, treeentryentity);
        needExpandId.add(focusId);
        for (Long child : findChildren(parentKeyMap, focusId, false)) {
            Set<Long> children = findChildren(parentKeyMap, child, false);
            if (children.size() > 0) {
                doExpandAll(parentKeyMap, children, getEntryEntityRow(child), child, needExpandId);
            }
        }
    }

    @Override
    public void doSearch(SearchEnterEvent evt) {
        super.doSearch(evt);
        Search source = (Search) evt.getSource();
        String key = source.getKey();
        // Only the member search box and the previous/next member controls reselect the searched
        // row.
        if (MEMBER_PREVIOUS.equals(key) || MEMBER_DOWN.equals(key) || SEARCH_MEMBER.equals(key)) {
            this.reSels();
        }
    }

    /**
     * Replaces the base handling. The selection is re-applied without a row and with the entry-row
     * flag off.
     */
    @Override
    protected void afterMemberSearchOperate(Integer currentRow) {
        DynamicObjectCollection entity = this.getModel().getEntryEntity("treeentryentity");
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        String number = this.getDimManagerInfo().getDimension().getNumber();
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
        new MainSubModelHelper().setDefaultSelectedData(false, null, getView(), treeEntryGrid, treeView, getModel(), entity, number);
    }

    /**
     * Replays a click on the searched row, or on row 0 if none is cached, with "isEntryRow" set so
     * cellClick passes false. The flag must be removed afterwards, or later real clicks would also
     * pass false.
     */
    private void reSels() {
        this.getPageCache().put("isEntryRow", "false");
        String focusId = this.getPageCache().get("SEARCHED_ROW");
        cellClick(new CellClickEvent(new Object(), focusId == null ? 0 : Integer.parseInt(focusId), "name"));

        // When a searched row exists, the grid selection is kept but focused on that row, which is
        // painted and stored as "entryRow".
        if (StringUtils.isNotEmpty(focusId)) {
            EntryGrid treeEntryGrid = this.getControl("treeentryentity");
            int[] selectRows = treeEntryGrid.getSelectRows();
            treeEntryGrid.selectRows(selectRows, Integer.parseInt(focusId));
            treeEntryGrid.setRowBackcolor("#e5ffe5", new int[]{Integer.parseInt(focusId)});
            this.getPageCache().put("entryRow", focusId);
        }
        this.getPageCache().remove("isEntryRow");
    }


    @Override
    protected void cacheSearchedRow(int searchedRow) {
        this.getPageCache().put(SEARCHED_ROW, String.valueOf(searchedRow));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Default selections are cached before the grid is told to suppress select-all.
        this.cacheDefaultSelectIdData();
        suppressSelectAll();
    }

    private void suppressSelectAll() {
        // Sends suppressSelectAll=true as control metadata for the member grid.
        Map<String, Object> item = new HashMap<>(16);
        item.put("suppressSelectAll", true);
        this.getView().updateControlMetadata("treeentryentity", item);
    }

    private IModelCacheHelper getModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    private String getDimensionNumber() {
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimension");
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(IDUtils.toLong(dimensionId));
        // Falls back to the cached "dimNumber" when the model cache has no dimension for the
        // parameter id.
        if (dimension == null) {
            return this.getPageCache().get("dimNumber");
        }
        return dimension.getNumber();
    }

    /**
     * Fills the helper's selection caches. Scheme selections are loaded once per form id and
     * dimension on the parent page, using the key "<formId>#<dim>#reloadFromScheme". Default
     * selections are loaded on the first entry, or again whenever the "btnClick" parameter equals
     * "btn_down" (case-insensitive). Both are expanded through getSelectMap before being stored.
     */
    private void cacheDefaultSelectIdData() {
        String firstEnter = this.getPageCache().get("firstenter");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object btnClick = customParams.get("btnClick");
        String dimNumber = getDimensionNumber();
        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }

        String formId = getView().getFormShowParameter().getFormId();
        String cacheKey = formId + "#" + dimNumber + "#reloadFromScheme";
        String reloadFromScheme = getView().getParentView().getPageCache().get(cacheKey);
        // The flag is set on the parent page even when no scheme data was found, so the lookup is
        // not retried for this form and dimension.
        if (StringUtils.isEmpty(reloadFromScheme)) {
            String modelEntity = getView().getParentView().getPageCache().get("modelEntity");
            if (StringUtils.isNotEmpty(modelEntity)) {
                MainSubModelPoJo mainSubModelPoJo = (MainSubModelPoJo) SerializationUtils.deSerializeFromBase64(modelEntity);
                Map<String, String> upDimensionMap = mainSubModelPoJo.getUpDimensionMap();
                if (upDimensionMap != null) {
                    String entityFromSchme = upDimensionMap.get(dimNumber);
                    if (StringUtils.isNotEmpty(entityFromSchme)) {
                        // The scheme entry for the dimension is itself a base64 map of id sets.
                        // Each set is expanded and merged by key, so the same view id from several
                        // sets accumulates.
                        Map<String, Set<Long>> memberIdMap = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(entityFromSchme);
                        Map<String, Set<Long>> fromSchemeMapCache = new HashMap<>(16);
                        for (Map.Entry<String, Set<Long>> entry : memberIdMap.entrySet()) {
                            Set<Long> value = entry.getValue();
                            Map<String, Set<Long>> selectMap = getSelectMap(value, dimNumber);
                            for (Map.Entry<String, Set<Long>> stringSetEntry : selectMap.entrySet()) {
                                Set<Long> longs = fromSchemeMapCache.computeIfAbsent(stringSetEntry.getKey(), t -> new HashSet<>(16));
                                longs.addAll(stringSetEntry.getValue());
                            }
                        }
                        this.getMainSubModelHelper().setSelectedIdMap(getView(), "schemeSelect", dimNumber, fromSchemeMapCache);
                    }
                }
            }
            getView().getParentView().getPageCache().put(cacheKey, "true");
        }
        //初始化默认选中数据
        if (StringUtils.isEmpty(firstEnter) || (btnClick != null && ("btn_down").equalsIgnoreCase(btnClick.toString()))) {

            Map<String, Set<Long>> selectMap = new HashMap<>(16);
            Set<Long> selectDataId = new MainSubModelHelper().getDimensionDefaultSelectIds(getView(), dimNumber, selectMap);
            Map<String, Set<Long>> defaultSelectMap = getSelectMap(selectDataId, dimNumber);
            this.getMainSubModelHelper().setSelectedIdMap(getView(), "defaultSelect", dimNumber, defaultSelectMap);
        }
        // Marks the page as entered, so later calls skip the default selection unless "btn_down"
        // triggered them.
        this.getPageCache().put("firstenter", "1");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String eventArgs = e.getEventArgs();
        // Handles node clicks from the custom view tree. The node is read from the "data" field of
        // the JSON arguments.
        if ("nodeClick".equals(name) && StringUtils.isNotEmpty(eventArgs)) {
            Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
            // Group and directory clicks are ignored. Only view leaves change the focused node,
            // reload the members and reselect.
            if (!"group".equals(node.getTag()) && !"dir".equals(node.getTag())) {
                this.getView().setVisible(true,"treeentryentity","buttonpanel");
                this.getView().setVisible(false,"billlistap");
                this.getPageCache().put("currentNodeKey",node.getId());
                this.initMemberTreeV2(node.getId(),null);
                this.treeSelectRow();
            }
        }
    }

    @Override
    protected Long getModelIdAfterCreateNewData(Long modelId) {
        //判断是否是子模型
        MainSubModelService.getInstance().checkSource(this.getView(), "flexpanelap", "flexpanelap1");
        // For a main model, members are loaded from the source model returned by
        // MainSubModelService. Otherwise null is returned.
        if (MainSubModelService.getInstance().isMainModel(this.getView())) {
            return MainSubModelService.getInstance().getSourceModelId(this.getView());
        }
        return null;
    }

    @Override
    protected String getSelectFields(DimManagerInfo dimInfo) {
        // Sync date and status are always added. For entities other than eb_viewmember, ",
        // createtime" is also appended when the field list starts with "createtime".
        String entityNumber = this.getEntityNumber(dimInfo);
        if ("eb_viewmember".equals(entityNumber)) {
            return super.getSelectFields(dimInfo) + " ,syncdate, syncstatus";
        } else {
            String selectFields = super.getSelectFields(dimInfo) + " ,syncdate, syncstatus";
            if (selectFields != null && selectFields.indexOf("createtime") == 0) {
                selectFields = selectFields + ", createtime";
            }
            return selectFields;
        }
    }


    //子模型禁用树选中
    @Override
    protected void selectRows(TreeEntryGrid treeEntry, int rowKey) {
        // On main model pages, the base class's single-row select does nothing, so selection comes
        // only from the explicit selection calls in this plugin and its helper.
        if (!MainSubModelService.getInstance().isMainModel(this.getView())) {
            treeEntry.selectRows(rowKey);
        }
    }

    @Override
    protected int[] getSelectRows() {
        // While hyperLinkClick has cached a row, that row is reported as the only selection.
        // Otherwise the base class's selection is used.
        String row = this.getPageCache().get("ClickRowIndex");
        if (StringUtil.isNotEmpty(row)) {
            return new int[]{Integer.parseInt(row)};
        }
        return super.getSelectRows();
    }
}
