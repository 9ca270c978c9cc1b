/*
 * Drives a budget task monitoring board with two tree grids, one by organization and one by task,
 * that show task counts per status and a completion rate for the chosen model and task packages.
 * filterContainerInit fills the model combo first and then the task package combo. Choosing the
 * default values stores the model, business model, org view and selected package ids in the page
 * cache. A filter search or refresh clears both grids, and initEntryData then builds only the
 * active tab's tree; switching tabs builds the other tree the first time it is shown. Hyperlink
 * clicks on count cells open a task detail form with a derived filter, and search with
 * previous/next steps through matches cached in the page cache.
 */
package kd.epm.eb.formplugin.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.task.process.TaskProcessUtil;
import kd.epm.eb.formplugin.task.process.pojo.TaskPackage;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcess;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcessFilterInfo;
import kd.epm.eb.formplugin.task.process.pojo.TaskStatus;
import kd.epm.eb.formplugin.task.process.pojo.TreeNodeObj;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预算任务看板插件
 */
public class BgTaskMonitoringNewPlugin extends AbstractListPlugin implements ClickListener, HyperLinkClickListener, TabSelectListener, SearchEnterListener {

    /**
     * Entry key of the organization grid; TASKTREENTRYENTITY below is the task grid's key. Each
     * tab's grid has its own loaded flag in the page cache under this key plus "_load".
     */
    private static final String ORGTREEENTRYENTITY = "orgtreeentryentity";
    private static final String TASKTREENTRYENTITY = "tasktreeentryentity";

    /**
     * Field names used to find the model and task package filter columns; getSelValOnFilter turns
     * the ".name" suffix into ".id" to read what the user selected.
     */
    private static final String MODEL_NAME = "model.name";
    private static final String TASKPACKSGE_NAME = "task.name";
    /**
     * Assigned in filterContainerInit; getFilterCol returns a new, unattached CommonFilterColumn
     * when a name is not found, so these are non-null once init has run.
     */
    private CommonFilterColumn taskPackageFilterCol;
    private CommonFilterColumn modeNameFilterCol;

    //属性列表
    private static final List<String> org_propertyList = Lists.newArrayList(
            "name", "all", "nostart", "startting", "commited",
            "incomplete", "audited",
            "overdue", "readonly", "finishrate");
    /**
     * Task grid column keys, in the same order as org_propertyList. fillEntryRowInfo addresses
     * columns by position: 0 name, 1 all, 2 to 8 the status counts, 9 the completion rate.
     * getTaskStatusByColKey strips the "1" so both lists map to the same TaskStatus names.
     */
    private static final List<String> task_propertyList = Lists.newArrayList(
            "name1", "all1", "nostart1", "startting1", "commited1",
            "incomplete1", "audited1",
            "overdue1", "readonly1", "finishrate1");
    //缓存当前成员树定位id
    private static final String CACHE_ENTITY_FOCUS_ID = "cacheEntityFocusIs";
    //缓存当前成员树搜索结果
    private static final String CACHE_ENTITY_SEARCH_RESULT = "cacheEntitySearchResult";
    //缓存当前成员树
    private static final String CACHE_ENTITY_MEMBER_NODE = "cacheEntityMemberNode";
    //缓存当前任务树定位id
    private static final String CACHE_TASK_FOCUS_ID = "cacheTaskFocusIs";
    //缓存当前任务树搜索结果
    private static final String CACHE_TASK_SEARCH_RESULT = "cacheTaskSearchResult";

    /**
     * Page cache key for the Base64-serialized root of the task tree, written by initEntryData and
     * read back by search.
     */
    private static final String CACHE_TASK_NODE = "cacheTaskNode";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The "endFirstInit" page cache flag makes the org tab activation run only once per page,
        // not on every later data binding.
        if (isFirstInit()) {
            //初始化目标
            Tab tab = this.getControl("tabap");
            tab.activeTab("orgtabpage");
            endFirstInit();
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick; beforeItemClick runs the admin-mode check on them first.
        this.addItemClickListeners("toolbarap");
        //树形控件-下钻事件
        TreeEntryGrid treeEntryGrid = this.getControl(ORGTREEENTRYENTITY);
        // Count cells in both grids are hyperlinks; a click reaches hyperLinkClick and then
        // openTaskDetail with the column key and row index.
        treeEntryGrid.addHyperClickListener(this);
        treeEntryGrid = this.getControl(TASKTREENTRYENTITY);
        treeEntryGrid.addHyperClickListener(this);
        //切换tab
        Tab tab = this.getControl("tabap");
        // Tab switches go to tabSelected, which builds the newly shown tab's tree if it has not
        // been loaded yet.
        tab.addTabSelectListener(this);
        //成员搜索事件
        Search searchMember = this.getControl("searchap");
        // Pressing Enter in the search box calls search, which caches the matches that the
        // previous and next buttons then step through.
        searchMember.addEnterListener(this);

        // The previous and next buttons are handled by click, which passes their keys to
        // memberSearch.
        addClickListeners("searchbefore", "searchnext");
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // The order matters: removeModelRefSelItem first drops a stale package selection,
        // cleanAllEntry then clears both grids and their loaded flags, so initEntryData rebuilds
        // instead of returning early.
        super.filterContainerSearchClick(args);
        //清除树形数据
        removeModelRefSelItem(args);
        cleanAllEntry();
        //树形控件
        initEntryData();
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Both columns must be found before the init calls below, because setFilterContainer skips
        // a null column.
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        modeNameFilterCol = this.getFilterCol(MODEL_NAME, filterColumnList);
        taskPackageFilterCol = this.getFilterCol(TASKPACKSGE_NAME, filterColumnList);
        // The model combo is set first: its default value is written to the page cache through
        // cacheModelId, and taskPackageFilterContainerInit reads that model id to list packages.
        modelFilterContainerInit();
        taskPackageFilterContainerInit();
    }


    /**
     * 切换体系需要清空任务包选项
     *
     * @param args
     */
    private void removeModelRefSelItem(FilterContainerSearchClickArgs args) {
        // Takes the field of the filter the user just changed. When that is the model, every
        // "task.id" entry is removed from the custom filter values, so no package chosen under the
        // previous model is carried into the search.
        String fieldName = ((List) args.getCurrentCommonFilter().get("FieldName")).get(0).toString();
        if ("model.id".equals(fieldName)) {
            ((List) args.getFilterValues().get("customfilter")).removeIf(item -> ((List) ((Map) item).get("FieldName")).get(0) != null && "task.id".equals(((List) ((Map) item).get("FieldName")).get(0)));
        }
    }


    /**
     * 获取筛选面板中已选的值
     *
     * @param filterColumn
     * @return
     */
    public List<Object> getSelValOnFilter(CommonFilterColumn filterColumn) {
        // Returns an empty list when the column is null, has no control filters, its field does
        // not end in ".name", or nothing is selected under the ".id" name.
        if (filterColumn != null) {
            ControlFilters controlFilters = filterColumn.getContext().getControlFilters();
            if (controlFilters != null) {
                String colName = filterColumn.getFieldName();
                //若是我们为下拉框限定为只有id字段，则需要从其他方式取值
                if (notEmpty(colName) && colName.endsWith(".name")) {
                    // For example "model.name" becomes "model.id" and "task.name" becomes
                    // "task.id", the names under which the selection is stored.
                    colName = colName.replace(".name", ".id");
                    List<Object> filterVals = controlFilters.getFilter(colName);
                    if (CollectionUtils.isNotEmpty(filterVals)) {
                        return filterVals;
                    }
                }
            }
        }
        return new ArrayList<>(1);
    }

    /**
     * 读取当前选择的任务包信息
     *
     * @return
     */
    private Map<Long, TaskPackage> checkAndLoadSelTaskListInfo() {
        // Previously cached ids; each reads as 0 when nothing was cached yet.
        Long lastBizModelId = getBizModelId();
        Long lastOrgViewId = getOrgViewId();
        // 获取已选任务包，随后校验所选任务包是否与最新一致
        Set<Long> lastTaskPackageSet = this.getOrCacheSelTaskPackageIds(null);
        // These stay 0 when no package is selected or the packages mix models or views, so the
        // cache below is reset to 0 in those cases.
        Long bizModelId = 0L;
        Long orgViewId = 0L;
        // 获取所选任务包
        Map<Long, TaskPackage> taskPackageMap = TaskProcessUtil.getSelTaskPackage(lastTaskPackageSet);
        // 是否同一业务模型+视图
        if (!checkSameBizModelAndOrgView(taskPackageMap)) {
            // Clearing the map makes callers such as messageRemind and initEntryData act as if no
            // package were selected.
            taskPackageMap.clear();
            //提示：同一业务模型且同一组织视图下的多个任务包才能同时打开。
            this.getView().showTipNotification(ResManager.loadKDString("同一业务模型且同一组织视图下的多个任务包才能同时打开", "BgTaskMonitoringNewPlugin_7", "epm-eb-formplugin", new Object[0]));
        }
        else {
            //同一业务模型+视图
            if (taskPackageMap.size() > 0) {
                //使用找到的取代已选的，以便下次直接使用
                bizModelId = taskPackageMap.values().iterator().next().getBizModelId();
                // Any package would do here, since checkSameBizModelAndOrgView has just confirmed
                // they share the business model and view.
                orgViewId = taskPackageMap.values().iterator().next().getOrgViewId();
            }
        }
        // The cache is written only when the value differs, avoiding a page cache write on every
        // call.
        if (!lastBizModelId.equals(bizModelId)) {
            this.getOrCacheBizModelId(bizModelId);
        }
        if (!lastOrgViewId.equals(orgViewId)) {
            this.getOrCacheOrgViewId(orgViewId);
        }
        return taskPackageMap;
    }

    /**
     * 是否同一业务模型+视图
     *
     * @param taskPackageMap
     * @return
     */
    private boolean checkSameBizModelAndOrgView(Map<Long, TaskPackage> taskPackageMap) {
        // An empty map counts as consistent. The first package sets the reference ids and each
        // later one must match both. For example, packages with (bizmodel 1, view 5) and (bizmodel
        // 1, view 6) return false at the second package's view.
        if (taskPackageMap.size() > 0) {
            Long bizModelId = null;
            Long orgViewId = null;
            for (Map.Entry<Long, TaskPackage> entry : taskPackageMap.entrySet()) {
                if (null == bizModelId) {
                    bizModelId = entry.getValue().getBizModelId();
                } else if (!bizModelId.equals(entry.getValue().getBizModelId())) {
                    return false;
                }
                if (null == orgViewId) {
                    orgViewId = entry.getValue().getOrgViewId();
                } else if (!orgViewId.equals(entry.getValue().getOrgViewId())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 读取或缓存组织视图id
     *
     * @return
     */
    private Long getOrCacheOrgViewId(Long orgViewId) {
        // Called with null by getOrgViewId to read the cached value and with an id to store one; a
        // null result is turned into 0 so callers can compare and call toString without null
        // checks.
        orgViewId = (Long) this.getOrCacheObj(orgViewId, null, "OrgViewId", true, Long.class, false);
        if (orgViewId == null) {
            orgViewId = 0L;
        }
        return orgViewId;
    }

    /**
     * 读取缓存的组织视图id
     *
     * @return
     */
    private Long getOrgViewId() {
        return getOrCacheOrgViewId(null);
    }

    /**
     * 读取或缓存业务模型id
     *
     * @return
     */
    private Long getOrCacheBizModelId(Long bizModelId) {
        // Same pattern as getOrCacheOrgViewId, under the "BizModelId" key; a null result becomes
        // 0.
        bizModelId = (Long) this.getOrCacheObj(bizModelId, null, "BizModelId", true, Long.class, false);
        if (bizModelId == null) {
            bizModelId = 0L;
        }
        return bizModelId;
    }

    /**
     * 读取缓存的业务模型id
     *
     * @return
     */
    private Long getBizModelId() {
        return getOrCacheBizModelId(null);
    }

    /**
     * 读取或缓存已选任务包id（PageCache）
     *
     * @param ids
     * @return
     */
    private Set<Long> getOrCacheSelTaskPackageIds(Set<Long> ids) {
        // A null argument means read: the JSON in "SelTaskPackageIds" is parsed, or an empty set
        // is returned when nothing is cached. A non-null set is written to the cache as JSON and
        // returned unchanged.
        if (ids == null) {
            String cacheStr = this.getPageCache().get("SelTaskPackageIds");
            if (notEmpty(cacheStr)) {
                ids = SerializationUtils.fromJsonString(cacheStr, Set.class);
            } else {
                ids = new HashSet<>(16);
            }
        } else {
            this.getPageCache().put("SelTaskPackageIds", SerializationUtils.toJsonString(ids));
        }
        return ids;
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Toolbar actions: refresh reloads the active tree, message opens reminders, expand and
        // shrink act on the selected rows, and export writes the selected subtrees.
        switch (key) {
            case "refresh" :
                // Both grids are cleared so the active one is rebuilt from a fresh query now and
                // the other when its tab is next shown.
                cleanAllEntry();
                this.initEntryData();
                break;
            case "close" :
                this.getView().close();
                break;
            case "message" :
                messageRemind();
                break;
            case "expand" :
                colOrExpandTree(true);
                break;
            case "shrink" :
                colOrExpandTree(false);
                break;
            case "export" :
                exportData();
                break;
            default :
                break;
        }
    }

    /**
     * 展开&收起
     *
     * @param expand
     */
    private void colOrExpandTree(boolean expand) {
        // Works on the active tab's grid only, and only on the rows the user selected.
        String currentEntryKey = getCurrentEntryKey();
        TreeEntryGrid entryGrid = this.getControl(currentEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        // With no selection the user gets a tip and nothing is expanded or collapsed.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "BgTaskMonitoringNewPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (expand) {
            entryGrid.expand(selectRows);
        } else {
            entryGrid.collapse(selectRows);
        }
    }

    /**
     * 导出
     */
    private void exportData() {
        // Exports each selected row together with all of its descendant rows from the active grid.
        String currentEntryKey = getCurrentEntryKey();
        boolean isTaskShow = isTaskTab();
        EntryGrid entryGrid = this.getControl(currentEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        // Exporting needs at least one selected row; otherwise a tip is shown.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的行。", "BgTaskMonitoringNewPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }
        IDataModel dataModel = this.getModel();
        //基准体树行记录
        List<DynamicObject> refRows = new LinkedList<>();
        //将被引用的父节点记录下，以便查找子节点
        Set<Long> parentIds = new HashSet<>(16);
        //加快列表访问速度
        int allCount = dataModel.getEntryRowCount(currentEntryKey);
        // nextIndex skips rows already taken in as descendants of an earlier selected row. For
        // example, if rows 2 and 3 are selected and row 3 is a child of row 2, row 2 collects row
        // 3 and returns 4, so index 3 is skipped and not exported twice.
        int nextIndex = -1;
        List<String> name = new ArrayList<>(selectRows.length);
        for (int index : selectRows) {
            if (index >= nextIndex) {
                DynamicObject row = dataModel.getEntryRowEntity(currentEntryKey, index);
                if (null == row) {
                    continue;
                }
                refRows.add(row);
                //被选中的父节点
                parentIds.add(row.getLong("id"));
                //有效的下个行索引
                nextIndex = selChildRow(parentIds, currentEntryKey, refRows, index + 1, allCount, dataModel);
                // The display name column is "name" in the org grid and "name1" in the task grid;
                // the names go only into the log text.
                name.add(row.getString(currentEntryKey.equals(ORGTREEENTRYENTITY) ? "name" : "name1"));
            }
        }

        //日志
        MultiLangEnumBridge opName = new MultiLangEnumBridge("任务完成进度引出", "BgTaskMonitoringNewPlugin_11", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("引出数据：%1$s", "BgTaskMonitoringNewPlugin_12", "epm-eb-formplugin");
        // The operation log lists the selected rows' names joined by commas before the export
        // runs.
        writeLog("export", opName, opDesc, new String[]{String.join(",", name)});

        //导出
        ImportAndExportUtil.exportEntryData(getView().getFormShowParameter().getFormName(), currentEntryKey, refRows, this.getView(), Sets.newHashSet("subtaskstatus"), null);
    }

    /**
     * 执行选择子节点
     *
     * @param parentIds      父节点过滤
     * @param entryEntityKey 入口标识
     * @param refRows        引用行
     * @param beginIndex     子节点扫描开始索引
     * @param maxIndex       总行数
     * @param dataModel      数据模型
     * @return 返回有效的扫描记录索引
     */
    private int selChildRow(Set<Long> parentIds, String entryEntityKey, List<DynamicObject> refRows, int beginIndex, int maxIndex, IDataModel dataModel) {
        // Relies on rows being stored depth-first, parent then its whole subtree, as
        // insertDataToEntry writes them. A subtree is then one contiguous block, and the scan
        // stops at the first row whose pid is not among the collected ids.
        while (beginIndex < maxIndex) {
            DynamicObject row = dataModel.getEntryRowEntity(entryEntityKey, beginIndex);
            if (null == row) {
                continue;
            }
            if (!parentIds.contains(row.getLong("pid"))) {
                //终止条件：已遍历完子节点数据
                break;
            }
            // Adding the child's id lets that child's own children pass the pid test on later
            // rows, so whole subtrees are collected.
            parentIds.add(row.getLong("id"));
            refRows.add(row);
            //指针向前，以便遍历子节点
            beginIndex++;
        }
        // The first row index outside the subtree, or the row count when the subtree runs to the
        // end.
        return beginIndex;
    }

    private String getCurrentEntryKey() {

        return isTaskTab() ? TASKTREENTRYENTITY : ORGTREEENTRYENTITY;
    }

    private boolean isTaskTab() {
        Tab tab = this.getControl("tabap");
        // The task tab is the one whose key is "tasktabpage"; any other current tab counts as the
        // organization tab.
        return "tasktabpage".equals(tab.getCurrentTab());
    }

    /**
     * 消息提醒
     */
    private void messageRemind() {
        //读取任务包，随后检查该任务包是否与上次所选一致
        Map<Long, TaskPackage> taskPackageMap = this.checkAndLoadSelTaskListInfo();
        // When no package is selected, or a mix was rejected with a tip, no form is opened.
        if (taskPackageMap.size() > 0) {
            // An active grid with no rows means there is nothing to remind about, so a business
            // exception is raised.
            if (this.getModel().getEntryRowCount(this.getCurrentEntryKey()) == 0) {
                throw new KDBizException(ResManager.loadKDString("体系或状态无可提醒的任务。", "BgTaskMonitoringNewPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_supervisionredmind");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setShowTitle(true);
            // The selected packages go to the reminder form as a Base64 serialization, and the
            // model, business model and view ids as strings.
            formShowParameter.setCustomParam("taskPackageMap", SerializationUtils.serializeToBase64(taskPackageMap));
            formShowParameter.setCustomParam("modelId", getModelId().toString());
            formShowParameter.setCustomParam("bizModelId", getBizModelId().toString());
            formShowParameter.setCustomParam("orgViewId", getOrgViewId().toString());
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 将体系或任务数据转换为体系控制的Model类
     *
     * @param row                     行数据列表
     * @param needBuildBizModel       是否需要构建业务模型
     * @param bizModelMap             输出参数：业务模型对应的任务包
     * @param buildTaskPackageSeq     是否需要构建任务包序号
     * @return
     */
    private List<BgTaskMonitorNewNodeModel> changeTaskPackageMon(DataSet row, boolean needBuildBizModel, Map<Long, Set<Long>> bizModelMap,  boolean buildTaskPackageSeq) {
        //controller需要的是先封装为一个个的model
        List<BgTaskMonitorNewNodeModel> taskPackageList = new ArrayList<>(16);
        Iterator<Row> rows = row.iterator();
        while (rows.hasNext()) {
            // A model object is created for each row but added only when the row has a non-empty
            // name.
            BgTaskMonitorNewNodeModel bg = new BgTaskMonitorNewNodeModel();
            Row memberRow = rows.next();
            if (StringUtils.isNotEmpty(memberRow.getString("name"))) {
                bg.setId(memberRow.get("id").toString());
                bg.setName(memberRow.getString("name"));
                bg.setNumber(memberRow.getString("number"));
                //需要构建业务模型
                if (needBuildBizModel) {
                    // bizModelMap is an output: each business model id maps to the ids of its task
                    // packages, for the permission check in taskPackageFilterContainerInit.
                    Set<Long> taskListSet = bizModelMap.computeIfAbsent(memberRow.getLong("bizmodel"), v -> new HashSet<>(16));
                    taskListSet.add(memberRow.getLong("id"));
                }
                //构建任务包序号
                if (buildTaskPackageSeq) {
                    // tpseq is read only when requested; the task package combo is later sorted on
                    // it.
                    bg.setTaskpackageseq(memberRow.getInteger("tpseq"));
                }

                taskPackageList.add(bg);
            }
        }
        return taskPackageList;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        //管控模式权限提示
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
            return;
        }
        int rowIndex = e.getRowIndex();
        String fieldName = e.getFieldName();
        this.openTaskDetail(fieldName, rowIndex);
    }

    /**
     * 设置初始任务包列表（注意：初始态只有体系有效）
     */
    private void taskPackageFilterContainerInit() {
        // 已选任务包集合
        String currentTaskList = this.getPageCache().get("currentTaskList");
        // A LinkedHashSet keeps the order of the cached selection, which the cached branch below
        // uses to order the combo.
        Set<Long> taskListIdSet = new LinkedHashSet<>(16);
        if (StringUtils.isNotEmpty(currentTaskList)) {
            taskListIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(currentTaskList);
        }
        //体系
        Long modelID = this.getModelId();
        //任务包列表
        DataSet rows = this.getAllTaskPackageByModel(modelID);
        // 转模型
        Map<Long, Set<Long>> bizModelMap = new HashMap<>(16);
        // Loads the model's packages that have taskprocessshow = "1", collecting the business
        // model to package map and the sequence numbers.
        List<BgTaskMonitorNewNodeModel> taskPackageList = changeTaskPackageMon(rows, true, bizModelMap,true);
        // 排序好的缓存任务包
        List<BgTaskMonitorNewNodeModel> taskPackageSortList = new ArrayList<>(16);
        // 下拉集合任务包
        Set<Long> idList = taskPackageList.stream().map(bgTaskMonitorNewNodeModel -> IDUtils.toLong(bgTaskMonitorNewNodeModel.getId())).collect(Collectors.toSet());
        // 缓存集合任务包不为空
        if (CollectionUtils.isNotEmpty(taskListIdSet) && idList.containsAll(taskListIdSet)) {
            // 缓存集合被包含在下拉列表中
            // 拿出缓存的 并根据缓存的排序
            Set<Long> finalTaskListIdSet = taskListIdSet;
            // Cached branch: every cached id is still offered, so only those packages are kept, in
            // cached order, and the cache stays unchanged.
            taskPackageList.removeIf(bgTaskMonitorNewNodeModel -> !finalTaskListIdSet.contains(IDUtils.toLong(bgTaskMonitorNewNodeModel.getId())));
            for (Long taskListId : taskListIdSet) {
                Optional<BgTaskMonitorNewNodeModel> optional = taskPackageList.stream().filter(bgTaskMonitorNewNodeModel -> bgTaskMonitorNewNodeModel.getId().equals(String.valueOf(taskListId))).findFirst();
                optional.ifPresent(taskPackageSortList::add);
            }
        } else {
            // Otherwise the list is rebuilt: only packages with at least one task that is not
            // disabled, linked to an organization the user may read.
            taskListIdSet.clear();
            //查询任务包下未停用的任务
            QFilter qFilter = new QFilter("tasklist", "in", idList).and("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue());
            // Tasks under the offered packages whose isclosed is not UNABLE.
            DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id,tasklist", qFilter.toArray());
            if (CollectionUtils.isEmpty(query)) {
                //过滤后，没有任务，直接清空
                taskPackageList.clear();
            } else {
                // 任务集合 【任务包  下面所有子集任务】
                Map<Long, Set<Long>> taskListMap = new HashMap<>(16);
                // 任务集合 【任务  所在任务包】
                Map<Long, Long> taskIdMap = new HashMap<>(16);
                for (DynamicObject dynamicObject : query) {
                    // Two indexes are built: package to its tasks, and task to its package.
                    Set<Long> taskSet = taskListMap.computeIfAbsent(dynamicObject.getLong("tasklist"), v -> new HashSet<>(16));
                    taskSet.add(dynamicObject.getLong("id"));
                    taskIdMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("tasklist"));
                }
                query = null;
                //关联任务的组织
                QFilter qFilter1 = new QFilter("task", "in", taskIdMap.keySet());
                // Process rows carry task and org, newest modifydate first, so the task set below
                // visits tasks in that order.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_taskprocess", "id,task,org", qFilter1.toArray(), "modifydate desc");
                if (CollectionUtils.isEmpty(dynamicObjects)) {
                    //过滤后，没有任务，直接清空
                    taskPackageList.clear();
                } else {
                    // Tasks with at least one process row; the lines after this drop other tasks,
                    // then drop packages left with no task.
                    Set<Long> task = new LinkedHashSet<>(16);
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        task.add(dynamicObject.getLong("task"));
                    }
                    // 过滤出和组织相关任务
                    taskIdMap.entrySet().removeIf(taskIdEntry -> !task.contains(taskIdEntry.getKey()));
                    // 任务包包含组织明细
                    taskPackageList.removeIf(bgTaskMonitorNewNodeModel -> !taskIdMap.containsValue(IDUtils.toLong(bgTaskMonitorNewNodeModel.getId())));
                    // 去除没有权限的任务包
                    Set<Long> needRemoveIds = new HashSet<>(16);

                    // 遍历业务模型
                    for (Map.Entry<Long, Set<Long>> entry : bizModelMap.entrySet()) {
                        Long bizModelId = entry.getKey();
                        Set<Long> value = entry.getValue();
                        // Each package's org view is needed because read permissions are looked up
                        // per business model and view.
                        Map<Long, Long> taskListViewMap = getTaskListViewMap(value);
                        for (Map.Entry<Long, Long> viewEntry : taskListViewMap.entrySet()) {
                            Long taskListId = viewEntry.getKey();
                            Long viewId = viewEntry.getValue();
                            //过滤组织数据权限
                            Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), this.getModelId(), bizModelId, viewId, true);
                            //null表示所有权限 不过滤
                            if (readPermMembIds == null) {
                                // A null result means no restriction, so the package is kept
                                // without checking its orgs.
                                continue;
                            }
                            //该任务包下的任务
                            Set<Long> currentTask = new HashSet<>(16);
                            for (Map.Entry<Long, Long> taskEntry : taskIdMap.entrySet()) {
                                if (taskListId.equals(taskEntry.getValue())) {
                                    currentTask.add(taskEntry.getKey());
                                }
                            }
                            // Orgs of this package's tasks, taken from the process rows.
                            Set<Long> orgSet = dynamicObjects.stream().filter(orgRow -> currentTask.contains(orgRow.getLong("task"))).map(orgRow -> orgRow.getLong("org")).collect(Collectors.toSet());
                            //Collections.disjoint 判断集合中是否有相同元素  无相同
                            if (Collections.disjoint(readPermMembIds, orgSet)) {
                                // A package is marked for removal when the user can read none of
                                // its orgs.
                                needRemoveIds.add(taskListId);
                            }
                        }
                    }
                    dynamicObjects = null;
                    //筛选出有效任务包，并更新缓存
                    for (Long taskId : task) {
                        Long taskListId = taskIdMap.get(taskId);
                        // Set.add returns false for a package already added, so each package
                        // enters the list at most once, in the order its first task is met.
                        if (taskListId != null && taskListIdSet.add(taskListId)) {
                            Optional<BgTaskMonitorNewNodeModel> optional = taskPackageList.stream().filter(bgTaskMonitorNewNodeModel -> bgTaskMonitorNewNodeModel.getId().equals(String.valueOf(taskListId))).findAny();
                            optional.ifPresent(taskPackageSortList::add);
                        }
                    }
                    // Removes the packages marked above from both the combo list and the cached id
                    // set.
                    Iterator<BgTaskMonitorNewNodeModel> iterator = taskPackageSortList.iterator();
                    while (iterator.hasNext()) {
                        BgTaskMonitorNewNodeModel next = iterator.next();
                        Long taskListId = IDUtils.toLong(next.getId());
                        if (needRemoveIds.contains(taskListId)) {
                            iterator.remove();
                            taskListIdSet.remove(taskListId);
                        }
                    }
                }
            }
        }

        // The cached ids are saved, then the combo entries are ordered by package sequence number,
        // whatever order they were collected in.
        this.getPageCache().put("currentTaskList", SerializationUtils.serializeToBase64(taskListIdSet));
        //按任务包序号排序
        taskPackageSortList.sort(Comparator.comparingInt(BgTaskMonitorNewNodeModel::getTaskpackageseq));
        // 设置到控件中 参数id。name 列表 和 控件目标
        setFilterContainer(taskPackageSortList, taskPackageFilterCol);
    }

    /**
     * 获取每个任务包的组织视图信息
     *
     * @param value
     * @return
     */
    private Map<Long, Long> getTaskListViewMap(Set<Long> value) {
        // Maps each package id to its org view id, taken from eb_tasklist.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_tasklist", "id,orgview", new QFilter("id", "in", value).toArray());
        Map<Long, Long> taskListViewMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            taskListViewMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("orgview"));
        }
        return taskListViewMap;
    }

    private DataSet getAllTaskPackageByModel(Long modelId) {
        // Packages of the given model flagged to show in task process; tpseq is read for sorting.
        String selectField = "id,name,number,bizmodel,tpseq";
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("taskprocessshow", "=", "1"));
        DataSet row = QueryServiceHelper.queryDataSet("epm", "eb_tasklist", selectField, builder.toArrays(), null);
        return row;
    }

    /**
     * 模型界面初始化
     */
    private void modelFilterContainerInit() {
        // Called with null, so only the query runs and no filters are handed back.
        DataSet dataSet = queryHasPremModel(null);
        //控制器通过model转化
        List<BgTaskMonitorNewNodeModel> modelList = changeTaskPackageMon(dataSet, false, null, false);
        // An error is shown when the user has no model, but the empty list is still set so the
        // combo is cleared.
        if (modelList.size() == 0) {
            //提示：未找到有权限的体系，请分配或新建体系。
            getView().showErrorNotification(ResManager.loadKDString("未找到有权限的体系，请分配或新建体系。", "BgTaskMonitoringNewPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
        // Fills the model combo and selects its default, which caches the model id for the package
        // combo.
        setFilterContainer(modelList, this.modeNameFilterCol);
    }

    /**
     * 设置默认值
     *
     * @param filterCol
     */
    private void setFilterContainerDefaultValue(CommonFilterColumn filterCol) {
        // Does nothing for a missing column or an empty combo list.
        if (filterCol == null) {
            return;
        }
        List<ComboItem> comboItems = filterCol.getComboItems();
        String fieldName = filterCol.getFieldName();
        //首先，检查当前option列表是否为空
        if (isEmpty(comboItems)) {
            return;
        }
        //检查之前是否有选择
        List<Object> selValOnFilter = getSelValOnFilter(filterCol);
        //体系下拉框的默认值
        if (MODEL_NAME.equals(fieldName)) {
            Long nowModel;
            // A value already chosen in the panel wins; 0 means nothing was chosen yet.
            if (selValOnFilter.isEmpty()) {
                nowModel = 0L;
            } else {
                nowModel = Long.valueOf((String) selValOnFilter.get(0));
            }
            boolean saveUserRecord = true;
            if (nowModel.equals(0L)) {
                //1、获取用户私有化参数 最后一次选择的体系ID
                nowModel = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
                Set<String> modelIdsStr = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toSet());
                if (!IDUtils.isNull(nowModel) && modelIdsStr.contains(nowModel.toString())) {
                    //合法，无需再保存
                    saveUserRecord = false;
                } else {
                    nowModel = Long.valueOf(comboItems.get(0).getValue());
                }
            }
            Long lastModel = getModelId();
            // Default, cache and saved choice change only when the model differs from the cached
            // one; a 0 model is not saved.
            if (!nowModel.equals(lastModel)) {
                //设置body的值，否则每次都变
                filterCol.setDefaultValue(nowModel.toString());
                //缓存最新的
                this.cacheModelId(nowModel);
                //私有化数据保存
                if (saveUserRecord && !nowModel.equals(0L)) {
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), nowModel);
                }
            }
            // The model field is set on every call, whether or not the model changed.
            getModel().setValue("model", nowModel);
        }
        //任务
        else if (TASKPACKSGE_NAME.equals(fieldName)) {
            List<Object> defaultVals = new LinkedList<>();
            // With no selection the first package in the combo becomes the default.
            if (selValOnFilter.isEmpty()) {
                //第一条
                defaultVals.add(comboItems.get(0).getValue());
            } else {
                //此处仅提取第1个，否则需要值体系下的
                String firstSelVal = (String) selValOnFilter.get(0);
                //根据第1个值，读取预算任务包所在体系
                Long refModelId = (Long) CommonServiceHelper.getValueFromDB("eb_tasklist", "model", "id", new Object[]{Long.valueOf(firstSelVal)});
                Long modelId = this.getModelId();
                if (modelId.equals(refModelId)) {
                    defaultVals.addAll(selValOnFilter);
                } else {
                    defaultVals.add(comboItems.get(0).getValue());
                }
            }
            //设置body的值，否则每次都变
            filterCol.setDefaultValues(defaultVals);
            if (defaultVals.size() > 0) {
                // Values are string ids; converting to a HashSet means the package used below is
                // an arbitrary member, not necessarily the first shown.
                Set<Long> selTaskPackageIds = defaultVals.stream().map(val -> Long.valueOf((String) val)).collect(Collectors.toSet());
                Long taskPackageId = selTaskPackageIds.iterator().next();
                //任务包信息
                Map<Long, TaskPackage> selTaskPackage = TaskProcessUtil.getSelTaskPackage(Sets.newHashSet(taskPackageId));
                TaskPackage taskPackage = selTaskPackage.get(taskPackageId);
                Long bizModel;
                Long orgViewId;
                if (taskPackage == null) {
                    bizModel = 0L;
                    orgViewId = 0L;
                } else {
                    bizModel = taskPackage.getBizModelId();
                    orgViewId = taskPackage.getOrgViewId();
                }
                this.getOrCacheBizModelId(bizModel);
                this.getOrCacheOrgViewId(orgViewId);
                this.getOrCacheSelTaskPackageIds(selTaskPackageIds);
            } else {
                this.getOrCacheBizModelId(0L);
                this.getOrCacheOrgViewId(0L);
                this.getOrCacheSelTaskPackageIds(Sets.newHashSet());
            }
        }
    }

    private void endFirstInit() {
        // Marks first initialization as done; isFirstInit reads the same key.
        getPageCache().put("endFirstInit", "1");
    }

    private boolean isFirstInit() {
        return isEmpty(getPageCache().get("endFirstInit"));
    }

    /**
     * 将option选择框内容，设置到body中的内容
     *
     * @param list         选择项数据列表
     * @param filterCol    筛选框列
     */
    private void setFilterContainer(List<BgTaskMonitorNewNodeModel> list, CommonFilterColumn filterCol) {
        if (filterCol == null) {
            return;
        }
        // Map keys are the string ids, and setCombos looks names up with id.toString(), so both
        // sides must stay strings.
        Map<Object, String> idAndName = new HashMap<>(16);
        List<Long> idList = new ArrayList<>(16);
        for (BgTaskMonitorNewNodeModel bg : list) {
            String id = bg.getId();
            if (id == null) {
                continue;
            }
            idList.add(Long.parseLong(id));
            // A package or model with no name gets a caption "id:" plus its id.
            String name = new LocaleString(bg.getName()).getLocaleValue();
            if (name == null) {
                //名称缺失时以id代替
                name = "id:" + id;
            }
            idAndName.put(id, name);
        }

        List<ComboItem> combos = new ArrayList<>(16);
        // Combo items keep the order of the given list, and the default value is chosen right
        // after they are set.
        setCombos(idList, combos, idAndName);

        // 设置筛选框中的下拉内容
        filterCol.setComboItems(combos);
        //2、Body的默认下拉列表
        setFilterContainerDefaultValue(filterCol);
    }

    /**
     * @param filterId   pojo类的项列表
     * @param combos     存放选择项
     * @param idAndName  存放选择项名称
     */
    private void setCombos(List<Long> filterId, List<ComboItem> combos, Map<Object, String> idAndName) {
        // Each combo item's value is the id as a string and its caption the mapped name.
        for (Long id : filterId) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(idAndName.get(id.toString())));
            item.setValue(String.valueOf(id));
            combos.add(item);
        }
    }

    private DataSet queryHasPremModel(List<QFilter> qfilters) {
        // 构建搜索条件
        QFBuilder qfBuilder = new QFBuilder();
        String selectField = "id,name,number";
        // 查询有权限的预算体系
        Set<Long> ids = ModelUtil.getModelIds(this.getView(), false);
        QFilter qcf = new QFilter("reporttype", "=", ApplicationTypeEnum.BGMD.getIndex());
        qfBuilder.add(new QFilter("id", "in", ids));
        qfBuilder.add(qcf);
        // When a list is given, as by filterContainerBeforeF7Select, the same conditions are
        // appended to it; the query still runs.
        if (qfilters != null) {
            qfilters.addAll(qfBuilder.toList());
        }
        DataSet rows = QueryServiceHelper.queryDataSet("epm", "epm_model", selectField, qfBuilder.toArrays(), null);
        return rows;
    }

    private CommonFilterColumn getFilterCol(String filterColName, List<FilterColumn> filterColumnList) {
        for (FilterColumn filterColumn : filterColumnList) {
            // Fields are matched by exact name; with no match a blank column is returned instead
            // of null.
            if (filterColumn.getFieldName().equals(filterColName)) {
                return (CommonFilterColumn) filterColumn;
            }
        }
        return new CommonFilterColumn();
    }


    public void openTaskDetail(String colKey, int rowIndex) {
        String entryKey = getCurrentEntryKey();
        DynamicObject row = getModel().getEntryRowEntity(entryKey, rowIndex);
        if (row == null) {
            return;
        }

        // The clicked column's count on that row; zero or less means there is nothing to show.
        int countVal = row.getInt(colKey);
        if (countVal <= 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无任务详情。", "BgTaskMonitoringNewPlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Rows with 200000 or more task instances are refused with a tip.
        if (countVal >= 200000) {
            getView().showTipNotification(ResManager.loadKDString("关联任务实例数量大于200000，不可查看任务详情", "BgTaskMonitoringNewPlugin_10", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long id = row.getLong("id");
        boolean isTaskShow = isTaskTab();
        TaskProcessFilterInfo filterInfo = new TaskProcessFilterInfo();
        //组织/任务展示页面：
        // 筛选条件 组织/任务=当前组织/任务；状态=列
        filterInfo.setTargetStatus(getTaskStatusByColKey(colKey));
        // In the task tab the filter comes from the cached parent chain; in the org tab from the
        // selected packages plus the row and its readable descendant orgs.
        if (isTaskShow) {
            Map<Long, List<Long>> taskNodeParentInfo = getTaskNodeParentInfo();
            // Chain from cacheTaskNodeInfo, keyed by the node's fid, nearest first; the last
            // element is taken as the package.
            List<Long> parentIds = taskNodeParentInfo.get(id);
            if (null == parentIds || parentIds.isEmpty()) {
                return;
            }

            //由近及远依次为节点自身及其上级，最后一个为任务包
            Long taskPackageId = parentIds.get(parentIds.size() - 1);
            //筛选条件 任务包=当前任务包
            filterInfo.setTaskPackageIds(Sets.newHashSet(taskPackageId));
            //出现唯一组织实体，表示可以看见预算组织
            if (parentIds.size() == 2) {
                // Two ids are read as [org, package]; three as [task, org, package]. Other lengths
                // fall to the branch that takes all readable orgs of the selected packages.
                filterInfo.setOrgIds(Sets.newHashSet(parentIds.get(0)));
            }
            //出现组织和任务实体，表示看不见预算组织和预算任务
            else if (parentIds.size() == 3) {
                filterInfo.setOrgIds(Sets.newHashSet(parentIds.get(1)));
                filterInfo.setTaskIds(Sets.newHashSet(parentIds.get(0)));
            }
            //展示的都是组织
            else {
                //读取任务包，随后检查该任务包是否与上次所选一致
                Map<Long, TaskPackage> taskPackageMap = this.checkAndLoadSelTaskListInfo();
                //筛选待处理任务
                List<TaskProcess> taskProcessList = TaskProcessUtil.getRefTaskProcessInfoByPackage(
                        taskPackageMap, this.getModelId(), this.getBizModelId(), null, false, false);
                //预算单位集合
                Set<Long> orgIds = taskProcessList.stream().map(TaskProcess::getOrgId).collect(Collectors.toSet());
                //筛选出有权限的
                Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), this.getModelId(), this.getBizModelId(), this.getOrgViewId(), true);
                // A null permission set means every org is readable, so nothing is removed.
                if (null != readPermMembIds) {
                    orgIds.removeIf(orgId -> !readPermMembIds.contains(orgId));
                }


                //直接是有效的任务包&组织（是否可见，交给功能展示区）
                filterInfo.setOrgIds(orgIds);
            }
        } else {
            //该顺序不能颠倒
            //任务包
            Set<Long> selTaskPackageIds = this.getOrCacheSelTaskPackageIds(null);
            // Selected package ids are read from the page cache before checkAndLoadSelTaskListInfo
            // may reset the cached business model and view.
            filterInfo.setTaskPackageIds(selTaskPackageIds);
            //该Id（当前tab页，显示的行的id）
            filterInfo.setOrgIds(Sets.newHashSet(id));
            //1）筛选子级预算组织下的待处理任务（过滤掉无权组织）
            //读取任务包，随后检查该任务包是否与上次所选一致
            Map<Long, TaskPackage> taskPackageMap = this.checkAndLoadSelTaskListInfo();
            //筛选待处理任务
            List<TaskProcess> taskProcessList = TaskProcessUtil.getRefTaskProcessInfoByPackage(
                    taskPackageMap, this.getModelId(), this.getBizModelId(), null, false, false);
            //提取出树状结构信息
            Map<Long, TreeNodeObj> entityNodeMap = TaskProcessUtil.getEntityNodeMap(taskProcessList, this.getModelId(), this.getOrgViewId());
            //查找当前成员下的所有子孙成员，并填充到过滤条件
            Set<Long> childOrgIds = new HashSet<>(16);
            // Adds every descendant of the clicked org found in the process tree; unreadable ones
            // are removed below.
            TaskProcessUtil.setOrgChildIds(id, childOrgIds, entityNodeMap);
            if (!childOrgIds.isEmpty()) {
                //如果有子集，则去除无权限的
                Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), this.getModelId(), this.getBizModelId(), this.getOrgViewId(), true);
                // A null permission set leaves every child org in the filter.
                if (null != readPermMembIds) {
                    childOrgIds.removeIf(orgId -> !readPermMembIds.contains(orgId));
                }
            }
            for (Long childId : childOrgIds) {
                filterInfo.getOrgIds().add(childId);
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_monitortaskprocess");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        // The detail form gets the filter as JSON plus the model and business model ids.
        showParameter.setCustomParam("taskProcessFilter", SerializationUtils.toJsonString(filterInfo));
        showParameter.setCustomParam("modelId", getModelId().toString());
        showParameter.setCustomParam("bizModelId", getBizModelId().toString());
        this.getView().showForm(showParameter);
    }

    private TaskStatus getTaskStatusByColKey(String colKey) {
        // Strips every "1", so "nostart1" and "nostart" both give NOSTART; the upper-cased key
        // must name a TaskStatus constant.
        colKey = colKey.replace("1", "");
        return TaskStatus.valueOf(colKey.toUpperCase());
    }

    /**
     * 筛选条件F7选择之前事件
     * @param args
     */

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Org and task pickers are limited to one model: a non-zero "moreOrg" page cache value if
        // present, else the cached model id.
        if (args.getFieldName().equals("org.id") || args.getFieldName().equals("task.id")) {
            //修改过滤
            List<QFilter> qfilters = args.getQfilters();
            Long modelid = 0L;
            if (this.getPageCache().get("moreOrg") != null) {
                modelid = IDUtils.toLong(this.getPageCache().get("moreOrg"));
            }
            if (modelid == 0) {
                modelid = this.getModelId();
            }
            qfilters.add(new QFilter("model", "=", modelid));
        }
        if (args.getFieldName().equals("model.id")) {
            //修改过滤
            List<QFilter> qfilters = args.getQfilters();
            // The model picker gets the same permission and report type conditions as the model
            // combo.
            queryHasPremModel(qfilters);
        }

    }


    /**
     * 缓存当前体系id，以便加快其他操作
     *
     * @param modelId
     */
    private void cacheModelId(Long modelId) {
        // A null id is stored as "0" so getModelId can parse it back.
        if (modelId == null) {
            modelId = 0L;
        }
        this.getPageCache().put("modelId", modelId.toString());
    }

    @Override
    public Long getModelId() {
        // Returns 0 when no model has been cached yet.
        String modelId = this.getPageCache().get("modelId");
        if (StringUtils.isNotEmpty(modelId)) {
            return Long.valueOf(modelId);
        }
        return 0L;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // The close button is excluded from the admin-mode check so the form can always be closed.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("close"));
    }


    /**
     * 初始树形列表数据
     */

    private void initEntryData() {
        // Builds only the active tab's grid, and only once until cleanAllEntry resets its loaded
        // flag.
        boolean isTaskShow = isTaskTab();
        String entryKey = isTaskShow ? TASKTREENTRYENTITY : ORGTREEENTRYENTITY;
        //树已加载，则退出
        if (this.entryLoaded(entryKey)) {
            // Already built; a rebuild needs refresh or a new filter search.
            return;
        }
        Long modelId = this.getModelId();
        Long bizModelId = this.getBizModelId();
        //读取任务包，随后检查该任务包是否与上次所选一致
        Map<Long, TaskPackage> taskPackageMap = this.checkAndLoadSelTaskListInfo();
        //筛选待处理任务
        List<TaskProcess> taskProcessMap = TaskProcessUtil.getRefTaskProcessInfoByPackage(taskPackageMap, modelId, bizModelId, null, false, false);
        //转化父子关系
        if (isTaskShow) {
            //任务
            TreeNodeObj rootNode = TaskProcessUtil.buildTaskTree(taskProcessMap, modelId, bizModelId, getOrgViewId());
            // Parent chains are cached before rows are inserted, and the root is cached afterwards
            // for search.
            cacheTaskNodeInfo(rootNode);
            insertDataToEntry(rootNode, isTaskShow);
            getPageCache().put(CACHE_TASK_NODE, SerializationUtils.serializeToBase64(rootNode));
        }
        //组织
        else {
            // The org tree uses process counts per org node, built against the cached org view.
            Map<Long, TreeNodeObj> entityNodeMap = TaskProcessUtil.getEntityNodeMap(taskProcessMap, modelId, this.getOrgViewId());
            initEntityTree(entityNodeMap);
        }
        // Marked loaded only after building, so an exception above leaves the grid to be rebuilt
        // next time.
        this.markEntryLoaded(entryKey, true);
    }

    /**
     * 缓存任务节点信息图供查询使用
     *
     * @param rootNode   根节点
     */
    private void cacheTaskNodeInfo(TreeNodeObj rootNode) {
        // Maps each node's fid to its chain of extra ids, the node first and then its ancestors up
        // to the root.
        Map<Long, List<Long>> parentInfo = new HashMap<>(16);
        // 其实就是存父节点  用作查询使用
        rootNode.iterate(node -> {
            //从近到远
            List<Long> parentIds = new LinkedList<>();
            TreeNodeObj parentNode = node.getParentNode();
            //任务自己
            parentIds.add(node.getExtraId());
            // Stops at an ancestor with fid 0, the root, so the root is not in any chain. For
            // example a task under an org under a package gives [task, org, package].
            while (parentNode != null && parentNode.getFid() != 0L) {
                parentIds.add(parentNode.getExtraId());
                parentNode = parentNode.getParentNode();
            }
            // A repeated fid would overwrite the earlier chain.
            parentInfo.put(node.getFid(), parentIds);
        });
        // Stored under "TaskNodeParentInfo" for openTaskDetail to read on later requests.
        this.getOrCacheObj(parentInfo, null, "TaskNodeParentInfo", false, HashMap.class, true);
    }

    /**
     * 读取任务树父节点缓存信息
     *
     * @return
     */
    private Map<Long, List<Long>> getTaskNodeParentInfo() {
        // Reads the map under the same key as cacheTaskNodeInfo.
        Map<Long, List<Long>> result = (Map<Long, List<Long>>) this.getOrCacheObjWithDef(null, null, "TaskNodeParentInfo", false, HashMap.class, true);
        return result;
    }

    /**
     * 树形控件数据填充
     */
    public void insertDataToEntry(TreeNodeObj rootNode, boolean isTaskShow) {
        String entityKey = isTaskShow ? TASKTREENTRYENTITY : ORGTREEENTRYENTITY;
        //选择属性
        List<String> baseKeys = isTaskShow ? task_propertyList : org_propertyList;
        // New rows are appended to the model's current collection and pushed back with
        // updateEntryCache below.
        DynamicObjectCollection entryRows = getModel().getEntryEntity(entityKey);
        List<Integer> expandRows = new LinkedList<>();
        List<Integer> firstLevelRows = new LinkedList<>();
        //空的单元格【key：字段，value：指定的字段的对应行集合】
        Map<String, List<Integer>> emptyCellInfo = new HashMap<>(16);
        //1、递归填充
        insertDataToEntry(rootNode, entryRows, baseKeys, isTaskShow, 0, expandRows, firstLevelRows, emptyCellInfo);
        //2、将顶层折叠
        TreeEntryGrid entryGrid = this.getControl(entityKey);
        // Top-level rows are collapsed first, then the rows listed in expandRows are expanded.
        if (firstLevelRows.size() > 0) {
            entryGrid.collapse(CommonServiceHelper.changeIntArrays(firstLevelRows));
        }
        //3、将部分非第一个节点展开，如部分组织
        if (expandRows.size() > 0) {
            // Only the org grid adds rows to expandRows, so the task grid stays collapsed at its
            // top level.
            entryGrid.expandOne(CommonServiceHelper.changeIntArrays(expandRows));
        }
        //4、更新模型数据
        getModel().updateEntryCache(entryRows);
        //5、设置字段颜色
        this.setStateColor(entityKey);
        //6、刷新显示
        this.getView().updateView(entityKey);
    }

    /**
     * 递归填充树数据
     *
     * @param parentNode     父节点数据
     * @param entryRows      行集合
     * @param baseKeys       属性字段集合
     * @param isTaskShow     是否树中的任务
     * @param level          多级
     * @param expandRows     要展开的行集合
     * @param firstLevelRows 第一级行
     */
    public void insertDataToEntry(TreeNodeObj parentNode, DynamicObjectCollection entryRows, List<String> baseKeys, boolean isTaskShow, int level, List<Integer> expandRows, List<Integer> firstLevelRows, Map<String, List<Integer>> emptyCell) {
        // Depth-first: each child row is followed at once by its subtree, the layout selChildRow
        // relies on when exporting.
        if (parentNode.getChildNodes() != null) {
            for (TreeNodeObj childNode : parentNode.getChildNodes()) {
                DynamicObject newRow = entryRows.addNew();
                // Index of the row just added, recorded for collapsing, expanding and cell
                // bookkeeping.
                int rowIndex = entryRows.size() - 1;
                if (level == 0) {
                    //第1级节点
                    firstLevelRows.add(rowIndex);
                    // Level 0 means the root's direct children, the grid's top-level rows.
                    if (!isTaskShow) { //组织树的第1级节点需要展开
                        expandRows.add(rowIndex);
                    }
                }
                //填充子节点数据
                fillEntryRowInfo(newRow, parentNode.getFid(), childNode, baseKeys, isTaskShow, rowIndex, emptyCell);
                //填充孙子数据
                insertDataToEntry(childNode, entryRows, baseKeys, isTaskShow, level + 1, expandRows, firstLevelRows, emptyCell);
            }
        }
    }

    /**
     * 取出单一字段信息，并对空数据先进行缓存，以便后面统一设置字体颜色
     *
     * @param emptyCell
     * @param rowObj
     * @param colKey
     * @param rowIndex
     * @param val
     */
    private void setAndSelCellInfo(Map<String, List<Integer>> emptyCell, DynamicObject rowObj, String colKey, int rowIndex, int val) {
        // Sets the count and records zero-valued cells per column key.
        rowObj.set(colKey, val);
        if (val == 0) {
            //null 空的字段
            emptyCell.computeIfAbsent(colKey, key -> new LinkedList<>()).add(rowIndex);
        }
    }

    /**
     * 填充每行信息
     *
     * @param newRow     行数据实体
     * @param parentId   父节点的唯一标识
     * @param node       当前节点数据
     * @param baseKeys   字段集（身份类、数量状态类集合）
     * @param isTaskShow 是否任务页面
     * @param rowIndex   新建的行索引
     * @param emptyCell  空的字段
     */
    private void fillEntryRowInfo(DynamicObject newRow, Long parentId, TreeNodeObj node, List<String> baseKeys, boolean isTaskShow, int rowIndex, Map<String, List<Integer>> emptyCell) {
        // The all count is the completion rate's denominator.
        int allCount = node.getAllCount();
        //名称
        newRow.set(baseKeys.get(0), node.getFname());
        //全部
        newRow.set(baseKeys.get(1), allCount);
        //未开始
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(2), rowIndex, allCount);
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(2), rowIndex, node.getNotStart());
        //进行中
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(3), rowIndex, node.getStarting());
        //已提交
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(4), rowIndex, node.getSubmitted());
        //未完整
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(5), rowIndex, node.getInComplete());
        //已审批
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(6), rowIndex, node.getAudited());
        //已逾期
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(7), rowIndex, node.getOverdue());
        //只读态
        setAndSelCellInfo(emptyCell, newRow, baseKeys.get(8), rowIndex, node.getReadOnly());
        //完成率=(只读态+已审批态)/全部*100%
        BigDecimal cate = allCount == 0 ? new BigDecimal("0.00") : new BigDecimal((node.getReadOnly() + node.getAudited()) * 100).divide(new BigDecimal(allCount), 2, RoundingMode.UP);
        // Completion is (read-only + audited) × 100 / all, two decimals rounded up. For example (1
        // + 2) × 100 / 7 = 42.857… gives "42.86%", and all = 0 gives "0.00%".
        newRow.set(baseKeys.get(9), cate + "%");

        // id and pid link the rows; export, search and the task detail lookup all key on them.
        newRow.set("id", node.getFid());
        newRow.set("pid", parentId);
        if (isTaskShow) {
            if (node.getBeginDate() != null) {
                newRow.set("taskbegindate", node.getBeginDate());
            }
            if (node.getEndDate() != null) {
                newRow.set("taskenddate", node.getEndDate());
            }
            if (node.getSubTaskStatus() != null) {
                // The subtask status is stored so getCellStyleList can grey the names of closed
                // subtasks.
                newRow.set("subtaskstatus", node.getSubTaskStatus().getValue());
            }
        }
    }

    /**
     * 删除所有行
     */
    public void cleanAllEntry() {
        // Both grids and both loaded flags are cleared together, so each tab rebuilds when it is
        // next shown.
        getModel().deleteEntryData(ORGTREEENTRYENTITY);
        getModel().deleteEntryData(TASKTREENTRYENTITY);
        markEntryLoaded(ORGTREEENTRYENTITY, false);
        markEntryLoaded(TASKTREENTRYENTITY, false);
    }

    private boolean entryLoaded(String entryKey) {
        // A grid counts as loaded when its "_load" key holds any non-empty value.
        return notEmpty(getPageCache().get(entryKey + "_load"));
    }

    private void markEntryLoaded(String entryKey, boolean loaded) {
        if (loaded) {
            getPageCache().put(entryKey + "_load", "1");
        } else {
            getPageCache().remove(entryKey + "_load");
        }
    }

    /**
     * 类型切换（组织预算/任务预算）
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Rebuilds only if the newly shown tab's grid is not yet loaded.
        this.initEntryData();
    }

    /**
     * 初始化组织树
     *
     * @param entityNodeMap 预算单位节点信息
     */
    private void initEntityTree(Map<Long, TreeNodeObj> entityNodeMap) {
        // Drops the cached member tree first, so search cannot use a stale tree if the build stops
        // early.
        this.getView().getPageCache().remove(CACHE_ENTITY_MEMBER_NODE);
        this.getModel().getDataEntity(true);
        // Changes between beginInit and endInit are applied as initialization.
        this.getModel().beginInit();

        //清空所有原有行列
        this.getModel().deleteEntryData(ORGTREEENTRYENTITY);
        // An early return here first closes the init state that beginInit() opened and refreshes
        // the cleared grid.
        if (null == entityNodeMap || entityNodeMap.isEmpty()) {
            this.getModel().endInit();
            this.getView().updateView(ORGTREEENTRYENTITY);
            return;
        }
        //读取组织树形数据
        Long modelId = this.getModelId();
        Long orgViewId = this.getOrgViewId();
        // Org members of the cached model and view; with none, the grid stays empty.
        DynamicObject[] members = TaskProcessUtil.queryOrgMembers(modelId, orgViewId);
        if (members.length == 0) {
            this.getModel().endInit();
            this.getView().updateView(ORGTREEENTRYENTITY);
            return;
        }
        //有权限的预算组织
        Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, this.getBizModelId(), orgViewId, true);
        Map<String, TreeNode> orgTreeNodeMap = new LinkedHashMap<>(members.length);
        for (DynamicObject member : members) {
            Long memberId = member.getLong("memberid");
            // Keeps members the user may read; a null permission set keeps all.
            if (null == readPermMembIds || readPermMembIds.contains(memberId)) {
                //构建树部分成员
                orgTreeNodeMap.put(String.valueOf(memberId), TaskProcessUtil.createOrgTreeNode(member, modelId, orgViewId, false));
            }
        }
        if (orgTreeNodeMap.isEmpty()) {
            this.getModel().endInit();
            this.getView().updateView(ORGTREEENTRYENTITY);
            return;
        }
        int rows = orgTreeNodeMap.size();

        // A synthetic root with id "0"; search finds the top-level org nodes by parent id "0".
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("0");
        root.setText("root");

        //设置父子关系
        TreeNode orgTreeNode = TaskProcessUtil.buildOrgTreeNode(orgTreeNodeMap, root, modelId, orgViewId);
        //填充组织树数据
        TaskProcessUtil.insertNode2Entry(this.getModel(), orgTreeNode, rows, entityNodeMap);
        //默认展开第一个
        TreeEntryGrid treeEntry = this.getControl(ORGTREEENTRYENTITY);
        //！！！ 若不先设置为true，则第1个节点为非展开态 ！！！
        treeEntry.setCollapse(true);
        //展开第1层（注意索引是从0开始）
        treeEntry.expandOne(0);

        // Colors depend on the inserted counts, so they are set after the rows are filled.
        this.setStateColor(ORGTREEENTRYENTITY);

        this.getModel().endInit();
        // After the view update, the first row is selected and the org nodes are cached for
        // search.
        this.getView().updateView(ORGTREEENTRYENTITY);
        //选第一行
        treeEntry.selectRows(0);
        //缓存当前树
        getView().getPageCache().put(CACHE_ENTITY_MEMBER_NODE, SerializationUtils.serializeToBase64(orgTreeNodeMap));
    }

    /**
     * 搜索筛选 查询到的集合放缓存中，然后循环翻页（不管是组织还是任务搜索均要实时扫描处理）
     *
     * @param searchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        //清除前一次的缓存（不管是一个还是多个，都需清理）
        clearSearchCache();
        //去掉前后空格
        String text = searchEnterEvent.getText().trim().toLowerCase();
        // Search works on whichever tab's tree is cached; with no cached tree it does nothing.
        String currentEntryKey = this.getCurrentEntryKey();
        if (ORGTREEENTRYENTITY.equals(currentEntryKey)) {
            //组织
            String memberNodeCache = getPageCache().get(CACHE_ENTITY_MEMBER_NODE);
            if (StringUtils.isEmpty(memberNodeCache)) {
                return;
            }
            //实体id，列表
            Map<String, TreeNode> orgTreeNodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(memberNodeCache);
            // Starts from the top-level org nodes; setOrgSearchIds then checks their descendants.
            List<TreeNode> searchNodeList = orgTreeNodeMap.entrySet().stream().map(entry ->
                    entry.getValue()).filter(node -> "0".equals(node.getParentid())).collect(Collectors.toList());
            List<Long> searchResult = new ArrayList<>(16);
            searchNodeList.forEach(node -> {
                Long id = IDUtils.toLong(node.getId());
                String name = node.getText();
                // Case-insensitive: both the text and the node names are lower-cased before the
                // substring test.
                if (StringUtils.isNotEmpty(name) && name.toLowerCase().contains(text)) {
                    searchResult.add(id);
                }
                //检查它的子孙节点
                TaskProcessUtil.setOrgSearchIds(node, searchResult, text);
            });
            if (searchResult.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项。", "DimensionManagerList_52", "epm-eb-formplugin", new Object[0]));
                return;
            }
            //初始定位的id
            Long focusId = searchResult.get(0);
            //检查当前选的是否存在下拉列表中
            Long selectMemberId = getSelectMemberId();
            // If the currently selected org is among the matches, focus stays on it instead of
            // jumping to the first match.
            if (searchResult.contains(selectMemberId)) {
                focusId = selectMemberId;
            }
            expandAndSelectRow(currentEntryKey, focusId, null);
            // Focus and match list are cached so the previous and next buttons can move through
            // the matches.
            this.getPageCache().put(CACHE_ENTITY_FOCUS_ID, focusId.toString());
            this.getPageCache().put(CACHE_ENTITY_SEARCH_RESULT, SerializationUtils.serializeToBase64(searchResult));
        } else if (TASKTREENTRYENTITY.equals(currentEntryKey)) {
            //任务
            String taskNodeCache = getPageCache().get(CACHE_TASK_NODE);
            if (StringUtils.isEmpty(taskNodeCache)) {
                return;
            }
            //任务id，名称
            TreeNodeObj rootNode = (TreeNodeObj) SerializationUtils.deSerializeFromBase64(taskNodeCache);
            // A LinkedHashMap keeps match order, which memberSearch uses for previous and next.
            Map<Long, TreeNodeObj> searchResultMap = new LinkedHashMap<>(16);
            //检查树节点下的所有子孙任务，是否存在相关性
            TaskProcessUtil.setTaskSearchIds(rootNode, searchResultMap, text);
            if (searchResultMap.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项。", "DimensionManagerList_52", "epm-eb-formplugin", new Object[0]));
                return;
            }
            //初始定位的id，总是选取搜索出来的第1个
            Long focusId = searchResultMap.keySet().stream().findFirst().get();
            // Task matches carry their nodes so the focus's parents can be found and expanded.
            expandAndSelectRow(currentEntryKey, focusId, searchResultMap);
            this.getPageCache().put(CACHE_TASK_FOCUS_ID, focusId.toString());
            this.getPageCache().put(CACHE_TASK_SEARCH_RESULT, SerializationUtils.serializeToBase64(searchResultMap));
        }
    }

    /**
     * 按钮事件：上、下
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the previous and next buttons are handled; other sources are ignored.
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            //搜索前、后
            case "searchbefore" :
            case "searchnext" :
                memberSearch(clickKey);
                break;
            default :
                break;
        }
    }

    private void memberSearch(String key) {
        String currentEntryKey = getCurrentEntryKey();
        String focusId;
        String result;
        if (ORGTREEENTRYENTITY.equals(currentEntryKey)) {
            // Each tab keeps its own focus and match cache keys.
            focusId = getPageCache().get(CACHE_ENTITY_FOCUS_ID);
            result = getPageCache().get(CACHE_ENTITY_SEARCH_RESULT);
        } else {
            focusId = getPageCache().get(CACHE_TASK_FOCUS_ID);
            result = getPageCache().get(CACHE_TASK_SEARCH_RESULT);
        }
        // Previous and next do nothing until a search has cached a focus and matches.
        if (StringUtils.isEmpty(focusId) || StringUtils.isEmpty(result)) {
            return;
        }
        List<Long> searchResult;
        Map<Long, TreeNodeObj> searchResultMap = null;
        if (ORGTREEENTRYENTITY.equals(currentEntryKey)) {
            // Org matches are a list of ids; task matches a map whose key order becomes the list.
            searchResult = (List<Long>) SerializationUtils.deSerializeFromBase64(result);
        } else {
            searchResultMap = (Map<Long, TreeNodeObj>) SerializationUtils.deSerializeFromBase64(result);
            searchResult = searchResultMap.keySet().stream().collect(Collectors.toList());
        }
        //定位焦点id
        Long focusRowId = Long.parseLong(focusId);
        // Position of the current focus among the matches; -1 ends with a failure tip.
        int i = searchResult.indexOf(focusRowId);
        if (i == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("搜索失败。", "DimensionManagerList_53", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //上一条
        if ("searchbefore".equals(key)) {
            // Stepping back from the first match, index 0 to -1, shows a tip and keeps the focus.
            i--;
            if (i < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已经是第一条", "DimensionManagerList_54", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        //下一条
        else if ("searchnext".equals(key)) {
            i++;
            if (i > searchResult.size() - 1) { //最后一行
                this.getView().showTipNotification(ResManager.loadKDString("已是最后一行数据。", "DimensionManagerList_55", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        // New focus, expanded into view and cached for the next step.
        focusRowId = searchResult.get(i);
        expandAndSelectRow(currentEntryKey, focusRowId, searchResultMap);
        if (ORGTREEENTRYENTITY.equals(currentEntryKey)) {
            this.getPageCache().put(CACHE_ENTITY_FOCUS_ID, focusRowId.toString());
        } else {
            this.getPageCache().put(CACHE_TASK_FOCUS_ID, focusRowId.toString());
        }
    }

    /**
     * 搜索后，选中并定位记录
     *
     * @param currentEntryKey
     * @param focusRowId
     */
    private void expandAndSelectRow(String currentEntryKey, Long focusRowId, Map<Long, TreeNodeObj> searchResultMap) {
        List<Long> parentList = new ArrayList<>(16);
        if (ORGTREEENTRYENTITY.equals(currentEntryKey)) {
            // Org ancestors come from the model and view; task ancestors from the focus node and
            // its parents.
            parentList = TaskProcessUtil.getOrgParentIds(this.getModelId(), this.getOrgViewId(), focusRowId);
        } else {
            parentList.add(focusRowId);
            if (null != searchResultMap) {
                TaskProcessUtil.setTaskParentIds(searchResultMap.get(focusRowId), parentList);
            }
        }
        List<Integer> expendRows = new ArrayList<>(parentList.size());
        TreeEntryGrid treeEntryGrid = this.getControl(currentEntryKey);
        // Runs from the last element down to index 1; in the task case index 0 is the focused row
        // itself.
        for (int j = (parentList.size() - 1); j > 0; j--) {
            Long parentId = parentList.get(j);
            // Finds each ancestor's row index, -1 when no row has that id.
            int rowIndex = getEntryEntityRow(parentId, currentEntryKey);
            expendRows.add(rowIndex);
        }
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        //选中窗口定位
        //先查找该行索引
        int rowIndex = getEntryEntityRow(focusRowId, currentEntryKey);
        // Selects the focused row found by its id.
        treeEntryGrid.selectRows(rowIndex);
    }

    /**
     * 获取选择的成员id
     *
     * @return
     */
    private Long getSelectMemberId() {
        TreeEntryGrid treeEntry = this.getControl(ORGTREEENTRYENTITY);
        int[] selectRows = treeEntry.getSelectRows();
        // With no selection, row 0 is selected when rows exist, and index 0 is read either way.
        if (null == selectRows || selectRows.length == 0) {
            DynamicObject[] entities = treeEntry.getEntryData().getDataEntitys();
            if (null != entities && entities.length > 0) {
                treeEntry.selectRows(0);
            }
            selectRows = new int[]{0};
        }
        DynamicObject object = getModel().getEntryRowEntity(ORGTREEENTRYENTITY, selectRows[0]);
        if (null != object) {
            return object.getLong("id");
        }
        // 0 when there is no row at the chosen index.
        return 0L;
    }


    /**
     * 读取指定成员的行索引，比如当前新建的数据
     *
     * @param id
     * @param currentEntryKey
     * @return
     */
    private int getEntryEntityRow(Long id, String currentEntryKey) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(currentEntryKey);
        for (DynamicObject object : entryEntity) {
            // Linear scan by id; seq starts at 1, so one is subtracted to get the row index.
            if (id.longValue() == object.getLong("id")) {
                //注意此处有个差1小坑，因为seq从1开始，而行索引从0开始
                return object.getInt("seq") - 1;
            }
        }
        return -1;
    }

    /**
     * 清除搜索记录缓存
     */
    private void clearSearchCache() {
        // Clears both tabs' focus and match caches before every new search.
        getView().getPageCache().remove(CACHE_ENTITY_FOCUS_ID);
        getView().getPageCache().remove(CACHE_ENTITY_SEARCH_RESULT);
        getView().getPageCache().remove(CACHE_TASK_FOCUS_ID);
        getView().getPageCache().remove(CACHE_TASK_SEARCH_RESULT);
    }

    /**
     * 设置指定数据项颜色
     *
     * @param currentEntryKey 当前入口标识
     */
    private void setStateColor(String currentEntryKey) {
        // No style is set when the list is empty.
        List<CellStyle> styleList = getCellStyleList(currentEntryKey);
        if (CollectionUtils.isEmpty(styleList)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(currentEntryKey);
        entryGrid.setCellStyle(styleList);
    }

    /**
     * 获取所有单元格样式
     *
     * @param currentEntryKey 入口标识
     * @return 单元格样式列表
     */
    private List<CellStyle> getCellStyleList(String currentEntryKey) {
        int allCount = this.getModel().getEntryRowCount(currentEntryKey);
        List<CellStyle> styleList = new ArrayList<>(allCount);
        if (TASKTREENTRYENTITY.equals(currentEntryKey)) {
            for (int i = 0; i < allCount; i++) {
                // Rows whose subtask status is CLOSE get a grey name in the task grid.
                if (SubTaskStatusEnum.CLOSE.getValue().equals(getModel().getValue("subtaskstatus", i))) {
                    CellStyle style = new CellStyle();
                    //任务字段
                    style.setFieldKey("name1");
                    style.setRow(i);
                    style.setForeColor("#999999");
                    styleList.add(style);
                }
            }
        }
        List<String> stateList;
        if (ORGTREEENTRYENTITY.equals(currentEntryKey)) {
            // Status count columns, excluding the name and completion rate columns.
            stateList = Lists.newArrayList("all", "nostart", "startting", "commited", "incomplete", "audited", "overdue", "readonly");
        } else {
            stateList = Lists.newArrayList("all1", "nostart1", "startting1", "commited1", "incomplete1", "audited1", "overdue1", "readonly1");
        }
        for (String state : stateList) {
            for (int i = 0; i < allCount; i++) {
                Integer counts = (Integer) getModel().getValue(state, i);
                String forceColor;
                // A zero count is black; a non-zero not started, in progress or overdue count gets
                // one highlight color, other non-zero counts another.
                if (counts == 0) {
                    forceColor = "black";
                } else if (state.startsWith("nostart") || state.startsWith("startting") || state.startsWith("overdue")) {
                    forceColor = "#fb2323";
                } else {
                    forceColor = "#16b0f1";
                }
                CellStyle style = new CellStyle();
                style.setFieldKey(state);
                style.setRow(i);
                style.setForeColor(forceColor);
                styleList.add(style);
            }
        }
        // Holds a style for every row of every status column, plus the closed-task styles on the
        // task grid.
        return styleList;
    }

}
