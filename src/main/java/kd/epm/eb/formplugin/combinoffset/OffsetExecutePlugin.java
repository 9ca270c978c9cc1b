/*
 * Runs combination offset for a model from a form with a period range, version, data type and a
 * grid of organisation ranges. On opening, it fills the model and business model from the caller's
 * custom parameters and restores the periods, version and data type from this user's latest run
 * log for the model. beforeF7Select opens dimension member pickers, and closedCallBack writes the
 * picked member back. execute validates the form, turns it into one OffsetExecuteParam per
 * organisation view and queues each on a shared static thread pool. onProgress then polls the page
 * cache for progress, messages and a log entry to report.
 */
package kd.epm.eb.formplugin.combinoffset;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.epm.eb.business.combinoffset.OffsetExecuteParam;
import kd.epm.eb.business.combinoffset.OffsetExecutor;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.enums.OffsetExecuteStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberF7.ParameterF7Builder;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 合并抵消执行
 */
public class OffsetExecutePlugin extends AbstractFormPlugin implements ProgresssListener, BeforeF7SelectListener {


    /**
     * Field keys of the form; the three bar keys are toolbar item keys handled in itemClick, and
     * beginperiod and endperiod are both period member fields.
     */
    private static final String CTRL_KEY_MODEL = "model";
    private static final String CTRL_KEY_BUSMODEL = "busmodel";
    private static final String CTRL_KEY_DATATYPE = "datatype";
    private static final String CTRL_KEY_VERSION = "version";
    private static final String CTRL_KEY_ENTRYENTITY = "entryentity";
    private static final String CTRL_KEY_ORG = "org";
    private static final String CTRL_KEY_ORG_VIEW = "orgview";
    private static final String CTRL_KEY_BEGINPEIOD = "beginperiod";
    private static final String CTRL_KEY_ENDPEIOD = "endperiod";
    private static final String CTRL_KEY_PROGRESSBAR = "progressbar";
    private static final String CTRL_KEY_BAREXECUTE = "barexecute";
    private static final String CTRL_KEY_BARBACKGROUNDEXE = "barbackgroundexe";
    private static final String CTRL_KEY_BARCANCEL = "barcancel";


    /**
     * Listens to clicks on both toolbars and routes the seven listed fields to beforeF7Select,
     * which replaces their default pickers.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap", "showtoolbarap");
        PluginUtils.registerF7Listener(new String[]{CTRL_KEY_MODEL, CTRL_KEY_BUSMODEL, CTRL_KEY_DATATYPE, CTRL_KEY_VERSION, CTRL_KEY_ORG, CTRL_KEY_BEGINPEIOD, CTRL_KEY_ENDPEIOD}, true, false, this);
    }

    /**
     * The progress bar calls onProgress back only after start() has been called on it, which
     * execute does for a foreground run.
     */
    @Override
    public void registerListener(EventObject e) {
        ProgressBar progressBar = this.getControl(CTRL_KEY_PROGRESSBAR);
        progressBar.addProgressListener(this);
    }

    /**
     * The caller passes the model and business model ids as strings. The model field is always
     * locked, but the business model field is locked only when an id was passed. Saved choices are
     * restored once both ids are set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String busmodelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_BUSMODEL_ID");
        if (!StringUtils.isEmpty(modelId)) {
            // Long.valueOf throws NumberFormatException if the parameter is not a decimal number.
            this.getModel().setValue("model", Long.valueOf(modelId));
        }
        if (!StringUtils.isEmpty(busmodelId)) {
            this.getModel().setValue("busmodel", Long.valueOf(busmodelId));
            this.getView().setEnable(false, CTRL_KEY_BUSMODEL);
        }
        this.getView().setEnable(false, CTRL_KEY_MODEL);
        setUserSelect(IDUtils.toLong(modelId), IDUtils.toLong(busmodelId));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case CTRL_KEY_BAREXECUTE:
                execute(false);
                break;
            case CTRL_KEY_BARBACKGROUNDEXE:
                execute(true);
                break;
            case CTRL_KEY_BARCANCEL:
                this.cancelExecute();
                break;
            case "addrow": {
                this.getModel().createNewEntryRow(CTRL_KEY_ENTRYENTITY);
                break;
            }
            case "deleterow": {
                // Deleting works on the grid's selected row indexes; with none selected, a tip is
                // shown and no row changes.
                int[] rows = getEnterySelectRows();
                if (rows.length > 0) {
                    this.getModel().deleteEntryRows(CTRL_KEY_ENTRYENTITY, rows);
                } else {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先选择要操作的数据行。", "OffsetExecutePlugin_0", "epm-eb-formplugin", new Object[0]));
                }
                break;
            }
        }
    }

    /**
     * getOffsetExecuteParam throws KDBizException on any invalid input. It runs before the buttons
     * are locked and before any task is queued, so a rejected run leaves the form usable.
     */
    private void execute(boolean backgroundExe) {
        List<OffsetExecuteParam> paramList = getOffsetExecuteParam();
        // Both execute buttons are disabled once the input is valid and before the tasks are queued,
        // so a second click cannot submit the same run twice. They are not enabled again here.
        this.getView().setEnable(false, CTRL_KEY_BAREXECUTE, CTRL_KEY_BARBACKGROUNDEXE);
        // The caller's login IP and trace id are read on the request thread and set again inside
        // each pooled task. That way the worker's RequestContext carries the same values, and the
        // current context is also handed to the pool.
        String loginIP = RequestContext.getOrCreate().getLoginIP();
        String traceId = RequestContext.getOrCreate().getTraceId();
        // One task per organisation view; the tasks run in parallel within the pool's limits and
        // in no guaranteed order.
        paramList.forEach(param -> getThreadPool().execute(() -> {
            RequestContext.getOrCreate().setLoginIP(loginIP);
            RequestContext.getOrCreate().setTraceId(traceId);
            OffsetExecutor offsetExecutor = new OffsetExecutor(param, this.getView().getPageId(), traceId);
            offsetExecutor.execute();
        }, RequestContext.get()));

        // Set for background runs too; until this flag exists, onProgress returns without touching
        // the bar.
        this.getPageCache().put("startprogress", "true");
        // A foreground run starts the bar at 0 percent and keeps the page open. A background run
        // closes the page at once, leaving the queued tasks to finish in the pool.
        if (!backgroundExe) {
            ProgressBar progressBar = this.getControl(CTRL_KEY_PROGRESSBAR);
            progressBar.start();
            progressBar.setPercent(0, ResManager.loadKDString("执行中", "OffsetExecutePlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            this.getView().close();
        }

        // The operation log is written right after queuing, so it records the submission, not the
        // outcome of the tasks.
        this.writeLog("execute", new MultiLangEnumBridge("执行合并抵消", "OffsetExecutePlugin_8", "epm-eb-formplugin"),
                new MultiLangEnumBridge("合并抵消已执行。", "OffsetExecutePlugin_9", "epm-eb-formplugin"));
    }

    /**
     * Opens a modal list of the offset entries that were not generated for the log entry whose id
     * is cached under logEntryId. The page id joins this page's id and that log id, so page "p1"
     * with log "42" gets "p1_42". A bus model id of 0 is passed as the string "0".
     */
    private void showForm() {
        //显示表单
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setFormId("eb_offsetexecute_report");
        formShowParameter.setBillFormId("eb_offsetexelogentry");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCaption(ResManager.loadKDString("未生成抵销分录列表", "OffsetExecutePlugin_10", "epm-eb-formplugin", new Object[0]));
        String logEntryId = this.getPageCache().get("logEntryId");
        formShowParameter.setCustomParam("logEntryId", this.getPageCache().get("logEntryId"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId() + "");
        formShowParameter.setCustomParam("KEY_BUSMODEL_ID", this.getBusModelId() + "");
        formShowParameter.setPageId(this.getView().getPageId() + "_" + logEntryId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Reads only the newest offset log row for this model and creator, because the query is sorted
     * by createdate descending and limited to one row. So the loop parses at most one
     * parameterdata JSON. With no earlier run, nothing is restored; the organisation grid and
     * business model are never restored from the log.
     */
    private void setUserSelect(Long modelId, Long bizModelId) {
        //设置默认选择
        QFilter parameterFilter = new QFilter("model", "=", modelId);
        parameterFilter.and("creater", "=", this.getUserId());
        String selectFields = "id,creater,model,parameterdata";
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName().concat(".setUserSelect")
                , "eb_offsetexecutelog", selectFields
                , parameterFilter.toArray(), "createdate desc", 1);
        OffsetExecuteParam offsetExecuteParam = null;
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            String parameterData = next.getString("parameterdata");
            offsetExecuteParam = JSON.parseObject(parameterData, OffsetExecuteParam.class);
        }
        if (null != offsetExecuteParam) {
            //初始化开始期间 //转换为LocalDateTime
            Date startDate = offsetExecuteParam.getStartDate();
            // The saved start instant is read in the server's default time zone. The period
            // searched for runs from that start to the last day of the same month at LocalTime.MAX
            // minus its 999,999,999 nanoseconds, that is 23:59:59 exactly.
            LocalDateTime startDateTime = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDate lastLocalDate = startDateTime.with(TemporalAdjusters.lastDayOfMonth()).toLocalDate();
            LocalDateTime of = LocalDateTime.of(lastLocalDate, LocalTime.MAX);
            LocalDateTime localDateTime = of.minusNanos(of.getNano());
            setPeriod(startDateTime, localDateTime, modelId, CTRL_KEY_BEGINPEIOD);
            //初始化结束期间
            Date endDate = offsetExecuteParam.getEndDate();
            LocalDateTime endDateTime = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            // The end period is searched for from the first day of the saved end's month at 00:00
            // to the saved end itself. Because setPeriod matches start and end exactly, only a
            // member that spans such a month is found.
            LocalDateTime firstDayOfMonth = endDateTime.with(TemporalAdjusters.firstDayOfMonth()).toLocalDate().atStartOfDay();
            setPeriod(firstDayOfMonth, endDateTime, modelId, CTRL_KEY_ENDPEIOD);
            //初始化版本
            String versionNumber = offsetExecuteParam.getVersion();
            validateAndSetMember(versionNumber, "epm_versionmembertree", modelId, bizModelId, SysDimensionEnum.Version.getNumber(), CTRL_KEY_VERSION);
            //初始化数据类型
            String dataTypeNumber = offsetExecuteParam.getDatatype();
            validateAndSetMember(dataTypeNumber, "epm_datatypemembertree", modelId, bizModelId, SysDimensionEnum.DataType.getNumber(), CTRL_KEY_DATATYPE);
        }
    }

    /**
     * Finds the period member of the model whose start and end equal the given values exactly. It
     * returns silently on any null argument, and leaves the field unchanged when no member matches
     * or the id is 0.
     */
    private void setPeriod(LocalDateTime startDateTime, LocalDateTime endDateTime, Long modelId, String controlKey) {
        boolean bol = startDateTime == null || endDateTime == null || modelId == null || StringUtils.isEmpty(controlKey);
        if (bol) {
            return;
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("startdate", "=", startDateTime);
        qFilter.and("enddate", "=", endDateTime);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id,number,startdate,enddate", qFilter.toArray());
        long dataTypeId = dynamicObject == null ? 0L : dynamicObject.getLong("id");
        if (dataTypeId != 0) {
            this.getModel().setValue(controlKey, Long.valueOf(dataTypeId));
        }
    }

    /**
     * Looks up a member of the model by number in the given member entity. It sets the field only
     * if the current user may read it: a null permission set is treated here as no restriction,
     * while a non-null set must contain the id. A missing member, id 0 or an empty number leaves
     * the field unchanged.
     */
    private void validateAndSetMember(String number, String entityNumber, Long modelId, Long bizModelId, String dimensionNumber, String ctrlkey) {
        boolean bol = StringUtils.isEmpty(number) || StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(ctrlkey) || modelId == null;
        if (bol) {
            return;
        }
        QFilter numberFilter = new QFilter("model", "=", modelId);
        numberFilter.and("number", "=", number);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityNumber, "id,number", numberFilter.toArray());
        long dataTypeId = dynamicObject == null ? 0L : dynamicObject.getLong("id");
        if (dataTypeId != 0L) {
            //判断当前用户是否有权查看此成员，再进行赋值
            Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, modelId, bizModelId, 0L, DimMembPermType.READ, true);
            if (permMembIds == null) {
                this.getModel().setValue(ctrlkey, Long.valueOf(dataTypeId));
            } else if (permMembIds.contains(dataTypeId)) {
                this.getModel().setValue(ctrlkey, Long.valueOf(dataTypeId));
            }
        }
    }

    /**
     * Static, so one pool is shared by every instance of this plugin in the JVM; getThreadPool
     * creates it on first use and returns the same one afterwards.
     */
    private static ThreadPool threadPool = null;

    public static ThreadPool getThreadPool() {
        if (threadPool == null) {
            threadPool = OffsetExecuteThreadPool.createExecutorService("controlCalcPools", 2, 10);
        }
        return threadPool;
    }

    /**
     * Only flips the cached flag to "false"; onProgress then shows the cancelled text on its next
     * poll.
     */
    private void cancelExecute() {
        this.getPageCache().put("startprogress", "false");
    }

    private int[] getEnterySelectRows() {
        EntryGrid eg = this.getControl(CTRL_KEY_ENTRYENTITY);
        return eg.getSelectRows();
    }

    /**
     * Checks run in order: the grid must have rows, both periods must carry dates, and the begin
     * period's start may not be after the end period's start; equal starts pass. Each parameter
     * spans the begin period's startDate to the end period's endDate.
     */
    private List<OffsetExecuteParam> getOffsetExecuteParam() {
        long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.valueOf(modelId));
        long bizModelId = ((DynamicObject) this.getModel().getValue(CTRL_KEY_BUSMODEL)).getLong("id");
        String datatype = ((DynamicObject) this.getModel().getValue(CTRL_KEY_DATATYPE)).getString("number");
        String version = ((DynamicObject) this.getModel().getValue(CTRL_KEY_VERSION)).getString("number");

        DynamicObject beginPeriod = (DynamicObject) this.getModel().getValue(CTRL_KEY_BEGINPEIOD);
        DynamicObject endPeriod = (DynamicObject) this.getModel().getValue(CTRL_KEY_ENDPEIOD);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CTRL_KEY_ENTRYENTITY);
        if (entryEntity.getRowCount() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择合并范围。", "OffsetExecutePlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        if (beginPeriod == null || endPeriod == null || beginPeriod.getDate("startDate") == null || endPeriod.getDate("startDate") == null || endPeriod.getDate("endDate") == null) {
            throw new KDBizException(ResManager.loadKDString("请选择日期范围。", "OffsetExecutePlugin_3", "epm-eb-formplugin", new Object[0]));
        }

        if (beginPeriod.getDate("startDate").after(endPeriod.getDate("startDate"))) {
            throw new KDBizException(ResManager.loadKDString("开始期间不允许晚于结束期间。", "OffsetExecutePlugin_7", "epm-eb-formplugin", new Object[0]));
        }

        // 组织视图 - 组织成员列表
        Map<Long, Set<String>> viewMems = new HashMap<>(16);
        // Step 1.1: 查询范围内数据
        for (DynamicObject dy : entryEntity) {
            // Rows with no organisation are skipped. Each organisation is expanded by the row's
            // range through the model cache. Only non-leaf members are kept, and they are grouped
            // by the row's org view, so duplicates across rows collapse into one set.
            DynamicObject org = (DynamicObject) dy.get("org");
            if (org != null) {
                Long viewId = ((DynamicObject) dy.get("orgview")).getLong("id");
                Set<String> orgNumbers = viewMems.computeIfAbsent(viewId, k -> new HashSet<>(16));
                List<Member> members = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewId,
                        org.getString("number"), dy.getInt("range"));
                members.forEach(e -> {
                    if (!e.isLeaf()) {
                        orgNumbers.add(e.getNumber());
                    }
                });
            }
        }

        // Step 1.2: 排除非合并节点
        List<OffsetExecuteParam> paramList = viewMems.entrySet().stream().map(entry -> {

            // A view whose rows produced only leaf members still has a key with an empty set, and
            // it yields no parameter.
            Long viewId = entry.getKey();
            Set<String> orgNumbers = entry.getValue();
            if (CollectionUtils.isEmpty(orgNumbers)) {
                return null;
            }

            // Removes the numbers that this view marks as not being merger nodes. For example, {A,
            // B, C} with B flagged false in this view becomes [A, C]; if every number is removed,
            // the view is dropped.
            QFBuilder qb = new QFBuilder();
            qb.add("model", "=", modelId);
            qb.add("mergernode", "=", false);
            qb.add("number", "in", orgNumbers.toArray());
            qb.add("view", "=", viewId);
            DynamicObjectCollection toRemove = QueryServiceHelper.query("eb_viewmember", "id, number, name", qb.toArrays());
            toRemove.forEach(e -> orgNumbers.remove(e.getString("number")));

            if (CollectionUtils.isEmpty(orgNumbers)) {
                return null;
            }

            return new OffsetExecuteParam(modelId, bizModelId, datatype, version, beginPeriod.getDate("startDate"), endPeriod.getDate("endDate"), viewId, new ArrayList<>(orgNumbers));
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // Thrown when no view kept a merger node, so execute never queues an empty run.
        if (paramList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选合并范围中无合并节点。", "OffsetExecutePlugin_4", "epm-eb-formplugin", new Object[0]));
        }

        return paramList;
    }

    /**
     * Called by the progress bar on each poll. progress, logEntryId, msg and status are read from
     * the page cache, but this class never writes them. A missing progress counts as 0.
     */
    @Override
    public void onProgress(ProgressEvent e) {
        String startProgress = this.getPageCache().get("startprogress");
        if (StringUtils.isEmpty(startProgress)) {
            return;
        }
        int progress = 0;
        String cacheProgress = this.getPageCache().get("progress");
        String text = ResManager.loadKDString("执行中", "OffsetExecutePlugin_1", "epm-eb-formplugin", new Object[0]);
        if (StringUtils.isNotEmpty(cacheProgress)) {
            progress = Integer.parseInt(cacheProgress);
        }
        // At 100 or more, the run is treated as finished: the cancel button is locked, the
        // unfinished-entry list opens if a log entry id is cached, and the cached message is shown
        // as a success or a tip depending on whether status equals SUCCESS's index.
        if (progress >= 100) {
            text = ResManager.loadKDString("执行完成", "OffsetExecutePlugin_5", "epm-eb-formplugin", new Object[0]);
            this.getView().setEnable(false, CTRL_KEY_BARCANCEL);

            if (this.getPageCache().get("logEntryId") != null) {
                this.showForm();
            }

            if (this.getPageCache().get("msg") != null) {
                String status = this.getPageCache().get("status");
                if (OffsetExecuteStatusEnum.SUCCESS.getIndex().equals(status)) {
                    this.getView().showSuccessNotification(this.getPageCache().get("msg"));
                } else {
                    this.getView().showTipNotification(this.getPageCache().get("msg"));
                }
            }

            this.getView().hideLoading(false);
        }
        // Checked after completion, so a cancelled flag wins: progress 100 with startprogress
        // "false" shows 100 percent with the cancelled text.
        if (startProgress.equals("false")) {
            text = ResManager.loadKDString("已取消执行", "OffsetExecutePlugin_6", "epm-eb-formplugin", new Object[0]);
        }
        e.setProgress(progress);
        e.setText(text);
    }

    /**
     * The model field keeps the standard list picker, filtered by the model filters. Every other
     * field is limited to the current model. The business model field gets only that list filter,
     * and the remaining fields get a member tree picker built from the same settings.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if (key.equals("model")) {
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else {
            ParameterF7Builder builder = new ParameterF7Builder("single");
            builder.setOpenAnalyseView(false).setForceDisableView(true);
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model.id", "=", this.getModelId()));
            // The organisation picker uses the grid row's org view, or the business model's Entity
            // view when none is set, which is then written back to orgview. It offers merger nodes
            // only.
            if (key.equals(CTRL_KEY_ORG)) {
                Object viewIdObj = this.getModel().getValue(CTRL_KEY_ORG_VIEW);
                Long viewId;
                if (viewIdObj == null) {
                    viewId = this.getOrgViewId();
                    this.getModel().setValue(CTRL_KEY_ORG_VIEW, viewId);
                } else {
                    viewId = ((DynamicObject) viewIdObj).getLong("id");
                }
                builder.setDefauteViewid(viewId);
                qFilterList.add(new QFilter("mergernode", "=", Boolean.TRUE));
            } else if (key.equals(CTRL_KEY_BEGINPEIOD) || key.equals(CTRL_KEY_ENDPEIOD) || key.equals(CTRL_KEY_VERSION) || key.equals(CTRL_KEY_DATATYPE)) {
                // Period, version and data type pickers show the tree but allow only leaf members
                // to be selected.
                builder.setKeepTree(true);
                builder.setOnlyNeedLeaf(true);
            }
            builder.setqFilters(qFilterList);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            if (!key.equals(CTRL_KEY_BUSMODEL)) {
                // The single-tree parameter built above is copied setting by setting into the
                // member F7 parameter that actually opens the picker, with the dimension taken
                // from getCurrentDimNumber.
                SingleTreeF7Parameter f7Parameter = (SingleTreeF7Parameter) builder.build();
                BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
                String dimNumber = this.getCurrentDimNumber(basedataEdit.getKey());
                MemberF7Parameter f7Param = NewF7Utils.singleF7(this.getModelId(), NewF7Utils.getDimension(this.getModelId(), dimNumber), ListSelectedRow.class.getName());
                f7Param.setBusModelId(this.getBusModelId());
                if (IDUtils.isNotNull(f7Parameter.getViewId())) {
                    f7Param.setViewId(f7Parameter.getViewId());
                }
                if (CollectionUtils.isNotEmpty(f7Parameter.getDataSetIds())) {
                    f7Param.setDatasetIds(f7Parameter.getDataSetIds());
                }
                f7Param.setOnlySelLeaf(f7Parameter.isOnlyLeaf());
                f7Param.setShowVariable(f7Parameter.isNeedVar());
                f7Param.setVerifyPermission(f7Parameter.isCheckPerm());
                f7Param.setEnableView(f7Parameter.isForceDisableView());
                f7Param.setHideDecompose(!f7Parameter.isQueryDecompose());
                f7Param.setShowDebitAndCredit(f7Parameter.isShowDrcrdirect());
                if (f7Parameter.getOptionalNumber() != null && !f7Parameter.getOptionalNumber().isEmpty()) {
                    List<Member> members = f7Param.getModelCacheHelper().getMembers(f7Param.getDimensionNumber(), f7Param.getViewId(), f7Parameter.getOptionalNumber());
                    f7Param.setSelectRangeIds(members.stream().filter(Objects::nonNull).map(BaseCache::getId).collect(Collectors.toSet()));
                }

                // At this point the show parameter holds the list filters set just above, so the
                // model and merger-node conditions reach the member picker as custom filters.
                if (e.getFormShowParameter() instanceof ListShowParameter) {
                    List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
                    if (CollectionUtils.isNotEmpty(qFilters)) {
                        f7Param.addCustomCommFilter(qFilters);
                    }
                }

                // Organisation, version and data type require write permission on the member;
                // periods keep the picker's default permission type.
                if (key.equals(CTRL_KEY_ORG) || key.equals(CTRL_KEY_VERSION) || key.equals(CTRL_KEY_DATATYPE)) {
                    f7Param.setPermType(DimMembPermType.WRITE);
                }
                // The callback id is the field key with the DIMF7_ prefix, which closedCallBack
                // strips to know which field to fill.
                NewF7Utils.openF7(e, f7Param, new CloseCallBack(this, "DIMF7_" + key));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // A picker closed without a choice returns null and changes nothing.
        if (evt.getReturnData() == null) {
            return;
        }
        String actionId = evt.getActionId();
        if (actionId.startsWith("DIMF7_")) {
            // For example, "DIMF7_version" gives the field key "version". Only the first returned
            // row is used, because the pickers are single-select.
            String key = actionId.replaceFirst("DIMF7_", "");
            ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
            ListSelectedRow selectedRow = rows.get(0);
            this.getModel().setValue(key, selectedRow.getPrimaryKeyValue());
            if (key.equals(CTRL_KEY_ORG)) {
                // Written after the org value so that the picked member's own view replaces the
                // default view that propertyChanged assigns on an org change; with no viewid, that
                // default stays.
                Long viewId = (Long) selectedRow.getDataMap().get("viewid");
                if (viewId != null) {
                    this.getModel().setValue(CTRL_KEY_ORG_VIEW, viewId);
                }
            }
        }
    }

    /**
     * The org view is the one the model cache binds to the current business model for the Entity
     * dimension; with no business model id, 0 is passed.
     */
    private Long getOrgViewId() {
        Long modelId = this.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        return modelCache.getViewByBusModelAndDimNumber(this.getBusModelId(), SysDimensionEnum.Entity.getNumber());
    }

    /**
     * Gives the dimension that beforeF7Select opens for each field; both period fields map to the
     * budget period dimension, and unknown keys fall back to the superclass.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        switch (controlKey) {
            case CTRL_KEY_DATATYPE:
                return SysDimensionEnum.DataType.getNumber();
            case CTRL_KEY_VERSION:
                return SysDimensionEnum.Version.getNumber();
            case CTRL_KEY_ORG:
                return SysDimensionEnum.Entity.getNumber();
            case CTRL_KEY_BEGINPEIOD:
            case CTRL_KEY_ENDPEIOD:
                return SysDimensionEnum.BudgetPeriod.getNumber();
            default:
                return super.getCurrentDimNumber(controlKey);
        }
    }

    /**
     * Only a null parameter falls back to the superclass; any other string goes to Long.parseLong,
     * which throws on non-numeric text.
     */
    @Override
    public Long getModelId() {
        // 优先取页面传入的模型id
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (modelId != null) {
            return Long.parseLong(modelId);
        } else {
            return super.getModelId();
        }
    }

    /**
     * Returns 0 when the caller passed no business model id or an empty one; that 0 then flows
     * into the report parameters and the member pickers.
     */
    public Long getBusModelId() {
        String busModelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_BUSMODEL_ID");
        if (StringUtils.isNotEmpty(busModelId)) {
            return Long.valueOf(busModelId);
        } else {
            return 0L;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equals(CTRL_KEY_MODEL)) {
            // When IDUtils.isNotNull accepts the new model id, the user's selection state is saved
            // for it and the id is cached under KEY_MODEL_ID. A cleared model becomes 0 and saves
            // nothing.
            Object ob = e.getChangeSet()[0].getNewValue();
            Long modelId = ob == null ? 0L : ((DynamicObject) ob).getLong("id");
            if (IDUtils.isNotNull(modelId)) {
                // 切换模型时，保存用户选择状态
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                // 记录模型id
                this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
            }
        } else if (e.getProperty().getName().equals(CTRL_KEY_DATATYPE)) {
            // 数据类型
        } else if (e.getProperty().getName().equals(CTRL_KEY_ORG)) {
            // Any change of organisation resets its view to the business model's Entity view, so a
            // view from a previous pick is not kept.
            this.getModel().setValue(CTRL_KEY_ORG_VIEW, this.getOrgViewId());
        }
    }


    /**
     * Thin factory for the shared pool: a named cached pool with the given core and maximum thread
     * counts.
     */
    static class OffsetExecuteThreadPool {
        private static ThreadPool createExecutorService(String poolName, int coreThread, int maxThread) {
            return ThreadPools.newCachedThreadPool(poolName, coreThread, maxThread);
        }
    }

}
