package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applybill.DecpBillData;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitedDataInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.split.NewRowInfo;
import kd.epm.eb.common.split.NewRowStatusEnum;
import kd.epm.eb.common.split.SplitLogObj;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;

public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener,
        HyperLinkClickListener {

    /**
     * The order matters because checkNewRowComplete returns early once an earlier check has
     * failed. Its message therefore only appears when the preceding checks passed.
     */
    @Override
    protected void doCheckBeforeSave(BillVerifyResult verifyResult) {
        super.doCheckBeforeSave(verifyResult);
        checkMutexLockB4Op();
        checkBillStatus(verifyResult.getEventArgs().getOpKey());
        validateMustInput(verifyResult);
        checkNewRowComplete(verifyResult);
    }

    /**
     * A new row still holding a non-null rowDimMembIds list counts as incomplete. New rows of all
     * templates are checked, and each one adds its own message, so a template can be reported more
     * than once.
     */
    private void checkNewRowComplete(BillVerifyResult verifyResult) {
        if (!verifyResult.isSuccess()) {
            return;
        }
        // Template number to name, taken from main entries only. A template number missing here
        // formats as null in the message.
        Map<String, String> tempNumMapName = new HashMap<>();
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entryKey, config) -> {
            if (isMainEntry(entryKey)) {
                tempNumMapName.put(config.getNumber(), config.getName());
            }
        });
        Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
        for (NewRowInfo newRowInfo : allNewRowInfo.values()) {
            if (newRowInfo.getRowDimMembIds() != null) {
                verifyResult.addResutInfo(ResManager.loadResFormat("模板“%1”中有新增行的维度成员未设置完整。",
                        "BgApplySplitBillPlugin_34", "epm-eb-formplugin",
                        new Object[]{tempNumMapName.get(newRowInfo.getTemplateNumber())}));
                verifyResult.setSuccess(false);
            }
        }
    }

    private void checkSubmit(BillVerifyResult verifyResult) {
        if (!verifyResult.isSuccess()) {
            return;
        }
        DecpBillData decpBillData = getOrCacheDecpBillData(null);
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()) {
            String entryKey = templateConfigEntry.getKey();
            EntryTemplateConfig tempConfig = templateConfigEntry.getValue();
            if (!isMainEntry(entryKey)) {
                continue;
            }
            String splitEntryKey = getSplitEntryKey(entryKey);
            EntryTemplateConfig splitEntryConfig = getSplitEntryConfig(splitEntryKey);
            DynamicObjectCollection splitEntryRows = getModel().getEntryEntity(splitEntryKey);
            if (splitEntryRows.isEmpty()) {
                continue;
            }
            for (DynamicObject rowObj : splitEntryRows) {
                for (String splitSubKey : splitEntryConfig.getSplitSubKeyMap().values()) {
                    BigDecimal subData = rowObj.getBigDecimal(splitSubKey);
                    if (subData.compareTo(BigDecimal.ZERO) != 0) {
                        verifyResult.setSuccess(false);
                        String membNames = selectRowDimMembNames(rowObj, splitEntryConfig.getDimKeysList());
                        verifyResult.addResutInfo(ResManager.loadResFormat("模板“%1”中的行“%2”尚未完成分解。",
                                "BgApplySplitBillPlugin_35",
                                "epm-eb-formplugin", new Object[]{tempConfig.getName(), membNames}));
                        break;
                    }
                }
            }
            if (decpBillData.getNextStepNumber() == null && verifyResult.isSuccess()) {
                DetailMembBillData sourceData = getSourceData(entryKey);
                ApplyBillAggHelper applyBillAggHelper = ApplyBillAggHelper.getInstance();
                Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
                Map<String, String> columnMapDimNum = tempConfig.selectColumnMapDimNum();
                Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(tempConfig.getDatasetId());
                List<String> dimKeysList = tempConfig.getDimKeysList();
                Set<String> splitColKeys = tempConfig.getSplitSubKeyMap().keySet();
                for (Object[] rowData : sourceData.getAllRowData()) {
                    if (!applyBillAggHelper.isDetailRow(rowData)) {
                        for (String col : splitColKeys) {
                            int index = columnIndex.get(col);
                            BigDecimal subData = (BigDecimal) rowData[index];
                            if (subData.compareTo(BigDecimal.ZERO) != 0) {
                                verifyResult.setSuccess(false);
                                String membNames = selectRowDimMembNames(rowData, dimKeysList, columnIndex, columnMapDimNum, modelCacheHelper, viewIds);
                                verifyResult.addResutInfo(ResManager.loadResFormat("模板“%1”中的行“%2”尚未完成分解。",
                                        "BgApplySplitBillPlugin_35",
                                        "epm-eb-formplugin", new Object[]{tempConfig.getName(), membNames}));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins the names of the set member columns with commas, for example "East,Q1". Null columns
     * are skipped, and the result is an empty string when none is set.
     */
    private String selectRowDimMembNames(DynamicObject rowObj, List<String> dimColKeys) {
        StringBuilder sb = new StringBuilder();
        for (String colKey : dimColKeys) {
            DynamicObject membObj = rowObj.getDynamicObject(colKey);
            if (membObj != null) {
                sb.append(membObj.getString("name")).append(',');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Same format as above, but members are resolved by dimension number and view through the
     * model cache. Members not found in the cache are left out.
     */
    private String selectRowDimMembNames(Object[] rowData, List<String> dimColKeys, Map<String, Integer> columnIndex, Map<String, String> dimColMapDimNum, IModelCacheHelper modelCacheHelper, Map<String, Long> viewIs) {
        StringBuilder sb = new StringBuilder();
        for (String colKey : dimColKeys) {
            String dimNum = dimColMapDimNum.get(colKey);
            Long viewId = viewIs.get(dimNum);
            int index = columnIndex.get(colKey);
            Long membId = (Long) rowData[index];
            Member member = modelCacheHelper.getMember(dimNum, viewId, membId);
            if (member != null) {
                sb.append(member.getName()).append(',');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Returns null when no split config is registered for the key.
     */
    private EntryTemplateConfig getSplitEntryConfig(String splitEntryKey) {
        EntryTemplateConfig splitEntryConfig = getEntryInfoFromFormParam().getSplitEntryConfig().get(splitEntryKey);
        return splitEntryConfig;
    }

    @Override
    protected void afterMainEntityTabChange(String entityKey) {
        super.afterMainEntityTabChange(entityKey);
        showCurrentResultEntry(entityKey);
        changeNewRowItemShow(entityKey);
    }

    /**
     * New-row items are enabled only while the bill is not committed, the shownewrow flag is set,
     * and the entry's split dimension equals its focus dimension. A missing split key also locks
     * them.
     */
    private void changeNewRowItemShow(String currentEntityKey) {
        boolean showNewRow = (boolean) getValue("shownewrow", null);
        if (!isCommited() && showNewRow) {
            // 分解维与关注维一致时，新增行操作才可用
            String splitDimKey = getOrCacheCurrentSplitDimKeys(null).get(currentEntityKey);
            String focusDimKey = getOrCacheCurrentFocusDimKeys(null).get(currentEntityKey);
            boolean lock = splitDimKey == null || !splitDimKey.equals(focusDimKey);
            lockNewRowItems(lock);
        } else {
            lockNewRowItems(true);
        }
    }

    private void lockNewRowItems(boolean lock) {
        getView().setEnable(!lock, "addnewrow", "delnewrow");
    }

    /**
     * Result tab keys mirror entry keys, for example "entryentity2" becomes "splitresulttab2".
     */
    private void showCurrentResultEntry(String entityKey) {
        String tabKey = entityKey.replace("entryentity", "splitresulttab");
        Tab tab = getControl("tabap1");
        tab.activeTab(tabKey);
    }

    /**
     * The split column map is set before the sub split columns are added to the main template.
     */
    @Override
    protected void addCustomInfoToTempConfig(EntryTemplateConfig mainEntrytemplateConfig, String entryNumber) {
        super.addCustomInfoToTempConfig(mainEntrytemplateConfig, entryNumber);
        Map<String, String> splitColumnMap = selectSplitColumn(mainEntrytemplateConfig);
        mainEntrytemplateConfig.setSplitColumnMap(splitColumnMap);
        addCustomColumn2Main(mainEntrytemplateConfig, entryNumber);
    }

    /**
     * The suffix after "entryentity" identifies the entry, for example "entryentity3" gives "3".
     * It is used with the "h_" prefix for the sub split columns.
     */
    private void addCustomColumn2Main(EntryTemplateConfig mainEntrytemplateConfig, String entryNumber) {
        String index = entryNumber.replace("entryentity", "");
        addSubSplitColumn(mainEntrytemplateConfig, index, "h_");
    }

    /**
     * For each enabled numeric dimension data column, finds another dimension data column whose
     * every mapped dimension has the same member in this column. For example, A {D1:m1, D2:m2}
     * matches B {D1:m1} but not C {D1:m3}. A later match overwrites an earlier one, and a column
     * with no mapped dimensions matches every column. Collectors.toMap throws if a column maps the
     * same dimension twice. The LinkedHashMap keeps the columns in template order.
     */
    private Map<String, String> selectSplitColumn(EntryTemplateConfig templateConfig) {
        Map<String, String> splitColumnMap = new LinkedHashMap<>(16);
        templateConfig.getEntryColumns().forEach((column) -> {
            if (column.isEnable() && column instanceof DimensionDataColumn && (column.getFieldtype() == FieldTypeEnum.IntField || column.getFieldtype() == FieldTypeEnum.NumberField)) {
                // 查找维度成员都包含在当前列中的其他维度列
                String columnKey = column.getKey();
                List<DataMapDimension> dataMapDimensions = ((DimensionDataColumn) column).getDataMapDimensions();
                Map<Long, Long> dimMembMap = dataMapDimensions.stream()
                        .collect(Collectors.toMap(dim -> dim.getDimensionId(), dim -> dim.getDimensionRememberId()));
                l1:
                for (BaseColumn column1 : templateConfig.getEntryColumns()) {
                    if (!column1.getKey().equals(columnKey) && column1 instanceof DimensionDataColumn) {
                        List<DataMapDimension> dataMapDimensions1 = ((DimensionDataColumn) column1).getDataMapDimensions();
                        for (DataMapDimension dimension : dataMapDimensions1) {
                            Long membId = dimMembMap.get(dimension.getDimensionId());
                            if (membId == null || !membId.equals(dimension.getDimensionRememberId())) {
                                // One mismatched or absent dimension rejects the candidate, and
                                // the label jumps straight to the next column.
                                continue l1;
                            }
                        }
                        splitColumnMap.put(columnKey, column1.getKey());
                    }
                }
                // Without a matching column, the column maps to itself.
                if (!splitColumnMap.containsKey(columnKey)) {
                    // 没有匹配的列，只对当前列分解
                    splitColumnMap.put(columnKey, columnKey);
                }
            }
        });
        return splitColumnMap;
    }

    /**
     * Converts non-null currency values in place using the template unit, so the caller's cached
     * rollback maps hold the converted amounts afterwards. Templates without currency columns are
     * left untouched.
     */
    private void changeRollBackDataUnit(Map<String, Map<Long, Map<String, Object>>> allRollBackSplitData) {
        allRollBackSplitData.forEach((entryKey, rowsData) -> {
            EntryTemplateConfig tempConfig = getTempConfig(entryKey);
            Set<String> currencyColumnKeys = tempConfig.getCurrencyColumnKeys();
            if (currencyColumnKeys.size() > 0) {
                BigDecimal unitData = getUnitData(tempConfig.getUnit());
                rowsData.values().forEach(rowData -> {
                    for (String key : currencyColumnKeys) {
                        Object val = rowData.get(key);
                        if (val != null) {
                            rowData.put(key, changeValByUnit(val, unitData, true));
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves each main entry only when it has split changes, rollback data, or an initial split to
     * write. Rows with no changed keys are skipped, except new rows still in NEW status. Newly
     * entered rows are inserted as full copies, and other rows become column updates. Deleted new
     * rows are then removed, and every saved row gets a log record. The split data map is handed
     * back through eventArgs after all entries are done.
     */
    @Override
    protected void saveBillData(BillSaveEventArgs eventArgs) {
        DecpBillData decpBillData = getOrCacheDecpBillData(null);

        Map<String, Map<Long, SplitRowData>> splitRowDataMap = getAllSplitRowInfo(true);
        Map<String, DetailMembBillData> sourceData = getAllSourceData();
        String billNumber = getBillNumber();
        Long userId = UserUtils.getUserId();
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());

        DBRoute route = new DBRoute("epm");
        // 原来的回写信息
        Map<String, Map<Long, Map<String, Object>>> allRollBackSplitData = getOrCacheRollBackSplitData(null);
        // 回写数据的金额按模板单位换算
        changeRollBackDataUnit(allRollBackSplitData);
        // 原来的分解信息
        Map<String, Map<Long, Map<String, Object>>> detailRowSplitData = getOrCacheDetailRowSplitData(null);

        Long modelId = getModelId();
        Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);

        for (Map.Entry<String, Map<Long, SplitRowData>> splitDataEntry : splitRowDataMap.entrySet()) {
            List<Object[]> toSaveRowsData = new ArrayList<>();
            List<Long> toDelRowIds = new ArrayList<>(16);

            // 需要更新的
            Map<String, List<Object[]>> toUpdateVals = new HashMap<>(16);
            // 按模板记录的需要分解新增和回写的数据
            Map<Long, SplitRowData> preSplitRowDatas = splitDataEntry.getValue();
            String mainEntryKey = splitDataEntry.getKey();
            // [行id-[修改的列key]]
            Map<Long, Set<String>> modifedRowInfo = new HashMap<>(16);
            addModifiedKeys(preSplitRowDatas, modifedRowInfo);
            EntryTemplateConfig templateConfig = getTempConfig(mainEntryKey);
            BigDecimal unitData = getUnitData(templateConfig.getUnit());
            List<BaseColumn> columns = templateConfig.selectEntryColumnsNoDimText();
            Map<String, BaseColumn> columnMap = templateConfig.selectColumnMap();
            ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();

            // 首次分解且分解数据尚未初始化时，需要保存初始分解
            boolean saveInitSplit = decpBillData.isFirstStep() && decpBillData.isNotInitedDecpData();
            // 需要保存分解数据的列
            Set<String> splitColKeys = templateConfig.getSplitColumnMap().keySet();

            DetailMembBillData detailMembBillData = sourceData.get(mainEntryKey);
            // computeIfAbsent puts the empty maps into the shared maps, so detail split updates
            // for this entry reach the map returned through eventArgs.
            Map<Long, Map<String, Object>> oldSplitData = detailRowSplitData.computeIfAbsent(mainEntryKey, key -> new HashMap<>(16));
            Map<Long, Map<String, Object>> rollBackSplitData = allRollBackSplitData.computeIfAbsent(mainEntryKey, key -> new HashMap<>(16));

            Map<Long, List<SplitedDataInfo>> splitRowDataInMap = changeSplitRowData(preSplitRowDatas);
            List<SplitLogObj> toSaveLog = new ArrayList<>(16);
            if (!splitRowDataInMap.isEmpty() || !rollBackSplitData.isEmpty() || saveInitSplit) {
                // 只有有修改过的数据的，才保存
                addRollBackColToModifedKeys(modifedRowInfo, rollBackSplitData);
                for (Map.Entry<String, RowDataStatus> rowInfo : detailMembBillData.getDetailRowStatus().entrySet()) {
                    RowDataStatus rowDataStatus = rowInfo.getValue();
                    Object[] rowData = detailMembBillData.getAllRowData().get(rowDataStatus.getRowIndex());
                    Long rowId = billAggHelper.getRowId(rowData);
                    addCopyColToModifiedKeys(rowData, rowId, templateConfig.getColumnIndex(), saveInitSplit, splitColKeys, modifedRowInfo);
                    // 需要保存的变更数据
                    Set<String> modifedKeys = modifedRowInfo.get(rowId);
                    // On the initial save, detail rows take every split column even when nothing
                    // in them changed.
                    if (saveInitSplit && billAggHelper.isDetailRow(rowData)) {
                        if (modifedKeys == null) {
                            modifedKeys = new HashSet<>(16);
                        }
                        // 需要初始保存的，明细行也需要更改
                        modifedKeys.addAll(splitColKeys);
                    }
                    // Unchanged rows are saved only if they are new rows still in NEW status, and
                    // then with all split columns.
                    if (modifedKeys == null || modifedKeys.isEmpty()) {
                        NewRowInfo newRowInfo = allNewRowInfo.get(rowId);
                        if (newRowInfo == null || newRowInfo.getStatus() != NewRowStatusEnum.NEW) {
                            continue;
                        }
                        if (modifedKeys == null) {
                            modifedKeys = new HashSet<>(16);
                        }
                        // 新增行需要保存全部分解列
                        modifedKeys.addAll(splitColKeys);
                    }
                    if (rowDataStatus.isNewEdit()) {
                        setDefaultColumnVal(rowData, rowId, getBillType(), billNumber,
                                isNewRow(rowId) ? EntityRowDataType.NEW_DETAIL.getNumber() : EntityRowDataType.EDIT_NOTDETAIL.getNumber(),
                                columns, templateConfig.getColumnIndex());
                    }
                    if (rowDataStatus.isNewEdit()) {
                        // 新录入的单子要保存全部变更的数据
                        Object[] rowDataCopy = Arrays.copyOf(rowData, rowData.length);
                        // 按模板单位还原金额
                        updateUnit(rowDataCopy, unitData, templateConfig.getCurrencyColumnKeys(), templateConfig.getColumnIndex(), false);
                        Map<String, Object> changedVal = new HashMap<>(16);
                        // Currency keys are passed empty here because updateUnit has already
                        // restored the copy's amounts. The else branch converts inside
                        // selectChangeVal instead, so amounts are converted once on either path.
                        selectChangeVal(changedVal, rowDataCopy, Collections.EMPTY_SET, unitData, modifedKeys, columnMap, templateConfig.getColumnIndex());
                        if (billAggHelper.isDetailRow(rowDataCopy)) {
                            updateDetailSplitData4Save(rowId, changedVal, splitColKeys, oldSplitData, rollBackSplitData, splitRowDataInMap);
                            // Non-null aggregated values produced by the split update are written
                            // into the copy before it is inserted and logged.
                            backSubDataToNewRow(changedVal, rowDataCopy, templateConfig.getColumnIndex(), templateConfig.getAggKeys());
                        }
                        toSaveLog.add(new SplitLogObj(billNumber, templateConfig.getNumber(), changedVal, rowId, userId, now, modelId));
                        toSaveRowsData.add(rowDataCopy);
                    } else {
                        // 取变更的值，金额列按模板单位换算
                        Map<String, Object> changedVal = new HashMap<>(16);
                        selectChangeVal(changedVal, rowData, templateConfig.getCurrencyColumnKeys(), unitData, modifedKeys, columnMap, templateConfig.getColumnIndex());
                        if (billAggHelper.isDetailRow(rowData)) {
                            updateDetailSplitData4Save(rowId, changedVal, splitColKeys, oldSplitData, rollBackSplitData, splitRowDataInMap);
                        }
                        toSaveLog.add(new SplitLogObj(billNumber, templateConfig.getNumber(), changedVal, rowId, userId, now, modelId));
                        ApplyBillPluginUitl.selectToUpdateVal(changedVal, templateConfig.getEntryTable(), userId, now, rowId, toUpdateVals);
                    }
                }
                String templateNum = templateConfig.getNumber();
                // New rows marked DELETED are matched to this entry by template number.
                allNewRowInfo.forEach((rowId, newRowInfo) -> {
                    if (newRowInfo.getTemplateNumber().equals(templateNum) && newRowInfo.getStatus() == NewRowStatusEnum.DELETED) {
                        toDelRowIds.add(rowId);
                    }
                });
                if (!toDelRowIds.isEmpty()) {
                    // One placeholder is generated per id, so the parameter array must stay the
                    // same length as toDelRowIds.
                    String delSql = "delete from " + templateConfig.getEntryTable() + " where fentryid in (" + SqlBatchUtils.getBatchParamsSql(toDelRowIds.size()) + ")";
                    executeOrBatch(route, delSql, Collections.singletonList(toDelRowIds.toArray()), false);
                    CommonServiceHelper.handleLog(getLog(), "DelRowIds:" + billNumber + ":" + templateNum, SerializationUtils.toJsonString(toDelRowIds));
                }
                if (!toSaveRowsData.isEmpty()) {
                    String insertSql = ApplyTemplateUtils.buildInsertSql(templateConfig.getEntryTable(), columns);
                    // Stamps modifier and time on the copies before they are inserted.
                    updateModifInfo(toSaveRowsData, userId, now);
                    executeOrBatch(route, insertSql, toSaveRowsData, true);
                    eventArgs.setToSaveRowsData(toSaveRowsData);
                }
                if (!toUpdateVals.isEmpty()) {
                    // Keys are update statements, and each one runs as a batch over its own
                    // parameter rows.
                    for (Map.Entry<String, List<Object[]>> toUpVal : toUpdateVals.entrySet()) {
                        executeOrBatch(route, toUpVal.getKey(), toUpVal.getValue(), true);
                    }
                }
                if (!toSaveLog.isEmpty()) {
                    List<Object[]> toSaveVals = new ArrayList<>(toSaveLog.size());
                    toSaveLog.forEach(log -> toSaveVals.add(log.getSaveObj()));
                    // Each SplitLogObj.getSaveObj row must supply the eight values in this column
                    // order.
                    String insertSql = "insert into t_eb_splitmodifylog(fid,fbillnumber,ftempnumber,flogtext,fmodifyrowid,fcreator,fcreatedate,fmodelid) values(?,?,?,?,?,?,?,?)";
                    executeOrBatch(route, insertSql, toSaveVals, true);
                }
            }
        }
        // 回传分解数据
        eventArgs.setDetailRowSplitData(detailRowSplitData);
    }

    /**
     * Overwrites only aggregated columns with non-null values. All other cells of the row keep
     * their current values.
     */
    private void backSubDataToNewRow(Map<String, Object> changedVal, Object[] rowData, Map<String, Integer> columnIndex, Set<String> aggKeys) {
        changedVal.forEach((colKey, val) -> {
            if (val != null && aggKeys.contains(colKey)) {
                rowData[columnIndex.get(colKey)] = val;
            }
        });
    }

}
