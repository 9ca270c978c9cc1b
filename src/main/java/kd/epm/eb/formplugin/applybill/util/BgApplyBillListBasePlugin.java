/*
 * Shows a left tree of apply-bill schemes grouped by data type, year and version, and filters the
 * right-hand bill list by the node picked in that tree. On new data it restores the user's saved
 * year, data type, version and model, then builds root, group ("datatype_year_version") and scheme
 * ("..._schemeId") nodes. Organization nodes ("..._schemeId_orgId") are loaded under a scheme only
 * when it is expanded, focused or searched. The whole tree, the clicked node id, the
 * scheme-to-organization map and the search state live in the page cache as strings, so every
 * request rebuilds them from there, and setFilter reads the cached tree and clicked id to build
 * the list conditions. Changing year, data type or version rebuilds the tree, while changing the
 * model first clears those three fields with property-change handling switched off.
 */
package kd.epm.eb.formplugin.applybill.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillListBasePlugin extends AbstractListPlugin implements TreeNodeClickListener, BeforeF7SelectListener, TreeNodeQueryListener {

    /**
     * Page-cache key whose value is the whole left tree serialized as JSON; setFilter, search and
     * focusing all read the tree back from here.
     */
    private static final String TREESEARCHKEY = "schemetree_search";
    private static final String YERA_KEY = "year";
    private static final String DATATYPE_KEY = "datatype";
    private static final String VERSION_KEY = "version";
    private static final String MODEL_KEY = "model";
    /**
     * Page-cache key for the Base64-serialized map from scheme id to the organization member ids
     * shown under that scheme.
     */
    private static final String CACHE_SCHEME_ORG = "cache_scheme_org";
    /**
     * SEARCH_RESULT holds the ordered list of matching node ids and SEARCH_INDEX the position
     * currently focused; both are dropped when a new search starts or the tree is rebuilt.
     */
    private static final String SEARCH_RESULT = "search_result";
    private static final String SEARCH_INDEX = "search_index";
    /**
     * Threshold used in loadCurSchemeOrgTree: once a loaded scheme has more organizations than
     * this, other schemes' organization nodes are removed from the tree.
     */
    private static final int MAX_ORG_NODES_LIMIT = 2000;
    private final static Log log = LogFactory.getLog(BgApplyBillListBasePlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        TreeView treeView = this.getControl("treeviewap");
        // Makes expanding a scheme node call queryTreeNodeChildren, which loads that scheme's
        // organizations on demand.
        treeView.addTreeNodeQueryListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: initModel sets the model and restores the saved fields, setModelFilter
        // needs the model id, and initSchemeTree needs all of them to query schemes.
        this.initModel();
        this.setModelFilter();
        this.initSchemeTree();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String itemKey = e.getProperty().getName();
        switch (itemKey) {
            case YERA_KEY:
            case DATATYPE_KEY:
            case VERSION_KEY:
                // needDealChange is false while dealModelChanged clears these three fields, so a
                // model switch does not rebuild the tree once per cleared field; dealModelChanged
                // does a single rebuild itself.
                if (this.needDealChange()) {
                    // The clicked node id belongs to the previous year/type/version tree, so it is
                    // dropped and the rebuilt tree falls back to focusing its first group.
                    this.clearFocusNodeIdCache();
                    this.saveUserSelect();
                    this.reflesh();
                }
                break;
            case MODEL_KEY:
                clearFocusNodeIdCache();
                this.dealModelChanged();
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All four fields open their selection dialogs through beforeF7Select.
        this.addF7SelectListener(this, new String[]{YERA_KEY, DATATYPE_KEY, VERSION_KEY,MODEL_KEY});
        this.addTreeSearchListeners();
        this.addTreeNodeClickListener(this, "treeviewap");
        // searchbefore and searchnext step through the cached search results; modelswitch opens
        // the model F7.
        this.addClickListeners(new String[]{"searchbefore", "searchnext", "modelswitch"});
    }

    private void addTreeSearchListeners() {
        Search search = this.getControl("searchap");
        search.addEnterListener(this::search);
    }

    protected void initSchemeTree() {
        TreeView treeView = this.getControl("treeviewap");
        // The client tree is emptied before the new root is added, and the root is then cached
        // because later requests only see the page cache.
        treeView.deleteAllNodes();
        TreeNode rootNode = this.getLeftTree();
        treeView.addNode(rootNode);
        this.getOrCacheLeftTree(rootNode);
        // Cached search hits refer to node ids of the previous tree, so they are discarded.
        this.clearSearchCache();
        // A root without children means no permitted schemes, so nothing is focused and the list
        // is not refreshed here.
        if (CollectionUtils.isNotEmpty(rootNode.getChildren())) {
            // Passing null reads the cached id; when it is null or no longer in the tree,
            // focusNodeByNodeId focuses the first group instead.
            String cacheId = this.getOrCacheLeftTreeClickNodeId(null);
            // 优先定位到上次选中的节点
            this.focusNodeByNodeId(cacheId);
            this.refleshRightBillList();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "searchbefore":
                this.searchOther(false);
                break;
            case "searchnext":
                this.searchOther(true);
                break;
            case "modelswitch":
                BasedataEdit modelItem = (BasedataEdit) this.getControl(MODEL_KEY);
                // Clicking the basedata field from code opens its F7, so the switch link behaves
                // like the model field itself.
                modelItem.click();
                break;
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String treeKey = ((Control) evt.getSource()).getKey();
        if (treeKey.equals("treeviewap")) {
            // 左侧树点击，刷新只右侧列表，存储点击节点id
            this.getOrCacheLeftTreeClickNodeId((String) evt.getNodeId());
            // Runs after the id is cached because setFilter reads the clicked node from the page
            // cache.
            this.refleshRightBillList();
        }
    }

    /**
     * Read-or-write accessor: null returns the cached clicked id, a non-null id is stored and
     * returned. Example: a call with "1_2_3" stores it, and a later call with null returns
     * "1_2_3".
     */
    protected String getOrCacheLeftTreeClickNodeId(String nodeId) {
        if (nodeId == null) {
            nodeId = this.getPageCache().get("LeftTreeClickNodeId");
        } else {
            this.getPageCache().put("LeftTreeClickNodeId", nodeId);
        }
        return nodeId;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 根据左树上选择的节点过滤右侧单据列表数据
        String clickNodeId = getOrCacheLeftTreeClickNodeId(null);
        // Both the clicked id and the tree come from the page cache, since this event runs in its
        // own request.
        TreeNode leftTreeNode = getOrCacheLeftTree(null);
        TreeNode clickNode = new TreeNode();
        if (leftTreeNode != null) {
            clickNode = leftTreeNode.getTreeNode(clickNodeId, 20);
        }
        QFBuilder qb = new QFBuilder(MODEL_KEY, "=", getModelId());
        // A null lookup result falls to the else branch below, which hides every bill.
        if (clickNode != null) {
            // Node ids encode their path. Example: "11_22_33_44_55" filters data type 11, year 22,
            // version 33, scheme 44 and organization 55 with its loaded sub-organizations;
            // "11_22_33" filters only the first three plus the organizations of all its schemes.
            String[] focus = clickNode.getId().split("_");
            if (focus.length >= 3) {
                qb.add("datatype", "=", IDUtils.toLong(focus[0]));
                qb.add("year", "=", IDUtils.toLong(focus[1]));
                qb.add("version", "=", IDUtils.toLong(focus[2]));
            }
            // The root id "000" splits into one part, so only the model condition applies and
            // buildOrgSet leaves the organization set empty.
            if (focus.length >= 4) {
                qb.add(getApplySchemeKey(), "=", IDUtils.toLong(focus[3]));
            }
            Set<Long> orgSet = new HashSet<>(16);
            buildOrgSet(clickNode, orgSet);
            qb.add(this.getOrgKey(), "in", orgSet);
        } else {
            // The condition 1 = -1 never matches, so an unresolved node shows no bills instead of
            // all of them.
            qb.add("1", "=", -1);
        }
        // 钩子 方便子类过滤条件自由扩展
        this.addCustomFilter(qb);
        // Subclass conditions from addCustomFilter are added after the standard ones, and all of
        // them are appended to the event together.
        e.getCustomQFilters().addAll(qb.toList());
        log.info("setFilters:" + e.getCustomQFilters().toString());
    }

    // 子类钩子
    protected void addCustomFilter(QFBuilder qb) {

    }

    /**
     * Overridable name of the bill's organization field used in the "in" condition.
     */
    protected String getOrgKey() {
        return "org";
    }

    /**
     * Overridable name of the bill's scheme field, used only for nodes with four or more id parts.
     */
    protected String getApplySchemeKey() {
        return "applyscheme";
    }

    /**
     * Chooses by the number of id parts: a group unions the cached organization sets of its scheme
     * children, a scheme takes its own set, an organization walks its loaded subtree; other
     * lengths add nothing. Example: group "1_2_3" with scheme 7 {10,11} and scheme 8 {11,12}
     * yields {10,11,12}.
     */
    protected void buildOrgSet(TreeNode clickNode, Set<Long> set) {
        String[] split = clickNode.getId().split("_");
        Map<Long, Set<Long>> schemeOrgMap = getCacheSchemeOrgMap();
        switch (split.length) {
            case 3:// 数据类型_年_版本
                // Scheme children are always present in the cached tree, while their organizations
                // may not be loaded, so the cached map is used instead of tree nodes.
                List<TreeNode> schemeNodes = clickNode.getChildren();
                if (CollectionUtils.isNotEmpty(schemeNodes)) {
                    for (TreeNode schemeNode : schemeNodes) {
                        Long schemeId = getSchemeIdByNodeId(schemeNode.getId());
                        Set<Long> orgIds = schemeOrgMap.get(schemeId);
                        if (CollectionUtils.isNotEmpty(orgIds)) {
                            set.addAll(orgIds);
                        }
                    }
                }
                break;
            case 4:// 数据类型_年_版本_填报规则
                Long schemeId = getSchemeIdByNodeId(clickNode.getId());
                Set<Long> orgIds = schemeOrgMap.get(schemeId);
                if (CollectionUtils.isNotEmpty(orgIds)) {
                    set.addAll(orgIds);
                }
                break;
            // Only organizations present as nodes below the clicked one count here, not the cached
            // map.
            case 5:// 数据类型_年_版本_规则_组织
                // 点击的是组织
                this.getCurOrgAllChild(clickNode, set);
                break;
        }
    }

    private void getCurOrgAllChild(TreeNode clickNode, Set<Long> orgIds) {
        // Part 4 of a five-part id is the organization id; the recursion expects every child to
        // carry a five-part id as well.
        orgIds.add(IDUtils.toLong(clickNode.getId().split("_")[4]));
        if (clickNode.getChildren() != null) {
            List<TreeNode> children = clickNode.getChildren();
            for (TreeNode child : children) {
                getCurOrgAllChild(child, orgIds);
            }
        }
    }

    /**
     * Same read-or-write pattern as the clicked id: null returns the cached tree or null, a node
     * is stored. Because the tree is rebuilt from JSON on each read, edits to a returned tree
     * persist only when it is passed back here.
     */
    protected TreeNode getOrCacheLeftTree(TreeNode treeNode) {
        if (treeNode == null) {
            String cacheStr = this.getPageCache().get(TREESEARCHKEY);
            if (cacheStr != null) {
                treeNode = (TreeNode) SerializationUtils.fromJsonString(cacheStr, TreeNode.class);
            }
        } else {
            this.getPageCache().put(TREESEARCHKEY, SerializationUtils.toJsonString(treeNode));
        }
        return treeNode;
    }

    // 展开根、分组和规则节点，并加载规则下的组织
    private void expandTree(TreeNode rootNode, TreeView treeView) {
        // Organizations are loaded for every scheme before it is expanded, so this fallback
        // fetches all schemes' organizations at once.
        treeView.expand(rootNode.getId());
        List<TreeNode> dimGroupNodes = rootNode.getChildren();
        if (dimGroupNodes != null && dimGroupNodes.size() > 0) {
            for (TreeNode treeNode : dimGroupNodes) {
                treeView.expand(treeNode.getId());
                List<TreeNode> schemeNodes = treeNode.getChildren();
                if (schemeNodes != null && schemeNodes.size() > 0) {
                    for (TreeNode schemeNode : schemeNodes) {
                        String firstSchemeNodeId = schemeNode.getId();
                        this.loadCurSchemeOrgTree(firstSchemeNodeId);
                        treeView.expand(firstSchemeNodeId);
                    }
                }
            }
        }
    }

    private TreeNode getLeftTree() {
        // The root id "000" has a single part, so no id-length check treats it as a group, scheme
        // or organization.
        TreeNode rootNode = new TreeNode("", "000", ResManager.loadKDString("根", "BgApplyBillListBasePlugin_1", "epm-eb-formplugin", new Object[0]));
        //按照数据类型、年、版本、分组组织的顺序进行排序组织层级
        Map<String, List<Long>> dimGroupToSchemeMap = creatLeftTreeData();
        // A null or empty grouping returns the bare root, which initSchemeTree treats as nothing
        // to show.
        if (dimGroupToSchemeMap == null || dimGroupToSchemeMap.size() == 0) {
            //不存在填报权限的节点
            return rootNode;
        }
        IModelCacheHelper cacheHelper = getIModelCacheHelper();
        Map<Long, String> schemeIdNameMap = BgApplyBillUtils.getInstance().getSchemeIdNameMap(dimGroupToSchemeMap);
        for (Map.Entry<String, List<Long>> entry : dimGroupToSchemeMap.entrySet()) {
            String dimGroupKey = entry.getKey();
            List<Long> schemeIds = entry.getValue();
            // Groups whose schemes were all removed for lacking organizations get no node.
            if(CollectionUtils.isEmpty(schemeIds)){
                continue;
            }
            TreeNode dimGroupNode = new TreeNode(rootNode.getId(), dimGroupKey, this.getDimGroupShowName(dimGroupKey, cacheHelper));
            rootNode.addChild(dimGroupNode);
            for (Long schemeId : schemeIds) {
                // 规则节点 数据类型_年_版本_规则，一定有,直接不判空
                TreeNode schemeNode = new TreeNode(dimGroupKey, dimGroupKey + "_" + schemeId, schemeIdNameMap.get(schemeId), true);
                dimGroupNode.addChild(schemeNode);
            }
        }
        return rootNode;
    }

    /**
     * @description 按数据类型_年_版本分组获取有组织权限的填报规则
     * @return 分组key到填报规则id列表的映射，无数据时为null
     */
    private Map<String, List<Long>> creatLeftTreeData() {
        // Steps: permission sets per bizrange, scheme rows for the current year/version/datatype,
        // grouping that also fills schemeBizMap, then the scheme-organization map, which is
        // computed and cached, then removal of schemes without organizations. The lists in the
        // returned map are changed in place.
        Map<Long, Set<Long>> noAdminMap = getNoAdminMap();
        DynamicObjectCollection dynamicObjects = getRecords();
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return null;
        }
        Map<Long, Long> schemeBizMap = new HashMap(16);
        //获取填报规则节点分组
        Map<String, List<Long>> dimGroupToSchemeMap = this.getHasAdminMap(dynamicObjects, noAdminMap, schemeBizMap);
        // An empty grouping means every row was skipped by getHasAdminMap. The scheme-organization
        // call that follows needs schemeBizMap filled by that grouping and also writes
        // CACHE_SCHEME_ORG, which buildOrgSet, loadCurSchemeOrgTree and search read later.
        if (dimGroupToSchemeMap.size() == 0) {
            return null;
        }
        //获取组织权限控制下的填报规则
        Map<Long, Set<Long>> schemeToOrgMap = getAndCacheSchemeOrgMemberIds(noAdminMap, schemeBizMap);
        //获取有组织权限的填报规则，无组织权限点不为其生成点
        for (Map.Entry<String, List<Long>> entry : dimGroupToSchemeMap.entrySet()) {
            List<Long> schemeIds = entry.getValue();
            // Example: a group holding schemes [7,8] where only 7 has organizations keeps [7].
            schemeIds.removeIf(schemeId -> CollectionUtils.isEmpty(schemeToOrgMap.get(schemeId)));
        }
        return dimGroupToSchemeMap;
    }

    /**
     * For each scheme row, the scheme needs an entry in the template permission result. The row's
     * org and orgrange are expanded into entity members in the entity view of the scheme's
     * bizrange. Members are then dropped if disabled before the scheme's creation, if listed in
     * noAdminMap for that bizrange, or if outside the template's permitted entities. Several rows
     * of one scheme merge into one insertion-ordered set.
     */
    private Map<Long, Set<Long>> getSchemeOrgMap(DynamicObjectCollection proOrgobjects, Map<Long, Set<Long>> noAdminMap, Map<Long, Long> schBizMap) {
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        //模板实体权限map
        Map<Long, TemplateUserQueryResult> templateEntityPermMap = TemplatePermServiceHelper.getTemplateEntityPermMap(modelId, TemplateTypeEnum.APPLY, schBizMap.keySet());
        log.info("templateEntityPermMap:" + SerializationUtils.toJsonString(templateEntityPermMap));
        Map<Long, Set<Long>> schemeOrgMap = new HashMap<>(16);
        String orgnumber;
        //组织范围
        int orgrange;
        //组织维度视图
        Long viewId;
        List<Member> members;
        //模板id
        Long templateId;
        Long scheme;
        TemplateUserQueryResult templateUserQueryResult;
        for (DynamicObject dynamicObject : proOrgobjects) {
            scheme = dynamicObject.getLong("scheme");
            //没有实体权限跳过，继续下一个实体时候的处理
            templateUserQueryResult = templateEntityPermMap.get(scheme);
            // Rows whose scheme has no permission entry are skipped.
            if (templateUserQueryResult == null) {
                continue;
            }
            templateId = dynamicObject.getLong("applytemplate");
            orgnumber = dynamicObject.getString("org.number");
            orgrange = dynamicObject.getInt("orgrange");
            // The entity view depends on the scheme's business model, so it is resolved per row
            // through schBizMap.
            viewId = modelCacheHelper.getViewByBusModelAndDimNumber(schBizMap.get(scheme), SysDimensionEnum.Entity.getNumber());
            //规则范围内的组织成员
            members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, orgnumber,
                    orgrange);

            //规则创建时间，禁用时间早于该时间的组织不显示
            long createtime = 0;
            // Without a creation date createtime stays 0, so only a disable date before 1970 would
            // drop a member.
            Date createDate = dynamicObject.getDate("scheme.createdate");
            if (createDate != null) {
                createtime = createDate.getTime();
            }

            //把所有禁用的组织单独抽出来，便于后面判断禁用状态。
            Set<Long> disableMemberIds = new HashSet(members.size());
            for (Member member : members) {
                if (member.isDisable()) {
                    disableMemberIds.add(member.getId());
                }
            }
            // One query fetches the disable dates of all disabled members of this row instead of
            // querying per member.
            QFilter qFilter = new QFilter("id", "in", disableMemberIds);
            DynamicObjectCollection disableMembers = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number,disabledate", qFilter.toArray());
            Map<Long, DynamicObject> disableMembersMap = disableMembers.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            for (Member member : members) {
                if (member.isDisable()) {
                    //禁用时间早于规则创建时间的组织过滤掉
                    DynamicObject memberObj = disableMembersMap.get(member.getId());
                    //取不到禁用时间时不过滤
                    long disabletime = Long.MAX_VALUE;
                    // disabletime stays Long.MAX_VALUE when no record or date is found, so the
                    // check below keeps the member.
                    if (memberObj != null) {
                        Date disabledate = memberObj.getDate("disabledate");
                        if (disabledate != null) {
                            disabletime = disabledate.getTime();
                        }
                    }
                    // Example: scheme created at time 1000, member disabled at 900 is skipped;
                    // disabled at 1100 it is kept.
                    if (disabletime < createtime) {
                        continue;
                    }
                }
                // 安全隔离组织没有权限直接过滤掉树组织，以规则实体组织为准
                if (null != noAdminMap && null != noAdminMap.get(schBizMap.get(scheme)) && noAdminMap.get(schBizMap.get(scheme)).contains(member.getId())) {
                    continue;
                }
                //没有所有实体的填报权限
                if (!templateUserQueryResult.isHasAllPerm()
                        && templateUserQueryResult.getTemplateEntityMap() != null) {
                    //模板下对应的权限实体
                    Set<Long> permEntityIds = templateUserQueryResult.getTemplateEntityMap().get(templateId);
                    //未设置权限实体或不包含该组织（且不含通配0）时过滤掉
                    if (permEntityIds == null || (!permEntityIds.contains(member.getId()) && !permEntityIds.contains(0L))) {
                        // Example: a permitted set {0} keeps every member, {5,6} keeps only
                        // members 5 and 6, and no set for the template drops all of them. Results
                        // with all-permission or without a template map skip this check.
                        continue;
                    }
                }
                // computeIfAbsent already stores the new set, so the following get and put act on
                // that same set.
                schemeOrgMap.computeIfAbsent(scheme, k -> new LinkedHashSet<>(16));
                Set<Long> set = schemeOrgMap.get(scheme);
                set.add(member.getId());
                schemeOrgMap.put(scheme, set);
            }
        }
        return schemeOrgMap;
    }


    /**
     * For each bizrange of the model, unions the read-permission member ids of the Version,
     * DataType and Entity dimensions (Entity in that bizrange's view) into one set. Ids of the
     * three dimensions are mixed, so a lookup cannot tell which dimension an id came from;
     * bizranges with no ids get no entry.
     */
    private Map<Long, Set<Long>> getNoAdminMap() {
        Set<Long> bizSet = BgApplyBillUtils.getInstance().queryBizByModel(getModelId());
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        // 不同的mode方案下有不同的版本权限
        Map<Long, Set<Long>> noAdminMap = new HashMap(16);
        for (Long bizrange : bizSet) {
            Set<Long> versionNumbers = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Version.getNumber(), getModelId(), bizrange, null, false);
            Set<Long> datatypeNumbers = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.DataType.getNumber(), getModelId(), bizrange, null, false);
            Set<Long> entityNumbers = new HashSet<>(16);
            Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizrange);
            Long entityViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
            Set<Long> readPermMemIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), getModelId(), bizrange, entityViewId, false);
            if (readPermMemIds != null) {
                entityNumbers.addAll(readPermMemIds);
            }
            if (versionNumbers != null) {
                for (Long perm : versionNumbers) {
                    noAdminMap.computeIfAbsent(bizrange, k -> new HashSet<>(16));
                    Set<Long> longs = noAdminMap.get(bizrange);
                    longs.add(perm);
                    noAdminMap.put(bizrange, longs);
                }
            }
            if (datatypeNumbers != null) {
                for (Long perm : datatypeNumbers) {
                    noAdminMap.computeIfAbsent(bizrange, k -> new HashSet<>(16));
                    Set<Long> longs = noAdminMap.get(bizrange);
                    longs.add(perm);
                    noAdminMap.put(bizrange, longs);
                }
            }
            //需要根据不同的bizrange来判断下对应的模型
            for (Long perm : entityNumbers) {
                noAdminMap.computeIfAbsent(bizrange, k -> new HashSet<>(16));
                Set<Long> longs = noAdminMap.get(bizrange);
                longs.add(perm);
                noAdminMap.put(bizrange, longs);
            }
        }
        return noAdminMap;
    }

    /**
     * @desc 组织权限控制下的填报规则
     **/
    private Map<String, List<Long>> getHasAdminMap(DynamicObjectCollection dynamicObjects, Map<Long, Set<Long>> noAdminMap, Map<Long, Long> schemeBizMap) {
        Map<String, List<Long>> record = new LinkedHashMap<>(16);
        block:
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long year = dynamicObject.getLong("year");
            Long version = dynamicObject.getLong("version");
            Long datatype = dynamicObject.getLong("datatype");
            Long biz = dynamicObject.getLong("bizrange");
            //版本或数据类型在该业务范围的集合中时跳过
            if (null != noAdminMap) {
                // getHasAdminMap skips a row when its version or data type id appears in that set.
                if (noAdminMap.get(biz) != null && (noAdminMap.get(biz).contains(version) || noAdminMap.get(biz).contains(datatype))) {
                    continue block;
                }
            }
            // The leading "" forces string concatenation; data type comes first to match the order
            // parsed by setFilter and getDimGroupShowName. Example: data type 1, year 2, version 3
            // gives "1_2_3".
            String key = "" + datatype + "_" + year + "_" + version;
            List<Long> schemeIds = record.computeIfAbsent(key, k -> new ArrayList<>(10));
            schemeIds.add(dynamicObject.getLong("scheme"));
            schemeBizMap.put(dynamicObject.getLong("scheme"), biz);
        }
        return record;
    }

    private DynamicObjectCollection getRecords() {
        // Empty fields pass null for their id to the query.
        Long yearId = (Long) this.getValue("year", "id");
        Long versionId = (Long) this.getValue("version", "id");
        Long datatypeId = (Long) this.getValue("datatype", "id");
        return ReportSchemeAssignService.getInstance().querySchemesGroup(yearId, versionId, datatypeId, this.getModelId());
    }

    //初始化年、类型、版本
    private void initModel() {
        // Saved year, data type and version are restored only while the version field is empty, so
        // values already on the form win; the model is then resolved, and a missing model stops
        // page creation with a message.
        Object userSelect = UserSelectUtils.getWholeUserSelect(this.getView(), HashMap.class);
        Map<String, Object> map = new HashMap<>(16);
        if (userSelect instanceof Map) {
            map = (Map<String, Object>) userSelect;
        }
        Object initVersion = this.getModel().getDataEntity().get(VERSION_KEY);
        // All three restores check the version field, so a preset version blocks restoring year
        // and data type too.
        if (map.get(YERA_KEY) != null && initVersion == null) {
            this.getModel().setValue(YERA_KEY, map.get(YERA_KEY));
        }
        if (map.get(DATATYPE_KEY) != null && initVersion == null) {
            this.getModel().setValue(DATATYPE_KEY, map.get(DATATYPE_KEY));
        }
        if (map.get(VERSION_KEY) != null && initVersion == null) {
            this.getModel().setValue(VERSION_KEY, map.get(VERSION_KEY));
        }
        Long modelIdStr = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL_KEY, false);

        if (IDUtils.isNull(modelIdStr)) {
            // Thrown while creating the page, so the user sees the message instead of an empty
            // list.
            throw new KDBizException(ResManager.loadKDString("请新增体系。", "BgApplyBillListBasePlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        this.getModel().setValue(MODEL_KEY, modelIdStr);
        this.setModelLabel();
    }

    /**
     * ORs "id = current model" onto each model filter so the selected model stays selectable in
     * the F7. Example: filters [A, B] become [A or id=current, B or id=current].
     */
    private void setModelFilter() {
        QFilter filter1 = new QFilter("id", "=", getModelId());
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(MODEL_KEY);
        this.getView().getFormShowParameter().setAppId("bgm");
        List<QFilter> modelFilters = ModelUtil.getModelFilter(this.getView());
        List<QFilter> filters = new ArrayList(modelFilters.size());
        for (QFilter filter : modelFilters) {
            filter.or(filter1);
            filters.add(filter);
        }
        basedataEdit.setQFilters(filters);
    }

    private void setModelLabel() {
        // The label shows the model name and is left unchanged when no model is set.
        DynamicObject modelOjb = (DynamicObject) this.getModel().getValue("model");
        if (modelOjb != null) {
            Label label = (Label) this.getControl("modellabel");
            label.setText(modelOjb.getString("name"));
        }
    }

    private void setCache(String cacheKey, String modelId) {
        this.getPageCache().put(cacheKey, modelId);
    }

    private void saveUserSelectModel(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The model F7 gets the model filters as custom filters and as its list filter parameter;
        // every other field opens a single-select member F7 for its dimension, with "year" mapped
        // to BudgetPeriod and permission checks turned off.
        String propKey = beforeF7SelectEvent.getProperty().getName();
        if (propKey.equals(MODEL_KEY)) {
            beforeF7SelectEvent.getCustomQFilters().addAll(ModelUtil.getModelFilter(getView()));
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(ModelUtil.getModelFilter(getView()), null));
        } else {
            Long modelId = this.getModelId();
            if ("year".equals(propKey)) {
                propKey = SysDimensionEnum.BudgetPeriod.getNumber();
            }
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, NewF7Utils.getDimNumber(propKey)), ListSelectedRow.class.getName());
            // 如果查询的是期间，则根据方案中所使用的期间进行过滤
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(propKey)) {
                // Periods pass when they are at level 2 or used by a scheme with an apply
                // template; with no such periods only level 2 remains.
                QFilter qFilter = new QFilter("level", "=", 2);
                Set<Long> periodsOfSchemeHasApTem = ReportSchemeAssignService.getInstance().getPeriodsOfSchemeHasApTem(getModelId());
                if (periodsOfSchemeHasApTem.size() > 0) {
                    qFilter.or("id", "in", periodsOfSchemeHasApTem);
                }
                f7Param.addCustomFilter(qFilter);
            }
            f7Param.setVerifyPermission(false);
            NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
        }
    }

    protected boolean isModelManager(Long currentUser) {
        Long modelId = getModelId();
        // True when the user has root permission on the currently selected model.
        return ModelServiceHelper.isUserHasRootPermByModel(currentUser, modelId);
    }

    protected void dealModelChanged() {
        Long newModelId = (Long) this.getValue("model", "id");
        // A cleared model becomes 0 so toString and the saves below get a non-null value.
        if (newModelId == null) {
            newModelId = (long) 0;
        }
        // Switched off so clearing the three fields does not trigger propertyChanged rebuilds; it
        // is back on before the single reflesh.
        this.setNeedDealPropChange(false);
        // The year, data type and version members belong to the old model, so they are cleared.
        this.getModel().setValue(DATATYPE_KEY, null);
        this.getModel().setValue(YERA_KEY, null);
        this.getModel().setValue(VERSION_KEY, null);
        this.setNeedDealPropChange(true);
        this.reflesh();
        this.setModelLabel();
        this.setCache("KEY_MODEL_ID", newModelId.toString());
        // Saves the now-empty selections under the new model id.
        this.saveUserSelect();
        this.saveUserSelectModel(newModelId);
    }

    protected void setNeedDealPropChange(boolean deal) {
        if (deal) {
            // Kept as a string in the page cache so the flag survives between requests.
            this.getPageCache().put("NeedDealPropChange", "true");
        } else {
            this.getPageCache().put("NeedDealPropChange", "false");
        }
    }

    protected boolean needDealChange() {
        String cacheStr = this.getPageCache().get("NeedDealPropChange");
        // A missing entry counts as true, so changes are handled unless the flag was explicitly
        // set to "false".
        if (cacheStr != null && !cacheStr.equals("true")) {
            return false;
        }
        return true;
    }

    protected void reflesh() {
        // Rebuilding the tree can already refresh the list through focusing; the list is refreshed
        // again afterwards.
        this.initSchemeTree();
        this.refleshRightBillList();
    }

    protected void saveUserSelect() {
        // 缓存数据类型，年，版本
        Long yearId = (Long) this.getValue(YERA_KEY, "id");
        Long versionId = (Long) this.getValue(VERSION_KEY, "id");
        Long datatypeId = (Long) this.getValue(DATATYPE_KEY, "id");
        Map<String, Object> map = new HashMap<>(16);
        map.put(YERA_KEY, yearId);
        map.put(VERSION_KEY, versionId);
        map.put(DATATYPE_KEY, datatypeId);
        UserSelectUtils.saveWholeUserSelect(this.getView(), this.getModelId(), map);
    }

    /**
     * @description 刷新单据列表
     */
    protected void refleshRightBillList() {
        BillList billlistap = this.getControl("billlistap");
        // Old selections are cleared before refreshing. Callers cache the clicked node id first
        // because setFilter reads it from the page cache.
        billlistap.clearSelection();
        billlistap.refresh();
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // The model key and any other key return null.
        String dimNum = null;
        if (controlKey.equals(YERA_KEY)) {
            dimNum = SysDimensionEnum.BudgetPeriod.getNumber();
        } else if (controlKey.equals(DATATYPE_KEY)) {
            dimNum = SysDimensionEnum.DataType.getNumber();
        } else if (controlKey.equals(VERSION_KEY)) {
            dimNum = SysDimensionEnum.Version.getNumber();
        }
        return dimNum;
    }

    @Override
    public Long getModelId() {
        Long modelId = (Long) this.getValue(MODEL_KEY, "id");
        // Both null and 0 become 0L, so callers always get a non-null id.
        if (modelId == null || modelId == 0) {
            return 0L;
        }
        return modelId;
    }

    /**
     * 缓存当前的schemeOrgMap：schemeId -> 组织成员id
     */
    public Map<Long, Set<Long>> getAndCacheSchemeOrgMemberIds(Map<Long, Set<Long>> noAdminMap, Map<Long, Long> schemeBizMap) {
        // When the query returns null, an empty map is returned without writing the cache.
        Map<Long, Set<Long>> schemeOrgMap = new LinkedHashMap<>(16);
        DynamicObjectCollection proOrgobjects = ReportSchemeService.getInstance().queryRecordBySchemeIds(schemeBizMap.keySet());
        if (proOrgobjects == null) {
            return schemeOrgMap;
        }
        schemeOrgMap = this.getSchemeOrgMap(proOrgobjects, noAdminMap, schemeBizMap);
        // Base64 serialization keeps the Long keys and Set values, and getCacheSchemeOrgMap reads
        // it back.
        this.getPageCache().put(CACHE_SCHEME_ORG, SerializationUtils.serializeToBase64(schemeOrgMap));
        log.info("CacheSchemeOrgMemberIds:" + schemeOrgMap.size());
        return schemeOrgMap;
    }


    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Ids other than four-part scheme ids are ignored by loadCurSchemeOrgTree.
        String schemeNodeId = (String) evt.getNodeId();
        this.loadCurSchemeOrgTree(schemeNodeId);
    }

    private void loadCurSchemeOrgTree(String schemeNodeId) {
        long l1 = System.currentTimeMillis();
        // Only scheme ids with four parts load organizations. The scheme's cached organization
        // ids, restricted to status 'C', are built into an organization tree whose top nodes
        // become the scheme's children. The result is either a pruned full redraw or a single node
        // update, and both save the changed cached tree.
        if (!StringUtils.isEmpty(schemeNodeId) && schemeNodeId.split("_").length == 4) {
            TreeView treeView = this.getControl("treeviewap");
            TreeNode leftTreeNode = this.getOrCacheLeftTree(null);
            if (leftTreeNode == null) {
                return;
            }
            TreeNode schemeNode = leftTreeNode.getTreeNode(schemeNodeId);
            BgApplyBillUtils instance = BgApplyBillUtils.getInstance();
            Map<Long, Set<Long>> schemeOrgMap = getCacheSchemeOrgMap();
            Set<Long> orgIds = schemeOrgMap.get(getSchemeIdByNodeId(schemeNodeId));
            if (CollectionUtils.isEmpty(orgIds)) {
                return;
            }
            QFilter qfilter = new QFilter("status", "=", 'C').and("id", "in", orgIds);
            TreeNode orgTree = instance.buildOrgTreeByFilters(this.getModelId(), qfilter, schemeNodeId);
            if (orgTree != null && orgTree.getChildren() != null) {
                List<TreeNode> children = orgTree.getChildren();
                // Children go under the scheme node of the cached tree and get its id as parent
                // id, so they attach under that scheme.
                schemeNode.addChildren(children);
                // 设置父节点ID
                children.forEach(e -> e.setParentid(schemeNode.getId()));
            }
            // Example: a scheme with 2500 organizations, three schemes in the map and a cached
            // clicked node means other schemes lose their organization nodes and the tree is
            // redrawn; with 2000 or fewer organizations, or only one scheme, just this node is
            // updated.
            if (orgIds.size() > MAX_ORG_NODES_LIMIT && schemeOrgMap.size() > 1 && this.getOrCacheLeftTreeClickNodeId(null) != null) {
                // 组织过多时只保留当前规则下的组织节点，重建整棵树
                List<TreeNode> dimGroupNodes = leftTreeNode.getChildren();
                if (CollectionUtils.isNotEmpty(dimGroupNodes) && dimGroupNodes.size() > 0) {
                    for (TreeNode dimGroupNode : dimGroupNodes) {
                        dimGroupNode.setIsOpened(true);
                        List<TreeNode> schemeNodes = dimGroupNode.getChildren();
                        if (CollectionUtils.isEmpty(schemeNodes)) {
                            continue;
                        }
                        for (TreeNode node : schemeNodes) {
                            if (!StringUtils.equals(node.getId(), schemeNode.getId())) {
                                // Emptied and collapsed schemes reload their organizations through
                                // queryTreeNodeChildren when expanded again.
                                node.setChildren(new ArrayList<>(0));
                                node.setIsOpened(false);
                            }
                        }
                    }
                    // Many nodes changed, so the client tree is rebuilt from the pruned tree and
                    // the cache is updated to match it.
                    treeView.deleteAllNodes();
                    treeView.addNode(leftTreeNode);
                    this.getOrCacheLeftTree(leftTreeNode);
                    treeView.expand(schemeNode.getId());
                    // Focusing also stores the scheme as the clicked node and refreshes the list.
                    this.focusNodeByNodeId(schemeNode.getId());
                }
            } else {
                // Normal path: only this node is sent to the client, and the cached tree now holds
                // its organizations.
                schemeNode.setIsOpened(true);
                treeView.updateNode(schemeNode);
                this.getOrCacheLeftTree(leftTreeNode);
            }
            long l2 = System.currentTimeMillis();
            log.info("loadCurSchemeOrgTree-time:" + (l2 - l1));
            log.info("orgIds-size:" + orgIds.size());
        }
    }

    private Long getSchemeIdByNodeId(String schemeNodeId) {
        // Callers must pass at least four parts; five-part organization ids also work because part
        // 3 is still the scheme id.
        return IDUtils.toLong(schemeNodeId.split("_")[3]);
    }

    private String getDimGroupShowName(String dimGroupStr, IModelCacheHelper cacheHelper) {
        // The label runs year, version, data type, while the key runs data type, year, version.
        // Example: "1_2_3" gives "<period 2 name>_<version 3 name>_<data type 1 name>"; a member
        // not found leaves its part out.
        StringBuilder dimGroupShowName = new StringBuilder();
        String[] split = dimGroupStr.split("_");
        Long datatypeId = IDUtils.toLong(split[0]);
        Long yearId = IDUtils.toLong(split[1]);
        Long versionId = IDUtils.toLong(split[2]);
        Member periodMember = cacheHelper.getMember("BudgetPeriod", null, yearId);
        if (periodMember != null) {
            dimGroupShowName.append(periodMember.getName()).append("_");
        }
        Member versionMember = cacheHelper.getMember("Version", null, versionId);
        if (versionMember != null) {
            dimGroupShowName.append(versionMember.getName()).append("_");
        }
        Member datatypeMember = cacheHelper.getMember("DataType", null, datatypeId);
        if (datatypeMember != null) {
            dimGroupShowName.append(datatypeMember.getName());
        }
        return dimGroupShowName.toString();
    }

    /**
     * 树模糊查询
     *
     * @param event 事件
     */
    public void search(SearchEnterEvent event) {
        // Old results are cleared first so an empty or unmatched search leaves no index for
        // previous/next.
        this.clearSearchCache();
        if (event.getText() != null && !"".equals(event.getText())) {
            this.searchMember(event.getText());//查询方法
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请输入名称，按回车键确认。", "BgApplyBillListBasePlugin_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void clearSearchCache() {
        this.getPageCache().remove(SEARCH_INDEX);
        this.getPageCache().remove(SEARCH_RESULT);
    }

    /**
     * Moves through the cached hits and does nothing when no list or index is cached. Example:
     * three hits at index 1, next focuses index 2; next again only shows the last-row tip.
     */
    private void searchOther(Boolean isNext) {
        long l1 = System.currentTimeMillis();
        List<String> searchResult = new ArrayList<>(10);
        String searchResultCache = this.getPageCache().get(SEARCH_RESULT);
        if (searchResultCache != null) {
            searchResult = (List<String>) SerializationUtils.deSerializeFromBase64(searchResultCache);
        }
        if (CollectionUtils.isEmpty(searchResult)) {
            return;
        }
        String searchIndexCache = this.getPageCache().get(SEARCH_INDEX);
        int searchIndex = -1;
        if (searchIndexCache != null) {
            searchIndex = Integer.parseInt(searchIndexCache);
        }
        if (searchIndex == -1) {
            return;
        }
        //校验边界
        if (searchIndex == 0 && !isNext) {
            this.getView().showTipNotification(ResManager.loadKDString("已经是第一条。", "DimensionManagerList_50", "epm-eb-formplugin", new Object[0]));
        } else if (searchIndex == searchResult.size() - 1 && isNext) {
            this.getView().showTipNotification(ResManager.loadKDString("已是最后一行数据。", "DimensionManagerList_51", "epm-eb-formplugin", new Object[0]));
        } else if (isNext && searchIndex + 1 < searchResult.size()) {
            String nodeId = searchResult.get(searchIndex + 1);
            this.getPageCache().put(SEARCH_INDEX, String.valueOf(searchIndex + 1));
            this.focusNodeByNodeId(nodeId);
        } else if (!isNext && searchIndex - 1 >= -1) {
            String nodeId = searchResult.get(searchIndex - 1);
            this.getPageCache().put(SEARCH_INDEX, String.valueOf(searchIndex - 1));
            this.focusNodeByNodeId(nodeId);
        }
        long l2 = System.currentTimeMillis();
        log.info("searchOther-time:" + (l2 - l1));
        log.info("searchIndex:" + searchIndex);
        log.info("searchResult.size:" + searchResult.size());
    }

    private void searchMember(String searchText) {
        // Matches group, scheme and every permitted organization text, including organizations not
        // yet loaded into the tree. The list is cached even when empty, but then no index is set,
        // so previous/next do nothing.
        long l1 = System.currentTimeMillis();
        TreeNode leftTree = this.getOrCacheLeftTree(null);
        Map<String, String> nodeIdToTextMap = this.getAllNodeIdToTextMap(leftTree);
        List<String> searchResult = this.getSearchResult(nodeIdToTextMap, searchText);
        this.getPageCache().put(SEARCH_RESULT, SerializationUtils.serializeToBase64(searchResult));
        if (CollectionUtils.isEmpty(searchResult)) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项。", "DimensionManagerList_52", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String firstMatchNodeId = searchResult.get(0);
        this.getPageCache().put(SEARCH_INDEX, "0");
        // Index 0 is stored before focusing so searchOther continues from the first hit.
        this.focusNodeByNodeId(firstMatchNodeId);

        long l2 = System.currentTimeMillis();
        log.info("searchMember-time:" + (l2 - l1));
        log.info("nodeIdToTextMap.size:" + nodeIdToTextMap.size());
        log.info("searchResult.size:" + searchResult.size());
    }

    private void focusNodeByNodeId(String nodeId) {
        TreeNode leftTree = this.getOrCacheLeftTree(null);
        if (leftTree == null) {
            return;
        }
        // The check below also lets five-part ids through when absent, because organization nodes
        // exist only after their scheme is loaded.
        TreeView treeView = this.getControl("treeviewap");
        //判断节点是否已在树中
        if (nodeId != null && (leftTree.getTreeNode(nodeId, 10) != null || nodeId.split("_").length == 5)) {
            TreeNode treeNode = leftTree.getTreeNode(nodeId, 10);
            if (treeNode != null) {
                List<TreeNode> childPathNodes = leftTree.getChildPathNodes(nodeId);
                childPathNodes.forEach(e -> {
                    // Ancestors are expanded so the target is visible; the target itself is not
                    // expanded.
                    if (!nodeId.equals(e.getId())) {
                        treeView.expand(e.getId());
                    }
                });
                treeView.focusNode(treeNode);
                this.getOrCacheLeftTreeClickNodeId(treeNode.getId());
                this.refleshRightBillList();
                return;
            }
            String[] split = nodeId.split("_");
            if (split.length == 5) {
                //数据类型_年_版本_规则_组织  5格，只要有_，就不需要判空了。
                int i = nodeId.lastIndexOf("_");
                String schemeNodeId = nodeId.substring(0, i);
                this.loadCurSchemeOrgTree(schemeNodeId);
                // loadCurSchemeOrgTree saved an updated tree to the cache, so the local copy is
                // stale and is read again.
                leftTree = this.getOrCacheLeftTree(null);
                if (leftTree == null) {
                    return;
                }
                TreeNode orgNode = leftTree.getTreeNode(nodeId, 10);
                // If the organization is still not found after loading, nothing is focused and the
                // list is not refreshed.
                if (orgNode != null) {
                    List<TreeNode> childPathNodes = leftTree.getChildPathNodes(nodeId);
                    childPathNodes.forEach(e -> {
                        if (!nodeId.equals(e.getId())) {
                            treeView.expand(e.getId());
                        }
                    });
                    treeView.focusNode(orgNode);
                    this.getOrCacheLeftTreeClickNodeId(orgNode.getId());
                    this.refleshRightBillList();
                }
            }
        } else {
            // 默认 点击全部
            List<TreeNode> dimGroupNodes = leftTree.getChildren();
            // This branch also covers null ids and stale ids from a previous tree: every scheme is
            // loaded and expanded and the first group is focused.
            if (CollectionUtils.isNotEmpty(dimGroupNodes)) {
                //展开节点
                this.expandTree(leftTree, treeView);
                // 激活选择第一组节点
                treeView.focusNode(leftTree.getChildren().get(0));
                //定位到第一个节点后应存储所选节点
                this.getOrCacheLeftTreeClickNodeId(leftTree.getChildren().get(0).getId());
                //刷新右侧单据列表
                this.refleshRightBillList();
            }
        }
    }

    private List<String> getSearchResult(Map<String, String> nodeIdToTextMap, String searchText) {
        List<String> searchResult = new ArrayList<>(10);
        for (Map.Entry<String, String> entry : nodeIdToTextMap.entrySet()) {
            String nodeId = entry.getKey();
            String text = entry.getValue();
            // String.contains is a case-sensitive substring match, and hits keep the map's order.
            if (text.contains(searchText)) {
                searchResult.add(nodeId);
            }
        }
        return searchResult;
    }

    private Map<String, String> getAllNodeIdToTextMap(TreeNode leftTree) {
        // Insertion order sets the search order: each group, then its schemes, each followed by
        // its organizations.
        Map<String, String> nodeIdToTextMap = new LinkedHashMap<>(16);// 注意顺序 有序的
        Map<String, String> dimGroupNodeIdText = this.getDimGroupNode(leftTree);
        Map<String, String> schemeNodeIdText = this.getSchemeNode(leftTree);
        this.addOrgNode(dimGroupNodeIdText, schemeNodeIdText, nodeIdToTextMap);
        return nodeIdToTextMap;
    }

    private void addOrgNode(Map<String, String> dimGroupNodeIdText, Map<String, String> schemeNodeIdText, Map<String, String> nodeIdToTextMap) {
        // Builds ids "schemeNodeId_orgId" in the five-part form that focusNodeByNodeId loads on
        // demand. An organization under two schemes appears twice with different ids, and groups
        // without scheme nodes never enter the map.
        Map<Long, Set<Long>> cacheSchemeOrgMap = getCacheSchemeOrgMap();
        Map<Long, String> orgIdNameMap = BgApplyBillUtils.getInstance().getDeepSortOrgIdNameMap(this.getModelId());
        for (Map.Entry<String, String> entry : schemeNodeIdText.entrySet()) {
            String schemeNodeId = entry.getKey();
            String schemeText = entry.getValue();
            // Dropping the last part gives the group id. Example: "1_2_3_7" becomes "1_2_3".
            String dimGroupNodeId = schemeNodeId.substring(0, schemeNodeId.lastIndexOf("_"));
            if (!nodeIdToTextMap.containsKey(dimGroupNodeId)) {
                nodeIdToTextMap.put(dimGroupNodeId, dimGroupNodeIdText.get(dimGroupNodeId));// 有顺序
            }
            nodeIdToTextMap.put(schemeNodeId, schemeText);
            Long schemeId = IDUtils.toLong(schemeNodeId.split("_")[3]);
            Set<Long> orgIds = cacheSchemeOrgMap.get(schemeId);
            if (CollectionUtils.isEmpty(orgIds)) {
                continue;
            }
            // Iterating orgIdNameMap instead of orgIds makes hits follow that map's order;
            // organizations missing from it cannot be found.
            for (Map.Entry<Long, String> orgEntry : orgIdNameMap.entrySet()) {
                if (orgIds.contains(orgEntry.getKey())) {
                    nodeIdToTextMap.put(schemeNodeId + "_" + orgEntry.getKey(), orgEntry.getValue());
                }
            }
        }
    }

    private Map<String, String> getDimGroupNode(TreeNode leftTree) {
        // Collects the first-level (group) nodes under the root in tree order.
        Map<String, String> dimGroupNodeIdText = new LinkedHashMap<>(16);
        List<TreeNode> dimGroupNodes = leftTree.getChildren();
        if (CollectionUtils.isNotEmpty(dimGroupNodes)) {
            for (TreeNode dimGroupNode : dimGroupNodes) {
                dimGroupNodeIdText.put(dimGroupNode.getId(), dimGroupNode.getText());
            }
        }
        return dimGroupNodeIdText;
    }

    private Map<String, String> getSchemeNode(TreeNode leftTree) {
        // Collects second-level (scheme) nodes; organization nodes below them are not included.
        Map<String, String> schemeNodeIdText = new LinkedHashMap<>(16);
        List<TreeNode> dimGroupNodes = leftTree.getChildren();
        if (CollectionUtils.isNotEmpty(dimGroupNodes)) {
            for (TreeNode dimGroupNode : dimGroupNodes) {
                List<TreeNode> schemeNodes = dimGroupNode.getChildren();
                if (CollectionUtils.isNotEmpty(schemeNodes)) {
                    for (TreeNode schemeNode : schemeNodes) {
                        schemeNodeIdText.put(schemeNode.getId(), schemeNode.getText());
                    }
                }
            }
        }
        return schemeNodeIdText;
    }

    private Map<Long, Set<Long>> getCacheSchemeOrgMap() {
        Map<Long, Set<Long>> schemeOrgMap = new HashMap<>(16);
        String schemeOrgMapCache = getPageCache().get(CACHE_SCHEME_ORG);
        // With nothing cached an empty map is returned, so callers find no organizations for any
        // scheme.
        if (schemeOrgMapCache == null) {
            log.info("buildOrgSet:schemeOrgMapCache is empty.");
            return schemeOrgMap;
        }
        return (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64(schemeOrgMapCache);
    }

    private void clearFocusNodeIdCache() {
        // Without a cached id, the next initSchemeTree focuses the first group.
        this.getPageCache().remove("LeftTreeClickNodeId");
    }
}
