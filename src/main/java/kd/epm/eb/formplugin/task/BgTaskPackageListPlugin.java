/*
 * Drives a task list page whose tree grid shows task packages and, when expanded, their sub-tasks,
 * filtered by model, business model, years and creator. Nearly every method reads the current
 * selection from page cache keys ("model", "busmodel", "period", "creator", "filters", "init")
 * through getModelId, getBizModelId and getPeriodIds. filterContainerInit must fill those keys
 * (model first, then business model, then years, then creator) before initRefreshPage loads the
 * first data. Search clicks rebuild and cache the filter list, and later refreshes reuse it.
 * Toolbar clicks are checked in beforeItemClick and handed to the inner helpers Task and TaskPack,
 * whose confirmations and child forms report back through confirmCallBack and closedCallBack.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.WorkdayUtils;
import kd.epm.eb.common.utils.task.BgTaskPackServiceHelper;
import kd.epm.eb.common.utils.task.BgTaskServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

@SuppressWarnings("unused")
public class BgTaskPackageListPlugin extends AbstractListPlugin implements FilterContainerInitListener, ItemClickListener, SearchClickListener, TreeNodeQueryListener {

    /**
     * Key in the copy dialog's return map; when it holds true, copyTask loads source sub-tasks
     * with the field list that includes isclosed, so the copies keep their closed state.
     */
    public static final String TASKSTATE = "taskstate";

    /**
     * Key in the copy dialog's return map; when it holds true, copyTask also clones the dispatch
     * range records of the package and of each sub-task.
     */
    public static final String ORGSCOPE = "orgscope";

    private static final String MODEL_COMBO_ITEMS = "model_comboItem";

    /**
     * Page cache key for the selected year ids, stored as a Base64-serialized list of strings;
     * getPeriodIds reads the same literal "period".
     */
    private static final String PERIOD = "period";

    /**
     * Shared key for the creator choice, used both in page cache and in the saved user-selection
     * map.
     */
    private static final String  CREATOR = "creator";

    private static final String CREATE_DATE = "create_date";

    /**
     * Key of the tree grid. A row whose task_package is set is a package row; a row whose
     * task_package is null is a sub-task row carrying sub_task. Most handlers tell the two apart
     * this way.
     */
    private static final String TASK_LIST = "task_list";

    /**
     * Key of the filter container whose common filter columns are filled in filterContainerInit.
     */
    private static final String FILTER_CONTAINER = "filtercontainerap";

    /**
     * Close-callback id that links the copy dialog opened by TaskPack.copy to the TASK_PACK_COPY
     * branch in closedCallBack.
     */
    private static final String TASK_PACK_COPY = "taskPackCopy";

    /**
     * Confirm-callback id that links the package delete confirmation to TaskPack.delete in
     * confirmCallBack.
     */
    private static final String TASK_PACK_DEL = "taskPackDel";

    private static final Log log = LogFactory.getLog(BgTaskPackageListPlugin.class);

    /**
     * Shared service that answers every query about packages, sub-tasks, dispatch data and task
     * permission settings on this page.
     */
    private final BgTaskDeployListService taskDeployService = BgTaskDeployListService.getInstance();

    /**
     * Created on first use by getTaskPack and then kept for the life of the plugin instance.
     */
    private TaskPack taskPack = null;

    /**
     * Created on first use by getTask and then kept for the life of the plugin instance.
     */
    private Task task = null;

    /**
     * Registers the filter container callbacks: before-F7 lookups, the pre-search cleanup and the
     * post-search refresh. It also makes the grid report cell clicks to this plugin.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterContainer fc = getControl(FILTER_CONTAINER);
        if(fc != null) {
            fc.getContext();
            // Filter fields are resolved against the eb_tasklist entity, which is why the filter
            // properties handled below are paths such as model.id, bizmodel.id and year.id.
            fc.setBillFormId("eb_tasklist");
            fc.addFilterContainerInitListener(this);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addAfterSearchClickListener(this::afterFilterContainerSearchClick);
        }
        // Unlike the filter container, the grid is used without a null check, so the form must
        // contain the TASK_LIST control.
        TreeEntryGrid memberTree = getControl(TASK_LIST);
        memberTree.addCellClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every data bind, so the task_up toolbar item stays hidden whatever state the
        // toolbar is restored to.
        getView().setVisible(false, new String[]{"task_up"});
    }

    /**
     * Merges the common and fast filters. Business model and year conditions are rewritten from
     * page cache, and a model condition is added if none is present. Then the filters are cached
     * and the grid reloaded. When both lists are empty nothing happens, so the grid and the cached
     * filters stay as they were.
     */
    private void afterFilterContainerSearchClick(SearchClickEvent args) {
        List<QFilter> qFilters = new ArrayList<>(10);
        List<QFilter> commonFilters = args.getFilterParameter().getQFilters();
        List<QFilter> fastQFilters = args.getFastQFilters();
        if (CollectionUtils.isNotEmpty(commonFilters)) {
            qFilters.addAll(commonFilters);
        }
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            qFilters.addAll(fastQFilters);
        }
        List<Long> periodIds = getPeriodIds();
        if (CollectionUtils.isNotEmpty(qFilters)) {
            //多选第一个为全部的后的选择都按in处理
            if (periodIds.size() > 0 && 0L == periodIds.get(0)) {
                // A leading id of 0 in the cached years means all years, so the year condition is
                // dropped. Example: cached ["0","123"] becomes ids [0,123], and no year filter is
                // applied.
                qFilters.removeIf(e -> "year.id".equals(e.getProperty()));
            }
            boolean isExistModelFilter = false;
            for (QFilter qFilter : qFilters) {
                if ("model.name".equals(qFilter.getProperty()) || "model.id".equals(qFilter.getProperty())) {
                    isExistModelFilter = true;
                }
                // Whatever value the filter carried, the business model condition uses the id in
                // page cache. The year condition becomes an "in" over every cached year id, so a
                // multi-year selection is honoured even if the filter held a single value.
                if ("bizmodel.id".equals(qFilter.getProperty())) {
                    qFilter.__setValue(getBizModelId());
                } else if ("year.id".equals(qFilter.getProperty())) {
                    qFilter.__setCP("in");
                    qFilter.__setValue(periodIds);
                }
            }

            // Makes sure results never span several models: without a model.name or model.id
            // condition, the cached model id is added as model.id equals.
            if (!isExistModelFilter) {
                qFilters.add(new QFilter("model.id", "=", getModelId()));
            }
            // The list is cached before refreshListEntry appends the permission condition, so
            // later refreshes from cache add that condition anew.
            cacheFilter(qFilters);
            refreshListEntry(qFilters);
        }
    }

    /**
     * Page cache holds strings only, so the filter list is serialized to Base64; getFilter
     * reverses this.
     */
    private void cacheFilter(List<QFilter> qFilters) {
        getPageCache().put("filters", SerializationUtils.serializeToBase64(qFilters));
    }

    /**
     * Returns an empty list when nothing is cached, so a refresh then queries with only the
     * permission condition added by addTaskPackageOtherFilter. Each call deserializes a fresh
     * copy, so callers may append to it without changing the cached value.
     */
    private List<QFilter> getFilter() {
        List<QFilter> qFilters = new ArrayList<>(10);
        String cache = getPageCache().get("filters");
        if (null != cache) {
            qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(cache);
        }
        return qFilters;
    }

    /**
     * Runs before the search builds its filters. When a business model value is present, it
     * removes from the raw "customfilter" entries every entry whose first FieldName is bizmodel.id
     * or year.id. As a result, those two conditions are not passed on as the user typed them, and
     * afterFilterContainerSearchClick supplies them from page cache.
     */
    @SuppressWarnings("unchecked")
    private void filterContainerSearchClick(SearchClickEvent args) {
        Object busModelValue = args.getFilterValue("bizmodel.id");
        if (busModelValue != null) {
            ((List<Map<String, Object>>) (List<?>) (args.getFilterValues().get("customfilter")))
                    .removeIf(t ->
                            t.get("FieldName") != null && ((List<String>) t.get("FieldName")).size() > 0
                            && ("bizmodel.id".equals((((List<String>) t.get("FieldName")).get(0))) || "year.id".equals((((List<String>) t.get("FieldName")).get(0)))));
        }
    }

    /**
     * The order of the steps matters. setModelFilterComboItem fills the "model" cache that every
     * later getModelId call reads. The business model step fills "busmodel", which the year step
     * needs to find years with data. The creator step then fills "creator", which initRefreshPage
     * reads.
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        Map<String, Object> map = new HashMap<>(16);
        // The whole saved user selection is used as a mutable map; when it is not a Map, an empty
        // map is used, so the defaults then come only from the filter state and queries.
        Object userSelect = UserSelectUtils.getWholeUserSelect(getView(), HashMap.class);
        if (userSelect instanceof Map) {
            map = (Map<String, Object>) userSelect;
        }
        // 体系成员模型
        setModelFilterComboItem(commonFilterColumns);
        //业务模型
        setBizModelFilterComboItem(commonFilterColumns, map);
        //业务时间成员模型
        setPeriodFilterComboItem(commonFilterColumns, map);
        //创建人
        setDefaultCreator(commonFilterColumns, map);

        // Saved after all four steps, because each step writes its choice into the map; it is
        // stored under the model id chosen by the first step.
        UserSelectUtils.saveWholeUserSelect(getView(), getModelId(), map);
        // The task empower button is shown only when task permission control is enabled for the
        // chosen model.
        getView().setVisible(taskDeployService.isOpenTaskPermControl(getModelId()), "btn_taskempover");

        initRefreshPage();
    }

    /**
     * Picks the default of the creator filter column, which must exist, because get(0) throws on
     * an empty list. The order of precedence is: the value from the saved user selection on the
     * first init of the page, otherwise the creater.id filter value, otherwise "103". Example: on
     * first open with a remembered "104" and no filter value, the result is "104".
     */
    private void setDefaultCreator(List<FilterColumn> commonFilterColumns, Map<String, Object> userMemory) {
        List<FilterColumn> creatorFilterColList = commonFilterColumns.stream()
                .filter(e -> (e.getFieldName()).equals("creater.name")).collect(Collectors.toList());
        CommonFilterColumn creatorFilterCol = (CommonFilterColumn) creatorFilterColList.get(0);
        String selectCreator = "103";
        ControlFilters filters = creatorFilterCol.getContext().getControlFilters();
        if (filters != null && filters.getFilter("creater.id") != null && filters.getFilter("creater.id").size() > 0) {
            selectCreator = filters.getFilter("creater.id").get(0).toString();
        }

        // A missing "creator" page cache entry means this is the first init of the page; only then
        // does the remembered value override the filter value.
        if (getPageCache().get(CREATOR) == null && userMemory.get(CREATOR) != null) {
            selectCreator = userMemory.get(CREATOR).toString();
        }

        // The chosen value is written to the column, the page cache and the user-selection map, so
        // initRefreshPage and the next visit see the same choice.
        creatorFilterCol.setConstantDefaultValue(selectCreator);
        getPageCache().put(CREATOR, selectCreator);
        userMemory.put(CREATOR, selectCreator);
    }


    /**
     * Loads the grid once per page, guarded by the "init" cache flag, using the cached model,
     * business model, years and creator choice. Later calls of filterContainerInit do not reload
     * the grid through this path.
     */
    private void initRefreshPage() {
        //程序默认显示 [登录人] [业务年度(1)，业务模型(1)] 的数据
        String initCache = getPageCache().get("init");
        if (initCache == null) {
            List<Long> periodIds = getPeriodIds();
            List<QFilter> qFilters = new ArrayList<>(10);
            qFilters.add(new QFilter("model.id", "=", getModelId()));
            qFilters.add(new QFilter("bizmodel.id", "=", getBizModelId()));
            // Follows the same rule as the search handler: no year condition when no year is
            // cached or when the first cached id is 0.
            if (CollectionUtils.isNotEmpty(periodIds) && 0L != periodIds.get(0)) {
                qFilters.add(new QFilter("year.id", "in", periodIds));
            }
            String cacheCreator = getPageCache().get(CREATOR);
            Long userId = getUserId();
            // With the cached creator choice "103" the list is limited to packages created by the
            // current user, and with "104" to packages created by others. Any other value adds no
            // creator condition.
            if ("103".equals(cacheCreator)) {
                qFilters.add(new QFilter("creater.id", "=", userId));
            } else if ("104".equals(cacheCreator)) {
                qFilters.add(new QFilter("creater.id", "!=", userId));
            }
            refreshListEntry(qFilters);
            // The flag is set before the filters are cached. refreshListEntry has already appended
            // any permission condition to this same list, so the cached copy includes it.
            getPageCache().put("init", "1");
            cacheFilter(qFilters);
        }
    }

    /**
     * Builds the year options from the distinct years of packages that have data for the cached
     * model and business model, then chooses the selected year ids. Year ids come from the year.id
     * filter values, and year.name values are resolved within the model. On the first init of the
     * page, the remembered "Period" selection or the service's user default replaces them.
     */
    private void setPeriodFilterComboItem(List<FilterColumn> commonFilterColumns, Map<String, Object> userMemory) {
        List<FilterColumn> periodFilterColList = commonFilterColumns.stream()
                .filter(e -> (e.getFieldName()).equals("year.name")).collect(Collectors.toList());
        // The filter must contain a year.name column; otherwise get(0) throws.
        CommonFilterColumn periodFilterCol = (CommonFilterColumn) periodFilterColList.get(0);

        List<String> selectPeriodFilterIds = new ArrayList<>(10);
        ControlFilters filters = periodFilterCol.getContext().getControlFilters();
        if (filters != null && filters.getFilter("year.id") != null && filters.getFilter("year.id").size() > 0) {
            List<Object> periodFilters = filters.getFilter("year.id");
            for (Object ft : periodFilters) {
                selectPeriodFilterIds.add(String.valueOf(ft));
            }
        }
        // Names typed into the filter are resolved to year member ids of the current model, so a
        // filter by name selects the same years as one by id.
        if (filters != null) {
            List<Object> filter = filters.getFilter("year.name");
            if (CollectionUtils.isNotEmpty(filter)) {
                DynamicObjectCollection query = QueryServiceHelper.query("epm_bperiodmembertree",
                        "id",
                        new QFilter("model", "=", getModelId()).and("name", "in", filter).toArray());
                if (CollectionUtils.isNotEmpty(query)) {
                    for (DynamicObject object : query) {
                        selectPeriodFilterIds.add(object.getString("id"));
                    }
                }
            }
        }
        // Only years for which packages exist for the cached model and business model become
        // options, so the combo never offers a year that yields an empty list.
        DynamicObjectCollection hasDataTaskPagePeriods = taskDeployService.getHasDataTaskPagePeriods(getModelId(), getBizModelId());
        List<ComboItem> period_comboItems = new ArrayList<>(10);
        Set<String> periodIds = new HashSet<>(16);
        periodFilterCol.setComboItems(period_comboItems);
        if (CollectionUtils.isNotEmpty(hasDataTaskPagePeriods)) {
            hasDataTaskPagePeriods.forEach(period -> {
                // Deduplicates by year id, keeping the name and position of the first row the
                // service returns for each year.
                if (!periodIds.contains(period.getString("year.id"))) {
                    periodIds.add(period.getString("year.id"));
                    period_comboItems.add(new ComboItem(new LocaleString(period.getString("year.name")), period.getString("year.id")));
                }
            });
        }
        //防止输入乱七八糟的数据
        selectPeriodFilterIds.removeIf(e -> !periodIds.contains(e) && !e.equals(""));
        // When nothing valid remains, the first option is selected. Example: options [2024 id 11,
        // 2023 id 22] with filter value "99" leave an empty list, so "11" is selected.
        if (selectPeriodFilterIds.size() == 0 && period_comboItems.size() > 0) {
            selectPeriodFilterIds.add(period_comboItems.get(0).getValue());
        }
        // With no PERIOD cache, this is the first init of the page: the selection built above is
        // discarded and rebuilt from memory or from the service default.
        String periodCache = getPageCache().get(PERIOD);
        if (periodCache == null ) {
            selectPeriodFilterIds.clear();
            Object userMemoryPeriod = userMemory.get("Period");
            if (userMemoryPeriod == null) {
                Long userInitDefaultPeriod = taskDeployService.getUserInItDefaultPeriod(getModelId(), getBizModelId());
                // The user's default year is used only when it is one of the options; otherwise
                // the selection stays empty.
                if (IDUtils.isNotEmptyLong(userInitDefaultPeriod) && periodIds.contains(userInitDefaultPeriod.toString())) {
                    selectPeriodFilterIds.add(userInitDefaultPeriod.toString());
                }
            } else {
                // The remembered value may be a list of id strings (as written below) or a single
                // Long; both are then filtered to the current options. Example: remembered
                // ["11","33"] with options {11, 22} leaves ["11"].
                if(userMemoryPeriod instanceof List) {
                    selectPeriodFilterIds = (List<String>) userMemoryPeriod;
                } else if(userMemoryPeriod instanceof Long) {
                    selectPeriodFilterIds.add(userMemoryPeriod.toString());
                }
                selectPeriodFilterIds.removeIf(e -> !periodIds.contains(e) && !e.equals(""));
            }
        }
        // An empty selection sets no default and leaves any earlier cache untouched; if no cache
        // existed, getPeriodIds returns an empty list and no year condition is applied.
        if(selectPeriodFilterIds.size() > 0) {
            periodFilterCol.setDefaultValues(selectPeriodFilterIds.toArray());
            getPageCache().put(PERIOD, SerializationUtils.serializeToBase64(selectPeriodFilterIds));
            userMemory.put("Period", selectPeriodFilterIds);
        }
    }

    /**
     * Chooses the business model. It starts from the bizmodel.id filter value, which a
     * bizmodel.name value overrides after lookup within the model. If that is not a valid option,
     * the oldest business model is used. On the first init of the page, a valid remembered id
     * wins. Options are all business models of the cached model, ordered by creation date
     * ascending.
     */
    private void setBizModelFilterComboItem(List<FilterColumn> commonFilterColumns, Map<String, Object> userMemory) {
        List<FilterColumn> bizModelFilterColList = commonFilterColumns.stream()
                .filter(e -> (e.getFieldName()).equals("bizmodel.name")).collect(Collectors.toList());
        CommonFilterColumn bizModelFilterCol = (CommonFilterColumn) bizModelFilterColList.get(0);
        String selectBizModelFilterId = null;
        ControlFilters filters = bizModelFilterCol.getContext().getControlFilters();
        // The filter must contain a bizmodel.name column; otherwise get(0) throws.
        if (filters != null && filters.getFilter("bizmodel.id") != null && filters.getFilter("bizmodel.id").size() > 0) {
            selectBizModelFilterId = filters.getFilter("bizmodel.id").get(0).toString();
        }

        if (filters != null && filters.getFilter("bizmodel.name") != null && filters.getFilter("bizmodel.name").size() > 0) {
            String bizModelName = filters.getFilter("bizmodel.name").get(0).toString();
            DynamicObject object = QueryServiceHelper.queryOne("eb_businessmodel", "id", new QFilter("model", "=", getModelId())
                    .and("name", "=", bizModelName).toArray());
            if (object != null) {
                selectBizModelFilterId = object.getString("id");
            }
        }
        // Reads the model id cached by setModelFilterComboItem, which therefore has to run first.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection col = QueryServiceHelper.query("model", "eb_businessmodel", "id,name", qFilter.toArray(),
                "createdate asc");
        List<ComboItem> bizModel_comboItems = new ArrayList<>(10);
        Set<String> bizModelIds = new HashSet<>(16);
        bizModelFilterCol.setComboItems(bizModel_comboItems);
        if (CollectionUtils.isNotEmpty(col)) {
            col.forEach(biz -> {
                bizModelIds.add(biz.getString("id"));
                bizModel_comboItems.add(new ComboItem(new LocaleString(biz.getString("name")), biz.getString("id")));
            });
        }

        //上次是否选中了模型切从未选择过，没缓存进来过
        if ((selectBizModelFilterId == null || !bizModelIds.contains(selectBizModelFilterId)) && bizModel_comboItems.size() > 0) {
            selectBizModelFilterId = bizModel_comboItems.get(0).getValue();
        }

        // An absent "busmodel" cache entry means first init; the remembered id, stored as a Long
        // under the key "bussmodel" at the end of this method, is used only if it is still an
        // option.
        if (getPageCache().get("busmodel") == null) {
            Long userMemoryId = (Long) userMemory.get("bussmodel");
            if (userMemoryId != null && bizModelIds.contains(userMemoryId.toString())) {
                selectBizModelFilterId = userMemoryId.toString();
            }
        }
        // The page cache key is "busmodel" while the user-selection key is "bussmodel"; readers
        // must use the matching one.
        bizModelFilterCol.setDefaultValue(selectBizModelFilterId);
        getPageCache().put("busmodel", selectBizModelFilterId);
        userMemory.put("bussmodel", IDUtils.toLong(selectBizModelFilterId));
    }

    /**
     * Chooses the model and fills the "model" cache that every other method reads. The model.id
     * filter value is cached at once, and a model.name value is resolved among the models the user
     * may see. If the result is not one of the visible models, the first visible model is chosen.
     * Throws when the user can see no model at all.
     */
    private void setModelFilterComboItem(List<FilterColumn> commonFilterColumns) {
        List<FilterColumn> modelFilterColList = commonFilterColumns.stream().filter(e -> (e.getFieldName()).equals("model.name"))
                .collect(Collectors.toList());
        CommonFilterColumn modelFilterCol = (CommonFilterColumn) modelFilterColList.get(0);
        String selectModelFilterId = null;
        ControlFilters filters = modelFilterCol.getContext().getControlFilters();
        // The filter must contain a model.name column; otherwise get(0) throws.
        if (filters != null && filters.getFilter("model.id") != null && filters.getFilter("model.id").size() > 0) {
            selectModelFilterId = filters.getFilter("model.id").get(0).toString();
            if (!"".equals(selectModelFilterId)) {
                getPageCache().put("model", selectModelFilterId);
            }
        }
        if (filters != null && filters.getFilter("model.name") != null && filters.getFilter("model.name").size() > 0) {
            String modelName = filters.getFilter("model.name").get(0).toString();
            // A model typed by name is looked up only among the models the user may see.
            List<QFilter> nameQFilters = new ArrayList<>(ModelUtil.getModelFilter(getView()));
            nameQFilters.add(new QFilter("name", "=", modelName));
            DynamicObject object = QueryServiceHelper.queryOne("epm_model", "id", nameQFilters.toArray(new QFilter[0]));
            if (object != null) {
                selectModelFilterId = object.getString("id");
                getPageCache().put("model", selectModelFilterId);
            }
        }
        // Options are exactly the models allowed by ModelUtil.getModelFilter for this view, so a
        // model outside it cannot be chosen from the combo.
        List<QFilter> modelQFilters = ModelUtil.getModelFilter(getView());
        log.info("modelFilter:" + modelQFilters.toString());
        DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name",
                modelQFilters.toArray(new QFilter[0]), null);
        // Old options are cleared before the new list is attached, so options from an earlier init
        // do not linger.
        modelFilterCol.getComboItems().clear();
        List<ComboItem> model_comboItems = new ArrayList<>(16);

        if (CollectionUtils.isNotEmpty(col)) {
            col.forEach(e ->
                    model_comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id")))
            );
        }
        log.info("model_comboItems:" + modelQFilters.size());


        if (!model_comboItems.isEmpty()) {
            Set<String> modelIds = new HashSet<>(16);
            model_comboItems.forEach(e -> {
                modelIds.add(e.getValue());
            });

            //上次是否选中了模型切从未选择过，没缓存进来过
            if (selectModelFilterId == null || !modelIds.contains(selectModelFilterId)) {
                // A model id from the filter that the user may not see is not kept in the cache.
                if (selectModelFilterId != null && selectModelFilterId.equals(getPageCache().get("model"))) {
                    // When the filter carries no model at all, the cache keeps any earlier value,
                    // and getModelId keeps returning it while the combo default shows the first
                    // option.
                    getPageCache().remove("model");
                }
                // Falls back to the first visible model in query order.
                selectModelFilterId = model_comboItems.get(0).getValue();
            }

            modelFilterCol.setComboItems(model_comboItems);
            modelFilterCol.setDefaultValue(selectModelFilterId);
            // Only when no model is cached yet is a model taken from
            // UserSelectUtil.getModelIdAfterCreateNewData; otherwise the current selection is
            // cached.
            String modelCache = getPageCache().get("model");
            if (modelCache == null) {
                Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
                if (IDUtils.isNotNull(modelId)) {
                    selectModelFilterId = modelId.toString();
                    modelFilterCol.setDefaultValue(selectModelFilterId);
                    getPageCache().put("model", selectModelFilterId);
                } else {
                    getPageCache().put("model", selectModelFilterId);
                }
            }
            // The user's model choice is saved only when the id converts to a non-empty Long.
            if (selectModelFilterId != null && IDUtils.isNotEmptyLong(IDUtils.toLong(selectModelFilterId))) {
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), IDUtils.toLong(selectModelFilterId));
            }
        } else {
            // Without a visible model the page cannot work, so the exception stops the filter
            // init.
            throw new KDBizException(ResManager.loadKDString("当前无任何体系",
                    "BgTaskPackageListPlugin_0", "epm-eb-formplugin"));
        }

    }


    /**
     * Narrows F7 lookups in the filter container. Creator lookups are left as they are. Model
     * lookups are limited to the visible models, and all other lookups to the cached model. Year
     * lookups are further limited to years with package data, and data type and version lookups to
     * leaf members.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if ("creater.name".equals(fieldName)) {
            return;
        }
        // The list is set back on the event, so a newly created list is the one the lookup uses.
        List<QFilter> qFilters = args.getQfilters() == null ? new ArrayList<>(16) : args.getQfilters();
        args.setQfilters(qFilters);
        if ("model.id".equals(fieldName) || "model.name".equals(fieldName)) {
            qFilters.addAll(ModelUtil.getModelFilter(getView()));
        } else {
            qFilters.add(new QFilter("model", "=", IDUtils.toLong(getPageCache().get("model"))));
            if ("year.id".equals(fieldName) || "year.name".equals(fieldName)) {
                // Uses the same source as setPeriodFilterComboItem, so the F7 list and the year
                // combo offer the same years.
                Set<Long> periods = new HashSet<>(16);
                DynamicObjectCollection hasDataTaskPagePeriods = taskDeployService.getHasDataTaskPagePeriods(getModelId(), getBizModelId());
                if (CollectionUtils.isNotEmpty(hasDataTaskPagePeriods)) {
                    hasDataTaskPagePeriods.forEach(e -> {
                        periods.add(e.getLong("year.id"));
                    });
                }
                qFilters.add(new QFilter("id", "in", periods));
            } else if ("datatype.id".equals(fieldName) || "datatype.name".equals(fieldName) || "version.id".equals(fieldName) || "version.name".equals(fieldName)) {
                // Only leaf members of data type and version can be chosen.
                qFilters.add(new QFilter("isleaf", "=", true));
            }
        }
        log.info("BgTaskPackageListPlugin:filterContainerBeforeF7Select----" + SerializationUtils.toJsonString(qFilters));
    }
    /**
     * The grid's hyperlinks go to hyperLinkClick (the task name column), and toolbar clicks go to
     * beforeItemClick and itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeEntryGrid billList = this.getControl(TASK_LIST);
        billList.addHyperClickListener(this);
        addItemClickListeners("toolbarap");
    }

    /**
     * Reloads the package rows and then restores every node that was expanded before. Each one is
     * found by its entry id, its children are loaded, and all the restored rows are expanded in
     * one call at the end.
     */
    private void refreshListEntry(List<QFilter> qFilters) {
        TreeEntryGrid entryGrid = this.getControl(TASK_LIST);
        // Expanded node ids are read before the reload, because refreshTskPageData deletes all
        // rows.
        List<String> expandIds = (List) entryGrid.getExpandNodes();
        if (expandIds == null) {
            expandIds = new ArrayList<>();
        }
        // Appends the permission condition to the caller's list before the query.
        addTaskPackageOtherFilter(qFilters);
        refreshTskPageData(qFilters);

        // The control is fetched again after the reload before children are loaded into it.
        entryGrid = this.getControl(TASK_LIST);
        List<Integer> rowIndexs = new ArrayList<>();
        DynamicObjectCollection objs = null;
        // Loops once per remembered id. Each pass takes the lowest matching row not yet used,
        // loads its children, and records the index for expansion.
        for (int i = 0; i < expandIds.size(); i++) {
            int row = -1;
            // The entry list is read again after each children load, because loading inserts rows
            // and shifts row indices. Example: with expanded packages A and B, B's index changes
            // once A's children are in.
            if (objs == null) {
                objs = (DynamicObjectCollection) this.getModel().getEntryEntity(TASK_LIST);
            }
            for (int j = 0; j < objs.size(); j++) {
                if (expandIds.contains(objs.get(j).getString("id"))) {
                    row = j;
                    // A row index already recorded is skipped, so one package is not expanded
                    // twice when several ids match.
                    if (rowIndexs.contains(row)) {
                        row = -1;
                    } else {
                        rowIndexs.add(row);
                        break;
                    }
                }
            }
            if (row >= 0) {
                Map<String, Object> map = new HashMap<>();
                map.put("rowkey", row);
                map.put("id", objs.get(row).get("id"));
                entryGrid.loadChildrenData(map);
                objs = null;
            }
        }
        // Expands all restored rows in one call, using the indices gathered above.
        entryGrid.expandOne(rowIndexs.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * 添加其他的查询条件
     * @param qFilters 过滤条件列表
     */
    private void addTaskPackageOtherFilter(List<QFilter> qFilters) {
        // Only users who are not model managers are limited, and only when task permission control
        // is on for the model. They see packages they created or packages whose receivers include
        // them or one of their groups.
        Long modelId = this.getModelId();
        boolean modelManager = MemberPermHelper.isModelManager(modelId);
        if (!modelManager && taskDeployService.isOpenTaskPermControl(modelId)) {
            Long userId = UserUtils.getUserId();
            //目前只支持按照个人授权，不支持按照角色授权
            QFilter qFilter = new QFilter("creater", "=", userId);
            // The user's own id is added to the group ids, so a receiver entry naming the user
            // directly also matches.
            Set<Long> userGroupIds = UserUtils.queryAllGroupByUserId(userId);
            userGroupIds.add(userId);
            // The creator and receiver tests are joined with or into one condition, which the
            // caller's other conditions then and with.
            qFilter.or("receiver.receiveruser", "in", userGroupIds);
            qFilters.add(qFilter);
        }
    }

    /**
     * Replaces all grid rows with one package row per package returned for the filters, in the
     * service's order. Packages that have sub-tasks are marked as group nodes, so the grid offers
     * an expander; their children are loaded on demand by queryTreeNodeChildren.
     */
    private void refreshTskPageData(List<QFilter> qFilters) {
        log.info("BgTaskPackageListPlugin:qFilters--"+qFilters.toString());
        // The service result is used as an array; a zero length leaves the grid empty.
        DynamicObject[] taskPackageData = taskDeployService.getTaskPackageData(qFilters);
        // The ids of packages that have at least one sub-task decide which rows get an expander.
        Set<Long> existSubTaskId = taskDeployService.getExistSubTask(taskPackageData);
        IDataModel model = getModel();
        // Rows are filled between beginInit and endInit, then pushed to the client once by
        // updateView.
        model.beginInit();
        model.deleteEntryData(TASK_LIST);
        // Rows are created in one batch and filled in the same order, so row index equals array
        // index.
        if (taskPackageData.length > 0) {
            model.batchCreateNewEntryRow(TASK_LIST, taskPackageData.length);
            int row = 0;
            for (DynamicObject taskPackage: taskPackageData) {
                DynamicObject newEntry = model.getEntryRowEntity(TASK_LIST, row);
                String id = taskPackage.getString("id");
                // The entry id is the package id, which is what refreshListEntry matches
                // remembered expanded nodes against.
                newEntry.set("id", id);
                newEntry.set("task_package", taskPackage);
                newEntry.set("taskname", taskPackage.getString("name"));
                newEntry.set("datatype", taskPackage.getString("datatype.name"));
                newEntry.set("period", taskPackage.getString("year.name"));
                newEntry.set("version", taskPackage.getString("version.name"));
                newEntry.set("creator", taskPackage.getDynamicObject("creater"));
                newEntry.set("createtime", taskPackage.getDate("createdate"));
                newEntry.set("modifier", taskPackage.getDynamicObject("modifier"));
                newEntry.set("modifytime", taskPackage.getDate("modifydate"));
                // Only rows marked isgroupnode can be expanded, which triggers
                // queryTreeNodeChildren.
                if (existSubTaskId.contains(taskPackage.getLong("id"))) {
                    newEntry.set("isgroupnode", true);
                }
                row++;
            }
        }
        model.endInit();
        this.getView().updateView(TASK_LIST);
    }

    /**
     * Loads the sub-tasks of the expanded package row and inserts them as its children. Each child
     * takes the parent's data type, year and version text and the dispatch organisation, executor
     * and supervisor recorded for that sub-task.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        int rowKey = evt.getRowKey();
        Long modelId = this.getModelId();
        // task_package_id is read from the expanded row, which must therefore be a package row.
        Long taskPackageId = (Long) this.getModel().getValue("task_package_id", rowKey);
        DynamicObject[] subTaskData = taskDeployService.getSubTaskData(modelId, taskPackageId);
        // Dispatch information is keyed by sub-task id, with the map keys disPatchOrg, executor
        // and supervisor.
        Map<Long, Map<String,String>> taskDisPatchSaveData = taskDeployService.getSubTaskDisPatchInfo(taskPackageId);

        IDataModel model = getModel();
        model.beginInit();

        // With no sub-tasks no rows are inserted, but the grid is still refreshed.
        if (subTaskData != null && subTaskData.length > 0) {
            // Child rows repeat the parent's display values rather than reading them from the
            // sub-task record.
            String dataType = (String) this.getModel().getValue("datatype", rowKey);
            String period = (String) this.getModel().getValue("period", rowKey);
            String version = (String) this.getModel().getValue("version", rowKey);
            // The returned indices are the positions of the new child rows, used instead of
            // computing positions.
            int[] subTaskRows = model.batchInsertEntryRow(TASK_LIST, rowKey, subTaskData.length);
            int index = 0;
            for (DynamicObject subTask: subTaskData) {
                DynamicObject rowEntity = model.getEntryRowEntity(TASK_LIST, subTaskRows[index]);
                String id = subTask.getString("id");
                rowEntity.set("id", id);
                rowEntity.set("sub_task", subTask);
                rowEntity.set("datatype", dataType);
                rowEntity.set("period", period);
                rowEntity.set("version", version);
                // A sub-task without a dispatch record keeps those three columns empty.
                Map<String, String> subDisPatchInfo = taskDisPatchSaveData.get(subTask.getLong("id"));
                if (subDisPatchInfo != null) {
                    rowEntity.set("distorg", subDisPatchInfo.get("disPatchOrg"));
                    rowEntity.set("executor", subDisPatchInfo.get("executor"));
                    rowEntity.set("supervisor", subDisPatchInfo.get("supervisor"));
                }
                rowEntity.set("taskname", subTask.getString("name"));
                rowEntity.set("creator", subTask.getDynamicObject("creater"));
                rowEntity.set("createtime", subTask.getDate("createdate"));
                rowEntity.set("modifier", subTask.getDynamicObject("modifier"));
                rowEntity.set("modifytime", subTask.getDate("modifydate"));
                // The status column shows the raw isclosed value of the sub-task.
                rowEntity.set("status", subTask.getString("isclosed"));
                rowEntity.set("subtasktext", subTask.getString("description"));
                index++;
            }
        }
        model.endInit();
        this.getView().updateView(TASK_LIST);
    }

    /**
     * Every toolbar item except btn_close needs a cached model and business model; the exceptions
     * thrown by the checks abort the click before itemClick runs.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (!"btn_close".equals(itemKey)) {
            checkModel();
            checkBizModel();
        }

        //检测是否选择了任务包在进行判断挪动操作
        if ("btn_tpup".equals(itemKey) || "btn_tpdown".equals(itemKey)) {
            // Moving packages up or down is cancelled unless at least one row is selected and
            // every selected row is a package row.
            evt.setCancel(this.checkSelectTaskPackage());
        }
    }

    /**
     * A cached model id of 0, which getModelId returns when nothing is cached, counts as no model.
     */
    private void checkModel() {
        Long model = this.getModelId();
        if (IDUtils.isEmptyLong(model)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系",
                    "BgTaskPackageListPlugin_1", "epm-eb-formplugin"));
        }
    }

    /**
     * A cached business model id of 0 counts as no business model.
     */
    private void checkBizModel() {
        Long bizModelId = this.getBizModelId();
        if (IDUtils.isEmptyLong(bizModelId)) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。",
                    "BgTaskPackageListPlugin_2", "epm-eb-formplugin"));
        }
    }

    /**
     * Dispatches toolbar items. Closing or disabling sub-tasks that other sub-tasks depend on
     * first asks for confirmation. In that case checkRelPreTask returns false, and the status
     * change runs later in confirmCallBack.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // 添加
            case "task_addnew":
                openTaskPackageEditPage(null, null, false);
                break;
            // 复制
            case "task_copy":
                executeCopyTask();
                break;
            // 审批类型
            case "btn_approvetype":
                this.openApprovalList();
                break;
            // 下达
            case "task_dispatch":
                // Dispatch accepts either a package row or a sub-task row; TaskPack.distPatch
                // resolves the package.
                getTaskPack().distPatch();
                break;
            // 启用
            case "task_cancelclose":
                this.getTask().cancelClose();
                break;
            // 关闭
            case "task_close":
                // Without dependants the sub-tasks are closed at once; otherwise a confirmation is
                // shown, and the close happens in confirmCallBack.
                if (checkRelPreTask(SubTaskStatusEnum.CLOSE)) {
                    this.getTask().close();
                }
                break;
            // 不可用
            case "task_unable":
                if (checkRelPreTask(SubTaskStatusEnum.UNABLE)) {
                    this.getTask().unable();
                }
                break;
            case "task_delete":
                executeDeleteTask();
                break;
            // 刷新
            case "btn_refresh":
                // Refreshes with the filters last cached by a search or by the first load.
                this.refreshListEntry();
                break;
            // 任务授权
            case "btn_taskempover":
                this.taskEmpower();
                break;
            case "btn_taskexecuteorder":
                taskExecuteOrder();
                break;
            default:
        }
    }

    /**
     * 执行顺序
     */
    private void taskExecuteOrder() {
        // Opens the execution order list for the current model in a main tab.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_taskflowlist");
        // The page id combines this page's id with the form id, so it is the same for every
        // opening from this list page.
        showParameter.setPageId(this.getView().getPageId() + "eb_taskflowlist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("model", this.getModelId());
        this.getView().showForm(showParameter);
    }

    /**
     * Returns true when none of the selected sub-tasks is a prerequisite of another task.
     * Otherwise it shows a confirmation naming each prerequisite with its dependants and returns
     * false. Example: selecting T1 when T2 and T3 depend on T1 builds the map {T1: {T2, T3}}, and
     * one sentence names T1 as prerequisite of T2,T3.
     */
    private boolean checkRelPreTask(SubTaskStatusEnum subTaskStatusEnum) {
        Long[] selTaskIds = getSelTaskIds();
        // getSelTaskIds throws when no row, or a package row, is selected, so this check only runs
        // on sub-task rows.
        QFilter qFilter = new QFilter("relytasks.fbasedataid.id", "in", selTaskIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id,relytasks.fbasedataid.id", qFilter.toArray());
        //选择的子任务没有关联前置任务时，关闭成功
        if (CollectionUtils.isEmpty(query)) {
            // An empty result means no task depends on the selection, so the caller may proceed at
            // once.
            return true;
        }
        Set<Long> allSubTaskIds = new HashSet<>(16);
        Map<Long, Set<Long>> subTaskPreTaskIdMap = new HashMap<>(16);
        //所选子任务对应的关联的前置id
        for (DynamicObject object : query) {
            long subTaskId = object.getLong("id");
            long preTaskId = object.getLong("relytasks.fbasedataid.id");
            // Groups the dependent sub-tasks by the prerequisite id of each returned row.
            Set<Long> subTaskIds = subTaskPreTaskIdMap.computeIfAbsent(preTaskId, e -> new HashSet<>(16));
            subTaskIds.add(subTaskId);
            allSubTaskIds.add(subTaskId);
            allSubTaskIds.add(preTaskId);
        }
        //前置任务存在时，校验是否执行关闭
        if (!subTaskPreTaskIdMap.isEmpty()) {
            // Names are fetched for both dependants and prerequisites in one call, so the message
            // can print both.
            Map<Long, String> subTaskName = taskDeployService.getSubTaskName(allSubTaskIds);
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<Long, Set<Long>> entry : subTaskPreTaskIdMap.entrySet()) {
                Long preTaskId = entry.getKey();
                Set<Long> subTaskIds = entry.getValue();
                builder.append(ResManager.loadResFormat("子任务“%1”是子任务“%2”的前置任务，",
                        "BgTaskPackageListPlugin_48", "epm-eb-formplugin",
                        subTaskName.get(preTaskId), subTaskIds.stream().map(subTaskName::get).collect(Collectors.joining(","))));
            }
            // The confirm id combines a fixed prefix with the status value, so confirmCallBack can
            // tell close from disable.
            getView().showConfirm(ResManager.loadResFormat("%1确认%2？",
                            "BgTaskPackageListPlugin_50", "epm-eb-formplugin", builder, subTaskStatusEnum.getName().loadKDString()),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("taskStatusChangeConfirm" + subTaskStatusEnum.getValue(),this));
            // Returning false tells itemClick not to change the status now.
            return false;
        }
        return true;
    }

    /**
     * Cancels an entry move when the grid order no longer matches the stored package order, so a
     * stale page cannot overwrite the stored sequence.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof MoveEntryUp || source instanceof MoveEntryDown) {
            args.setCancel(this.checkTaskPackageOrder());
        }
    }

    /**
     * After a successful move, the new grid order is saved.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        if (source instanceof MoveEntryUp || source instanceof MoveEntryDown) {
            this.afterMoveTaskPackageMove(source);
        }
    }

    /**
     * Saves the package order after a move. The stored tpseq values are collected in ascending
     * order and given out again in the grid's new order. Example: stored A=1, B=2, C=3 and grid
     * order B, A, C after a move give B=1, A=2, C=3.
     */
    private void afterMoveTaskPackageMove(Object source) {
        List<Long> pageTaskPackageIdList = this.getPageTaskPackageIdList();
        // Loaded sorted by tpseq, so the collected sequence values are in ascending order.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_tasklist",
                "id,tpseq",
                new QFilter("id", "in", pageTaskPackageIdList).toArray(), "tpseq");
        // A count mismatch means packages were added or removed elsewhere; the grid is reloaded
        // instead of saving.
        if (load == null || load.length != pageTaskPackageIdList.size()) {
            refreshListEntry();
            return;
        }
        // Keeps the existing sequence numbers and only reassigns them, so gaps in the numbering
        // survive the move.
        List<Integer> tpSeqList = new ArrayList<>(10);
        Map<Long, DynamicObject> taskPackageMap = new HashMap<>(16);
        for (DynamicObject object : load) {
            tpSeqList.add(object.getInt("tpseq"));
            taskPackageMap.put(object.getLong("id"), object);
        }
        DynamicObject object;
        for (int i = 0; i < pageTaskPackageIdList.size(); i++) {
            object = taskPackageMap.get(pageTaskPackageIdList.get(i));
            if (object != null) {
                object.set("tpseq", tpSeqList.get(i));
            }
        }
        // All loaded packages are saved, including those whose sequence did not change.
        SaveServiceHelper.save(load);
        if (source instanceof MoveEntryUp) {
            this.writeLog("up", new MultiLangEnumBridge("上移",
                            "BgTaskPackageListPlugin_51", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("任务包上移成功",
                            "BgTaskPackageListPlugin_52", "epm-eb-formplugin"));
        } else if (source instanceof MoveEntryDown) {
            this.writeLog("down", new MultiLangEnumBridge("下移",
                            "BgTaskPackageListPlugin_53", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("任务包下移成功",
                            "BgTaskPackageListPlugin_54", "epm-eb-formplugin"));
        }
    }

    /**
     * Returns true, which cancels the move, when the stored order differs from the grid order in
     * size or in any position. An empty stored order also cancels.
     */
    private boolean checkTaskPackageOrder() {
        List<Long> pageTaskPackageIdList = this.getPageTaskPackageIdList();
        List<Long> taskPackageOrderList = taskDeployService.getTaskPackageOrderList(pageTaskPackageIdList);
        // A size difference means the list changed since it was loaded, so the user is asked to
        // refresh.
        if (taskPackageOrderList.isEmpty() || taskPackageOrderList.size() != pageTaskPackageIdList.size()) {
            this.getView().showTipNotification(ResManager.loadKDString("列表数据已发生变化，请刷新后重试。",
                    "BgTaskPackageListPlugin_43", "epm-eb-formplugin"));
            return true;
        }
        // Positions are compared one by one, so two swapped packages also count as a change.
        for (int i = 0; i < pageTaskPackageIdList.size(); i++) {
            if (!IDUtils.equals(pageTaskPackageIdList.get(i), taskPackageOrderList.get(i))) {
                this.getView().showTipNotification(ResManager.loadKDString("列表数据已发生变化，请刷新后重试。",
                        "BgTaskPackageListPlugin_43", "epm-eb-formplugin"));
                return true;
            }
        }
        // False lets the move go ahead.
        return false;
    }

    /**
     * Returns true, cancelling the caller, when nothing is selected or when any selected row is a
     * sub-task row.
     */
    private boolean checkSelectTaskPackage() {
        TreeEntryGrid entryGrid = this.getControl(TASK_LIST);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择任务包进行操作。",
                    "BgTaskPackageListPlugin_45", "epm-eb-formplugin"));
            return true;
        }
        // One sub-task row in a mixed selection is enough to cancel.
        for (int selectRow : selectRows) {
            if (this.getModel().getValue("task_package", selectRow) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择任务包进行操作。",
                        "BgTaskPackageListPlugin_45", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Collects package ids in grid order, skipping sub-task rows, so expanded children do not
     * affect the order compared with the stored sequence.
     */
    private List<Long> getPageTaskPackageIdList() {
        List<Long> pageTaskPackageIds = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_LIST);
        for (DynamicObject object : entryEntity) {
            Long task_package = object.getLong("task_package_id");
            // Sub-task rows have an empty task_package_id, so they are left out.
            if (IDUtils.isNotEmptyLong(task_package)) {
                pageTaskPackageIds.add(task_package);
            }
        }
        return pageTaskPackageIds;
    }

    /**
     * Opens task authorisation for one package. The checks are: task permission control must be
     * on, exactly one package row must be selected, the package must still exist, and the user
     * must be its creator or a model manager.
     */
    private void taskEmpower() {
        boolean openTaskPermControl = taskDeployService.isOpenTaskPermControl(this.getModelId());
        // Authorisation is meaningless without permission control, so this is an exception rather
        // than a tip.
        if (!openTaskPermControl) {
            throw new KDBizException(ResManager.loadKDString("当前体系未开启任务受控，请在【基础设置-参数设置-任务配置】中开启后进行任务授权。",
                    "BgTaskPackageListPlugin_33", "epm-eb-formplugin"));
        }
        TreeEntryGrid entryGrid = this.getControl(TASK_LIST);
        int[] selectRows = entryGrid.getSelectRows();
        // Exactly one row, and it must be a package row; a sub-task row has an empty package id.
        if (selectRows.length != 1 || IDUtils.isEmptyLong((Long) this.getModel().getValue("task_package_id", selectRows[0]))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个任务包进行任务授权。",
                    "BgTaskPackageListPlugin_35", "epm-eb-formplugin"));
            return;
        }
        Long taskPackageId = (Long) this.getModel().getValue("task_package_id", selectRows[0]);
        DynamicObject query = QueryServiceHelper.queryOne("eb_tasklist", "creater", new QFilter("id", "=", taskPackageId).toArray());
        if (query == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务包数据不存在。",
                                                                           "BgTaskPackageListPlugin_34", "epm-eb-formplugin"));
            return;
        } else if (!UserUtils.getUserId().equals(query.getLong("creater")) && !MemberPermHelper.isModelManager(this.getModelId())) {
            this.getView().showTipNotification(ResManager.loadKDString("仅任务包的创建人和体系管理员允许对任务包进行授权。",
                            "BgTaskPackageListPlugin_37", "epm-eb-formplugin"));
            return;
        }
        // The package id passed is the one checked above.
        this.openTaskEmpowerForm(taskPackageId);
    }

    /**
     * Opens the authorisation dialog modally for the given package.
     */
    private void openTaskEmpowerForm(Long taskPackageId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_taskempower");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("taskPackageId", taskPackageId);
        // The callback id "taskempower" leads closedCallBack to show a success notice when the
        // dialog returns true.
        showParameter.setCloseCallBack(new CloseCallBack(this, "taskempower"));
        getView().showForm(showParameter);
    }

    /**
     * Returns the sub-task ids of all selected rows, in selection order. It throws when nothing is
     * selected or when any selected row is a package row. Every sub-task operation and the
     * prerequisite check rely on this.
     */
    private Long[] getSelTaskIds() {
        TreeEntryGrid entryGrid = this.getControl(TASK_LIST);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要操作的子任务。",
                    "BgTaskPackageListPlugin_4", "epm-eb-formplugin"));
        }
        Long[] taskIds = new Long[selectRows.length];
        for (int i = 0; i < taskIds.length; i++) {
            // A null task_package marks a sub-task row; any package row in the selection aborts
            // the whole operation.
            boolean isSubTask = this.getModel().getValue("task_package", selectRows[i]) == null;
            if (!isSubTask) {
                throw new KDBizException(ResManager.loadKDString("请选择要操作的子任务。",
                        "BgTaskPackageListPlugin_4", "epm-eb-formplugin"));
            }
            // The id comes from the row's sub_task reference.
            taskIds[i] = IDUtils.toLong(this.getModel().getValue("sub_task_id", selectRows[i]));
        }
        return taskIds;
    }

    /**
     * Deletes the one selected row. A sub-task is checked, then confirmed through "del_task". A
     * package is passed to deleteTaskPack, which checks and confirms through TASK_PACK_DEL. The
     * actual deletion runs in confirmCallBack.
     */
    private void executeDeleteTask() {
        TreeEntryGrid entryGrid = this.getControl(TASK_LIST);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择要删除的任务。",
                    "BgTaskPackageListPlugin_5", "epm-eb-formplugin"));
        }
        // A null task_package marks a sub-task row.
        boolean isSubTask = this.getModel().getValue("task_package", selectRows[0]) == null;
        if (isSubTask) {
            if (this.verifyBeforeDeleteSubTask()) {
                return;
            }
            // After the confirmation, confirmCallBack calls Task.delete, which reads the selection
            // again.
            this.getView().showConfirm(ResManager.loadKDString("确认删除所选子任务？",
                    "BgTaskPackageListPlugin_6", "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("del_task", this));
        } else {
            // Package deletion has its own checks and confirmation.
            deleteTaskPack();
        }
    }

    /**
     * Returns true, blocking deletion, when the package has sub-tasks and either dispatch records
     * exist for it or its sub-tasks are used in an execution order. A package without sub-tasks
     * passes. Throws when the package is null.
     */
    private boolean verifyBeforeDeleteTaskPack(DynamicObject taskPack) {
        Long modelId = this.getModelId();
        if (taskPack == null) {
            throw new KDBizException(ResManager.loadKDString("当前任务数据不存在。",
                    "BgTaskPackageListPlugin_31", "epm-eb-formplugin"));
        }
        long taskPackId = taskPack.getLong("id");
        // Only packages with sub-tasks need the dispatch and execution order checks.
        Set<Long> subTaskIds = taskDeployService.getSubTaskIds(modelId, taskPackId, false);
        if (!subTaskIds.isEmpty()) {
            // Any dispatch save record for the package blocks deletion; the tip stays for 3000 ms.
            boolean isExist = beforeDelTaskListCheck(taskPackId);
            if (isExist) {
                this.getView().showTipNotification(ResManager.loadKDString("任务删除失败。请前往任务下达页面查看，确认是否存在待下达或已下达的任务。",
                        "BgTaskPackageListPlugin_19", "epm-eb-formplugin"), 3000);
                return true;
            }
            // All sub-task ids are checked together against execution order references.
            if (BgTaskServiceHelper.checkRefTaskFlow(subTaskIds.toArray(new Long[0]))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前选择的任务已经被任务执行顺序引用，不允许删除。",
                        "BgTaskPackageListPlugin_55", "epm-eb-formplugin"));
                return true;
            }
        }
        // False lets deleteTaskPack ask for confirmation.
        return false;
    }

    /**
     * Returns true, blocking deletion, at the first failing check. The checks run in this order:
     * referenced by another task, already dispatched, used in an execution order. The selection is
     * read through getSelTaskIds.
     */
    private boolean verifyBeforeDeleteSubTask() {
        Long[] taskIds = this.getSelTaskIds();
        if (BgTaskServiceHelper.checkRefTask(taskIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的任务已被其他任务引用，不允许删除。",
                    "BgTaskPackageListPlugin_28", "epm-eb-formplugin"));
            return true;
        }
        if (BgTaskServiceHelper.checkTaskDisPatch(taskIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的任务已下达，不允许删除。",
                    "BgTaskPackageListPlugin_29", "epm-eb-formplugin"));
            return true;
        }
        if (BgTaskServiceHelper.checkRefTaskFlow(taskIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的任务已经被任务执行顺序引用，不允许删除。",
                    "BgTaskPackageListPlugin_55", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Copies the one selected row. A sub-task opens the edit page in copy mode for its package; a
     * package opens the copy dialog, whose result is handled in closedCallBack.
     */
    private void executeCopyTask() {
        TreeEntryGrid entryGrid = this.getControl(TASK_LIST);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择要复制的任务。",
                    "BgTaskPackageListPlugin_7", "epm-eb-formplugin"));
        }
        boolean isSubTask = this.getModel().getValue("task_package", selectRows[0]) == null;
        // For a sub-task row the package id comes from the sub-task's tasklist_id; 0 means the
        // data is gone.
        if (isSubTask) {
            long taskPackageId = 0L;
            long subTaskId = 0L;
            DynamicObject subTaskObject = (DynamicObject) getModel().getValue("sub_task", selectRows[0]);
            if (subTaskObject != null) {
                // Both ids stay 0 when the row has no sub_task object.
                taskPackageId = subTaskObject.getLong("tasklist_id");
                subTaskId = subTaskObject.getLong("id");
            }
            // The list is refreshed before the error, so the vanished row disappears.
            if (IDUtils.isEmptyLong(taskPackageId)) {
                this.refreshListEntry();
                this.getView().showErrorNotification(ResManager.loadKDString("当前任务数据不存在。",
                        "BgTaskPackageListPlugin_8", "epm-eb-formplugin"));
                return;
            }
            // The isCopySubTask flag tells the edit page to copy the sub-task rather than edit it.
            this.openTaskPackageEditPage(taskPackageId, subTaskId, true);
        } else {
            // Package copying goes through a modal dialog and continues in closedCallBack under
            // TASK_PACK_COPY.
            getTaskPack().copy();
        }
    }

    /**
     * Refreshes with the filter list last cached, or with no filters when none is cached.
     */
    private void refreshListEntry() {
        refreshListEntry(this.getFilter());
    }

    /**
     * Asks to delete the selected package after its checks. getSelTaskPack returns null unless
     * exactly one package row is selected.
     */
    private void deleteTaskPack() {
        DynamicObject taskPack = getSelTaskPack();
        if (taskPack == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的任务。",
                    "BgTaskPackageListPlugin_5", "epm-eb-formplugin"));
            return;
        }
        // A failed check has already shown its own tip, so nothing more is shown.
        if (this.verifyBeforeDeleteTaskPack(taskPack)) {
            return;
        }
        getView().showConfirm(ResManager.loadKDString("确认删除所选任务？",
                "BgTaskPackageListPlugin_9", "epm-eb-formplugin"),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(TASK_PACK_DEL, this));
    }

    /**
     * Continues flows started from this page. The copy dialog returns a map that drives copyTask.
     * The edit and dispatch pages trigger a refresh, and dispatch can also return a message to
     * show. The empower dialog returns true on success.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String action = e.getActionId();
        if (TASK_PACK_COPY.equals(action)) {
            if (e.getReturnData() instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                // The source package is read from the current selection at this moment, so the
                // selection must still be on the copied package.
                getTaskPack().copyTask(returnData, getSelTaskPack());
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功",
                        "BgTaskPackageListPlugin_10", "epm-eb-formplugin"));
                refreshListEntry();
            }
        } else if ("taskPackEdit".equals(action) || "taskDisPatch".equals(action)) {
            // Only the dispatch page returns a message string; both actions refresh the list.
            if ("taskDisPatch".equals(action) && e.getReturnData() instanceof String) {
                String returnData = (String) e.getReturnData();
                this.getView().showSuccessNotification(returnData);
            }
            refreshListEntry();
        } else if ("taskempower".equals(action)) {
            // Only a returned Boolean true counts as a successful authorisation.
            if (e.getReturnData() instanceof Boolean && (Boolean) e.getReturnData()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("授权成功。",
                        "BgTaskPackageListPlugin_36", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Acts only when the user confirmed. Each callback id maps to one operation: sub-task delete,
     * package delete, or a sub-task close or disable confirmed after the prerequisite warning.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Any other answer leaves the data unchanged.
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            if ("del_task".equals(callBackId)) {
                getTask().delete();
            } else if (TASK_PACK_DEL.equals(callBackId)) {
                getTaskPack().delete();
            } else if (("taskStatusChangeConfirm"+SubTaskStatusEnum.CLOSE.getValue()).equals(callBackId)) {
                this.getTask().close();
            } else if (("taskStatusChangeConfirm"+SubTaskStatusEnum.UNABLE.getValue()).equals(callBackId)) {
                this.getTask().unable();
            }
        }
    }

    /**
     * A click on a task name opens the edit page. A sub-task row opens its package with that
     * sub-task; a package row opens the package. Both throw when the row's object is missing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        String fieldName = e.getFieldName();
        if ("taskname".equals(fieldName)) {
            // An empty task_package_id marks a sub-task row.
            boolean isSubTask = IDUtils.isEmptyLong((Long) this.getModel().getValue("task_package_id", e.getRowIndex()));
            if (isSubTask) {
                DynamicObject subTaskObject = (DynamicObject) getModel().getValue("sub_task", e.getRowIndex());
                if (subTaskObject == null) {
                    throw new KDBizException(ResManager.loadKDString("当前任务数据不存在。",
                            "BgTaskPackageListPlugin_32", "epm-eb-formplugin"));
                }
                Long taskPackageId = subTaskObject.getLong("tasklist_id");
                Long subTaskId = subTaskObject.getLong("id");
                this.openTaskPackageEditPage(taskPackageId, subTaskId, false);
            } else {
                Object taskPackage = getModel().getValue("task_package", e.getRowIndex());
                if (taskPackage == null) {
                    throw new KDBizException(ResManager.loadKDString("当前任务数据不存在。",
                            "BgTaskPackageListPlugin_32", "epm-eb-formplugin"));
                }
                // The package id comes from the row's task_package reference.
                Long taskPackageId = IDUtils.toLong(this.getModel().getValue("task_package_id", e.getRowIndex()));
                this.openTaskPackageEditPage(taskPackageId, null, false);
            }
        }
    }

    /**
     * Opens the task edit page in a main tab. With a package id it edits that package, optionally
     * focused on a sub-task or in sub-task copy mode. Without one it opens in add-new mode. The
     * callback "taskPackEdit" refreshes the list on close.
     */
    private void openTaskPackageEditPage(Long taskPackageId, Long subTaskId, Boolean isCopySubTask) {
        Long modelId = this.getModelId();
        Long bizModelId = this.getBizModelId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_taskcreate");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // With a package id, the package is loaded and must exist for the following reads.
        if (IDUtils.isNotNull(taskPackageId)) {
            DynamicObject taskPackage = BusinessDataServiceHelper.loadSingle(taskPackageId, "eb_tasklist");
            // These model and business model values are overwritten further down by the list's
            // cached ids; only the year keeps the package's value.
            showParameter.setCustomParam("model", taskPackage.getString("model.id"));
            showParameter.setCustomParam("busmodel", taskPackage.getString("bizmodel.id"));
            showParameter.setCustomParam("year", taskPackage.getString("year.id"));
            showParameter.setCustomParam("taskPackageId", taskPackageId);
            // A sub-task id is passed only after checking that the sub-task still exists.
            if (IDUtils.isNotNull(subTaskId)) {
                if (!taskDeployService.existCurSubTask(subTaskId)) {
                    throw new KDBizException(ResManager.loadKDString("当前子任务数据不存在。",
                            "BgTaskPackageListPlugin_11", "epm-eb-formplugin"));
                }
                showParameter.setCustomParam("subTaskId", subTaskId);
            }
            if (isCopySubTask) {
                showParameter.setCustomParam("isCopySubTask", "1");
            }
            // The page id combines this page's id and the package id, so each package has its own
            // fixed page id.
            showParameter.setPageId(getView().getPageId() + taskPackageId);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(ResManager.loadKDString("任务编辑",
                    "BgTaskPackageListPlugin_12", "epm-eb-formplugin"));
        } else {
            // Without a package id, the page opens for a new package with no year parameter.
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("任务新增",
                    "BgTaskPackageListPlugin_13", "epm-eb-formplugin"));
        }
        // Set last, so the edit page always receives the model and business model selected in this
        // list.
        showParameter.setCustomParam("model", modelId.toString());
        showParameter.setCustomParam("busmodel", bizModelId.toString());
        showParameter.setCloseCallBack(new CloseCallBack(this, "taskPackEdit"));
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Reads the model id cached by setModelFilterComboItem; an empty cache gives 0, which
     * checkModel and getSelModel treat as no model.
     */
    @Override
    public Long getModelId() {
        String strModelId = getPageCache().get("model");
        if (StringUtils.isNotEmpty(strModelId)) {
            return Long.valueOf(strModelId);
        }
        return 0L;
    }

    /**
     * Reads the business model id cached by setBizModelFilterComboItem; an empty cache gives 0.
     */
    private Long getBizModelId() {
        String strBusModelId = getPageCache().get("busmodel");
        if (StringUtils.isNotEmpty(strBusModelId)) {
            return Long.valueOf(strBusModelId);
        }
        return 0L;
    }

    /**
     * Deserializes the cached list of year id strings and converts it to Longs; with no cache the
     * result is an empty list.
     */
    private List<Long> getPeriodIds() {
        List<String> list = new ArrayList<>(10);
        String strPeriodId = getPageCache().get("period");
        if (StringUtils.isNotEmpty(strPeriodId)) {
            list = (List<String>) SerializationUtils.deSerializeFromBase64(strPeriodId);
        }
        return IDUtils.toLongs(list);
    }

    /**
     * Loads the cached model with id, shownumber and name, and throws when no model matches,
     * including id 0.
     */
    public DynamicObject getSelModel() {
        Long modelId = this.getModelId();
        DynamicObject object = QueryServiceHelper.queryOne("epm_model", "id,shownumber,name", new QFilter("id", "=", modelId).toArray());
        if (object == null) {
            throw new KDBizException(ResManager.loadKDString("请选择体系",
                    "BgTaskPackageListPlugin_1", "epm-eb-formplugin"));
        }
        return object;
    }

    /**
     * Loads the cached business model with id, number and name, and throws when none matches,
     * including id 0.
     */
    public DynamicObject getSelBizModel() {
        Long bizModelId = this.getBizModelId();
        DynamicObject object = QueryServiceHelper.queryOne("eb_businessmodel", "id,number,name", new QFilter("id", "=", bizModelId).toArray());
        if (object == null) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。",
                    "BgTaskPackageListPlugin_2", "epm-eb-formplugin"));
        }
        return object;
    }

    /**
     * Search handling goes through the listeners registered on the filter container in initialize;
     * this callback does nothing.
     */
    @Override
    public void click(SearchClickEvent searchClickEvent) {
    }

    /**
     * Returns the cache context of the currently cached model, creating it when needed.
     */
    @Override
    public IModelCacheHelper getIModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    /**
     * Opens the approval type list for the current model in a main tab, or switches to it if it is
     * already open for this page.
     */
    private void openApprovalList() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approvaltypelist_new");
        // The page id is the form id, "_" and this page's id, so it is fixed per list page and can
        // be found again below.
        formShowParameter.setPageId(org.apache.commons.lang3.StringUtils.join(new String[]{formShowParameter.getFormId(), "_", this.getView().getPageId()}));
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }

        // When a view with that page id exists, it is activated and its actions are sent to the
        // client instead of opening a second tab.
        IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Returns null unless exactly one row is selected and it is a package row. Otherwise it builds
     * a new eb_tasklist object from the service data. The object carries the id, names and
     * reference fields that copy and delete need, with nested objects holding id, name and number.
     */
    private DynamicObject getSelTaskPack() {
        EntryGrid entryGrid = this.getControl(TASK_LIST);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length != 1) {
            return null;
        }
        // A sub-task row yields null, so callers treat it like no selection.
        boolean isSubTask = this.getModel().getValue("task_package", selectRows[0]) == null;
        if (isSubTask) {
            return null;
        }
        Long id = IDUtils.toLong(this.getModel().getValue("task_package_id", selectRows[0]));
        DynamicObject data = taskDeployService.getTaskPackageData(this.getModelId(), id);
        // The object is built in memory from the queried values rather than loaded as a full
        // record.
        DynamicObject taskPack = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_tasklist"));
        taskPack.set("id", data.getLong("id"));
        taskPack.set("name", data.getLocaleString("name"));
        taskPack.set("number", data.getString("number"));
        taskPack.set("description", data.getLocaleString("description"));
        taskPack.set("catalog", data.getLocaleString("catalog"));

        // Year, data type and version become objects of their dimension member entities, carrying
        // only id, name and number.
        DynamicObject year = new DynamicObject(MetadataServiceHelper.getDataEntityType(SysDimensionEnum.Year.getMemberTreemodel()));
        year.set("id", data.getLong("year.id"));
        year.set("name", data.getString("year.name"));
        year.set("number", data.getString("year.number"));
        taskPack.set("year", year);

        DynamicObject datatype = new DynamicObject(MetadataServiceHelper.getDataEntityType(SysDimensionEnum.DataType.getMemberTreemodel()));
        datatype.set("id", data.getLong("datatype.id"));
        datatype.set("name", data.getString("datatype.name"));
        datatype.set("number", data.getString("datatype.number"));
        taskPack.set("datatype", datatype);

        DynamicObject version = new DynamicObject(MetadataServiceHelper.getDataEntityType(SysDimensionEnum.Version.getMemberTreemodel()));
        version.set("id", data.getLong("version.id"));
        version.set("name", data.getString("version.name"));
        version.set("number", data.getString("version.number"));
        taskPack.set("version", version);

        // The organisation view is set only when the package has one.
        if (IDUtils.isNotEmptyLong(data.getLong("orgview.id"))) {
            DynamicObject orgView = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_dimensionview"));
            orgView.set("id", data.getLong("orgview.id"));
            orgView.set("name", data.getString("orgview.name"));
            orgView.set("number", data.getString("orgview.number"));
            taskPack.set("orgview", orgView);
        }
        // The group object carries code instead of number.
        DynamicObject group = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_tasklistgroup"));
        group.set("id", data.getLong("group.id"));
        group.set("name", data.getString("group.name"));
        group.set("code", data.getString("group.code"));
        taskPack.set("group", group);
        taskPack.set("taskprocessshow", data.get("taskprocessshow"));

        return taskPack;
    }

    /**
     * Creates the sub-task helper on first use and reuses it afterwards.
     */
    public Task getTask() {
        if (this.task == null) {
            this.task = new Task(this);
        }
        return this.task;
    }

    /**
     * Creates the package helper on first use, handing it this plugin as the close-callback owner.
     */
    public TaskPack getTaskPack() {
        if (this.taskPack ==  null) {
            this.taskPack = new TaskPack(this);
        }
        return this.taskPack;
    }

    /**
     * Fields loaded from source sub-tasks when the copy dialog asks to keep task status; unlike
     * the other list used in copyTask, it includes isclosed.
     */
    private String getFields() {
        return "id, number, name, description, relytasks, entryentity.templateid, entryentity.seq, entryentity.templatetype, begintime, time, deadline, taskseq, creater, createdate, modifier, modifydate, org, tasklist, model, approvaltype, tasktemplate, isclosed, monitorop, pretaskstatus, pretasklogic";
    }

    /**
     * Fields of dispatch save records loaded and cloned by copyTaskOrg.
     */
    private String getFieldAndOrg() {
        return "id, task, taskid ,distorg, rangevalue, creater, createdate, modifier,modifydate,executors,entryentity.supervisor,taskstatus,orgview,sourcetype";
    }

    /**
     * 删除任务包检测编辑状态任务下达数据是否存在
     */
    private  boolean beforeDelTaskListCheck(Long taskPackId) {
        // True when any dispatch save record points to the package, which blocks package deletion.
        return QueryServiceHelper.exists("eb_taskdispatchsave", new QFilter[]{new QFilter("task", "=", taskPackId)});
    }

    /**
     * Changes status of, or deletes, the selected sub-tasks. Each operation reads the selection
     * again through getSelTaskIds, so it throws when a package row is selected. It then writes an
     * operation log, shows a notice and refreshes the list.
     */
    class Task {

        /**
         * The plugin argument is not stored; the operations use the enclosing plugin directly.
         */
        public Task(IFormPlugin plugin) {

        }

        public BaseShowParameter getDefault() {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("eb_task");
            return parameter;
        }

        /**
         * Sets the selected sub-tasks to closed; called directly from itemClick or after
         * confirmation.
         */
        public void close() {
            Long[] taskIds = getSelTaskIds();
            BgTaskServiceHelper.setTaskClosed(taskIds, SubTaskStatusEnum.CLOSE);
            writeLog("close",
                    new MultiLangEnumBridge("关闭",
                            "BgTaskPackageListPlugin_46", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("任务关闭成功",
                            "BgTaskPackageListPlugin_47", "epm-eb-formplugin"));
            getView().showSuccessNotification(ResManager.loadKDString("任务关闭成功",
                    "BgTaskPackageListPlugin_47", "epm-eb-formplugin"));

            refreshListEntry();
        }

        /**
         * Sets the selected sub-tasks back to enabled; no prerequisite check runs before it.
         */
        public void cancelClose() {
            Long[] taskIds = getSelTaskIds();
            BgTaskServiceHelper.setTaskClosed(taskIds, SubTaskStatusEnum.ENABLE);
            writeLog("enable",
                    new MultiLangEnumBridge("启用",
                            "BgTaskPackageListPlugin_39", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("任务启用成功",
                            "BgTaskPackageListPlugin_27", "epm-eb-formplugin"));
            getView().showSuccessNotification(ResManager.loadKDString("任务启用成功",
                    "BgTaskPackageListPlugin_27", "epm-eb-formplugin"));
            refreshListEntry();
        }

        /**
         * Sets the selected sub-tasks to unavailable; called directly or after the prerequisite
         * confirmation.
         */
        public void unable() {
            Long[] taskIds = getSelTaskIds();
            BgTaskServiceHelper.setTaskClosed(taskIds, SubTaskStatusEnum.UNABLE);
            writeLog("disable",
                    new MultiLangEnumBridge("禁用",
                            "BgTaskPackageListPlugin_40", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("任务禁用成功",
                            "BgTaskPackageListPlugin_26", "epm-eb-formplugin"));
            getView().showSuccessNotification(ResManager.loadKDString("任务禁用成功",
                    "BgTaskPackageListPlugin_26", "epm-eb-formplugin"));
            refreshListEntry();
        }

        /**
         * Deletes the selected sub-tasks through the service, which reports success as a boolean.
         */
        public void delete() {
            Long[] taskIds = getSelTaskIds();
            boolean re = BgTaskServiceHelper.delete(taskIds);
            // Only a successful delete refreshes the list; a failure logs and shows a tip and
            // leaves the grid as it is.
            if (re) {
                writeLog("delete", new MultiLangEnumBridge("删除",
                                "BgTaskPackageListPlugin_22", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("删除成功",
                                "BgTaskPackageListPlugin_20", "epm-eb-formplugin"));
                getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                        "BgTaskPackageListPlugin_20", "epm-eb-formplugin"));
                refreshListEntry();
            } else {
                writeLog("delete", new MultiLangEnumBridge("删除",
                                "BgTaskPackageListPlugin_22", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("删除失败",
                                "BgTaskPackageListPlugin_21", "epm-eb-formplugin"));
                getView().showTipNotification(ResManager.loadKDString("删除失败",
                        "BgTaskPackageListPlugin_21", "epm-eb-formplugin"));
            }
        }

    }

    /**
     * Package operations: copying through a dialog, deleting, and opening the dispatch page. The
     * copy itself runs in copyTask when the dialog returns.
     */
    class TaskPack {

        /**
         * Owner of the close callbacks, so copy and dispatch dialogs report back to the enclosing
         * plugin's closedCallBack.
         */
        private IFormPlugin plugin = null;

        public TaskPack(IFormPlugin plugin) {
            this.plugin = plugin;
        }

        public BaseShowParameter getDefault() {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("eb_tasklist");
            return parameter;
        }

        /**
         * Opens the copy dialog for the selected package. getSelModel and getSelBizModel throw
         * when the cached ids match nothing, and they run before the package check. Without a
         * selected package the method returns silently.
         */
        public void copy() {
            DynamicObject model = getSelModel();
            DynamicObject taskPack = getSelTaskPack();
            DynamicObject bizModel = getSelBizModel();
            // getSelTaskPack gives null unless exactly one package row is selected.
            if (taskPack == null) {
                return;
            }
            Map<String, Object> params = new HashMap<>(16);
            params.put("MODEL", model);
            params.put("TASKPACK", taskPack);
            // The localized texts of catalog, name and description are passed as plain values for
            // the dialog to prefill.
            params.put("TASKPACK_CATALOG", taskPack.getLocaleString("catalog").getLocaleValue());
            params.put("TASKPACK_ID", taskPack.getLong("id"));
            params.put("TASKPACK_NAME", taskPack.getLocaleString("name").getLocaleValue());
            params.put("TASKPACK_DESC", taskPack.getLocaleString("description").getLocaleValue());
            params.put("bizmodel", bizModel);
            params.put("isCopy", "1");
            BaseShowParameter parameter = getDefault();
            parameter.setCustomParams(params);
            parameter.setCaption(ResManager.loadKDString("任务列表复制",
                    "BgTaskPackageListPlugin_15", "epm-eb-formplugin"));
            // The dialog opens in add-new state with isCopy "1", so it creates the new package.
            parameter.setBillStatus(BillOperationStatus.ADDNEW);
            // 模态窗口
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The TASK_PACK_COPY callback leads closedCallBack to call copyTask with the returned
            // map.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, TASK_PACK_COPY);
            parameter.setCloseCallBack(closeCallBack);
            getView().showForm(parameter);

        }

        /**
         * Copies every sub-task of the source package into the new package returned by the copy
         * dialog. Ids are new, the current user is creator and modifier, and begin time and
         * deadline are recomputed. Dependencies are repointed to the copies. On request, dispatch
         * range records are copied too. Any failure deletes the new package, logs the failure and
         * rethrows.
         */
        public void copyTask(Map<String, Object> destTaskPack, DynamicObject srcTaskPack) {

            // Returns without action when either the dialog data or the source package is missing.
            if (destTaskPack == null || srcTaskPack == null) {
                return;
            }
            long taskPackId = srcTaskPack.getLong("id");
            // Both flags default to false when the dialog returns anything other than a Boolean.
            Boolean taskstate = false;
            Boolean orgscope = false;
            if (destTaskPack.get(TASKSTATE) instanceof Boolean) {
                taskstate = (Boolean) destTaskPack.get(TASKSTATE);
            }

            if (destTaskPack.get(ORGSCOPE) instanceof Boolean) {
                orgscope = (Boolean) destTaskPack.get(ORGSCOPE);
            }

            // The new package must come back under "data"; otherwise nothing is copied.
            Object dataEntity = destTaskPack.get("data");
            if (dataEntity instanceof DynamicObject) {
                DynamicObject _destTaskPack = (DynamicObject) dataEntity;
                long _destTaskPackId = _destTaskPack.getLong("id");
                List<Long> ids = new ArrayList<>(16);
                QFBuilder builder = new QFBuilder();
                builder.add(new QFilter("tasklist.id", "=", taskPackId));
                // The try-with-resources block closes the DataSet even when reading ids fails.
                try (DataSet ds = QueryServiceHelper.queryDataSet("taskCopy", "eb_task", "id", builder.toArrays(), null)) {
                    if (ds != null) {
                        Row row = null;
                        while (ds.hasNext()) {
                            row = ds.next();
                            ids.add(row.getLong("id"));
                        }
                    }
                }

                // A source package without sub-tasks copies nothing here.
                if (!ids.isEmpty()) {

                    builder.clear();
                    builder.add(new QFilter("id", "in", ids));
                    DynamicObject[] tasks = null;
                    // 复制状态
                    if (taskstate) {
                        // The status-keeping list includes isclosed, so copied sub-tasks keep
                        // their closed state.
                        tasks = BusinessDataServiceHelper.load("eb_task", getFields(), builder.toArrays());
                    } else {
                        // The default list leaves out isclosed, so copies do not take over the
                        // closed state.
                        tasks = BusinessDataServiceHelper.load("eb_task",
                                "id, number, name, description, relytasks, entryentity.templateid, entryentity.seq, entryentity.templatetype, begintime, time, deadline, taskseq, creater, createdate, modifier, modifydate, org, tasklist, model, approvaltype, tasktemplate,, monitorop, pretaskstatus, pretasklogic",
                                builder.toArrays());
                    }
                    if (tasks != null && tasks.length > 0) {

                        // One user id and one timestamp are used for all copies.
                        Long userId = getUserId();
                        Date time = new Date();
                        // The begin time is today with the time cleared, for example today at
                        // 00:00.
                        CalendarHelper helper = new CalendarHelper(time);
                        helper.processClearTime();
                        Date date = helper.getTime();

                        // Maps each source sub-task id to its copy, so dependencies can be
                        // repointed once all copies exist.
                        Map<Long, DynamicObject> taskIdMap = new HashMap<>(16);

                        try {
                            // 复制任务
                            DynamicObjectCollection _tasks = new DynamicObjectCollection();
                            DynamicObjectCollection _taskDispatchs = new DynamicObjectCollection();
                            for (DynamicObject task : tasks) {
                                // The new id is generated first, because copyTaskOrg needs it as
                                // the target sub-task id.
                                long subTaskId = DBServiceHelper.genGlobalLongId();
                                // A deep clone of the loaded fields, including collections such as
                                // relytasks and entryentity.
                                DynamicObject _task = (DynamicObject) OrmUtils.clone(task, true, true);
                                _task.set("id", subTaskId);
                                _task.set("creater", userId);
                                _task.set("creater_id", userId);
                                _task.set("createdate", time);
                                _task.set("modifier", userId);
                                _task.set("modifier_id", userId);
                                _task.set("modifydate", time);
                                _task.set("tasklist", dataEntity);
                                // The begin time is reset to today.
                                _task.set("begintime", date);
                                // The deadline is computed from today over the source task's time
                                // value through WorkdayUtils.
                                _task.set("deadline", WorkdayUtils.calcDeadByWork(null, date, task.getInt("time")));
                                _task.set("model", _destTaskPack.getDynamicObject("model"));
                                taskIdMap.put(task.getLong("id"), _task);
                                _tasks.add(_task);

                                // 同时复制任务下达
                                if (orgscope) {
                                    // Dispatch records of each source sub-task are copied to point
                                    // at the new package and the new sub-task.
                                    List<DynamicObject> taskDisPatchSave = copyTaskOrg(taskPackId, task.getLong("id"), _destTaskPackId, subTaskId, userId);
                                    _taskDispatchs.addAll(taskDisPatchSave);
                                }
                            }
                            if (orgscope) {
                                // The package's own dispatch records use the package id as both
                                // task and taskid, and are copied the same way.
                                List<DynamicObject> taskPackDisPatchSave = copyTaskOrg(taskPackId, taskPackId, _destTaskPackId, _destTaskPackId, userId);
                                _taskDispatchs.addAll(taskPackDisPatchSave);
                            }

                            // Repoints each dependency to the copy of its target; a target outside
                            // the source package has no entry in taskIdMap and becomes null.
                            for (DynamicObject _task : _tasks) {
                                DynamicObjectCollection relys = _task.getDynamicObjectCollection("relytasks");
                                for (DynamicObject rely : relys) {
                                    rely.set("fbasedataid", taskIdMap.get(rely.getDynamicObject("fbasedataid").getLong("id")));
                                }
                            }

                            // The copies have the same count as the loaded tasks, so they are
                            // written into the tasks array itself and replace the originals.
                            _tasks.toArray(tasks);
                            // The task map and reference map are built from the copies, so time
                            // updates follow the copied dependencies.
                            Map<Long, DynamicObject> taskMap = BgTaskServiceHelper.getTaskMap(tasks);
                            Map<Long, Set<Long>> refMap = BgTaskServiceHelper.getRefMap(tasks);
                            // The collection is emptied and passed to updateTaskTime as its
                            // working collection.
                            _tasks.clear();
                            for (DynamicObject task : tasks) {
                                BgTaskServiceHelper.updateTaskTime(task, refMap, taskMap, _tasks);
                            }
                            // Tasks are saved before the dispatch records that refer to them.
                            SaveServiceHelper.save(tasks);
                            if (_taskDispatchs.size() > 0) {
                                SaveServiceHelper.save(_taskDispatchs.toArray(new DynamicObject[0]));
                            }

                            writeLog("copy", new MultiLangEnumBridge("复制",
                                            "BgTaskPackageListPlugin_16", "epm-eb-formplugin"),
                                    new MultiLangEnumBridge("复制任务成功",
                                            "BgTaskPackageListPlugin_17", "epm-eb-formplugin"));
                        } catch (Throwable ex) {
                            // On any failure the new package is deleted, the failure is logged,
                            // and the error is rethrown with the original message.
                            delete(((DynamicObject) dataEntity).getLong("id"));
                            writeLog("copy", new MultiLangEnumBridge("复制",
                                            "BgTaskPackageListPlugin_16", "epm-eb-formplugin"),
                                    new MultiLangEnumBridge("复制任务失败",
                                            "BgTaskPackageListPlugin_18", "epm-eb-formplugin"));
                            throw new KDBizException(ex.getMessage());
                        }
                    }
                }
            }
        }

        /**
         * 拷贝下达数据的范围
         */
        private List<DynamicObject> copyTaskOrg(Long srcTaskPackId, Long srcSubTaskId, Long _destTaskPackId, Long _destSubTaskId, Long userId) {
            // Loads the dispatch save records of one source task. The task field is the package
            // and taskid is the sub-task; for the package itself both hold the package id.
            QFBuilder builder = new QFBuilder("task", "=", srcTaskPackId);
            builder.add("taskid", "=", srcSubTaskId);
            DynamicObject[] objects = BusinessDataServiceHelper.load("eb_taskdispatchsave", getFieldAndOrg(), builder.toArrays());
            List<DynamicObject> copyTask = new ArrayList<>(16);
            for (DynamicObject task : objects) {
                // Each clone gets a new id and is repointed to the target package and task; the
                // other fields keep their source values, including the creator.
                DynamicObject taskCopy = (DynamicObject) OrmUtils.clone(task, true, true);
                taskCopy.set("id", DBServiceHelper.genGlobalLongId());
                // The _id properties set the reference ids directly, without loading the
                // referenced objects.
                taskCopy.set("task_id", _destTaskPackId);
                taskCopy.set("taskid_id", _destSubTaskId);
                // Copied dispatch records start with task status "0".
                taskCopy.set("taskstatus", "0");
                taskCopy.set("modifier", userId);
                taskCopy.set("modifier_id", userId);
                taskCopy.set("modifydate", new Date());
                copyTask.add(taskCopy);
            }
            return copyTask;
        }

        /**
         * Deletes the selected package after the user confirmed. The selection is read again at
         * this point and must still be one package row. The list is refreshed only when deletion
         * succeeds.
         */
        public void delete() {
            DynamicObject taskPack = getSelTaskPack();
            if (taskPack == null) {
                throw new KDBizException(ResManager.loadKDString("当前任务数据不存在。",
                        "BgTaskPackageListPlugin_31", "epm-eb-formplugin"));
            }
            Long taskPackId = taskPack.getLong("id");
            if (delete(taskPackId)) {
                getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                        "BgTaskPackageListPlugin_20", "epm-eb-formplugin"));
                refreshListEntry();
            } else {
                getView().showTipNotification(ResManager.loadKDString("删除失败",
                        "BgTaskPackageListPlugin_21", "epm-eb-formplugin"));
            }
        }

        /**
         * Deletes a package by id through the service and returns its result; a null or 0 id
         * returns false without calling the service. Also used by copyTask to remove a half-copied
         * package.
         */
        public boolean delete(Long taskPackId) {
            boolean re = false;
            // The log entry below is written whenever the service was called.
            if (taskPackId != null && taskPackId != 0) {
                // 删除任务
                re = BgTaskPackServiceHelper.delete(taskPackId);
                writeLog("delete", new MultiLangEnumBridge("删除",
                                "BgTaskPackageListPlugin_22", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("删除成功",
                                "BgTaskPackageListPlugin_20", "epm-eb-formplugin"));
            }
            return re;
        }

        /**
         * Opens the dispatch page for the package of the selected row, which may be a package row
         * or a sub-task row. It first requires exactly one row, a resolvable model and business
         * model, at least one sub-task, and sub-tasks whose monitored fields are complete.
         */
        public void distPatch() {
            TreeEntryGrid entryGrid = getControl(TASK_LIST);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length != 1) {
                getView().showErrorNotification(ResManager.loadKDString("请选中一条任务进行下达。",
                        "BgTaskPackageListPlugin_23", "epm-eb-formplugin"));
                return;
            }
            // Exactly one of sub_task and task_package is set on a row, depending on whether it is
            // a sub-task or a package row.
            DynamicObject subTask = (DynamicObject) getModel().getValue("sub_task", selectRows[0]);
            DynamicObject taskPack = (DynamicObject) getModel().getValue("task_package", selectRows[0]);
            // For a sub-task row, the package is looked up through the sub-task's tasklist_id.
            if (taskPack == null && subTask != null) {
                taskPack = taskDeployService.getTaskPackageData(getModelId(), subTask.getLong("tasklist_id"));
            }
            // The model and business model are checked before the package, so a missing model is
            // reported first.
            DynamicObject model = getSelModel();
            DynamicObject bizModel = getSelBizModel();
            if (taskPack == null) {
                throw new KDBizException(ResManager.loadKDString("当前任务数据不存在。",
                                                                 "BgTaskPackageListPlugin_31", "epm-eb-formplugin"));
            }
            Long taskPackId = taskPack.getLong("id");

            // A package without sub-tasks has nothing to dispatch, so a tip is shown instead.
            if (!taskDeployService.existSubTask(getModelId(), taskPackId)) {
                getView().showTipNotification(ResManager.loadKDString("请添加子任务后再进行下达。",
                        "BgTaskPackageListPlugin_24", "epm-eb-formplugin"));
                return;
            }

            //校验子任务
            Set<String> taskNames = taskDeployService.checkSubTaskMonitorComplete(getModelId(), taskPackId);
            // Names of sub-tasks with incomplete monitored fields are joined with "、" into one
            // tip, and dispatch stops.
            if (CollectionUtils.isNotEmpty(taskNames)) {
                getView().showTipNotification(ResManager.loadResFormat("当前任务包子任务“%1”受控操作相关字段未填写完整，请填写完整后再下达。",
                                "BgTaskPackageListPlugin_38", "epm-eb-formplugin",
                                StringUtils.join(taskNames.toArray(), "、")));
                return;
            }

            Map<String, Object> params = new HashMap<>(16);
            params.put("KEY_MODEL_ID", model.getString("id"));
            params.put("TASKPACK", taskPackId);
            params.put("TASKPACK_DESC", taskPack.getString("description"));
            params.put("parent.pageid", getView().getPageId());
            params.put("bizmodel", bizModel.getString("id"));
            params.put("year", taskPack.getString("year.id"));
            // The dispatch page receives the sub-task id only when a sub-task row was selected.
            if (subTask != null) {
                params.put("subTaskId", subTask.getLong("id"));
            }

            FormShowParameter parameter = new FormShowParameter();
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                parameter.setParentPageId(getView().getParentView().getPageId());
            }

            parameter.setFormId("eb_taskdispatch");
            // The page id combines form id, this page's id and the package id, so each package has
            // its own fixed dispatch page id per list page.
            parameter.setPageId(parameter.getFormId() + "_" + getView().getPageId() + taskPackId);
            parameter.setCustomParams(params);
            parameter.setCaption(ResManager.loadKDString("任务下达",
                    "BgTaskPackageListPlugin_25", "epm-eb-formplugin"));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The callback id "taskDisPatch" makes closedCallBack show any returned message and
            // refresh the list.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, "taskDisPatch");
            parameter.setCloseCallBack(closeCallBack);
            getView().showForm(parameter);

        }
    }
}
