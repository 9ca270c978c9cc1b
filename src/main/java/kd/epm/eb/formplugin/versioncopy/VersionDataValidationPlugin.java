/*
 * Drives a list page for running data-validation version-copy schemes. A filter container picks
 * the model, business model and scheme, and the page shows a lazy tree of entity members with
 * their copy records. filterContainerInit fills and defaults the three filter lists, then calls
 * initTree, which builds the tree and stores it and the scheme, Base64-serialized, in the page
 * cache under "cacheRoot" and "scheme". Search, up/down navigation and node expansion all rebuild
 * a LazyTreeContainer from that cached root. Execute opens an entity F7, reduces and expands the
 * picked organizations when it closes, and opens the copy form; that form's close refreshes the
 * tree.
 */
package kd.epm.eb.formplugin.versioncopy;

import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.SchemeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.LazyTreeContainer;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyLazyTreeHandler;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyTreeNode;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Acts as its own listener for F7 opening on the model and business model fields, for lazy tree
 * expansion and for filter-container initialization. It declares no instance fields, so page state
 * between events is held only in the page cache and the form model.
 */
public class VersionDataValidationPlugin extends AbstractListPlugin implements BeforeF7SelectListener, TreeNodeQueryListener, FilterContainerInitListener {
    private static final Log log = LogFactory.getLog(VersionDataValidationPlugin.class);

    /**
     * 过滤容器控件
     */
    private static final String FILTERCONTAINERAP = "filtercontainerap";
    /**
     * Fields loaded for each scheme row by getVersionCopyScheme, including the entry sub-fields
     * and the effective and expiration dates that its date-range check reads.
     */
    private static final String SELECT_FILEDS = "id,schemetype,schemename,businessmodel,srcversion,tarversion,schemenum,model,ent_srctrial,ent_srctrial.srctrial,ent_tartrial,ent_tartrial.tartrial,ent_period,ent_period.period,ent_datatype,ent_datatype.datatype,orgview,effectivedate,expirationdate";
    /**
     * 页面控件
     */
    private static final String ENTRY_ENTITY = "treeentryentity";
    private static final String MODEL = "model";
    /**
     * 页面控件
     */
    private static final String BUSINESSMODEL = "bussinessmodel";
    /**
     * 执行按钮
     */
    private static final String EXECUTE_BTN = "execute";
    private static final String REFRESH_BTN = "refresh";
    private static final String ORG = "org";
    private static final String ORGVIEW = "orgview";
    /**
     * 心跳时间
     */
    private static final int HEART_RATE = 1200;
    /**
     * 常量
     */
    public static final String MODEL_NAME = "model" + "." + "name";
    /**
     * Field names as they appear in the filter container, compared against
     * FilterColumn.getFieldName and against the "FieldName" entries of search-click filter maps.
     */
    public static final String MODEL_ID = "model" + "." + "id";
    public static final String BUSIMESS_MODEL_ID = "businessmodel" + "." + "id";
    public static final String SCHEME = "scheme";
    public static final String SCHEME_NAME = SCHEME + "." + "schemename";
    public static final String SCHEME_ID = SCHEME + "." + "id";
    /**
     * Date field of the scheme column; filterContainerInit caches its ControlFilter so scheme
     * lists can be narrowed by date.
     */
    public static final String SCHEME_EFFECTIVEDATE = SCHEME + "." + "effectivedate";

    /**
     * 任务过滤字段
     */
    private static final List<String> modelFilterList = Arrays.asList(BUSIMESS_MODEL_ID, SCHEME_ID);

    /**
     * Binds the filter container to the eb_copyschemeshow bill so its columns resolve against that
     * entity, and routes the container's init, search-click and F7 events back into this plugin.
     * When the form has no such container, none of these hooks are added.
     */
    @Override
    public void initialize() {
        super.initialize();
        //模型过滤插件
        FilterContainer fc = this.getControl(FILTERCONTAINERAP);
        if (fc != null) {
            //此处获取的builFormId为filtercontainerap控件绑定的业务单据标识
            fc.getContext();
            fc.setBillFormId("eb_copyschemeshow");
            fc.addFilterContainerInitListener(this);
            // Search clicks and F7 opening inside the container go to the private handlers below
            // rather than to the form-level overrides.
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
        }
    }


    /**
     * Hooks the model and business model F7s, cell and hyperlink clicks on the tree grid, the
     * toolbar (execute and refresh), the two arrow buttons that step through search hits, and
     * Enter in the search box.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        registerBeforeF7SelectListener(MODEL, BUSINESSMODEL);
        TreeEntryGrid entry = getControl(ENTRY_ENTITY);
        entry.addCellClickListener(this);
        entry.addHyperClickListener(this);
        //按钮监听事件，添加-执行按钮和刷新按钮
        addItemClickListeners(new String[]{"toolbarap"});
        //按钮监听事件 搜索上下跳转
        addClickListeners(new String[]{"orgimageup", "orgimagedown"});

        Search searchap = this.getControl("searchap");
        // Each search rebuilds a LazyTreeContainer from the cached root, because the tree is kept
        // only as a serialized node in the page cache. Before initTree has cached a root there is
        // nothing to search, and a tip is shown instead.
        searchap.addEnterListener(evt ->
                {
                    VersionCopyTreeNode treeRoot = (VersionCopyTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
                    IDataModel model = this.getModel();
                    if (treeRoot != null) {
                        LazyTreeContainer container = new LazyTreeContainer(model, this.getView(), new VersionCopyLazyTreeHandler(model), treeRoot);
                        container.search(evt);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "EbDataPermPlugin_28", "epm-eb-formplugin"));
                    }

                }
        );
    }

    /**
     * 点击成员显示按钮
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Opens the member-info dialog for the selected scheme, passing its id as "pkid". The
        // "showMemberInfo" cache flag blocks a second dialog until closedCallBack receives the
        // "memberInfo" action and clears it.
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(SCHEME);
        String showMemberInfo = this.getPageCache().get("showMemberInfo");
        if (dynamicObject == null || StringUtils.isNotEmpty(showMemberInfo)) {
            log.info("scheme is null");
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_copyscheme_membinfo");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        Object pkid = dynamicObject.getLong("id");
        showParameter.setCustomParam("pkid", pkid);
        String callbackId = "memberInfo";
        CloseCallBack closeCallBack = new CloseCallBack(this, callbackId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getPageCache().put("showMemberInfo", "true");
        this.getView().showForm(showParameter);
        return;
    }

    /**
     * 执行按钮的点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals(EXECUTE_BTN)) {
            // initTree caches a scheme only when one is selected and its tree was built, so an
            // empty entry means there is nothing to run.
            String scheme = this.getPageCache().get("scheme");
            if (StringUtils.isEmpty(scheme)) {
                this.getView().showTipNotification(ResManager.loadKDString("无可执行方案。", "VersionDataValidationPlugin_5", "epm-eb-formplugin"));
                return;
            }
            String callbackId = ORG;
            CloseCallBack closeCallBack = new CloseCallBack(this, callbackId);
            Long modelId = this.getModelId();
            // Opens a multi-select F7 over the Entity dimension of the current model that returns
            // ListSelectedRow rows. Closing it arrives at closedCallBack with action ORG.
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBusinessModelId());
            //获取编辑组织权限
            f7Param.setPermType(DimMembPermType.WRITE);
            // The view comes from the disabled orgview field that initTree copies from the scheme,
            // so members are offered in the scheme's organization view.
            DynamicObject orgViewDyn = (DynamicObject) this.getModel().getValue(ORGVIEW);
            if (orgViewDyn != null) {
                f7Param.setViewId(orgViewDyn.getLong("id"));
            }
            // The root cannot be picked, and members whose number ends in offsetentry are left out
            // of the list.
            f7Param.setCanSelectRoot(false);
            f7Param.addCustomFilter(new QFilter("number", "not like", "%offsetentry"));
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
        } else if (itemKey.equals(REFRESH_BTN)) {
            this.getView().updateView();
        }
    }

    /**
     * Reads the model's latest copy record by executetime and reports a copy as running only when
     * its status is EXECUTING and its lasttime heartbeat is less than HEART_RATE seconds old. For
     * example, a lasttime 600 seconds ago gives 600 < 1200 and returns true. One 1500 seconds ago
     * counts as stale and returns false, and a missing lasttime also returns false.
     */
    private boolean checkVersionCopyRunning() {
        DynamicObjectCollection ds = QueryServiceHelper.query("query_top1",
                "eb_versioncopyrecord",
                "id,lasttime,status",
                new QFilter[]{new QFilter("model", QCP.equals, getModelId())},
                "executetime desc",
                1);
        if (ds != null && ds.size() > 0) {
            DynamicObject d = ds.get(0);
            if (CopyDataEnum.EXECUTING.getIndex().equals(d.getString("status"))) {
                Date now = TimeServiceHelper.now();
                if (d.getDate("lasttime") == null) {
                    return false;
                }
                Date begin = d.getDate("lasttime");
                // The millisecond difference divided by 1000 gives whole seconds, truncated.
                long second = (now.getTime() - begin.getTime()) / 1000;
                if (second < HEART_RATE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 上下跳转
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Only Button sources are handled. orgimageup and orgimagedown call searchBefore and
        // searchNext on a container rebuilt from the cached root, and show a tip when no root is
        // cached.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (evt.getSource() instanceof Button) {
            switch (key) {
                case "orgimageup":
                    VersionCopyTreeNode treeRoot = (VersionCopyTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
                    IDataModel model = this.getModel();
                    if (treeRoot != null) {
                        LazyTreeContainer container = new LazyTreeContainer(model, this.getView(), new VersionCopyLazyTreeHandler(model), treeRoot);
                        container.searchBefore();
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "EbDataPermPlugin_28", "epm-eb-formplugin"));
                    }
                    break;
                case "orgimagedown":
                    VersionCopyTreeNode treeRootnext = (VersionCopyTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
                    IDataModel nextmodel = this.getModel();
                    if (treeRootnext != null) {
                        LazyTreeContainer container = new LazyTreeContainer(nextmodel, this.getView(), new VersionCopyLazyTreeHandler(nextmodel), treeRootnext);
                        container.searchNext();
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "EbDataPermPlugin_28", "epm-eb-formplugin"));
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * The model F7 gets the model filters. The business model F7 needs a model first and is
     * limited to that model. Exceptions go to CommonServiceHelper.dealException instead of
     * propagating.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        try {
            String key = e.getProperty().getName();
            if (MODEL.equals(key)) {
                setFilter(e, MODEL);
                return;
            }
            switch (key) {
                case BUSINESSMODEL:
                    Long modelId = getModelId();
                    // With no model the F7 is cancelled and an error is shown; setFilter still
                    // runs on the event afterwards.
                    if (IDUtils.isEmptyLong(modelId)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系。", "VersionDataValidationPlugin_2", "epm-eb-formplugin"));
                        e.setCancel(true);
                    }
                    setFilter(e, key);
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            CommonServiceHelper.dealException(this, "VersionDataValidationPlugin#beforeF7Select", exception);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the model and business model fields lead into the reload logic in
        // propertyChangedTitie.
        if (MODEL.equals(name) || BUSINESSMODEL.equals(name)) {
            propertyChangedTitie(e);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // orgview is display-only; initTree fills it from the scheme, and disabling it keeps users
        // from editing it.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{ORGVIEW});
    }


    /**
     * Returns 0L, not null, when no model is selected, so an unset model shows up as 0L.
     */
    @Override
    public Long getModelId() {
        Object obj = this.getModel().getValue(MODEL);
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id");
        }
        return 0L;
    }

    /**
     * Handles lazy expansion: the cached root is deserialized, and a container built on it loads
     * the children of the clicked node.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        VersionCopyTreeNode treeRoot = (VersionCopyTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
        IDataModel model = this.getModel();
        LazyTreeContainer container = new LazyTreeContainer(model, this.getView(), new VersionCopyLazyTreeHandler(model), treeRoot);
        container.queryTreeNodeChildren(treeNodeEvent);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Three returns are handled: EXECUTE_BTN from the copy form, ORG from the entity F7 and
        // memberInfo from the member dialog.
        String actionId = closedCallBackEvent.getActionId();
        // The copy form returns "executesuccess" on success, and any other text is shown as the
        // error message. The tree is rebuilt in every case, including a null return, so new
        // records appear.
        if (actionId.equals(EXECUTE_BTN)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                String returnMsg = returnData.toString();
                if ("executesuccess".equals(returnMsg)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("数据生效执行成功。", "VersionDataValidationPlugin_6", "epm-eb-formplugin"), 5000);
                } else {
                    this.getView().showErrorNotification(returnMsg);
                }
            }
            initTree();
        } else if (actionId.equals(ORG)) {
            if (closedCallBackEvent.getReturnData() != null) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // An empty selection, or a copy still heartbeating for this model, stops the run
                // before the organization lists are built.
                if (returnData.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的组织。", "VersionDataValidationPlugin_0", "epm-eb-formplugin"));
                    return;
                } else if (checkVersionCopyRunning()) {
                    this.getView().showTipNotification(ResManager.loadKDString("组织存在正在执行的版本复制任务，请稍后重试。",
                            "VersionCopyExecutePlugin_14",
                            "epm-eb-formplugin"));
                    return;
                }
                // Keeps only the top-most picked organizations, then adds each one's descendants,
                // so a picked parent covers its children only once. Example: picks 01 and 01!0101
                // reduce to 01, which then brings in 01!0101 and every other 01!... member of the
                // view.
                List<Map<String, Object>> parentMap = getMinEntityList(returnData);
                List<Map<String, Object>> objs = new ArrayList<>(16);
                for (Map<String, Object> map : parentMap) {
                    objs.add(map);
                    objs.addAll(getEntityAndChildren(map));
                }
                String scheme = this.getPageCache().get("scheme");
                // The cached scheme is the one the tree was built for; openCopyPage checks it
                // against the form's current scheme.
                if (objs != null && scheme != null) {
                    DynamicObject seheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(scheme);
                    Map<String, List<Member>> memberMap = getMemberList(seheme, objs);
                    openCopyPage(seheme, EXECUTE_BTN, memberMap);
                }
            }
        } else if (actionId.equals("memberInfo")) {
            // Clearing the flag lets hyperLinkClick open the member dialog again.
            this.getPageCache().remove("showMemberInfo");
        }
    }

    /**
     * 选择组织过滤掉包含在其他选择的组织内的子节点
     *
     * @param returnData
     * @return
     */
    private List<Map<String, Object>> getMinEntityList(ListSelectedRowCollection returnData) {
        // Each selected row's data map is read for its "id". With a single row there is nothing to
        // reduce, so it is returned as it is.
        List<Map<String, Object>> collect = returnData.stream().map(x -> x.getDataMap()).collect(Collectors.toList());
        if (collect.size() == 1) {
            return collect;
        }
        // Looks up level, longnumber and number for the picked members in eb_viewmember, matching
        // memberid within this model and the current orgview, or view 0 when none is set.
        List<Object> ids = collect.stream().map(x -> x.get("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        QFilter qFilter2 = new QFilter("memberid", QCP.in, ids);
        DynamicObject orgViewDyn = (DynamicObject) this.getModel().getValue(ORGVIEW);
        QFilter qFilter3 = new QFilter("view", QCP.equals, orgViewDyn == null ? 0L : orgViewDyn.getLong("id"));
        //获取所有该模型该组织视图下对应的组织列表
        DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "id,memberid,level,longnumber,number", new QFilter[]{qFilter.and(qFilter2).and(qFilter3)});
        // With no view rows there are no paths to compare, so every pick is kept.
        if (CollectionUtils.isEmpty(query)) {
            return collect;
        }
        //计算每个选择组织层级和路径，是否包含到其他节点下，包含的子节点不访问
        for (DynamicObject dynamicObject : query) {
            for (Map<String, Object> map : collect) {
                if (dynamicObject.getLong("memberid") == (Long) map.get("id")) {
                    map.put("level",dynamicObject.get("level"));
                    map.put("longnumber",dynamicObject.get("longnumber"));
                    map.put("number",dynamicObject.get("number"));
                }
            }
        }
        //根据节点级别排序
        collect.sort(Comparator.comparing(t -> Integer.parseInt(t.get("level").toString())));
        List<Map<String, Object>> parentMap = new ArrayList<>(16);
        // A map is dropped when its longnumber begins with a kept parent's longnumber plus "!".
        // For example 01!0101 lies inside 01, but 011 does not, because the separator is required.
        for (Map<String, Object> map : collect) {
            if (parentMap.size()>0) {
                //判断child是否已经包含在parent中
                boolean isInclude = false;
                for (Map<String, Object> objectMap : parentMap) {
                    Object child = map.get("longnumber");
                    Object par = objectMap.get("longnumber");
                    // Prefix test on longnumber plus separator: a row with no longnumber is never seen as
                    // included and is always kept as a top node.
                    if (child!=null && par!=null && child.toString().startsWith(par.toString() + "!")) {
                        isInclude = true;
                        break;
                    }
                }
                if (!isInclude) {
                    parentMap.add(map);
                }
            }else{
                parentMap.add(map);
            }
        }
        return parentMap;
    }

    /**
     * Rebuilds the tree for the current model, business model and scheme, and refreshes the cached
     * root and scheme. Both cache entries are reset first, so an early return leaves no stale tree
     * or scheme behind for search and execute. The current choice, plus the cached date filter, is
     * saved as the whole user selection, which filterContainerInit reads back on a later first
     * load.
     */
    public void initTree() {
        if (getModelId() == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系。", "VersionDataValidationPlugin_2", "epm-eb-formplugin"));
            return;
        }
        this.getPageCache().put("cacheRoot", null);
        this.getPageCache().put("scheme", null);
        IDataModel model = this.getModel();
        DynamicObject dynamicObject = (DynamicObject) model.getValue(SCHEME);
        ValidationFilterParamPOJO validationFilterParamPOJO = new ValidationFilterParamPOJO();
        validationFilterParamPOJO.setModel(getModelId());
        validationFilterParamPOJO.setBusinessModel(getBusinessModelId());
        // A missing scheme is saved in the user selection as 0L.
        validationFilterParamPOJO.setScheme(dynamicObject == null ? 0L : dynamicObject.getLong("id"));
        String dateFilter = this.getPageCache().get("dataFilter");
        ControlFilter controlFilter = null;
        if (StringUtils.isNotEmpty(dateFilter)) {
            Map<String, Object> map = (Map) SerializationUtils.fromJsonString(dateFilter, Map.class);
            validationFilterParamPOJO.setDateFilter(map);
        }
        UserSelectUtils.saveWholeUserSelect(this.getView(), this.getModelId(), validationFilterParamPOJO);
        if (dynamicObject != null) {
            // The scheme's orgview selects the member view for the tree and is mirrored into the
            // form's orgview field. That field later feeds the entity F7 and the eb_viewmember
            // queries.
            DynamicObject orgViewDyn = dynamicObject.getDynamicObject(ORGVIEW);
            Long orgviewId = 0L;
            if (orgViewDyn != null) {
                orgviewId = orgViewDyn.getLong("id");
            }
            DynamicObject orgviewDyn = dynamicObject.getDynamicObject(ORGVIEW);
            if (orgviewDyn != null) {
                this.getModel().setValue(ORGVIEW, orgviewDyn.getLong("id"));
            }
            Member rootMember = VersionCopyUtils.getRootMember(getModelId(), getBusinessModelId(), orgviewId);
            // With no root member for this view there is nothing to show. Both caches stay
            // cleared, so execute reports that no scheme can run.
            if (rootMember == null) {
                return;
            }
            Member memberTree = VersionCopyUtils.getMemberTree((Member) rootMember.clone(), getModelId(), getBusinessModelId(), orgviewId);
            DynamicObjectCollection versionCopuReocrdList = getVersionCopyReocrdList(dynamicObject);
            if (versionCopuReocrdList.size() > 0) {
                // Copy records are grouped by their entry entity id, so buildTree can attach each
                // organization's records to its node.
                Map<Long, List<DynamicObject>> collect = (Map) versionCopuReocrdList.parallelStream().collect(Collectors.groupingBy(x -> {
                    return x.getLong("ent_entity.entity");
                }));
                VersionCopyTreeNode versionCopyTreeNode = VersionCopyUtils.buildTree(memberTree, getModelId(), getBusinessModelId(), dynamicObject, collect);
                new LazyTreeContainer(model, this.getView(), new VersionCopyLazyTreeHandler(model), versionCopyTreeNode).initTree();
                // The root and scheme are cached only after the container has been initialized
                // with this tree.
                this.getPageCache().put("cacheRoot", SerializationUtils.serializeToBase64(versionCopyTreeNode));
                this.getPageCache().put(SCHEME, SerializationUtils.serializeToBase64(dynamicObject));
            } else {
                // With no records the same tree is built, with a null record map.
                VersionCopyTreeNode versionCopyTreeNode = VersionCopyUtils.buildTree(memberTree, getModelId(), getBusinessModelId(), dynamicObject, null);
                new LazyTreeContainer(model, this.getView(), new VersionCopyLazyTreeHandler(model), versionCopyTreeNode).initTree();
                this.getPageCache().put("cacheRoot", SerializationUtils.serializeToBase64(versionCopyTreeNode));
                this.getPageCache().put(SCHEME, SerializationUtils.serializeToBase64(dynamicObject));
            }
        } else {
            // With no scheme, the tree is built from no member tree and the orgview is cleared.
            // Only the root is cached, so the scheme entry stays null.
            VersionCopyTreeNode versionCopyTreeNode = VersionCopyUtils.buildTree(null, getModelId(), getBusinessModelId(), null, null);
            new LazyTreeContainer(model, this.getView(), new VersionCopyLazyTreeHandler(model), versionCopyTreeNode).initTree();
            this.getPageCache().put("cacheRoot", SerializationUtils.serializeToBase64(versionCopyTreeNode));
            model.setValue(ORGVIEW, null);
        }

    }

    public void clearTree() {
        // Empties the grid through a container that has no root; the cached root is left
        // unchanged.
        LazyTreeContainer container = new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), null);
        container.clearTree();
    }

    /**
     * 构造跳转参数
     *
     * @param scheme
     * @param objs
     * @return
     */
    private Map<String, List<Member>> getMemberList(DynamicObject scheme, List<Map<String, Object>> objs) {
        // Turns the picked and expanded organization maps into the Member list passed to the copy
        // form. Each number is matched against the members that modelCache.getMembers returns for
        // the view and the Entity dimension. The result holds one entry keyed by the Entity
        // dimension number. A number with no member is skipped, and a number listed twice is added
        // twice.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        DynamicObject orgViewDy = (DynamicObject) this.getModel().getValue(ORGVIEW);
        // A missing orgview is passed as view 0.
        Long viewId = (orgViewDy == null) ? 0L : orgViewDy.getLong("id");
        Map<String, List<Member>> result = new HashMap<>(16);
        List<Member> dimMembers = modelCache.getMembers(viewId, SysDimensionEnum.Entity.getNumber());
        List<Member> selectMember = new ArrayList<>(16);
        for (Map<String, Object> obj : objs) {
            for (Member member : dimMembers) {
                if (member.getNumber().equals(obj.get("number"))) {
                    selectMember.add(member);
                }
            }
            result.put(SysDimensionEnum.Entity.getNumber(), selectMember);
        }
        return result;
    }

    private void openCopyPage(DynamicObject scheme, String key, Map<String, List<Member>> memberMap) {
        // Refuses to run when the form's scheme is now unset or differs by id from the cached one,
        // and rebuilds the tree so the cache matches again.
        DynamicObject versionCopyScheme = (DynamicObject) this.getModel().getValue(SCHEME);
        if (versionCopyScheme == null || scheme.getLong("id") != versionCopyScheme.getLong("id")) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前方案已发生变化，请检查方案设置。", "VersionDataValidationPlugin_7", "epm-eb-formplugin"));
            this.initTree();
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        // Opens eb_executeversioncopy as a 400 by 150 pixel modal with the scheme id, the Base64
        // member map and the model id as a string. Its close returns under key, which
        // closedCallBack handles.
        showParameter.setFormId("eb_executeversioncopy");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("版本复制中", "VersionDataValidationPlugin_3", "epm-eb-formplugin"));
        showParameter.setCustomParam("pkid", scheme.getLong("id"));
        showParameter.setCustomParam("memberMap", SerializationUtils.serializeToBase64(memberMap));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        String modelId = String.valueOf(getModelId());
        showParameter.setCustomParam("model", modelId);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        StyleCss css = new StyleCss();
        css.setWidth("400px");
        css.setHeight("150px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取所有下级节点id,号码
     *
     * @param map
     * @return
     */
    private List<Map<String, Object>> getEntityAndChildren(Map<String, Object> map) {
        // Finds every member below the given one in the current model and view, using a longnumber
        // prefix match with the "!" separator so the node itself is excluded. Example: longnumber
        // 01 matches 01!0101 and 01!0101!02, but matches neither 01 nor 011. Each result map holds
        // the view row id and the number; getMemberList reads only the number.
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        QFilter qFilter2 = new QFilter("longnumber", QCP.like, map.get("longnumber") + "!%");
        DynamicObject orgViewDyn = (DynamicObject) this.getModel().getValue(ORGVIEW);
        QFilter qFilter3 = new QFilter("view", QCP.equals, orgViewDyn == null ? 0L : orgViewDyn.getLong("id"));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "id,number", new QFilter[]{qFilter.and(qFilter3).and(qFilter2)});
        List<Map<String, Object>> result = new ArrayList<>(query.size());
        if (CollectionUtils.isEmpty(query)) {
            return result;
        }
        for (DynamicObject dynamicObject : query) {
            Map<String, Object> temp = new HashMap<>(2);
            temp.put("id", dynamicObject.getLong("id"));
            temp.put("number", dynamicObject.getString("number"));
            result.add(temp);
        }
        return result;

    }

    private void registerBeforeF7SelectListener(String... f7keys) {
        // Each key must name a BasedataEdit control on the form, and this plugin becomes its
        // before-F7 listener.
        for (String f7key : f7keys) {
            BasedataEdit basedataEdit = this.getControl(f7key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }


    /**
     * 属性变化通知事件
     *
     * @param e
     */
    private void propertyChangedTitie(PropertyChangedArgs e) {
        // Reacts to a model or business model change and then rebuilds or clears the tree. Any
        // exception goes to CommonServiceHelper.dealException.
        try {
            String name = e.getProperty().getName();
            Long businessModelId = getBusinessModelId();
            Long modelId = getModelId();
            switch (name) {
                case MODEL:
                    Object newValue = e.getChangeSet()[0].getNewValue();
                    // A cleared model shows an error and leaves the switch; the tree step below
                    // still runs.
                    if (newValue == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系。", "VersionDataValidationPlugin_2", "epm-eb-formplugin"));
                        break;
                    }

                    // After the new model is written, its id is saved as the user's model choice,
                    // and the business model remembered for that model is fetched.
                    this.getModel().setValue(MODEL, newValue);
                    DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(MODEL);
                    modelId = dynamicObject.getLong("id");
                    UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
                    businessModelId = UserSelectUtils.getUserSelectBusinessModelId(this.getView(), modelId);
                    // The business model is set between beginInit and endInit, and then only that
                    // field is refreshed with updateView.
                    this.getModel().beginInit();
                    boolean isBGModel = ModelUtil.isBGModel(getModelId());
                    // For a BG model the business model is the eb_businessmodel row that queryOne
                    // returns for the model; otherwise it is the remembered one, or empty when
                    // none is remembered.
                    if (isBGModel) {
                        QFilter qFilter = new QFilter("model", "=", getModelId());
                        DynamicObject busModelObj = QueryServiceHelper.queryOne("eb_businessmodel", "id", qFilter.toArray());
                        if (busModelObj != null) {
                            this.getModel().setValue(BUSINESSMODEL, busModelObj.getLong("id"));
                        }
                    } else {
                        if (IDUtils.isEmptyLong(businessModelId)) {
                            this.getModel().setValue(BUSINESSMODEL, null);
                        } else {
                            this.getModel().setValue(BUSINESSMODEL, businessModelId);
                        }
                    }
                    this.getModel().endInit();
                    this.getView().updateView(BUSINESSMODEL);
                    break;
                case BUSINESSMODEL:
                    if (getModelId() != null) {
                        // Saves the new business model against the model id that was read at the
                        // start of the method.
                        UserSelectUtils.saveUserSelectBusinessModelId(this.getView(), modelId, businessModelId);
                    }
                    break;
                default:
                    break;
            }
            // A business model id of 0 means none is selected, so the tree is cleared rather than
            // built.
            if (getModelId() == null || getBusinessModelId() == 0) {
                clearTree();
            } else {
                initTree();
            }

        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionDataValidationPlugin#propertyChangedTitie", ex);
        }

    }


    /**
     * 根据方案查询其下所有执行记录
     *
     * @param versionCopyScheme
     * @return
     */
    private DynamicObjectCollection getVersionCopyReocrdList(DynamicObject versionCopyScheme) {
        // Records are matched by schemenum, not by scheme id, within the current model and
        // business model, and ordered by executetime with the newest first.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and(new QFilter("businessmodel", "=", getBusinessModelId()));
        qFilter.and(new QFilter("schemenum", "=", versionCopyScheme.getString("schemenum")));
        DynamicObjectCollection recordList = QueryServiceHelper.query("eb_versioncopyrecord",
                "id,executor,executetime,status,msg,executeparam,entitytext,entitynum,ent_entity.entity", qFilter.toArray(), "executetime desc");
        return recordList;
    }


    /**
     * 查询业务模型下的所有方案
     *
     * @return
     */
    private DynamicObject[] getVersionCopyScheme(ControlFilter dataFilter) {
        // Loads the data-validation schemes of the current model and business model that are in
        // force today. When a date filter yields both bounds, it keeps only the schemes whose span
        // fits that range. Exceptions go to dealException.
        try {
            Date startDate = null;
            Date endDate = null;
            if (dataFilter != null) {
                // An empty compare type means the filter carries two explicit date strings, which
                // become the start of the first day and the end of the second. The codes "10",
                // "63", "77" and "66" take their range from getThisWeekTime, getThisMonthTime,
                // getThisQuarter and getThisYear. Any other code leaves both bounds null and skips
                // the range check.
                String compareType = dataFilter.getCompareType();
                if (StringUtils.isEmpty(compareType)) {
                    List<Object> value = dataFilter.getValue();
                    if (value.size() == 2) {
                        startDate = DateTimeUtils.getDayStartTime((String) value.get(0));
                        endDate = DateTimeUtils.getDayEndTime((String) value.get(1));
                    }
                } else if (compareType.equals("10")) {
                    Map<String, Date> thisWeekTime = DateTimeUtils.getThisWeekTime();
                    startDate = thisWeekTime.get("startDate");
                    endDate = thisWeekTime.get("endDate");
                } else if (compareType.equals("63")) {
                    Map<String, Date> thisWeekTime = DateTimeUtils.getThisMonthTime();
                    startDate = thisWeekTime.get("startDate");
                    endDate = thisWeekTime.get("endDate");
                } else if (compareType.equals("77")) {
                    Map<String, Date> thisWeekTime = DateTimeUtils.getThisQuarter();
                    startDate = thisWeekTime.get("startDate");
                    endDate = thisWeekTime.get("endDate");
                } else if (compareType.equals("66")) {
                    Map<String, Date> thisWeekTime = DateTimeUtils.getThisYear();
                    startDate = thisWeekTime.get("startDate");
                    endDate = thisWeekTime.get("endDate");
                }
            }

            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and("businessmodel", "=", getBusinessModelId());
            qFilter.and("schemetype", "=", SchemeTypeEnum.DATA_VALIDATION.getValue());
            // In force means effectivedate is no later than today at 23:59:59, and expirationdate
            // is either after now or null.
            qFilter.and("effectivedate", "<=", getTime("23:59:59"));
            qFilter.and(new QFilter("expirationdate", ">", new Date()).or(new QFilter("expirationdate", "is null", null)));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_versioncopyscheme", SELECT_FILEDS, qFilter.toArray(), "id desc");
            List<DynamicObject> dynList = new ArrayList<>(dynamicObjects.length);
            // 无日期过滤时直接返回全部方案
            if (dynamicObjects == null || dynamicObjects.length <= 0 || startDate == null || endDate == null) {
                return dynamicObjects;
            }
            // A scheme is kept when effectivedate is on or after the start and, if it expires,
            // expirationdate is on or before the end. Example: a range of 1 to 31 March keeps a
            // scheme effective 5 March that expires 20 March or never expires. It drops one
            // effective 28 February.
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date effectivedate = dynamicObject.getDate("effectivedate");
                Date expirationdate = dynamicObject.getDate("expirationdate");
                if (expirationdate != null) {
                    int start = effectivedate.compareTo(startDate);
                    int end = expirationdate.compareTo(endDate);
                    if (start >= 0 && end <= 0) {
                        dynList.add(dynamicObject);
                    }
                } else if (expirationdate == null) {
                    int start = effectivedate.compareTo(startDate);
                    if (start >= 0) {
                        dynList.add(dynamicObject);
                    }
                }
            }
            // When the range drops every scheme the result is null rather than an empty array, as
            // it also is after an exception.
            return CollectionUtils.isNotEmpty(dynList) ? dynList.toArray(new DynamicObject[0]) : null;
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionDataValidationPlugin#getVersionCopyScheme", ex);
        }
        return null;
    }


    /**
     * 查询体系下存在有效方案的业务模型
     *
     * @return
     */
    private DynamicObject[] getHasSchemeBusinessModel() {
        // Applies the same in-force test as getVersionCopyScheme, but across every business model
        // of the model, loading only the businessmodel reference. filterContainerInit uses it to
        // choose a default business model that has a scheme.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("schemetype", "=", SchemeTypeEnum.DATA_VALIDATION.getValue());
        qFilter.and("effectivedate", "<=", getTime("23:59:59"));
        qFilter.and(new QFilter("expirationdate", ">", new Date()).or(new QFilter("expirationdate", "is null", null)));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_versioncopyscheme", "businessmodel", qFilter.toArray(), "id desc");
        return dynamicObjects;
    }


    /**
     * Builds today's date at the given clock time; for example "23:59:59" gives today at 23:59:59
     * in the default time zone. A parse failure is logged and shown as an error, and the method
     * returns null.
     */
    private Date getTime(String end) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String format = dateFormat.format(new Date());
        String newDate = format + " " + end;
        DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return dateFormat1.parse(newDate);
        } catch (ParseException e) {
            log.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("日期转换错误。", "VersionDataValidationPlugin_4", "epm-eb-formplugin"));
        }
        return null;
    }


    /**
     * Combines the QFilters already set on the model F7 control with the key's own filters, and
     * installs them as the list filter of the F7 about to open. Nothing is set when the form has
     * no control for key.
     */
    private void setFilter(BeforeF7SelectEvent e, String key) {

        Control bussinessmodel = getControl(key);
        if (bussinessmodel != null) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            BasedataEdit model = this.getControl(MODEL);
            List<QFilter> qFilterList = model.getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(getFilterByKey(key));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * Model F7s use ModelUtil.getModelFilter for the view. Business model F7s take that control's
     * own QFilters plus a model.id match on the current model. Any other key gets an empty list.
     */
    private List<QFilter> getFilterByKey(String key) {
        switch (key) {
            case MODEL:
                return ModelUtil.getModelFilter(this.getView());
            case BUSINESSMODEL:
                BasedataEdit bussinessmodel = this.getControl(BUSINESSMODEL);
                List<QFilter> filters = bussinessmodel.getQFilters();
                if (filters == null) {
                    filters = new ArrayList<>(16);
                }
                filters.add(new QFilter("model.id", "=", getModelId()));
                return filters;
            default:
                break;
        }
        return Collections.emptyList();
    }

    /**
     * Returns a primitive long in which 0L stands for no business model, the value
     * propertyChangedTitie tests for before building the tree.
     */
    private long getBusinessModelId() {
        Object businessmodel = this.getModel().getValue(BUSINESSMODEL);
        if (businessmodel instanceof DynamicObject) {
            return ((DynamicObject) businessmodel).getLong("id");
        }
        return 0L;
    }

    public String getBizCtrlRangeKey() {
        // Names the business model field as this page's business control range key.
        return "bussinessmodel";
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs the admin-mode check before toolbar actions, with exit exempt.
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("exit"));
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        // Fills the model, business model and scheme filter columns, picks a default for each,
        // caches the date filter and builds the tree. For each column, a value already chosen in
        // the container wins, falling back to the first item if it is no longer listed. Otherwise
        // a saved or preferred choice is used, and failing that the first item.
        try {
            // The business model is empty only before any selection, so isLoad marks the first
            // load; saved user selections are applied only then.
            boolean isLoad = false;
            if (this.getModel().getValue("bussinessmodel") == null) {
                isLoad = true;
            }
            ValidationFilterParamPOJO wholeUserSelect = (ValidationFilterParamPOJO) UserSelectUtils.getWholeUserSelect(this.getView(), ValidationFilterParamPOJO.class);
            List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
            List<FilterColumn> modelfilterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals(MODEL_NAME)).collect(Collectors.toList());
            List<FilterColumn> busfilterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals(BUSIMESS_MODEL_ID)).collect(Collectors.toList());
            List<FilterColumn> schemefilterCol = commonFilterColumns.stream().filter(e -> e.getFieldName().equals(SCHEME_NAME)).collect(Collectors.toList());
            // Each of the three columns must be present; a missing one throws here, and the whole
            // init ends in dealException.
            CommonFilterColumn modelcfc = (CommonFilterColumn) modelfilterCol.get(0);
            CommonFilterColumn buscfc = (CommonFilterColumn) busfilterCol.get(0);
            CommonFilterColumn schemecfc = (CommonFilterColumn) schemefilterCol.get(0);

            //设置体系下拉项
            List<QFilter> modelQFilters = new ArrayList<>(16);
            ControlFilters controlFilters = modelcfc.getContext().getControlFilters();
            modelQFilters.addAll(ModelUtil.getModelFilter(this.getView()));

            // Models allowed by ModelUtil.getModelFilter, ordered by shownumber, become the model
            // combo items, keyed by id.
            DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name", modelQFilters.toArray(new QFilter[0]), "shownumber");
            List<ComboItem> comboItems = new ArrayList<>(16);
            col.forEach(e -> {
                comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id")));
            });
            // With no model the method returns here, so no tree is built.
            if (!CollectionUtils.isNotEmpty(col)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前无任何体系。", "OffsetPaperPlugin_12", "epm-eb-formplugin"));
                return;
            } else {
                //设置过滤项
                modelcfc.setComboItems(comboItems);
                //对默认值赋值
                if (controlFilters != null && controlFilters.getFilter(MODEL_ID) != null && controlFilters.getFilter(MODEL_ID).size() > 0) {
                    //取当前过滤条件中选择的体系作为默认值
                    String selectModelFilterId = controlFilters.getFilter(MODEL_ID).get(0).toString();
                    // modelChange records that the container's model differs from the form's;
                    // filterContainerSearchClick consumes it and removes it.
                    DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
                    if (model == null || (model != null && !StringUtils.equals(model.getString("id"), selectModelFilterId))) {
                        this.getPageCache().put("modelChange", "1");
                    }
                    for (FilterColumn commonFilterColumn : commonFilterColumns) {
                        String fieldName = commonFilterColumn.getFieldName();
                        if (MODEL_NAME.equals(fieldName)) {
                            commonFilterColumn.setDefaultValue(selectModelFilterId);
                            this.getModel().setValue(MODEL, IDUtils.toLong(selectModelFilterId));
                        }
                    }
                } else {
                    //默认选择模型的第一个条目
                    String defaultModelId = comboItems.get(0).getValue();
                    // The default is the first model, unless on first load the saved whole
                    // selection, or failing that the saved model id, names a listed model.
                    if (isLoad && wholeUserSelect != null) {
                        Optional<ComboItem> first = comboItems.stream().filter(x -> x.getValue().equals(IDUtils.toString(wholeUserSelect.getModel()))).findFirst();
                        if (first.isPresent()) {
                            defaultModelId = first.get().getValue();
                        }
                    } else if (isLoad && wholeUserSelect == null) {
                        Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
                        if (IDUtils.isNotNull(modelId)) {
                            Optional<ComboItem> first = comboItems.stream().filter(x -> x.getValue().equals(IDUtils.toString(modelId))).findFirst();
                            if (first.isPresent()) {
                                defaultModelId = first.get().getValue();
                            }
                        }
                    }
                    modelcfc.setDefaultValue(defaultModelId);
                    this.getModel().setValue(MODEL, IDUtils.toLong(defaultModelId));
                }
            }
            Long modelId = getModelId();
            // Business model items are cleared first, so a model without business models leaves
            // the column empty.
            buscfc.setComboItems(null);
            if (IDUtils.isNotNull(modelId)) {
                //查询业务模型信息
                DynamicObjectCollection busmodels = QueryServiceHelper.query("eb_businessmodel", "id, name, number", new QFilter[]{new QFilter("model.id", "=", modelId)}, "number");
                List<ComboItem> busmodel_comboItems = new ArrayList<>(16);
                String sysDef = "";
                if (CollectionUtils.isNotEmpty(busmodels)) {
                    for (DynamicObject dynamicObject : busmodels) {
                        busmodel_comboItems.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("id")));
                        // A business model numbered AunnalBudget becomes the fallback default when
                        // nothing else applies.
                        if ("AunnalBudget".equals(dynamicObject.getString("number"))) {
                            sysDef = dynamicObject.getString("id");
                        }
                    }
                    buscfc.setComboItems(busmodel_comboItems);
                    if (controlFilters != null && controlFilters.getFilter(BUSIMESS_MODEL_ID) != null && controlFilters.getFilter(BUSIMESS_MODEL_ID).size() > 0) {
                        String selectModelFilterId = controlFilters.getFilter(BUSIMESS_MODEL_ID).get(0).toString();
                        Set<String> collect = busmodel_comboItems.stream().map(x -> x.getValue()).collect(Collectors.toSet());
                        // A business model id in the container's filter that is no longer listed
                        // is replaced by the first item.
                        if (!collect.contains(selectModelFilterId)) {
                            selectModelFilterId = busmodel_comboItems.get(0).getValue();
                        }
                        for (FilterColumn commonFilterColumn : commonFilterColumns) {
                            String fieldName = commonFilterColumn.getFieldName();
                            if (BUSIMESS_MODEL_ID.equals(fieldName)) {
                                buscfc.setDefaultValue(selectModelFilterId);
                                this.getModel().setValue(BUSINESSMODEL, IDUtils.toLong(selectModelFilterId));
                            }
                        }
                    } else {//默认选择模型的第一个条目
                        String defaultModelId = StringUtils.isEmpty(sysDef) ? busmodel_comboItems.get(0).getValue() : sysDef;
                        if (isLoad && wholeUserSelect != null) {
                            Optional<ComboItem> first = busmodel_comboItems.stream().filter(x -> x.getValue().equals(IDUtils.toString(wholeUserSelect.getBusinessModel()))).findFirst();
                            if (first.isPresent()) {
                                defaultModelId = first.get().getValue();
                            }
                        } else if (isLoad && wholeUserSelect == null) {
                            // With no saved selection, a default that has no in-force scheme is
                            // swapped for one that has. The pick comes from a set, so with several
                            // candidates the choice follows the set's iteration order.
                            DynamicObject[] hasSchemeBusinessModel = getHasSchemeBusinessModel();
                            if (hasSchemeBusinessModel.length > 0) {
                                Set<Long> collect = Arrays.stream(hasSchemeBusinessModel).map(x -> x.getDynamicObject("businessmodel").getLong("id")).collect(Collectors.toSet());
                                if (!collect.contains(IDUtils.toLong(defaultModelId))) {
                                    defaultModelId = IDUtils.toString(collect.iterator().next());
                                }
                            }
                        }
                        buscfc.setDefaultValue(defaultModelId);
                        this.getModel().setValue(BUSINESSMODEL, IDUtils.toLong(defaultModelId));
                    }
                }
            }
            ControlFilter controlFilter = null;
            // The effective-date filter is cached as JSON holding fieldName, compareType and
            // value, for initTree and the scheme F7. Without one, the cache entry is removed so no
            // stale range applies.
            if (controlFilters != null && controlFilters.getFilter(SCHEME_EFFECTIVEDATE) != null && controlFilters.getFilter(SCHEME_EFFECTIVEDATE).size() > 0) {
                controlFilter = (ControlFilter) controlFilters.getFilters().get(SCHEME_EFFECTIVEDATE);
                if (controlFilter != null) {
                    Map<String, Object> map = new HashMap<>(3);
                    map.put("fieldName", controlFilter.getFieldName());
                    map.put("compareType", controlFilter.getCompareType());
                    map.put("value", controlFilter.getValue());
                    this.getPageCache().put("dataFilter", SerializationUtils.toJsonString(map));
                } else {
                    this.getPageCache().remove("dataFilter");
                }
            } else {
                this.getPageCache().remove("dataFilter");
            }
            DynamicObject modelObj = (DynamicObject) this.getModel().getValue(MODEL);
            DynamicObject busModelObj = (DynamicObject) this.getModel().getValue(BUSINESSMODEL);
            schemecfc.setComboItems(null);
            if (modelObj != null && busModelObj != null) {
                // Scheme items follow the date filter and come in descending id order, so the
                // first item has the highest id.
                DynamicObject[] versionCopyScheme = getVersionCopyScheme(controlFilter);
                if (versionCopyScheme != null && versionCopyScheme.length > 0) {
                    List<ComboItem> scheme_comboItems = new ArrayList<>(16);
                    for (DynamicObject dynamicObject : versionCopyScheme) {
                        scheme_comboItems.add(new ComboItem(new LocaleString(dynamicObject.getString("schemename")), dynamicObject.getString("id")));
                    }
                    if (CollectionUtils.isNotEmpty(scheme_comboItems)) {
                        schemecfc.setComboItems(scheme_comboItems);
                        String defaultModelId = scheme_comboItems.get(0).getValue();
                        // A scheme id in the container's filter wins if it is still listed.
                        // Otherwise, on first load, the saved scheme is used when listed, and
                        // failing that the first item.
                        if (controlFilters != null && controlFilters.getFilter(SCHEME_ID) != null && controlFilters.getFilter(SCHEME_ID).size() > 0) {
                            defaultModelId = controlFilters.getFilter(SCHEME_ID).get(0).toString();
                            Set<String> collect = scheme_comboItems.stream().map(x -> x.getValue()).collect(Collectors.toSet());
                            if (!collect.contains(defaultModelId)) {
                                defaultModelId = scheme_comboItems.get(0).getValue();
                            }
                        } else {
                            if (isLoad && wholeUserSelect != null) {
                                Optional<ComboItem> first = scheme_comboItems.stream().filter(x -> x.getValue().equals(IDUtils.toString(wholeUserSelect.getScheme()))).findFirst();
                                if (first.isPresent()) {
                                    defaultModelId = first.get().getValue();
                                }
                            }
                        }
                        // The form's scheme field is set here, so the initTree call at the end
                        // sees the chosen scheme.
                        this.getModel().setValue("scheme", IDUtils.toLong(defaultModelId));
                        schemecfc.setDefaultValue(defaultModelId);
                        for (FilterColumn commonFilterColumn : commonFilterColumns) {
                            String fieldName = commonFilterColumn.getFieldName();
                            if (SCHEME_NAME.equals(fieldName)) {
                                commonFilterColumn.setDefaultValue(defaultModelId);
                            }
                        }
                    }
                    // On first load the filter panel starts collapsed only when exactly one scheme
                    // is listed.
                    if (isLoad) {
                        FilterContainer fc = this.getControl(FILTERCONTAINERAP);
                        if (fc != null) {
                            setFilterContainerApCollApse(scheme_comboItems.size() == 1);
                        }
                    }

                } else {
                    // With no scheme for this pair, the column empties, the form's scheme is
                    // cleared, and on first load the panel opens expanded.
                    schemecfc.setComboItems(new ArrayList<ComboItem>(16));
                    this.getModel().setValue("scheme", null);
                    if (isLoad) {
                        setFilterContainerApCollApse(false);
                    }
                }
            }
            // New-form pages and BG models hide the business model column.
            if (isNewEbForm() || ModelUtil.isBGModel(getModelId())) {
                event.getCommonFilterColumns().removeAll(busfilterCol);
            }
            initTree();
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionDataValidationPlugin#filterContainerInit", ex);
        }

    }

    private void setFilterContainerApCollApse(boolean collApse) {
        FilterContainer fc = this.getControl(FILTERCONTAINERAP);
        if (fc != null) {
            // Sends the defaultCollapse flag in the filter container's client config and pushes it
            // to the page.
            Map<String, Object> clientConfig = fc.createClientConfig();
            clientConfig.put("defaultCollapse", collApse);
            this.getView().updateControlMetadata(FILTERCONTAINERAP, clientConfig);
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Only defers to the base list plugin.
        super.filterColumnSetFilter(args);
    }


    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        // Applies the common filter that triggered the search to the form, and trims custom filter
        // entries that would otherwise keep values from the previous choice. currentCommonFilter
        // maps "FieldName" and "Value" to lists, and only their first elements are read.
        try {
            Map<String, List<Object>> currentCommonFilter = searchClickEvent.getCurrentCommonFilter();
            if (currentCommonFilter != null) {
                if (MODEL_ID.equals(currentCommonFilter.get("FieldName").get(0))) {
                    // A new model is written to the form and, when it is non-empty, saved as the
                    // user's model choice.
                    Long modelId = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
                    this.getModel().setValue(MODEL, modelId);
                    if (IDUtils.isNotEmptyLong(modelId)) {
                        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                    }
                    String modelChange = this.getPageCache().get("modelChange");
                    // Stale scheme or business model entries are cleaned only when
                    // filterContainerInit has flagged a model change. The flag is cleared after
                    // every model search.
                    if (StringUtils.isNotEmpty(modelChange)) {
                        if (isNewEbForm() || ModelUtil.isBGModel(getModelId())) {
                            handleSchemeChange(searchClickEvent);
                        } else {
                            // On other pages, when a business model value is present, the custom
                            // filter entries for both the business model id and the scheme id are
                            // removed.
                            for (String field : modelFilterList) {
                                Object busModelValue = searchClickEvent.getFilterValue(BUSIMESS_MODEL_ID);
                                if (busModelValue != null) {
                                    searchClickEvent.getFilterValues().get("customfilter").removeIf(t -> t.get("FieldName").get(0) != null && field.equals(t.get("FieldName").get(0)));
                                }

                            }
                        }
                    }
                    this.getPageCache().remove("modelChange");
                } else if (BUSIMESS_MODEL_ID.equals(currentCommonFilter.get("FieldName").get(0))) {
                    Long businessmodel = IDUtils.toLong(currentCommonFilter.get("Value").get(0));
                    // A business model change updates the form value and then reconciles the
                    // scheme filter.
                    this.getModel().setValue(BUSINESSMODEL, businessmodel);
                    handleSchemeChange(searchClickEvent);
                } else if (SCHEME_EFFECTIVEDATE.equals(currentCommonFilter.get("FieldName").get(0))) {
                    // A date change drops the scheme id entry, so the scheme is chosen again for
                    // the new range.
                    searchClickEvent.getFilterValues().get("customfilter").removeIf(t -> t.get("FieldName").get(0) != null && SCHEME_ID.equals(t.get("FieldName").get(0)));
                }
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionDataValidationPlugin#filterContainerSearchClick", ex);
        }

    }

    private void handleSchemeChange(SearchClickEvent searchClickEvent) {
        // Reconciles the scheme id entry among the custom filters. If the search carries a scheme
        // value, that entry is dropped. Otherwise an existing scheme entry is removed and, when
        // the form has a scheme, re-added with the form's scheme id appended to its Value list.
        try {
            Object busModelValue = searchClickEvent.getFilterValue(SCHEME_ID);
            if (busModelValue != null) {
                searchClickEvent.getFilterValues().get("customfilter").removeIf(t -> t.get("FieldName").get(0) != null && SCHEME_ID.equals(t.get("FieldName").get(0)));
            } else {
                List<Map<String, List<Object>>> maps = searchClickEvent.getFilterValues().get("customfilter");
                Optional<Map<String, List<Object>>> fieldName = maps.stream().filter(x -> SCHEME_ID.equals(x.get("FieldName").get(0))).findFirst();
                if (fieldName.isPresent()) {
                    searchClickEvent.getFilterValues().get("customfilter").removeIf(t -> t.get("FieldName").get(0) != null && SCHEME_ID.equals(t.get("FieldName").get(0)));
                    Map<String, List<Object>> stringListMap = fieldName.get();
                    DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
                    if (scheme != null) {
                        List<Object> value = stringListMap.get("Value");
                        value.add(scheme.getString("id"));
                        searchClickEvent.getFilterValues().get("customfilter").add(stringListMap);
                    }
                }
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionDataValidationPlugin#handleSchemeChange", ex);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Limits the F7 lists opened from the filter container. Models are limited by
        // ModelUtil.getModelFilter, business models to the current model, and schemes to the ids
        // getVersionCopyScheme returns under the cached date filter. When no scheme qualifies, no
        // id restriction is added.
        try {
            super.filterContainerBeforeF7Select(args);
            String fieldName = args.getFieldName();
            List<QFilter> filters = new ArrayList<>(10);
            if (MODEL_ID.equals(fieldName) || MODEL_NAME.equals(fieldName)) {
                filters.addAll(ModelUtil.getModelFilter(this.getView()));
            } else if (BUSIMESS_MODEL_ID.equals(fieldName)) {
                filters.add(new QFilter("model", "=", getModelId()));
            } else if (SCHEME_NAME.equals(fieldName)) {
                String dateFilter = this.getPageCache().get("dataFilter");
                ControlFilter controlFilter = null;
                if (StringUtils.isNotEmpty(dateFilter)) {
                    Map<String, Object> map = (Map) SerializationUtils.fromJsonString(dateFilter, Map.class);
                    if (map != null) {
                        // The cached JSON is turned back into a ControlFilter with the same field,
                        // values and compare type that filterContainerInit stored.
                        controlFilter = new ControlFilter((String) map.get("fieldName"), (List<Object>) map.get("value"));
                        controlFilter.setCompareType((String) map.get("compareType"));
                    }
                }
                DynamicObject[] versionCopyScheme = getVersionCopyScheme(controlFilter);
                if (versionCopyScheme != null && versionCopyScheme.length > 0) {
                    Set<Long> id = Arrays.stream(versionCopyScheme).map(x -> x.getLong("id")).collect(Collectors.toSet());
                    filters.add(new QFilter("id", "in", id));
                }
            }
            args.setQfilters(filters);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionDataValidationPlugin#filterContainerBeforeF7Select", ex);
        }

    }


}
