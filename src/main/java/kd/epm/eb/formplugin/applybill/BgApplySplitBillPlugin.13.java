package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.CellValueObj;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.SplitedDataInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.split.DimMember;
import kd.epm.eb.common.split.NewRowInfo;
import kd.epm.eb.common.split.NewRowStatusEnum;
import kd.epm.eb.common.utils.CollectionUtils;

/**
 * 描述: 预算申请单拆分界面插件
 */
public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener,
        HyperLinkClickListener {

    /**
     * Reads the split-column values of the detail row whose dimension members match dimMemberMap,
     * and zeroes them in the source row when clean is true. It returns an empty map when no such
     * detail row exists. dimKeys must not be empty, and every key must be present in dimMemberMap.
     */
    private Map<String, Object> selectRowDataAndClean(Map<String, DimMember> dimMemberMap, List<String> dimKeys, Set<String> splitKeys,
                                                      Map<String, Integer> colIndex, DetailMembBillData sourceData, boolean clean) {
        Map<String, Object> result = new HashMap<>(16);
        StringBuilder sb = new StringBuilder();
        for (String key : dimKeys) {
            DimMember member = dimMemberMap.get(key);
            sb.append(member.getMembId())
                    .append(',');
        }
        // Drops the trailing comma so the key has the form used by getDetailRowStatus. For
        // example, member ids 11 and 22 give "11,22".
        sb.deleteCharAt(sb.length() - 1);
        RowDataStatus rowDataStatus = sourceData.getDetailRowStatus().get(sb.toString());
        if (rowDataStatus != null) {
            Object[] rowData = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
            for (String key : splitKeys) {
                // The value is copied into the result before it is zeroed, so the caller still
                // receives the amount that was cleared. Every split column of the row must hold a
                // BigDecimal.
                result.put(key, (BigDecimal) rowData[colIndex.get(key)]);
                if (clean) {
                    rowData[colIndex.get(key)] = getZero();
                }
            }
        }
        return result;
    }

    /**
     * 将source中各key的值与target中的值合并，结果写回target
     *
     * @param target
     * @param source
     * @param keys
     * @param needAbsolute true 先取绝对值
     * @param isSub        true 减法 false 加法
     */
    private void mergeVal(Map<String, Object> target,
                          Map<String, Object> source, Set<String> keys,
                          boolean needAbsolute, boolean isSub) {
        // A null source leaves the target unchanged. Otherwise every key in keys is written, so a
        // key missing from both maps ends up as zero.
        if (source == null) {
            return;
        }
        for (String key : keys) {
            target.put(key, mergeVal(target.get(key), source.get(key), needAbsolute, isSub));

        }
    }

    /**
     * targetVal+sourceVal，并返回新对象
     */
    private Object mergeVal(Object targetVal, Object sourceVal, boolean needAbsolute, boolean isSub) {
        // needAbsolute applies only to the target value, never to the source. For example, target
        // -5, source 3, absolute and subtract gives 5 - 3 = 2. A null on either side counts as
        // zero.
        BigDecimal tVal = (BigDecimal) targetVal;
        if (tVal == null) {
            tVal = getZero();
        }
        if (needAbsolute) {
            tVal = tVal.abs();
        }
        BigDecimal sVal = (BigDecimal) sourceVal;
        if (sVal == null) {
            sVal = getZero();
        }
        if (isSub) {
            tVal = tVal.subtract(sVal);
        } else {
            tVal = tVal.add(sVal);
        }
        return tVal;
    }


    //读取明细行各拆分列的比例数据
    private Map<Long, Map<String, Object>> readOlapData(Map<Long, Map<Long, List<DimMember>>> detailRowDimMemb,
                                                        EntryTemplateConfig templateConfig) {
        BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Set<String> splitColKeys = templateConfig.getSplitSubKeyMap().keySet();
        //拆分列的列成员信息
        List<BaseColumn> splitCols = templateConfig.getEntryColumns().stream().filter(col -> splitColKeys.contains(col.getKey())).collect(Collectors.toList());
        Map<String, Map<String, String>> colDimMembers = applyBillUtils.getAllColDimMembers(splitCols
                , Long.valueOf(templateConfig.getDatasetId()), modelCacheHelper, true);
        //拆分列对应的比例线索成员
        Map<String, String> splitColMapRateAtMemb = this.getSplitColMapRateAtMemb(splitColKeys, templateConfig.getTemplateID());
        //获取隐藏列的信息
        Map<String, String> hideDimMembers = applyBillUtils.getHideDimMembersFromTempConfig(modelCacheHelper, templateConfig);
        //查询预算数的维度成员 ，包含行维度、隐藏列、成员列
        Map<String, Set<String>> dimMembGroup = new HashMap<>(16);
        applyBillUtils.mergeMap(hideDimMembers, dimMembGroup);
        colDimMembers.values().forEach(colMembs -> applyBillUtils
                .mergeMap(colMembs, dimMembGroup));
        //行维度成员加入
        List<String> rowDimNums = templateConfig.getRowDimNums();
        int dimCount = rowDimNums.size();
        detailRowDimMemb.forEach((parentRowId, allChildRow) -> {
            allChildRow.forEach((rowId, rowDimMembs) -> {
                // Each child's member list is indexed by position, so it must follow the same
                // order as rowDimNums and be at least dimCount long.
                for (int i = 0; i < dimCount; i++) {
                    String dimNum = rowDimNums.get(i);
                    Set<String> membNums = dimMembGroup.computeIfAbsent(dimNum, key -> new HashSet<>(16));
                    membNums.add(rowDimMembs.get(i).getNumber());
                }
            });
        });

        // Every split column needs a ratio member before querying. Without one the split cannot be
        // computed, so the operation stops with a business error.
        if (CollectionUtils.isEmpty(splitColMapRateAtMemb)) {
            throw new KDBizException(ResManager.loadKDString("未维护汇总数据向下拆分的线索成员，请联系管理员。", "BgApplySplitBillPlugin_40", "epm-eb-formplugin"));
        }

        //线索维度只取比例成员
        dimMembGroup.get(SysDimensionEnum.AuditTrail.getNumber()).clear();
        dimMembGroup.get(SysDimensionEnum.AuditTrail.getNumber()).addAll(splitColMapRateAtMemb.values());
        Map<MembersKey, Object> olapData = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, this.getModelId()
                , templateConfig.getDatasetId(), dimMembGroup, true, templateConfig.getTemplateID());
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(Long.valueOf(templateConfig.getDatasetId()));
        Map<Long, Map<String, Object>> allRateData = new HashMap<>(16);
        //每行数据取自身的行维度及隐藏列的成员值，成员列取对应的拆分成员列
        detailRowDimMemb.forEach((parentRowId, allChildRow) -> {
            allChildRow.forEach((rowId, rowDimMembs) -> {
                Map<String, String> dimMembNums = new HashMap<>(16);
                for (int i = 0; i < dimCount; i++) {
                    String dimNum = rowDimNums.get(i);
                    dimMembNums.put(dimNum, rowDimMembs.get(i).getNumber());
                }
                dimMembNums.putAll(hideDimMembers);
                Map<String, Object> rateData = new HashMap<>(splitColKeys.size());
                for (String splitCol : splitColKeys) {
                    Map<String, String> colDimMembs = colDimMembers.get(splitCol);
                    // The same map is reused for every split column. Each column's members and
                    // ratio member overwrite the previous column's entries for the same
                    // dimensions, while row and hidden members stay in place.
                    dimMembNums.putAll(colDimMembs);
                    dimMembNums.put(SysDimensionEnum.AuditTrail.getNumber(), splitColMapRateAtMemb.get(splitCol));
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMembNums, dimensionList);
                    // A cell with no stored ratio puts null for that column.
                    rateData.put(splitCol, olapData.get(membersKey));

                }
                // The result is keyed by child row id only, and the parent grouping is dropped.
                allRateData.put(rowId, rateData);
            });

        });
        return allRateData;
    }

    //获取所有的拆分列对应的比例线索成员
    private Map<String, String> getSplitColMapRateAtMemb(Set<String> splitColKeys, Long tempId) {
        Set<Long> templateIds = new HashSet<>(1);
        templateIds.add(tempId);
        FormTypeEnum byBillType = ApplyTemplateColCfgService.getInstance().getFormTypeEnumByBillType(getBillType());
        Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> auditTrailAllCfg = ApplyTemplateColCfgService.getInstance().queryColAuditTrailAllCfgByTemplateId(templateIds, byBillType);
        Map<String, ApplyTemplateAtAllCfgEntity> cfgEntityMap = auditTrailAllCfg.get(tempId);
        Map<String, String> splitColMapRateAtMemb = new HashMap<>(16);
        for (String splitCol : splitColKeys) {
            splitColMapRateAtMemb.put(splitCol, cfgEntityMap.get(splitCol).getRatioMembNum());
        }
        return splitColMapRateAtMemb;
    }


    //将明细级数据封装至父亲行
    private Map<Long, Map<Long, List<DimMember>>> selectDetailRowDimMemb(Map<Long, Map<String, DimMember>> entryParentRowMap,
                                                                         DetailMembBillData sourceData,
                                                                         EntryTemplateConfig templateConfig) {
        // For each parent row, scans every source row and keeps the detail rows whose members fall
        // under that parent. Each member list follows dimKeysList order, which later lookups read
        // by position.
        Map<Long, Map<Long, List<DimMember>>> result = new HashMap<>(16);
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        Map<String, String> dimColMapDimNum = templateConfig.selectColumnMapDimNum();
        List<String> dimKeysList = templateConfig.getDimKeysList();
        Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
        for (Map.Entry<Long, Map<String, DimMember>> entry : entryParentRowMap.entrySet()) {
            Long parentRowId = entry.getKey();
            Map<Long, List<DimMember>> detailChildRowMembNums = new HashMap<>(16);
            Map<String, String> members = entry.getValue().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getNumber()));
            Map<String, Set<Long>> detailChildMemb = billAggHelper.getDetailChildMemb(members, modelCacheHelper, viewIds, templateConfig);
            for (Object[] rowData : sourceData.getAllRowData()) {
                if (billAggHelper.isDetailRow(rowData)) {
                    boolean match = billAggHelper.matchChildRow(dimKeysList, columnIndex, detailChildMemb, rowData);
                    if (match) {
                        List<DimMember> rowDimMembs = new ArrayList<>(dimKeysList.size());
                        for (String dimColKey : dimKeysList) {
                            Long membId = (Long) rowData[columnIndex.get(dimColKey)];
                            String dimNum = dimColMapDimNum.get(dimColKey);
                            Member member = modelCacheHelper.getMember(dimNum,
                                    viewIds.get(dimNum),
                                    membId);
                            DimMember dimMember = new DimMember(membId, member.getNumber(), member.getLongNumber(), member.isLeaf());
                            rowDimMembs.add(dimMember);
                        }
                        detailChildRowMembNums.put(billAggHelper.getRowId(rowData), rowDimMembs);
                    }
                }
            }
            result.put(parentRowId, detailChildRowMembNums);
        }
        return result;
    }

    //清除已拆分行的数据，并将拆分值回写至父级行
    private void clearSplitDataOnDim(Map<Long, SplitedDataInfo> splitedDataMap,
                                     Long currentSplitRowId,
                                     String currentMainEntryKey,
                                     Map<Long, SplitedDataInfo> preDimSplitedRowData,
                                     boolean reWriteNoSaveData, boolean cleanNewRow) {
        EntryTemplateConfig tempConfig = getTempConfig(currentMainEntryKey);
        List<Integer> deledRowIndexOnSource = new ArrayList<>(16);
        if (splitedDataMap.size() > 0) {
            Map<Long, Map<Long, Set<String>>> splitedRowColKeys = this.getOrCacheSplitedRowColKeys(null, currentMainEntryKey);
            //读取当前节点的数据
            ApplyBillEntityData currentNodeData = this.getCurrentNodeData(currentMainEntryKey);
            //封装为map 父级行
            Map<Long, Map<String, String>> entryParentRowMap = this.getEntryParentRowMap(preDimSplitedRowData.keySet(), currentNodeData, tempConfig, true);
            DetailMembBillData sourceData = getSourceData(currentMainEntryKey);
            ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
            Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
            Map<Long, Map<String, Object>> totalBackData = new HashMap<>(16);
            Map<Long, Integer> parentRowIndex = new HashMap<>(16);
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            Map<String, Long> dimNumMapViewIds = modelCacheHelper.getViewsByDataSet(tempConfig.getDatasetId());
            Map<String, String> columnMapDimNum = tempConfig.selectColumnMapDimNum();
            // seq is the row's index in getAllRowData before any removal. The deleted indices and
            // the parent indices both rely on it.
            int seq = 0;
            //缓存的新增行信息
            Map<Long, NewRowInfo> allNewRowIds = this.getOrCacheAllNewRowInfo(null);
            for (Object[] rowData : sourceData.getAllRowData()) {
                Long rowId = billAggHelper.getRowId(rowData);
                SplitedDataInfo rowDataInfo = splitedDataMap.get(rowId);
                if (rowDataInfo != null) {
                    //需要回写至父行
                    Map<String, String> longNums = getRowDimMembLongNums(tempConfig.getDimKeysList(), columnIndex,
                            rowData, modelCacheHelper, columnMapDimNum, dimNumMapViewIds);
                    Long parentRowId = getMatchParentRow(entryParentRowMap, longNums);
                    Map<String, Object> allBackData = totalBackData.computeIfAbsent(parentRowId, key -> new HashMap<>(16));
                    //未保存及已保存数据汇总至父行的回写数据
                    mergeCellData(rowDataInfo.getNotSaveData()
                            , allBackData, rowData, columnIndex);
                    mergeCellData(rowDataInfo.getHadSaveData()
                            , allBackData, rowData, columnIndex);
                    if (reWriteNoSaveData) {
                        //已保存数据取反后作为未保存数据
                        reWriteHadSaveData(rowDataInfo);
                    }
                    // Split-generated rows already in EDIT stay in the cache marked DELETED. Rows
                    // still NEW are dropped outright. In both cases the source row is queued for
                    // removal.
                    if (cleanNewRow) {
                        //拆分新增行需要删除
                        NewRowInfo newRowInfo = allNewRowIds.get(rowId);
                        if (newRowInfo != null) {
                            if (newRowInfo.getStatus() == NewRowStatusEnum.EDIT) {
                                newRowInfo.setStatus(NewRowStatusEnum.DELETED);
                            } else if (newRowInfo.getStatus() == NewRowStatusEnum.NEW) {
                                allNewRowIds.remove(rowId);
                            }
                            deledRowIndexOnSource.add(seq);
                        }
                    }

                    //移除当前拆分行在该行上记录的变更列
                    Map<Long, Set<String>> changedKeysOnPreSplitRow = splitedRowColKeys.get(rowId);
                    if (changedKeysOnPreSplitRow != null) {
                        changedKeysOnPreSplitRow.remove(currentSplitRowId);
                    }
                }
                // Parent positions are recorded in the same pass so the write-back can address
                // parent rows by index.
                if (entryParentRowMap.containsKey(rowId)) {
                    parentRowIndex.put(rowId, seq);
                }
                seq++;
            }
            //回写值
            addBackValToParentRow(totalBackData, parentRowIndex, sourceData,
                    columnIndex, preDimSplitedRowData);
            // Must run after the write-back, because removing rows shifts the indices held in
            // parentRowIndex.
            cleanNewRowInfoAfterRoll(deledRowIndexOnSource, sourceData, tempConfig);
            // Stores the map back, since the current split row was removed from it above.
            this.getOrCacheSplitedRowColKeys(splitedRowColKeys, currentMainEntryKey);

        }
        //清除由当前拆分行产生的新增行
        cleanNotEndNewRow(currentMainEntryKey, preDimSplitedRowData.keySet());
        cacheNewRowInfo();
    }

    //清除当前拆分行基于上级拆分行产生的新增行
    private void cleanNotEndNewRow(String entryKey, Set<Long> preSplitRowIds) {
        Long currentSplitRowId = getCurrentSplitRowId(entryKey);
        if (currentSplitRowId == null) {
            //一级拆分时不需要清除下级产生的动态行
            return;
        }
        Map<Long, NewRowInfo> allNewRowInfo = this.getOrCacheAllNewRowInfo(null);
        Iterator<Map.Entry<Long, NewRowInfo>> iterator = allNewRowInfo.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, NewRowInfo> next = iterator.next();
            NewRowInfo rowInfo = next.getValue();
            Long preSplitRowId = rowInfo.getPreSplitRowId();
            Long refLevelOneSplitRowId = rowInfo.getRefLevelOneSplitRowId();
            //不是由于该次拆分新增出来的行数据，则不处理
            if (!preSplitRowIds.contains(refLevelOneSplitRowId)) {
                continue;
            }
            // Only rows created directly from the current split row, and carrying dimension
            // members, are cleared.
            if (currentSplitRowId.equals(preSplitRowId)
                    && rowInfo.getRowDimMembIds() != null) {
                if (rowInfo.getStatus() == NewRowStatusEnum.EDIT) {
                    rowInfo.setStatus(NewRowStatusEnum.DELETED);
                } else if (rowInfo.getStatus() == NewRowStatusEnum.NEW) {
                    iterator.remove();
                }
            }
        }
    }

    private void cleanNewRowInfoAfterRoll(List<Integer> deledRowIndexOnSource, DetailMembBillData sourceData, EntryTemplateConfig tempConfig) {
        if (deledRowIndexOnSource.size() > 0) {
            // Slots are nulled first so the remaining indices stay valid during the loop. removeIf
            // then compacts the list in one pass. updateMembIdsMapIndex receives the sorted
            // original indices.
            Collections.sort(deledRowIndexOnSource);
            for (Integer index : deledRowIndexOnSource) {
                Object[] rowData = sourceData.getAllRowData().get(index);
                sourceData.getAllRowData().set(index, null);
                String rowDimMembIdStr = ApplyBillAggHelper.getInstance()
                        .getRowDimMembIdStr(rowData, tempConfig.getDimKeysList(),
                                tempConfig.getColumnIndex());
                // The row's status entry is removed together with the row, so its member key no
                // longer resolves.
                sourceData.getDetailRowStatus().remove(rowDimMembIdStr);
            }
            sourceData.getAllRowData().removeIf(rowData -> rowData == null);
            updateMembIdsMapIndex(sourceData, deledRowIndexOnSource);
        }
    }

    /**
     * Reads the new-row map and writes it back, storing the changes made to it in memory.
     */
    private void cacheNewRowInfo() {
        Map<Long, NewRowInfo> allNewRowInfo = this.getOrCacheAllNewRowInfo(null);
        this.getOrCacheAllNewRowInfo(allNewRowInfo);
    }


    /**
     * Rebuilds the unsaved data so it cancels the saved data. A saved 120 becomes an unsaved -120,
     * giving a net of zero. Null entries and null values are skipped.
     */
    private void reWriteHadSaveData(SplitedDataInfo rowDataInfo) {
        rowDataInfo.getNotSaveData().clear();
        for (Map.Entry<String, CellValueObj> entry : rowDataInfo.getHadSaveData().entrySet()) {
            CellValueObj valueObj = entry.getValue();
            String key = entry.getKey();
            if (valueObj != null) {
                Object currentVal = valueObj.getCurrentVal();
                if (currentVal != null) {
                    CellValueObj cellValueObj = new CellValueObj();
                    if (currentVal instanceof BigDecimal) {
                        cellValueObj.setCurrentVal(mergeVal(getZero(), valueObj.getCurrentVal(), false, true));
                    } else {
                        //非数值 取修改前的值
                        cellValueObj.setCurrentVal(valueObj.getPreModifVal());
                        cellValueObj.setPreModifVal(null);
                    }
                    rowDataInfo.getNotSaveData().put(key, cellValueObj);
                }
            }
        }
    }

    private void rollbackALlData() {
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        Map<Long, NewRowInfo> allNewRowInfo = this.getOrCacheAllNewRowInfo(null);
        //按模板编号分组的新增行
        Map<String, Set<Long>> newRowIdMapTempNum = new HashMap<>(entryTemplateConfig.size());
        allNewRowInfo.forEach((rowId, newRowInfo) -> {
            Set<Long> newRowIds = newRowIdMapTempNum.computeIfAbsent(newRowInfo.getTemplateNumber(), key -> new HashSet<>(16));
            newRowIds.add(rowId);
        });
        Map<String, Map<Long, Map<String, Object>>> rollBackSplitData = getOrCacheRollBackSplitData(null);
        // Split data is rolled back first, then the entries are refreshed, then the caches are
        // updated from the same rollback data.
        this.rollBackAllSplitData(entryTemplateConfig, rollBackSplitData, newRowIdMapTempNum, allNewRowInfo);
        updateEntry4RollBackALl(entryTemplateConfig);
        updateCacheAfterRollBackAll(entryTemplateConfig, rollBackSplitData);
    }

}
