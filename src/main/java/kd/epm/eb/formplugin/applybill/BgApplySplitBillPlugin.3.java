package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.AggTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.CellValueObj;
import kd.epm.eb.common.applybill.DecpBillData;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityPathNode;
import kd.epm.eb.common.applybill.ParentRowSplitInfo;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitedDataInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.split.NewRowInfo;

public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener, HyperLinkClickListener {


    private Map<String, Long> currentSplitRowId;





    /**
     * Returns true only when, for every split column, the saved plus unsaved current values sum to
     * zero. Missing or null values count as zero, and an empty key set gives true.
     */
    private boolean noChangeSplitData(SplitedDataInfo splitedDataInfo, Set<String> splitColKeys) {//任意一个拆分列有一个不为0都可以锁定。
        Map<String, CellValueObj> hadSaveData = splitedDataInfo.getHadSaveData();
        Map<String, CellValueObj> notSaveData = splitedDataInfo.getNotSaveData();

        for (String key : splitColKeys) {
            BigDecimal sum = getZero();
            CellValueObj sVal = hadSaveData.get(key);
            if (sVal != null && sVal.getCurrentVal() != null) {
                sum = sum.add(((BigDecimal) sVal.getCurrentVal()));
            }
            CellValueObj nVal = notSaveData.get(key);
            if (nVal != null && nVal.getCurrentVal() != null) {
                sum = sum.add(((BigDecimal) nVal.getCurrentVal()));
            }
            if (sum.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }


    private void checkLockResultEntry(SplitRowData newSplitRowData, String entryKey) {
        // The entry is editable only when the split dimension in focus is the one being split.
        boolean canEdit = newSplitRowData.getCurrentSplitDim().equals(newSplitRowData.getCurrentFocusSplitDim());
        getView().setEnable((Boolean) canEdit, new String[]{entryKey});
    }

    private boolean isCommited() {
        DecpBillData decpBillData = getOrCacheDecpBillData(null);
        return decpBillData.isSplited();
    }

    /**
     * Rebuilds the path with one node per split column, up to and including the current one.
     * Example: columns A,B,C with current B give nodes A,B. If the current column is not listed,
     * every column gets a node.
     */
    private void addPathNode(ApplyBillEntityNodeData billEntityNodeData, String currentSplitDimCol, List<String> splitDimCols) {
        List<EntityPathNode> nodes = billEntityNodeData.getNodes();
        nodes.clear();
        for (String dimCol : splitDimCols) {
            EntityPathNode pathNode = new EntityPathNode(null, null);
            pathNode.setRefDimColumnKey(dimCol);
            nodes.add(pathNode);
            if (dimCol.equals(currentSplitDimCol)) {
                break;
            }
        }
    }

    @Override
    protected void upNodePathShow4CellClick(int currentIndex, int preIndex, String columnKey, String entityKey, boolean isUp) {
    }


  /**
   * Example: a split cell of 100 with 30 in its paired sub column becomes 70.
   */
  private void updateFirstSplitRowSplitSubData(List<RowInfo> newRowInfo , EntryTemplateConfig mainEntryTempConfig){//首次拆分后,剩余值=原拆分值-last拆分值
      IDataModel dataModel = this.getModel();
      for(RowInfo rowInfo : newRowInfo){
          mainEntryTempConfig.getSplitSubKeyMap().forEach((splitCol,preSplitCol)->{
              BigDecimal splitData = (BigDecimal)dataModel.getValue(splitCol,rowInfo.getIndexOnPage());
              BigDecimal splitSubData = (BigDecimal)dataModel.getValue(preSplitCol,rowInfo.getIndexOnPage());
              dataModel.setValue(splitCol,splitData.subtract(splitSubData),rowInfo.getIndexOnPage());
          });
      }
   }

    /**
     * Locks and greys the rows produced by the first split. The indexes are page indexes.
     */
    private void signFirstSplitRow(List<RowInfo> newRowInfo, String mainEntryKey) {
        int[] toLockRows = new int[newRowInfo.size()];

        for (int count = 0; count < newRowInfo.size(); count++) {
            toLockRows[count] = newRowInfo.get(count).getIndexOnPage();
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl(mainEntryKey);
        entryGrid.setRowLock(true, toLockRows);
        entryGrid.setRowBackcolor("#e5e5e5", toLockRows);
    }


    @Override
    public void afterModifColumnCellChange(String entityKey, Object newValue, Object oldValue, Long currentRowId, String columnKey, int rowIndex) {
        BgApplyBillUtils.getInstance().setOneAdjustedColumnColor(this.getView(), (String) entityKey, rowIndex, columnKey);
        //记录修改过的列
        cacheModifColKey(entityKey, currentRowId, columnKey);
    }

    private void cacheModifColKey(String entityKey, Long currentRowId, String columnKey) {
        Map<Long, Map<Long, Set<String>>> splitedRowColKeys = getOrCacheSplitedRowColKeys(null, entityKey);
        // Nesting is edited row id → current split row id → changed column keys.
        Map<Long, Set<String>> keysOnPreSplitRow = splitedRowColKeys.computeIfAbsent(currentRowId, key -> new HashMap<>(16));
        Long currentSplitRowId = getCurrentSplitRowId(entityKey);
        Set<String> keys = keysOnPreSplitRow.computeIfAbsent(currentSplitRowId, key -> new HashSet<>(16));
        // The cache is written back only when the column is new for this row, so repeated edits of
        // one column skip the write.
        if (keys.add(columnKey)) {
            getOrCacheSplitedRowColKeys(splitedRowColKeys, entityKey);
        }


    }

    @Override
    protected void recordColumnInitData(String entryKey, Long currentRowId, Object oldValue, String columnKey) {
    }

    @Override
    protected boolean dealNewRowColChanged() {
        return true;
    }

    @Override
    public void dealOthModifColumnCellChange(String mainEntityKey, Object newValue, Object oldValue, Long currentRowId, String columnKey, int rowIndex) {
        // Both steps below change this map, so it is written back to the cache only after
        // recording and propagation are done.
        Map<Long, SplitRowData> splitRowInfo = getOrCacheSplitRowInfo(null, mainEntityKey);
        recordChangedVal(mainEntityKey, splitRowInfo, newValue, oldValue, currentRowId, columnKey, rowIndex);
        updatePreSplitDataOnChange(mainEntityKey, splitRowInfo, newValue, oldValue, currentRowId, columnKey, rowIndex);
        this.getOrCacheSplitRowInfo(splitRowInfo, mainEntityKey);
    }


    private void recordChangedVal(String mainEntityKey, Map<Long, SplitRowData> splitRowInfo, Object newValue, Object oldValue, Long currentRowId, String columnKey, int rowIndex) {
        EntryTemplateConfig tempConfig = this.getTempConfig(mainEntityKey);
        //记录变化，类似缓存
        if (tempConfig.getModifKeys().contains(columnKey)) {
            Long currentSplitRowId = this.getCurrentSplitRowId(mainEntityKey);
            SplitRowData splitRowData = splitRowInfo.get(currentSplitRowId);
            String currentSplitDim = splitRowData.getCurrentFocusSplitDim();
            if (currentSplitDim != null) {
                //补存储修改过的列的修改记录
                addChangedValToModifyRow(splitRowData, tempConfig, currentRowId, currentSplitDim, columnKey, oldValue, newValue);
            }

        }
    }

    private void addChangedValToModifyRow(SplitRowData splitRowData, EntryTemplateConfig tempConfig, Long currentRowId, String currentSplitDim, String columnKey, Object oldValue, Object newValue) {
        Map<Long, SplitedDataInfo> modifedRowsInfo = splitRowData.getSplitedRows().computeIfAbsent(currentSplitDim, key -> new HashMap<>(16));
        SplitedDataInfo rowInfo = modifedRowsInfo.computeIfAbsent(currentRowId, key -> new SplitedDataInfo());
        //记录变化，类似缓存
        addChangedValToModifyRow(rowInfo, tempConfig, columnKey, oldValue, newValue);
    }

    /**
     * Number fields accumulate deltas instead of storing the raw value. Example: cached 5, cell
     * edited 10→13, stored 8. Other field types keep the first old value as preModifVal and
     * overwrite currentVal. A null old value counts as zero.
     */
    private void addChangedValToModifyRow(SplitedDataInfo rowInfo, EntryTemplateConfig tempConfig, String columnKey, Object oldValue, Object newValue) {
        Map<String, CellValueObj> notSaveData = rowInfo.getNotSaveData();
        CellValueObj cellValue = notSaveData.computeIfAbsent(columnKey, key -> new CellValueObj());
        BaseColumn column = tempConfig.selectColumnMap().get(columnKey);
        if (column.getFieldtype() == FieldTypeEnum.IntField) {
            if (oldValue == null) {
                oldValue = 0;
            }
            Integer subData = (Integer) newValue - (Integer) oldValue;
            Integer currentVal = cellValue.getCurrentVal() == null ? 0 : Integer.parseInt(cellValue.getCurrentVal().toString());
            newValue = currentVal + subData;
        } else if (column.getFieldtype() == FieldTypeEnum.NumberField) {
            if (oldValue == null) {
                oldValue = getZero();
            }
            BigDecimal subData = ((BigDecimal) newValue).subtract((BigDecimal) oldValue);
            BigDecimal currentVal = cellValue.getCurrentVal() == null ? getZero() : (BigDecimal) cellValue.getCurrentVal();
            newValue = currentVal.add(subData);
        } else if (cellValue.getPreModifVal() == null) {
            cellValue.setPreModifVal(oldValue);
        }
        cellValue.setCurrentVal(newValue);
    }



    private SplitRowData getCurrentSplitRowData(String mainEntityKey){
        Map<Long, SplitRowData> splitRowDataMap = this.getOrCacheSplitRowInfo(null, mainEntityKey);
        Long curretSplitRowId = this.getOrCacheCurrentSplitRowId(null).get(this.getSplitEntryKey(mainEntityKey));
        SplitRowData splitRowData = splitRowDataMap.get(curretSplitRowId);
        return splitRowData;
    }


    private Long getCurrentSplitRowId(String mainEntryKey) {
        String splitEntryKey = this.getSplitEntryKey(mainEntryKey);
        Long curretSplitRowId = this.getOrCacheCurrentSplitRowId(null).get(splitEntryKey);
        return curretSplitRowId;
    }

    /**
     * Property-change handling is turned off while this method writes sibling, parent and
     * previous-split cells, so those setValue calls are not handled as user edits; it is turned
     * back on at the end.
     */
    private void updatePreSplitDataOnChange(String mainEntityKey, Map<Long, SplitRowData> splitRowInfo, Object newValue, Object oldValue, Long currentRowId, String columnKey, int rowIndexOnPage) {
        //本次修改会来源设置，需要处理。修改上级行、金额， 影响兄弟行等
        this.setNeedDealPropchange(false);
        EntryTemplateConfig tempConfig = this.getTempConfig(mainEntityKey);
        if (tempConfig.getSplitColumnMap().containsKey(columnKey)) {
            ApplyBillEntityData entityData = this.getOrCacheBillEntityNodeData(mainEntityKey, null).getCurrentNodeData();
            int rowIndexByRowId = entityData.getRowIndexByRowId(currentRowId);//这里应为真实索引
            // A row is detail only when every base-data dimension cell on it exists and is a leaf.
            boolean isDetail = true;
            for (String dimKey : entityData.getBaseDataKeys()) {
                EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowIndexByRowId, dimKey);
                if (cellBaseData == null || !cellBaseData.isLeaf()) {
                    isDetail = false;
                    break;
                }
            }
            String preSplitCol = tempConfig.getSplitSubKeyMap().get(columnKey);

            if (newValue == null) {
                newValue = getZero();
            }
            if (oldValue == null) {
                oldValue = getZero();
            }
            BigDecimal subData = ((BigDecimal) newValue).subtract((BigDecimal) oldValue);
            // Aggregate (non-detail) rows take the same delta in their sub column. Example: a
            // split cell going 50→80 gives subData 30, and a sub value of 20 becomes 50.
            if (!isDetail) {//非明细行
                BigDecimal currentRowSubData = (BigDecimal) this.getModel().getValue(preSplitCol, rowIndexOnPage);
                this.getModel().setValue(preSplitCol, currentRowSubData.add(subData), rowIndexOnPage);
            }
            int preSplitRowIndexOnCache = -1;
            Long currentSplitRowId = this.getCurrentSplitRowId(mainEntityKey);
            SplitRowData splitRowData = splitRowInfo.get(currentSplitRowId);
            String currentSplitDim = splitRowData.getCurrentSplitDim();
            ParentRowSplitInfo parentRowSplitInfo = null;
            Map<Long, SplitedDataInfo> splitedDataInfoMap = splitRowData.getSplitedRows().get(currentSplitDim);
            Set<String> splitColKeys = tempConfig.getSplitSubKeyMap().keySet();
            int currentLevel = entityData.getCellBaseData(rowIndexByRowId, currentSplitDim).getLevel();
            int pastLevel = currentLevel;
            // Walks up the cached rows of the current split dimension. It stops at the first
            // level-1 row, which is the row of the previous split. Only rows shallower than every
            // row accepted so far count as ancestors, so siblings and their children are skipped.
            // Example: levels 1,2,3,3 with the edit at the last row give index 1 as ancestor and
            // index 0 as the previous split row.
            for (int index = rowIndexByRowId - 1; index >= 0; index--) {//为防止修改的是叶子节点，要逐行遍历向上找上一层级，分摊的修改数据
                EntityCellBaseData cellBaseData = entityData.getCellBaseData(index, currentSplitDim);
                // The level check comes first, so the level-1 row is never passed to
                // findModifiedParentRow.
                if (cellBaseData.getLevel() == 1) {
                    preSplitRowIndexOnCache = index;
                    break;
                } else if (currentLevel > cellBaseData.getLevel() && pastLevel > cellBaseData.getLevel()) {
                    Long rowId = entityData.getRowIbByIndex(index);
                    pastLevel = cellBaseData.getLevel();
                    // Only the nearest ancestor that has recorded split data is kept.
                    // parentRowSplitInfo stays null when no split data exists for the current
                    // dimension.
                    if (parentRowSplitInfo == null && splitedDataInfoMap != null) {
                        //上级行的数值修改
                        parentRowSplitInfo = findModifiedParentRow(rowId, index, splitedDataInfoMap, splitColKeys);
                    }
                }
            }
            if (preSplitRowIndexOnCache != -1) {
                Long preSplitRowId = entityData.getRowIbByIndex(preSplitRowIndexOnCache);
                DynamicObjectCollection entryRowObjs = this.getModel().getEntryEntity(mainEntityKey);
                Map<Long, Integer> rowIdMapIndex = new HashMap<>(16);
                // This walks page indexes, not cache indexes (rowIndexByRowId vs rowIndexOnPage).
                // It fills rowIdMapIndex with row id to page index for every row passed, which
                // lockMutexRowAfterModify later needs to find the rows to lock.
                for (int index = rowIndexOnPage; index >= 0; index--) {//上一次拆分行如果在本次拆分中，向上找到上一次拆分行设置数据
                    DynamicObject rowObj = entryRowObjs.get(index);
                    if (rowObj == null) {//如果为被删除的行则跳过
                        continue;
                    }
                    Long cRowId = rowObj.getLong("id");
                    rowIdMapIndex.put(cRowId, index);
                    if (parentRowSplitInfo != null && parentRowSplitInfo.getRowId().equals(cRowId)) {//上级行的数值修改
                        revokeParentRowSplitData(mainEntityKey, parentRowSplitInfo, tempConfig, rowObj, index, entityData);
                    }
                    if (preSplitRowId.equals(cRowId)) {//上次拆分的行
                        updatePreSplitRowData(mainEntityKey, preSplitRowIndexOnCache, columnKey, subData, parentRowSplitInfo, rowObj, index, preSplitRowId, splitRowData);
                        List<Integer> toUpFormRowIndexs = new ArrayList<>(16);
                        toUpFormRowIndexs.add(index);
                        //新增的汇总行修改
                        if (isNewRow(currentRowId)) {
                            List<RowInfo> updatedRowIndexs = updateAggDataToForm(mainEntityKey, Collections.singleton(columnKey), Collections.singleton(preSplitRowId), rowIndexOnPage, false);
                            updatedRowIndexs.forEach(rowInfo -> toUpFormRowIndexs.add(rowInfo.getIndexOnPage()));
                        }
                        updateRowsRelationValues(Collections.singletonList(index), tempConfig);
                        // The walk ends at the previous split row, so rowIdMapIndex holds only the
                        // rows from it down to the edited row.
                        break;
                    }

                }

                //互斥行如果上次拆分没有修改值则锁定。记录已修改过的互斥行成员；
                if (!isNewRow(currentRowId)) {
                    Map<Long, Map<String, Integer>> mutexMembNums = getOrCacheMutexMembNums(null, mainEntityKey);
                    if (parentRowSplitInfo != null) {
                        // parentRowSplitInfo is non-null only when splitedDataInfoMap was found,
                        // so this lookup has a map to read.
                        SplitedDataInfo splitedDataInfo = splitedDataInfoMap.get(parentRowSplitInfo.getRowId());
                        lockMutexRowAfterModify(mutexMembNums, splitedDataInfo, entityData, tempConfig, rowIdMapIndex, parentRowSplitInfo.getRowIndexOnCache(), currentSplitDim);
                    }
                    SplitedDataInfo splitedDataInfo = splitedDataInfoMap.get(currentRowId);
                    lockMutexRowAfterModify(mutexMembNums, splitedDataInfo, entityData, tempConfig, rowIdMapIndex, rowIndexByRowId, currentSplitDim);
                    getOrCacheMutexMembNums(mutexMembNums, mainEntityKey);
                }
            }
        }
        this.setNeedDealPropchange(true);
    }



    /**
     * For a new row, recomputes aggregate columns from source data on the cached rows between its
     * level-one split row and the row itself. Rows already updated, rows that are themselves new,
     * and rows not matching allParentNumsOnRow are skipped. Rows after the current row are left
     * alone.
     */
    @Override
    protected void afterUpdateAggDataToForm(List<RowInfo> updatedRowInfo, String entityKey, Set<String> toUpAggKeys, Set<Long> ignoreRowIds, int rowIndex, AggTypeEnum aggType, Map<String, Set<String>> allParentNumsOnRow) {
        super.afterUpdateAggDataToForm(updatedRowInfo, entityKey, toUpAggKeys, ignoreRowIds, rowIndex, aggType, allParentNumsOnRow);
        DynamicObject entryRowEntity = getModel().getEntryRowEntity((String) entityKey, rowIndex);
        Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
        Long currentRowId = entryRowEntity.getLong("id");
        NewRowInfo newRowInfo = allNewRowInfo.get(currentRowId);
        Set<Long> updatedRowIds = updatedRowInfo.stream().map(rowInfo -> rowInfo.getRowId()).collect(Collectors.toSet());
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        List<String> dimKeysList = tempConfig.getDimKeysList();
        DetailMembBillData sourceData = getSourceData(entityKey);
        if (isNewRow(entryRowEntity)) {//更新新增行的同级汇总行
            ApplyBillEntityData currentNodeData = getCurrentNodeData(entityKey);
            Long refSplitRowId = newRowInfo.getRefLevelOneSplitRowId();
            boolean matchLevelOne = false;//是否已匹配到一级拆分行
            int indexOnCache = -1;
            for (Long rowId : currentNodeData.getRowIds()) {
                indexOnCache++;
                if (!matchLevelOne && refSplitRowId.equals(rowId)) {
                    matchLevelOne = true;
                }
                if (matchLevelOne) {
                    if (currentRowId.equals(rowId)) {//到达当前行则结束
                        return;
                    }
                    if (!updatedRowIds.contains(rowId) && !allNewRowInfo.containsKey(rowId)) {
                        Map<String, String> dimMembNums = ApplyBillAggHelper.getInstance().selectRowDimMembNums(currentNodeData, indexOnCache, dimKeysList);
                        if (allParentNumsOnRow != null && !matchParentRow(dimKeysList, allParentNumsOnRow, dimMembNums)) {
                            continue;
                        }
                        Map<String, BigDecimal> data = ApplyBillAggHelper.getInstance().getData(dimMembNums, sourceData, toUpAggKeys, tempConfig);
                        for (String auditKey : toUpAggKeys) {
                            BigDecimal auditData = data.get(auditKey);
                            List<Object> otherDataOfColumn = currentNodeData.getOtherDataOfColumn(auditKey);
                            if (otherDataOfColumn != null) {
                                // Writes go to the cache column data by cache index. Columns with
                                // no extra data list are skipped.
                                otherDataOfColumn.set(indexOnCache, auditData);
                            }
                        }
                    }

                }
            }
            return;
        }

    }


    /**
     * Reference-counts locks on the ancestors of a modified row, per previous split row and member
     * number. A member's row is locked while any modified descendant keeps its count above zero.
     */
    private void lockMutexRowAfterModify(
            Map<Long, Map<String, Integer>> mutexRowMembNums,
            SplitedDataInfo splitedDataInfo,
            ApplyBillEntityData entityData,
            EntryTemplateConfig templateConfig,
            Map<Long, Integer> rowIdMapIndex,
            int currentRowIndexOnCache,
            String currentSplitDim
    ) {
        Set<String> splitKeys = templateConfig.getSplitSubKeyMap().keySet();
        List<EntityCellBaseData> listDataOfColumn = entityData.getListDataOfColumn(currentSplitDim);
        int currentLevel = listDataOfColumn.get(currentRowIndexOnCache).getLevel();
        int pastLevel = currentLevel;
        Map<Long, String> rowIdMapMembNum = new HashMap<Long, String>(16);
        Long preSplitRowId = null;
        // Collects ancestor member numbers by strictly falling level, including the level-1 row
        // itself, which becomes the key of the count map.
        for (int index = currentRowIndexOnCache - 1; index >= 0; index--) {
            EntityCellBaseData cellBaseData = listDataOfColumn.get(index);
            int level = cellBaseData.getLevel();
            if (currentLevel > level && pastLevel > level) {
                pastLevel = level;
                Long id = entityData.getRowIbByIndex(index);
                rowIdMapMembNum.put(id, cellBaseData.getNumber());
                if (level == 1) {
                    preSplitRowId = id;
                    break;
                }
            }
        }
        // With no level-1 ancestor there is no previous split row to count against, so nothing is
        // locked or unlocked.
        if (preSplitRowId == null) {
            return;
        }
        Map<String, Integer> membNumCount = mutexRowMembNums.computeIfAbsent(preSplitRowId, key -> new HashMap<>(16));

        List<Integer> toLockIndex = new ArrayList<>(16);
        boolean isLock = false;
        // All split values on the row net to zero: release one reference per ancestor. A row whose
        // count drops to zero is removed from the map and re-enabled.
        if (noChangeSplitData(splitedDataInfo, splitKeys)) {//unLockRowMembs
            for (Map.Entry<Long, String> entry : rowIdMapMembNum.entrySet()) {
                Long rowId = entry.getKey();
                String membNum = entry.getValue();
                Integer count = membNumCount.get(membNum);
                if (count != null) {
                    Integer oldCount = count;
                    count--;
                    if (count == 0) {
                        membNumCount.remove(membNum);
                        toLockIndex.add(rowIdMapIndex.get(rowId));
                    } else {
                        membNumCount.put(membNum, count);
                    }
                }

            }
        } else {//lockRowMembs
            isLock = true;
            Map<String, Integer> newCount = new HashMap<>(16);
            for (Map.Entry<Long, String> entry : rowIdMapMembNum.entrySet()) {
                Long rowId = entry.getKey();
                String membNum = entry.getValue();
                Integer count = membNumCount.get(membNum);
                if (count == null) {
                    count = 0;
                }
                Integer oldCount = count;
                // A count going from 0 to 1 means the ancestor was not yet locked, so its row is
                // disabled.
                count++;
                if (count == 1) {
                    toLockIndex.add(rowIdMapIndex.get(rowId));
                }
                newCount.put(membNum, count);
            }
            if (toLockIndex.size() > 0) {
                membNumCount.putAll(newCount);
            }
        }
        if (toLockIndex.size() > 0) {
            String[] lockKeys = splitKeys.toArray(new String[0]);
            for (int lockIndex : toLockIndex) {
                // The enable flag is !isLock: the lock branch disables split columns and the
                // release branch enables them again. Only split columns are toggled.
                this.getView().setEnable((Boolean) (!isLock), (int) lockIndex, lockKeys);
            }
        }
    }




}
