/*
 * A form plugin for editing one dimension view. For entity views (usage "0") it fills the
 * entryentity grid with the saved member selection. For analysis views it builds a left tree from
 * the dimension or a base view and a right tree of the view's own members. afterCreateNewData
 * reads the model, dimension and view ids from the show parameters and writes them to the page
 * cache. getModelId, getDimensionId, getDimensionNumber and getViewId read them back from there,
 * so that cache must be filled before any tree or grid is built. Each tree is built by
 * createMemberMapList, then setTreeNode and createNode, and is cached by tree key. Its
 * number-to-id map is cached under "lefttreeids" or "righttreeids". A cached "isCopy" flag
 * switches the right tree to copy mode, which gives preset members new ids and numbers with a
 * "copy" suffix.
 */
package kd.epm.eb.formplugin.dimension.view;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.dimension.view.ViewMemberSelectedPojo;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.memberf7.newf7.base.SearchControlPojo;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISearchTree;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

/**
 * 编辑视图
 *
 * 树控件设计：
 * lefttreeview——左侧树
 * righttreeview——右侧树
 * */
public class OrganizationViewEditPlugin extends MainSubAbstractFormPlugin implements DimensionViewConstant, TreeNodeClickListener, ISearchTree {

    protected static final String LEFT_PRE = "leftpre";              //左边树详情属性上一个查找按钮

    protected static final String LEFT_NEXT = "leftnext";            //下一个查找按钮

    /**
     * Key of the toolbar whose item clicks registerListener routes to this plugin.
     */
    protected static final String TOOLBAR = "toolbarap";

    /**
     * Column keys of the entryentity grid. NUMBER and NAME are the row-level vnumber/vname fields,
     * which are separate from the header fields "number" and "name" that setPageValue fills.
     */
    private static final String MEMBERID = "memberid";

    private static final String RIGHT_MEMBER = "rightmember";

    private static final String NUMBER = "vnumber";

    private static final String NAME = "vname";

    private static final String RANGE = "range";

    private static final String LEVEL = "level";

    private static final String SOURCE = "source";

    private static final String CUR_LEVEL = "curlevel";

    /**
     * Page-cache key for a JSON map from member id to member number for the grid's current
     * selection. setEntryDefault and isPageValueByEntry both write it.
     */
    private static final String RIGHT_IDS="rightIds";

    /**
     * Page-cache key for the same id-to-number map as loaded from a saved entity view. Only
     * isPageValueByEntry writes it, so a new view has no initial snapshot.
     */
    private static final String INIT_RIGHT_IDS="initRightIds";

    private static final Log log = LogFactory.getLog(OrganizationViewEditPlugin.class);

    /**
     * 初始化页面
     */
    @Override
    public void initialize() {

        super.initialize();
        innerInitialize();
    }


    /**
     * 注册某些事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"add", "remove"});
        this.addItemClickListeners(new String[]{TOOLBAR, "advcontoolbarap"});

        // Both trees report node clicks to this plugin through its TreeNodeClickListener role.
        TreeView leftTree = (TreeView) this.getControl("lefttreeview");
        leftTree.addTreeNodeClickListener(this);

        TreeView rightTree = (TreeView) this.getControl("righttreeview");
        rightTree.addTreeNodeClickListener(this);

        // The view and page cache are captured in locals so the anonymous search listener can use
        // them when Enter is pressed later.
        IFormView view = this.getView();
        IPageCache pageCache = getPageCache();
        /*
         * 成员树搜索框
         * */
        Search sr = (Search) this.getControl("searchapright");
        sr.addEnterListener(new SearchEnterListener(){
            @Override
            public void search(SearchEnterEvent event) {
                // The right tree's control key is also used as its cache key, matching the
                // "righttreeview" key that initRightTree passes to setTreeCache. The other three
                // strings name the result, focus and previous-result entries for this search.
                TreeSearchUtil.TreeSearchParam RParam = new TreeSearchUtil.TreeSearchParam("righttreeview", "righttreeview",
                        "rresult", "rfocus", "roldcache");
                // The search text is lower-cased and trimmed before matching, so " ABC " and "abc"
                // search alike.
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache, RParam);
            }
        });

    }


    /**
     * 加载页面数据前
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // getF7Parameter offers seven range items and sets RangeEnum.ALL as the default, so
        // showscope starts on ALL's index.
        MemberF7Parameter f7Param = getF7Parameter();
        ComboEdit showScope = (ComboEdit) this.getControl("showscope");
        showScope.setComboItems(f7Param.getRangeItems());
        setDefaultValue(f7Param, "showscope");
    }

    /**
     * Stores the range index as a string in the given combo field. It falls back to RangeEnum.ONLY
     * only when the parameter has no default, which never happens with this class's
     * getF7Parameter.
     */
    protected void setDefaultValue(MemberF7Parameter f7Param, String controlKey) {
        if (f7Param.getDefRangeValue() != null) {
            this.getModel().setValue(controlKey, String.valueOf(f7Param.getDefRangeValue().getIndex()));
        } else {
            this.getModel().setValue(controlKey, String.valueOf(RangeEnum.ONLY.getIndex()));
        }
    }

    /**
     * 加载页面数据后
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The property tab is only shown for the Entity dimension and is hidden for every other
        // dimension number.
        if (!SysDimensionEnum.Entity.getNumber().equals(this.getDimensionNumber())) {
            this.getView().setVisible(false, new String[]{"tabproperty"});
        }
        // initPropertyTree also runs at the end of afterCreateNewData, so on a new form the
        // property tree is built twice, once in each hook.
        initPropertyTree();
    }

    /**
     * 新增页面数据加载时，加载视图数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The form starts in the single-tree layout with the helper grid columns hidden. Later
        // branches switch to the two-tree layout when an analysis view is involved.
        this.getView().setVisible(false, new String[]{"curlevel", "memberid", "source"});
        setVisibleAndEnable(false);
        IFormView view = this.getView();
        boolean isCopy = false;
        Object modelObj = view.getFormShowParameter().getCustomParam("model");
        // The 0L comparisons below treat a zero id as absent for model, dimension and view.
        Long model = IDUtils.toLong(modelObj);

        Long dimensionId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("dimensionId"));
        Long viewId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("viewId"));
        // Copy mode: when there is no viewId but copyViewId is present, the copied view is loaded
        // as the source and isCopy marks it. setPageValue then blanks its number and name, and
        // copy mode renames members.
        if (viewId == 0L) {
            Object copyView = view.getFormShowParameter().getCustomParam("copyViewId");
            if (copyView != null) {
                viewId = IDUtils.toLong(copyView);
                isCopy = true;
            }
        }
        // Both checks return before anything is cached or any tree is built, so the form stays
        // empty after the tip.
        if (model == 0L) {
            view.showTipNotification(ResManager.loadKDString("加载体系失败","OrganizationViewEditPlugin_0","epm-eb-formplugin",new Object[0]));
            return;
        }
        if (dimensionId == 0L) {
            view.showTipNotification(ResManager.loadKDString("加载维度失败","OrganizationViewEditPlugin_1","epm-eb-formplugin",new Object[0]));
            return;
        }
        // The dimension is set by id and read back as an entity, so a stale id gives null and
        // stops here.
        this.getModel().setValue("dimension", dimensionId);
        DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
        if (dimension == null) {
            return;
        }
        String dimNumber = dimension.getString("number");
        //判断是什么树型组织架构
        String memberKey = DimensionServiceHelper.getMemberKeyByDimNum(dimNumber);
        this.getModel().setValue("dimname", dimension.getString("name"));

        // These entries must be cached before setPageValue and the tree builders run, because
        // getModelId returns 0 without "model" and the others also read the cache first.
        this.getPageCache().put("model", model.toString());
        this.getPageCache().put("dimensionId", dimensionId.toString());
        this.getPageCache().put("dimensionNumber", dimNumber);
        // The viewId stays cached only when setPageValue found the view; a view that no longer
        // exists falls back to the defaults of a new view.
        if(viewId!=0L){
            // When the view is missing, setPageValue returns before caching "viewId", so
            // getViewId() is null here and the new-view defaults apply.
            setPageValue(viewId,memberKey,isCopy);
            if(getViewId()!=null){
                this.getPageCache().put("viewId",viewId.toString());
            }else{
                setEntryDefault(memberKey,dimensionId,dimNumber);
                initLeftTree();
            }
        }else{
            setEntryDefault(memberKey,dimensionId,dimNumber);
            initLeftTree();
        }
        // For new-style models, usage is forced to "1" and hidden. isUsage() is then false, so
        // selectCountAnalyseView takes its analysis-view branch.
        if(NewEbAppUtil.isNewEbModel(model)){
            this.getView().setVisible(false,"usage");
            this.getModel().setValue("usage","1");
            selectCountAnalyseView();
        }
        initPropertyTree();
    }


    /**
     * 页面加载视图原数据(除视图区间数据)
     */
    private void setPageValue(Long viewId,String memberKey,boolean isCopy){
        //编辑页面初始化
        DynamicObject dimensionView = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        // A missing view returns before "viewId" is cached. The caller relies on this to detect
        // the case.
        if (dimensionView == null) {
            this.getView().showTipNotification(ResManager.loadKDString("该视图不存在。","OrganizationViewEditPlugin_2","epm-eb-formplugin",new Object[0]));
            return;
        }
        String usage = dimensionView.getString("usage");
        // "viewId" must be cached before initRightTree, which reads it to choose between a fresh
        // root and the saved view members.
        this.getPageCache().put("viewId", viewId.toString());

        // The "isCopy" entry stays in the page cache. isCopy() checks it later in
        // createMemberMapList and getViewExistDimMembers.
        if(isCopy==true){
            this.getPageCache().put("isCopy","true");
        }
        if("0".equals(usage)) {
            //实体视图
            isPageValueByEntry(viewId,memberKey,dimensionView, isCopy);
            // Entity views list their members in the grid, but the left tree is still built from
            // the whole dimension.
            initLeftTree();
        }else{
            // 分析视图
            IDataModel dataModel = this.getModel();
            String number = dimensionView.getString("number");
            String name = dimensionView.getString("name");
            DynamicObject baseview = (DynamicObject)dimensionView.get("baseview");
            // When the base view's source is "1", the left tree shows the whole dimension.
            // Otherwise it shows only the base view's saved members.
            if(isViewByBenchmark(baseview.getLong("id"))){//是基准视图
                initLeftTree();
            }else{
                createLeftViewTree(baseview.getLong("id"));
            }
            // The left tree is built before the right one. With "viewId" cached, initRightTree
            // loads this view's members rather than cloning the cached "rootNode".
            setComboEdit(baseview);
            initRightTree();
            dataModel.setValue("usage", "1");
            String[] unableKeys = null;
            // A copy keeps only usage locked and clears number and name for new input. Editing
            // locks both number and usage.
            if(isCopy){
                name = "";
                number = "";
                unableKeys = new String[]{"usage"};
            }else{
                unableKeys = new String[]{"number", "usage"};
            }

            dataModel.setValue("number", number);
            dataModel.setValue("name", name);
            this.getView().setEnable(false, unableKeys);
            // Switches to the two-tree layout, with the scope panel shown and the "contain"
            // checkbox hidden but set to true.
            this.getView().setVisible(true, new String[]{"flexrighttree", "advcontoolbarap", "flexsearchap", "flexplefttree"});
            this.getView().setVisible(false, new String[]{"flexpanelap161"});
            this.getView().setVisible(false, new String[]{"contain"});
            this.getView().setVisible(true, new String[]{"flexpanelapscope"});
            getModel().setValue("contain", true);
        }
    }

    /**
     * 截取字符串到指定长度
     * @param propertyValue
     * @param length
     * @return
     */
    private String limitLength(String propertyValue,int length){
        // Cuts from the start: a 55-character value keeps its first 50 characters, and a
        // 12-character value is returned unchanged.
        if(propertyValue.length()>length){
            propertyValue=propertyValue.substring(0,length);
        }
        return propertyValue;
    }

    /**
     * 根据视图ID判断该视图是否基准视图(true：是基准视图，false：非基准视图)
     * @param viewId
     * @return
     */
    private boolean isViewByBenchmark(Long viewId){
        // Source "1" marks a benchmark view. A view id with no row also returns false.
        QFBuilder qfBuilder = new QFBuilder("id","=",viewId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dimensionview", SOURCE, qfBuilder.toArray());
        if(dynamicObject!=null){
            return StringUtils.equals("1",dynamicObject.getString(SOURCE));
        }
        return false;
    }

    /**
     * 加载实体页面数据
     */
    private void isPageValueByEntry(Long viewId,String memberKey,DynamicObject dimensionView, boolean isCopy){
        IDataModel dataModel = this.getModel();
        String number = dimensionView.getString("number");
        String name = dimensionView.getString("name");


        // Copying blanks number and name for the user to fill in. Editing keeps them and locks
        // number and usage.
        if (isCopy == true) {
            name = "";
            number = "";
        } else {
            this.getView().setEnable(false, new String[]{"number", "usage"});
        }

        dataModel.setValue("number", number);
        dataModel.setValue("name", name);

        // The saved selection rows of eb_membersaveselect are read in curlevel order.
        String fields = "id,memberid,dimension,range,levelcount,curlevel,source,view";
        QFilter qFilter = new QFilter("view", "=", viewId);
        DynamicObjectCollection dynamicObjects= QueryServiceHelper.query("eb_membersaveselect",fields,new QFilter[]{qFilter},
                "curlevel asc");
        // A view with no saved selection is shown like a new view, with the default root row and,
        // for user-defined dimensions, the preset member row.
        if (dynamicObjects.size() == 0) {

            setEntryDefault(memberKey,getDimensionId(), getDimensionNumber());
            return;
        }
        boolean hasRefByBusModel = false;
        // A copy is never checked for business-model references, so its range and level cells stay
        // editable.
        if(!isCopy){
            //视图已分析则禁用视图类型，已分析视图无法更改视图范围
            hasRefByBusModel = checkUsedInBizModel(viewId);
        }

        // Saved rows are keyed by member id string, so two rows for the same member keep only the
        // last one.
        Map<String, ViewMemberSelectedPojo> map = new LinkedHashMap<>(dynamicObjects.size());
        List<Long> memIds = new ArrayList<>(dynamicObjects.size());

        for (DynamicObject dy : dynamicObjects) {
            String id = dy.getString("id");
            String memberId = dy.getString(MEMBERID);
            ViewMemberSelectedPojo viewMem = new ViewMemberSelectedPojo(id, memberId, dy.getLong("dimension"),
                    dy.getString(RANGE), dy.getString("levelcount"), dy.getInt(CUR_LEVEL), dy.getString(SOURCE),viewId);
            map.put(memberId, viewMem);
            memIds.add(Long.parseLong(memberId));
        }

        // Grid order follows the member entity's level,dseq order, not the saved curlevel order.
        // Saved rows whose member no longer exists are dropped.
        QFilter qFilter1 = new QFilter("id", "in", memIds);
        DynamicObjectCollection members = QueryServiceHelper.query(memberKey, "id,number,name,level",
                new QFilter[]{qFilter1}, "level,dseq");
        // Returning here happens before deleteEntryData, so any rows already in the grid remain.
        if (members.size() == 0) {
            return;
        }
        this.getModel().deleteEntryData("entryentity");

        // One row is created per member found. row[i] advances only for members that matched a
        // saved row.
        int[] row = getModel().batchCreateNewEntryRow("entryentity", members.size());
        int i = 0;

        Map<String, String> existMap = new HashMap<>(members.size());
        for (DynamicObject member : members) {
            ViewMemberSelectedPojo viewSelect = map.get(member.getString("id"));
            if (viewSelect == null) {
                continue;
            }
            String memNumber = member.getString("number");
            String menName = member.getString("name");
            // The CUR_LEVEL cell takes the member's current level. The check further down uses the
            // saved curlevel from the selection row.
            getModel().setValue("id", viewSelect.getId(), row[i]);
            getModel().setValue(NUMBER, memNumber, row[i]);
            getModel().setValue(NAME, menName, row[i]);
            getModel().setValue(RANGE, viewSelect.getRange(), row[i]);
            getModel().setValue(LEVEL, viewSelect.getLevelCount(), row[i]);
            getModel().setValue(CUR_LEVEL, member.getInt("level"), row[i]);
            getModel().setValue(MEMBERID, viewSelect.getMemberId(), row[i]);
            getModel().setValue(SOURCE, viewSelect.getSource(), row[i]);
            existMap.put(viewSelect.getMemberId(), memNumber);
            // Range "0" rows carry no level count, so their level cell is locked, as it is for the
            // rows setEntryDefault adds.
            if ("0".equals(viewSelect.getRange())) {
                this.getView().setEnable(Boolean.FALSE, row[i], new String[]{LEVEL});
            }
            //非公司维度的预设的最后一级,若视图存一个成员，则不允许改区间
            if(viewSelect.getCurLevel()==2 && MemberSourceEnum.PRESET.getIndex().equals(viewSelect.getSource()) && "epm_userdefinedmembertree".equals(memberKey)) {
                this.getView().setEnable(Boolean.FALSE, row[i], new String[]{RANGE});
            }
            // A view referenced in t_eb_viewentry has both range and level locked on every row.
            if(hasRefByBusModel){
                //视图禁用视图类型
                this.getView().setEnable(Boolean.FALSE, row[i], new String[]{RANGE});
                //禁用层级
                this.getView().setEnable(Boolean.FALSE, row[i], new String[]{LEVEL});
            }
            i++;
        }

        //记录控件当前值
        cacheRightIds(existMap);
        // Both maps hold the same content at load time. Only RIGHT_IDS is rewritten by
        // setEntryDefault.
        cacheInitRightIds(existMap);

    }

    /**
     * 默认选中最根节点成员
     */
    private void setEntryDefault(String entity, long dimensionId, String dimNumber){
        // Looks up the member whose number equals the dimension number and reads only id, number,
        // name and level.
        DynamicObject object = DimensionServiceHelper.queryMemberByNumber(entity, this.getModelId(), dimensionId, dimNumber,
                "id,number,name,level");

        Map<String, String> defaultMap = new HashMap<>();

        if (object != null) {
            // The row is created inside beginInit/endInit. Its cell values are set afterwards
            // through setValue.
            this.getModel().beginInit();
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().endInit();

            String id = object.getString("id");
            String number = object.getString("number");

            getModel().setValue(NUMBER, number, row);
            getModel().setValue(NAME, object.getString("name"), row);
            // The default root row has range "0", no level count and source "1", matching the
            // saved rows that isPageValueByEntry locks the level for.
            getModel().setValue(RANGE, "0", row);
            getModel().setValue(LEVEL, null, row);
            getModel().setValue(CUR_LEVEL, object.getInt("level"), row);
            getModel().setValue(MEMBERID, id, row);
            getModel().setValue(SOURCE, "1", row);

            defaultMap.put(id, number);
            this.getView().setEnable(false, row, new String[]{LEVEL});
            // "viewName" holds the default member's name and is only written when that member
            // exists.
            getPageCache().put("viewName",object.getString("name"));

        }

        //非公司维度的预设的最后一级,需要默认选中
        if ("epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(getDimensionNumber()))) {
            // The preset level-2 row for user-defined dimensions has both range and level locked,
            // so the user cannot change or widen it.
            DynamicObject noneMember = getNoneMember();
            if (noneMember != null) {
                this.getModel().beginInit();
                int row = this.getModel().createNewEntryRow("entryentity");
                this.getModel().endInit();

                String id = noneMember.getString("id");
                String number = noneMember.getString("number");

                getModel().setValue(NUMBER, number, row);
                getModel().setValue(NAME, noneMember.getString("name"), row);
                getModel().setValue(RANGE, "0", row);
                getModel().setValue(LEVEL, null, row);
                getModel().setValue(CUR_LEVEL, noneMember.getInt(LEVEL), row);
                getModel().setValue(MEMBERID, id, row);
                getModel().setValue(SOURCE, "1", row);

                defaultMap.put(id, number);
                this.getView().setEnable(false, row, new String[]{LEVEL,RANGE});
            }
        }

        // Without a root member or preset member the cached map is empty, rather than missing.
        cacheRightIds(defaultMap);
    }

    /**
     * 获取预设维度的预设成员
     *
     * @return
     */
    protected DynamicObject getNoneMember() {

        String dimensionNumber = getDimensionNumber();
        // "id as memberid" gives the row the same memberid column that eb_viewmember rows have, so
        // initRightTree can add it to the right tree's member list.
        String selectFields = "id,id as memberid,number,name,longnumber,parent,level,isleaf,aggoprt,dseq,enable,status,membersource";

        QFilter dimQf = new QFilter("dimension.number", "=", dimensionNumber);
        QFilter modelQf = new QFilter("model", "=", getModelId());
        //层级为2的预设成员
        QFilter qFilter = new QFilter("level", "=", 2);
        QFilter qFilter1 = new QFilter("membersource", "=", MemberSourceEnum.PRESET.getIndex());
        QFilter[] filters = {dimQf, modelQf, qFilter, qFilter1};

        // queryOne returns one row even if several preset level-2 members match.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_userdefinedmembertree", selectFields, filters);
        if(dynamicObject!=null){
            // Side effect: "NoneNumber" is cached, and createMemberMapList and createNode read it
            // to leave this member out of coloring and copy handling. It must run before them.
            getPageCache().put("NoneNumber",dynamicObject.getString("number"));
        }
        return dynamicObject;
    }

    @Override
    public void click(EventObject evt) {
    }

    /**
     * Both cache helpers store the id-to-number map as JSON through F7TreeUtils under their fixed
     * keys.
     */
    private void cacheRightIds(Map<String, String> ids) {
        F7TreeUtils.cacheData(getPageCache(), RIGHT_IDS, SerializationUtils.toJsonString(ids));
    }

    private void cacheInitRightIds(Map<String, String> ids) {
        F7TreeUtils.cacheData(getPageCache(), INIT_RIGHT_IDS, SerializationUtils.toJsonString(ids));
    }

    /**
     * 项目变化是调用
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    /**
     * True only when the id equals the base view id the helper returns for this model and
     * dimension.
     */
    private boolean isAnalyzeIdBybaseId(Long analyzeByViewId){
        Long viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(this.getModelId(), this.getDimensionId());
        if(analyzeByViewId.compareTo(viewId)==0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 设置比较列表的值
     *
     * @param view
     */
    private void setComboEdit(DynamicObject view) {

        // The "sign" entry exists only while combofield is set to "1", marking that value change
        // as made by code. Items are set first so "1" is a valid choice.
        setComboEditItems(view);
        this.getPageCache().put("sign", "1");

        this.getModel().setValue("combofield", "1");
        this.getPageCache().remove("sign");
    }

    /**
     * Exactly two items: "0" labelled as the benchmark view and "1" labelled with the given view's
     * name.
     */
    private void setComboEditItems(DynamicObject view) {
        ComboEdit cmb = (ComboEdit) this.getControl("combofield");
        List<ComboItem> dimmemitems = new ArrayList<>();
        dimmemitems.add(new ComboItem(new LocaleString(ResManager.loadKDString("基准视图","OrganizationViewEditPlugin_16","epm-eb-formplugin",new Object[0])), "0"));
        dimmemitems.add(new ComboItem(new LocaleString(view.getString("name")), "1"));
        cmb.setComboItems(dimmemitems);
    }

    /**
     * 初始化选择树
     */
    private void initRightTree() {
        TreeView tree = (TreeView) this.getControl("righttreeview");
        tree.deleteAllNodes();
        TreeNode rootRight = null;

        // A missing "viewId" is treated as 0, meaning the view is new.
        String viewIdText = getPageCache().get("viewId");
        long viewId = viewIdText != null ? Long.parseLong(viewIdText) : 0L;
        DynamicObjectCollection members = null;
        if (viewId == 0L) {
            members = new DynamicObjectCollection();
            String id = String.valueOf(GlobalIdUtil.genGlobalLongId());
            // A new view's right root is a clone of the left root cached under "rootNode", so
            // initLeftTree or createLeftViewTree must have run first. For example, root data id
            // "100" becomes memberid "100", and the node gets a freshly generated id.
            rootRight = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get("rootNode"), TreeNode.class);
            Map<String, String> memberMap = (Map<String, String>) rootRight.getData();
            memberMap.put("memberid", memberMap.get("id"));
            memberMap.put("id", id);
            rootRight.setId(id);
            rootRight.setData(memberMap);
            //非公司维度的预设的最后一级,需要默认选中
            if ("epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(this.getDimensionNumber()))) {
                // The preset member gets its own new id and the new root id as parent, so
                // setTreeNode hangs it directly under the root.
                DynamicObject dynamicObject = getNoneMember();
                if (dynamicObject != null) {
                    dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                    dynamicObject.set("parent", id);
                    members.add(dynamicObject);
                }
            }
        } else {
            // Saved view members come ordered by parent,dseq, and the first row is taken as the
            // root. An empty result makes iterator().next() throw NoSuchElementException.
            members = getViewExistDimMembers(viewId, false);

            if(SysDimensionEnum.Entity.getNumber().equals(this.getDimensionNumber())){
                // Only the Entity dimension keeps the raw right-side members, serialized to Base64
                // under RIGHT_MEMBER.
                F7TreeUtils.cacheData(getPageCache(),RIGHT_MEMBER, SerializationUtils.serializeToBase64(members));
            }

            DynamicObject rightRoot = (DynamicObject) members.iterator().next();
            String rightRootId = rightRoot.getString("id");
            String name = rightRoot.getString("name");
            rootRight = new TreeNode();
            rootRight.setId(rightRootId);
            rootRight.setText(rightRoot.getString("number") + " " + name);
            Map<String, String> memberMap = createMap(rightRoot);
            memberMap.put(MEMBERID, rightRoot.getString(MEMBERID));
            rootRight.setData(memberMap);
        }
        // The one-argument overload applies copy mode: preset members get new memberids and
        // copy-suffixed numbers when "isCopy" is set.
        List<Map<String, String>> memberMapList = createMemberMapList(members);
        Map<String, String> rightIds = new HashMap<>(16);
        // setTreeNode fills rightIds with number to node id. It is cached as "righttreeids" next
        // to the tree cached under "righttreeview".
        setTreeNode(rootRight, memberMapList, rightIds);
        cacheIdsMap("righttreeids", rightIds);
        tree.addNode(rootRight);
        setTreeCache("righttreeview", rootRight);
        // The root is checked using a base clone instead of the node that holds the whole subtree.
        tree.checkNode(TreeNodeUtils.getBaseClone(rootRight));
        this.getPageCache().put("right_rootNodeId", rootRight.getId());
        rootRight.setIsOpened(true);
    }

    /**
     * 根据传入的根节点来生产树
     *
     * @param baseView
     */
    private void createLeftViewTree(Long baseView) {
        // The left tree is rebuilt from scratch each call, and any previous nodes are removed.
        TreeView tree = (TreeView) this.getControl("lefttreeview");
        tree.deleteAllNodes();

        TreeNode rootLeft = new TreeNode();
        Long dimensionId = this.getDimensionId();
        if (dimensionId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("获取维度失败","OrganizationViewEditPlugin_17","epm-eb-formplugin",new Object[0]));
            return;
        }
        // Rows come from eb_viewmember for the base view. Disabled members are left out unless
        // cbshowdisable is ticked, and an empty result makes next() throw NoSuchElementException.
        DynamicObjectCollection members = getViewExistDimMembers(baseView, true);

        DynamicObject leftRoot = (DynamicObject) members.iterator().next();
        String leftRootId = leftRoot.getString("id");
        String name = leftRoot.getString("name");

        List<Map<String, String>> memberMapList = createMemberMapList(members, true);

        rootLeft.setId(leftRootId);
        rootLeft.setText(leftRoot.getString("number") + " " + name);
        Map<String, String> memberMap = createMap(leftRoot);
        // The node keeps the view-member id as its id, but its data "id" becomes the dimension
        // memberid. initRightTree copies this as the new view's memberid.
        memberMap.put("id", leftRoot.getString(MEMBERID));
        rootLeft.setData(memberMap);
        // This cached root is what initRightTree clones for a new view.
        getPageCache().put("rootNode", SerializationUtils.toJsonString(rootLeft));
        Map<String, String> leftIds = new HashMap<>(16);
        setTreeNode(rootLeft, memberMapList, leftIds);
        cacheIdsMap("lefttreeids", leftIds);
        tree.addNode(rootLeft);
        setTreeCache("lefttreeview", rootLeft);
        tree.focusNode(rootLeft);
        // The current and root node ids of the left tree both start at the root.
        this.getPageCache().put("left_curNode", rootLeft.getId());//当前定位成员
        this.getPageCache().put("left_rootNodeId", rootLeft.getId());
        rootLeft.setIsOpened(true);
    }

    private Long getAnalyzeByViewId() {
        // A missing or zero "analyzeByViewId" falls back to the dimension's base view.
        Long analyzeByViewId = Convert.toLong(this.getView().getFormShowParameter().getCustomParam("analyzeByViewId"), 0L);
        if (analyzeByViewId == 0L) {
            return DimensionViewServiceHelper.getInstance().queryBaseViewId(this.getModelId(), this.getDimensionId());
        }
        QFBuilder qfBuilder = new QFBuilder("id", "=", analyzeByViewId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "usage,parent", qfBuilder.toArray());
        if (query.size() > 0) {
            DynamicObject dynamicObject = (DynamicObject) query.get(0);
            String usage = dynamicObject.getString("usage");
            Long parent = dynamicObject.getLong("parent");
            // An analysis view (usage "1") with a parent resolves to that parent. For example, id
            // 5 with usage "1" and parent 3 returns 3, while an entity view returns its own id.
            if ("1".equals(usage) && IDUtils.isNotEmptyLong(parent)) {
                return parent;
            }
        }
        return analyzeByViewId;
    }

    /**
     * 设置相关内容的是否可见
     *
     * @param visible
     */
    private void setVisibleAndEnable(boolean visible) {
        // "contain" is set visible by the flag and then always hidden by the later call. Only its
        // model value follows the flag.
        this.getView().setVisible(visible, new String[]{"contain", "flexrighttree", "advcontoolbarap", "flexsearchap", "flexplefttree"});
        this.getView().setVisible(!visible, new String[]{"flexpanelap161"});
        this.getView().setVisible(visible, new String[]{"flexpanelapscope"});
        this.getView().setEnable(visible, new String[]{"combofield"});
        this.getView().setVisible(false, new String[]{"contain"});
        getModel().setValue("contain", visible);
    }

    /**
     * 工具拦点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    /**
     * 提示对话框回调方法
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    /**
     * Appends the id to a Base64-serialized list under "newViewList", creating the list on first
     * use. Repeated ids are kept.
     */
    private void putCacheNewView(String id){
        String newViewList = getPageCache().get("newViewList");
        if(StringUtils.isNotEmpty(newViewList)){
            List<String> newView=(List<String>)SerializationUtils.deSerializeFromBase64(newViewList);
            newView.add(id);
            getPageCache().put("newViewList",SerializationUtils.serializeToBase64(newView));
        }else{
            List<String> newView=new ArrayList<>(16);
            newView.add(id);
            getPageCache().put("newViewList",SerializationUtils.serializeToBase64(newView));
        }
    }

    /**
     * 是否直接使用视图，或在视图范围中直接选择成员
     *
     * @return boolean
     */
    private boolean isUsage(){
        // Usage "0" is the entity-view case. A null usage gives false.
        return "0".equalsIgnoreCase((String)this.getModel().getValue("usage"));
    }

    /**
     * 判断视图是否被业务模型引用
     * @param viewId
     * @return
     */
    private boolean checkUsedInBizModel(Long viewId){
        // Existence check only: one matching row in t_eb_viewentry is enough. try-with-resources
        // closes the DataSet.
        boolean hasRefByBusModel = false;
        // 已使用的视图禁用视图类型，已使用视图无法更改视图范围
        try(DataSet ds = DB.queryDataSet("queryRefBusModel", BgBaseConstant.epm,
                "select top 1 fviewid from t_eb_viewentry where fviewid = ?", new Object[]{viewId})){
            // The DataSet is null-checked before hasNext, and either a null set or no rows leaves
            // the result false.
            if(ds!=null && ds.hasNext()){
                hasRefByBusModel = true;
            }
        }
        return hasRefByBusModel;
    }

    /**
     * 获取当前视图存在的成员
     *
     * @param viewId     视图id
     * @param isLeftTree 是否为左侧树：false右侧树，ture左侧树
     * @return
     */
    private DynamicObjectCollection getViewExistDimMembers(Long viewId, boolean isLeftTree) {
        // Both trees read eb_viewmember rows of one view in the current model. The Entity
        // dimension excludes offset entries.
        QFilter viewQf = new QFilter("view", "=", viewId);
        viewQf.and(new QFilter("model", "=", this.getModelId()));
        if (SysDimensionEnum.Entity.getNumber().equals(this.getDimensionNumber())) {
            viewQf.and(new QFilter("isoffsetentry", "=", false));
        }
        // The cbshowdisable value is only unboxed for the left tree, because of the short-circuit
        // in the next condition.
        Boolean showDisable = (Boolean) this.getModel().getValue("cbshowdisable");
        if (isLeftTree && !showDisable) {
            viewQf.and("disable", "=", false);
        }
        QFilter[] filters = {viewQf};
        String selectFields = "id,memberid,number,name,simplename,longnumber,parent,level,isleaf,aggoprt,dseq,enable,status,isinnerorg,isouterorg,mergernode,membersource,disable";
        // 非复制时补充查询同步状态和同步时间字段
        if(!isCopy()){
            // Sync status and date are queried only outside copy mode.
            selectFields+= ",syncstatus,syncdate";
        }
        return QueryServiceHelper.query("eb_viewmember", selectFields, filters, "parent,dseq");

    }

    /**
     * 是否为预设成员的维度(true:是,false:否)
     *
     * @return
     */
    protected boolean isUserDimension() {
        return "epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(this.getDimensionNumber()));
    }

    /**
     * 获取树每一层节点信息
     * targetLevelCount 需要获取第几层的节点（第一层设为0）,例如5层设为4
     */
    protected Map<String, TreeNode> getNodesByLevel(TreeNode root, int targetLevelCount) {
        // Breadth-first walk that returns every node from the root down to depth targetLevelCount
        // in visiting order, not only the nodes of that depth. A LinkedHashMap keeps that order,
        // and a repeated id overwrites the earlier entry.
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>(1000);
        // 如果根节点为空，返回空Map
        if (root == null) {
            return nodeMap;
        }
        int level = 0;
        // A target of 0 returns just the root without walking.
        if (level == targetLevelCount) {
            nodeMap.put(root.getId(), root);
            return nodeMap;
        }
        // 由于往下第一个nextLevelFirstNode的会比下一层的节点前面，则通过比较确定是否下一层了
        TreeNode nextLevelFirstNode = root;

        // 创建一个队列，并把根节点入队
        Queue<TreeNode> queue = new LinkedList<>();
        queue.offer(root);
        // 循环直到队列为空,表明无更深层子节点
        while (!queue.isEmpty()) {
            // 出队一个节点
            TreeNode head = queue.poll();
            // 当前节点为下一层的首个节点时，层级+1，同时置节点头为null
            if (nextLevelFirstNode != null && Objects.equals(head.getId(), nextLevelFirstNode.getId())) {
                // The root itself matches nextLevelFirstNode on the first poll, so depth d is
                // counted as level d+1. For target 1: root is level 1, its children level 2, and
                // the first grandchild reaches level 3 > 2 and stops.
                level++;
                nextLevelFirstNode = null;
            }
            // 超过指定层级，提前结束
            if (level > targetLevelCount + 1) {
                return nodeMap;
            }
            // 将当前节点放入Map中
            nodeMap.put(head.getId(), head);
            // 如果当前节点有子节点，将子节点入队,入队的第一个节点为下一级的第一个节点
            if (head.getChildren() != null && head.getChildren().size() > 0) {
                // The first child queued after the marker is consumed becomes the next marker,
                // which is the first node of the next depth in queue order.
                for (TreeNode child : head.getChildren()) {
                    queue.offer(child);
                    if (nextLevelFirstNode == null) {
                        nextLevelFirstNode = child;
                    }
                }
            }
        }
        return nodeMap;
    }

    /**
     * 初始化左树
     */
    protected void initLeftTree() {
        // Clearing the left search text keeps stale search results from pointing into the tree
        // that is about to be rebuilt.
        removeLeftSearchText();
        TreeView tree = (TreeView) this.getControl("lefttreeview");
        tree.deleteAllNodes();
        TreeNode rootLeft = new TreeNode();
        Long dimensionId = this.getDimensionId();
        if (dimensionId == null || dimensionId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("获取维度失败","OrganizationViewEditPlugin_17","epm-eb-formplugin",new Object[0]));
            return;
        }
        String selectFields = "id,number,name,longnumber,parent,level,isleaf,aggoprt,dseq,enable,status,membersource,disable";
        // Members come ordered by level,dseq,number, and the first row is taken as root. An empty
        // result returns with the tree left empty.
        DynamicObjectCollection members = getRootViewDimMembers(dimensionId, selectFields, true);
        if(members.isEmpty()){
            return;
        }
        DynamicObject leftRoot = (DynamicObject) members.iterator().next();
        String leftRootId = leftRoot.getString("id");
        String name = leftRoot.getString("name");
        List<Map<String, String>> memberMapList = createMemberMapList(members, false);

        rootLeft.setId(leftRootId);
        rootLeft.setText(leftRoot.getString("number") + " " + name);
        rootLeft.setData(createMap(leftRoot));
        // The root is cached as JSON before children are attached, so "rootNode" holds only the
        // root node. initRightTree clones it for a new view.
        getPageCache().put("rootNode", SerializationUtils.toJsonString(rootLeft));
        Map<String, String> leftIds = new HashMap<>(memberMapList.size());
        setTreeNode(rootLeft, memberMapList, leftIds);
        cacheIdsMap("lefttreeids", leftIds);
        tree.addNode(rootLeft);
        setTreeCache("lefttreeview", rootLeft);
        // A second tree built without the disable filter is cached as "baseNode". It includes
        // disabled members even when the visible left tree hides them.
        cacheBaseTreeNode(dimensionId, selectFields);
        this.getPageCache().put("left_curNode", rootLeft.getId());//当前定位成员
        this.getPageCache().put("left_rootNodeId", rootLeft.getId());
        rootLeft.setIsOpened(true);
        // Focus uses a base clone of the root rather than the node with its full subtree.
        tree.focusNode(TreeNodeUtils.getBaseClone(rootLeft));
    }

    /**
     * Same build as initLeftTree but with checkDisable false, and it touches neither the tree
     * control nor the "rootNode" and id-map caches.
     */
    protected void cacheBaseTreeNode(Long dimensionId, String selectFields) {
        TreeNode rootLeft = new TreeNode();
        DynamicObjectCollection members = getRootViewDimMembers(dimensionId, selectFields, false);
        if(members.isEmpty()){
            return;
        }
        DynamicObject leftRoot = (DynamicObject) members.iterator().next();
        String leftRootId = leftRoot.getString("id");
        String name = leftRoot.getString("name");
        List<Map<String, String>> memberMapList = createMemberMapList(members, false);

        rootLeft.setId(leftRootId);
        rootLeft.setText(leftRoot.getString("number") + " " + name);
        rootLeft.setData(createMap(leftRoot));
        Map<String, String> leftIds = new HashMap<>(memberMapList.size());
        setTreeNode(rootLeft, memberMapList, leftIds);

        setTreeCache("baseNode", rootLeft);
    }

    /**
     * Stores a number-to-id map as JSON in the page cache under the given key.
     */
    protected void cacheIdsMap(String number,Map<String, String> nodeIds){
        getPageCache().put(number, SerializationUtils.toJsonString(nodeIds));
    }

    protected void setTreeCache(String treeNumber, TreeNode root) {
        F7TreeUtils.cacheTreeNodeData(getPageCache(), treeNumber, root);
    }

    protected TreeNode getCacheTree(String treeNumber) {
      return F7TreeUtils.getCacheTreeNodeData(getPageCache(), treeNumber);
    }


    /**
     * View rows also keep their memberid, which createLeftViewTree reads for the root. Dimension
     * rows get only createMap's fields.
     */
    protected List<Map<String, String>> createMemberMapList(DynamicObjectCollection dynamicObjects, boolean isFromView) {
        List<Map<String, String>> list = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, String> memberMap = createMap(dynamicObject);
            if (isFromView) {
                memberMap.put(MEMBERID, dynamicObject.getString(MEMBERID));
            }
            list.add(memberMap);
        }
        return list;
    }

    /**
     * Rows are converted for the right tree. Rows with membersource "1", other than the cached
     * "NoneNumber" member, are collected into copyMap keyed by number and recorded in
     * "newViewList".
     */
    protected List<Map<String, String>> createMemberMapList(DynamicObjectCollection dynamicObjects) {
        Map<String, String> memberMap = null;
        List<Map<String, String>> list = new ArrayList<>(dynamicObjects.size());
        List<Map<String, String>> toUpdateMemberIds = new ArrayList<>(16);//需要重新生成id的成员
        Map<String, Map<String, String>> copyMap = new HashMap<>(16);
        boolean copy = isCopy();
        for (DynamicObject dynamicObject : dynamicObjects) {
            memberMap = createMap(dynamicObject);
            String aggoprt = dynamicObject.getString("aggoprt");
            // memberid is copied only when aggoprt is non-empty. Other rows carry no memberid
            // unless copy mode assigns one.
            if (StringUtils.isNotEmpty(aggoprt)) {
                memberMap.put(MEMBERID, dynamicObject.getString(MEMBERID));
            }
            String memberSource = memberMap.get("membersource");
            // An empty "NoneNumber" means no preset member was cached, so every membersource "1"
            // row is collected.
            String userDefined = this.getPageCache().get("NoneNumber");
            if (StringUtils.isNotEmpty(userDefined)) {
                if ("1".equals(memberSource) && !memberMap.get("number").equals(userDefined)) {
                    copyMap.put(memberMap.get("number"), memberMap);
                    putCacheNewView(memberMap.get("id"));
                    if (copy) {
                        toUpdateMemberIds.add(memberMap);
                    }
                }
            } else {
                if ("1".equals(memberSource)) {
                    copyMap.put(memberMap.get("number"), memberMap);
                    putCacheNewView(memberMap.get("id"));
                    if (copy) {
                        toUpdateMemberIds.add(memberMap);
                    }
                }
            }
            list.add(memberMap);
        }
        int size = toUpdateMemberIds.size();
        if (size != 0) {
            //批量复制真实成员前，批量生成用来使用的id
            long[] pkIds = DB.genGlobalLongIds(size);
            // New ids are assigned in list order. With two collected members, pkIds[0] goes to the
            // first and pkIds[1] to the second.
            for (int i = 0; i < toUpdateMemberIds.size(); i++) {
                Map<String, String> memberMap_toReplace = toUpdateMemberIds.get(i);
                memberMap_toReplace.put("memberid", String.valueOf(pkIds[i]));
            }
        }
        // copyMap holds the same map objects that are in the returned list, so renaming them
        // changes the list entries. Members sharing a number keep only the last map in copyMap.
        if (copy && copyMap.size() != 0) {
            replaceCopyNumAndName(copyMap);
        }
        return list;
    }

    private void replaceCopyNumAndName(Map<String, Map<String, String>> copyMap) {
        //视图成员number已经带有"copy|n|"的成员
        Long modelId = this.getModelId();
        // Finds existing view members in this model and dimension whose number starts with a
        // collected number followed by "copy".
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", this.getDimensionId());
        qFilter.and(getNumberQFilter(copyMap));
        Map<String, Long> memberIndexMap = new HashMap<>(16);
        DynamicObjectCollection viewMembers = QueryServiceHelper.query("eb_viewmember", "number", new QFilter[]{qFilter});
        for (DynamicObject viewMember : viewMembers) {
            //存在的则copy{n}自增
            String number = viewMember.getString("number");
            for (Map.Entry<String, Map<String, String>> entry : copyMap.entrySet()) {
                String memberNumber = entry.getKey();
                String copyNumber = memberNumber + "copy";
                // Removing "<number>copy" leaves the suffix: "Acopy" leaves "", which counts as 0,
                // and "Acopy2" leaves "2".
                String replace = number.replace(copyNumber, "");
                //默认copy后面是空字符串
                Long indexKey = 0L;
                //存在的则copy{n}自增
                Long index = memberIndexMap.getOrDefault(memberNumber, 0L);
                if (StringUtils.isNotEmpty(replace)) {
                    //判断replace是否为long类型
                    if (ExecuteAnalyseUtil.getInstance().isNotLong(replace)) {
                        // When ExecuteAnalyseUtil.isNotLong reports the remainder is not a long,
                        // that entry is skipped and the next member number is tried.
                        continue;
                    }
                    indexKey = ConvertUtils.toLong(replace);
                }
                // The highest suffix found plus one is stored, then the loop moves to the next
                // existing number. With "Acopy" and "Acopy2" present, the index ends at 3, and the
                // ordering of the rows does not matter.
                if (index <= indexKey) {
                    index = indexKey + 1L;
                    memberIndexMap.put(memberNumber, index);
                    break;
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : copyMap.entrySet()) {
            String memberNumber = entry.getKey();
            Map<String, String> memberInfo = entry.getValue();
            String copyNumber = "copy";
            Long index = memberIndexMap.get(memberNumber);
            // No existing copy gives plain "copy", so A becomes "Acopy". With index 3 it becomes
            // "Acopy3".
            if (index != null) {
                copyNumber += index;
            }
            String number = memberInfo.get("number") + copyNumber;
            String name = memberInfo.get("name");
            // Number and name are then cut to at most 50 characters by limitLength.
            memberInfo.put("number", limitLength(number, 50));
            memberInfo.put("name", limitLength(name, 50));
        }
    }

    /**
     * Builds one OR of LIKE "<number>copy%" filters. An empty map would give null, but the only
     * caller passes a non-empty map.
     */
    private QFilter getNumberQFilter(Map<String, Map<String, String>> copyMap) {
        QFilter qFilter = null;
        for (String memberNumber : copyMap.keySet()) {
            String copyNumber = memberNumber + "copy%";
            if (qFilter == null) {
                qFilter = new QFilter("number", "like", copyNumber);
                continue;
            }
            qFilter.or("number", "like", copyNumber);
        }
        return qFilter;
    }

    /**
     * Every value is stored as a string under fixed keys. This shape is what setTreeNode and
     * createNode read for id, parent, number, name and membersource.
     */
    protected  Map<String,String> createMap(DynamicObject dynamicObject){
        Map<String,String> memberMap = new HashMap<>(16);
       memberMap.put("id", dynamicObject.getString("id"));
       memberMap.put("number", dynamicObject.getString("number"));
       memberMap.put("name", dynamicObject.getString("name"));
       memberMap.put("longnumber", dynamicObject.getString("longnumber"));
       memberMap.put("parent", dynamicObject.getString("parent"));
       memberMap.put(LEVEL, dynamicObject.getString(LEVEL));
       memberMap.put("isleaf", dynamicObject.getString("isleaf"));
       memberMap.put("aggoprt", dynamicObject.getString("aggoprt"));
       memberMap.put("dseq", dynamicObject.getString("dseq"));
       memberMap.put("enable", dynamicObject.getString("enable"));
       memberMap.put("status", dynamicObject.getString("status"));
       memberMap.put("membersource", dynamicObject.getString("membersource"));
       try {
            memberMap.put("disable",dynamicObject.getString("disable"));
        } catch (Exception e) {
            // 兼容没有禁用状态的维度
            log.info(e.getMessage());
        }
       // simplename is added only when the entity type has that property, so a query without it
       // does not fail here.
       if (dynamicObject.getDataEntityType().getProperties().containsKey("simplename")) {
           memberMap.put("simplename", dynamicObject.getString("simplename"));
       }
       return memberMap;
   }

    /**
     * Dimension members for the left tree, excluding analysis-view and invisible sources. Disabled
     * members are excluded only when checkDisable is set and cbshowdisable is off.
     */
    protected DynamicObjectCollection getRootViewDimMembers(Long dimId, String selectFields, boolean checkDisable) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add("dimension", "=", dimId);
        builder.and("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        builder.and("membersource", "!=", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        Boolean showDisable = (Boolean) getModel().getValue("cbshowdisable");
        if(checkDisable && !showDisable) {
            builder.and("disable", "=", false);
        }
        if(SysDimensionEnum.Entity.getNumber().equals(this.getDimensionNumber())){
            builder.and("isoffsetentry", "=", false);
        }

        String dimensionNumber = this.getDimensionNumber();
        String entity = DimensionServiceHelper.getMemberKeyByDimNum(dimensionNumber);
        // For user-defined dimensions this caches "NoneNumber" before the caller's
        // createMemberMapList and createNode read it.
        if (entity.equals("epm_userdefinedmembertree")) {
            //缓存预设成员编码
            getNoneMember();
        }

        // simplename is added for Entity and for any number that SysDimensionEnum.include rejects,
        // so createMap copies it for those dimensions.
        if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber) || !SysDimensionEnum.include(dimensionNumber, true)) {
            // 补充查询simplename字段
            selectFields += ",simplename";
        }
        // 按level、dseq排序，number兜底
        return QueryServiceHelper.query(entity, selectFields, builder.toArray(), "level,dseq,number");
    }


    /**
     * Resolution order: page cache, then the model's dimension field, then a cached load by
     * dimension id. The result is written back to the page cache.
     */
    protected String getDimensionNumber(){
        String dimensionNumber = this.getPageCache().get("dimensionNumber");
        if(StringUtils.isEmpty(dimensionNumber)){
            DynamicObject dimension = null;
            try{
                dimension = (DynamicObject)this.getModel().getValue("dimension");
            }catch(Throwable e){
                log.info("{}",e);
            }
            if(dimension == null && IDUtils.isNotNull(getDimensionId())){
                dimension = BusinessDataServiceHelper.loadSingleFromCache(getDimensionId(), "epm_dimension", "id,number");
            }
            if(dimension!=null){
                dimensionNumber = dimension.getString("number");
            }
            this.getPageCache().put("dimensionNumber", dimensionNumber);
        }
        return dimensionNumber;
    }

    @Override
    public Long getDimensionId(){
        // Falls back from the page cache to the model field and then to the "dimensionId" show
        // parameter. Lookup failures are only logged, and the value found is cached.
        String dimensionId = this.getPageCache().get("dimensionId");
        if(StringUtils.isEmpty(dimensionId)){
            try{
                DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension");
                dimensionId = dimension.getString("id");
            }catch(Throwable e){
                log.info("{}",e);
            }
            if(StringUtils.isEmpty(dimensionId)){
                dimensionId = StringUtils.toNoEmptyString(this.getView().getFormShowParameter().getCustomParam("dimensionId"));
            }
            this.getPageCache().put("dimensionId", dimensionId);
        }
        return Long.valueOf(dimensionId);
    }

    /**
     * Null until setPageValue caches "viewId" for an existing view.
     */
    protected Long getViewId(){
        Long viewId = null;
        String viewIdText = this.getPageCache().get("viewId");
        if(StringUtils.isNotEmpty(viewIdText)){
            viewId = Long.valueOf(viewIdText);
        }
        return viewId;
    }

    /**
     * Groups rows by parent id and records number to id in numberMap, where a repeated number
     * keeps the last id. It then attaches children recursively from the root, and rows whose
     * parent chain never reaches the root are not attached.
     */
    protected TreeNode setTreeNode(TreeNode root, List<Map<String, String>> rootNodeList, Map<String,String> numberMap) {
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(512);
        // 遍历所有node
        for(Map<String, String> node: rootNodeList){
            String parentId = node.get("parent");
            numberMap.put(node.get("number"), node.get("id"));
            List<Map<String, String>> nodeList = nodeMap.computeIfAbsent(parentId, k -> new ArrayList<>());
            nodeList.add(node);
        }
        return createNode(root, nodeMap);
    }

    /**
     * Depth-first: each child's subtree is built before the child is appended, and recursion depth
     * equals tree depth. Siblings keep the order of the input list.
     */
    protected  TreeNode createNode(TreeNode root,Map<String, List<Map<String, String>>> nodeMap){
        List<Map<String,String>> list = nodeMap.get(root.getId());
        if(list != null){
            List<TreeNode> children = root.getChildren();
            if(children == null){
                children = new ArrayList<>(16);
                root.setChildren(children);
            }
            for(Map<String, String> map : list){
                TreeNode entry = new TreeNode();
                entry.setParentid(root.getId());
                entry.setId(map.get("id"));
                entry.setText(map.get("number") + " " + map.get("name"));
                entry.setData(map);

                String membersource = map.get("membersource");
                String userdefined = this.getPageCache().get("NoneNumber");
                if (StringUtils.isNotEmpty(userdefined)) {
                    // Membersource "1" nodes are colored blue, except the cached "NoneNumber"
                    // preset member when one is known.
                    if ("1".equals(membersource) && !map.get("number").equals(userdefined)) {
                        entry.setColor("#5797ff");
                    }
                } else {
                    if ("1".equals(membersource)) {
                        entry.setColor("#5797ff");
                    }
                }
                createNode(entry, nodeMap);

                children.add(entry);
            }
        }
        return root;
    }

    @Override
    public Long getModelId() {
        // Returns 0 when "model" is not cached yet, for example before afterCreateNewData stores
        // it.
        String model = this.getPageCache().get("model");
        if (model == null) {
            return 0L;
        }
        return Long.valueOf(model);
    }

    private void selectCountAnalyseView(){
        // Entity-view usage selects the benchmark combo item, uses the single-tree layout and
        // rebuilds the left tree from the dimension.
        if(isUsage()){//是视图
            this.getPageCache().put("sign", "1");
            this.getModel().setValue("combofield", "0");
            this.getPageCache().remove("sign");
            //只显示左树
            setVisibleAndEnable(false);
            initLeftTree();
        } else{
            // When the analyze-by view is not the base view, its members form the left tree. An
            // analysis view defers to its parent view instead.
            Long analyzeByViewId = getAnalyzeByViewId();
            if(!isAnalyzeIdBybaseId(analyzeByViewId)){
                DynamicObject view = BusinessDataServiceHelper.loadSingle(analyzeByViewId, "eb_dimensionview");
                String usageView = view.getString("usage");
                if("0".equals(usageView)){
                    createLeftViewTree(analyzeByViewId);
                    setComboEdit(view);
                    setComboEditItems(view);
                }else{
                    DynamicObject parent = (DynamicObject)view.get("parent");
                    createLeftViewTree(parent.getLong("id"));
                    setComboEdit(parent);
                    setComboEditItems(parent);
                }
                setVisibleAndEnable(true);
            }else{
                //如果是基准，左树不可选，不可搜索
                this.getView().setVisible(true, new String[]{"flexrighttree", "advcontoolbarap", "flexsearchap", "flexplefttree"});
                // Against the base view the two-tree layout is shown with combofield disabled. The
                // left tree built earlier by afterCreateNewData stays in place.
                this.getView().setVisible(false, new String[]{"flexpanelap161"});
                this.getView().setVisible(true, new String[]{"flexpanelapscope"});
                this.getView().setEnable(false, new String[]{"combofield"});
                this.getView().setVisible(false, new String[]{"contain"});
                getModel().setValue("contain", true);
            }
            // initRightTree runs only when nothing is cached under "righttreeview", so a right
            // tree already built by setPageValue is kept.
            String cacheTree = this.getPageCache().get("righttreeview");
            if(StringUtils.isEmpty(cacheTree)){
                initRightTree();
            }
        }
    }



    /**
     * True once setPageValue has cached "isCopy" for a copied view.
     */
    private boolean isCopy() {
        String isCopy = this.getPageCache().get("isCopy");
        return StringUtils.isNotEmpty(isCopy);
    }

    @Override
    public MemberF7Parameter getF7Parameter() {
        // A new parameter is built on each call from the cached model and dimension. The view id
        // is set only when one is cached, and permission checks are off.
        Long modelId = getModelId();
        Long dimensionId = getDimensionId();
        String dimensionNumber = getDimensionNumber();
        MemberF7Parameter f7Param = new MemberF7Parameter();
        f7Param.setModelId(modelId);
        f7Param.setDimensionId(dimensionId);
        f7Param.setDimensionNumber(dimensionNumber);
        if(IDUtils.isNotNull(getViewId())){
            f7Param.setViewId(getViewId());
        }
        f7Param.setVerifyPermission(false);
        f7Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
        f7Param.setCusRange(Lists.newArrayList(RangeEnum.ONLY.getIndStr(), RangeEnum.DIRECTSUB_EXCLUDE.getIndStr(),
                RangeEnum.DIRECTSUB.getIndStr(), RangeEnum.ALL_EXCLUDE.getIndStr(),
                RangeEnum.ALL.getIndStr(), RangeEnum.ALL_DETAIL.getIndStr(), RangeEnum.ALL_NOTDETAIL.getIndStr()));
        // ALL is the default range, so setDefaultValue always selects it for showscope.
        f7Param.setDefRangeValue(RangeEnum.ALL);
        f7Param.setShowCustomProperty(true);
        return f7Param;
    }

    @Override
    public SearchControlPojo getMemberTreePojo() {
        // The left tree's search uses the searchapleft box, the leftnext/leftpre buttons and the
        // "lefttreeview" tree cache.
        SearchControlPojo pojo = ISearchTree.super.getMemberTreePojo();
        pojo.setTreeKey("lefttreeview");
        pojo.setSearchKey("searchapleft");
        pojo.setDownKey("leftnext");
        pojo.setUpKey("leftpre");
        pojo.setTreeCacheKey("lefttreeview");
        return pojo;
    }

    @Override
    public SearchControlPojo getPropertyTreePojo() {
        SearchControlPojo pojo = ISearchTree.super.getPropertyTreePojo();
        // The property tree's search reads the cache key "CACHE_TREE_PROPERTY_NODE_DATA".
        pojo.setTreeCacheKey("CACHE_TREE_PROPERTY_NODE_DATA");
        return pojo;
    }

    @Override
    public SearchControlPojo getRightTreePojo() {
        SearchControlPojo pojo = ISearchTree.super.getRightTreePojo();
        // The right tree's cache key comes from a MemberTreeBuilder made from a fresh
        // getF7Parameter() with tree key "righttreeview".
        pojo.setTreeCacheKey(MemberTreeBuilder.get(getF7Parameter()).setTreeKey("righttreeview").getCacheTreeKey());
        return pojo;
    }
}
