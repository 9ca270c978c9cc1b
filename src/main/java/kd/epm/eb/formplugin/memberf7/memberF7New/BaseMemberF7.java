/*
 * Drives a member-picker form that shows one dimension's members as a tree and hands confirmation
 * to the returnDataToParent hook. On new data it restores a serialized BaseDataInfo from the show
 * parameter, sets the default view, configures the dimview field and builds the tree. Changing
 * dimview or dataset rebuilds the tree. Building runs queryMember (root first, then members,
 * optionally analysis-view virtual members), then getVirtualRoot and bulidTree, caches the result,
 * and passes it to updateTree. State shared between requests lives in the page cache: base info,
 * the whole tree, the lazy-load flag, added virtual member ids and account ids.
 */
package kd.epm.eb.formplugin.memberf7.memberF7New;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.entity.memberF7.BaseDataInfo;
import kd.epm.eb.common.entity.memberF7.BaseF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

public class BaseMemberF7 extends AbstractListPlugin implements SearchEnterListener, TreeNodeQueryListener {

    protected static final String CONTROL_DIMVIEW = "dimview";

    protected static final String CONTROL_DATASET = "dataset";


    /**
     * Depth passed to TreeNode.getTreeNode in findParentPath; it is not final, so a change affects
     * every instance.
     */
    protected static int MAX_LEVEL = 20;

    protected static final String BTN_OK = "btn_sure";

    protected static final String BTN_CANCEL = "btn_cancel";

    protected static final String BTN_PREVIOUS = "previous";

    protected static final String BTN_NEXT = "next";

    /**
     * Page-cache key holding "1" when the last built tree had more than 20 members, otherwise "0";
     * read by isLazyLoad.
     */
    protected static final String CACHE_LAZY_LOAD = "isLazyLoad";

    /**
     * Page-cache key of the Base64-serialized tree built by initMemberTree or
     * initAccountMemberTree.
     */
    protected static final String CACHE_WHOLE_TREE = "wholeTreeCache";

    /**
     * Page-cache key for the serialized baseInfo, written by cacheBaseInfo after a view switch and
     * read first by getBaseDataInfo.
     */
    protected static final String CACHE_BASE_INFO = "baseInfoCache";

    /**
     * Id of the wrapper node that getVirtualRoot adds; bulidTree and findParentPath recognize the
     * wrapper by this id.
     */
    protected static final String ALL_ROOT_ID = "ID-9527";

    /**
     * Page-cache key for the account ids that queryAccountMember found through control rules.
     */
    protected static final String ACCOUNT_IDS = "accountIds";

    /**
     * Set by checkDataTure on creation; other handlers restore it through getBaseDataInfo, so code
     * reading it directly should first assign getBaseDataInfo().
     */
    protected BaseDataInfo baseInfo;

    protected static final String SIMPLE_NAME = "simplename";

    /**
     * Decided in setDefaultValue before the tree is built; it controls whether simplename is
     * selected, copied into node data and shown.
     */
    protected boolean isShowSimpleNameFiled = true;

    @Override
    public void registerListener(final EventObject e) {
        // previous and next are registered too, but click in this class acts on neither.
        this.addClickListeners("previous", "next", "btn_sure", "btn_cancel");
    }


    @Override
    public void afterCreateNewData(final EventObject e) {
        // Order matters: checkDataTure assigns baseInfo, which setDefaultValue reads, and
        // setDefaultValue fixes isShowSimpleNameFiled before initMemberTree picks the select
        // fields.
        this.checkDataTure();
        this.setDefaultValue();
        this.setDimViewOrDataSetStyle();
        this.initMemberTree();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides the simplename column when setDefaultValue decided the dimension has none.
        if (!isShowSimpleNameFiled) {
            this.getView().setVisible(false, SIMPLE_NAME);
        }
        // When isNewEbForm holds, the view field is locked after binding, whatever
        // setDimViewOrDataSetStyle chose.
        if (isNewEbForm()) {
            this.getView().setEnable(false, CONTROL_DIMVIEW);
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        // OK hands over to returnDataToParent, which is empty here; cancel closes without
        // returning a value.
        if (BaseMemberF7.BTN_OK.equals(key)) {
            this.returnDataToParent();
        } else if (BaseMemberF7.BTN_CANCEL.equals(key)) {
            this.getView().close();
        }
    }

    @Override
    public void search(final SearchEnterEvent evt) {
    }

    @Override
    public void queryTreeNodeChildren(final TreeNodeEvent treeNodeEvent) {
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String key = ((Control) e.getSource()).getKey();
        if (CONTROL_DIMVIEW.equals(key) || CONTROL_DATASET.equals(key)) {
            // Blocks clearing dimview or dataset: a null posted value is cancelled, so the model
            // keeps its previous selection.
            if (e.getValue() == null) {
                e.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Reassigns baseInfo because the field may be unset in this request; getBaseDataInfo
        // restores it from the page cache or the show parameter.
        baseInfo = this.getBaseDataInfo();
        if (CONTROL_DIMVIEW.equals(key)) {
            Object value = this.getModel().getValue(CONTROL_DIMVIEW);
            if (value != null) {
                DynamicObject view = (DynamicObject) value;
                // After a view switch, members are read from the view member entity filtered by
                // the new view id. Caching the changed info lets getBaseDataInfo return it instead
                // of the original parameter.
                this.baseInfo.setMemberKey("eb_viewmember");
                this.baseInfo.setViewId(view.getLong("id"));
                this.cacheBaseInfo();
            }
            // The tree is rebuilt even when the value is null, with baseInfo unchanged.
            this.initMemberTree();
        } else if (CONTROL_DATASET.equals(key)) {
            this.initMemberTree();
        }
    }

    protected void returnDataToParent() {
    }

    private void checkDataTure() {
        // Precondition: the caller passes baseDataInfo as a Base64 string of a serialized
        // BaseDataInfo; otherwise the form stops with a business exception.
        final String baseDataInfo = (String) this.getView().getFormShowParameter().getCustomParam("baseDataInfo");
        if (baseDataInfo == null) {
            throw new KDBizException(ResManager.loadKDString("未找到相关维度信息。", "BaseMemberF7_0", "epm-eb-formplugin", new Object[0]));
        }
        this.baseInfo = (BaseDataInfo) SerializationUtils.deSerializeFromBase64(baseDataInfo);
        // A zero dimension or model id is treated the same as a missing parameter.
        if (0L == this.baseInfo.getDimId() || 0L == this.baseInfo.getModelId()) {
            throw new KDBizException(ResManager.loadKDString("未找到相关维度信息。", "BaseMemberF7_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    protected void setDefaultValue() {
        this.getModel().setValue(CONTROL_DIMVIEW, this.baseInfo.getViewId());
        if (!isNeedShowSimpleName()) {
            this.isShowSimpleNameFiled = false;
        }
    }

    protected void setDimViewOrDataSetStyle() {
        final IDataModel dataModel = this.getModel();
        final IFormView formView = this.getView();
        final BasedataEdit dimView = this.getControl(CONTROL_DIMVIEW);
        final List<QFilter> qFilters = new ArrayList<>(2);
        // Branches are checked in order, so an empty value hides the field, and the force-disable
        // flag wins over every filter choice.
        final Object object = dataModel.getValue(CONTROL_DIMVIEW);
        if (object == null) {
            formView.setVisible(Boolean.FALSE, new String[]{CONTROL_DIMVIEW});
        } else if (this.getF7Parameter().isForceDisableView()) {
            formView.setEnable(Boolean.FALSE, new String[]{CONTROL_DIMVIEW});
        } else if (this.isChangeType(this.baseInfo.getDimNumber())) {
            qFilters.add(new QFilter("model", "=", this.baseInfo.getModelId()));
            qFilters.add(new QFilter("dimension", "=", this.baseInfo.getDimId()));
            dimView.setQFilters(qFilters);
        }  else if (this.isEnableView(this.baseInfo, this.getF7Parameter())) {
            qFilters.add(new QFilter("id", "in", this.queryAllViewIds(this.baseInfo)));
            dimView.setQFilters(qFilters);
        } else {
            formView.setEnable(Boolean.FALSE, new String[]{CONTROL_DIMVIEW});
        }
    }

    private TreeNode getVirtualRoot(TreeNode root) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String isNeedVar = (String) formShowParameter.getCustomParam("isNeedVar");
        // The member root is wrapped only when the isNeedVar parameter passes
        // TemplateVarCommonUtil.checkIsVar; otherwise the real root is the tree root.
        boolean isVar = TemplateVarCommonUtil.checkIsVar(isNeedVar,"");
        if(!isVar){
            return root;
        }
        // The member root becomes the wrapper's first child, which bulidTree relies on to find it
        // again.
        TreeNode allRoot = new TreeNode("", ALL_ROOT_ID, "allRoot");
        allRoot.addChild(root);
        return allRoot;
    }

    protected void initMemberTree() {
        // members is a LinkedHashMap whose first entry is the level-1 root, since queryMember
        // inserts it before anything else; the next() call below depends on that.
        final Map<String, TreeNode> members = this.queryMember();
        // Example: a root plus 25 members gives size 26, so "1" is cached and isLazyLoad returns
        // true.
        this.getPageCache().put(BaseMemberF7.CACHE_LAZY_LOAD, members.size() > 20 ? "1" : "0");
        TreeNode virtualRoot = this.getVirtualRoot((TreeNode) members.entrySet().iterator().next().getValue());
        TreeNode root = this.bulidTree(members, virtualRoot);
        this.getPageCache().put(BaseMemberF7.CACHE_WHOLE_TREE, SerializationUtils.serializeToBase64((Object) root));
        this.updateTree(root);
    }

    protected Map<String, TreeNode> queryMember() {
        // getQfilters also refreshes baseInfo, so it runs before baseInfo is read below.
        final List<QFilter> qfilters = this.getQfilters();
        String seleectFileds = this.getSelectFields();
        final Map<String, TreeNode> members = new LinkedHashMap<String, TreeNode>(16);
        // getMemberRoot appends drcrdirect only to its own copy of the string, so the addition
        // below is still needed for the main query.
        final TreeNode memberRoot = this.getMemberRoot(seleectFileds);
        members.put(memberRoot.getId(), memberRoot);
        if (SysDimensionEnum.Account.getNumber().equals(this.baseInfo.getDimNumber())) {
            seleectFileds += ",drcrdirect";
        }

        // Sorted by level, then dseq and number, so shallower members enter the map first.
        DynamicObjectCollection query = QueryServiceHelper.query(this.baseInfo.getMemberKey(), seleectFileds, qfilters.toArray(new QFilter[0]), "level, dseq, number");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String isNeedVar = (String) formShowParameter.getCustomParam("isNeedVar");
        // TemplateVarUtil.addVar2TreeEntryRoot receives the result collection with isNeedVar and
        // onlySingle before any nodes are created from it.
        TemplateVarUtil.addVar2TreeEntryRoot(isNeedVar,baseInfo.getModelId(), baseInfo.getDimNumber(), query, (String) formShowParameter.getCustomParam("onlySingle"));


        if (query != null) {
            for (final DynamicObject object : query) {
                // Keyed by the id string, so a queried row with the root's id replaces the root
                // node but keeps the first position in the map.
                members.put(object.getString("id"), createNode(object));
            }
        }
        // 是否需要加入分析维度视图中对应的虚拟成员
        if (this.getF7Parameter().isNeedAddVirtualMember()) {
            // Analysis views tied to the current model, view and dimension; their view members are
            // the candidates for virtual members.
            Set<Long> dimViewIds = DimensionViewServiceHelper.queryAnalyseViewIdByUse(baseInfo.getModelId(), baseInfo.getViewId(), baseInfo.getDimId());
            QFilter qFilter = new QFilter("model", "=", baseInfo.getModelId()).and(new QFilter("view", "in", dimViewIds));
            DynamicObjectCollection viewMembers = QueryServiceHelper.query("eb_viewmember", "id,number,name,aggoprt,level,parent,isleaf,longnumber, memberid", qFilter.toArray(),
                    "level,dseq");
            // Keeps only rows whose underlying member comes from an analysis view.
            List<DynamicObject> virtualMembers = this.filterVirtualViewMember(viewMembers);
            Set<Long> addVirtualMemberIds = new HashSet<>(16);
            // 是否存在可选择的分析维度的虚拟成员标识范围
            boolean isNeedFilterOptionalMember = this.getF7Parameter().getOptionalNumber() != null;
            // 虚拟成员标识筛选过滤的范围
            Set<String> optionalNumberSet = new HashSet<>(16);
            if (isNeedFilterOptionalMember) {
                optionalNumberSet= new HashSet<>(this.getF7Parameter().getOptionalNumber());
            }
            for (final DynamicObject virtualMember : virtualMembers) {
                // 存在选择分析维度的虚拟范围，先进行筛选，再进行数据的添加
                if (isNeedFilterOptionalMember && !optionalNumberSet.contains(virtualMember.getString("number"))) {
                    continue;
                }
                addVirtualMemberIds.add(virtualMember.getLong("id"));
                final TreeNode node = createNode(virtualMember);
                // Unless a member with id "0" is in the map, bulidTree finds no parent for "0" and
                // hangs these nodes under the member root.
                node.setParentid("0");
                members.put(virtualMember.getString("id"), node);
            }
            // Cached even when empty, so getAddVirtualMemberIds can tell which tree nodes are
            // virtual.
            this.getView().getPageCache().put("addVirtualMemberIds", SerializationUtils.serializeToBase64(addVirtualMemberIds));
        }
        return members;
    }

    // 获取已加入树中的视图维度虚拟成员
    protected Set<Long> getAddVirtualMemberIds() {
        // Returns an empty set when queryMember has cached no ids, for example when virtual
        // members were not requested.
        Set<Long> addVirtualMemberIds = new HashSet<>(16);
        String addVirtualMemberIdsCache = this.getView().getPageCache().get("addVirtualMemberIds");
        if (addVirtualMemberIdsCache != null) {
            addVirtualMemberIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(addVirtualMemberIdsCache);
        }
        return addVirtualMemberIds;
    }


    // 筛选满足条件的虚拟成员
    private List<DynamicObject> filterVirtualViewMember(DynamicObjectCollection viewMembers) {
        List<DynamicObject> afterFilterVirtualMembers = new ArrayList<>();
        // Ids of the underlying members referenced by the view members.
        Set<Long> memberIds = new HashSet<>(16);
        viewMembers.forEach(e -> {
            memberIds.add(e.getLong("memberid"));
        });
        QFilter qFilter = new QFilter("id", "in", memberIds);
        QFilter qFilter1 = new QFilter("membersource", "=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        // The dimension's membermodel field names the entity that holds its members; without a
        // dimension row nothing is added.
        DynamicObject query1 = QueryServiceHelper.queryOne("epm_dimension", "membermodel", new QFilter("model", "=", baseInfo.getModelId()).and(new QFilter("number", "=", baseInfo.getDimNumber())).toArray());
        if (query1 == null) {
            return afterFilterVirtualMembers;
        }
        Set<String> relVirtualMemberIds = new HashSet<>(16);
        // Reads that member entity, restricted to the referenced ids whose membersource is the
        // analysis-view source, and returns id again as memberid.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("filterVirtualViewMember", query1.getString("membermodel"), "id,number,name,aggoprt,level,parent,isleaf,longnumber, id as memberid", new QFilter[]{qFilter, qFilter1}, "level,dseq");
        if (!dynamicObjects.isEmpty()) {
            for (final DynamicObject object : dynamicObjects) {
                relVirtualMemberIds.add(object.getString("id"));
            }
        }

        // Without a view, these member rows are returned. With a view, the view member rows whose
        // memberid matches one of them are returned, so node ids stay view member ids.
        if (IDUtils.isNull(baseInfo.getViewId())) {
            // 没有视图时直接返回查询到的虚拟成员
            afterFilterVirtualMembers.addAll(dynamicObjects);
        } else {
            viewMembers.forEach(e -> {
                // Both sides are compared as strings, since relVirtualMemberIds holds
                // getString("id") values.
                if (relVirtualMemberIds.contains(e.getString("memberid"))) {
                    afterFilterVirtualMembers.add(e);
                }
            });
        }
        return afterFilterVirtualMembers;
    }

    protected TreeNode getMemberRoot(String seleectFileds) {
        // Picks the level-1 member of the model and dimension, and of the view when one is set.
        final QFBuilder qfBuilder = new QFBuilder("model", "=", this.baseInfo.getModelId());
        qfBuilder.add("dimension", "=", this.baseInfo.getDimId());
        if (IDUtils.isNotNull(this.baseInfo.getViewId())) {
            qfBuilder.add("view", "=", this.baseInfo.getViewId());
        }
        qfBuilder.add("level", "=", 1);
        if (SysDimensionEnum.Account.getNumber().equals(this.baseInfo.getDimNumber())) {
            seleectFileds += ",drcrdirect";
        }
        final DynamicObject object = QueryServiceHelper.queryOne(this.baseInfo.getMemberKey(), seleectFileds, qfBuilder.toArray());
        if (object == null) {
            // Locks the view and allchilden fields before throwing.
            this.getView().setEnable(false, new String[]{"dimview", "allchilden"});
            throw new KDBizException(ResManager.loadKDString("数据错误，未找到根节点，请检查数据。", "BaseMemberF7_1", "epm-eb-formplugin", new Object[0]));
        }
        final TreeNode node = this.createNode(object);
        // Parent "-1" marks the top of the member tree; findParentPath stops once a parent id is
        // not found in the tree.
        node.setParentid("-1");
        return node;
    }

    protected TreeNode bulidTree(final Map<String, TreeNode> members, TreeNode root) {
        // When the root is the ALL_ROOT_ID wrapper, members hang under its first child; otherwise
        // they hang under the root itself.
        TreeNode memberRoot = ALL_ROOT_ID.equals(root.getId()) ? (TreeNode) root.getChildren().get(0) : root;
        for (final Map.Entry<String, TreeNode> entry : members.entrySet()) {
            final String id = entry.getKey();
            if (id.equals(memberRoot.getId())) {
                continue;
            }
            final TreeNode node = entry.getValue();
            // A member with id "11" is placed under the outer root, which is the wrapper when
            // there is one, instead of under its stored parent.
            if ("11".equals(id)) {
                node.setParentid(root.getId());
                root.addChild(node);
                continue;
            }
            final String parentid = node.getParentid();
            // Parents are looked up in the map, so map order sets only child order, not whether a
            // link is made. Example: a node whose parent id "500" is absent becomes a child of the
            // member root, and its parentid is rewritten to the root's id.
            final TreeNode parentNode = members.get(parentid);
            if (parentNode == null) {
                node.setParentid(memberRoot.getId());
                memberRoot.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }
        return root;
    }

    protected void updateTree(final TreeNode root) {
    }

    protected TreeNode createNode(final DynamicObject object) {
        // Every node copies these fields into its data map, so the select list must contain id,
        // number, longnumber, name, aggoprt, parent, level, isleaf and memberid.
        final String id = object.getString("id");
        final String number = object.getString("number");
        final String longnumber = object.getString("longnumber");
        final String name = object.getString("name");
        final String aggoprt = object.getString("aggoprt");
        final String parentId = object.getString("parent");
        final int level = object.getInt("level");
        final boolean isleaf = object.getBoolean("isleaf");
        final String memberid = object.getString("memberid");
        final TreeNode node = new TreeNode();
        node.setId(id);
        node.setParentid(parentId);
        node.setText(name);
        node.setLeaf(isleaf);
        final Map<String, Object> data = new HashMap<String, Object>(16);
        data.put("id", id);
        data.put("number", number);
        data.put("longnumber", longnumber);
        data.put("name", name);
        data.put("aggoprt", aggoprt);
        data.put("parentId", parentId);
        data.put("level", level);
        data.put("isleaf", isleaf);
        data.put("memberid", memberid);
        // Members whose long number starts with the Account dimension number also need drcrdirect
        // selected; queryMember and queryAccountMember add it for that dimension.
        if (longnumber.startsWith(SysDimensionEnum.Account.getNumber())) {
            data.put("drcrdirect", object.getString("drcrdirect"));
        }
        // Checked against the row's own properties, so a query without simplename still yields a
        // node.
        if (isShowSimpleNameFiled && object.getDataEntityType().getProperties().containsKey("simplename")) {
            data.put(SIMPLE_NAME, object.getString(SIMPLE_NAME));
        }
        node.setData(data);
        return node;
    }


    protected List<QFilter> getQfilters() {
        // Requires the form to be shown with a ListShowParameter. Its list filters are copied into
        // a new ArrayList, so the removal below leaves the parameter's list untouched.
        final List<QFilter> qFilters = new ArrayList<QFilter>(((ListShowParameter) this.getView().getFormShowParameter()).getListFilterParameter().getQFilters());
        this.baseInfo = this.getBaseDataInfo();
        final String dimNumber = this.baseInfo.getDimNumber();
        // The view filter uses the id selected in dimview (0 when empty), not the id stored in
        // baseInfo; baseInfo only decides whether the filter applies.
        if (IDUtils.isNotNull(this.baseInfo.getViewId())) {
            qFilters.add(new QFilter("view", "in", new Long[]{this.getBaseDataEditId(BaseMemberF7.CONTROL_DIMVIEW)}));
        }
        // For AuditTrail, members with use "40" are excluded unless decomposition was requested.
        if ("AuditTrail".equals(dimNumber) && !this.getF7Parameter().isQueryDecompose()) {
            qFilters.add(new QFilter("use", "!=", "40"));
        }
        // 是否忽略可用禁用状态
        if (this.getF7Parameter().isIgnoreEnable()) {
            // Drops every filter on the enable property, ignoring case, so disabled members also
            // appear.
            qFilters.removeIf(e -> "enable".equalsIgnoreCase(e.getProperty()));
        }
        return qFilters;
    }

    protected boolean isLazyLoad() {
        final String cache = this.getPageCache().get(BaseMemberF7.CACHE_LAZY_LOAD);
        // A missing flag counts as not lazy.
        return cache != null && !"0".equals(cache);
    }

    protected BaseDataInfo getBaseDataInfo() {
        // Returns the field when it is set. Otherwise it deserializes the cached copy, falling
        // back to the original show parameter, and does not store the result in the field.
        if (this.baseInfo != null) {
            return this.baseInfo;
        }
        String info = this.getPageCache().get(BaseMemberF7.CACHE_BASE_INFO);
        if (info == null) {
            info = (String) this.getView().getFormShowParameter().getCustomParam("baseDataInfo");
        }
        return (BaseDataInfo) SerializationUtils.deSerializeFromBase64(info);
    }

    protected void cacheBaseInfo() {
        // Pairs with getBaseDataInfo: after this call, other handlers restore the updated info
        // instead of the show parameter.
        this.getPageCache().put(BaseMemberF7.CACHE_BASE_INFO, SerializationUtils.serializeToBase64((Object) this.baseInfo));
    }

    protected Long getBaseDataEditId(final String key) {
        final Object value = this.getModel().getValue(key);
        if (value == null) {
            // 0 stands for no selection.
            return 0L;
        }
        return ((DynamicObject) value).getLong("id");
    }

    protected BaseF7Parameter getF7Parameter() {
        // Deserialized on every call, so changes to the returned object are not kept.
        return (BaseF7Parameter) SerializationUtils.deSerializeFromBase64(
                (String) this.getView().getFormShowParameter().getCustomParam("f7Parameter"));
    }

    protected String getSelectFields() {
        final StringBuilder seleectFileds = new StringBuilder("id,number,name,aggoprt,level,parent,isleaf,longnumber");
        // Without a view, id is aliased as memberid, so createNode reads the same field name in
        // both cases.
        if (IDUtils.isNull(this.baseInfo.getViewId())) {
            seleectFileds.append(", id as memberid");
        } else {
            seleectFileds.append(", memberid");
        }
        if (isShowSimpleNameFiled) {
            seleectFileds.append("," + SIMPLE_NAME);
        }
        return seleectFileds.toString();
    }

    protected List<String> findParentPath(final TreeNode root, final String focusId, final List<String> parentPath) {
        if (StringUtils.isNotEmpty(focusId)) {
            // Walks upward from focusId. Each found node's id is appended, then its parent is
            // searched, until the id is empty, no node is found or the wrapper root is reached.
            // Example: C under B under root A gives [C, B, A], child first.
            final TreeNode node = root.getTreeNode(focusId, BaseMemberF7.MAX_LEVEL);
            if (node != null && !BaseMemberF7.ALL_ROOT_ID.equals(node.getId())) {
                parentPath.add(node.getId());
                this.findParentPath(root, node.getParentid(), parentPath);
            }
        }
        return parentPath;
    }

    private Set<Object> queryAllViewIds(BaseDataInfo baseInfo) {
        Set<Object> ids = new HashSet<>(16);
        long viewId = baseInfo.getViewId();
        // A zero view id or an unknown view yields an empty set.
        if (viewId == 0L) {
            return ids;
        }
        DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview");
        if (view == null) {
            return ids;
        }
        QFBuilder qf = new QFBuilder("model", "=", baseInfo.getModelId());
        qf.add("dimension", "=", baseInfo.getDimId());
        Long parentId;
        // A view with usage "0" is its own group head; any other view uses its parent as the head.
        if ("0".equals(view.get("usage"))) {
            parentId = view.getLong("id");
        } else {
            parentId = view.getLong("parent.id");
        }
        qf.add("parent", "=", parentId);
        // The result holds every view of this model and dimension under the head, plus the head
        // itself.
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_dimensionview", "id", qf.toArray());
        ids.addAll(objectMap.keySet());
        ids.add(parentId);
        return ids;
    }

    protected void cacheViewId() {
        // The key in the parent view's page cache is sign plus "viewId", using the dimension
        // number when no sign is passed. The value is the selected dimview id, "0" when empty.
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        if (sign == null) {
            sign = this.getBaseDataInfo().getDimNumber();
        }
        final Object service = this.getView().getParentView().getService(IPageCache.class);
        if (service != null) {
            ((IPageCache) service).put(sign + "viewId", String.valueOf(this.getBaseDataEditId("dimview")));
        }
    }

    protected boolean isChangeType(final String dimNumber) {
        return "ChangeType".equals(dimNumber);
    }

    protected boolean isAccount(final String dimNumber) {
        return "Account".equals(dimNumber);
    }

    protected boolean isEntity(final String dimNumber) {
        return "Entity".equals(dimNumber);
    }

    protected boolean isEnableView(BaseDataInfo baseInfo, BaseF7Parameter paramete) {
        String dimNumber = baseInfo.getDimNumber();
        // True only when the analysis-view option is on and the dimension is Entity or has no
        // SysDimensionEnum.getEnumByNumberNew entry.
        return paramete.isOpenAnalyseView()
                && (isEntity(dimNumber)
                || SysDimensionEnum.getEnumByNumberNew(baseInfo.getDimNumber())==null);
    }

    protected void initAccountMemberTree(String accountType) {
        // Removed first, so account ids from an earlier control-rule tree do not remain after
        // switching modes or when no rule is found.
        getPageCache().remove(ACCOUNT_IDS);
        Map<String, TreeNode> members;
        // Type "1" shows only control-rule accounts, with allchilden forced to "0" and locked.
        // Other types show the normal member tree, with allchilden "1" and editable.
        if ("1".equals(accountType)) {
            members = this.queryAccountMember();
            getModel().setValue("allchilden", "0");
            getView().setEnable(false, "allchilden");
        } else {
            members = this.queryMember();
            getModel().setValue("allchilden", "1");
            getView().setEnable(true, "allchilden");
        }
        getView().updateView();
        // Same caching and tree building as initMemberTree, applied to whichever member map was
        // chosen.
        getPageCache().put(CACHE_LAZY_LOAD, members.size() > 20 ? "1" : "0");
        TreeNode virtualRoot = getVirtualRoot((TreeNode) members.entrySet().iterator().next().getValue());
        TreeNode root = bulidTree(members, virtualRoot);
        getPageCache().put(CACHE_WHOLE_TREE, SerializationUtils.serializeToBase64(root));
        updateTree(root);
    }

    private Map<String, TreeNode> queryAccountMember() {
        Map<String, TreeNode> members = new LinkedHashMap<>(16);
        String seleectFileds = getSelectFields();

        TreeNode memberRoot = this.getMemberRoot(seleectFileds);
        members.put(memberRoot.getId(), memberRoot);

        List<Long> allMainIds = new LinkedList<>();
        // Control-rule main ids for the current model and business model.
        String sql = "select distinct fid from t_eb_controlrulemain where fmodelid = ? and fbussmodelid = ?";
        try (DataSet ds = DB.queryDataSet("queryOrg", DBRoute.of("epm"), sql, new Object[]{this.baseInfo.getModelId(), this.baseInfo.getBusModelId()})) {
            for (Row row : ds) {
                allMainIds.add(row.getLong("fid"));
            }
        }
        // With no rule, only the root is returned and no account ids are cached.
        if (allMainIds.size() == 0) {
            return members;
        }
        List<Long> accountIds = new LinkedList<>();
        StringBuilder accountSql = new StringBuilder("select distinct faccountid from t_eb_controlruleaccount where fid in(");
        // One placeholder per id, then the trailing comma becomes the closing parenthesis.
        // Example: three ids give "in(?,?,?)". The size check above guarantees at least one.
        for (int i = 0; i < allMainIds.size(); i++) accountSql.append('?').append(',');
        accountSql.setCharAt(accountSql.length() - 1, ')');
        try (DataSet ds = DB.queryDataSet("queryAccount", DBRoute.of("epm"), accountSql.toString(), allMainIds.toArray())) {
            for (Row row : ds) {
                accountIds.add(row.getLong("faccountid"));
            }
        }
        getPageCache().put(ACCOUNT_IDS, SerializationUtils.serializeToBase64(accountIds));

        final List<QFilter> qfilters = this.getQfilters();
        // The account ids narrow the usual filters; an empty id list is still passed into the
        // filter.
        qfilters.add(new QFilter("id", "in", accountIds));
        if (SysDimensionEnum.Account.getNumber().equals(this.baseInfo.getDimNumber())) {
            seleectFileds += ",drcrdirect";
        }
        // Unlike queryMember, sorted only by level and dseq.
        DynamicObjectCollection query = QueryServiceHelper.query(this.baseInfo.getMemberKey(), seleectFileds, qfilters.toArray(new QFilter[0]), "level ,dseq ");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String isNeedVar = (String) formShowParameter.getCustomParam("isNeedVar");
        TemplateVarUtil.addVar2TreeEntryRoot(isNeedVar,baseInfo.getModelId(), baseInfo.getDimNumber(), query, (String) formShowParameter.getCustomParam("onlySingle"));

        if (query != null) {
            for (final DynamicObject object : query) {
                members.put(object.getString("id"), this.createNode(object));
            }
        }

        return members;
    }

    /**
     * 是否需要展示简称字段
     *
     * @return true展示  false不展示
     */
    protected boolean isNeedShowSimpleName() {
        // Entity, Account, and any dimension for which SysDimensionEnum.include with true returns
        // false all show the simple name.
        String dimensionNumber = getBaseDataInfo().getDimNumber();
        return SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)
                || SysDimensionEnum.Account.getNumber().equals(dimensionNumber)
                || !SysDimensionEnum.include(dimensionNumber, true);
    }


}
