/*
 * Backs up a dataset's cube to a downloadable file, lists recorded data-change transactions for
 * chosen dimension members, and writes the values of selected logged rows back into the cube.
 * Changing the model, business model or dataset clears the dimension and log entries and reloads
 * the dimensions, so log rows always match the current selection. Backup and recovery both open a
 * Yes/No confirm whose callback id is the button key, and confirmCallBack routes to the worker
 * method. Recovery reads only rows that the log query has already filled in the logs entry.
 */
package kd.epm.eb.formplugin.dataanalyse;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * 数据分析 - 数据相关的一些工具
 */
public class BgDataToolsPlugin extends BgBaseDataPlugin {
    /**
     * Receives warnings for unparsable trace ids and metadata lookups, and the timing summary of
     * each recovery.
     */
    private static final Log log = LogFactory.getLog(BgDataToolsPlugin.class);

    /**
     * Start time for the log query; afterCreateNewData sets it to the day before today.
     */
    private static final String FIELD_DATETIME = "datetime";
    /**
     * Optional trace id typed as hex text and converted with TraceIdUtil.hexToId before querying.
     */
    private static final String FIELD_TRACE = "trace";
    /**
     * Passed as the size argument of the command-log query.
     */
    private static final String FIELD_LOG_SIZE = "logsize";

    /**
     * Each button key is also the confirm callback id, so itemClick and confirmCallBack switch on
     * the same constants.
     */
    private static final String BTN_BACKUP = "btnbackup";
    private static final String BTN_QUERY_LOG = "btnquerylog";
    private static final String BTN_RECOVER_DATA = "btnrecoverdata";

    // 日志分录
    private static final String ENTRY_LOGS = "logs";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Both toolbars are registered so that itemClick receives their button clicks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addItemClickListeners("commtoolbar");
    }

    /**
     * Recovery starts hidden and disabled on a new form; it is still dispatched in itemClick if it
     * is shown elsewhere.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.FALSE, BTN_RECOVER_DATA);
        this.getView().setEnable(Boolean.FALSE, BTN_RECOVER_DATA);

        // 昨天 ~
        CalendarHelper helper = new CalendarHelper();
        // Moves the helper's current date back one day before the value is written to the datetime
        // field.
        helper.setDay(helper.getYear(), helper.getCurrentlyMonth(), helper.getCurrentlyDay() - 1);
        this.getModel().setValue(FIELD_DATETIME, helper.getTime());
    }

    /**
     * Puts noNeedDefaultQFilter=true into the show parameter of the model picker before it opens.
     */
    @Override
    protected void beforeF7Select_model(BeforeF7SelectEvent event) {
        // 设置属性
        event.getFormShowParameter().setCustomParam("noNeedDefaultQFilter", "true");
    }

    /**
     * A model change empties the dimension and log entries first, so no stale rows stay for
     * recovery, which checks each row's member count against the current dimensions.
     */
    @Override
    protected void propertyChanged_model(PropertyChangedArgs event) {
        super.propertyChanged_model(event);
        this.getModel().deleteEntryData("dimensions");
        this.getModel().deleteEntryData(ENTRY_LOGS);
        Object object = this.getPropertyChangedValue(event);
        if (object instanceof DynamicObject) {
            // 切换体系
            DynamicObject _model = (DynamicObject) object;
            // An EB-type model needs no business model, so that field is cleared and dimensions
            // load without a dataset; other models get a default business model instead.
            if (BizModel.isEBByModel(_model)) {
                // 清空业务模型
                this.getModel().setValue("busmodel", null);
                // 重新加载维度
                this.loadDimension(_model, null);
            } else {
                // 设置默认的业务模型
                this.setDefaultBusModel((DynamicObject) object);
            }
        } else {
            // A cleared model also clears the business model.
            this.getModel().setValue("busmodel", null);
        }
    }

    /**
     * A business model change empties both entries; a new value picks a default dataset and a
     * cleared value clears the dataset.
     */
    @Override
    protected void propertyChanged_busModel(PropertyChangedArgs event) {
        super.propertyChanged_busModel(event);
        this.getModel().deleteEntryData("dimensions");
        this.getModel().deleteEntryData(ENTRY_LOGS);
        Object object = this.getPropertyChangedValue(event);
        if (object instanceof DynamicObject) {
            // 设置默认的数据集
            this.setDefaultDataset(this.getBizModel(), (DynamicObject) object);
        } else {
            this.getModel().setValue("dataset", null);
        }
    }

    /**
     * Dimensions are reloaded for the current model and dataset; the logs entry is not cleared
     * here.
     */
    @Override
    protected void propertyChanged_dataset(PropertyChangedArgs event) {
        super.propertyChanged_dataset(event);
        // 重新加载维度
        this.loadDimension(this.getBizModel(), this.getDataset());
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Item keys other than the three buttons fall through without action.
        switch (itemKey) {
            case BTN_BACKUP: {
                this.click_backup();
                break;
            }
            case BTN_QUERY_LOG: {
                this.click_queryLog();
                break;
            }
            // 恢复数据
            case BTN_RECOVER_DATA: {
                this.click_recoverData();
                break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes answer continues; No or closing the box does nothing.
        if (event.getResult() != MessageBoxResult.Yes) {
            return;
        }
        switch (event.getCallBackId()) {
            case BTN_BACKUP: {
                this.callBack_backup();
                break;
            }
            // 恢复数据
            case BTN_RECOVER_DATA: {
                this.callBack_recoverData();
                break;
            }
        }
    }


    /**
     * The model is always checked. The business model and dataset are checked only for non-EB
     * models, and the dataset only if the business model passed, so an EB model needs only a valid
     * model.
     */
    protected boolean verify() {
        // 校验体系
        boolean re = this.verifyModel();
        if (re && !BizModel.isEBByModel(this.getBizModel())) {
            // 校验业务模型
            re = this.verifyBusModel();
            if (re) {
                // 校验数据集
                re = this.verifyDataset();
            }
        }
        return re;
    }

    @Override
    protected void click_selectMembers() {
        // Opens member selection for the current model, business model and dataset ids, with the
        // final flag set to true.
        selectMembers(this.getView(), this.getModel(), this, this.getModelId(), this.getBusModelId(), this.getDatasetId(), true);
    }

    /**
     * 备份
     */
    public void click_backup() {
        // Validation failures return silently here; the verify methods handle any messages.
        if (!this.verify()) {
            return;
        }
        DynamicObject model = this.getBizModel();
        // Backup is refused unless the model id is in the list from
        // MemberPermHelper.getLimitedModelListByUser for the current user.
        if (!MemberPermHelper.getLimitedModelListByUser().contains(model.getLong("id"))) {
            this.getView().showTipNotification(ResManager.loadResFormat("用户非%1体系的管理员。", "BgmdModelList_11", "epm-eb-formplugin", model.getString("name")));
            return;
        }
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(BTN_BACKUP, this);
        this.getView().showConfirm(ResManager.loadKDString("是否备份当前数据集的数据？", "BgDataToolsPlugin_0", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, callBack);

    }

    /**
     * Runs only after the user confirms the backup.
     */
    public void callBack_backup() {
        try {
            // The cube of the chosen model and dataset is written to a file, turned into a
            // download by POIUtils and sent to the view.
            File file = ShrekOlapServiceHelper.backupCube(this.getModelId(), this.getDatasetId());
            // 文件导出
            POIUtils.downloadFile(this.getView(), POIUtils.downloadFile(file));
        } catch (IOException ex) {
            // An I/O failure is rethrown as a business exception that carries the original
            // message.
            throw new KDBizException(ex.getMessage());
        }
    }

    public void click_queryLog() {
        if (!this.verify()) {
            return;
        }
        DynamicObject model = this.getBizModel();
        DynamicObject dataset = this.getDataset();
        Long modelId = model.getLong("id");
        Long busModelId = this.getBusModelId();
        // With no dataset, for example under an EB model, the query receives 0 as the dataset id.
        Long datasetId = (dataset != null) ? dataset.getLong("id") : 0L;
        Map<String, Set<String>> dimMembers = this.getMemberNums();
        // At least one dimension member must be chosen, otherwise the query does not run.
        if (dimMembers.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要处理的维度成员范围，至少需要一个维度成员。", "BgDataAnalysePlugin_23", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Date date = (Date) this.getModel().getValue(FIELD_DATETIME);
        if (date == null) {
            // An empty start time defaults to the current moment.
            date = new Date();
        }
        // 定位交易ID
        Long traceId = null;
        String traceIdStr = (String) this.getModel().getValue(FIELD_TRACE);
        if (StringUtils.isNotEmpty(traceIdStr)) {
            try {
                // A trace id that fails to parse is only logged, and the query runs with a null
                // trace id.
                traceId = TraceIdUtil.hexToId(traceIdStr);
            } catch (Exception ex) {
                // 排除异常的情况
                log.warn("BgDataToolsPlugin-tran-traceId-error:" + traceIdStr);
            }
        }
        // 查询事务信息
        int logSize = (Integer) this.getModel().getValue(FIELD_LOG_SIZE);
        // Results feed fullLogs, which rebuilds the logs entry from them.
        List<BgmdShrekDao.TransactionTraceInfo> trans = BgmdShrekDao.ShrekDB.queryCommandInfo(modelId, busModelId, datasetId, dimMembers, date, traceId, logSize, this.getModelCacheHelper(modelId));
        this.fullLogs(trans);
    }

    /**
     * 填充输入项
     *
     * @param trans 事务
     */
    private void fullLogs(List<BgmdShrekDao.TransactionTraceInfo> trans) {
        // The entry is cleared before the empty check, so an empty result leaves an empty grid and
        // a tip shown for 2000 ms.
        this.getModel().deleteEntryData(ENTRY_LOGS);
        if (trans == null || trans.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有查询到数据修改记录，请缩小维度成员范围再继续或者调整起始时间。", "BgDataToolsPlugin_10", "epm-eb-formplugin", new Object[0]), 2000);
            return;
        }
        // 查询操作日志信息
        Map<String, List<Map<String,Object>>> logsMap = this.queryOperationLog(trans);
        // Caches entity display names by entity number for this call only, so each entity's
        // metadata is looked up at most once.
        Map<String, String> entityMap = Maps.newLinkedHashMapWithExpectedSize(100);

        int index = 0;
        // All rows are created in one batch between beginInit and endInit, and updateView
        // refreshes the grid once at the end.
        this.getModel().beginInit();
        this.getModel().batchCreateNewEntryRow(ENTRY_LOGS, trans.size());
        for (BgmdShrekDao.TransactionTraceInfo _tran : trans) {
            this.getModel().setValue("value", _tran.value, index);
            // The transaction time is preferred; the record time is used only when the transaction
            // time is null.
            this.getModel().setValue("time", (_tran.tranTime != null) ? _tran.tranTime : _tran.time, index);
            // Members are joined with commas in the order the query returns them; recovery splits
            // on commas and matches position i to dimension i.
            this.getModel().setValue("member", StringUtils.join(_tran.members, ','), index);
            this.getModel().setValue("storage", (_tran.storage != null) ? _tran.storage.getName() : "", index);
            this.getModel().setValue("command", _tran.command, index);
            this.getModel().setValue("traceid", _tran.traceStr, index);
            // 操作日志信息
            List<Map<String,Object>> logs = logsMap.get(_tran.traceStr);
            if (logs!=null && !logs.isEmpty()) {
                // Only the first operation log of a trace fills user, operation and entity.
                Map<String,Object> logMap = logs.get(0);
                if (logMap != null) {
                    this.getModel().setValue("user", logMap.get("creater.name"), index);
                    this.getModel().setValue("operation", logMap.get("operation") + "(" + logMap.get("description") + ")", index);

                    // The display name falls back to the raw entity number when metadata is
                    // missing or the lookup throws.
                    String entityName = entityMap.computeIfAbsent((String) logMap.get("entitynumber"), entityNumber -> {
                        try {
                            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
                            if (type == null) {
                                return entityNumber;
                            }
                            return LanguageUtils.getLocaleValue(type.getDisplayName());
                        } catch (Exception ex) {
                            log.warn("parse-metadata-error", ex);
                            return entityNumber;
                        }
                    });
                    this.getModel().setValue("entitynumber", entityName, index);
                }
            }
            index++;
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_LOGS);
    }

    /**
     * 查询与追踪日志对应的操作日志
     *
     * @param trans 追踪日志信息
     * @return 追踪日志对应的操作日志信息
     */
    private Map<String, List<Map<String,Object>>> queryOperationLog(List<BgmdShrekDao.TransactionTraceInfo> trans) {
        if (trans == null || trans.isEmpty()) {
            return Collections.EMPTY_MAP;
        }
        // Null trace strings are dropped and duplicates collapse in the set, so several
        // transactions sharing one trace are queried once.
        Set<String> traceIds = trans.stream().filter(t -> t.traceStr != null).map(t -> t.traceStr).collect(Collectors.toSet());
        return OperationLogUtil.query(traceIds);
    }

    /**
     * 恢复数据
     */
    private void click_recoverData() {
        if (!this.verify()) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_LOGS);
        // At least one logs row must be selected before the confirm is shown.
        if (entryGrid.getSelectRows() == null || entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要恢复的数据。", "BgDataToolsPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(BTN_RECOVER_DATA, this);
        this.getView().showConfirm(ResManager.loadKDString("是否恢复当前选择的数据？如果选择的维度成员相同则按数据显示的先后顺序处理。", "BgDataToolsPlugin_2", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, callBack);
    }

    /**
     * 恢复数据的确认回调
     */
    private void callBack_recoverData() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_LOGS);
        int[] rows = entryGrid.getSelectRows();
        // The selection is read again at callback time; an empty one ends without saving or
        // logging.
        if (entryGrid.getSelectRows() == null || entryGrid.getSelectRows().length == 0) {
            return;
        }
        LogStats stats = new LogStats("budget-data-log : ");
        stats.addInfo("begin-recoverData.");

        DynamicObject model = this.getBizModel();
        DynamicObject dataset = this.getDataset();
        Long modelId = model.getLong("id");
        Long datasetId = (dataset != null) ? dataset.getLong("id") : 0L;
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper(this.getModelId());
        List<Dimension> dimensions;
        // An EB model uses its full dimension list; other models use the dimensions of the
        // dataset, which must match the member count of each row.
        if (modelCacheHelper.getModelobj().isModelByEB()) {
            dimensions = modelCacheHelper.getDimensionList();
        } else {
            dimensions = modelCacheHelper.getDimensionList(datasetId);
        }
        // 维度编码与视图ID的关系
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(datasetId);
        List<BGCell> cells = Lists.newArrayListWithExpectedSize(rows.length);
        Dimension metricDim = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        // Any invalid row stops the loop with break, but cells already built are still saved.
        // Example: with rows 0, 1 and 2 selected and row 1 empty, row 0 is saved and row 2 is
        // skipped.
        for (int rowIndex : rows) {
            DynamicObject data = this.getModel().getEntryRowEntity(ENTRY_LOGS, rowIndex);
            if (data == null) {
                continue;
            }
            String memberStr = data.getString("member");
            if (StringUtils.isEmpty(memberStr)) {
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行的维度成员数据为空。", "BgDataToolsPlugin_3", "epm-eb-formplugin", rowIndex));
                break;
            }
            String[] memberNums = memberStr.split(",");
            // A row logged with a different dimension count, such as one recorded before the
            // dimensions changed, cannot be mapped and stops the loop.
            if (memberNums.length != dimensions.size()) {
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行的维度成员数据中，维度数量与体系或者数据集关联的维度不一致。", "BgDataToolsPlugin_4", "epm-eb-formplugin", rowIndex));
                break;
            }

            Map<String, String> memberNumMap = Maps.newHashMapWithExpectedSize(dimensions.size());
            int memberCount = memberNums.length;
            boolean memberExist = true;
            for (int i = 0; i < memberCount; i++) {
                Dimension dimension = dimensions.get(i);
                // Null dimensions are skipped, so their members go unchecked and are left out of
                // the member map.
                if (dimension == null) {
                    continue;
                }
                // 获取维度成员
                Member member = dimension.getMember(viewIds.get(dimension.getNumber()), memberNums[i]);
                if (member == null) {
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行的 %2 维度 %3 编码的成员不存在。", "BgDataToolsPlugin_5", "epm-eb-formplugin", rowIndex, dimension.getNumber(), memberNums[i]));
                    memberExist = false;
                    break;
                }
                memberNumMap.put(dimension.getNumber(), memberNums[i]);
            }
            if (!memberExist) {
                break;
            }
            // 获取度量的编码
            String metricNum = memberNumMap.get(SysDimensionEnum.Metric.getNumber());
            Member metric = metricDim.getMember(metricNum);
            if (metric == null) {
                this.getView().showTipNotification(ResManager.loadResFormat("编码为 %1 的度量成员不存在。", "BgDataToolsPlugin_6", "epm-eb-formplugin", metricNum));
                break;
            }
            // 构建关系对象
            BGCell bgCell = new BGCell();
            bgCell.setMemberMap(memberNumMap);
            // 设置值
            if (MetricUtils.isNumeric(metric.getDatatype())) {
                bgCell.setValue(Convert.toBigDecimal(data.get("value")));
            } else if (MetricUtils.isString(metric.getDatatype())) {
                bgCell.setValue(Convert.toStr(data.get("value")));
            } else {
                throw new IllegalStateException();
            }
            cells.add(bgCell);
        }
        // The operation log entry and the save happen only when at least one cell was built.
        if (!cells.isEmpty()) {
            stats.addInfo("recoverData-size=" + cells.size());
            // 记录操作日志
            OperationLogUtil.log("bgm",
                    "epm_datatools",
                    ResManager.loadKDString("数据恢复", "BgDataToolsPlugin_7", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("数据恢复操作", "BgDataToolsPlugin_8", "epm-eb-formplugin", new Object[0])
            );

            // 保存数据
            if (modelCacheHelper.getModelobj().isModelByEB()) {
                // Each cell's members are placed in the model's dimension order, and the saver is
                // closed by try-with-resources once all cells are added.
                String[] dimensionNum = modelCacheHelper.getDimensionNums();
                try (IShrekSave save = EbShrekOlapServiceHelper.saveData(modelCacheHelper.getModelobj(), dimensionNum, ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
                    for (BGCell _cell : cells) {
                        save.add(_cell.getMeta(dimensionNum), _cell.getValue());
                    }
                }
            } else {
                // 使用OLAP的方式保存
                SaveRequest request = new SaveRequest();
                request.setModelId(modelId);
                request.setDatasetId(datasetId);
                request.setDatas(cells);
                OlapCommService.getInstance().save(request);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("数据恢复操作完成。", "BgDataToolsPlugin_9", "epm-eb-formplugin", new Object[0]), 1500);
        }

        // The timing summary is logged whether or not anything was saved.
        stats.addInfo("end-recoverData.");
        log.info(stats.toString());
    }

}
