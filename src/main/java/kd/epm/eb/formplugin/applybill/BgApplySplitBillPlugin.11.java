package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.BgApplySplitUtil;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.DecpBillData;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitStatus;
import kd.epm.eb.common.applybill.SplitedDataInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.split.NewRowInfo;
import kd.epm.eb.common.split.SplitDataCheckResult;
import kd.epm.eb.common.split.SplitLogObj;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.transaction.OlapTX;
import kd.epm.eb.olap.transaction.OlapTXHandle;

/**
 * Split-bill form plugin. It moves the focused split row through its split dimensions step by step
 * and undoes a submitted split in both the database and OLAP.
 */
public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener, HyperLinkClickListener {

    private DecpBillData decpBillData = null;

    private void handleNextStep() {
        String mainEntityKey = getCurrentEntityKey();
        String splitEntryKey = getSplitEntryKey(mainEntityKey);
        // A missing or 0 id means no split row is selected for this split entry, so there is
        // nothing to advance.
        Long currentSplitRowId = getOrCacheCurrentSplitRowId(null).get(splitEntryKey);
        if (currentSplitRowId == null || currentSplitRowId.equals(0L)) {
            return;
        }
        EntryTemplateConfig tempConfig = getTempConfig(mainEntityKey);
        Map<Long, SplitRowData> splitRowDataMap = getOrCacheSplitRowInfo(null, mainEntityKey);
        SplitRowData splitRowDataInfo = splitRowDataMap.get(currentSplitRowId);
        String currentFocusSplitDim = splitRowDataInfo.getCurrentFocusSplitDim();
        // A null next dimension means the focus is already on the last split dimension.
        String nextSplitDim = splitRowDataInfo.getNextSplitDim(currentFocusSplitDim);
        if (nextSplitDim == null) {
            getView().showTipNotification(ResManager.loadKDString("已是最后一个分解维度。",
                    "BgApplySplitBillPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //判断当前分解维度是否有改动数据
        SplitDataCheckResult checkResult = splitDimHasChangeData(splitRowDataInfo, currentFocusSplitDim, tempConfig);
        if (checkResult == SplitDataCheckResult.NOCHANGE) {
            getView().showTipNotification(ResManager.loadKDString("数据未改动。",
                    "BgApplySplitBillPlugin_39", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Set<Long> preSplitRowIds = splitRowDataInfo.selectPreSplitRowIdOnCurrentDim(currentSplitRowId);
        //校验待分解行是否可进行下一步
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        ApplyBillEntityData currentNodeData = getCurrentNodeData(mainEntityKey);
        DetailMembBillData sourceData = getSourceData(mainEntityKey);
        Set<String> splitColKeys = tempConfig.getSplitColumnMap().keySet();
        // Every row awaiting split on the current dimension must have each split column at null or
        // zero, meaning its amount has been fully distributed. One non-zero value blocks the step.
        for (int rowIndx = 0; rowIndx < currentNodeData.getRowIds().size(); rowIndx++) {
            Long rowId = currentNodeData.getRowIbByIndex(rowIndx);
            if (!preSplitRowIds.contains(rowId)) {
                continue;
            }
            String rowDimMembIdStr = billAggHelper.getRowDimMembIdStr(currentNodeData, rowIndx, tempConfig.getDimKeysList());
            RowDataStatus rowDataStatus = sourceData.getDetailRowStatus().get(rowDimMembIdStr);
            Object[] rowData = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
            for (String splitCol : splitColKeys) {
                BigDecimal subData = (BigDecimal) rowData[tempConfig.getColumnIndex().get(splitCol)];
                if (subData != null && subData.compareTo(BigDecimal.ZERO) != 0) {
                    getView().showTipNotification(ResManager.loadKDString("待分解行未完成分解，不允许进行下一步。",
                            "BgApplySplitBillPlugin_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
        }

        // This runs after the residual check on purpose. Changes made only on new rows are
        // reported only once the source rows are fully distributed.
        if (checkResult == SplitDataCheckResult.OLNYNEWROWCHANGE) {
            getView().showTipNotification(ResManager.loadKDString("所有数据已分解到明细行。",
                    "BgApplySplitBillPlugin_37", "epm-eb-formplugin", new Object[0]));
            return;
        }

        //判断是否有新增行未设置好维度
        Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
        for (Map.Entry<Long, NewRowInfo> newRowInfoEntry : allNewRowInfo.entrySet()) {
            NewRowInfo rowInfo = newRowInfoEntry.getValue();
            Long preSplitRowId = rowInfo.getPreSplitRowId();
            Long refLevelOneSplitRowId = rowInfo.getRefLevelOneSplitRowId();
            if (rowInfo.getRowDimMembIds() != null
                    && preSplitRowIds.contains(refLevelOneSplitRowId)
                    && currentSplitRowId.equals(preSplitRowId)) {
                getView().showTipNotification(ResManager.loadKDString("新增行的维度成员未设置完整。",
                        "BgApplySplitBillPlugin_38", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        // The dimension is advanced only when the focus is on the furthest dimension reached. If
        // the focus was moved back, only the focus moves forward. Changed rows are marked before
        // advancing, and the next dimension starts with an empty split map.
        if (currentFocusSplitDim.equals(splitRowDataInfo.getCurrentSplitDim())) {
            markRowNotPastZero(splitRowDataInfo, splitRowDataInfo.getCurrentSplitDim(),
                    tempConfig.getSplitColumnMap().keySet(), true);
            splitRowDataInfo.setCurrentSplitDim(nextSplitDim);
            splitRowDataInfo.getSplitedRows().put(nextSplitDim, new HashMap<>(16));
        }
        splitRowDataInfo.setCurrentFocusSplitDim(nextSplitDim);
        updateSplitResultEntryData(mainEntityKey, splitEntryKey, currentSplitRowId, splitRowDataMap, null, nextSplitDim);
        updateSplitDimPathShow(mainEntityKey, currentSplitRowId);
        // Passing the edited map stores it back in the cache. Without this call, the step change
        // would be lost on the next request.
        getOrCacheSplitRowInfo(splitRowDataMap, mainEntityKey);
    }

    /**
     * 判断分解维度是否有改动数据，并且判断改动是否只由新增行引起
     */
    private SplitDataCheckResult splitDimHasChangeData(SplitRowData splitRowDataInfo,
                                                       String splitDim    , EntryTemplateConfig tempConfig) {
        Map<Long, SplitedDataInfo> splitedDataInfoMap = splitRowDataInfo.getSplitedRows().get(splitDim);
        boolean hasChange = false;
        boolean olnyNewRowChange = true;
        if (splitedDataInfoMap != null && !splitedDataInfoMap.isEmpty()) {
            Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
            for (Map.Entry<Long, SplitedDataInfo> entry : splitedDataInfoMap.entrySet()) {
                Long rowId = entry.getKey();
                SplitedDataInfo splitedDataInfo = entry.getValue();
                if (!noChangeSplitData(splitedDataInfo, tempConfig.getSplitColumnMap().keySet())) {
                    hasChange = true;
                    if (!allNewRowInfo.containsKey(rowId)) {
                        olnyNewRowChange = false;
                        break;
                    }
                }
            }
        }
        SplitDataCheckResult result;
        if (!hasChange) {
            result = SplitDataCheckResult.NOCHANGE;
        } else if (olnyNewRowChange) {
            result = SplitDataCheckResult.OLNYNEWROWCHANGE;
        } else {
            result = SplitDataCheckResult.NONEWROWCHANGE;
        }
        return result;
    }

    /**
     * With isPast true, only rows whose split data changed get pastByZero set to false, and
     * unchanged rows keep their flag. With isPast false, every row is set to true.
     */
    private void markRowNotPastZero(SplitRowData splitRowDataInfo, String currentSplitDim, Set<String> splitColKeys, boolean isPast) {
        Map<Long, SplitedDataInfo> splitedDataInfoMap = splitRowDataInfo.getSplitedRows().get(currentSplitDim);
        if (splitedDataInfoMap != null) {
            splitedDataInfoMap.values().forEach(rowData -> {
                if (isPast) {
                    if (!noChangeSplitData(rowData, splitColKeys)) {
                        rowData.setPastByZero(false);
                    }
                } else {
                    rowData.setPastByZero(true);
                }
            });
        }
    }

    private void handlePreStep() {
        String currentEntityKey = getCurrentEntityKey();
        SplitRowData currentSplitRowData = getCurrentSplitRowData(currentEntityKey);
        if (currentSplitRowData != null) {
            String currentSplitDim = currentSplitRowData.getCurrentSplitDim();
            String currentFocusSplitDim = currentSplitRowData.getCurrentFocusSplitDim();
            // Going back is offered only when the focus is on the current split dimension and a
            // previous one exists. Otherwise the action does nothing and shows no message.
            if (currentFocusSplitDim.equals(currentSplitDim)) {
                String preSplitDim = currentSplitRowData.getPreSplitDim(currentFocusSplitDim);
                if (preSplitDim != null) {
                    getView().showConfirm(ResManager.loadKDString("将撤销当前分解维度的修改，是否继续？",
                            "BgApplySplitBillPlugin_18", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("preStep", this));
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The base class handles its own callbacks first. Here only a Yes answer triggers an
        // action.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (event.getResult() == MessageBoxResult.Yes) {
            if ("preStep".equals(callBackId)) {
                rollbackDimSplit();
            } else if ("AutoSplit".equals(callBackId)) {
                autoSplit();
            } else if ("unSumbmitSplitBill".equals(callBackId)) {
                unSubmitBill();
            } else if ("delNewRow".equals(callBackId)) {
                delNewRow();
            } else if ("rollBackAll".equals(callBackId)) {
                rollbackALlData();
            }
        }
    }

    /**
     * 撤销提交：回滚db和olap中的分解数据
     */
    private void unSubmitBill() {
        checkMutexLockB4Op();
        LogHelper logHelper = new LogHelper(getBillNumber(), log);
        // The DB and OLAP rollbacks share one OlapTX. Any failure marks the transaction for
        // rollback and is rethrown, so neither side stays half undone. The split status goes back
        // to SPLITING only after both steps succeed.
        try (OlapTXHandle tx = OlapTX.required("saveBillData")) {
            try {
                rollBackDbForUnSubmit();
                logHelper.addInfoLog("rollBackDbForUnSubmit");
                rollBackOlapForUnSubmit();
                logHelper.addInfoLog("rollBackOlapForUnSubmit");
                DecpBillData decpBillData = getOrCacheDecpBillData(null);
                BgApplySplitUtil.getInstance().saveBillEditInfo(decpBillData.getBillId(), SplitStatus.SPLITING);
                decpBillData.setSplited(false);
            } catch (Throwable e) {
                tx.markRollback();
                log.info(this.getClass().getName() + "unSubmitBill:" + ThrowableHelper.toString(e));
                throw e;
            }
        }
        // The form is refreshed only after the transaction block closes, so the reload reads the
        // rolled-back data.
        updateModifyInfo();
        reloadEntityData();
        logHelper.addInfoLog("reloadEntityData");
        clearPreSplitRowStatus();
        updateFormBySubmitStatus(false);
        getView().showSuccessNotification(ResManager.loadKDString("撤销成功", "BgApplySplitBillPlugin_19", "epm-eb-formplugin", new Object[0]));
    }

    private void clearPreSplitRowStatus() {
        //预分解维度数据 - 清空
        getOrCacheCurrentSplitRowId(new HashMap<>());
        getEntryInfoFromFormParam().getEntryTemplateConfig().keySet().forEach(entryKey -> {
            if (isMainEntry(entryKey)) {
                updateSplitDimPathShow(entryKey, null);
            }
        });
    }

    private void rollBackDbForUnSubmit() {
        List<Long> toDelBillIDs = null;
        // The ids are removed from the page cache as soon as they are read, so a repeated call
        // finds nothing. With no ids, nothing is rolled back.
        String nextBillNums = getPageCache().get("unSumbmitSplitBillIds");
        if (StringUtils.isNotEmpty(nextBillNums)) {
            getPageCache().remove("unSumbmitSplitBillIds");
            toDelBillIDs = SerializationUtils.fromJsonStringToList(nextBillNums, Long.class);
        }
        if (toDelBillIDs == null || toDelBillIDs.isEmpty()) {
            return;
        }
        Map<Long, String> tempIdMapEntry = getTempIdMapEntry();
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        Map<String, Map<Long, Map<String, Object>>> detailRowSplitData = getOrCacheDetailRowSplitData(null);
        DynamicObjectCollection billObjs = QueryServiceHelper.query("eb_bgdecompose", "id,billnumber,modifydate",
                new QFilter[]{new QFilter("id", "in", toDelBillIDs)});
        // The modify time is checked before any row or table is changed.
        checkModifyTimeBeforeUnSubmit(billObjs);
        Map<String, Set<Long>> toDelRowIds = new HashMap<>(16);
        Map<String, Map<String, List<Object[]>>> allToUpdateVals = new HashMap<>(16);
        Long userId = UserUtils.getUserId();
        Long modelId = getModelId();
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());
        List<Long> splitBillIds = billObjs.stream().map(billOjb -> billOjb.getLong("id")).collect(Collectors.toList());
        Map<Long, Map<String, Map<Long, SplitRowData>>> allSplitBillDatas = BgApplySplitUtil.getInstance().querySplitedRowDatas(splitBillIds, tempIdMapEntry);
        List<SplitLogObj> toSaveLogInfo = new ArrayList<>(16);
        StringBuilder billIdNumsStr = new StringBuilder();
        for (DynamicObject billObj : billObjs) {
            Long billId = billObj.getLong("id");
            Map<String, Map<Long, SplitRowData>> splitRowDataMap = allSplitBillDatas.get(billId);
            String currentBillNum = billObj.getString("billnumber");
            // Every queried bill goes into the log text, including bills with no split row data.
            billIdNumsStr.append('(').append(billId).append('-').append(currentBillNum).append(')');
            if (splitRowDataMap == null) {
                continue;
            }
            for (Map.Entry<String, Map<Long, SplitRowData>> entry : splitRowDataMap.entrySet()) {
                String entryKey = entry.getKey();
                DetailMembBillData sourceData = getSourceData(entryKey);
                Map<Long, RowDataStatus> sourceDataRowStatus = sourceData.getSourceDataRowStatus();
                // The row status by row id is built on first use.
                if(sourceDataRowStatus==null||sourceDataRowStatus.isEmpty()){
                    sourceData.initRowStatusByRowId();
                    sourceDataRowStatus = sourceData.getSourceDataRowStatus();
                }
                Map<Long, SplitRowData> splitedData = entry.getValue();
                Map<Long, List<SplitedDataInfo>> splitRowData = changeSplitRowData(splitedData);
                EntryTemplateConfig tempConfig = getTempConfig(entryKey);
                BigDecimal unitData = getUnitData(tempConfig.getUnit());
                Set<String> splitColKeys = tempConfig.getSplitSubKeyMap().keySet();
                Set<String> modifyKeys = tempConfig.getModifKeys();
                Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
                Map<Long, Map<String, Object>> detaiRowSubData = detailRowSplitData.get(entryKey);
                Map<String, List<Object[]>> toUpdateVals = allToUpdateVals.computeIfAbsent(entryKey, key -> new HashMap<>(16));
                for (Map.Entry<Long, List<SplitedDataInfo>> splitRowEntry : splitRowData.entrySet()) {
                    Long rowId = splitRowEntry.getKey();
                    // Rows with no modified split values need neither a rollback nor a log entry.
                    Map<String, Object> modifSplitData = selectAllModifSplitData(splitRowEntry.getValue(), modifyKeys, true, true);
                    if (modifSplitData.isEmpty()) {
                        continue;
                    }
                    turnVal(modifSplitData);
                    RowDataStatus rowDataStatus = sourceDataRowStatus.get(rowId);
                    if(rowDataStatus!=null){
                        Object[] rowData = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
                        //如果本次撤销会删除这一行，则不再执行下面的步骤
                        String billNumber = billAggHelper.getBillNumberOnRow(rowData);
                        // A row created by the bill being undone is deleted instead of restored.
                        // Its values are not rolled back, and it is logged as US_D.
                        if (currentBillNum.equals(billNumber)) {
                            toDelRowIds.computeIfAbsent(entryKey, key -> new HashSet<>(16)).add(rowId);
                            toSaveLogInfo.add(new SplitLogObj("US_D", currentBillNum, tempConfig.getNumber(), null, rowId, userId, now, modelId));
                            continue;
                        }
                        // Currency columns are adjusted by the entry's unit before the modified
                        // values are rolled back into the row.
                        updateUnit(rowData, unitData, tempConfig.getCurrencyColumnKeys(), columnIndex, false);
                        if (billAggHelper.isDetailRow(rowData)) {
                            if (detaiRowSubData != null) {
                                setSubDataToRowData(rowData, detaiRowSubData.get(rowId), splitColKeys, columnIndex);
                            }
                        }
                        ApplyBillPluginUitl.rollBackVal(rowData, tempConfig.getColumnIndex(), modifSplitData);
                        toSaveLogInfo.add(new SplitLogObj("US_U", currentBillNum, tempConfig.getNumber(), modifSplitData, rowId, userId, now, modelId));
                        ApplyBillPluginUitl.selectToUpdateVal(modifSplitData, tempConfig.getEntryTable(), userId, now, rowId, toUpdateVals);
                    }
                }
            }
        }
        DBRoute route = new DBRoute("epm");
        // This is always true here, because an empty id list returned earlier.
        if (toDelBillIDs.size() > 0) {
            // Split row data is deleted before the bill main records that it references by
            // splitbillid.
            DeleteServiceHelper.delete("eb_splitedrowdata", new QFilter[]{new QFilter("splitbillid", "in", toDelBillIDs)});
            //删除拆分单主信息
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("eb_bgdecompose"), toDelBillIDs.toArray());
        }
        if (toDelRowIds.size() > 0) {
            for (Map.Entry<String, Set<Long>> entry : toDelRowIds.entrySet()) {
                String entryKey = entry.getKey();
                Set<Long> rowIds = entry.getValue();
                if (rowIds == null || rowIds.size() <= 0) {
                    continue;
                }
                EntryTemplateConfig tempConfig = getTempConfig(entryKey);
                String sql = "delete from %s where fentryid in (%s)";
                // One placeholder is built per row id, and all ids go in a single parameter array,
                // so this runs as one plain statement.
                executeOrBatch(route, String.format(sql, tempConfig.getEntryTable(), SqlBatchUtils.getBatchParamsSql(rowIds.size())), Collections.singletonList(rowIds.toArray()), false);
            }
        }
        if (allToUpdateVals.size() > 0) {
            for (Map.Entry<String, Map<String, List<Object[]>>> entry : allToUpdateVals.entrySet()) {
                Map<String, List<Object[]>> toUpdateVals = entry.getValue();
                if (toUpdateVals == null || toUpdateVals.size() <= 0) {
                    continue;
                }
                for (Map.Entry<String, List<Object[]>> toUpVal : toUpdateVals.entrySet()) {
                    // Each key is an update statement, and its value holds one parameter array per
                    // row, run as a batch.
                    executeOrBatch(route, toUpVal.getKey(), toUpVal.getValue(), true);
                }
            }
        }

        if (!toSaveLogInfo.isEmpty()) {
            List<Object[]> toSaveVals = new ArrayList<>(toSaveLogInfo.size());
            toSaveLogInfo.forEach(log -> toSaveVals.add(log.getSaveObj()));
            // getSaveObj must return values in this column order, eight of them.
            String insertSql = "insert into t_eb_splitmodifylog(fid,fbillnumber,ftempnumber,flogtext,fmodifyrowid,fcreator,fcreatedate,fmodelid) values(?,?,?,?,?,?,?,?)";
            DB.executeBatch(route, insertSql, toSaveVals);
        }
        CommonServiceHelper.handleLog(getLog(), "UnSubmitSplitBill:" + getBillNumber(), billIdNumsStr.toString());
    }

    private void executeOrBatch(DBRoute route, String sql, List<Object[]> paramsList, boolean isBatch) {
        if (isBatch) {
            DB.executeBatch(route, sql, paramsList);
        } else {
            // Only the first parameter array is used when not batching.
            DB.execute(route, sql, paramsList.get(0));
        }
    }

}
