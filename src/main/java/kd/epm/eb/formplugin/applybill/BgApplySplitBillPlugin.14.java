package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.CellValueObj;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitStatus;
import kd.epm.eb.common.applybill.SplitedDataInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.split.DimMember;
import kd.epm.eb.common.split.NewRowInfo;
import kd.epm.eb.common.split.NewRowStatusEnum;

public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin
        implements SelectRowsEventListener , HyperLinkClickListener {


    /**
     * key:分录key,value:Map<分录行id(非页面行id)，key:列key,value：该列已保存数据的合计>
     */
    private Map<String, Map<Long, Map<String, Object>>> getOrCacheRollBackSplitData(Map<String, Map<Long, Map<String, Object>>> rollbackDataKeys){
        // This doubles as reader and writer. A null argument loads the map from the page cache, or
        // gives a new empty map if nothing is cached. A non-null argument is stored and returned
        // unchanged.
        if (rollbackDataKeys ==null){
            String cacheStr = getPageCache().get("RollBackSplitDataKeys");
            if (StringUtils.isNotEmpty(cacheStr)){
                rollbackDataKeys = (Map<String, Map<Long, Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(cacheStr);
            }else {
                rollbackDataKeys = new HashMap<>(16);
            }
        } else {
            getPageCache().put("RollBackSplitDataKeys",SerializationUtils.serializeToBase64(rollbackDataKeys));
        }
        return rollbackDataKeys;
    }





    /** 合并录入数据或者删除的录入数据 到 行数据对应的列数据；
     * 并将拆分出的数据累加到allBackData；
     */
    private void mergeCellData(Map<String, CellValueObj> modifiedData,Map<String, Object> allBackData,
                                      Object[] rowData, Map<String, Integer> columnIndex){
        // A null modifiedData does nothing. A null rowData or allBackData skips only that side.
        if (modifiedData != null){
            for (Map.Entry<String, CellValueObj> dataEntry : modifiedData.entrySet()){
                String key = dataEntry.getKey();
                CellValueObj cellVal = dataEntry.getValue();
                // Every modified key must be in columnIndex, or the lookup fails on unboxing.
                int index = columnIndex.get(key);
                //金额类型普通处理
                Object currentVal = cellVal.getCurrentVal();
                // Numbers are taken off the row and added to the return totals. For example, a row
                // of 100 with 30 split off becomes 70, and that column's total grows by 30. The
                // row cell must already hold a value of the same type.
                if (currentVal instanceof BigDecimal){
                    //原始数据扣减拆分数据
                    if (rowData != null ){
                        Object val = rowData[index];
                        rowData[index] = ((BigDecimal) val).subtract((BigDecimal)currentVal);
                    }
                    if (allBackData !=null){
                        Object sumVal = allBackData.get(key);
                        if (sumVal == null){
                            sumVal = getZero();
                        }
                        allBackData.put(key,((BigDecimal)sumVal).add((BigDecimal)currentVal));
                    }
                } else if (currentVal instanceof Integer) {
                    //整数扣减与累加
                    if (rowData != null ){
                        Object val = rowData[index];
                        rowData[index] = (Integer)val - (Integer)currentVal;
                    }
                    if (allBackData !=null){
                        Object sumVal = allBackData.get(key);
                        if (sumVal == null){
                            sumVal = 0;
                        }
                        allBackData.put(key,(Integer)sumVal+(Integer)currentVal);
                    }
                } else {
                    //其他类型恢复修改前的值
                    if (rowData != null ){
                        rowData[index] = cellVal.getPreModifVal();
                    }
                }
            }
        }
    }


    /** 回滚所有拆分数据到源数据，并删除新增行
     * */
    private void rollBackAllSplitData(Map<String, EntryTemplateConfig> entryTemplateConfig,
                                      Map<String, Map<Long, Map<String, Object>>> rollBackSplitData,
                                      Map<String,Set<Long>> newRowIdMapTempNum,
                                      Map<Long, NewRowInfo> allNewRowInfo){
        for (Map.Entry<String, EntryTemplateConfig> configEntry : entryTemplateConfig.entrySet()){
            String entryKey = configEntry.getKey();
            //拆分分录不回滚
            if (!isMainEntry(entryKey)){
                continue;
            }
            //更改源数据
            DetailMembBillData sourceData = getSourceData(entryKey);
            sourceData.initRowStatusByRowId();
            EntryTemplateConfig templateConfig = configEntry.getValue();
            Map<String, Integer> columnIndex = templateConfig.getColumnIndex();


            //1、所有的拆分数据回滚到原始数据；
            Map<Long, SplitRowData> preSplitRowInfo = getOrCacheSplitRowInfo(null, entryKey);
            // Split rows of every dimension are rolled back first, then the data split off the
            // pre-split row itself. The source row then ends with all split amounts removed.
            preSplitRowInfo.forEach((preSplitRowId,splitRowInfo)->{
                splitRowInfo.getSplitedRows().forEach((splitDim,rowsSplitedInfo)->{
                    rowsSplitedInfo.forEach((rowId,splitedInfo)->{
                        rollbackSplitData2Source(sourceData,rowId,splitedInfo,columnIndex);
                    });
                    //单独缓存每个拆分维度的拆分返回数据
                    cacheRollBackSplitData(rowsSplitedInfo,entryKey,rollBackSplitData);
                });
                rollbackSplitData2Source(sourceData,preSplitRowId,splitRowInfo.getSplitedData(),columnIndex);
                //历史保存数据合并到拆分前数据
                reWriteHadSaveData(splitRowInfo.getSplitedData());
                // Resets the row to its first non-detail dimension, so that list must not be
                // empty.
                splitRowInfo.setCurrentSplitDim(splitRowInfo.getNotDetailDimColumn().get(0));
                splitRowInfo.setCurrentFocusSplitDim(splitRowInfo.getNotDetailDimColumn().get(0));
                splitRowInfo.getSplitedRows().clear();
            });
            //2、将新增行删除；
            Set<Long> newRowIds = newRowIdMapTempNum.get(templateConfig.getNumber());
            if (newRowIds != null){
                List<Integer> toDelIndex = new ArrayList<>(16);
                for (Long newRowId:newRowIds){
                    // Every id in newRowIds must have an entry in allNewRowInfo.
                    NewRowInfo newRowInfo = allNewRowInfo.get(newRowId);
                    // NEW rows are dropped from allNewRowInfo outright, while EDIT rows stay in it
                    // marked DELETED. Rows of any other status stay in the map but still leave the
                    // source data.
                    if (newRowInfo.getStatus() == NewRowStatusEnum.NEW){
                        allNewRowInfo.remove(newRowId);
                    }else if (newRowInfo.getStatus() == NewRowStatusEnum.EDIT){
                        newRowInfo.setStatus(NewRowStatusEnum.DELETED);
                    }
                    RowDataStatus dataStatus = sourceData.getSourceDataRowStatus().remove(newRowId);
                    if (dataStatus != null) {
                        toDelIndex.add(dataStatus.getRowIndex());
                    }
                }
                // Indexes are gathered first and removed in one call after the loop.
                if (toDelIndex.size()>0){
                    cleanNewRowInfoAfterRoll(toDelIndex,sourceData,templateConfig);
                }
            }
        }
    }


    private void updateCacheAfterRollBackAll(Map<String, EntryTemplateConfig> entryTemplateConfig,
                                             Map<String, Map<Long, Map<String, Object>>> rollBackSplitData){
        //更新单据单据体数据；
        entryTemplateConfig.keySet().forEach(entryKey->{
            if (isMainEntry(entryKey)){
                Map<Long, SplitRowData> preSplitRowInfo = getOrCacheSplitRowInfo(null, entryKey);
                // 行分录缓存的拆分列集合清空；
                getOrCacheSplitedRowColKeys(new HashMap<>(16),entryKey);
                // SplitRowInfo缓存更新
                getOrCacheSplitRowInfo(preSplitRowInfo,entryKey);
            }
        });
        //缓存拆分数据;
        getOrCacheRollBackSplitData(rollBackSplitData);
        //拆分维度行缓存
        getOrCacheCurrentSplitRowId(new HashMap<>(16));
        cacheAllBillEntityNodeData(true);
        cacheNewRowInfo();
        cacheAllSourceData();
    }


    /**回滚所有拆分分录数据
     * 拆分分录回填已保存列并设置未拆分，清空原始分录数据
     *
     * */
    private void updateEntry4RollBackALl(Map<String, EntryTemplateConfig> entryTemplateConfig){
        for (Map.Entry<String, EntryTemplateConfig> configEntry : entryTemplateConfig.entrySet()){
            String entryKey = configEntry.getKey();
            //替换源数据，拆分分录除外
            if (!isMainEntry(entryKey)){
                continue;
            }
            //更改源数据
            DetailMembBillData sourceData = getSourceData(entryKey);
            EntryTemplateConfig templateConfig = configEntry.getValue();
            int entrySeq = getEntrySeqByMainEntryKey(entryKey);
            //更新分录
            String splitEntryKey = getSplitEntryKey(entryKey);
            DynamicObjectCollection preSplitEntryDatas = getModel().getEntryEntity(splitEntryKey);
            if (preSplitEntryDatas.size()>0){
                StringBuilder sb = new StringBuilder();
                EntryTemplateConfig splitEntryConfig = getSplitEntryConfig(splitEntryKey);
                for (DynamicObject row:preSplitEntryDatas){
                    // The same StringBuilder is reused to build every row's key.
                    String rowDimMembStr = ApplyBillPluginUitl.selectDimMembIdStr(sb, row, splitEntryConfig.getDimKeysList());
                    RowDataStatus rowDataStatus = sourceData.getDetailRowStatus().get(rowDimMembStr);
                    // Split rows without a matching detail row in the source data keep their
                    // values and status.
                    if (rowDataStatus != null){
                        Object[]  rowData = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
                        //已保存列回填
                        for (String splitKey:templateConfig.getSplitSubKeyMap().keySet()){
                            String subKey = templateConfig.getSplitSubKeyMap().get(splitKey);
                            Object subData = rowData[templateConfig.getColumnIndex().get(splitKey)];
                            // Saved values are written to the split entry field whose name has
                            // "h_" replaced by "s_".
                            row.set(subKey.replace("h_","s_"),subData);
                        }
                        //分录拆分状态设置未拆分
                        row.set("s_splitstatus" + entrySeq, SplitStatus.NOTSPLIT.getName());
                    }
                }
            }
            getView().updateView(splitEntryKey);
            EntryGrid entryGrid = getControl(splitEntryKey);
            entryGrid.clearEntryState();
            entryGrid = getControl(entryKey);
            entryGrid.clearEntryState();
            // Main entry rows are removed only after the split entry has been refreshed and both
            // grids' state cleared.
            getModel().deleteEntryData(entryKey);
            //拆分维度更新；
            updateSplitDimPathShow(entryKey,null);
        }
    }




    private void rollbackSplitData2Source(DetailMembBillData sourceData,Long rowId,SplitedDataInfo splitedData,Map<String, Integer> columnIndex){
        RowDataStatus rowDataStatus = sourceData.getSourceDataRowStatus().get(rowId);
        // A row id unknown to the source data is skipped. Both unsaved and saved split values are
        // taken off the row, and nothing is totalled.
        if (rowDataStatus !=null){
            Object[] rowData = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
            //录入未保存的数据减去（需要减去实体数据）
            mergeCellData(splitedData.getNotSaveData(),null,rowData,columnIndex);
            //实体已保存的数据减去
            mergeCellData(splitedData.getHadSaveData(),null,rowData,columnIndex);
        }
    }



    /** 只回滚当前维度的拆分的数据，进一步更新回滚维度
     * 当前行前一拆分维度返回的拆分数据是做为原始拆分数据存在
     * */
    private void rollbackDimSplit(){
        String currentMainEntryKey = getCurrentEntityKey();
        Long currentSplitRowId = getCurrentSplitRowId(currentMainEntryKey);
        Map<Long, SplitRowData> splitRowInfo = getOrCacheSplitRowInfo(null, currentMainEntryKey);
        SplitRowData currentSplitRowData = splitRowInfo.get(currentSplitRowId);
        String currentSplitDim = currentSplitRowData.getCurrentSplitDim();
        String preSplitDim = currentSplitRowData.getPreSplitDim(currentSplitDim);
        //删除当前维度拆分返回数据
        Map<Long, SplitedDataInfo> splitedDataInfoMap = currentSplitRowData.getSplitedRows().get(currentSplitDim);
        Map<Long, SplitedDataInfo> preDimSplitedRowData = currentSplitRowData.getSplitedRows().get(preSplitDim);
        // The first split dimension has no earlier dimension result. In that case, the data split
        // off the current row itself takes that role under the current row id.
        if (preDimSplitedRowData == null){
            preDimSplitedRowData = new HashMap<>();
            preDimSplitedRowData.put(currentSplitRowId,currentSplitRowData.getSplitedData());
        }
        if (splitedDataInfoMap !=null){
            //合并拆分数据到前一个拆分维度返回的拆分数据中
            clearSplitDataOnDim(splitedDataInfoMap,currentSplitRowId,currentMainEntryKey,preDimSplitedRowData,false,true);
            cacheRollBackSplitData(splitedDataInfoMap,currentMainEntryKey);
        }
        // The dimension is removed only after its data has been merged back and cached. The row
        // then steps back to the previous dimension.
        currentSplitRowData.getSplitedRows().remove(currentSplitDim);
        currentSplitRowData.setCurrentSplitDim(preSplitDim);
        currentSplitRowData.setCurrentFocusSplitDim(preSplitDim);
        markRowNotPastZero(currentSplitRowData,preSplitDim,getTempConfig(currentMainEntryKey).getSplitColumnMap().keySet(),false);
        //更新分录数据
        updateSplitResultEntryData(currentMainEntryKey,getSplitEntryKey(currentMainEntryKey),currentSplitRowId,splitRowInfo,null,preSplitDim);
        //拆分维度更新；
        updateSplitDimPathShow(currentMainEntryKey,currentSplitRowId);
        //更新splitRowInfo缓存
        getOrCacheSplitRowInfo(splitRowInfo,currentMainEntryKey);
        //缓存SourceData
        cacheSourceData(currentMainEntryKey);
    }



    /** 返回数据添加到父级行
     */
    private void addBackValToParentRow(Map<Long, Map<String, Object>> totalBackData, Map<Long, Integer> parentRowIndex,
                                       DetailMembBillData sourceData, Map<String, Integer> columnIndex,
                                       Map<Long, SplitedDataInfo> preDimSplitedRowData){
        if (totalBackData.size()>0){
            for (Map.Entry<Long, Map<String, Object>> backDataEntry:totalBackData.entrySet()){
                // Each back-data row id must be present in both parentRowIndex and
                // preDimSplitedRowData.
                int rowIndex = parentRowIndex.get(backDataEntry.getKey());
                Object[] rowData = sourceData.getAllRowData().get(rowIndex);
                SplitedDataInfo splitedDataInfo = preDimSplitedRowData.get(backDataEntry.getKey());
                Map<String, CellValueObj> notSaveData = splitedDataInfo.getNotSaveData();
                for (Map.Entry<String,Object> dataEntry:backDataEntry.getValue().entrySet()){
                    Object val = dataEntry.getValue();
                    int colIndex = columnIndex.get(dataEntry.getKey());
                    Object oldVal = rowData[colIndex];
                    // A CellValueObj is created even for non-numeric values, which are otherwise
                    // ignored.
                    CellValueObj cellValueObj = notSaveData.computeIfAbsent(dataEntry.getKey(), key -> new CellValueObj());
                    Object currentVal = cellValueObj.getCurrentVal();
                    // The value goes both into the parent row and into its unsaved current value.
                    // For example, a parent of 50 plus 20 back gives 70, and a null current value
                    // becomes 20.
                    if (val instanceof BigDecimal){
                        //父级分配到原始值
                        rowData[colIndex] = ((BigDecimal) oldVal).add((BigDecimal) val);
                        if (currentVal == null){
                            currentVal = getZero();
                        }
                        //父级分配数据挂在新值
                        cellValueObj.setCurrentVal(((BigDecimal) currentVal).add((BigDecimal) val));
                    } else if (val instanceof Integer) {
                        rowData[colIndex] = (Integer)oldVal + (Integer)val;
                        if (currentVal == null){
                            currentVal = 0;
                        }
                        //父级分配数据挂在新值
                        cellValueObj.setCurrentVal((Integer)currentVal+(Integer)val);
                    }
                }

            }
        }
    }


    private Map<String,String> getRowDimMembLongNums(List<String> dimKeysList,Map<String, Integer> columnIndex, Object[] rowData, IModelCacheHelper modelCacheHelper,
                                                           Map<String,String> colMapDimNums,Map<String,Long> viewIds){
        Map<String,String> longNums = new HashMap<>(16);
        for (String dimKey:dimKeysList){
            Long membId = (Long)rowData[columnIndex.get(dimKey)];
            String dimNum = colMapDimNums.get(dimKey);
            Long viewId = viewIds.get(dimNum);
            Member member = modelCacheHelper.getMember(dimNum, viewId, membId);
            // The long number is wrapped in "!" to pair with the "!"-wrapped parent numbers, so a
            // parent "!A1!" is not found inside "!A10!".
            longNums.put(dimKey,"!"+member.getLongNumber()+"!");
        }

        return longNums;
    }



    /**
     * Returns the first parent row whose every dimension number is found inside the row's long
     * number for the same key. A parent with no dimension entries matches any row. Null is
     * returned when none match. With a HashMap argument, the row chosen among several matches is
     * not predictable.
     */
    private Long getMatchParentRow(Map<Long,Map<String,String>> entryParentRowMap,Map<String,String> longNums){
        Long parentRowId = null;
        label:
        for (Map.Entry<Long, Map<String, String>> parentRowMap : entryParentRowMap.entrySet()){
            for (Map.Entry<String,String> membNumEntry: parentRowMap.getValue().entrySet()){
                String longNum = longNums.get(membNumEntry.getKey());
                if (longNum != null && longNum.contains(membNumEntry.getValue())){
                    continue;
                }else {
                    continue label;
                }
            }
            parentRowId = parentRowMap.getKey();
            break;
        }
        return parentRowId;
    }


    /** 父级行的各维度成员信息
     */
    private Map<Long, Map<String, DimMember>> getEntryParentRowDimMembMap(Set<Long> parentRowIds,
                                                                         ApplyBillEntityData entityData,
                                                                         EntryTemplateConfig templateConfig){
        Map<Long, Map<String, DimMember>> result = new HashMap<>(16);
        List<Long> rowIds = entityData.getRowIds();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        // index follows rowIds, so cell data is read at the same position as its row id.
        for (int index = 0; index < rowIds.size(); index++){
            Long rowId = rowIds.get(index);
            if (parentRowIds.contains(rowId)){
                Map<String, DimMember> dimMembInfo = new HashMap<>(16);
                for (String key:templateConfig.getDimKeysList()){
                    EntityCellBaseData cellBaseData = entityData.getCellBaseData(index, key);
                    String dimNum = columnMapDimNum.get(key);
                    Long viewId = viewIds.get(dimNum);
                    Member member = modelCacheHelper.getMember(dimNum, viewId, cellBaseData.getId());
                    // Members not found in the cache are left out, so a row's map may lack some
                    // dimension keys.
                    if (member != null){
                        DimMember dimMember = new DimMember(member.getId(), member.getNumber(), member.getLongNumber(),
                                member.isLeaf());
                        dimMembInfo.put(key,dimMember);
                    }
                }
                result.put(rowId,dimMembInfo);
            }
        }
        return result;
    }


    /** 父级行的各维度成员编码，needSign为true时编码前后加"!"
     */
    private Map<Long, Map<String, String>> getEntryParentRowMap(Set<Long> parentRowIds, ApplyBillEntityData entityData,
                                                               EntryTemplateConfig templateConfig, boolean needSign){
        Map<Long, Map<String, String>> result = new HashMap<>(16);
        List<Long> rowIds = entityData.getRowIds();
        for (int index = 0; index < rowIds.size(); index++){
            Long rowId = rowIds.get(index);
            if (parentRowIds.contains(rowId)){
                Map<String, String> dimMembNums = new HashMap<>(16);
                for (String key:templateConfig.getDimKeysList()){
                    EntityCellBaseData cellBaseData = entityData.getCellBaseData(index, key);
                    if (needSign){
                        dimMembNums.put(key,"!"+cellBaseData.getNumber()+"!");
                    }else {
                        dimMembNums.put(key,cellBaseData.getNumber());
                    }
                }
                result.put(rowId,dimMembNums);
            }
        }
        return result;
    }


    private void cacheRollBackSplitData(Map<Long, SplitedDataInfo> rollbackData, String mainEntryKey){
        // Empty input leaves the page cache untouched. Otherwise the cached map is read, merged
        // and written back.
        if (rollbackData.isEmpty()){
            return;
        }
        Map<String, Map<Long, Map<String, Object>>> rollBackSplitData = getOrCacheRollBackSplitData(null);
        cacheRollBackSplitData(rollbackData,mainEntryKey,rollBackSplitData);
        getOrCacheRollBackSplitData(rollBackSplitData);
    }


    /** 按行累加回滚的已保存数据
     */
    private void cacheRollBackSplitData(Map<Long, SplitedDataInfo> rollbackData, String mainEntryKey,
                                        Map<String, Map<Long, Map<String, Object>>> rollBackSplitData){
        Map<Long, Map<String, Object>> splitKeysOnRow = rollBackSplitData.computeIfAbsent(mainEntryKey, key -> new HashMap<>(16));
        rollbackData.forEach((rowId,rowInfo)->{
            Map<String, CellValueObj> hadSaveData = rowInfo.getHadSaveData();
            // Only saved data is totalled, per row and column. For example, 10 and then 5 for the
            // same row and column gives 15 across calls.
            if (hadSaveData.size()>0){
                Map<String, Object> rollBackData = splitKeysOnRow.computeIfAbsent(rowId, key -> new HashMap<>(16));
                for (Map.Entry<String, CellValueObj> dataEntry:hadSaveData.entrySet()){
                    String colKey = dataEntry.getKey();
                    Object val = dataEntry.getValue().getCurrentVal();
                    Object sumVal = rollBackData.get(colKey);
                    if (val != null){
                        if (val instanceof BigDecimal){
                            if (sumVal == null){
                                sumVal = getZero();
                            }
                            sumVal = ((BigDecimal) sumVal).add((BigDecimal) val);
                        } else if (val instanceof Integer) {
                            if (sumVal == null){
                                sumVal = 0;
                            }
                            sumVal = (Integer)sumVal + (Integer)val;
                        } else {
                            // A non-numeric value clears the total to null. A null value keeps the
                            // earlier total, or stores null if there was none.
                            sumVal = null;
                        }
                    }
                    rollBackData.put(colKey,sumVal);
                }
            }
        });
    }


    private Map<String, Object> selectAllModifSplitData(List<SplitedDataInfo> splitedDataInfos, Set<String> splitColKeys,
                                                        boolean needHadSave, boolean isRollBack){
        Map<String, Object> splitData = new HashMap<>(16);
        // needHadSave picks saved over unsaved data. A null list gives an empty map.
        if (splitedDataInfos != null){
            splitedDataInfos.forEach(modifData -> selectAllModifSplitData(needHadSave ? modifData.getHadSaveData()
                    : modifData.getNotSaveData(), splitColKeys, splitData, isRollBack));
        }
        return splitData;
    }


    /** 汇总拆分列的修改数据，数值累加，其他类型取当前值（回滚时取修改前的值）
     */
    private void selectAllModifSplitData(Map<String, CellValueObj> modifiedData, Set<String> splitColKeys,
                                         Map<String, Object> splitData, boolean isRollBack){
        for (String colKey:splitColKeys){
            CellValueObj cellValueObj = modifiedData.get(colKey);
            if (cellValueObj != null){
                Object currentVal = cellValueObj.getCurrentVal();
                if (currentVal != null){
                    Object sumVal = splitData.get(colKey);
                    if (currentVal instanceof BigDecimal){
                        if (sumVal == null){
                            sumVal = getZero();
                        }
                        splitData.put(colKey,((BigDecimal) sumVal).add((BigDecimal) currentVal));
                    } else if (currentVal instanceof Integer) {
                        if (sumVal == null){
                            sumVal = 0;
                        }
                        splitData.put(colKey,(Integer)sumVal + (Integer)currentVal);
                    } else if (isRollBack) {
                        splitData.put(colKey,cellValueObj.getPreModifVal());
                    } else {
                        splitData.put(colKey,currentVal);
                    }
                } else if (isRollBack) {
                    splitData.put(colKey,cellValueObj.getPreModifVal());
                }
            }
        }
    }


    /**
     * This follows the same read/write pattern as getOrCacheRollBackSplitData. The time is stored
     * as epoch milliseconds.
     */
    private Date getOrCacheOpenTime(Date date){
        if (date == null){
            String cacheStr = getPageCache().get("OpenTimeCache");
            if (StringUtils.isNotEmpty(cacheStr)){
                date = new Date(Long.parseLong(cacheStr));
            }else {
                // With nothing cached, the result is a fixed time 1000 ms after the epoch, so it
                // is never null.
                date = new Date(1000L);
            }
        } else {
            getPageCache().put("OpenTimeCache",String.valueOf(date.getTime()));
        }
        return date;
    }


    private void lockSplitBill(){
        // Hides the save control, which is not shown again here.
        getView().setVisible(false, new String[]{"save"});
    }
}
