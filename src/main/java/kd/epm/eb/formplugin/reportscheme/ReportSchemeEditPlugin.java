/*
 * Drives the edit form of a report scheme, which ties templates to organizations through
 * allocation records stored in eb_templateorg and shown in the billlistap list. The form shows
 * three trees: templates, organizations, and organization property values. The checked nodes of
 * these trees both filter the list (getqFilter) and feed allocate, which expands them into
 * template/org/range rows and persists them with the scheme through save. Unallocating rows, or
 * adding orgs to a record's deleted-org list, first checks report status. The pending plan is then
 * serialized into the page cache and the eb_confirm form opens; closedCallBack completes the work
 * keyed by the action id once the user answers "ok". The page cache also carries the model,
 * business model, selected tab, tree search caches, template types and the edit lock flag taken on
 * load and released on close.
 */
package kd.epm.eb.formplugin.reportscheme;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.i18n.MMPMsgUtils;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.reportscheme.dto.AddDeleteEntityConfirmDto;
import kd.epm.eb.formplugin.reportscheme.dto.UnAllocateConfirmDto;
import kd.epm.eb.formplugin.reportscheme.helper.ReportSchemeEditHelper;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 编制方案插件
 */
public class ReportSchemeEditPlugin  extends AbstractBasePlugin implements BeforeF7SelectListener, TabSelectListener,TreeNodeCheckListener, CreateListDataProviderListener, CreateListColumnsListener, IListPlugin {
    /**
     * Toolbar and button keys; SAVE, ASSIGN, ALLOCATE, UNALLOCATE and BTN_TEMPLATESORT are matched
     * in itemClick, and UNALLOCATE is reused as the close-callback id of the unallocate confirm
     * form.
     */
    private static final String TOOLBARAP = "toolbarap";
    private static final String SAVE = "btn_save";
    private static final String ASSIGN = "btn_assign";
    private static final String ALLOCATE = "btn_allocate";
    private static final String UNALLOCATE = "btn_unallocate";
    private static final String BIZRANGE = "bizrange";
    private static final String VIEWRANGE = "orgview";
    private static final String NUMBER = "number";
    private static final String APPLYSCOPE = "applyscope";
    private static final String MODEL = "model";
    private static final String SHOWWAY = "showway";
    private static final String BILLLISTAP = "billlistap";
    /**
     * Value of the showway field for which createListColumns puts template columns before org
     * columns; afterLoadData resets showway to this value on every load.
     */
    private static final String SHOWWAY_TEMP = "1";
    private static final String TEMPSHOWTYPE = "tempshowtype";
    /**
     * TYPE_NAME holds the same "2" that afterLoadData writes into tempshowtype and orgshowtype
     * when a scheme is loaded.
     */
    public static final String TYPE_NAME = "2";
    public static final String TYPE_NAMEANDNUMBER = "3";
    private static final String ORGSHOWTYPE = "orgshowtype";
    private static final String ORGRANGETYPE = "orgrangetype";
    /**
     * Template tree control key and the page-cache key of its node list; the search box and the
     * previous/next buttons read that list through TreeSearchUtil.
     */
    public static final String TEMPLATETREE = "templatetree";
    private static final String TEMPLATETREE_CACHE = "templatetree_cache";
    /**
     * TEMPLATECACHEIDS is only removed here, in cleanEntryAndTree; TEMPLATE_CHECKEDIDS_CACHE
     * receives the checked template ids, Base64-serialized, before propertyChanged rebuilds the
     * tree for a new show type.
     */
    public static final String TEMPLATECACHEIDS = "cacheTmpIds";
    public static final String TEMPLATE_CHECKEDIDS_CACHE = "cache_selected_template";
    public static final int MAX_LEVEL = 20;

    private static final String TEMPSEARCHAP = "tempsearchap";
    private static final String TEMPBEFORE = "tempbefore";
    private static final String TEMPNEXT = "tempnext";

    /**
     * Org tree and property tree keys follow the same pattern as the template tree: control,
     * page-cache node list, search box, and previous/next buttons.
     */
    private static final String ORG_TREE = "orgtree";
    private static final String ORG_TREE_CACHE = "orgtreecache";
    private static final String ORGSEARCHAP = "orgsearchap";
    private static final String ORGBEFORE = "orgbefore";
    private static final String ORGNEXT = "orgnext";

    private static final String PROP_TREE = "proptree";
    private static final String PROP_TREE_CACHE = "proptreecache";
    private static final String PROPSEARCHAP = "propsearchap";
    private static final String PROPBEFORE = "propbefore";
    private static final String PROPNEXT = "propnext";
    /**
     * Action id of the assign form's close callback; closedCallBack shows the returned text and
     * writes an assign log under it.
     */
    private static final String ASSIGN_CLOSECALLBACK = "assigncloseback";
    private static final String SETDELETE_CLOSECALLBACK = "selectDeleteEntity";

    /**
     * Page-cache key handed to ReportSchemeEditHelper.getAllNode when the template tree is built;
     * getTemplateType deserializes a template id to template type map from the bytes stored under
     * it.
     */
    private static final String TEMPLATE_TYPE_CHACH = "template_type_chach";

    private static final String BTN_TEMPLATESORT = "btn_templatesort";
    /**
     * Lazily filled copy of that map; once it holds entries, getTemplateType stops reading the
     * page cache for this plugin instance.
     */
    private Map<String, String> templateTypeMap;
    /**
     * Page-cache keys for pending confirm work: UNALLOCATE_CAHCE holds an UnAllocateConfirmDto and
     * ADDDELETE_CAHCE an AddDeleteEntityConfirmDto; both are consumed and removed in
     * closedCallBack.
     */
    private static final String OPERATIONRESULT_CAHCE = "operationResultCache";
    private static final String UNALLOCATE_CAHCE = "unallocateCache";

    private static final String BTN_ADDDEL = "btn_adddel";
    private static final String BTN_CANCELDEL = "btn_canceldel";
    /**
     * Key of the last selected tab in tabrecord; getqFilter switches to deleted-org filtering when
     * it holds "deletetab".
     */
    private static final String SELECT_TAB_CACHE = "selectTabCache";
    private static final String ADDDELETE_CAHCE = "adddeleteCache";
    private static final String COMMITCHECK = "commitcheck";
    @Override
    public void initialize() {
        // The list takes its data provider and columns from this plugin, and setFilter runs on
        // each list query, so the scheme restriction is applied even to filters the user types in
        // the list's own filter panel.
        BillList billList = this.getControl(BILLLISTAP);
        billList.addCreateListDataProviderListener(this);
        billList.addCreateListColumnsListener(this);
        billList.addSetFilterListener(this::setFilter);
    }

    /**
     * Rewrites the list's filter before each query and appends the scheme/selection filter plus
     * the sort order.
     */
    public void setFilter(SetFilterEvent setFilterEvent) {

        // Computed before the user's filters are rebuilt; it also reads the tree selections and
        // the tab cache.
        QFilter qFilter = this.getqFilter();
          if (CollectionUtils.isNotEmpty(setFilterEvent.getQFilters()))
          {
              // Copied first because the event's own list is cleared and refilled below.
              List<QFilter> qFilters = new ArrayList<>(setFilterEvent.getQFilters());

              setFilterEvent.getQFilters().clear();

              for (QFilter q : qFilters)
              {
                  // A record references its template either through template (type "0") or
                  // applytemplate (type "1"), so a filter on the synthetic templatenumber column
                  // is widened to an OR over both fields with the same operator and value.
                  if (q.getProperty().equals("templatenumber"))
                  {
                      setFilterEvent.getQFilters().add(new QFilter("template.number", q.getCP(), q.getValue()).or(new QFilter("applytemplate.number", q.getCP(), q.getValue())));
                  }
                  else if (q.getProperty().equals("templatename"))
                  {
                      setFilterEvent.getQFilters().add(new QFilter("template.name", q.getCP(), q.getValue()).or(new QFilter("applytemplate.name", q.getCP(), q.getValue())));
                  }
                  else
                  {
                      setFilterEvent.getQFilters().add(q);
                  }
              }
          }

        // Appended even when the user set no filters; for an unsaved scheme getqFilter yields id =
        // 0, so the list stays empty.
        setFilterEvent.getQFilters().add(qFilter);
        // Newest allocations first, ties broken by recordseq; refreshAllocateEntry sets the same
        // order so both paths agree.
        setFilterEvent.setOrderBy("allocatetime desc,recordseq");
    }

    @Override
    public void beforeBindData(EventObject e) {
        BillList billList = this.getControl(BILLLISTAP);
        if(billList != null) {
            // Lifts the list's row cap to 1,000,000 so large schemes are not cut off when the list
            // fetches its data.
            billList.getListModel().setMaxReturnData(1000000);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBARAP);
        // Previous/next buttons of the three searches and the add/cancel delete-org buttons all
        // route to click.
        this.addClickListeners(TEMPBEFORE, TEMPNEXT, ORGBEFORE, ORGNEXT, PROPBEFORE, PROPNEXT,BTN_ADDDEL, BTN_CANCELDEL);

        // Both tab containers report to tabSelected: tabap toggles the range field and the
        // delete-org buttons, while tabrecord switches the list between allocated and deleted-org
        // views.
        Tab tabap = this.getView().getControl("tabap");
        tabap.addTabSelectListener(this);

        Tab tabrecord = this.getView().getControl("tabrecord");
        tabrecord.addTabSelectListener(this);

        // Both F7 fields are filtered in beforeF7Select: the business model by model, and the org
        // view by the business model's Entity views.
        BasedataEdit bizRange = this.getControl(BIZRANGE);
        bizRange.addBeforeF7SelectListener(this);

        BasedataEdit viewRange = this.getControl(VIEWRANGE);
        viewRange.addBeforeF7SelectListener(this);


        // The three search boxes behave alike: empty text only shows a tip; otherwise the
        // lower-cased, trimmed text is searched in the matching tree using that tree's page-cache
        // node list.
        Search search = (Search)this.getView().getControl(TEMPSEARCHAP);
        search.addEnterListener(event -> {
            if (event.getText() == null || "".equals(event.getText())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。","ReportSchemeEditPlugin_1", "epm-eb-formplugin",new Object[0]));
            } else {
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TEMPLATETREE, TEMPLATETREE_CACHE));
            }
        });

        Search orgSearch = (Search)this.getView().getControl(ORGSEARCHAP);
        orgSearch.addEnterListener(event -> {
            if (event.getText() == null || "".equals(event.getText())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。","ReportSchemeEditPlugin_1", "epm-eb-formplugin",new Object[0]));
            } else {
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(), new TreeSearchUtil.TreeSearchParam(ORG_TREE, ORG_TREE_CACHE));
            }
        });

        Search propSearch = (Search)this.getView().getControl(PROPSEARCHAP);
        propSearch.addEnterListener(event -> {
            if (event.getText() == null || "".equals(event.getText())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。","ReportSchemeEditPlugin_1", "epm-eb-formplugin",new Object[0]));
            } else {
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(), new TreeSearchUtil.TreeSearchParam(PROP_TREE, PROP_TREE_CACHE));
            }
        });

        // Checking or unchecking a node in any of the three trees calls treeNodeCheck, which
        // reapplies the list filter.
        TreeView treeView = (TreeView) getControl(TEMPLATETREE);
        treeView.addTreeNodeCheckListener(this);
        TreeView orgTreeView =  (TreeView) getControl(ORG_TREE);
        orgTreeView.addTreeNodeCheckListener(this);
        TreeView propTreeView =  (TreeView) getControl(PROP_TREE);
        propTreeView.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initModelData();
        this.getView().setVisible(false,BTN_CANCELDEL);
        this.getView().setVisible(true,BTN_ADDDEL);
    }

    @Override
    public void afterLoadData(EventObject e) {
        getModel().setValue(SHOWWAY, "1");
        getModel().setValue(TEMPSHOWTYPE, "2");
        getModel().setValue(ORGSHOWTYPE,"2");
        getModel().setValue(ORGRANGETYPE, Integer.valueOf(RangeEnum.VALUE_10.getValue()));
        this.getView().setVisible(false,BTN_CANCELDEL);
        this.getView().setVisible(true,BTN_ADDDEL);
        // Trees are built before locking; lockScheme reads the loaded id, so it must run after the
        // data is in the model.
        setInitData();
        this.lockScheme();
        // Runs again with the model id now resolved, so the business model field is hidden and
        // filled for new EB models even if the form parameter was missing.
        setNewEbModel(this.getModelId());
    }

    /**
     * The trees are only built when initModelData finds a model; otherwise its error notice stands
     * and the trees stay empty.
     */
    private void setInitData() {
        if (initModelData()) {
            return;
        }
        refreshAllEntry(false);
    }

    /**
     * Returns true to mean "stop": the model custom param is missing. On success it caches the
     * model id so getModelId reads the page cache rather than the field.
     */
    private boolean initModelData() {
        String model = (String)this.getView().getFormShowParameter().getCustomParam(MODEL);
        if (StringUtils.isEmpty(model)) {
            this.getView().showErrorNotification(ResManager.loadKDString("体系为空。","ReportSchemeEditPlugin_0", "epm-eb-formplugin",new Object[0]));
            return true;
        } else {
            this.getPageCache().put(MODEL,model);
            getModel().setValue(MODEL, model);
            setNewEbModel(IDUtils.toLong(model));
            return false;
        }
    }

    /**
     * Only for new EB models: hides the business model field and sets it to the first
     * eb_businessmodel row of the model; when no row exists the field keeps its value.
     */
    private void setNewEbModel(Long model) {
        if(NewEbAppUtil.isNewEbModel(model)){
            this.getView().setVisible(false,BIZRANGE);
            DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]
                    {new QFilter("model", QCP.equals, model)});
            if(query != null && !query.isEmpty()){
                getModel().setValue(BIZRANGE, query.get(0).getLong("id"));
            }
        }
    }

    /**
     * Rebuilds the template tree first, then the org and property trees.
     */
    private void refreshAllEntry(boolean isNeedDelete) {
        //刷新模板树
        refreshTemplateTree();
        //刷新组织树
        refrehsOrgTree();
    }

    /**
     * Clears the org and property trees and their search caches before rebuilding, so nodes or
     * search hits from a previous show type or view do not survive.
     */
    private void refrehsOrgTree() {
        TreeView treeView = (TreeView) this.getControl(ORG_TREE);
        treeView.deleteAllNodes();
        this.getPageCache().remove(ORG_TREE_CACHE);
        TreeView propTreeView = (TreeView) this.getControl(PROP_TREE);
        propTreeView.deleteAllNodes();
        this.getPageCache().remove(PROP_TREE_CACHE);
        Long orgView = this.getOrgView();
        // With no org view from the field or the business model lookup, both trees are left empty.
        if (orgView == null || orgView == 0) {
            return;
        }

        // Both trees use the org show type; the org tree is also scoped by the business model id
        // read from the bizrange field.
        ReportSchemeEditHelper.refreshOrgTree(ShowTypeEnum.getShowTypeByValue((String)getModel().getValue(ORGSHOWTYPE)),
                getModelId(), (TreeView) getControl(ORG_TREE), this.getPageCache(), ORG_TREE_CACHE,orgView,((DynamicObject)getModel().getValue(BIZRANGE)).getLong("id"));
        ReportSchemeEditHelper.refreshOrgPropTree(ShowTypeEnum.getShowTypeByValue((String)getModel().getValue(ORGSHOWTYPE)),
           getModelId(), (TreeView) getControl(PROP_TREE),  this.getPageCache(), PROP_TREE_CACHE,orgView);

    }

    /**
     * Clears the template tree and lets the helper refill it for the current show type, business
     * model and model; the helper also receives TEMPLATE_TYPE_CHACH, the key getTemplateType later
     * reads.
     */
    private void refreshTemplateTree() {
        TreeView treeView = (TreeView) this.getControl(TEMPLATETREE);
        treeView.deleteAllNodes();
        List<TreeNode> selectTreeNodeList = new ArrayList(16);
        ReportSchemeEditHelper.getAllNode(ShowTypeEnum.getShowTypeByValue((String)getModel().getValue(TEMPSHOWTYPE)),
                selectTreeNodeList,this.getPageCache(), TEMPLATETREE_CACHE,this.getBizRangeId(), this.getModelId(),
                treeView, TEMPLATE_TYPE_CHACH);

    }

    @Override
    public Long getModelId() {
        String modelid = this.getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelid)) {
            DynamicObject value = (DynamicObject)getModel().getValue(MODEL);
            if (value == null) {
                return 0L;
            }

            modelid = value.getString("id");
            this.getPageCache().put(MODEL,modelid);
        }

        return Long.parseLong(modelid);
    }

    /**
     * Same lookup pattern as getModelId for the business model; propertyChanged updates the cached
     * value, and a null cached value falls back to the field again.
     */
    private long getBizRangeId() {
        String bizRangeId = this.getPageCache().get(BIZRANGE);
        if (StringUtils.isEmpty(bizRangeId)) {
            DynamicObject value = (DynamicObject)getModel().getValue(BIZRANGE);
            if (value == null) {
                return 0L;
            }
            bizRangeId = value.getString("id");
            this.getPageCache().put(BIZRANGE,bizRangeId);
        }

        return Long.parseLong(bizRangeId);
    }

    /**
     * Uses the org view chosen on the form; without one it asks BusinessModelServiceHelper for the
     * view of the Entity dimension in the business model. The result is not cached, so each call
     * may query.
     */
    private Long getOrgView() {
        DynamicObject value = (DynamicObject)getModel().getValue(VIEWRANGE);
        if (value != null) {
            return value.getLong("id");
        }else {
            return BusinessModelServiceHelper.getInstance().getViewId(getBizRangeId(), SysDimensionEnum.Entity.getNumber(), this.getModelId());
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if (BIZRANGE.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = new ArrayList<>(16);
            qFilterList.add(new QFilter("model", "=", getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }else if(VIEWRANGE.equals(key)){
            long bizRangeId = getBizRangeId();
            // No business model chosen: a tip is shown and the F7 is cancelled.
            if (IDUtils.isNull(bizRangeId)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型。","ReportSchemeEditPlugin_55", "epm-eb-formplugin",new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
            // Views of the business model grouped by dimension; only the "Entity" group is used as
            // the allowed id list.
            Map<String, List<Long>> viewsByBusModel = getIModelCacheHelper().getViewGroupViewsByBusModel(getBizRangeId());
            List<Long> baseEntityId = null;
            if (MapUtils.isNotEmpty(viewsByBusModel)) {
                baseEntityId = viewsByBusModel.get("Entity");
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = new ArrayList<>(16);
            List<Dimension> dimensionListByBusModel = getIModelCacheHelper().getDimensionListByBusModel(getBizRangeId());
            Optional<Dimension> first = dimensionListByBusModel.stream().filter(x -> x.getNumber().equals(SysDimensionEnum.Entity.getNumber())).findFirst();
            // A business model without an Entity dimension has no org views to choose, so the F7
            // is cancelled.
            if(!first.isPresent()){
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Dimension dimension = first.get();
            qFilterList.add(new QFilter("model", "=", getModelId()));
            qFilterList.add(new QFilter("dimension", "=", dimension.getId()));
            qFilterList.add(new QFilter("id", "in", baseEntityId));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (ALLOCATE.equals(itemKey)) {
           //分配
           allocate();
        } else if (UNALLOCATE.equals(itemKey)) {
            // needUnAllocate collects budget-template rows (type "0"), aplist apply-template rows
            // (type "1"), and needUnAllocateDtos both kinds in selection order, whose index later
            // keys the per-row result messages.
            List<TemplateEntityDto> needUnAllocate = new ArrayList<>(10);
            List<TemplateEntityDto> needUnAllocateDtos = new ArrayList<>(10);
            List<TemplateEntityDto> aplist = new ArrayList<>(10);
            Map<Long, String> templateInfoMap = new HashMap<>(16);
            Map<Long, String> orgInfoMap = new HashMap<>(16);
            Map<Integer, String> orgRangeNames = new HashMap<>(16);
            // Range value to display name, used to append the range to org names in the result
            // messages.
            for (RangeEnum rangeEnum : RangeEnum.values()) {
                orgRangeNames.put(rangeEnum.getValue(), rangeEnum.getName());
            }


            BillList billList = this.getControl(BILLLISTAP);
            ListSelectedRowCollection rows_temp = billList.getSelectedRows();
            // Kept for the confirm DTO so the callback can tell whether every selected row ended
            // up removed.
            int size = rows_temp.size();
            if (rows_temp.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配的数据。","ReportSchemeEditPlugin_13", "epm-eb-formplugin",new Object[0]));
                return;
            } else {

                Map<TemplateEntityDto, Long> templateEntityDtoIdMap = new HashMap<>(rows_temp.size());
                List<Long> needUnAllocateRecordId = new ArrayList<>(rows_temp.size());
                for (int i = 0; i < rows_temp.size(); i++) {
                    Long id = IDUtils.toLong(rows_temp.get(i).getPrimaryKeyValue());
                    needUnAllocateRecordId.add(id);
                }
                // Records are reloaded with a scheme filter, so selected ids not belonging to this
                // scheme are ignored.
                QFilter qFilter = new QFilter("scheme", "=", this.getModel().getValue("id"));
                qFilter.and("id", "in", needUnAllocateRecordId);
                DynamicObject[] result = BusinessDataServiceHelper.load("eb_templateorg",
                        "id,template,templatetype,org,orgrange,applytemplate,"
                                + "deleteentity,deleteentity.entity",
                        qFilter.toArray());
                for (DynamicObject dynamicObject : result) {
                    String templatetype = dynamicObject.getString("templatetype");
                    Long templateId = dynamicObject.getLong("template.id");
                    String templateNumber = dynamicObject.getString("template.number");
                    String templateName = dynamicObject.getString("template.name");
                    // Type "1" rows take id, number and name from applytemplate instead of
                    // template.
                    if ("1".equals(templatetype)) {
                        templateId = dynamicObject.getLong("applytemplate.id");
                        templateNumber = dynamicObject.getString("applytemplate.number");
                        templateName = dynamicObject.getString("applytemplate.name");
                    }

                    // Message label "number_name" per template id, filled once per template.
                    templateInfoMap.putIfAbsent(templateId, templateNumber + "_" + templateName);

                    String orgnumber = dynamicObject.getString("org.number");
                    // A selected row with no org number aborts the whole unallocate with a tip,
                    // before anything is checked or removed.
                    if (StringUtils.isEmpty(orgnumber)) {
                        this.getView().showTipNotification(ResManager.loadKDString("反分配失败，所选行中有缺失信息，请联系管理员处理。","ReportSchemeEditPlugin_36", "epm-eb-formplugin",new Object[0]));
                        return;
                    }
                    String orgName = dynamicObject.getString("org.name");
                    Long orgId = dynamicObject.getLong("org.id");
                    orgInfoMap.putIfAbsent(orgId, orgName);
                    String rangeStr = dynamicObject.getString("orgrange");
                    // orgrange is stored as text and parsed to int; a non-numeric value would
                    // throw NumberFormatException here.
                    TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, orgId, Integer.valueOf(Integer.parseInt(rangeStr)));
                    long id = dynamicObject.getLong("id");
                    // Rows whose templatetype is neither "0" nor "1" go into no list, so they are
                    // neither checked nor unallocated.
                    if ("0".equals(templatetype)) {
                        templateEntityDto.setDeleteEntity(dynamicObject.getDynamicObjectCollection("deleteentity").stream().map(x -> x.getLong("entity.id")).collect(Collectors.toSet()));
                        needUnAllocate.add(templateEntityDto);
                        needUnAllocateDtos.add(templateEntityDto);
                        templateEntityDtoIdMap.put(templateEntityDto, id);
                    } else if ("1".equals(templatetype)) {
                        templateEntityDto.setDeleteEntity(dynamicObject.getDynamicObjectCollection("deleteentity").stream().map(x -> x.getLong("entity.id")).collect(Collectors.toSet()));
                        aplist.add(templateEntityDto);
                        needUnAllocateDtos.add(templateEntityDto);
                        templateEntityDtoIdMap.put(templateEntityDto, id);
                    }
                }
                //检查删除编制任务和会话数据
                Set<TemplateEntityDto> templateEntityDtosWithData = null;
                if (needUnAllocate.size() > 0) {
                    templateEntityDtosWithData = this.checkReportStatus(needUnAllocate);
                }
                if (aplist.size() > 0) {
                    Set<TemplateEntityDto> apListCheckResult = this.checkApReportStatus(aplist);

                    if (apListCheckResult != null) {
                        if (templateEntityDtosWithData == null) {
                            templateEntityDtosWithData = apListCheckResult;
                        } else {
                            templateEntityDtosWithData.addAll(apListCheckResult);
                        }
                    }
                }
                OperationResult operationResult = new OperationResult();
                // Some rows are blocked: each row gets a message keyed by its index, blocked ones
                // become error infos and the rest success entries, and the record id list is
                // narrowed to the unblocked records.
                if (templateEntityDtosWithData != null && templateEntityDtosWithData.size() > 0) {

                    List<Long> validIds = new ArrayList<>(16);
                    Map<Object,String> billNos = new HashMap<>(16);
                    String title=ResManager.loadKDString("反分配结果","ReportSchemeEditPlugin_29", "epm-eb-formplugin",new Object[0]);

                    String failed=ResManager.loadKDString("失败","ReportSchemeEditPlugin_31", "epm-eb-formplugin",new Object[0]);

                    for (int i = 0; i < needUnAllocateDtos.size(); i++) {
                        TemplateEntityDto dto = needUnAllocateDtos.get(i);
                        String msg= ResManager.loadResFormat("模板“%1”反分配编制组织“%2”", "ReportSchemeEditPlugin_30", "epm-eb-formplugin",new Object[]{templateInfoMap.get(dto.getTemplateId()),orgInfoMap.get(dto.getEntityId())+orgRangeNames.get(dto.getEntityRange())});

                        billNos.put(i,msg);
                        if (templateEntityDtosWithData.contains(dto)) {
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setTitle(title);
                            operateErrorInfo.setLevel(ErrorLevel.Error);

                            operateErrorInfo.setMessage(msg +failed);
                            operationResult.addErrorInfo(operateErrorInfo);
                        } else {
                            operationResult.addSuccessPkId(i);
                            validIds.add(templateEntityDtoIdMap.get(dto));
                        }
                    }
                    operationResult.setBillNos(billNos);
                    operationResult.setBillCount(rows_temp.size());
                    needUnAllocateRecordId.clear();
                    needUnAllocateRecordId.addAll(validIds);
                    // If some records remain removable the result is cached and the flow continues
                    // to the confirm below; if all are blocked, the confirm shows only failures
                    // and no plan is cached, so "ok" merely refreshes the list.
                    if (needUnAllocateRecordId.size() > 0) {
                        this.getPageCache().put(OPERATIONRESULT_CAHCE, SerializationUtils.toJsonString(operationResult));
                    } else {
                        String context = ResManager.loadKDStringExt("被反分配的报表将不会显示于报表编制列表当前方案中，继续操作将反分配：", "BGMD-C-263417", "prompt-bgm",
                                new Object[0]);
                        showOperationResultMulti(operationResult, MMPMsgUtils.getMessageInfo(ResManager.loadKDStringExt("反分配结果", "BGMD-C-002448", "prompt-bgm",
                                new Object[0]),"BGMD-C-002448"), UNALLOCATE, context);
                    }
                } else  {
                    // Nothing blocked: the count covers every row and the success ids come from
                    // needUnAllocate; billNos stays empty, so showOperationResultMulti labels them
                    // through getNumberById.
                    operationResult.setBillCount(needUnAllocateDtos.size());
                    operationResult.setSuccessPkIds(needUnAllocate.stream().map(x -> x.getEntityId()).collect(Collectors.toList()));
                }
                if (needUnAllocateRecordId.size() > 0 ) {
                    Long id = (Long) getModel().getValue("id");
                    DynamicObjectCollection query = QueryServiceHelper.query("eb_templateorg", "id",new QFilter[]
                            {new QFilter("scheme", QCP.equals, id)});
                    // A scheme must keep at least one record: with 3 records in the scheme,
                    // removing 3 is refused and the cached result dropped, while removing 2
                    // proceeds.
                    if(needUnAllocateRecordId.size() >= query.size()){
                        this.getView().showTipNotification(ResManager.loadKDString("编制方案至少包含一行已分配的记录。","ReportSchemeEditPlugin_3", "epm-eb-formplugin",new Object[0]));
                        this.getPageCache().remove(OPERATIONRESULT_CAHCE);
                        return;
                    }else {
                        List<Long> needDeleteRecordIds = new ArrayList<>(16);
                        List<TemplateEntityDto> needUnAllocateRecords  =new ArrayList<>(10);
                        // For each record still to remove, a DTO is rebuilt from the loaded row
                        // using the type-matching template id; the report-process deletion in the
                        // callback works on these DTOs.
                        for (Long recordId : needUnAllocateRecordId) {
                            needDeleteRecordIds.add(recordId);
                            Optional<DynamicObject> record = Arrays.stream(result).filter(x -> recordId.equals(x.getLong("id"))).findFirst();
                            if (record.isPresent()) {
                                DynamicObject dynamicObject = record.get();
                                String templatetype = dynamicObject.getString("templatetype");
                                Long templateId =  "0".equals(templatetype) ? dynamicObject.getLong("template.id") : dynamicObject.getLong("applytemplate.id");
                                Long orgId = dynamicObject.getLong("org.id");
                                String range = dynamicObject.getString("orgrange");
                                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, orgId, Integer.valueOf(Integer.parseInt(range)));
                                needUnAllocateRecords.add(templateEntityDto);
                            }
                        }
                        // The full plan is serialized into the page cache; closedCallBack acts on
                        // it only if the confirm form returns "ok".
                        UnAllocateConfirmDto unAllocateCofirmDto = new UnAllocateConfirmDto();
                        unAllocateCofirmDto.setNeedUnAllocate(needUnAllocateDtos);
                        unAllocateCofirmDto.setNeedUnAllocateRecords(needUnAllocateRecords);
                        unAllocateCofirmDto.setNeedDeleteRecordIds(needDeleteRecordIds);
                        unAllocateCofirmDto.setRows_temp(size);
                        this.getPageCache().put(UNALLOCATE_CAHCE, SerializationUtils.toJsonString(unAllocateCofirmDto));
                        String title = ResManager.loadKDStringExt("被反分配的报表将不会显示于报表编制列表当前方案中，继续操作将反分配：", "BGMD-C-263417", "prompt-bgm",
                                new Object[0]);
                        showOperationResultMulti(operationResult,ResManager.loadKDStringExt("反分配结果", "BGMD-C-002448", "prompt-bgm",
                                new Object[0]), UNALLOCATE, title);
                    }
                }
            }
        } else if (SAVE.equals(itemKey)) {
            // Save requires a valid number and name and at least one allocation record in the
            // database; the exists result is true when records exist, so a scheme with no records
            // yet cannot be saved from this button.
            Long id = (Long)this.getModel().getValue("id");
            if (!this.checkNumberAndName()) {
                return;
            }
            boolean isEmptyScheme = QueryServiceHelper.exists("eb_templateorg", new QFilter[]{new QFilter("scheme", "=", id)});
            if (!isEmptyScheme) {
                this.getView().showTipNotification(ResManager.loadKDString("编制方案至少包含一行已分配的记录。","ReportSchemeEditPlugin_3", "epm-eb-formplugin",new Object[0]));
                return;
            }
            this.save(itemKey, null, null);
          
        } else if (ASSIGN.equals(itemKey)) {
            
            assignScheme();
        } else if(BTN_TEMPLATESORT.equals(itemKey)){
            // The permission check runs before the budget-template test; sorting is only offered
            // once the scheme has a budget template allocated.
            checkPerm();
            if(!ReportSchemeTemplateSortService.getInstance().schemeHasAssignBudgetTemplate(IDUtils.toLong(getModel().getValue("id")))) {
                String info = ResManager.loadKDString("请先分配预算模板后再进行排序。", "", "epm-eb-formplugin" );
                getView().showTipNotification(info);
                return;
            }
            openTemplateSortDialog();
        }
    }

    /**
     * Permission checks use the list form of the scheme for the current app:
     * eb_ebrptschemelist_nbg for new EB models, eb_rptschemelist otherwise.
     */
    public void checkPerm() {
        checkPerm(BTN_TEMPLATESORT);
    }

    public void checkPerm(String button) {
        String formId = "eb_rptschemelist";
        if(ApplicationTypeEnum.EB.getAppnum().equalsIgnoreCase(getAppId())) {
            formId = "eb_ebrptschemelist_nbg";
        }
        checkPerm(button, formId);
    }

    /**
     * Calls EPMPermissionService.checkPermission remotely with model, user, app metadata id, form
     * id and button key.
     */
    public void checkPerm(String button, String formId) {
        //权限校验
        String appid = getAppId();
        DispatchServiceHelper.invokeBizService("epm", "eb",
                "EPMPermissionService", "checkPermission",
                new Object[]{ getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(appid).getId(), formId,
                        button});
    }

    /**
     * New EB models belong to the EB application, any other model to BGMD.
     */
    public String getAppId() {
        if(NewEbAppUtil.isNewEbModel(getModelId())) return ApplicationTypeEnum.EB.getAppnum();
        return ApplicationTypeEnum.BGMD.getAppnum();
    }

    /**
     * Modal sort dialog receiving scheme id, number and model id; no close callback is registered,
     * so nothing here reacts when it closes.
     */
    private void openTemplateSortDialog() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_rptscheme_templatesort");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("schemeId", getModel().getValue("id"));
        formShowParameter.setCustomParam("schemeNumber", getModel().getValue("number"));
        formShowParameter.setCustomParam("modelId", getModelId());
        this.getView().showForm(formShowParameter);

    }

    /**
     * Gathers the year/datatype/version triple of every assign record of the scheme and deletes
     * the report processes of needUnAllocateRecords for each triple. It does nothing when the
     * scheme has no assign records or needUnAllocate is empty; the first list only gates, the
     * second list drives the deletion.
     */
    private void deleteReportProcessWhenunallocate(List<TemplateEntityDto> needUnAllocate, List<TemplateEntityDto> needUnAllocateRecords) {
        Long schemeId = (Long) getModel().getValue("id");
        DynamicObjectCollection schemeAssignRecords = ReportSchemeAssignService.getInstance().queryRecordByScheme(Collections.singletonList(schemeId));
        if (CollectionUtils.isNotEmpty(schemeAssignRecords)) {
            List<Triple<Long, Long, Long>> pdvTripleList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : schemeAssignRecords) {
                pdvTripleList.add(MutableTriple.of(Long.valueOf(dynamicObject.getLong("year")), Long.valueOf(dynamicObject.getLong("datatype")), Long.valueOf(dynamicObject.getLong("version"))));
            }
            if (needUnAllocate.size() != 0) {
                this.deleteReportProcess(schemeId, pdvTripleList, needUnAllocateRecords);
            }
        }
    }

    /**
     * Assigning needs a saved scheme with at least one allocation record, a stored status equal to
     * the form's status (a difference means unsaved changes), and that status being enabled.
     */
    private void assignScheme() {
        Long id = (Long)this.getModel().getValue("id");
        if (!IDUtils.isEmptyLong(id) && QueryServiceHelper.exists("eb_rptscheme", id)) {
            boolean isEmptyScheme = QueryServiceHelper.exists("eb_templateorg", new QFilter[]{new QFilter("scheme", "=", id)});
            if (!isEmptyScheme) {
                this.getView().showTipNotification(ResManager.loadKDString("所选方案已分配的模板不存在或不存在已分配记录，请将模板分配组织后再进行下达。","ReportSchemeListPlugin_21", "epm-eb-formplugin",new Object[0]));
                return;
            }

        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请保存当前方案。","ReportSchemeEditPlugin_32", "epm-eb-formplugin",new Object[0]));
            return;
        }
        String selects = "id,name,number,bizrange,status,applyscope";
        // If the stored scheme cannot be read, the method ends without any message.
        DynamicObject scheme = QueryServiceHelper.queryOne("eb_rptscheme", selects, (new QFilter("id", "=", id)).toArray());
        if (scheme != null) {

            String status1 = (String)this.getModel().getValue("status");
            String status = scheme.getString("status");
            if (StringUtils.notEquals(status1, status)) {
                this.getView().showTipNotification(ResManager.loadKDString("请保存当前方案。","ReportSchemeEditPlugin_32", "epm-eb-formplugin",new Object[0]));
                return;
            } else if (RptSchemeStatusEnum.ENABLE.getNumber().equals(status) && RptSchemeStatusEnum.ENABLE.getNumber().equals(status1)) {
                this.openAssignPage(scheme.getString("id"), scheme.getString("bizrange"), scheme.getString("applyscope"), scheme.getString("name"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("不允许下达已禁用或已关闭方案。","ReportSchemeEditPlugin_40", "epm-eb-formplugin",new Object[0]));
                return;
            }
        }

    }

    /**
     * The assign form accepts several schemes, so each single value is wrapped in a one-element
     * list and sent as JSON.
     */
    private void openAssignPage(String schemeId, String bizModelId, String applyScope, String showText) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_assignscheme_new");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("bizRanges", SerializationUtils.toJsonString(Collections.singletonList(bizModelId)));
        showParameter.setCustomParam("bizModelId", bizModelId);
        showParameter.setCustomParam("schemeIds", SerializationUtils.toJsonString(Collections.singletonList(schemeId)));
        showParameter.setCustomParam(MODEL, String.valueOf(this.getModelId()));
        showParameter.setCustomParam("showText", showText);
        showParameter.setCustomParam("applyScopes", SerializationUtils.toJsonString(Collections.singletonList(applyScope)));
        showParameter.setCloseCallBack(new CloseCallBack(this, ASSIGN_CLOSECALLBACK));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (ASSIGN_CLOSECALLBACK.equals(key)) {
            // The assign form returns a message string when it did something; it is shown and
            // logged with the scheme's localized name.
            if (closedCallBackEvent.getReturnData() != null) {
                this.getView().showSuccessNotification((String)closedCallBackEvent.getReturnData());
                MultiLangEnumBridge opName = new MultiLangEnumBridge("方案下达","ReportSchemeListPlugin_22", "epm-eb-formplugin");
                OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
                MultiLangEnumBridge opMsg = new MultiLangEnumBridge("方案名称：%1$s。","ReportSchemeListPlugin_23", "epm-eb-formplugin");
                writeLog(name.getLocaleValue(), "assign", opName, opMsg, new String[]{name.getLocaleValue()});
            }
        } else if (UNALLOCATE.equals(key)) {

            Object returnData = closedCallBackEvent.getReturnData();
            // Only an "ok" answer from eb_confirm runs the cached plan; any other answer just
            // drops the cache below.
            if (returnData != null && "ok".equals((String)returnData)) {
                String unallocateCache = this.getPageCache().get(UNALLOCATE_CAHCE);
                if (StringUtils.isNotEmpty(unallocateCache)) {
                    UnAllocateConfirmDto unAllocateCofirmDto = SerializationUtils.fromJsonString(unallocateCache, UnAllocateConfirmDto.class);
                    // Report processes are deleted before the records they hang on, then the list
                    // is refreshed and applyscope recomputed from the records that remain.
                    if (unAllocateCofirmDto.getNeedDeleteRecordIds().size() > 0) {
                        this.deleteReportProcessWhenunallocate(unAllocateCofirmDto.getNeedUnAllocate(), unAllocateCofirmDto.getNeedUnAllocateRecords());
                    }
                    ReportSchemeService.getInstance().deleteRecordById(unAllocateCofirmDto.getNeedDeleteRecordIds());
                    this.refreshAllocateEntry(false);
                    Long schemeId = (Long)getModel().getValue("id");
                    if (IDUtils.isNotNull(schemeId)) {
                        DynamicObject dyScheme = BusinessDataServiceHelper.loadSingle(schemeId, "eb_rptscheme");
                        updateSchemeScopy(dyScheme);
                    }
                    // Success is announced and logged only when every selected row was removed;
                    // e.g. 3 selected and 3 removed records gives the notice, while 3 selected
                    // with 1 blocked leaves 2 and no notice.
                    if(unAllocateCofirmDto.getRows_temp()!= null && unAllocateCofirmDto.getRows_temp().intValue() == unAllocateCofirmDto.getNeedUnAllocateRecords().size()){
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("反分配","ReportSchemeEditPlugin_53", "epm-eb-formplugin");
                        MultiLangEnumBridge opMsg = new MultiLangEnumBridge("反分配成功。","ReportSchemeEditPlugin_35", "epm-eb-formplugin");
                        this.getView().showSuccessNotification(opMsg.loadKDString());
                        writeLog(null, "unAssign", opName, opMsg, null);
                    }
                }
                this.refreshAllocateEntry(false);
            }
            // The cache is removed whatever the answer, so a later confirm cannot replay this
            // plan.
            this.getPageCache().remove(UNALLOCATE_CAHCE);
        } else if(BTN_ADDDEL.equals(key)){
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null && "ok".equals((String)returnData)) {
                String addDeleteCache = this.getPageCache().get(ADDDELETE_CAHCE);
                if(StringUtils.isEmpty(addDeleteCache)){
                    log.info("缓存信息为空");
                    return;
                }
                AddDeleteEntityConfirmDto addDeleteEntityConfirmDto = SerializationUtils.fromJsonString(addDeleteCache, AddDeleteEntityConfirmDto.class);
                BillList billList = this.getControl(BILLLISTAP);
                ListSelectedRowCollection rows_temp = billList.getSelectedRows();
                Set<Long> selectOrg = this.getSelectOrg(Boolean.FALSE);
                Set<Object> collect = rows_temp.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet());
                QFilter qFilter = new QFilter("id", "in", IDUtils.toLongs(collect));
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_templateorg",
                        "id,org,orgrange,deleteentity,deleteentity.entity,templatetype,template,applytemplate"
                        , qFilter.toArray());
                if (dynamicObjects == null || dynamicObjects.length == 0) {
                    log.info("分配记录不存在");
                    return;
                }
                Map<Long, Set<Long>> failRecordMap = addDeleteEntityConfirmDto.getFailRecordMap();

                // The entry type of deleteentity, taken from the first record, is used to create
                // the new-entry collections for every record.
                DynamicObjectType deleteentity = dynamicObjects[0].getDynamicObjectCollection("deleteentity").getDynamicObjectType();
                // Cache of member ids per "orgId_range" key, so a range shared by several records
                // is expanded only once.
                Map<String, Set<Long>> rangeCahce = new HashMap<>(16);
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                Set<Long> needDelRecord = new HashSet<>(16);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Set<Long> needDeleteEntity = new HashSet<>(16);
                    // Orgs that addDelete found blocked for this record are skipped.
                    if (!failRecordMap.isEmpty() && failRecordMap.containsKey(dynamicObject.getLong("id"))) {
                        needDeleteEntity = failRecordMap.get(dynamicObject.getLong("id"));
                    }
                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(deleteentity, dynamicObject);
                    String rangeKey = dynamicObject.getString("org.id") + "_" + dynamicObject.getInt("orgrange");

                    Set<Long> set = rangeCahce.computeIfAbsent(rangeKey, x -> new HashSet<>(16));
                    DynamicObjectCollection oldDelete = dynamicObject.getDynamicObjectCollection("deleteentity");
                    Set<Long> oldDeleteSet = new HashSet<>(16);
                    if (CollectionUtils.isNotEmpty(oldDelete)) {
                        oldDeleteSet = oldDelete.stream().map(x -> x.getLong("entity.id")).collect(Collectors.toSet());
                    }
                    if (CollectionUtils.isEmpty(set)) {
                        List<Member> orgrange = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), getOrgView(), dynamicObject.getString("org.number"), dynamicObject.getInt("orgrange"));
                        set.addAll(orgrange.stream().map(x -> x.getId()).collect(Collectors.toSet()));
                    }
                    int orgrange = dynamicObject.getInt("orgrange");
                    for (Long aLong : selectOrg) {
                        if (needDeleteEntity.contains(aLong)) {
                            continue;
                        }

                        // An org is added only if it lies inside the record's range and is not
                        // already among the record's deleted orgs.
                        if (set.contains(aLong) && !oldDeleteSet.contains(aLong)) {
                            DynamicObject dynamicObject1 = dynamicObjectCollection.addNew();
                            dynamicObject1.set("entity", aLong);
                        }
                        // For a VALUE_10-range record containing a selected org, the whole record
                        // is queued for deletion.
                        if (set.contains(aLong) && orgrange == RangeEnum.VALUE_10.getValue()) {
                            needDelRecord.add(dynamicObject.getLong("id"));
                        }
                    }
                    // New entries are appended to the record's existing deleted-org list, not
                    // replacing it.
                    if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                        dynamicObject.getDynamicObjectCollection("deleteentity").addAll(dynamicObjectCollection);
                    }
                }
                // Report-process deletion, save and record deletion share one transaction; any
                // failure marks it for rollback and is rethrown as a KDBizException with the
                // original message.
                try (TXHandle tx = TX.required()) {
                    try {

                        // The same list is passed both as the gate and as the units whose report
                        // processes get deleted.
                        this.deleteReportProcessWhenunallocate(addDeleteEntityConfirmDto.getNeedUnAllocate(), addDeleteEntityConfirmDto.getNeedUnAllocate());
                        SaveServiceHelper.save(dynamicObjects);
                        if(CollectionUtils.isNotEmpty(needDelRecord)){
                            DeleteServiceHelper.delete("eb_templateorg",new QFilter[]{new QFilter("id", QCP.in,needDelRecord)});
                        }
                    } catch (Throwable ex) {
                        tx.markRollback();
                        throw new KDBizException(ex.getMessage());
                    }
                }


                this.refreshAllocateEntry(false);
            }
            this.getPageCache().remove(ADDDELETE_CAHCE);
        }
    }

    /**
     * Returns null for an empty list, an unsaved scheme or a scheme with no assign records.
     * Otherwise it returns the DTOs whose template/org/range also appears among the scheme's apply
     * records, but only when isExistApReport reports existing apply reports; otherwise the set is
     * empty.
     */
    private Set<TemplateEntityDto> checkApReportStatus(List<TemplateEntityDto> list) {
        if (list.size() == 0) {
            return null;
        } else {
            Long id = (Long)this.getModel().getValue("id");
            if (IDUtils.isEmptyLong(id)) {
                return null;
            }
            DynamicObjectCollection dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByScheme(Collections.singletonList(id));
            if (dynamicObjects != null && dynamicObjects.size() != 0) {
                IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
                Set<TemplateEntityDto> result = new HashSet<>(16);
                if (ReportSchemeService.getInstance().isExistApReport(id, list, modelCacheHelper, getOrgView())) {

                    DynamicObjectCollection existObj = ReportSchemeService.getInstance().queryApRecordBySchemeId(id);
                    // Matching is by a "templateId_orgId_range" string: DTO (5, 7, 3) gives
                    // "5_7_3", so an apply record with applytemplate 5, org 7 and orgrange 3 is
                    // returned as blocked.
                    Set<String> tempOrgRanges = list.stream()
                            .map(e -> String.format("%s_%s_%s", e.getTemplateId(), e.getEntityId(), e.getEntityRange()))
                            .collect(Collectors.toSet());
                    for (DynamicObject dynamicObject : existObj) {
                        Long templateId = dynamicObject.getLong("applytemplate");
                        Long orgId = dynamicObject.getLong("org");
                        Integer orgRange = dynamicObject.getInt("orgrange");
                        if (tempOrgRanges.contains(String.format("%s_%s_%s", templateId, orgId, orgRange))) {
                            result.add(new TemplateEntityDto(templateId, orgId, orgRange));
                        }
                    }
                }
                return result;
            } else {
                return null;
            }
        }
    }

    /**
     * Returns null for an unsaved or never-assigned scheme; otherwise builds delete requests for
     * every year/datatype/version of the scheme's assign records and returns the DTOs that
     * ReportProcessAggService finds tied to approval bills.
     */
    private Set<TemplateEntityDto> checkReportStatus(List<TemplateEntityDto> needUnAllocate) {
        Long id = (Long)this.getModel().getValue("id");
        if (IDUtils.isEmptyLong(id)) {
            return null;
        } else {
            DynamicObjectCollection dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByScheme(Collections.singletonList(id));
            if (dynamicObjects != null && dynamicObjects.size() != 0) {
                List<Triple<Long, Long, Long>> pdvTripleList = new ArrayList<>(10);
                Iterator recordIterator = dynamicObjects.iterator();

                while(recordIterator.hasNext()) {
                    DynamicObject dynamicObject = (DynamicObject)recordIterator.next();
                    pdvTripleList.add(MutableTriple.of(dynamicObject.getLong("year"), dynamicObject.getLong("datatype"), dynamicObject.getLong("version")));
                }

                ReportProcessAggService instance = ReportProcessAggService.getInstance();
                List<BaseRptProcessRequest> deleteRptProcessRequest = instance.createDeleteRptProcessRequestV2(this.getOrgView(), this.getModelId(), pdvTripleList,needUnAllocate);
                return instance.checkRequestHasApproveBill(deleteRptProcessRequest, this.getModelId(), false);
            } else {
                return null;
            }
        }
    }

    /**
     * Persists the scheme and, for allocate, its new records; hasReocrdId lists existing records
     * matching the new combinations.
     */
    private void save(String key, List<Map<String, String>> allocateLis_temp, Set<Long> hasReocrdId) {
        boolean isNew = false;
        Long id = (Long)this.getModel().getValue("id");
        if (id != null && id.longValue() != 0L) {
            // On allocate to an existing scheme, records matching the current template and org
            // selection are first removed through deleteRecordByIdTemplateIdAndOrgId with the ids
            // in hasReocrdId and the current range passed along.
            if (ALLOCATE.equals(key)) {
                String range = (String)getModel().getValue(ORGRANGETYPE);
                ReportSchemeService.getInstance().deleteRecordByIdTemplateIdAndOrgId(id,  getSelectTemplate(), getSelectOrg(Boolean.TRUE),hasReocrdId,range);
            }
        } else {
            // A new scheme gets a global id here, and isNew triggers locking once it is saved.
            id = GlobalIdUtil.genGlobalLongId();
            isNew = true;
        }

        TebScheme scheme = this.getScheme(id, allocateLis_temp);
        DynamicObject schemeObj = ReportSchemeService.getInstance().saveScheme(scheme,isNew);
        // 更新applyscope
        updateSchemeScopy(schemeObj);
        Long bizRangeId = scheme.getBizRangeId();
        // Rules are reassigned for the templates of the new records on a pool thread; the trace id
        // is copied into that thread's request context so its work carries the same trace id.
        Set<Long> templateIds = scheme.getAllocateRecords().stream().map(TebTemplateAssignOrg::getTemplateId).collect(Collectors.toSet());
        String traceId = RequestContext.getOrCreate().getTraceId();
        EpmThreadPools.CommPools.execute(()->{
            RequestContext.getOrCreate().setTraceId(traceId);
            RuleRelationService.getInstance().reassignRuleToTemplateIds(getModelId(), templateIds, bizRangeId);
        });
        // The id is written back so later actions treat the scheme as saved, and the identity
        // fields are locked.
        this.getModel().setValue("id", id);
        this.setFieldDisabled();
       if (ALLOCATE.equals(key)) {
           this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "TemplateUserPermPlugin_13", "epm-eb-formplugin", new Object[0]));
       }else {
           this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportSchemeEditPlugin_6", "epm-eb-formplugin", new Object[0]));
       }

        MultiLangEnumBridge opName = new MultiLangEnumBridge("保存方案","ReportSchemeEditPlugin_57", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存成功,开关状态%1$s","ReportSchemeEditPlugin_58", "epm-eb-formplugin");
        writeLog(null, "save", opName, opDesc, new String[]{scheme.isCommitcheck() + ""});
        // afterLoadData locked nothing for a new scheme, so the lock is taken after its first
        // save.
        if (isNew) {
            lockScheme();
        }
    }

    /**
     * Recomputes applyscope from the scheme's records: both types gives '0', only type "1" gives
     * '2', and only type "0" or no record gives '1'; the scheme is then saved again.
     */
    private void updateSchemeScopy(DynamicObject schemeObj) {
        if (schemeObj != null) {
            QFilter qFilter = new QFilter("scheme", QCP.equals, schemeObj.getLong("id"));
            QFilter qFilter1 = new QFilter("templatetype", QCP.equals, "1");
            QFilter qFilter2 = new QFilter("templatetype", QCP.equals, "0");
            //同时存在申请模板与预算模板
            boolean hasApplyRecord = QueryServiceHelper.exists("eb_templateorg", new QFilter[]{qFilter, qFilter1});
            boolean hasBudgetRecord = QueryServiceHelper.exists("eb_templateorg", new QFilter[]{qFilter, qFilter2});
            if (hasApplyRecord && hasBudgetRecord) {
                schemeObj.set("applyscope", '0');
            } else if (hasApplyRecord) {
                //只有申请模板
                schemeObj.set("applyscope", '2');
            } else {
                schemeObj.set("applyscope", '1');
            }
            SaveServiceHelper.save(new DynamicObject[]{schemeObj});
        }
    }

    private void setFieldDisabled() {
        this.getView().setEnable(Boolean.FALSE, new String[]{"number","bizrange","orgview"});
    }

    /**
     * Builds a TebScheme from form fields; creator, modifier and both times are set to the current
     * user and now on every save.
     */
    private TebScheme getScheme(Long id, List<Map<String, String>> allocateLis_temp) {
        if (id == null) {
            throw new KDBizException(ResManager.loadKDString("方案不存在。","ReportSchemeEditPlugin_8", "epm-eb-formplugin",new Object[0]));
        } else {
            RequestContext context = RequestContext.get();
            Long modelId = getModelId();

            Date now = TimeServiceHelper.now();
            TebScheme scheme = new TebScheme();
            scheme.setId(id);
            scheme.setNumber((String) this.getModel().getValue(NUMBER));
            scheme.setName((ILocaleString) this.getModel().getValue("name"));
            scheme.setApplyscope(this.getModel().getValue(APPLYSCOPE).toString());
            scheme.setBizRangeId(((DynamicObject) this.getModel().getValue(BIZRANGE)).getLong("id"));
            scheme.setStatus((String) this.getModel().getValue("status"));
            Object description = this.getModel().getValue("description");
            scheme.setDescription(description == null ? "" : description.toString());
            scheme.setCreatorId(Long.parseLong(context.getUserId()));
            scheme.setCreateTime(now);
            scheme.setModifierId(Long.parseLong(context.getUserId()));
            scheme.setCommitcheck((Boolean) this.getModel().getValue(COMMITCHECK));
            scheme.setModifyTime(now);

            // Sequence is the model's current maximum plus one, e.g. maximum 4 gives 5.
            int seq = getMaxSeq(modelId)+1;
            scheme.setSeq(seq);
            scheme.setModelId(modelId);
            // The second setBizRangeId overwrites the first with the page-cached value from
            // getBizRangeId.
            scheme.setBizRangeId(this.getBizRangeId());
            scheme.setOrgViewId(this.getOrgView());
            scheme.setAllocateRecords(getTempAssignOrgRecord(id, allocateLis_temp));
            return scheme;
        }
    }

    /**
     * Turns the planned rows into records; a missing id gets a new global id, and rows of any type
     * besides "0" and "1" are dropped without using a sequence number.
     */
    private List<TebTemplateAssignOrg> getTempAssignOrgRecord(Long schemeId, List<Map<String, String>> allocateLis_temp) {
        if (allocateLis_temp == null || allocateLis_temp.size() == 0) {
            return new ArrayList(16);
        }
        List<TebTemplateAssignOrg> list = new ArrayList<>(allocateLis_temp.size());
        Long userId = UserUtils.getUserId();
        Date time = TimeServiceHelper.now();
        // Sequence counts accepted rows only: types "0", "x", "1" yield seq 1 and 2.
        int seq = 1;
        for (Map<String, String> map : allocateLis_temp) {
            Long id = IDUtils.toLong(map.get("id"));
            if (id == null) {
                id = GlobalIdUtil.genGlobalLongId();
            }
            Long tempateId = IDUtils.toLong(map.get("templateId"));
            Long orgId = IDUtils.toLong(map.get("orgId"));
            String orgRange = map.get("range");
            String templateType = map.get("templatetype");
            TebTemplateAssignOrg templateAssignOrg;
            // The two constructors take the template id in different positions: right after the id
            // for budget rows, and after the sequence for apply rows.
            if(templateType.equals("0")){
                templateAssignOrg = new TebTemplateAssignOrg(id, tempateId, orgId, orgRange, userId, time, schemeId, seq, templateType);
            }else if(templateType.equals("1")){
                templateAssignOrg = new TebTemplateAssignOrg(id, orgId, orgRange, userId, time, schemeId, seq,tempateId,templateType);
            }else {
                templateAssignOrg = null;
            }
            if(templateAssignOrg!=null ){
                list.add(templateAssignOrg);
                seq++;
            }
        }
        return list;
    }

    private int getMaxSeq(Long modelId) {
        int maxSeq = ReportSchemeService.getInstance().getMaxSeq(modelId);
        return maxSeq;
    }

    /**
     * Every delete request is marked as an unallocation cancel before the report processes are
     * deleted.
     */
    private void deleteReportProcess(Long schemeId, List<Triple<Long, Long, Long>> pdvTripleList, List<TemplateEntityDto> needUnAllocate) {
        Long modelId = this.getModelId();
        ReportProcessAggService instance = ReportProcessAggService.getInstance();
        List<BaseRptProcessRequest> deleteRptProcessRequests = instance.createDeleteRptProcessRequestV2(this.getOrgView(), this.getModelId(), pdvTripleList, needUnAllocate);
        deleteRptProcessRequests.forEach(v -> v.setCancelType(BaseRptProcessRequest.CancelType.UNALLOC));
        instance.deleteReportProcess(deleteRptProcessRequests, modelId);
    }

    /**
     * Checks in order: number present, number format, number unique in the model apart from this
     * scheme, name present, trimmed name unique in the model; the first failure shows a tip and
     * returns false.
     */
    private boolean checkNumberAndName() {
        Long id = (Long)this.getModel().getValue("id");
        String number = (String)this.getModel().getValue("number");
        if (StringUtils.isEmpty(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入编码。","ReportSchemeEditPlugin_34", "epm-eb-formplugin",new Object[0]));
            return false;
        }
        OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
        if (!this.checkAllowNumStart(number)) {

            this.getView().showTipNotification(ResManager.loadKDString("编码只能包含半角数字、半角字母或-，请修改后重试。","ReportSchemeEditPlugin_22", "epm-eb-formplugin",new Object[0]),5000);
            return false;
        }
        boolean existRepeatNumber = ReportSchemeService.getInstance().exist(getModelId(),NUMBER, number, id);
        if (existRepeatNumber) {
            this.getView().showTipNotification(ResManager.loadKDString("已存在该编码的方案，请修改后重试。","ReportSchemeEditPlugin_23", "epm-eb-formplugin",new Object[0]));
            return false;
        } else if (StringUtils.isEmpty(name.toString())) {
            this.getView().showTipNotification(ResManager.loadKDString("语言环境名称为空，请输入名称信息。","ReportSchemeEditPlugin_4", "epm-eb-formplugin",new Object[0]));
            return false;
        } else {
            boolean existRepeatName = ReportSchemeService.getInstance().exist(getModelId(),"name", name.toString().trim(), id);
            if (existRepeatName) {
                this.getView().showTipNotification(ResManager.loadKDString("体系中已存在该名称的方案，请修改后重试。","ReportSchemeEditPlugin_5", "epm-eb-formplugin",new Object[0]));
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Accepts one or more ASCII letters, digits or hyphens: "A-01" passes, "A_01" and "A.01" fail.
     */
    private boolean checkAllowNumStart(String number) {
        Pattern pattern = Pattern.compile("^(?!_)[a-zA-Z0-9\\-]+$");
        Matcher matcher = pattern.matcher(number);
        if (matcher.matches() && !number.contains(".") && !number.contains(",") && !number.contains("，")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Allocates every checked template leaf to every chosen org, including orgs reached through
     * checked property values, skips existing or over-limit combinations, then saves and clears
     * the selections.
     */
    private void allocate() {
        if (!checkNumberAndName()) {
            return;
        }
        Long id = (Long)this.getModel().getValue("id");
        TreeView treeView = (TreeView) getControl(TEMPLATETREE);
        // Parent nodes and the root (empty parentid) are removed, leaving template leaves only.
        List<Map<String,Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        // Per org member, the apply templates the scheme already allocates; the map grows as rows
        // are planned below, so the ten-template limit also counts this run's allocations.
        Map<Long, Set<Long>> orgTemplateMap = getOrgTemplateMap();
        selectedNodes.removeIf(e ->(Boolean)e.get("isParent") || "".equals(e.get("parentid")));
        //查询模板编制的组织
        Map<Long, Set<Long>> OrgTemplateData = getOrgTemplateData();
        TreeView orgTree =  (TreeView) getControl(ORG_TREE);
        List<Map<String,Object>> orgSelect = orgTree.getTreeState().getSelectedNodes();
        // The root of the org tree is not an org and is dropped.
        orgSelect.removeIf(e -> "".equals(e.get("parentid")));

        TreeView propTree =  (TreeView) getControl(PROP_TREE);
        List<String> propSelect = propTree.getTreeState().getSelectedNodeId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // Each checked property value expands to the entity members carrying it; these are added
        // as orgs with range VALUE_10, except members already chosen in the org tree when the
        // form's range is VALUE_10.
        if (CollectionUtils.isNotEmpty(propSelect)) {
            //属性预算生效判断范围
            String range = (String)getModel().getValue(ORGRANGETYPE);
            Set<Long> orgSelectIdSet = new HashSet<>(16);
            if (range.equals(RangeEnum.VALUE_10.getValue() + "") && CollectionUtils.isNotEmpty(orgSelect)) {
                orgSelectIdSet =  orgSelect.stream().map(x -> IDUtils.toLong(x.get("id"))).collect(Collectors.toSet());
            }

            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
            Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
            for (String relationId : propSelect) {
                List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(), getOrgView(),
                        IDUtils.toLong(relationId));
                if (CollectionUtils.isNotEmpty(members)) {
                    DynamicObject value = (DynamicObject)getModel().getValue(VIEWRANGE);
                    for (Member member : members) {
                        // Members not present in the chosen org view are skipped.
                        Member dimensionMember = dimension.getMember(value.getLong("id"), member.getNumber());
                        if (dimensionMember == null) {
                            continue;
                        }
                        Map<String, Object> tempMember = new HashMap<>(3);
                        if (orgSelectIdSet.contains(member.getId())) {
                            continue;
                        }
                        tempMember.put("id", member.getId() + "");
                        tempMember.put("number", dimensionMember.getNumber());
                        tempMember.put("range", RangeEnum.VALUE_10.getValue());
                        if(CollectionUtils.isEmpty(orgSelect)){
                            orgSelect = new ArrayList<>(16);
                        }
                        orgSelect.add(tempMember);
                    }
                }
            }
        }


        if (CollectionUtils.isEmpty(selectedNodes) || CollectionUtils.isEmpty(orgSelect)) {
            this.getView().showTipNotification(ResManager.loadKDString("请检查是否已勾选模板和组织，或所选组织属性是否关联组织。","ReportSchemeEditPlugin_11", "epm-eb-formplugin",new Object[0]));
        } else {
            // Orgs are deduplicated by map content, so a member reached through two property
            // values is allocated once.
            HashSet<Map<String, Object>> orgMaps = Sets.newHashSet((Iterable)orgSelect);
            Map<String, Long> existKeys = this.getExistKeys();
            List<Map<String, String>> allocateLis_temp = new ArrayList<>(16);
            // Ids for the worst case of orgs × templates are generated in one batch, e.g. 3 orgs ×
            // 2 templates gives 6; i points at the next unused id.
            int expectSize = orgMaps.size() * selectedNodes.size();
            long[] ids = GlobalIdUtil.genGlobalLongIds(expectSize);
            int i = 0;
            int j = 0;
            int k = 0;
            int x = 0;
            Map<String, DynamicObject> templates = ReportSchemeService.getInstance().getTemplateByID(getModelId());

            Set<Long> hasRecordId = new HashSet<>(16);
            for (Map<String, Object> orgMap : orgMaps) {
                // Property-derived orgs carry their own range; tree orgs use the range chosen on
                // the form.
                String range = (String)getModel().getValue(ORGRANGETYPE);
                if (orgMap.containsKey("range")) {
                    range = orgMap.get("range") + "";
                }
                String orgId = (String)orgMap.get("id");

                // An org missing from the view aborts the whole allocation with a tip; nothing is
                // saved.
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),getOrgView(),IDUtils.toLong(orgId));
                if(member == null){
                    this.getView().showTipNotification(ResManager.loadResFormat("组织：%1不存在，请检查组织是否已删除。", "ReportSchemeEditPlugin_37", "epm-eb-formplugin",new Object[]{orgMap.get("text")}));
                    return;
                }
                String orgNumber =member.getNumber();
                for (Map<String, Object> selectedNode : selectedNodes) {
                    Map<String, String> map = new HashMap<>(16);
                    String templateId = (String)selectedNode.get("id");
                    //判断模板是否删除
                    DynamicObject templateDyn = templates.get(templateId);
                    // A template gone from the model also aborts the whole allocation.
                    if (templateDyn == null) {
                        this.getView().showTipNotification(ResManager.loadResFormat("模板“%1”不存在，请检查模板是否已删除。", "ReportSchemeEditPlugin_45", "epm-eb-formplugin",new Object[]{selectedNode.get("text")}));
                        return;
                    }

                    // Same "orgId_templateId_range" format as getExistKeys; an existing
                    // combination is not added again, and its id goes to save so that record
                    // survives the clean-up there.
                    String key = orgId + "_" + templateId + "_"+range;
                    if (existKeys.containsKey(key)) {
                        hasRecordId.add(existKeys.get(key));
                    } else {
                        String templateType = this.getTemplateType(selectedNode);
                        Set<Long> orgSet = new HashSet<>(16);
                        // Apply templates expand the org's range to enabled members: an empty
                        // range counts in k, a member already at ten apply templates in this run
                        // counts in j, and one at ten in stored data counts in x; each case skips
                        // the row.
                        if ("1".equals(templateType)) {
                            orgSet = getOrgs(orgNumber, Integer.parseInt(range));
                            if(orgSet.size() == 0){
                                k++;
                                continue;
                            }else{
                                if (isOutOfLimit(orgSet,orgTemplateMap)) {
                                    j++;
                                    continue;
                                }
                               if("1".equals(templateType) && isOutOfLimit(orgSet, OrgTemplateData)){
                                    x++;
                                    continue;
                                }
                            }
                        }
                        map.put("templatetype", templateType);
                        map.put("orgId", orgId);
                        map.put("orgNumber", orgNumber);
                        map.put("range", String.valueOf(range));
                        map.put("templateId", templateId);
                        map.put("templateName", templateDyn.getString("name"));
                        map.put("templateNumber", templateDyn.getString("number"));

                        map.put("id", String.valueOf(ids[i]));
                        i++;
                        allocateLis_temp.add(map);

                        if ("1".equals(templateType)) {
                            // The planned members are registered at once so later rows of this run
                            // count toward the limit.
                            addWillAllocateRecords(orgTemplateMap, orgSet, IDUtils.toLong(templateId));
                        }
                    }
                }
            }
            // Tip when fewer rows were planned than combinations minus j and k skips: with 6
            // expected, 3 planned, j = 1, k = 0, 4 < 6 shows it.
            if (allocateLis_temp.size() + j + k < expectSize) {
                this.getView().showTipNotification(ResManager.loadKDString("重复的模板、组织与组织范围组合不会添加到已分配列表。","ReportSchemeEditPlugin_12", "epm-eb-formplugin",new Object[0]));
            }
            if (j > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("每个组织最多只能分配十个申报模板。","ReportSchemeEditPlugin_21", "epm-eb-formplugin",new Object[0]));
            }
            if (k > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("不存在任何组织成员的记录不会添加到已分配列表。","ReportSchemeEditPlugin_27", "epm-eb-formplugin",new Object[0]));
            }
            if (x > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("同一组织范围下不能分配超过十个申报模板。","ReportSchemeEditPlugin_39", "epm-eb-formplugin",new Object[0]));
            }
            // Nothing to save: only the tips are shown and the selections stay checked.
            if (allocateLis_temp.size() == 0) {
                return;
            }
            save(ALLOCATE, allocateLis_temp,hasRecordId);
            // 清除已勾选模板和组织
            treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
            orgTree.uncheckNodes(orgTree.getTreeState().getSelectedNodeId());
            propTree.uncheckNodes(propTree.getTreeState().getSelectedNodeId());
            refreshAllocateEntry(false);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("分配","ReportSchemeEditPlugin_54", "epm-eb-formplugin");
            MultiLangEnumBridge opMsg = new MultiLangEnumBridge("分配成功。","ReportSchemeEditPlugin_28", "epm-eb-formplugin");
            writeLog(null, "assign", opName, opMsg, null);
        }
    }

    /**
     * Reads the template type of a node from templateTypeMap, loading the map from the page cache
     * on first use; returns null when the cache is absent or the id is unknown.
     */
    private String getTemplateType(Map<String, Object> selectedNode) {
        String templateType = null;
        if (templateTypeMap != null && templateTypeMap.size() > 0) {
            templateType = templateTypeMap.get((String) selectedNode.get("id"));
        } else {
            String treeCache = this.getPageCache().get(TEMPLATE_TYPE_CHACH);
            if (treeCache == null) {
                return templateType;
            }
            templateTypeMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(treeCache);
            if (templateTypeMap != null && templateTypeMap.size() > 0) {
                templateType = templateTypeMap.get((String) selectedNode.get("id"));
            }
        }
        return templateType;
    }

    /**
     * Adds the template to the set of each org member, creating the set on first use.
     */
    private void addWillAllocateRecords(Map<Long, Set<Long>> orgTemplateMap, Set<Long> orgSet, Long templateId) {
        if (orgSet != null) {
            for (Long orgId : orgSet) {
                Set<Long> set = orgTemplateMap.computeIfAbsent(orgId, k -> new HashSet<>(16));
                set.add(templateId);
                orgTemplateMap.put(orgId, set);
            }
        }
    }

    /**
     * True as soon as one org already holds exactly ten templates: a set of 9 passes, a set of 10
     * blocks.
     */
    private Boolean isOutOfLimit(Set<Long> orgIds, Map<Long, Set<Long>> orgTemplateMap) {
        for (Long orgId : orgIds) {
            if (orgTemplateMap.get(orgId)!=null && orgTemplateMap.get(orgId).size() == 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each apply record of the scheme, expands its org and range to enabled members and maps
     * each member to the apply template ids covering it; a record on org A whose range covers A
     * and B adds its template to both.
     */
    private Map<Long, Set<Long>> getOrgTemplateMap() {
        QFilter qFilter = new QFilter("scheme", "=", this.getModel().getValue("id"));
        qFilter.and("templatetype", "=", "1");
        String selectFields = "id,org.id,org.number,org.name,orgrange,applytemplate.id,applytemplate.name,applytemplate.number";
        DynamicObjectCollection result = QueryServiceHelper.query("eb_templateorg",selectFields ,qFilter.toArray());
        Map<Long, Set<Long>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : result) {
            Long templateId = dynamicObject.getLong("applytemplate.id");
            // 获取组织范围内成员
            String orgNumber = dynamicObject.getString("org.number");
            int orgRange = dynamicObject.getInt("orgrange");
            Set<Long> orgs = getOrgs(orgNumber, orgRange);
            for (Long id: orgs) {
                Set<Long> set = map.computeIfAbsent(id, k -> new HashSet<>(16));
                set.add(templateId);
                map.put(id, set);
            }

        }
        return map;
    }

    /**
     * Same member-to-apply-template mapping as getOrgTemplateMap, built from
     * queryTemplateOrgBySchemeid with the type "1" filter done in code.
     */
    private Map<Long, Set<Long>> getOrgTemplateData() {
        Long schemeId = (Long)this.getModel().getValue("id");
        DynamicObjectCollection dynamicObjects = queryTemplateOrgBySchemeid(schemeId);
        Map<Long, Set<Long>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String templateType = dynamicObject.getString("templatetype");
            if ("1".equals(templateType)) {
                Long templateId = dynamicObject.getLong("applytemplate.id");
                // 获取组织范围内成员
                String orgNumber = dynamicObject.getString("org.number");
                int orgRange = dynamicObject.getInt("orgrange");
                Set<Long> orgs = getOrgs(orgNumber, orgRange);
                for (Long id: orgs) {
                    Set<Long> set = map.computeIfAbsent(id, k -> new HashSet<>(16));
                    set.add(templateId);
                    map.put(id, set);
                }

            }
        }
        return map;
    }


    /**
     * All allocation records of a scheme, with display fields, ordered by recordseq.
     */
    public DynamicObjectCollection queryTemplateOrgBySchemeid(Long schemeId) {
        String selectFields = "id,applytemplate.id,applytemplate.number,applytemplate.name,org,org.number,"
                + "org.id,org.name,"
                + "allocater,allocatetime,orgrange,recordseq,templatetype";
        QFilter qf = new QFilter("scheme", QCP.equals, schemeId);
        return QueryServiceHelper.query("eb_templateorg", selectFields,new QFilter[]{ qf }, "recordseq");
    }

    /**
     * Enabled member ids in the range of the org number within the current view; null members give
     * an empty set.
     */
    private Set<Long> getOrgs(String orgNumber, int range) {
        Set<Long> set = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),getOrgView(), orgNumber,range);
        if (members != null) {
            for (Member member : members) {
                if(!member.isDisable()){
                    set.add(member.getId());
                }

            }
        }
        return set;
    }


    /**
     * Maps "orgId_templateId_range" to record id for records matching the current tree selection;
     * rows without an org are skipped, and the template id comes from template or applytemplate by
     * type.
     */
    private Map<String, Long> getExistKeys() {
        Map<String, Long> temp = new HashMap<>(16);
        DynamicObjectCollection entryEntity = this.getHistoryReocrd(IDUtils.toLong(this.getModel().getValue("id")));
        if (entryEntity != null && entryEntity.size() > 0) {
            for (DynamicObject dynamicObject : entryEntity) {
                if (dynamicObject == null || IDUtils.toLong(dynamicObject.getLong("org.id")) == null) {
                    continue;
                }
                String templatetype = dynamicObject.getString("templatetype");
                String templateId =  "0".equals(templatetype) ? dynamicObject.getString("template.id") : dynamicObject.getString("applytemplate.id");
                StringBuilder sb = new StringBuilder();
                sb.append(dynamicObject.getString("org.id")).append("_").append(templateId)
                        .append("_").append(dynamicObject.getString("orgrange"));
                temp.put(sb.toString(), dynamicObject.getLong("id"));
            }
        }
        return temp;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (TEMPSHOWTYPE.equals(key)) {
            TreeView treeView = (TreeView) getControl(TEMPLATETREE);
            TreeView.TreeState treeState = treeView.getTreeState();
            // The checked template ids are stored in the page cache before the rebuild wipes the
            // tree.
            List<String> checkedNodeIds = treeState.getCheckedNodeIds();
            if (CollectionUtils.isNotEmpty(checkedNodeIds)) {
                this.getPageCache().put(TEMPLATE_CHECKEDIDS_CACHE, SerializationUtils.serializeToBase64(checkedNodeIds));
            }
            this.refreshTemplateTree();
        } else if (ORGSHOWTYPE.equals(key)) {
            this.refrehsOrgTree();
        } else if (SHOWWAY.equals(key)) {
             // Reapplies the list filter and refreshes the list after the column layout choice
             // changes.
             refreshAllocateEntry(false);
        } else if (BIZRANGE.equals(key)) {
            // A new business model resets the org view, enables it, rebuilds the template tree
            // and, through refreshAllocateEntry(true), deletes every record of a saved scheme.
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                this.getPageCache().put(BIZRANGE, newVal.getString("id"));
                this.getModel().setValue(VIEWRANGE, null);
                this.getView().setEnable(Boolean.TRUE, new String[]{VIEWRANGE});
                this.refreshTemplateTree();
                this.refreshAllocateEntry(true);
            } else {
                // Clearing the business model caches null, disables the org view field and empties
                // trees and list.
                this.getPageCache().put(BIZRANGE, null);
                this.getView().setEnable(Boolean.FALSE, new String[]{VIEWRANGE});
                this.cleanEntryAndTree();
            }
        } else if (VIEWRANGE.equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                // A new org view rebuilds the org and property trees, the template tree too on new
                // EB forms, and deletes the saved scheme's records as above.
                this.getPageCache().put(VIEWRANGE, newVal.getString("id"));
                this.refrehsOrgTree();
                if(isNewEbForm()) {
                    this.refreshTemplateTree();
                }
                this.refreshAllocateEntry(true);
            } else {
                this.getPageCache().put(BIZRANGE, null);
                this.getView().setEnable(Boolean.FALSE, new String[]{VIEWRANGE});
                this.cleanEntryAndTree();
            }
        } else if (APPLYSCOPE.equals(key)) {
            this.refreshTemplateTree();
        } 
    }

    /**
     * Clears the three trees, their caches and the list on screen only; no stored record is
     * touched.
     */
    private void cleanEntryAndTree() {
        TreeView treeView = (TreeView) getControl(TEMPLATETREE);
        treeView.deleteAllNodes();
        TreeView orgTreeView =  (TreeView) getControl(ORG_TREE);
        orgTreeView.deleteAllNodes();
        TreeView propTreeView =  (TreeView) getControl(PROP_TREE);
        propTreeView.deleteAllNodes();

        this.getPageCache().remove(TEMPLATETREE_CACHE);
        this.getPageCache().remove(TEMPLATECACHEIDS);
        this.getPageCache().remove(ORG_TREE_CACHE);
        this.getPageCache().remove(PROP_TREE_CACHE);
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        billList.clearData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case TEMPBEFORE:
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATETREE, TEMPLATETREE_CACHE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case TEMPNEXT:
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATETREE, TEMPLATETREE_CACHE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case ORGBEFORE:
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(ORG_TREE, ORG_TREE_CACHE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case ORGNEXT:
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(ORG_TREE, ORG_TREE_CACHE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case PROPBEFORE:
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(PROP_TREE, PROP_TREE_CACHE, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case PROPNEXT:
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(PROP_TREE, PROP_TREE_CACHE, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case BTN_ADDDEL:
                addDelete();
                break;
            case BTN_CANCELDEL:
                cancelDelete();
                break;
            default:
                break;
        }
    }

    /**
     * Plans adding the orgs checked in the org tree (properties ignored) to the deleted-org lists
     * of the selected records, and shows the confirm form; the change itself is saved in
     * closedCallBack.
     */
    private void addDelete(){
        BillList billList = this.getControl(BILLLISTAP);
        ListSelectedRowCollection rows_temp = billList.getSelectedRows();
        Set<Long> selectOrg = this.getSelectOrg(Boolean.FALSE);
        if(rows_temp.size() > 0 && !CollectionUtils.isEmpty(selectOrg)) {

            Set<Object> collect = rows_temp.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet());
            Map<Long, String> templateInfoMap = new HashMap<>(16);
            Map<Long, String> orgInfoMap = new HashMap<>(16);
            QFilter qFilter = new QFilter("id", QCP.in, IDUtils.toLongs(collect));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_templateorg",
                    "id,org,orgrange,deleteentity,deleteentity.entity,templatetype,template,applytemplate"
                    , qFilter.toArray());
            if(dynamicObjects == null || dynamicObjects.length == 0){
                log.info("分配记录不存在");
                return;
            }
            Map<Integer, String> orgRangeNames = new HashMap<>(16);
            for (RangeEnum rangeEnum : RangeEnum.values()) {
                orgRangeNames.put(rangeEnum.getValue(), rangeEnum.getName());
            }
            List<TemplateEntityDto> needUnAllocate = new ArrayList<>(10);
            List<TemplateEntityDto> needUnAllocateAp = new ArrayList<>(10);
            Map<String, Set<Long>> rangeCahce = new HashMap<>(16);
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            String title = ResManager.loadKDStringExt("移除结果", "BGMD-C-587078", "prompt-bgm",
                    new Object[0]);
            List<OperateErrorInfo> outOfRangeList = new ArrayList<>(16);
            // Names of the selected orgs for messages, read from the model cache.
            for (Long aLong : selectOrg) {
                Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(),getOrgView(),aLong);
                orgInfoMap.put(aLong, member.getName());
            }
            for (DynamicObject dynamicObject : dynamicObjects) {
                String templatetype = dynamicObject.getString("templatetype");
                Long templateId = dynamicObject.getLong("template.id");
                String templateName = dynamicObject.getString("template.name");
                if ("1".equals(templatetype)) {
                    templateId = dynamicObject.getLong("applytemplate.id");
                    templateName = dynamicObject.getString("applytemplate.name");
                }
                templateInfoMap.putIfAbsent(templateId, templateName);
                String orgName = dynamicObject.getString("org.name");
                Long orgid = dynamicObject.getLong("org.id");
                orgInfoMap.putIfAbsent(orgid, orgName);

                for (Long orgId : selectOrg) {

                    // The key depends only on the record, so the range is expanded once per
                    // org/range pair across all records.
                    String rangeKey = dynamicObject.getString("org.id") + "_" + dynamicObject.getInt("orgrange");

                    Set<Long> set = rangeCahce.computeIfAbsent(rangeKey, x -> new HashSet<>(16));
                    if(CollectionUtils.isEmpty(set)){
                        List<Member> orgrange = orCreate.getMember(SysDimensionEnum.Entity.getNumber(),getOrgView(), dynamicObject.getString("org.number"), dynamicObject.getInt("orgrange"));
                        set.addAll(orgrange.stream().map(x -> x.getId()).collect(Collectors.toSet()));
                    }
                    // An org outside the record's range cannot be removed from it; an error is
                    // queued and the pair skipped.
                    if(!set.contains(orgId)){
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        String msg = ResManager.loadResFormat("%1$s,%2$s（%3$s）移除%4$s失败，移除组织不在分配范围内。", "ReportSchemeEditPlugin_46", "epm-eb-formplugin",new Object[]{ templateInfoMap.get(templateId),orgInfoMap.get(orgId), orgRangeNames.get(dynamicObject.getInt("orgrange")), orgInfoMap.get(orgId)});
                        operateErrorInfo.setTitle(getRealMsg(title));
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        operateErrorInfo.setMessage(getRealMsg(MMPMsgUtils.getMessageInfo(msg, "BGMD-N-166660")));
                        outOfRangeList.add(operateErrorInfo);
                        continue;
                    }

                    Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(),getOrgView(),orgId);
                    if(member != null){
                        orgInfoMap.put(orgId, member.getName());
                    }
                    // Each pair becomes a DTO with range VALUE_10 carrying the record id; type "0"
                    // goes to the budget list, any other type to the apply list.
                    if("0".equals(templatetype)){
                        TemplateEntityDto templateEntityDto  = new TemplateEntityDto(templateId,orgId,Integer.valueOf(RangeEnum.VALUE_10.getValue()));
                        templateEntityDto.setRecordId(dynamicObject.getLong("id"));
                        needUnAllocate.add(templateEntityDto);
                    }else {
                        TemplateEntityDto templateEntityDto  = new TemplateEntityDto(templateId,orgId,Integer.valueOf(RangeEnum.VALUE_10.getValue()));
                        templateEntityDto.setRecordId(dynamicObject.getLong("id"));
                        needUnAllocateAp.add(templateEntityDto);
                    }
                }
            }
            Set<TemplateEntityDto> templateEntityDtosWithData = null;
            if (needUnAllocate.size() > 0) {
                templateEntityDtosWithData = this.checkReportStatus(needUnAllocate);
            }
            if (needUnAllocateAp.size() > 0) {
                Set<TemplateEntityDto> apListCheckResult = this.checkApReportStatus(needUnAllocateAp);
                if (apListCheckResult != null) {
                    if (templateEntityDtosWithData == null) {
                        templateEntityDtosWithData = apListCheckResult;
                    } else {
                        templateEntityDtosWithData.addAll(apListCheckResult);
                    }
                }
            }
            OperationResult operationResult = new OperationResult();
            boolean isAllSuccess = true;
            List<Object> successObj = new ArrayList<>(16);
            // Each blocked DTO whose record id matches a loaded record becomes an error; success
            // messages are then built for the rest.
            if (templateEntityDtosWithData != null && templateEntityDtosWithData.size() > 0) {
                for (TemplateEntityDto templateEntityDtosWithDatum : templateEntityDtosWithData) {
                    Optional<DynamicObject> first = Arrays.stream(dynamicObjects).filter(x -> IDUtils.equals(x.getLong("id"), templateEntityDtosWithDatum.getRecordId())).findFirst();
                    if (first.isPresent() ) {
                        DynamicObject dynamicObject = first.get();
                        String msg = ResManager.loadResFormat("%1$s-%2$s（%3$s）移除%4$s失败，请检查对应实例状态是否为已提交、已审核。", "ReportSchemeEditPlugin_56", "epm-eb-formplugin",new Object[]{templateInfoMap.get(templateEntityDtosWithDatum.getTemplateId()),orgInfoMap.get(dynamicObject.getLong("org.id")), orgRangeNames.get(dynamicObject.getInt("orgrange")), orgInfoMap.get(templateEntityDtosWithDatum.getEntityId())});
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setTitle(getRealMsg(title));
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        operateErrorInfo.setMessage(msg);
                        operationResult.addErrorInfo(operateErrorInfo);
                        isAllSuccess = false;
                    }
                }
                if (!isAllSuccess) {
                    this.getSuccessMsg(templateInfoMap, orgInfoMap, dynamicObjects, orgRangeNames, needUnAllocate, needUnAllocateAp, templateEntityDtosWithData,successObj);
                }
            }else{
                this.getSuccessMsg(templateInfoMap, orgInfoMap, dynamicObjects, orgRangeNames, needUnAllocate, needUnAllocateAp, null,successObj);
            }
            if(CollectionUtils.isNotEmpty(outOfRangeList)){
                for (OperateErrorInfo operateErrorInfo : outOfRangeList) {
                    operationResult.addErrorInfo(operateErrorInfo);
                }
            }
            operationResult.setSuccessPkIds(successObj);
            // Each record is counted once per selected org: 2 records and 3 orgs count as 6.
            operationResult.setBillCount(dynamicObjects.length*selectOrg.size());
            // Record id to blocked org ids, read by closedCallBack to skip those orgs; entries
            // without a record id are dropped.
            Map<Long, Set<Long>> failRecordMap = new HashMap<>(16);
            if (templateEntityDtosWithData != null && templateEntityDtosWithData.size() > 0) {
                for (TemplateEntityDto templateEntityDtosWithDatum : templateEntityDtosWithData) {
                    Set<Long> set = failRecordMap.computeIfAbsent(templateEntityDtosWithDatum.getRecordId(), x -> new HashSet<>(16));
                    set.add(templateEntityDtosWithDatum.getEntityId());
                }
            }
            AddDeleteEntityConfirmDto addDeleteEntityConfirmDto = new AddDeleteEntityConfirmDto();
            failRecordMap.entrySet().removeIf(entry -> entry.getKey() ==null);
            addDeleteEntityConfirmDto.setFailRecordMap(failRecordMap);
            // Budget and apply units are cached together for report-process deletion once
            // confirmed.
            needUnAllocate.addAll(needUnAllocateAp);
            addDeleteEntityConfirmDto.setNeedUnAllocate(needUnAllocate);
            this.getPageCache().put(ADDDELETE_CAHCE, SerializationUtils.toJsonString(addDeleteEntityConfirmDto));
            String opTitle = ResManager.loadKDStringExt("请确认从已分配记录中移除组织。", "BGMD-N-435380", "prompt-bgm", new Object[0]);
            showOperationResultMulti(operationResult,ResManager.loadKDStringExt("移除结果", "BGMD-C-587078", "prompt-bgm",
                new Object[0]), BTN_ADDDEL, opTitle);
        } else {
            this.getView().showTipNotification(ResManager.loadKDStringExt("请选择组织和分配记录。", "BGMD-W-488118", "prompt-bgm", new Object[0]));
        }
    }

    /**
     * Adds one message per unblocked DTO whose record is among the loaded ones; the strings become
     * the success ids, so showOperationResultMulti lists them through getNumberById.
     */
    private void getSuccessMsg(Map<Long, String> templateInfoMap, Map<Long, String> orgInfoMap, DynamicObject[] dynamicObjects, Map<Integer, String> orgRangeNames, List<TemplateEntityDto> needUnAllocate, List<TemplateEntityDto> needUnAllocateAp, Set<TemplateEntityDto> templateEntityDtosWithData,List<Object> successObj) {
        if(CollectionUtils.isNotEmpty(needUnAllocate)) {
            for (TemplateEntityDto templateEntityDto : needUnAllocate) {
                if (CollectionUtils.isNotEmpty(templateEntityDtosWithData) && templateEntityDtosWithData.contains(templateEntityDto)) {
                    continue;
                }
                Optional<DynamicObject> first = Arrays.stream(dynamicObjects).filter(x -> IDUtils.equals(x.getLong("id"), templateEntityDto.getRecordId())).findFirst();
                if (first.isPresent() ) {
                    DynamicObject dynamicObject = first.get();
                    String msg = ResManager.loadResFormat("%1$s,%2$s（%3$s）移除%4$s", "ReportSchemeEditPlugin_47", "epm-eb-formplugin",new Object[]{templateInfoMap.get(templateEntityDto.getTemplateId()), orgInfoMap.get(dynamicObject.getLong("org.id")), orgRangeNames.get(dynamicObject.getInt("orgrange")),orgInfoMap.get(templateEntityDto.getEntityId())});
                    successObj.add(msg);
                }
            }
        }
        if(CollectionUtils.isNotEmpty(needUnAllocateAp)) {

            for (TemplateEntityDto templateEntityDto : needUnAllocateAp) {
                if (CollectionUtils.isNotEmpty(templateEntityDtosWithData) && templateEntityDtosWithData.contains(templateEntityDto)) {
                    continue;
                }
                Optional<DynamicObject> first = Arrays.stream(dynamicObjects).filter(x -> IDUtils.equals(x.getLong("id"), templateEntityDto.getRecordId())).findFirst();
                if (first.isPresent() ) {
                    DynamicObject dynamicObject = first.get();
                    String msg = ResManager.loadResFormat("%1$s,%2$s（%3$s）移除%4$s", "ReportSchemeEditPlugin_47", "epm-eb-formplugin",new Object[]{templateInfoMap.get(templateEntityDto.getTemplateId()), orgInfoMap.get(dynamicObject.getLong("org.id")), orgRangeNames.get(dynamicObject.getInt("orgrange")),orgInfoMap.get(templateEntityDto.getEntityId())});
                    successObj.add(msg);
                }
            }
        }
    }

    /**
     * Restores orgs to the selected records by removing the selected orgs, including
     * property-derived ones, from each record's deleted-org list; saved at once with no confirm.
     */
    private void cancelDelete(){
        BillList billList = this.getControl(BILLLISTAP);
        ListSelectedRowCollection rows_temp = billList.getSelectedRows();
        Set<Long> selectOrg = this.getSelectOrg(Boolean.TRUE);
        if(rows_temp.size() > 0 && !CollectionUtils.isEmpty(selectOrg)) {

            Set<Object> collect = rows_temp.stream().map(x -> x.getPrimaryKeyValue()).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", QCP.in, IDUtils.toLongs(collect));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_templateorg",
                    "id,org,orgrange,deleteentity,deleteentity.entity,templatetype,template,applytemplate"
                    , qFilter.toArray());
            if(dynamicObjects == null || dynamicObjects.length == 0){
                log.info("分配记录不存在");
                return;
            }
            DynamicObjectType deleteentity = dynamicObjects[0].getDynamicObjectCollection("deleteentity").getDynamicObjectType();
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObjectCollection deleteentity1 = dynamicObject.getDynamicObjectCollection("deleteentity");
                Set<Long> recordDelete = deleteentity1.stream().map(x -> x.getLong("entity.id")).collect(Collectors.toSet());
                // Records that have none of the selected orgs in their list are left unchanged.
                if (Collections.disjoint(recordDelete, selectOrg)) {
                    continue;
                }
                DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(deleteentity, dynamicObject);
                // The list is rebuilt from the orgs that are not selected: deleted {A, B, C} with
                // B selected becomes {A, C}.
                for (Long aLong : recordDelete) {
                    if (!selectOrg.contains(aLong)) {
                        DynamicObject dynamicObject1 = dynamicObjectCollection.addNew();
                        dynamicObject1.set("entity", aLong);

                    }
                }
                dynamicObject.getDynamicObjectCollection("deleteentity").clear();
                if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                    dynamicObject.getDynamicObjectCollection("deleteentity").addAll(dynamicObjectCollection);
                }
            }
            // All records are saved in one transaction; a failure marks rollback and is rethrown
            // as a KDBizException.
            try (TXHandle tx = TX.required()) {
                try {

                    SaveServiceHelper.save(dynamicObjects);
                } catch (Throwable ex) {
                    tx.markRollback();
                    throw new KDBizException(ex.getMessage());
                }
            }

            this.refreshAllocateEntry(false);
        } else {
            this.getView().showTipNotification(ResManager.loadKDStringExt("请选择组织和分配记录。","BGMD-W-488118", "prompt-bgm", new Object[0]));
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        refreshAllocateEntry(false);
    }


    /**
     * Builds the list filter from the scheme, the checked templates and orgs, and the selected
     * record tab.
     */
    protected QFilter getqFilter() {

        Long schemeId = -1L;
        Long id = (Long)this.getModel().getValue("id");
        if (IDUtils.isNotNull(id)) {
            schemeId = id;
        }

        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        if (-1L == schemeId) {
            // Unsaved scheme: a filter on id 0 keeps the list empty.
            return new QFilter("id", QCP.equals, 0);
        } else {
            Set<Long> templateIdset =  this.getSelectTemplate();
            if(CollectionUtils.isNotEmpty(templateIdset)){
                // Template filter covers both reference fields: (scheme and template in T) or
                // (scheme and applytemplate in T).
                qFilter.and("template", QCP.in, templateIdset).or(new QFilter("scheme", "=", schemeId).and(new QFilter("applytemplate", QCP.in, templateIdset)));
            }
            String selectTabKey = this.getPageCache().get(SELECT_TAB_CACHE);
            Set<Long> orgSelectSet = this.getSelectOrg(Boolean.TRUE);
            // Deleted-org tab: records having any checked org in their deleted list, or, with no
            // org checked, records whose deleted list is not null.
            if("deletetab".equals(selectTabKey)){
                if(CollectionUtils.isNotEmpty(orgSelectSet)){
                    qFilter.and("deleteentity.entity.id", QCP.in, orgSelectSet);
                }else{
                    qFilter.and("deleteentity", QCP.is_notnull, "");
                }
                return qFilter;
            }
            QFilter qFilterParent = null;
            // Besides records on the checked orgs, records on their ancestors chosen by
            // ReportSchemeService.queryRecordId are OR-ed in.
            if(CollectionUtils.isNotEmpty(orgSelectSet)){
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                Set<Long> parentOrgSet = new HashSet<>(16);
                for (Long aLong : orgSelectSet) {
                    Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), getOrgView(), aLong);
                    if(member == null){
                        continue;
                    }
                    List<Member> parents = orCreate.getParents(getOrgView(), member, Boolean.FALSE);

                    parentOrgSet.addAll(parents.stream().map(x -> x.getId()).collect(Collectors.toSet()));
                }
                if (CollectionUtils.isNotEmpty(parentOrgSet)) {
                    Set<Long> set =  ReportSchemeService.getInstance().queryRecordId(schemeId, templateIdset, parentOrgSet,getModelId(),getOrgView(),orgSelectSet);
                    if(set != null && CollectionUtils.isNotEmpty(set)){
                        qFilterParent = new QFilter("scheme", "=", schemeId);
                        qFilterParent.and("id", QCP.in, set);
                    }
                }
                qFilter.and("org", QCP.in, orgSelectSet);
            }
            return qFilterParent == null ? qFilter : qFilter.or(qFilterParent);
        }
    }

    /**
     * Reapplies the filter and refreshes the list; returns at once for an unsaved scheme.
     */
    private void refreshAllocateEntry(boolean isNeedDelete) {
        log.info("refreshAllocateEntry start");
        long start = System.currentTimeMillis();
        Long id = (Long)this.getModel().getValue("id");
        if (id == null || id.longValue() == 0L) {
            return;
        }

        // With true, every record of the scheme is deleted and the list is not refreshed.
        if (isNeedDelete) {
            ReportSchemeService.getInstance().deleteRecord(id);
            return;
        } else {
            QFilter qFilter = this.getqFilter();
            BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
            billList.setFilter(qFilter);
            billList.setOrderBy("allocatetime desc,recordseq");
            // Selection is cleared so later actions do not run on rows hidden by the new filter.
            billList.setClearSelection(true);
            billList.refresh();
        }

    }

    /**
     * Records of the scheme matching the checked templates and orgs, including property-derived
     * orgs.
     */
    private DynamicObjectCollection getHistoryReocrd(Long schemeId) {
        Set<Long> templateIdset = this.getSelectTemplate();
        Set<Long> orgSelectSet = this.getSelectOrg(Boolean.TRUE);
        DynamicObjectCollection dynamicObjectCollection = ReportSchemeService.getInstance().queryReocrdBySchemeIdTemplateIdAndOrgId(schemeId, templateIdset, orgSelectSet);

        return dynamicObjectCollection;
    }

    @NotNull
    private Set<Long> getSelectOrg(Boolean needProp) {
        TreeView orgTree = (TreeView) getControl(ORG_TREE);
        List<Map<String,Object>> orgSelect = orgTree.getTreeState().getSelectedNodes();
        orgSelect.removeIf(e -> "".equals(e.get("parentid")));
        if(CollectionUtils.isEmpty(orgTree.getTreeState().getCheckedNodeIds())){
            orgSelect.clear();
        }
        TreeView propTree =  (TreeView) getControl(PROP_TREE);
        List<String> propSelect = propTree.getTreeState().getSelectedNodeId();
        // The "root" node of the property tree is not a property value.
        propSelect.removeIf(x -> "root".equals(x));
        Set<Long> orgSelectSet  = orgSelect.stream().map(x-> IDUtils.toLong(x.get("id"))).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(propSelect) && needProp) {
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
            for (String relationId : propSelect) {
                List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(), getOrgView(),
                        IDUtils.toLong(relationId));
                if (CollectionUtils.isNotEmpty(members)) {
                    DynamicObject value = (DynamicObject)getModel().getValue(VIEWRANGE);
                    for (Member member : members) {
                        Member dimensionMember = dimension.getMember(value.getLong("id"), member.getNumber());
                        if (dimensionMember == null) {
                            continue;
                        }
                        if(CollectionUtils.isEmpty(orgSelectSet)){
                            orgSelectSet = new HashSet<>(16);
                        }
                        orgSelectSet.add(dimensionMember.getId());
                    }
                } else {
                    // A property value with no members adds 0, keeping the set non-empty so
                    // callers still apply an org filter, one matching no org with id 0.
                    orgSelectSet.add(0L);
                }
            }
        }
        return orgSelectSet;
    }

    @NotNull
    private Set<Long> getSelectTemplate() {
        TreeView tempTree = (TreeView) getControl(TEMPLATETREE);
        List<Map<String,Object>> tempSelect = tempTree.getTreeState().getSelectedNodes();
        tempSelect.removeIf(e ->(Boolean)e.get("isParent") || "".equals(e.get("parentid")));
        Set<Long> templateIdset  = tempSelect.stream().map(x-> IDUtils.toLong(x.get("id"))).collect(Collectors.toSet());
        return templateIdset;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        Tab tab = (Tab)tabSelectEvent.getSource();
        if("tabap".equals(tab.getKey())){
            this.getView().setVisible("tabentity".equals(tabKey), ORGRANGETYPE);
            this.getView().setEnable("tabentity".equals(tabKey), BTN_CANCELDEL,BTN_ADDDEL);
        } else if("tabrecord".equals(tab.getKey())){
            if("recordtab".equals(tabKey)){
                this.getView().setVisible(false,BTN_CANCELDEL);
                this.getView().setVisible(true,BTN_ADDDEL);
            } else if("deletetab".equals(tabKey)){
                this.getView().setVisible(true,BTN_CANCELDEL);
                this.getView().setVisible(false,BTN_ADDDEL);
            }
            String cacheTab = this.getPageCache().get(SELECT_TAB_CACHE);
            this.getPageCache().put(SELECT_TAB_CACHE, tabKey);
            if(StringUtils.isEmpty(cacheTab) || !cacheTab.equals(tabKey)){
                refreshAllocateEntry(false);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
        this.unlockScheme();
    }
    
    /**
     * Key of the field holding the business model.
     */
    public String getBizCtrlRangeKey() {
        return BIZRANGE;
    }

    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        getModel().setValue(APPLYSCOPE, "1");
        this.getView().setVisible(false, APPLYSCOPE);
    }

    public boolean triggerPropChange() {
        return true;
    }
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
        beforeCreateListDataProviderArgs.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection allRows = super.getData(start, limit);
                // The clone receives the display values and is what the list receives.
                DynamicObjectCollection clone = (DynamicObjectCollection) allRows.clone();
                List<Long> recordId = allRows.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                // Deleted-org lists are loaded only for the records of the current page.
                QFilter qcfPerm = new QFilter("id", QCP.in, recordId);
                DynamicObject[] delete = BusinessDataServiceHelper.load("eb_templateorg",
                        "id,deleteentity,deleteentity.entity",
                        new QFilter[]{qcfPerm});
                Set<Long> needDeleteIdSet = new HashSet<>(16);

                for (DynamicObject allRow : clone) {
                    String templatetype = allRow.getString("templatetype");
                    // Type "0" rows show template id, name and number; all other rows show
                    // applytemplate.
                    if ("0".equals(templatetype)) {
                        allRow.set("tempidshow", allRow.getString("template_id"));
                        DynamicObject template = allRow.getDynamicObject("template");
                        if(template != null){
                            allRow.set("templatename", template.getString("name"));
                            allRow.set("templatenumber", template.getString("number"));
                        }

                    } else {
                        allRow.set("tempidshow", allRow.get("applytemplate_id"));
                        DynamicObject applytemplate = allRow.getDynamicObject("applytemplate");
                        if(applytemplate!=null) {
                            allRow.set("templatename", applytemplate.getString("name"));
                            allRow.set("templatenumber", applytemplate.getString("number"));
                        }
                    }
                    allRow.set("recordidshow", allRow.getString("id"));
                    // Matched by record id; with no match the deleted-org column is set to null.
                    Optional<DynamicObject> first = Arrays.stream(delete).filter(x -> allRow.getLong("id") == x.getLong("id")).findFirst();
                    if(first.isPresent()){
                        DynamicObject dynamicObject = first.get();
                        DynamicObjectCollection deleteentity = dynamicObject.getDynamicObjectCollection("deleteentity");
                        if (CollectionUtils.isNotEmpty(deleteentity)) {
                            List<String> name = new ArrayList<>(deleteentity.size());
                            for (DynamicObject object : deleteentity) {
                                DynamicObject entity = object.getDynamicObject("entity");
                                // A deleted-org entry whose org no longer loads is collected for
                                // removal instead of shown.
                                if (entity != null) {
                                    name.add(entity.getString("name"));
                                }else {
                                    needDeleteIdSet.add(object.getLong("id"));
                                }
                            }
                            allRow.set("deleteentityshow", String.join(",", name));

                        }
                    }else {
                        allRow.set("deleteentityshow", null);
                    }
                }
                // Those entries are deleted by direct SQL on t_eb_temporgdelentity, bypassing the
                // ORM, so the eb_templateorg entity cache is cleared for later loads to see the
                // change.
                if (needDeleteIdSet.size() > 0) {
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("delete from t_eb_temporgdelentity where ");
                    sqlBuilder.appendIn("fentryid", needDeleteIdSet.toArray());
                    DB.execute(DBRoute.of("epm"), sqlBuilder);
                    CacheServiceHelper.clearEntityCache("eb_templateorg");
                }
                return clone;
            }
        });
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        List<IListColumn> result = new ArrayList<>(listColumns.size());

        List<String> showByTemp = Arrays.asList("temp_num", "temp_name", "template.number",
                "template.name",
                "applytemplate.number", "applytemplate.name","temp_type",
                "org_num", "org_name", "org_range");
        List<String> showByOrg = Arrays.asList("org_num", "org_name", "org_range",
                "temp_num", "temp_name",
                "template.number", "template.name",
                "applytemplate.number", "applytemplate.name","temp_type"  );
        String value = (String)getModel().getValue(SHOWWAY);
        BillList billList = this.getControl(BILLLISTAP );
        List<Map<String, Object>> listFieldsControlColumns = billList.getListFieldsControlColumns();
        log.info("showway:{}",value);
        if(SHOWWAY_TEMP.equals(value)){
            for (String s : showByTemp) {
                Optional<IListColumn> first = listColumns.stream().filter(x -> ((ListColumn) x).getKey().equals(s)).findFirst();
                if(first.isPresent()){
                    result.add(first.get());
                }
            }
            listColumns.removeAll(result);
            result.addAll(listColumns);
        }else {
            for (String s : showByOrg) {
                Optional<IListColumn> first = listColumns.stream().filter(x -> ((ListColumn) x).getKey().equals(s)).findFirst();
                if(first.isPresent()){
                    result.add(first.get());
                }
            }
            listColumns.removeAll(result);
            result.addAll(listColumns);
        }
        args.setListColumns(result);

        // Field-control entries are rebuilt to follow the new order with 1-based seq, e.g. result
        // [temp_num, org_num] gives seq 1 and 2; entries for columns not in the result are
        // dropped.
        List<Map<String, Object>> temp = new ArrayList<>(listFieldsControlColumns.size());

        for (int i = 0; i < result.size(); i++) {

            IListColumn iListColumn1 = result.get(i);
            if(iListColumn1 instanceof  DynamicTextListColumn){
                DynamicTextListColumn iListColumn = (DynamicTextListColumn)result.get(i);
                Optional<Map<String, Object>> listFieldKey = listFieldsControlColumns.stream().filter(x -> x.get("listFieldKey").equals(iListColumn.getKey())).findFirst();
                if (listFieldKey.isPresent()) {
                    Map<String, Object> map = listFieldKey.get();
                    map.put("seq",i+1);
                    temp.add(map);
                }
            }else if(iListColumn1 instanceof  ListOperationColumn){
                ListOperationColumn iListColumn = (ListOperationColumn)result.get(i);
                Optional<Map<String, Object>> listFieldKey = listFieldsControlColumns.stream().filter(x -> x.get("listFieldKey").equals(iListColumn.getKey())).findFirst();
                if (listFieldKey.isPresent()) {
                    Map<String, Object> map = listFieldKey.get();
                    map.put("seq",i+1);
                    temp.add(map);
                }
            }else {
                ListColumn iListColumn = (ListColumn)result.get(i);
                Optional<Map<String, Object>> listFieldKey = listFieldsControlColumns.stream().filter(x -> x.get("listFieldKey").equals(iListColumn.getKey())).findFirst();
                if (listFieldKey.isPresent()) {
                    Map<String, Object> map = listFieldKey.get();
                    map.put("seq",i+1);
                    temp.add(map);
                }
            }
        }
        listFieldsControlColumns.clear();
        billList.setListFieldsControlColumns(temp);
    }

    /**
     * Only saved schemes are locked. When the lock is refused, the helper checks the lock against
     * this page. When granted, "isLock" is set so unlockScheme releases only locks this page
     * holds.
     */
    private void lockScheme() {
        Long id = (Long)this.getModel().getValue("id");
        if( IDUtils.isNotNull(id)){
            boolean lock  = ReportSchemeEditHelper.lock(id, getModelId());
            if (!lock){
                ReportSchemeEditHelper.checkIsLockInPage(id,getModelId(),getView());
            }else {
                this.getPageCache().put("isLock","TRUE");
            }
        }
    }
    /**
     * Releases the lock only when the scheme is saved and this page took the lock.
     */
    private void unlockScheme() {
        Long id = (Long)this.getModel().getValue("id");
        String isLock = this.getPageCache().get("isLock");
        if( IDUtils.isNotNull(id) && StringUtils.isNotEmpty(isLock)){
            ReportSchemeEditHelper.unlock(id, getModelId());
        }
    }
    /**
     * Opens eb_confirm with the operation name, labels for the successes, up to five error
     * messages with a hasMore flag, and a count summary; the result is also stored under
     * "operationresult", and the form's answer arrives in closedCallBack under operationKey.
     */
    protected void showOperationResultMulti(OperationResult operationResult, String operateName, String operationKey, String title) {
        operateName = getRealMsg(operateName);
        title = getRealMsg(title);
        errorInfoConvertToFormName(operationResult);
        List<IOperateInfo> errorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("eb_confirm");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        HashMap pkNumbers = new HashMap();
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty()) {
            if (!operationResult.getBillNos().isEmpty()) {
                pkNumbers.putAll(operationResult.getBillNos());
            } else {
                // Without billNos, each success id labels itself.
                pkNumbers = this.getNumberById(operationResult.getSuccessPkIds());
            }
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);
        IPageCache pageCache = this.getPageCache();
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);
        List<String> list = new ArrayList<>();
        int billCount = errorOrValidateInfos.size();
        for (int i = 0; i < 5 && i < billCount; ++i) {
            IOperateInfo errorInfo = errorOrValidateInfos.get(i);
            list.add(errorInfo.getMessage());
        }
        parameters.setCustomParam("hasMore", errorOrValidateInfos.size() > 5);
        parameters.setCustomParam("errorMsg", list);
        String message = operationResult.getMessage();
        if (StringUtils.isNotEmpty(message) && operationResult.getMessageType() == 1) {
            parameters.setCustomParam("message", operationResult.getMessage());
        }
        billCount = operationResult.getBillCount();
        int successCount = operationResult.getSuccessPkIds().size();
        // Summary counts: 6 units with 4 successes report 2 failures; with no failure the shorter
        // message is used.
        int validError = billCount - successCount;
        String msg;
        if (validError > 0)
        {
            msg = String.format(ResManager.loadKDString("本次操作共%1$s条单据，预计成功%2$s条，失败%3$s条。", "BGMD-N-355682", "prompt-bgm",
                    new Object[0]), new Object[] { Integer.valueOf(billCount), Integer.valueOf(successCount), Integer.valueOf(validError) });
        }
        else {
            msg = String.format(ResManager.loadKDString("本次操作共%1$s条单据，预计成功%2$s条。", "BGMD-N-568717", "prompt-bgm",
                    new Object[0]), new Object[] { Integer.valueOf(billCount), Integer.valueOf(successCount) });
        }
        parameters.setCloseCallBack(new CloseCallBack(this, operationKey));
        parameters.setCustomParam("message", msg);
        parameters.setCustomParam("title", title);
        this.getView().showForm(parameters);
    }


    @Nullable
    private String getRealMsg(String title) {
        if (StringUtils.isNotEmpty(title) && title.contains("msgcode")) {
            Map<String, String> o = SerializationUtils.fromJsonString(title, Map.class);
            title = o.getOrDefault("msg", title);
        }
        return title;
    }

    /**
     * Maps every id to itself.
     */
    protected HashMap<Object, Object> getNumberById(List<Object> pkIds) {
        HashMap<Object, Object> map = new HashMap<>();
        Iterator<Object> iterator = pkIds.iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            map.put(key, key);
        }
        return map;
    }

    private void errorInfoConvertToFormName(OperationResult result) {
        if (result == null || result.getValidateResult() == null || result.getValidateResult().getValidateErrors() == null) {
            return;
        }
        // Passes each error message of each validate result through convertToFormName, then the
        // result message, once the iterator is exhausted.
        Iterator validateIterator = result.getValidateResult().getValidateErrors().iterator();
        while (true) {
            List errorInfos;
            ValidateResult res;
            if (validateIterator.hasNext()) {
                res = (ValidateResult) validateIterator.next();
            } else {
                result.setMessage(convertToFormName(result.getMessage()));
                return;
            }
            if (kd.bos.util.CollectionUtils.isNotEmpty(errorInfos = res.getAllErrorInfo())) {
                Iterator infoIterator = errorInfos.iterator();
                while (infoIterator.hasNext()) {
                    OperateErrorInfo info = (OperateErrorInfo) infoIterator.next();
                    info.setMessage(convertToFormName(info.getMessage()));
                }
            }
        }
    }

    private String convertToFormName(String msg) {
        return msg;
    }
}
