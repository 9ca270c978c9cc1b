/*
 * Moves records of a chosen source entity into a dimension's member tree: a left group tree and a
 * filtered bill list pick the records, and a right tree shows the view's members. Changing the
 * source or org field rebuilds the left tree, points the list at the source's entity and refreshes
 * it. setFilter then narrows the list by the clicked group, the org and the enable flag. Instance
 * fields are reloaded from the page cache in initialize, so the cache keys preSource, source,
 * orgunit, leftClickNodeId and viewId carry state across requests. Moving right checks rights and
 * the add-child pre-check before adding nodes, while moving left either undoes an added node or
 * hands an existing one to the inherited nodeBack.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.dimensionEnums.DefinedImpSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

/**
 * 自定义维度 拖拽
 */
public class UserDefinedSysImport extends DimSysImportBasePlugin implements TreeNodeClickListener, PagerClickListener {
    private static final String billlistap = "billlistap";
    /**
     * Page-cache key for the entity number the bill list should show; pagerClick compares the
     * list's form id against it.
     */
    private static final String preSource = "preSource";
    private static final String orgunitStr = "orgunit";
    /**
     * Instance field holding the left node clicked on this page; initialize re-reads it from the
     * page cache on each request.
     */
    private StringBuilder leftClickNodeId = new StringBuilder();
    /**
     * Instance field; initialize rebuilds it from the page cache key preSource, so the cache is the
     * per-page source of truth.
     */
    private StringBuilder source = new StringBuilder();
    /**
     * Instance field; it is restored from the page cache in initialize and recomputed from the
     * "org" field in setFilter and propertyChanged.
     */
    private long orgunit;
    /**
     * Current source kind, defaulting to country; setFilter and setBilllistFormId replace it from
     * the base64 value cached under "source", and propertyChanged and expandleftNextLevel replace
     * it from the source field.
     */
    private DefinedImpSourceEnum sourceEntity = DefinedImpSourceEnum.country;

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getView().getControl(billlistap);
        // On first load there is no preSource, so the list source falls back to the country entity
        // number and is written back; later requests reuse whatever setBilllistFormId last stored.
        if (this.getPageCache().get(preSource) != null) {
            source = new StringBuilder(this.getPageCache().get(preSource));
        } else {
            source = new StringBuilder(DefinedImpSourceEnum.country.getEntityNum());
            this.getPageCache().put(preSource, DefinedImpSourceEnum.country.getEntityNum());
        }
        // propertyChanged caches orgunit as JSON; with no cached value it is 0, which setFilter
        // reads as no org filter.
        orgunit = this.getPageCache().get(orgunitStr) == null ? 0 : Long.valueOf(SerializationUtils.fromJsonString(this.getPageCache().get(orgunitStr), Long.class));
        String cachedLeftClick = this.getPageCache().get("leftClickNodeId");
        leftClickNodeId = new StringBuilder(cachedLeftClick == null ? "" : cachedLeftClick);

        // Only an empty form id triggers setBilllistFormId, which may also reload sourceEntity
        // from the cache.
        if (StringUtils.isEmpty(billList.getBillFormId())) {
            setBilllistFormId();
        }

        this.getView().setVisible(false, "searchflex");
        // Unless setBilllistFormId above restored it, sourceEntity is still the country default
        // here, so the org field's visibility follows that default until propertyChanged sets it.
        if (sourceEntity != null && !DefinedImpSourceEnum.isOrgFilter(sourceEntity.getEntityNum())) {
            this.getView().setVisible(false, "org");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getView().getControl(billlistap);
        TreeView treeleft = this.getView().getControl("treeleft");
        treeleft.addTreeNodeClickListener(this);

        // setFilter runs each time the list loads; pagerClick keeps the list on the cached source
        // before a page is fetched.
        billList.addSetFilterListener(this::setFilter);
        billList.addPagerClickListener(this::pagerClick);
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        BillList billList = this.getView().getControl(billlistap);
        // Example: preSource holds entity A while the list still has form id B; the list is
        // switched to A and its entry-entity DTOs are cleared before the page loads.
        if (StringUtils.isEmpty(billList.getBillFormId()) || !billList.getBillFormId().equals(source.toString())) {
            billList.setBillFormId(source.toString());
            billList.getContext().getEntryEntityDtos().clear();
            billList.setEntityId(source.toString());
        }
    }

    private void setFilter(SetFilterEvent e) {
        // Re-read here from the "org" field; no org selected gives 0, which turns the org filter
        // off.
        orgunit = this.getModel().getValue("org") != null ? ((DynamicObject) this.getModel().getValue("org")).getLong("id") : 0;

        // A cached source replaces sourceEntity; without one the current field value is used,
        // which is country on a fresh plugin.
        String sourceCache = this.getPageCache().get("source");
        if (!StringUtils.isEmpty(sourceCache)) {
            sourceEntity = (DefinedImpSourceEnum) SerializationUtils.deSerializeFromBase64(sourceCache);
        }
        //数据类型
        String entitytNum = sourceEntity.getEntitytNum();
        // A blank object of the source entity is built only to read its type, so each filter is
        // added only when its field exists.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entitytNum);
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();

        // Root id "0" and an empty id add no group filter. For example, a clicked node "1001" adds
        // group.id = 1001L.
        if (!"0".equals(leftClickNodeId.toString()) && StringUtils.isNotEmpty(leftClickNodeId.toString())) {
            //树字段
            DynamicProperty property = dynamicObjectType.getProperty("group");
            // Returning here also leaves out the org and enable filters below.
            if (property == null) return;
            e.getQFilters().add(new QFilter("group.id", "=", Long.parseLong(leftClickNodeId.toString().trim())));
        }

        // Org filtering needs a chosen org and a source kind that isOrgFilter accepts; assistant
        // data keeps its org in createorg, other kinds in org.
        if (orgunit != 0 && DefinedImpSourceEnum.isOrgFilter(entitytNum)) {
            //组织集成字段
            if (DefinedImpSourceEnum.assistant.getEntityNum().equals(entitytNum)) {
                //辅助资料类型字段
                DynamicProperty property = dynamicObjectType.getProperty("createorg");
                // As above, a missing field ends the method before the enable filter is added.
                if (property == null) return;
                e.getQFilters().add(new QFilter("createorg.id", "=", orgunit));
            } else {
                //其余类型字段
                DynamicProperty property = dynamicObjectType.getProperty("org");
                if (property == null) return;
                e.getQFilters().add(new QFilter("org.id", "=", orgunit));
            }
        }

        //启用
        DynamicProperty property = dynamicObjectType.getProperty("enable");
        if (property == null) return;
        // Only records whose enable flag is "1" are listed.
        QFilter filter = new QFilter("enable", "=", "1");
        e.getQFilters().add(filter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Clicks on treeleft select a group for the list; clicks on any other tree go to the
        // inherited handler.
        String key = ((Control) evt.getSource()).getKey();
        String clickNodeId = (String) evt.getNodeId();
        if ("treeleft".equals(key)) {
            BillList billList = this.getView().getControl(billlistap);
            // A new builder replaces the previous one, so the clicked id fully overwrites the
            // previous selection.
            leftClickNodeId = new StringBuilder();
            leftClickNodeId.append(clickNodeId);
            // Cached so that initialize restores it, and so setFilter, run by the refresh below,
            // filters on it.
            this.getPageCache().put("leftClickNodeId", leftClickNodeId.toString());
            setBilllistFormId();
            billList.refresh();
        } else {
            super.treeNodeClick(evt);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        BillList billList = this.getView().getControl(billlistap);
        String propName = e.getProperty().getName();
        // This runs for any property change, so the cached orgunit always matches the org field,
        // with 0 when none is chosen.
        orgunit = this.getModel().getValue("org") != null ? ((DynamicObject) this.getModel().getValue("org")).getLong("id") : 0;
        this.getPageCache().put(orgunitStr, SerializationUtils.toJsonString(orgunit));
        // A new org rebuilds the left group tree from its root and repoints the list.
        if ("org".equals(propName)) {
            initLeftTree();
            setBilllistFormId();
        }

        if ("source".equals(propName)) {
            // The source field's value selects the enum. It is cached base64-serialized because
            // setFilter and setBilllistFormId read sourceEntity back from there.
            String sourceIndex = (String) this.getModel().getValue("source");
            //集成维度
            sourceEntity = DefinedImpSourceEnum.getDefinedSourceEnum(sourceIndex);
            this.getPageCache().put("source", SerializationUtils.serializeToBase64(sourceEntity));
            initLeftTree();
            setBilllistFormId();
            billList.addSetFilterListener(this::setFilter);
            // The org field is shown only for source kinds that isOrgFilter accepts, matching the
            // org filter in setFilter.
            if (!DefinedImpSourceEnum.isOrgFilter(sourceEntity.getEntityNum())) {
                this.getView().setVisible(false, "org");
            } else {
                this.getView().setVisible(true, "org");
            }
        }
        // The list is refreshed for every property change, not only org and source.
        billList.refresh();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // viewId is cached before the inherited handler runs; getRigthRoot and the move actions
        // later parse it as a long. A missing viewId parameter makes toString throw here.
        this.getPageCache().put("viewId", this.getView().getFormShowParameter().getCustomParam("viewId").toString());
        super.afterCreateNewData(e);
        this.getPageCache().put("dimensionNumber", (String) this.getView().getFormShowParameter().getCustomParam("dimensionNumber"));
    }

    /**
     * 根据维度找显示的成员
     */
    @Override
    protected TreeNode getRigthRoot () {
        // When isEB holds, the inherited lookup builds the tree instead.
        if (isEB()) {
            return super.getRigthRoot();
        }
        TreeNode root = null;
        DataSet dataSet = null;
        // LinkedHashMap keeps the query order, ascending by level, when the nodes are handed to
        // buildTree.
        Map<String, TreeNode> allNode = new LinkedHashMap<>(16);
        // Members must be enabled, belong to this model, dimension and view, and have showself
        // true; rows come sorted by level, then number.
        QFBuilder qfBuilder = new QFBuilder("enable", "=", "1");
        long viewId = Long.parseLong(getPageCache().get("viewId"));
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        qfBuilder.add(new QFilter("dimension", "=", getDimId()));
        qfBuilder.add(new QFilter("view", "=", viewId));
        qfBuilder.add(new QFilter("showself", "=", true));
        String selectFields = "id,name,number,parent.id as parentid,isleaf,longnumber ,level as dseq ,level";
        dataSet = QueryServiceHelper.queryDataSet("EntitySysImport.getViewMember", "eb_viewmember", selectFields, qfBuilder.toArray(), "level, dseq, number");
        if (dataSet != null) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                allNode.put(row.getString("id"), createTreeNode(row, "right"));
                // A row whose parent id is "0" becomes the root; if several match, the last one
                // read wins.
                if ("0".equals(row.getString("parentid"))) {
                    root = allNode.get(row.getString("id"));
                }
            }
        }
        // If no row matches, a placeholder root with an empty id, labelled 全部, is used.
        root = root == null ? new TreeNode("", "root", ResManager.loadKDString("全部","EntitySysImport_0","epm-eb-formplugin")) : root;
        buildTree(allNode, root);
        root.setParentid("");
        // The root's parent id is blanked above, and the finished tree is cached under
        // wholeRightTree.
        cacheNode("wholeRightTree", root);
        return root;
    }

    @Override
    protected void initLeftTree() {
        TreeView treeleft = this.getView().getControl("treeleft");
        // Old nodes are removed first, so each call replaces the tree rather than adding a second
        // root.
        treeleft.deleteAllNodes();
        TreeNode rootleft = getLeftRoot();
        if (rootleft == null) {
            return;
        }
        // Only the first group level is loaded; deeper levels come later through
        // queryTreeNodeChildren, which reads the cached root.
        expandleftNextLevel(rootleft, false);
        cacheLeftRoot(rootleft);
        treeleft.addNode(rootleft);

        treeleft.expand(rootleft.getId());
        this.getView().updateView("treeleft");
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();
        String key = treeView.getKey();
        if ("treeleft".equals(key)) {
            String expendNodeId = evt.getNodeId().toString();
            TreeNode currTree = getCacheLeftRoot();
            // The node is looked up in the cached tree, not the view, so the cache must be
            // current; a non-empty child list means its level is already loaded.
            TreeNode expendNode = currTree.getTreeNode(expendNodeId);
            List<TreeNode> children = expendNode.getChildren();
            if (children != null && !children.isEmpty()) {
                return;
            }
            expandleftNextLevel(expendNode, false);
            // The whole tree is re-cached so the next expansion sees the new children.
            cacheLeftRoot(currTree);
            treeView.updateNode(expendNode);
            treeView.expand(expendNodeId);
        }
    }

    @Override
    protected TreeNode getLeftRoot() {
        // The synthetic root has id "0". setFilter treats that id as no group filter, and
        // expandleftNextLevel queries groups with parent.id 0 beneath it.
        TreeNode rootleft = new TreeNode();
        rootleft.setId("0");
        rootleft.setText(ResManager.loadKDString("全部", "UserDefinedSysImport_0", "epm-eb-formplugin"));
        Map<String, String> data = new HashMap<>();
        data.put("isNew", "1");
        data.put("name", ResManager.loadKDString("全部", "UserDefinedSysImport_0", "epm-eb-formplugin"));
        data.put("number", "all");
        data.put("id", "0");
        rootleft.setData(data);
        return rootleft;
    }

    private void expandleftNextLevel(TreeNode parentNode, boolean isAll) {
        // This reads the source field directly rather than the cache; a source with no group
        // entity gives no child nodes.
        String sourceIndex = (String) this.getModel().getValue("source");
        sourceEntity = DefinedImpSourceEnum.getDefinedSourceEnum(sourceIndex);
        if (sourceEntity == null || StringUtils.isEmpty(sourceEntity.getGroupEntityNum())) return;

        QFBuilder qfBuilder = new QFBuilder();
        // Only direct children of parentNode are read, by matching parent.id to its id parsed as a
        // long.
        qfBuilder.add("parent.id", "=", Long.parseLong(parentNode.getId()));

        String selectFields = "id,name,number,parent";
        // Assistant group rows are read without isleaf, so their nodes never get a child list.
        if (!DefinedImpSourceEnum.assistant.getEntityNum().equals(sourceEntity.getEntityNum())) {
            selectFields += ",isleaf";
        }
        DynamicObjectCollection dys = QueryServiceHelper.query(sourceEntity.getGroupEntityNum(), selectFields, qfBuilder.toArrays());
        for (DynamicObject dy : dys) {
            TreeNode orgLeft = new TreeNode();
            orgLeft.setId(dy.getString("id"));
            orgLeft.setText(dy.getString("number") + " " + dy.getString("name"));
            // A row with no parent id is given parent "0", the synthetic root; otherwise the
            // parent is the node being expanded.
            orgLeft.setParentid(dy.getString("parent.id") == null ? "0" : parentNode.getId());
            Map<String, String> data = new HashMap<>();
            data.put("isNew", "1");
            data.put("name", dy.getString("name"));
            data.put("number", dy.getString("number"));
            data.put("id", dy.getString("id"));
            orgLeft.setData(data);
            // A non-leaf row either recurses when isAll is set or gets an empty child list, which
            // queryTreeNodeChildren later fills because it only skips non-empty lists.
            if (!DefinedImpSourceEnum.assistant.getEntityNum().equals(sourceEntity.getEntityNum()) && (!dy.getBoolean("isleaf") || "0".equals(dy.getString("isleaf")))) {
                if (isAll) {
                    expandleftNextLevel(orgLeft, isAll);
                } else {
                    List<TreeNode> tt = new ArrayList<>();
                    orgLeft.setChildren(tt);
                }
            }
            parentNode.addChild(orgLeft);
        }
    }

    private void setBilllistFormId() {
        // Reloads sourceEntity from the cache when present; otherwise the current field value is
        // kept.
        String cache = this.getPageCache().get("source");
        if (!StringUtils.isEmpty(cache)) {
            sourceEntity = (DefinedImpSourceEnum) SerializationUtils.deSerializeFromBase64(cache);
        }

        // initialize always stores preSource, so after it this branch points the list's form id,
        // entity id and entry entity at the source's data entity. It then records that entity as
        // the new preSource for pagerClick.
        if (this.getPageCache().get(preSource) != null) {
            BillList billList = this.getView().getControl(billlistap);
            billList.setBillFormId(sourceEntity.getEntitytNum());
            billList.getContext().getEntryEntityDtos().clear();
            billList.setEntityId(sourceEntity.getEntitytNum());
            billList.setEntryEntity(sourceEntity.getEntitytNum());
            this.getPageCache().put(preSource, sourceEntity.getEntitytNum());
        }
    }

    // 拖拽
    @Override
    protected void selectGoRight() {
        TreeView treeright = this.getView().getControl("treeright");
        // The target is the node focused in treeright; the right tree comes from the cache and is
        // searched 20 levels deep.
        String rightFocusId = treeright.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(rightFocusId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "UserDefinedSysImport_1", "epm-eb-formplugin"));
            return;
        }

        TreeNode rightRoot = getCacheRightRoot();
        TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 20);

        BillList billList = this.getView().getControl(billlistap);
        ListSelectedRowCollection selectedObjs = billList.getSelectedRows();

        if (selectedObjs.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成员记录。", "UserDefinedSysImport_2", "epm-eb-formplugin"));
            return;
        }

        // When isNewNode rejects the focused node, add-member rights and the ADDCHILD pre-check
        // must both pass first.
        if(!isNewNode(rightFocusNode)){
            // 校验是否有成员权限
            String permInfo = checkEbMemAddNewPerm(rightFocusNode);
            // An empty string means the user is permitted; any other text is shown as the reason.
            if(!permInfo.equals("")){
                this.getView().showTipNotification(permInfo);
                return;
            }

            String viewId = this.getPageCache().get("viewId");
            DimManagerInfo dimInfo = new DimManagerInfo(getModelId(), getDimId(), Long.parseLong(rightFocusId), IDUtils.toLong(viewId));
            // 调用增加子成员的前置逻辑进行判断
            IAction action = ActionFactory.getAction(DimMembActionEnum.ADDCHILD, getView(), this, getModel(), getPageCache(), dimInfo);
            action.beforeAction();
            // isBeforeAction false means the pre-check refused, so nothing is moved.
            if (!action.isBeforeAction()) return;
        }

        boolean hasSkip = goRight(treeright, rightRoot, rightFocusNode, billList, selectedObjs);
        // The reasons for skipped rows come from the inherited getNoticeMessage.
        if (hasSkip) {
            this.getView().showMessage(ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：", "DimSysImportBasePlugin_2", "epm-eb-formplugin"),
                    getNoticeMessage(), MessageTypes.Default);
        }
    }

    @Override
    protected void selectGoLeft(){
        TreeView treeright = this.getView().getControl("treeright");
        String rightFocusId = treeright.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(rightFocusId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "UserDefinedSysImport_1", "epm-eb-formplugin"));
            return;
        }
        TreeNode rightRoot = getCacheRightRoot();
        // The root's id is compared first, so the root can never be removed.
        if (rightFocusId.equals(rightRoot.getId())) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不允许移除。", "UserDefinedSysImport_3", "epm-eb-formplugin"));
            return;
        }

        TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 20);
        boolean hasSkip = false;
        // Numbers of the whole right tree are collected here so removal can update the number
        // cache.
        Set<String> rightNumbers = getNodeNumber(rightRoot);
        // When isNewNode accepts the node, it is simply undone: deleted from the cached tree and
        // the view, with its numbers dropped.
        if(isNewNode(rightFocusNode)){
            //回滚
            TreeNode parentNode = rightRoot.deleteChildNode(rightFocusId);
            removeRightCache(rightNumbers, rightFocusNode);
            treeright.deleteNode(rightFocusId);
            // An emptied child list is set to null on the parent before the parent is focused,
            // clicked and expanded.
            if (parentNode.getChildren() == null || parentNode.getChildren().size() == 0) {
                parentNode.setChildren(null);
            }
            treeright.focusNode(parentNode);
            treeright.treeNodeClick(null, parentNode.getId());
            treeright.updateNode(parentNode);
            treeright.expand(parentNode.getId());
        }else{
            // Existing members go through the inherited nodeBack; this path always ends with the
            // getBackSlipMsg tip, shown after the tree is cached.
            nodeBack(rightRoot, rightFocusNode, rightNumbers, false);
            rightFocusNode.setExpend(true);
            treeright.updateNode(rightFocusNode);
            treeright.expand(rightFocusId);
            treeright.focusNode(rightFocusNode);
            hasSkip = true;
        }

        cacheRightRoot(rightRoot);
        if (hasSkip) {
            this.getView().showTipNotification(getBackSlipMsg());
            return;
        }
    }

    // 全部选择
    @Override
    protected void allgo() {
        TreeView treeright = this.getView().getControl("treeright");
        String rightFocusId = treeright.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(rightFocusId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "UserDefinedSysImport_1", "epm-eb-formplugin"));
            return;
        }
        TreeNode rightRoot = getCacheRightRoot();
        // Searched 20 levels deep, as in selectGoRight and selectGoLeft.
        TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 20);

        // Rights are checked only when isNewNode rejects the node, but unlike selectGoRight the
        // ADDCHILD pre-check below runs in every case.
        if (!isNewNode(rightFocusNode)) {
            // 校验是否有成员权限
            String permInfo = checkEbMemAddNewPerm(rightFocusNode);
            if (!permInfo.equals("")) {
                this.getView().showTipNotification(permInfo);
                return;
            }
        }

        BillList billList = this.getView().getControl(billlistap);
        // All rows the list currently holds are used, not just the checked ones.
        ListSelectedRowCollection selectedObjs = billList.getCurrentListAllRowCollection();
        if (selectedObjs.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择成员记录。", "UserDefinedSysImport_2", "epm-eb-formplugin"));
            return;
        }

        String viewId = this.getPageCache().get("viewId");
        DimManagerInfo dimInfo = new DimManagerInfo(getModelId(), getDimId(), Long.parseLong(rightFocusId), IDUtils.toLong(viewId));
        // 调用增加子成员的前置逻辑进行判断
        IAction action = ActionFactory.getAction(DimMembActionEnum.ADDCHILD, getView(), this, getModel(), getPageCache(), dimInfo);
        action.beforeAction();
        if (!action.isBeforeAction()) return;

        boolean hasSkip = goRight(treeright, rightRoot, rightFocusNode, billList, selectedObjs);
        if(hasSkip){
            this.getView().showMessage(ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：", "DimSysImportBasePlugin_2", "epm-eb-formplugin"),
                    getNoticeMessage(), MessageTypes.Default);
        }
    }

    /**
     * 过滤左树选中的数据，放到右树选中的节点下
     * @param treeright
     * @param rightRoot
     * @param rightFocusNode
     * @param billList
     * @param selectedObjs
     * @return 是否有被跳过的记录
     */
    private boolean goRight(TreeView treeright, TreeNode rightRoot, TreeNode rightFocusNode, BillList billList, ListSelectedRowCollection selectedObjs) {
        boolean hasSkip = false;
        // Example: the right tree holds C01, and C01 and C02 are selected. Only C02 moves, if
        // codeRule accepts it, and the method returns true because C01 was skipped.
        Set<String> rightNumbers = getRightNodeNumber();
        ListSelectedRowCollection actSelectObjs = new ListSelectedRowCollection();
        for (ListSelectedRow selectedRow : selectedObjs) {
            if (!isNodeExists(selectedRow.getNumber(), rightNumbers) && codeRule(selectedRow.getNumber())) {
                actSelectObjs.add(selectedRow);
            } else {
                hasSkip = true;
            }
        }
        List<TreeNode> actNodes = new ArrayList<>();
        for (ListSelectedRow selectedRow : actSelectObjs) {
            TreeNode treeNode = assemTreeNode(selectedRow, rightFocusNode);
            actNodes.add(treeNode);
        }

        // The inherited wholeOne places the new nodes under the target; the tree is then cached
        // and the list selection cleared.
        wholeOne(treeright, rightRoot, rightFocusNode, rightNumbers, actNodes, false);
        cacheRightRoot(rightRoot);
        treeright.focusNode(rightFocusNode);
        billList.clearSelection();
        return hasSkip;
    }

    /**
     * The match is exact on the member number.
     */
    private boolean isNodeExists(String number, Set<String> rightNumbers) {
        if (rightNumbers.contains(number)) {
            return true;
        }
        return false;
    }

    private TreeNode assemTreeNode (ListSelectedRow selectedRow, TreeNode parentNode) {
        TreeNode treeNode = new TreeNode();
        // The node id is the record's primary key, and the text joins number and name, so C01 and
        // Red give "C01 Red". It carries the same isNew "1" data as the left-tree nodes.
        treeNode.setId(String.valueOf(selectedRow.getPrimaryKeyValue()));
        treeNode.setText(selectedRow.getNumber() + " " + selectedRow.getName());
        treeNode.setParentid(parentNode.getId());
        Map<String, String> data = new HashMap<>();
        data.put("isNew", "1");
        data.put("name", selectedRow.getName());
        data.put("number", selectedRow.getNumber());
        data.put("id", String.valueOf(selectedRow.getPrimaryKeyValue()));
        treeNode.setData(data);

        return treeNode;
    }

    @Override
    protected String getTreeModelType() {
        // Returned to the base class as the member tree model type.
        return "epm_userdefinedmembertree";
    }

    @Override
    protected void setMemberOtherInfo(DynamicObject treeMem) {
        // Each member object passed here gets aggoprt and datatype set to "1".
        treeMem.set("aggoprt", "1");
        treeMem.set("datatype", "1");
    }

    @Override
    protected void setMemberSpecialInfo(DimensionViewMember dimensionViewMember) {
        // View members get the same aggoprt "1" that setMemberOtherInfo sets.
        dimensionViewMember.setAggoprt("1");
    }
}
