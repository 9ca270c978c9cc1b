package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.mutex.MutexRecordHelper;
import kd.epm.eb.common.applybill.DecpBillData;
import kd.epm.eb.common.applybill.DimensionColumnObj;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.RowDimMembGroup;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitedDataInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.split.NewRowInfo;
import kd.epm.eb.common.split.NewRowStatusEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;

public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener,
        HyperLinkClickListener {

    /**
     * Groups every SplitedDataInfo by row id. A row that appears under several split dimensions
     * gets one entry for each. The pre-split row's own data is added after its split rows.
     */
    private Map<Long, List<SplitedDataInfo>> changeSplitRowData(Map<Long, SplitRowData> preSplitRowDatas) {
        Map<Long, List<SplitedDataInfo>> result = new HashMap<>(16);
        preSplitRowDatas.forEach((splitRowId, splitRowData) -> {
            splitRowData.getSplitedRows().forEach((splitDim, modifRowsData) -> {
                modifRowsData.forEach((rowId, rowData) -> {
                    List<SplitedDataInfo> splitedDataInfos = result.computeIfAbsent(rowId,
                            key -> new ArrayList<>(16));
                    splitedDataInfos.add(rowData);
                });
            });
            List<SplitedDataInfo> splitedDataInfos = result.computeIfAbsent(splitRowId, key -> new ArrayList<>(16));
            splitedDataInfos.add(splitRowData.getSplitedData());
        });

        return result;
    }

    /**
     * Each split column that changed is recomputed as old value plus modified value minus
     * rolled-back value, with a missing part counted as zero. With old 100, modified 30 and
     * rollback 20, a BigDecimal column saves 110. Nothing happens unless at least one changed key
     * is a split column.
     */
    private void updateDetailSplitData4Save(Long rowId, Map<String, Object> changedVals, Set<String> splitColKeys,
            Map<Long, Map<String, Object>> oldSplitData, Map<Long, Map<String, Object>> rollBackSplitData,
            Map<Long, List<SplitedDataInfo>> splitRowDataInMap) {
        Map<String, Object> oldData = oldSplitData.get(rowId);
        Map<String, Object> rollBackData = rollBackSplitData.get(rowId);
        List<SplitedDataInfo> modifyInfo = splitRowDataInMap.get(rowId);

        if (!Collections.disjoint(changedVals.keySet(), splitColKeys)) {
            Map<String, Object> modifSplitData = selectAllModifSplitData(modifyInfo, splitColKeys, false, false);

            for (String colKey : splitColKeys) {
                Object changeVal = changedVals.get(colKey);
                if (changeVal != null) {
                    // 明细数据变了
                    if (changeVal instanceof BigDecimal) {
                        BigDecimal toSaveVal = getZero();

                        if (rollBackData != null) {
                            BigDecimal rollVal = (BigDecimal) rollBackData.get(colKey);
                            if (rollVal != null) {
                                toSaveVal = toSaveVal.subtract(rollVal);
                            }
                        }

                        if (modifSplitData != null) {
                            BigDecimal mVal = (BigDecimal) modifSplitData.get(colKey);
                            if (mVal != null) {
                                toSaveVal = toSaveVal.add(mVal);
                            }
                        }

                        if (oldData != null) {
                            BigDecimal oldVal = (BigDecimal) oldData.get(colKey);
                            if (oldVal != null) {
                                toSaveVal = toSaveVal.add(oldVal);
                            }
                        } else {
                            // Created once and registered in oldSplitData, so later columns of the
                            // same row reuse this map.
                            oldData = new HashMap<>(16);
                            oldSplitData.put(rowId, oldData);
                        }

                        // The total goes into both the cached old data and changedVals, so the
                        // next save builds on it. Values that are neither BigDecimal nor Integer
                        // are left as they were.
                        oldData.put(colKey, toSaveVal);
                        changedVals.put(colKey, toSaveVal);
                    } else if (changeVal instanceof Integer) {
                        Integer toSaveVal = 0;
                        if (rollBackData != null) {
                            Integer rollVal = (Integer) rollBackData.get(colKey);
                            if (rollVal != null) {
                                toSaveVal = toSaveVal + rollVal;
                            }
                        }

                        if (modifSplitData != null) {
                            Integer mVal = (Integer) modifSplitData.get(colKey);
                            if (mVal != null) {
                                toSaveVal = toSaveVal + mVal;
                            }
                        }
                        if (oldData != null) {
                            Integer oldVal = (Integer) oldData.get(colKey);
                            if (oldVal != null) {
                                toSaveVal = toSaveVal + oldVal;
                            }
                        } else {
                            oldData = new HashMap<>(16);
                            oldSplitData.put(rowId, oldData);
                        }

                        oldData.put(colKey, toSaveVal);
                        changedVals.put(colKey, toSaveVal);
                    }
                }
            }
        }
    }

    @Override
    protected void cleanChangeCache() {
        super.cleanChangeCache();
        // The cache of rows changed by reference is dropped along with the other change caches.
        getPageCache().remove("ChangedRowByRef");
    }

    /**
     * Rolled-back columns count as modified, so their restored values are saved too.
     */
    private void addRollBackColToModifedKeys(Map<Long, Set<String>> modifedRowInfo,
            Map<Long, Map<String, Object>> rollBackKeysOnRow) {
        if (rollBackKeysOnRow != null && rollBackKeysOnRow.size() > 0) {
            rollBackKeysOnRow.forEach((rowId, rollData) -> {
                Set<String> modifiedColKeys = modifedRowInfo.computeIfAbsent(rowId, key -> new HashSet<>(16));
                modifiedColKeys.addAll(rollData.keySet());
            });
        }
    }

    private void addCopyColToModifiedKeys(Object[] rowData, Long rowId, Map<String, Integer> columnIndex,
            boolean saveInitSplit, Set<String> splitColKeys, Map<Long, Set<String>> modifedRowInfo) {
        // 非明细行且保存初始分摊时，把非零的金额列加入修改列
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        String rowDataType = billAggHelper.getRowDataType(rowData);
        if (!EntityRowDataType.isDetailData(rowDataType) && saveInitSplit) {
            for (String colKey : splitColKeys) {
                // Every split column must be in columnIndex, because unboxing a missing index
                // throws. The cell must hold a BigDecimal or null.
                int index = columnIndex.get(colKey);
                BigDecimal subData = (BigDecimal) rowData[index];
                // compareTo is used, so 0.00 also counts as zero and is not marked as modified.
                if (subData != null && subData.compareTo(BigDecimal.ZERO) != 0) {
                    Set<String> modifedKeys = modifedRowInfo.computeIfAbsent(rowId, key -> new HashSet<>(16));
                    modifedKeys.add(colKey);
                }
            }
        }
    }

    private void addModifiedKeys(Map<Long, SplitRowData> preSplitRowDatas, Map<Long, Set<String>> modifedRowInfo) {
        preSplitRowDatas.forEach((preSplitRowId, splitData) -> {
            SplitedDataInfo splitedData = splitData.getSplitedData();
            addModifiedKeys(splitedData, preSplitRowId, modifedRowInfo);

            splitData.getSplitedRows().values().forEach(splitedRows ->
                    splitedRows.forEach((rowId, modifedData) ->
                            addModifiedKeys(modifedData, rowId, modifedRowInfo)));
        });
    }

    /**
     * Only unsaved values mark columns as modified. A row with nothing unsaved gets no entry.
     */
    private void addModifiedKeys(SplitedDataInfo modifedData, Long rowId, Map<Long, Set<String>> modifedRowInfo) {
        if (modifedData.getNotSaveData().size() > 0) {
            Set<String> modifedKeys = modifedRowInfo.computeIfAbsent(rowId, key -> new HashSet<>(16));
            modifedKeys.addAll(modifedData.getNotSaveData().keySet());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();

        // The dimension setting form only opens from split-dimension links and only while the bill
        // is not yet split.
        if (fieldName != null && fieldName.startsWith("s_splitdims") && !getOrCacheDecpBillData(null).isSplited()) {
            showPreDimSetForm();
        }
    }

    private void showPreDimSetForm() {
        String currentEntityKey = getCurrentEntityKey();
        SplitRowData currentSplitRowData = getCurrentSplitRowData(currentEntityKey);
        List<String> notDetailDimColumn = currentSplitRowData.getNotDetailDimColumn();
        // If there are no non-detail dimension columns, no form is shown.
        if (notDetailDimColumn.isEmpty()) {
            return;
        }
        EntryTemplateConfig tempConfig = getTempConfig(currentEntityKey);

        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, String> columnMapDimNum = tempConfig.selectColumnMapDimNum();
        Map<String, BaseColumn> columnMap = tempConfig.selectColumnMap();

        List<DimensionColumnObj> columnObjList = new ArrayList<>(notDetailDimColumn.size());
        String currentSplitDim = currentSplitRowData.getCurrentSplitDim();
        boolean match = false;

        // Columns up to and including the current split dimension are locked, and those after it
        // stay editable. If the current split dimension is not in the list, every column is
        // locked.
        for (String key : notDetailDimColumn) {
            BaseColumn column = columnMap.get(key);
            String dimNum = columnMapDimNum.get(key);
            // Every column key here must have a column and a dimension in the template, or this
            // loop throws.
            Dimension dimension = modelCacheHelper.getDimension(dimNum);

            DimensionColumnObj columnObj = new DimensionColumnObj(dimNum, dimension.getName(), dimension.getId(),
                    key, column.getTitle());
            // The lock is set before match changes, so the current split column itself is still
            // locked.
            columnObj.setLock(!match);
            columnObjList.add(columnObj);

            if (!match && key.equals(currentSplitDim)) {
                match = true;
            }
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_presplitdimensions");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("dimColumnInfo", SerializationUtils.toJsonString(columnObjList));
        // The "splitDimSeting" key marks the result of this form when it closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "splitDimSeting"));

        getView().showForm(formShowParameter);
    }

    @Override
    protected boolean beforeOpenF7Form(DynamicObject rowObj, String columnKey, String entityKey, int rowIndex) {
        RowDimMembGroup rowDimMembGroup = new RowDimMembGroup();

        // Strips the "_text" suffix so the key matches the dimension column it belongs to.
        columnKey = columnKey.replaceAll("_text", "");

        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        Long currentSplitRowId = getCurrentSplitRowId(entityKey);
        Long rowId = rowObj.getLong("id");

        NewRowInfo newRowInfo = getOrCacheAllNewRowInfo(null).get(rowId);
        // Only rows newly added under the current split row, and still in NEW status, may open the
        // member selector. Rows loaded from storage are EDIT, so they are refused.
        if (newRowInfo == null || !(currentSplitRowId.equals(newRowInfo.getPreSplitRowId()))
                || newRowInfo.getStatus() != NewRowStatusEnum.NEW) {
            return false;
        }

        for (String dimColKey : tempConfig.getDimKeysList()) {
            DynamicObject membObj = rowObj.getDynamicObject(dimColKey);
            if (membObj != null) {
                rowDimMembGroup.getDimMembIds().put(dimColKey, membObj.getLong("id"));
            }
        }

        rowDimMembGroup.setEntryKey(entityKey);
        rowDimMembGroup.setRowId(rowObj.getLong("id"));
        rowDimMembGroup.setCurrentDimCol(columnKey);

        // The row's dimension members are kept in the page cache so they can be read back after
        // the selector form returns.
        getOrCacheDimMembGroup(rowDimMembGroup);

        return true;
    }

    /**
     * With null this reads the cached group, and returns null if nothing is cached. With a value
     * it stores that value and returns it unchanged.
     */
    private RowDimMembGroup getOrCacheDimMembGroup(RowDimMembGroup rowDimMembGroup) {
        if (rowDimMembGroup == null) {
            String cacheStr = getPageCache().get("DimMembGroupOnRow");
            if (StringUtils.isNotEmpty(cacheStr)) {
                rowDimMembGroup = (RowDimMembGroup) SerializationUtils.deSerializeFromBase64(cacheStr);
            }
        } else {
            getPageCache().put("DimMembGroupOnRow", SerializationUtils.serializeToBase64(rowDimMembGroup));
        }

        return rowDimMembGroup;
    }

    @Override
    public void pageRelease(EventObject e) {
        // The parent is released first, then this page's mutex lock is removed.
        super.pageRelease(e);
        // 移除锁
        removeLock();
    }

    private void removeLock() {
        // 移除锁
        Long lockId = getOrCacheMutexLockId(null);
        // Null or 0 means no mutex lock was taken for this page.
        if (lockId != null && !lockId.equals(0L)) {
            MutexRecordHelper.removeLock(lockId);
        }
    }

    /**
     * 初始化新增行信息
     */
    private void initNewRowInfo() {
        DecpBillData decpBillData = getOrCacheDecpBillData(null);
        Long billId = decpBillData.getBillId();
        Map<Long, NewRowInfo> allNewRowInfo = this.getOrCacheAllNewRowInfo(null);
        // Split rows already saved for this bill are merged into the cached map as EDIT. An entry
        // with the same id is overwritten.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("initNewRowInfo",
                "eb_splitnewrow", "id,presplitrowid,templatenumber,reffirstsplitrowid",
                new QFilter[]{new QFilter("splitbillid", "=", billId)}, null)) {
            Long rowId;
            for (Row row : dataSet) {
                rowId = row.getLong("id");
                Long refSplitRowId = row.getLong("reffirstsplitrowid");
                Long preSplitRowId = row.getLong("presplitrowid");
                String templateNumber = row.getString("templatenumber");

                allNewRowInfo.put(rowId, new NewRowInfo(refSplitRowId, preSplitRowId, templateNumber,
                        NewRowStatusEnum.EDIT));
            }
        }
        // Writes the merged map back, because changes to the returned map are not assumed to reach
        // the cache.
        this.getOrCacheAllNewRowInfo(allNewRowInfo);
        handleLogNewRowInfo(allNewRowInfo);
    }

    private void handleLogNewRowInfo(Map<Long, NewRowInfo> allNewRowInfo) {
        // The map is only logged when this bill's log sign is enabled on the form.
        String sign = "LogNewRowInfo" + '-' + this.getBillNumber();
        Set<String> logSignsFromForm = this.getLogSignsFromForm();
        if (logSignsFromForm.contains(sign)) {
            CommonServiceHelper.handleLog(this.getLog(), sign, SerializationUtils.toJsonString(allNewRowInfo));
        }
    }

    @Override
    protected boolean needCheckSameShowType() {
        return false;
    }

}
