package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.CellValueObj;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitedDataInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.split.BillRow;
import kd.epm.eb.common.split.DimMember;
import kd.epm.eb.common.split.NewRowInfo;

public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener,
        HyperLinkClickListener {

    /**
     * The reference time is the later of the form's modifydate and the open time. Any downstream
     * bill modified after it stops the unsubmit. An empty collection returns before either time is
     * read.
     */
    private void checkModifyTimeBeforeUnSubmit(DynamicObjectCollection billObjs) {
        if (billObjs.isEmpty()) {
            return;
        }
        Date modifyTime = (Date) this.getValue("modifydate", null);
        Date openTime = this.getOrCacheOpenTime(null);
        Date newTime = modifyTime.compareTo(openTime) > 0 ? modifyTime : openTime;
        for (DynamicObject object : billObjs) {
            Date modifydate = object.getDate("modifydate");
            if (modifydate.compareTo(newTime) > 0) {
                throw new KDBizException(ResManager.loadResFormat(
                        "下游单据(%1)于(%2)发生修改,请退出重进当前单据再进行撤销。", "BgApplySplitBillPlugin_20", "epm-eb-formplugin",
                        object.getString("billnumber"), modifydate));
            }
        }
    }

    /**
     * The selected change records are saved to OLAP in one blended save.
     */
    private void rollBackOlapForUnSubmit() {
        Map<String, List<AuditRecordObj>> toSaveOlap = this.select4SaveOlapData(true);
        BillSaveEventArgs eventArgs = new BillSaveEventArgs();
        eventArgs.setBlendedSaveOlap(true);
        eventArgs.setAllChangeRecord(toSaveOlap);
        this.saveAllTemplateDataToOlap(eventArgs);
    }

    private void setSubDataToRowData(Object[] rowData, Map<String, Object> subData, Set<String> splitColKeys,
                                     Map<String, Integer> columnIndex) {
        for (String key : splitColKeys) {
            // A null map or a missing key writes zero, so every split column gets a value.
            BigDecimal subVal = subData == null ? getZero() : (BigDecimal) subData.get(key);
            if (subVal == null) {
                subVal = getZero();
            }
            rowData[columnIndex.get(key)] = subVal;
        }
    }


    /**
     * Negates numbers in place: BigDecimal 5 becomes -5, Integer 3 becomes -3. Nulls and other
     * types stay as they are. Only existing keys are overwritten, so changing values during the
     * iteration is allowed.
     */
    private void turnVal(Map<String, Object> modifSplitData) {
        for (Map.Entry<String, Object> entry : modifSplitData.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();
            if (val != null) {
                if (val instanceof BigDecimal) {
                    modifSplitData.put(key, BigDecimal.ZERO.subtract((BigDecimal) val));
                } else if (val instanceof Integer) {
                    modifSplitData.put(key, 0 - (Integer) val);
                }
            }
        }
    }

    // 自动平摊当前维度拆分数据
    private void autoSplit() {
        String currentMainEntryKey = getCurrentEntityKey();
        // 从当前分录获取当前拆分上下文中的所有拆分行信息
        Map<Long, SplitRowData> splitRowInfo = getOrCacheSplitRowInfo(null, currentMainEntryKey);
        // 获取当前选中的拆分行
        Long currentSplitRowId = getCurrentSplitRowId(currentMainEntryKey);
        SplitRowData currentSplitRowData = splitRowInfo.get(currentSplitRowId);
        // 当前拆分维度为维度A
        String currentSplitDim = currentSplitRowData.getCurrentSplitDim();
        // 前置拆分维度为维度B
        String preSplitDim = currentSplitRowData.getPreSplitDim(currentSplitDim);
        // 本行在当前维度的子汇总行中的信息
        Map<Long, SplitedDataInfo> splitedDataInfoMap = currentSplitRowData.getSplitedRows()
                .get(currentSplitDim);
        // 本行在前置维度的子汇总行中的信息
        Map<Long, SplitedDataInfo> preDimSplitedRowData = currentSplitRowData.getSplitedRows()
                .get(preSplitDim);
        // No summary on a previous dimension means this is a first-level split, so the row's own
        // split data, keyed by its own id, stands in as the previous level.
        if (preDimSplitedRowData == null) {
            // 如果前置维度数据为空则说明是第一级拆分
            preDimSplitedRowData = new HashMap<>();
            preDimSplitedRowData.put(currentSplitRowId, currentSplitRowData.getSplitedData());
        }
        // Earlier results on this dimension are cleared first, otherwise a repeated auto split
        // would add the shares on top of the old ones.
        if (splitedDataInfoMap != null) {
            // 清除本次拆分涉及到的拆分数据
            clearSplitDataOnDim(splitedDataInfoMap, currentSplitRowId, currentMainEntryKey, preDimSplitedRowData, true,
                    false);
        } else {
            splitedDataInfoMap = new HashMap<>(16);
            currentSplitRowData.getSplitedRows()
                    .put(currentSplitDim, splitedDataInfoMap);
        }
        // 主从子模板配置信息
        EntryTemplateConfig tempConfig = this.getTempConfig(currentMainEntryKey);
        // 当前分录绑定数据
        ApplyBillEntityData currentNodeData = this.getCurrentNodeData(currentMainEntryKey);
        DetailMembBillData sourceData = this.getSourceData(currentMainEntryKey);
        // key为前置分录每行id，value为维度A对应的每一个维度编码与维度对应的编码信息的Map
        Map<Long, Map<String, DimMember>> parentRowDimMembMap = getEntryParentRowDimMembMap(
                preDimSplitedRowData.keySet(), currentNodeData, tempConfig);
        // 明细行所在的parentId与明细行id对应的维度信息
        Map<Long, Map<Long, List<DimMember>>> detailRowDimMemb = selectDetailRowDimMemb(
                parentRowDimMembMap, sourceData, tempConfig);
        // 读取搜有的olap数据
        Map<Long, Map<String, Object>> olapData = readOlapData(detailRowDimMemb, tempConfig);
        // createSplitTargetRows中是生成所有拆分后的行自身的数据
        Map<Long, List<BillRow>> splitTargetRows = createSplitTargetRows(detailRowDimMemb, parentRowDimMembMap,
                sourceData, tempConfig, olapData, currentSplitDim, tempConfig.getSplitSubKeyMap().keySet(),
                currentSplitRowId);
        // 将生成的拆分行写入到原分录中，并更新本行的拆分汇总数据
        updateNewRowToSourceData(splitTargetRows, tempConfig, sourceData, splitedDataInfoMap, preDimSplitedRowData,
                parentRowDimMembMap, currentMainEntryKey, currentSplitRowId);
        // 刷新每一个拆分分录
        updateSplitResultEntryData(currentMainEntryKey, getSplitEntryKey(currentMainEntryKey), currentSplitRowId,
                splitRowInfo, null, currentSplitDim);
        // Only a first-level split touches the previous entry; deeper levels leave it as it is.
        if (StringUtils.isEmpty(preSplitDim)) {
            // 第一级拆分时才更新前置分录或删除对应数据
            this.updatePreEntryAfterSave(Collections.singleton(currentSplitRowId),
                    Collections.singleton(currentMainEntryKey));
        }
        // 刷新当前分录到缓存
        getOrCacheSplitRowInfo(splitRowInfo, currentMainEntryKey);
        cacheSourceData(currentMainEntryKey);
    }

    /**
     * Maps each detail member of the split column to the org it is split under. With no next-step
     * org ids, a member maps to itself. Otherwise it maps to the first member from getParents that
     * is in that set, and a member with no match gets no entry.
     */
    private Map<Long, DimMember> getDetailOrgMapSplitOrg(Map<Long, Map<Long, List<DimMember>>> detailRowDimMemb,
                                                         EntryTemplateConfig templateConfig, String currentSplitDim, IModelCacheHelper modelCacheHelper) {
        // key为明细的员工ID，Value为向上找到下游维度成员中最近的父级，如果是员工维度的话就是key为员工，value为该员工所在的部门
        Map<Long, DimMember> result = new HashMap<>(16);
        int index = templateConfig.getDimKeysList()
                .indexOf(currentSplitDim);
        String dimNum = templateConfig.selectColumnMapDimNum()
                .get(currentSplitDim);
        Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(templateConfig.getDatasetId(), dimNum);
        Set<Long> nextStepDecpOrgIds = getOrCacheDecpBillData(null).getNextStepDecpOrgIds();
        detailRowDimMemb.values()
                .forEach(rowMap -> {
                    rowMap.values()
                            .forEach(rowDimMemb -> {
                                DimMember entityMemb = rowDimMemb.get(index);
                                // Each detail member is resolved once, even when it appears in
                                // many rows.
                                if (!result.containsKey(entityMemb.getMembId())) {
                                    if (nextStepDecpOrgIds == null || nextStepDecpOrgIds.isEmpty()) {
                                        result.put(entityMemb.getMembId(),
                                                new DimMember(entityMemb.getMembId(), entityMemb.getNumber(),
                                                        entityMemb.getLongNumber(), entityMemb.isLeaf()));
                                    } else {
                                        Member member = modelCacheHelper.getMember(dimNum, viewId,
                                                entityMemb.getMembId());
                                        List<Member> parents = modelCacheHelper.getParents(viewId, member, true);
                                        if (parents != null) {
                                            for (Member m : parents) {
                                                if (nextStepDecpOrgIds.contains(m.getId())) {
                                                    result.put(entityMemb.getMembId(),
                                                            new DimMember(m.getId(), m.getNumber(),
                                                                    m.getLongNumber(), m.isLeaf()));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                });
        return result;
    }

    private void updateNewRowToSourceData(Map<Long, List<BillRow>> splitTargetRows, EntryTemplateConfig templateConfig,
                                          DetailMembBillData sourceData, Map<Long, SplitedDataInfo> splitedDataInfoMap,
                                          Map<Long, SplitedDataInfo> preDimSplitedRowData, Map<Long, Map<String, DimMember>> parentRowDimMembMap,
                                          String currentMainEntryKey, Long currentPreSplitRowId) {
        StringBuilder sb = new StringBuilder();
        // Empty source data returns before any change, so the changed-column cache is not written
        // either.
        if (sourceData.getAllRowData()
                .isEmpty()) {
            return;
        }
        // 源数据的length，为了在新增行时使用
        int rowValLength = sourceData.getAllRowData()
                .get(0).length;
        List<String> dimKeysList = templateConfig.getDimKeysList();
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        // 本次拆分操作更改的字段
        Set<String> splitColKeys = templateConfig.getSplitSubKeyMap()
                .keySet();
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        Map<Long, Map<Long, Set<String>>> splitedRowColKeys = getOrCacheSplitedRowColKeys(null, currentMainEntryKey);
        for (Map.Entry<Long, List<BillRow>> rowEntry : splitTargetRows.entrySet()) {
            Long preSplitRowId = rowEntry.getKey();
            Map<String, DimMember> dimMemberMap = parentRowDimMembMap.get(preSplitRowId);
            // 拿到源数据中匹配到的数据，注意此处是直接取出即清除
            Map<String, Object> splitedData = selectRowDataAndClean(dimMemberMap, dimKeysList, splitColKeys, columnIndex,
                    sourceData, true);
            // 由于是刷新，则只把更新的数据减去，后面自动平摊的时候再加上
            SplitedDataInfo preSpliteDataInfo = preDimSplitedRowData.get(preSplitRowId);
            mergeCellVal(preSpliteDataInfo, splitedData, splitColKeys, true);
            List<BillRow> newRows = rowEntry.getValue();
            for (BillRow row : newRows) {
                sb.setLength(0);
                for (String col : dimKeysList) {
                    DimMember member = row.getRowDimMembInfo()
                            .get(col);
                    // The row key is the member ids joined by commas in dimKeysList order. It must
                    // match the keys of getDetailRowStatus, or existing rows are added again as
                    // new rows.
                    sb.append(member.getMembId())
                            .append(',');
                }
                // Drops the trailing comma; this needs at least one dimension key.
                sb.deleteCharAt(sb.length() - 1);
                RowDataStatus rowDataStatus = sourceData.getDetailRowStatus()
                        .get(sb.toString());
                Object[] rowObj;
                if (rowDataStatus != null) {
                    rowObj = sourceData.getAllRowData()
                            .get(rowDataStatus.getRowIndex());
                } else {
                    // 没有找到则新增行
                    rowObj = new Object[rowValLength];
                    boolean leaf = true;
                    // 填充维度数据
                    for (String key : templateConfig.getDimKeysList()) {
                        DimMember member = row.getRowDimMembInfo()
                                .get(key);
                        Integer index = columnIndex.get(key);
                        rowObj[index] = member.getMembId();
                        if (!member.isLeaf()) {
                            // A new row counts as a leaf only when every dimension member on it is
                            // a leaf.
                            leaf = false;
                        }
                    }
                    addNewRow(rowObj, null, leaf, sourceData, sb.toString());
                }
                // 拿到需要合并到源数据的内容
                Map<String, Object> shareVals = row.getColVals();
                // 需要合并到源数据的内容
                mergeRowVal(rowObj, shareVals, columnIndex, splitColKeys);
                Long newRowId = billAggHelper.getRowId(rowObj);
                // 本次拆分更新的字段
                Map<Long, Set<String>> changedColKeys = splitedRowColKeys.computeIfAbsent(newRowId,
                        key -> new HashMap<>(16));
                // Changed columns are recorded per result row and per split row that produced
                // them, so one row can list changes from several split rows.
                Set<String> mdyColKeys = changedColKeys.computeIfAbsent(currentPreSplitRowId,
                        key -> new HashSet<>(16));
                mdyColKeys.addAll(splitColKeys);
                SplitedDataInfo splitedDataInfo = splitedDataInfoMap.computeIfAbsent(newRowId,
                        key -> new SplitedDataInfo());
                mergeCellVal(splitedDataInfo, shareVals, splitColKeys, false);
            }
        }
        // The updated map is cached back only after all target rows are merged.
        getOrCacheSplitedRowColKeys(splitedRowColKeys, currentMainEntryKey);
    }

    /**
     * Adds each share onto the row cell. A null cell or a missing share counts as zero, and both
     * must be BigDecimal.
     */
    private void mergeRowVal(Object[] rowObj, Map<String, Object> sourceVals, Map<String, Integer> columnIndex,
                             Set<String> keys) {
        for (String key : keys) {
            int index = columnIndex.get(key);
            BigDecimal val = (BigDecimal) rowObj[index];
            if (val == null) {
                val = getZero();
            }
            BigDecimal sVal = (BigDecimal) sourceVals.get(key);
            if (sVal == null) {
                sVal = getZero();
            }
            rowObj[index] = val.add(sVal);
        }
    }

    /**
     * Accumulates into the unsaved current value per column: isSub true subtracts the incoming
     * values, false adds them. Missing values count as zero, and a missing CellValueObj is
     * created.
     */
    private void mergeCellVal(SplitedDataInfo splitedDataInfo, Map<String, Object> sourceVals, Set<String> keys,
                              boolean isSub) {
        for (String key : keys) {
            BigDecimal sVal = (BigDecimal) sourceVals.get(key);
            if (sVal == null) {
                sVal = getZero();
            }
            CellValueObj cellValueObj = splitedDataInfo.getNotSaveData()
                    .computeIfAbsent(key, k -> new CellValueObj());
            Object currentVal = cellValueObj.getCurrentVal();
            if (currentVal == null) {
                currentVal = getZero();
            }
            if (isSub) {
                cellValueObj.setCurrentVal(((BigDecimal) currentVal).subtract(sVal));
            } else {
                cellValueObj.setCurrentVal(sVal.add((BigDecimal) currentVal));
            }
        }
    }


    /**
     * Returns the target rows per parent row, with each split column's amount already divided in
     * proportion to the OLAP rates of the detail rows under that parent.
     */
    private Map<Long, List<BillRow>> createSplitTargetRows(
            Map<Long, Map<Long, List<DimMember>>> detailRowDimMemb, Map<Long, Map<String, DimMember>> entryParentRowMap,
            DetailMembBillData sourceData, EntryTemplateConfig templateConfig,
            Map<Long, Map<String, Object>> allRateData, String currentSplitDim, Set<String> splitKeys,
            Long currentSplitRowId) {
        Map<Long, List<BillRow>> result = new HashMap<>(16);
        int index = templateConfig.getDimKeysList()
                .indexOf(currentSplitDim);
        // 员工维度上下游对齐专用，key为下游员工id，value为本次最近的父级维度成员（如果为部门维度就是部门，如果是员工维度的话，就是员工自身）
        Map<Long, DimMember> detailOrgMapSplitOrg = new HashMap<>(16);
        Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
        // The org column is split by the nearest matching ancestor org rather than by the detail
        // member itself.
        boolean isEntityDim = currentSplitDim.equals(templateConfig.getOrgColumnKey());
        Map<Long, Set<Long>> detailOrgOfSplitOrg = new HashMap<>(16);
        if (isEntityDim) {
            detailOrgMapSplitOrg.putAll(getDetailOrgMapSplitOrg(detailRowDimMemb, templateConfig, currentSplitDim,
                    this.getModelCacheHelper()));
            detailOrgMapSplitOrg.forEach((detailOrgId, splitOrg) -> {
                Set<Long> detailOrgIds = detailOrgOfSplitOrg.computeIfAbsent(splitOrg.getMembId(),
                        key -> new HashSet<>(16));
                detailOrgIds.add(detailOrgId);
            });
        }
        entryParentRowMap.forEach((parentRowId, dimMembInfo) -> {
            // 当前parentRow中各拆分字段的比例数据合计
            Map<String, Object> total = new HashMap<>(16);
            // 拆分数据生成后，临时存储所有的拆分行
            Map<Long, BillRow> allTargetRow = new HashMap<>(16);
            // 下游明细所在行信息
            Map<Long, List<DimMember>> detailRowInfo = detailRowDimMemb.get(parentRowId);
            // <维度A的成员ID，维度A的成员ID在下游存在的所有明细ID>
            Map<Long, Set<Long>> mainMembMapRowIds = new HashMap<>(16);
            // 明细行中属于新增行的行ID
            Set<Long> newRowIds = new HashSet<>(16);
            // Groups the detail row ids by their member in the split column and notes which of
            // them are rows added by a split; both are used to decide skipping below.
            detailRowInfo.forEach((rowId, rowDimMembs) -> {
                // 拿到本行下维度A的维度成员信息
                DimMember mainMemb = rowDimMembs.get(index);
                Set<Long> rowIds = mainMembMapRowIds.computeIfAbsent(mainMemb.getMembId(), key -> new HashSet<>());
                rowIds.add(rowId);
                if (allNewRowInfo.containsKey(rowId)) {
                    newRowIds.add(rowId);
                }
            });
            // 清除当前的待拆分数据（一般是上级拆分结果）
            Map<String, Object> toSplitData = selectRowDataAndClean(dimMembInfo, templateConfig.getDimKeysList(),
                    splitKeys, templateConfig.getColumnIndex(), sourceData, false);
            // 表示像员工A_1 -> 员工A_2这种可能会有重复的维度成员信息行，不需要在新增已新增的行的值
            Set<Long> pastMembIds = new HashSet<>(16);
            // 拿到当前parentId下分录明细行的所有维度成员信息
            detailRowInfo.forEach((rowId, rowDimMemb) -> {
                // 拿到当前明细行的所有数据，也就是olap读出来的数据
                Map<String, Object> rateData = allRateData.get(rowId);
                // 取出明细行中当前需要拆分的维度成员
                DimMember mainMemb = rowDimMemb.get(index);
                if (isEntityDim) {
                    // For the org column, detail members are replaced by the split org found for
                    // them. Members with no such org map to null and are left out of the split and
                    // the total.
                    mainMemb = detailOrgMapSplitOrg.get(mainMemb.getMembId());
                }
                // 已经跳过的信息，不再重复新增
                if (mainMemb != null && !pastMembIds.contains(mainMemb.getMembId())) {
                    // 拿到当前维度成员的已生成的额目标行，表示是否存在
                    BillRow billRow = allTargetRow.get(mainMemb.getMembId());
                    if (billRow == null) {
                        Map<String, DimMember> rowDimMembs = new HashMap<>(16);
                        // 重新构建维度成员信息
                        for (Map.Entry<String, DimMember> entry : dimMembInfo.entrySet()) {
                            String colKey = entry.getKey();
                            DimMember member = entry.getValue();
                            if (colKey.equals(currentSplitDim)) {
                                rowDimMembs.put(colKey, mainMemb.cloneObj());
                            } else {
                                rowDimMembs.put(colKey, member.cloneObj());
                            }
                        }
                        // 默认不过去
                        boolean past = false;
                        // Skipping is only checked when some detail rows under this parent are
                        // rows added by a split; otherwise every member gets a target row.
                        if (newRowIds.size() > 0) {
                            // 生成行唯一键
                            StringBuilder sb = new StringBuilder();
                            for (String dimKey : templateConfig.getDimKeysList()) {
                                DimMember member = rowDimMembs.get(dimKey);
                                sb.append(member.getMembId())
                                        .append(',');
                            }
                            sb.deleteCharAt(sb.length() - 1);
                            String rowDimMembStr = sb.toString();
                            // 拿到当前需新增的行，在源数据中的行状态
                            RowDataStatus rowDataStatus = sourceData.getDetailRowStatus()
                                    .get(rowDimMembStr);
                            if (rowDataStatus != null) {
                                if (rowDataStatus.isDetail()) {
                                    Object[] rowData = sourceData.getAllRowData()
                                            .get(rowDataStatus.getRowIndex());
                                    Long rowId1 = ApplyBillAggHelper.getInstance()
                                            .getRowId(rowData);
                                    // 该行是来自其他拆分行的新增行时，不再生成新增的行
                                    NewRowInfo newRowInfo = allNewRowInfo.get(rowId1);
                                    // A detail row that is a new row created under a different
                                    // level-one split row already carries this member, so no
                                    // second row is generated for it here.
                                    if (newRowInfo != null && !parentRowId.equals(newRowInfo.getRefLevelOneSplitRowId())) {
                                        past = true;
                                    }
                                }
                            } else {
                                // The org member was remapped to a split org, so
                                // mainMembMapRowIds, keyed by the raw detail members, is searched
                                // through each child org instead. The row is skipped only if every
                                // child's detail rows are all new rows.
                                if (isEntityDim) {
                                    // 如果是员工维度，，则判断所有该部门下的所有员工是否都调整过，都调整过了则不生成了
                                    Set<Long> detailChildIds = detailOrgOfSplitOrg.get(mainMemb.getMembId());
                                    boolean orgPast = true;
                                    for (Long membId : detailChildIds) {
                                        Set<Long> refRowIds = mainMembMapRowIds.get(membId);
                                        if (refRowIds != null && !newRowIds.containsAll(refRowIds)) {
                                            orgPast = false;
                                            break;
                                        }
                                    }
                                    past = orgPast;
                                } else {
                                    Set<Long> refRowIds = mainMembMapRowIds.get(mainMemb.getMembId());
                                    // Skip when every detail row carrying this member is a row
                                    // added by a split.
                                    if (newRowIds.containsAll(refRowIds)) {
                                        past = true;
                                    }
                                }
                            }
                        }
                        if (!past) {
                            billRow = new BillRow();
                            billRow.setRowDimMembInfo(rowDimMembs);
                            allTargetRow.put(mainMemb.getMembId(), billRow);
                        } else {
                            // Remembering the skipped member stops later detail rows with the same
                            // member from being checked or summed again.
                            pastMembIds.add(mainMemb.getMembId());
                        }
                    }
                    // 当存在当前需要生成的行，才去累加各个可拆分字段的总额
                    if (billRow != null) {
                        // 某一行下的各个字段的值累加
                        mergeVal(billRow.getColVals(), rateData, splitKeys, true, false);
                        // 当前拆分源数据总额累加
                        mergeVal(total, rateData, splitKeys, true, false);
                    }
                }
            });
            // 获取所有最终拆分字段被计算之后剩余的额
            Map<String, Object> allLastVal = new HashMap<>(16);
            // Starts as the full amount to split; each non-last row subtracts its share here, per
            // key.
            allLastVal.putAll(toSplitData);
            // 开始拆分每一块数据
            for (String key : splitKeys) {
                BigDecimal sumVal = (BigDecimal) total.get(key);
                BigDecimal toSplitVal = (BigDecimal) toSplitData.get(key);
                // With a zero total no ratio can be formed, so the whole amount goes to whichever
                // row the HashMap yields first. If there is no target row, this key is not
                // assigned to any row.
                if (sumVal.compareTo(BigDecimal.ZERO) == 0) {
                    // 合计为零时，全部放到第一行
                    if (allTargetRow.size() > 0) {
                        BillRow firstRow = allTargetRow.values()
                                .iterator()
                                .next();
                        firstRow.getColVals()
                                .put(key, toSplitVal);
                    }
                } else {
                    // Count starts at the number of target rows and drops by one per row, so the
                    // row seen when it reaches 1 is the last one and takes the remainder. The rows
                    // then add up to exactly toSplitVal. Example: 100 over three equal rates gives
                    // 33.33, 33.33, then 100 - 66.66 = 33.34.
                    Count count = new Count(allTargetRow.size());
                    allTargetRow.values()
                            .forEach(billRow -> {
                                Map<String, Object> calcVals = billRow.getColVals();
                                // 对应字段总额
                                BigDecimal calcDataVal = (BigDecimal) calcVals.get(key);
                                // 最后一个剩余字段总额
                                BigDecimal lastVal = (BigDecimal) allLastVal.get(key);
                                BigDecimal targetVal = null;
                                if (count.getCount() == 1) {
                                    // 最后一行，就直接将对应字段的最后剩余总额塞到对应字段了
                                    targetVal = lastVal;
                                } else {
                                    // 当前需要拆分的总额乘以当前比例去计算拆分后拿到目标额
                                    targetVal = calcDataVal.divide(sumVal, 10, RoundingMode.HALF_UP)
                                            .multiply(toSplitVal)
                                            .setScale(2, RoundingMode.HALF_UP);
                                    // 扣减当前剩余的可拆分额
                                    lastVal = lastVal.subtract(targetVal);
                                    allLastVal.put(key, lastVal);
                                }
                                calcVals.put(key, targetVal);
                                count.subOne();
                            });
                }
            }
            // Row order follows the HashMap, which also decided which row took the remainder.
            result.put(parentRowId, new ArrayList<>(allTargetRow.values()));
        });
        return result;
    }

}
