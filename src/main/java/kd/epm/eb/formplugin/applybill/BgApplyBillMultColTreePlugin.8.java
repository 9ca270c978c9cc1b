package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

public class BgApplyBillMultColTreePlugin extends BgApplyBillBasePlugin {

    protected Map<String, ApplyBillEntityNodeData> allNodeEntryData = null;
    protected Map<String, DetailMembBillData> allDetailData = null;

    private void updateNowEntryAggData(String entityKey, ApplyBillEntityData entityData) {
        DetailMembBillData detailMembBillData = getOrCacheDetailData(entityKey, null);
        EntryTemplateConfig templateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);
        List<String> dimKeysList = templateConfig.getDimKeysList();
        Set<String> allAggColumnKeys = templateConfig.getAggKeys();
        int rowSize = entityData.getRowIds().size();
        // The map is reused across rows and cleared at the end of each pass, so each aggregate
        // lookup sees only its own row's dimension members.
        Map<String, String> dimMembNums = new HashMap<>(16);
        StringBuilder sb = new StringBuilder();
        for (int rowIndex = 0; rowIndex < rowSize; rowIndex++) {
            for (String dimColumnKey : dimKeysList) {
                EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowIndex, dimColumnKey);
                dimMembNums.put(dimColumnKey, cellBaseData.getNumber());
                sb.append(cellBaseData.getNumber()).append(',');
            }
            Map<String, BigDecimal> data = ApplyBillAggHelper.getInstance().getData(dimMembNums, detailMembBillData,
                allAggColumnKeys, templateConfig);
            for (Map.Entry<String, BigDecimal> dataEntry : data.entrySet()) {
                entityData.addCellOtherData(rowIndex, dataEntry.getKey(), dataEntry.getValue());
            }
            sb.setLength(0);
            dimMembNums.clear();
        }
    }

    private boolean updateAllEntryModifiedData(String entityKey, ApplyBillEntityData nowNodeData,
        ApplyBillEntityData toNodeData) {
        Map<String, Set<Long>> changedRowIds = getChangedRowIds();
        // computeIfAbsent leaves an empty set in the map even when nothing changed, but the page
        // cache is written only when a row changed.
        Set<Long> cRowIds = changedRowIds.computeIfAbsent(entityKey, key -> new HashSet<>(16));
        boolean hasChangedRow = syncChangeOnNodeData(nowNodeData, toNodeData, cRowIds);
        if (hasChangedRow) {
            cacheChangedRowIds(changedRowIds);
        }
        return hasChangedRow;
    }

    private boolean syncChangeOnNodeData(ApplyBillEntityData nowNodeData, ApplyBillEntityData toNodeData,
        Set<Long> cRowIds) {
        int rowIndexSource = 0;
        boolean hasChangedRow = false;
        List<Boolean> rowChangeds = (List<Boolean>) (List) nowNodeData.getRowChanged();
        for (Boolean b : rowChangeds) {
            // Unboxing fails if the list holds a null.
            boolean rowChanged = b;
            if (rowChanged) {
                Long rowId = nowNodeData.getRowIbByIndex(rowIndexSource);
                if (cRowIds != null) {
                    cRowIds.add(rowId);
                }
                hasChangedRow = true;
                if (toNodeData != null) {
                    // A changed row that is missing from the target still counts as changed and is
                    // recorded in cRowIds. Only its value copy is skipped.
                    int rowIndexTarget = toNodeData.getRowIndexByRowId(rowId);
                    if (rowIndexTarget == -1) {
                        // The source index must advance on every path, or it falls out of step
                        // with the rowChanged list.
                        rowIndexSource++;
                        continue;
                    }
                    Set<String> otherDataKeys = toNodeData.getOtherDataKeys();
                    // Only keys the target already carries as other data are copied.
                    for (String key : otherDataKeys) {
                        toNodeData.addCellOtherData(rowIndexTarget, key,
                            nowNodeData.getCellOtherData(rowIndexSource, key));
                    }
                    toNodeData.setRowChanged(rowIndexTarget, true);
                }
            }
            rowIndexSource++;
        }
        return hasChangedRow;
    }

    @Override
    protected void afterInitEntityData() {
        super.afterInitEntityData();
        // Node path display is refreshed before the row relation values and reject text are set.
        updateAllEntryNodePathShow();
        afterInitRowData();
    }

    private void afterInitRowData() {
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entryKey, tempConfig) -> {
            // Biz entries are skipped; only the remaining entries get relation values and reject
            // text.
            if (isBizEntry(entryKey)) {
                return;
            }
            int rowCount = getModel().getEntryRowCount(entryKey);
            if (rowCount > 0) {
                List<Integer> rowIndexs = CommonServiceHelper.buildIntArrays(rowCount);
                updateRowsRelationValues(rowIndexs, tempConfig);
                setRowRejectTxt(entryKey, rowIndexs);
            }
        });
    }

    @Override
    public void onGetControl(final OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Only controls whose key starts with "path_" are built here. Each is created as a Label
        // with this plugin as its click listener.
        if (key == null || !key.startsWith("path_")) {
            return;
        }
        Label label = new Label();
        label.setKey(key);
        label.setView(this.getView());
        label.setModel(this.getModel());
        label.addClickListener(this);
        e.setControl(label);
    }

    protected void updateAllEntryNodePathShow() {
        Map<String, ApplyBillEntityNodeData> billEntityNodeData = getAllBillEntityNodeData();
        for (Map.Entry<String, ApplyBillEntityNodeData> entry : billEntityNodeData.entrySet()) {
            updatePathShow(entry.getKey(), entry.getValue().getNodes());
        }
    }

    protected DetailMembBillData getSourceData(String entryKey) {
        return getOrCacheDetailData(entryKey, null);
    }

    protected void cacheAllSourceData() {
        if (allDetailData == null) {
            return;
        }
        // Values are never null here, so every loaded entry is rewritten to the page cache.
        allDetailData.forEach(this::getOrCacheDetailData);
    }

    protected Map<String, DetailMembBillData> getAllSourceData() {
        if (allDetailData == null) {
            allDetailData = new HashMap<>(16);
        }
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        // Main entries are reloaded only when the template has more than twice as many entries as
        // are held in memory. For example, with 6 template entries, 2 loaded entries triggers a
        // reload (6 > 4), but 3 does not (6 > 6 is false).
        if (entryTemplateConfig.size() > allDetailData.size() * 2) {
            for (String key : entryTemplateConfig.keySet()) {
                if (isMainEntry(key)) {
                    getOrCacheDetailData(key, null);
                }
            }
        }
        return allDetailData;
    }

    protected void cacheSourceData(String entryKey) {
        if (allDetailData == null) {
            return;
        }
        DetailMembBillData detailMembBillData = allDetailData.get(entryKey);
        if (detailMembBillData == null) {
            return;
        }
        getOrCacheDetailData(entryKey, detailMembBillData);
    }

    /**
     * A null argument reads from memory, then from the page cache. A non-null argument is written
     * to both the page cache and the map. The deserialized object gets its template config from
     * the current form parameter.
     */
    protected DetailMembBillData getOrCacheDetailData(String entryKey, DetailMembBillData detailMembBillData) {
        if (allDetailData == null) {
            allDetailData = new HashMap<>(16);
        }
        String cacheKey = "DetailRowBillData_" + entryKey;
        if (detailMembBillData == null) {
            // A null result from computeIfAbsent stores no mapping, so a later call reads the page
            // cache again instead of caching the miss.
            detailMembBillData = allDetailData.computeIfAbsent(entryKey, key -> {
                String cacheStr = (String)getPageCache().getBigObject(cacheKey);
                if (notEmpty(cacheStr)) {
                    DetailMembBillData billData =
                        (DetailMembBillData)SerializationUtils.deSerializeFromBase64(cacheStr);
                    if (billData != null) {
                        billData.setTemplateConfig(getTempConfig(entryKey));
                    }
                    return billData;
                }
                return null;
            });
        } else {
            getPageCache().putBigObject(cacheKey, SerializationUtils.serializeToBase64(detailMembBillData));
            allDetailData.put(entryKey, detailMembBillData);
        }
        return detailMembBillData;
    }

    protected ApplyBillEntityData getCurrentNodeData(String mainEntryKey) {
        ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(mainEntryKey, null);
        if (entityNodeData == null) {
            return null;
        }
        return entityNodeData.getCurrentNodeData();
    }

    protected Map<String, ApplyBillEntityNodeData> getAllBillEntityNodeData() {
        if (allNodeEntryData == null) {
            allNodeEntryData = new HashMap<>(16);
        }
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        // Same rule as for the source data: with 6 template entries, node data is reloaded only
        // while fewer than 3 entries are in memory.
        if (entryTemplateConfig.size() > allNodeEntryData.size() * 2) {
            for (String key : entryTemplateConfig.keySet()) {
                if (isMainEntry(key)) {
                    getOrCacheBillEntityNodeData(key, null);
                }
            }
        }
        return allNodeEntryData;
    }

    protected void cacheAllBillEntityNodeData(boolean clearAll) {
        if (allNodeEntryData == null) {
            return;
        }
        if (clearAll) {
            // Only keys currently in memory are removed from the page cache. Cached entries that
            // were never loaded into the map stay in the page cache.
            for (String entryKey : allNodeEntryData.keySet()) {
                String cacheKey = "ApplyBillEntityNodeData_" + entryKey;
                getPageCache().removeBigObject(cacheKey);
            }
            allNodeEntryData = new HashMap<>(16);
        } else {
            // Map values are never null, so every in-memory entry is serialized back to the page
            // cache.
            allNodeEntryData.forEach(this::getOrCacheBillEntityNodeData);
        }

    }

    protected ApplyBillEntityNodeData getOrCacheBillEntityNodeData(String entryKey,
        ApplyBillEntityNodeData entityNodeData, boolean backDefault) {
        String cacheKey = "ApplyBillEntityNodeData_" + entryKey;
        if (allNodeEntryData == null) {
            allNodeEntryData = new HashMap<>(10);
        }
        if (entityNodeData == null) {
            // With backDefault, a missing entry becomes an empty node-data object held in memory
            // only. It reaches the page cache only when it is written back later.
            entityNodeData = allNodeEntryData.computeIfAbsent(entryKey, key -> {
                String cacheStr = (String)getPageCache().getBigObject(cacheKey);
                if (notEmpty(cacheStr)) {
                    return (ApplyBillEntityNodeData)SerializationUtils.deSerializeFromBase64(cacheStr);
                }
                if (backDefault) {
                    return new ApplyBillEntityNodeData();
                }
                return null;
            });
        } else {
            allNodeEntryData.put(entryKey, entityNodeData);
            getPageCache().putBigObject(cacheKey, SerializationUtils.serializeToBase64(entityNodeData));
        }
        return entityNodeData;
    }

    protected void cacheBillEntryNodeData(String entryKey) {
        if (allNodeEntryData == null) {
            return;
        }
        ApplyBillEntityNodeData entityNodeData = allNodeEntryData.get(entryKey);
        if (entityNodeData == null) {
            return;
        }
        getOrCacheBillEntityNodeData(entryKey, entityNodeData);
    }

    protected ApplyBillEntityNodeData getOrCacheBillEntityNodeData(String entryKey,
        ApplyBillEntityNodeData entityNodeData) {
        return getOrCacheBillEntityNodeData(entryKey, entityNodeData, false);
    }

    @Override
    protected void saveBillData(BillSaveEventArgs eventArgs) {
        Map<String, DetailMembBillData> detailDatas = getAllSourceData();
        Map<String, Map<Long, Map<String, Object>>> changeAuditData = getOrCacheColumnInitData(null);
        BgApplyENtryInfo eNtryInfo = getEntryInfoFromFormParam();
        String billNumber = getBillNumber();
        Long userId = UserUtils.getUserId();
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());

        Long currentOrgId = (Long)getValue("collectorg", "id");
        Long lastCollectOrg = getOrCacheLastCollectOrg(null);
        // A change of collect org since the last cached one deletes every row of this bill number
        // from each entry table before the inserts run.
        boolean needDelOldRecord = lastCollectOrg != null && !lastCollectOrg.equals(currentOrgId);
        Map<String, List<AuditRecordObj>> allAuditRecordObjs = new HashMap<>(16);
        Map<String, List<Integer>> allToDelRowIndex = new HashMap<>(16);
        Map<String, Map<Integer, Long>> allNewRowIndexMapId = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        for (Map.Entry<String, EntryTemplateConfig> entry : eNtryInfo.getEntryTemplateConfig().entrySet()) {
            String entityKey = entry.getKey();
            if (isBizEntry(entityKey)) {
                continue;
            }
            List<AuditRecordObj> auditRecordList = new ArrayList<>(16);
            allAuditRecordObjs.put(entityKey, auditRecordList);
            EntryTemplateConfig templateConfig = entry.getValue();
            Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
            BigDecimal unitData = getUnitData(templateConfig.getUnit());
            List<BaseColumn> main_columns = templateConfig.selectEntryColumnsNoDimText();
            main_columns.removeIf(BaseColumn::isIgnoreDB);
            String tableName = templateConfig.getEntryTable();
            Map<Long, Map<String, Object>> entityAllChangeVals = changeAuditData.get(entityKey);
            // Every non-biz entry must have detail data here; a missing one fails on the next
            // line. getAllSourceData loads main entries only.
            DetailMembBillData detailData = detailDatas.get(entityKey);
            // Row statuses must be rebuilt before getSourceDataRowStatus is read below.
            detailData.initRowStatusByRowId();
            Map<String, Integer> columnMapIndex = templateConfig.getColumnIndex();
            // Columns marked ignore-DB were removed above, so changes to those keys are dropped by
            // selectChangeVal. A duplicate column key makes toMap throw IllegalStateException.
            Map<String, BaseColumn> columnMap = main_columns.stream().collect(Collectors.toMap(p -> p.getKey(), p -> p));
            List<String> dimColumnKeys = templateConfig.getDimKeysList();
            List<Object[]> toSaveRowsData = new ArrayList<>(16);
            List<Object[]> toUpdateRowsData = new ArrayList<>(16);
            Map<Integer, Long> rowIndexMapId = new HashMap<>(16);
            List<Integer> todelRowIndexs = new ArrayList<>(16);
            selectNewRowInfo(toSaveRowsData, templateConfig, getBillType(), billNumber, entityKey, detailData,
                unitData, rowIndexMapId, todelRowIndexs);
            allToDelRowIndex.put(entityKey, todelRowIndexs);
            updateAuditRecord(templateConfig.getCurrencyColumnKeys(), entityAllChangeVals, unitData);
            Map<String, List<Object[]>> toUpdateVals = new HashMap<>(16);
            // Audit records for brand-new rows are built before the changed-row loop adds new-edit
            // rows to the same list.
            if (!toSaveRowsData.isEmpty()) {

                for (Object[] rowVal : toSaveRowsData) {
                    AuditRecordObj recordObj = selectNewRowAuditRecord(rowVal, templateConfig);
                    addBaseInfo2AuditReocrd(templateConfig, billNumber, recordObj, auditRecordList);
                }
                eventArgs.setReloadPage(true);
                eventArgs.setHasNewRow(true);
            }

            if (entityAllChangeVals != null) {
                Map<String, Object> moddifVals = new HashMap<>(16);
                for (Map.Entry<Long, Map<String, Object>> changedDataEntry : entityAllChangeVals.entrySet()) {
                    Long rowId = changedDataEntry.getKey();
                    RowDataStatus rowDataStatus = detailData.getSourceDataRowStatus().get(rowId);
                    // A changed row with no status in the detail data gets no audit record and no
                    // database write.
                    if (rowDataStatus == null) {
                        continue;
                    }
                    Object[] rowData = detailData.getAllRowData().get(rowDataStatus.getRowIndex());
                    Map<String, BigDecimal> bizData = null;
                    // Aggregated business values are computed only for non-detail rows, from the
                    // detail data matched by the row's dimension members.
                    if (!rowDataStatus.isDetail()) {
                        Map<String, String> dimMembParam =
                            selectRowDimMembNum(dimColumnKeys, rowData, columnMapIndex,
                                templateConfig.selectColumnMapDimNum(), modelCacheHelper, dimViewMap);
                        bizData = ApplyBillAggHelper.getInstance().getData(dimMembParam, detailData,
                            templateConfig.getAggKeys(), templateConfig);
                    }
                    // Scales the row's currency cells to the stored unit in place. The audit
                    // record and the copies queued below must be built between this call and the
                    // divide-back at the end of the loop.
                    updateUnit(rowData, unitData, templateConfig.getCurrencyColumnKeys(), templateConfig.getColumnIndex(), false);
                    updateUnit(bizData, unitData, templateConfig.getCurrencyColumnKeys());
                    AuditRecordObj recordObj = selectRowAuditRecord(rowData, templateConfig, false, rowDataStatus.isDetail(), changedDataEntry.getValue(),
                        bizData);
                    addBaseInfo2AuditReocrd(templateConfig, billNumber, recordObj, auditRecordList);
                    // New-edit rows join the insert list after the new-row audit records were
                    // built, so each is audited once, by the record above. Unlike the rows from
                    // selectNewRowInfo, they do not set the reload flag.
                    if (rowDataStatus.isNewEdit()) {
                        setDefaultColumnVal(rowData, rowId, getBillType(), billNumber, EntityRowDataType.EDIT_NOTDETAIL.getNumber(),
                            main_columns, columnMapIndex);
                        Object[] rowDataCopy = Arrays.copyOf(rowData, rowData.length);
                        toSaveRowsData.add(rowDataCopy);
                    } else {
                        // The currency key set is empty because the row was already scaled above;
                        // passing the real keys here would scale those values a second time.
                        selectChangeVal(moddifVals, rowData, Collections.emptySet(), unitData,
                            changedDataEntry.getValue().keySet(), columnMap, columnMapIndex);
                        ApplyBillPluginUitl.selectToUpdateVal(moddifVals, templateConfig.getEntryTable(), userId, now, rowId, toUpdateVals);
                        Object[] rowDataCopy = Arrays.copyOf(rowData, rowData.length);
                        toUpdateRowsData.add(rowDataCopy);
                    }
                    // Undoes the scaling from the first updateUnit call so the in-memory row is
                    // back at display scale. The copies queued for insert or update were taken
                    // before this, so they keep the stored-unit values.
                    updateUnit(rowData, unitData, templateConfig.getCurrencyColumnKeys(), templateConfig.getColumnIndex(), true);
                }
            }
            allToDelRowIndex.put(entityKey, todelRowIndexs);
            allNewRowIndexMapId.put(entityKey, rowIndexMapId);
            DBRoute route = new DBRoute("epm");
            if (needDelOldRecord) {
                String sql = "delete from %s where fbillnumber = ?";
                executeOrBatch(route, String.format(sql, tableName),
                    Collections.singletonList(new Object[] {billNumber}), true);
            }
            if (!toSaveRowsData.isEmpty()) {
                String insertSql = ApplyTemplateUtils.buildInsertSql(tableName, main_columns);
                // Stamps the modifier and time on each row before the batch insert.
                updateModifInfo(toSaveRowsData, userId, now);
                executeOrBatch(route, insertSql, toSaveRowsData, true);
                eventArgs.setToSaveRowsData(toSaveRowsData);
                log.info("saveDB:" + billNumber + "entry:" + entityKey + ":count:" + toSaveRowsData.size());
            }
            if (!toUpdateVals.isEmpty()) {
                // Updates are grouped by SQL text, and each group runs as one batch. The logged
                // count below is the number of statements, not rows.
                for (Map.Entry<String, List<Object[]>> toUpVal : toUpdateVals.entrySet()) {
                    executeOrBatch(route, toUpVal.getKey(), toUpVal.getValue(), true);
                }
                eventArgs.setToUpdateRowsData(toUpdateRowsData);
                log.info("udpateDB:" + billNumber + "entry:" + entityKey + ":count:" + toUpdateVals.size());
            }
        }
        eventArgs.setAllChangeRecord(allAuditRecordObjs);
        eventArgs.setToDelRowIndexs(allToDelRowIndex);
        eventArgs.setNewRowIndexMapId(allNewRowIndexMapId);
    }

    private void executeOrBatch(DBRoute route, String sql, List<Object[]> rowData, boolean isBatch) {
        // When isBatch is false, rowData is ignored and the SQL runs once with no parameters.
        if (isBatch) {
            DB.executeBatch(route, sql, rowData);
        } else {
            DB.execute(route, sql);
        }
    }

    private void updateUnit(Map<String, BigDecimal> bizData, BigDecimal unitData, Set<String> currencyColumnKeys) {
        if (bizData != null) {
            for (Map.Entry<String, BigDecimal> entry : bizData.entrySet()) {
                String key = entry.getKey();
                // Only currency keys are scaled, and null values are left as they are. Replacing
                // the value of an existing key during iteration does not change the map's
                // structure.
                if (currencyColumnKeys.contains(key)) {
                    Object val = entry.getValue();
                    if (val != null) {
                        val = changeValByUnit(val, unitData);
                        bizData.put(key, (BigDecimal)val);
                    }
                }
            }
        }
    }

    protected void updateUnit(Object[] rowData, BigDecimal unitData, Set<String> currencyColumnKeys,
        Map<String, Integer> columnIndex, boolean isDiv) {
        if (!currencyColumnKeys.isEmpty()) {
            for (String key : currencyColumnKeys) {
                // Every currency key must have a column index, otherwise unboxing the missing
                // index fails.
                int index = columnIndex.get(key);
                if (currencyColumnKeys.contains(key)) {
                    Object val = rowData[index];
                    if (val != null) {
                        // isDiv reverses the scaling that the non-divide call applied.
                        if (isDiv) {
                            val = changeValByDivideUnit(val, unitData);
                        } else {
                            val = changeValByUnit(val, unitData);
                        }
                        rowData[index] = val;
                    }
                }
            }
        }
    }

    @Override
    protected void saveQuoteInfo(BillSaveEventArgs eventArgs) {
        saveQuteInfo4AuditBill(eventArgs);
    }

    protected void selectChangeVal(Map<String, Object> changedVal, Object[] rowVals, Set<String> currencyColumnKeys,
        BigDecimal unitData, Set<String> changedKeySet, Map<String, BaseColumn> columnMap,
        Map<String, Integer> columnIndex) {
        // The output map is cleared first because the caller reuses it for each row.
        changedVal.clear();
        for (String key : changedKeySet) {
            BaseColumn column = columnMap.get(key);
            // Keys without a column are skipped. This covers ignore-DB and dimension-text columns,
            // which are left out of the column map.
            if (column == null) {
                continue;
            }
            Integer index = columnIndex.get(column.getKey());
            Object columnVal = rowVals[index];
            columnVal = selectColumnVal(column, columnVal, currencyColumnKeys, unitData);
            changedVal.put(column.getKey(), columnVal);
        }
    }
}
