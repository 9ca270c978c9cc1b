package kd.epm.eb.formplugin.applybill;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applybill.util.BgApplySplitUtil;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.DecpBillData;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitedDataInfo;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.OlapDataEntry;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.utils.CommonServiceHelper;

public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener, HyperLinkClickListener {

    private DecpBillData decpBillData = null;

    /**
     * 取行上各维度成员长编码拆分出的编码集合
     * @return key -> dimKey
     */
    private Map<String, Set<String>> getRowDimMembLongNums(EntryTemplateConfig templateConfig,
                                                              Map<String, Long> rowDimMembIds) {
        Map<String, Set<String>> result = new HashMap<>(templateConfig.getDimKeysList().size());
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        for (String dimKey : templateConfig.getDimKeysList()) {
            String dimNum = templateConfig.selectColumnMapDimNum().get(dimKey);
            Long viewId = viewIds.get(dimNum);
            Member member = modelCacheHelper.getMember(dimNum, viewId, rowDimMembIds.get(dimKey));
            // The member's long number is turned into a set of codes. The result has one entry per
            // dimension key in the template.
            Set<String> parentNums = CommonServiceHelper.changeLongNumToSet(member.getLongNumber());
            result.put(dimKey, parentNums);
        }
        return result;
    }

    @Override
    protected boolean dealDeffDimCellClick() {
        return false;
    }

    private void updateLevelOneSplitRow(EntryTemplateConfig templateConfig,
                                        DetailMembBillData sourceData,
                                        Long splitRowId, String entryKey) {
        DynamicObjectCollection entryDatas = getModel().getEntryEntity(entryKey);
        int index = 0;
        for (DynamicObject row : entryDatas) {
            Long rowId = row.getLong("id");
            // index counts page rows up to the matching id, so setValue targets that row on the
            // page. The loop stops at the first match, and nothing is changed when the row has no
            // status in sourceData.
            if (splitRowId.equals(rowId)) {
                String rowDimMembIdStr = ApplyBillAggHelper.getInstance().getRowDimMembIdStr(row, templateConfig.getDimKeysList());
                RowDataStatus rowDataStatus = sourceData.getDetailRowStatus().get(rowDimMembIdStr);
                if (rowDataStatus != null) {
                    Object[] rowData = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
                    for (Map.Entry<String, String> splitSubKeyMap : templateConfig.getSplitSubKeyMap().entrySet()) {
                        String splitColKey = splitSubKeyMap.getKey();
                        String splitSubColKey = splitSubKeyMap.getValue();
                        BigDecimal subData = (BigDecimal) rowData[templateConfig.getColumnIndex().get(splitColKey)];
                        if (subData == null) {
                            subData = getZero();
                        }
                        BigDecimal splitDataOnPage = row.getBigDecimal(splitColKey);
                        // Moves the stored sub amount out of the split column into its sub column.
                        // Example: 100 on the page and 30 stored gives 70 in the split column and
                        // 30 in the sub column. A missing stored value counts as zero, so the page
                        // value is kept and the sub column gets zero.
                        getModel().setValue(splitColKey, splitDataOnPage.subtract(subData), index);
                        getModel().setValue(splitSubColKey, subData, index);
                    }
                }
                break;
            }
            index++;
        }
    }

    /**
     * 返回上方最近的一级行上该维度成员的所有叶子成员编码
     */
    @Override
    protected Set<String> getCustomDimMembFilter(IModelCacheHelper modelCacheHelper,
                                                 String dimNum, String columnKey,
                                                 Long viewId, String entryKey, int rowIndex) {
        Set<String> membNums = new HashSet<>(16);
        DynamicObjectCollection entryDatas = getModel().getEntryEntity(entryKey);
        Long parentDimMembId = null;
        String levelColKey = getLevelColKey(entryKey);
        int level = 0;
        int index = rowIndex - 1;
        // Scans upward from the row above rowIndex and stops at the nearest level-1 row. The row
        // at rowIndex itself is never checked. If there is no such row, or its member cell is
        // empty, the result is an empty set.
        while (index >= 0) {
            DynamicObject row = entryDatas.get(index);
            level = row.getInt(levelColKey);
            if (level == 1) {
                DynamicObject dimMembObj = row.getDynamicObject(columnKey);
                if (dimMembObj != null) {
                    parentDimMembId = dimMembObj.getLong("id");
                }
                break;
            } else {
                index--;
            }
        }
        if (parentDimMembId != null) {
            Member parentMember = modelCacheHelper.getMember(dimNum, viewId, parentDimMembId);
            if (parentMember != null) {
                parentMember.iterate(childMemb -> {
                    // Only leaf descendants of the level-1 row's member are offered.
                    if (childMemb.isLeaf()) {
                        membNums.add(childMemb.getNumber());
                    }
                });
            }
        }
        return membNums;
    }

    /**
     * 删除行后，需要更新rowId对应的行号
     */
    private void updateMembIdsMapIndex(DetailMembBillData sourceData, List<Integer> deledIndexs) {
        //容错
        if (deledIndexs.isEmpty()) {
            return;
        }
        sourceData.getDetailRowStatus().values().forEach(rowDataStatus -> {
            int rowIndex = rowDataStatus.getRowIndex();
            int nearIndex = getNearNumIndex(rowIndex, deledIndexs);
            if (nearIndex != -1) {
                // Shifts the index down by the number of deleted rows at or before it. Example:
                // with deleted rows [2, 5], row 6 gets nearIndex 1 and moves to 6 - 1 - 1 = 4. Row
                // 3 gets nearIndex 0 and moves to 2. Rows before the first deleted index get -1
                // and are left unchanged.
                rowDataStatus.setRowIndex(rowIndex - nearIndex - 1);
            }
        });
    }

    /**
     * 找到最后一个满足条件的参数位置 nums[i] <= num
     */
    private int getNearNumIndex(int num, List<Integer> nums) {
        int maxIndex = nums.size() - 1;
        int minIndex = 0;
        int midIndex = 0;
        while (minIndex <= maxIndex) {
            midIndex = (maxIndex + minIndex) / 2;
            int number = nums.get(midIndex);
            if (number > num) {
                maxIndex = maxIndex - 1;
            } else if (number < num) {
                minIndex = minIndex + 1;
            } else {
                return midIndex;
            }
        }
        return maxIndex;
    }

    /**
     * 回写数据到拆分行对应的上一级
     */
    private void addBackValToParentRow(EntryTemplateConfig templateConfig, String mainEntryKey,
                                       DetailMembBillData sourceData, Long backRowId, Long parentSplitRowId) {
        SplitRowData currentSplitRowData = getCurrentSplitRowData(mainEntryKey);
        String focusDim = currentSplitRowData.getCurrentFocusSplitDim();
        Map<Long, SplitedDataInfo> splitedDataInfoMap = currentSplitRowData.getSplitedRows().get(focusDim);
        SplitedDataInfo splitedDataInfo = null;
        // Nothing is written back when the focus dimension has no split rows cached, or when
        // backRowId is not among them.
        if (splitedDataInfoMap == null || (splitedDataInfo = splitedDataInfoMap.get(backRowId)) == null) {
            return;
        }
        Map<Long, Map<String, Object>> totalBackData = new HashMap<>();
        Map<String, Object> allBackData = new HashMap<>(16);
        // Data not yet saved is merged first, then saved data, into a single map for the parent
        // row.
        this.mergeCellData(splitedDataInfo.getNotSaveData(), allBackData, null, templateConfig.getColumnIndex());
        this.mergeCellData(splitedDataInfo.getHadSaveData(), allBackData, null, templateConfig.getColumnIndex());
        totalBackData.put(parentSplitRowId, allBackData);
        //查询对应的行
        Map<Long, Integer> parentRowIndex = new HashMap<>(16);
        // Searches from the last row upward, so the bottom-most row whose id matches is the one
        // used.
        for (int index = sourceData.getAllRowData().size() - 1; index >= 0; index--) {
            Object[] rowData = sourceData.getAllRowData().get(index);
            Long rowId = ApplyBillAggHelper.getInstance().getRowId(rowData);
            if (parentSplitRowId.equals(rowId)) {
                parentRowIndex.put(rowId, index);
                break;
            }
        }
        Map<Long, SplitedDataInfo> preSplitRowData = getPreSplitRowData(currentSplitRowData, getCurrentSplitRowId(mainEntryKey),
                currentSplitRowData.getPreSplitDim(focusDim));
        this.addBackValToParentRow(totalBackData, parentRowIndex, sourceData, templateConfig.getColumnIndex(), preSplitRowData);
        //移除已回写的拆分行并重新缓存
        splitedDataInfoMap.remove(backRowId);
        Map<Long, SplitRowData> splitRowDataMap = getOrCacheSplitRowInfo(null, mainEntryKey);
        getOrCacheSplitRowInfo(splitRowDataMap, mainEntryKey);
    }

    @Override
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
        return queryTempIdsByAuditConfig(formShowParameter);
    }

    private void splitBillLockCell() {
        if (this.getOrCacheDecpBillData(null).isSplited()) {
            //锁定可编辑数据
            this.lockSplitBill();
        }
    }

    /**
     * 锁定拆分的对象
     */
    private void lockSplitColumn(String entityKey, List<RowInfo> insertRowsInfo) {
        ApplyBillEntityData entityData = this.getOrCacheBillEntityNodeData(entityKey, null).getCurrentNodeData();
        DecpBillData decpBillData = this.getOrCacheDecpBillData(null);
        Set<Long> nextStepDecpOrgIds = decpBillData.getNextStepDecpOrgIds();
        String currentSplitDimCol = getCurrentSplitDimCol(entityKey);
        List<Integer> toLockRows = new ArrayList<>(16);
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        for (RowInfo rowInfo : insertRowsInfo) {
            boolean needLock = false;
            // There are two locking modes. With no next step, rows whose split-dimension member
            // has children are locked. With a next step, rows whose organisation is not among that
            // step's decomposition organisations are locked. A row with no organisation cell is
            // never locked.
            if (decpBillData.getNextStepNumber() == null) {
                // When no split dimension is in focus, the first mode locks nothing.
                if (currentSplitDimCol != null) {
                    EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowInfo.getIndexOnCache(), currentSplitDimCol);
                    if (!cellBaseData.isLeaf()) {
                        //有下级不能编辑
                        needLock = true;
                    }
                }
            } else {
                EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowInfo.getIndexOnCache(), tempConfig.getOrgColumnKey());
                if (cellBaseData != null) {
                    //组织不在下一环节的分解组织中则锁定
                    if (!nextStepDecpOrgIds.contains(cellBaseData.getId())) {
                        needLock = true;
                    }
                }
            }
            // Rows created in this split session are never locked, even when they match a locking
            // rule.
            if (needLock && !isNewRow(rowInfo.getRowId())) {
                //本次拆分出来的行不需要锁定
                toLockRows.add(rowInfo.getIndexOnPage());
            }
        }
        if (!toLockRows.isEmpty()) {
            EntryGrid entryGrid = getControl(entityKey);
            entryGrid.setRowLock(true, CommonServiceHelper.changeIntArrays(toLockRows));
        }
    }

    /**
     * 获得当前的拆分维度列
     */
    private String getCurrentSplitDimCol(String entityKey) {
        // Returns null when no split row is current or nothing is cached for it.
        Map<Long, SplitRowData> splitRowDataMap = getOrCacheSplitRowInfo(null, entityKey);
        Long splitRowId = getCurrentSplitRowId(entityKey);
        //拆分维度
        String currentSplitDim = null;
        if (splitRowDataMap != null && splitRowId != null) {
            SplitRowData splitRowData = splitRowDataMap.get(splitRowId);
            if (splitRowData != null) {
                currentSplitDim = splitRowData.getCurrentFocusSplitDim();
            }
        }
        return currentSplitDim;
    }

    @Override
    protected List<OlapDataEntry> getOlapByTemplateData(String entityKey, EntryTemplateConfig templateConfig, Map<String, List<Object[]>> initEntityData, Set<String> measureColKeys) {
        return null;
    }

    private String getSplitBillNumber() {
        return null;
    }

    @Override
    protected void afterInitEntityData() {
        super.afterInitEntityData();
        selectSplitedRowColKeys();
        //获取页面的打开时间
        getOrCacheOpenTime(TimeServiceHelper.now());
        getOrCacheDecpBillData(decpBillData);
        cacheAllSplitRowInfo();
    }

    @Override
    protected void setEntryEntityStatus(BillFieldStatus fieldStatus) {
        super.setEntryEntityStatus(fieldStatus);
        //拆分分录都需要锁定
        BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
        // Every split entry is disabled as a whole, independent of fieldStatus.
        entryInfoFromFormParam.getSplitEntryConfig().forEach((entryKey, tempConfig) -> {
            fieldStatus.addDisableKeys(entryKey);
        });
    }

    @Override
    protected void setCellsStatus(BillFieldStatus fieldStatus) {
        super.setCellsStatus(fieldStatus);
        // Cell locking runs after the base statuses are set, and only for bills that have already
        // been split.
        this.splitBillLockCell();
    }

    @Override
    protected void setEntityInitData(int newEntryRowIndex, Map<String, String> sameParentNum, DetailMembBillData detailMembBillData,
                                     IModelCacheHelper modelCacheHelper, ApplyBillEntityData billEntityData,
                                     String entityKey, EntryTemplateConfig templateConfig, Map<String, BigDecimal> data) {
        //不带入传入的数据，以空数据初始化
        super.setEntityInitData(newEntryRowIndex, sameParentNum, detailMembBillData, modelCacheHelper, billEntityData, entityKey, templateConfig, Maps.newHashMap());
    }

    @Override
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
        String cacheStr = (String) this.getView().getFormShowParameter().getCustomParam("applyAuditParam");
        CommonServiceHelper.handleLog(log, "getBillData:"+this.getBillNumber(),cacheStr);
        // The audit parameter arrives as JSON and is read as a CentralAppShowInfo before the bill
        // data is queried.
        CentralAppShowInfo showInfo = (CentralAppShowInfo) SerializationUtils.fromJsonString(cacheStr, CentralAppShowInfo.class);
        Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
        Map<String, List<Object[]>> rowDatas = BgApplyBillUtils.getInstance().getAuditBillData(showInfo, this.getBillNumber(), entryTemplateConfig, false);
        return rowDatas;
    }

    @Override
    protected boolean checkChildMembCanShow(Member childMemb, Set<String> allRangeMembNums) {
        return super.checkChildMembCanShow(childMemb, allRangeMembNums);
    }

    /**
     * 记录拆分单的拆分数据
     */
    private Map<String, Map<Long, Map<String, Object>>> selectSplitDataOnDetailRow(Map<String, List<Object[]>> allRowDatas) {
        DecpBillData decpBillData = this.getOrCacheDecpBillData(null);
        // Detail split data is skipped only when this is the first step and the decomposition data
        // has not been initialised. In every other case it is collected.
        boolean needCacheDetailData = !decpBillData.isFirstStep() || !decpBillData.isNotInitedDecpData();
        Map<String, Map<Long, Map<String, Object>>> detailRowSplitData = new HashMap<>(16);
        if (needCacheDetailData) {
            ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
            for (Map.Entry<String, List<Object[]>> rowdataEntry : allRowDatas.entrySet()) {
                String entryKey = rowdataEntry.getKey();
                List<Object[]> rowsData = rowdataEntry.getValue();
                if (rowsData != null && !rowsData.isEmpty()) {
                    EntryTemplateConfig tempConfig = this.getTempConfig(entryKey);
                    Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
                    Set<String> splitColKeys = tempConfig.getSplitSubKeyMap().keySet();
                    Map<Long, Map<String, Object>> rowSplitData = new HashMap<>(16);
                    for (Object[] rowData : rowsData) {
                        if (billAggHelper.isDetailRow(rowData)) {
                            Map<String, Object> splitData = new HashMap<>(splitColKeys.size());
                            for (String colKey : splitColKeys) {
                                int index = columnIndex.get(colKey);
                                Object val = rowData[index];
                                //只记录非零的数值
                                if ((val instanceof BigDecimal && ((BigDecimal) val).compareTo(BigDecimal.ZERO) != 0)
                                        || val instanceof Integer && !((Integer) val).equals(0)) {
                                    splitData.put(colKey, val);
                                }
                            }
                            if (splitData.size() > 0) {
                                rowSplitData.put(billAggHelper.getRowId(rowData), splitData);
                            }
                        }
                    }
                    detailRowSplitData.put(entryKey, rowSplitData);
                }
            }
        }
        return detailRowSplitData;
    }

    @Override
    protected void replaceMeasureFromOlap(Map<String, List<Object[]>> dataFromDB, BgApplyENtryInfo bgApplyENtryInfo) {
        // The split values must be captured before the super call, which may overwrite these row
        // arrays. They are then added back onto whatever the super call left in the same columns.
        Map<String, Map<Long, Map<String, Object>>> detailRowSplitData = this.selectSplitDataOnDetailRow(dataFromDB);
        super.replaceMeasureFromOlap(dataFromDB, bgApplyENtryInfo);
        if (!detailRowSplitData.isEmpty()) {
            this.addDetailDataAfterReadOlap(dataFromDB, detailRowSplitData);
            //明细的拆分数据需要另外缓存
            getOrCacheDetailRowSplitData(detailRowSplitData);
        }
    }

    private void addDetailDataAfterReadOlap(Map<String, List<Object[]>> allRowDatas, Map<String, Map<Long, Map<String, Object>>> detailRowSplitData) {
        ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
        for (Map.Entry<String, List<Object[]>> rowdataEntry : allRowDatas.entrySet()) {
            String entryKey = rowdataEntry.getKey();
            EntryTemplateConfig tempConfig = this.getTempConfig(entryKey);
            Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
            Map<Long, Map<String, Object>> allRowSplitData = detailRowSplitData.get(entryKey);
            Set<String> splitColKeys = tempConfig.getSplitSubKeyMap().keySet();
            if (allRowSplitData != null && allRowSplitData.size() > 0) {
                List<Object[]> allRowData = rowdataEntry.getValue();
                for (Object[] rowDatas : allRowData) {
                    Long rowId = billAggHelper.getRowId(rowDatas);
                    Map<String, Object> splitData = allRowSplitData.get(rowId);
                    if (splitData != null) {
                        for (String colKey : splitColKeys) {
                            Object subVal = splitData.get(colKey);
                            if (subVal != null) {
                                int index = columnIndex.get(colKey);
                                Object olapVal = rowDatas[index];
                                if (subVal instanceof BigDecimal) {
                                    // Adds the captured split value to the value now in the row.
                                    // Example: captured 20 plus 80 gives 100. The captured value's
                                    // type decides whether BigDecimal or Integer addition is used.
                                    rowDatas[index] = ((BigDecimal) subVal).add((BigDecimal) olapVal);
                                } else if (subVal instanceof Integer) {
                                    rowDatas[index] = (Integer) subVal + (Integer) olapVal;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Map<String, Map<Long, Map<String, Object>>> getOrCacheDetailRowSplitData(Map<String, Map<Long, Map<String, Object>>> detailRowData) {
        // Passing null reads the cache and returns an empty map when nothing is cached. Passing a
        // map stores it as Base64 and returns the same map.
        if (detailRowData == null) {
            String cacheStr = this.getPageCache().get("DetailRowSplitData");
            if (StringUtils.isNotEmpty(cacheStr)) {
                detailRowData = (Map<String, Map<Long, Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(cacheStr);
            } else {
                detailRowData = new HashMap<>(16);
            }
        } else {
            this.getPageCache().put("DetailRowSplitData", SerializationUtils.serializeToBase64(detailRowData));
        }
        return detailRowData;
    }

    private void initSplitBillInfo() {
        String billno = (String) this.getView().getFormShowParameter().getCustomParam("billno");
        DynamicObject splitBillObj = BgApplySplitUtil.getInstance().getSplitBillObjByNumber(billno);
        // Stops loading with a business error when no decomposition bill exists for the billno
        // passed in the form parameter.
        if (splitBillObj == null) {
            throw new KDBizException(ResManager.loadKDString("获取分解单实体失败", "BgApplybillListPlugin_19", "epm-eb-formplugin"));
        }
        //设置分解单属性信息
        BgApplySplitUtil.getInstance().setSplitBillHead(getModel(), splitBillObj);
        //设置分解单包含的数据
        this.splitBillData(splitBillObj);
        // Runs after the split data has been loaded into the model.
        this.initNewRowInfo();
    }

}
