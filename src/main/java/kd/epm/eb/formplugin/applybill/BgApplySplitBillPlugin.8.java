package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applybill.util.BgApplySplitUtil;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.DecpBillData;
import kd.epm.eb.common.applybill.DecpRowData;
import kd.epm.eb.common.applybill.DecpStepData;
import kd.epm.eb.common.applybill.DecpStepManager;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.PreSubmitSplitInfo;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitStatus;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.split.NewRowInfo;
import kd.epm.eb.common.split.NewRowStatusEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;

/**
 * Split bill form plugin: after save it refreshes the remaining amounts and split status on the
 * split entries, and when child rows are opened it locks and marks rows and cells by their split
 * state and new-row info.
 */
public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener, HyperLinkClickListener {

    /**
     * 当前表单中所有新增的行信息
     */
    private Map<Long,NewRowInfo> allNewRows = null;

    /**
     * Order matters: the split bill data is read, its not-inited flag is cleared and it is written
     * back before the split row info is cached. The rollback cache is emptied before the detail
     * rows are refreshed.
     */
    @Override
    protected void afterSaveData(BillSaveEventArgs eventArgs) {
        updateModifyInfo();
        super.afterSaveData(eventArgs);
        // A null argument reads the cached split bill data. The object is written back further
        // down once the flag is cleared.
        DecpBillData decpBillData = getOrCacheDecpBillData(null);
        decpBillData.setNotInitedDecpData(false);

        Map<String, Map<Long, SplitRowData>> allSplitRowInfo = getAllSplitRowInfo(false);
        changeSplitRowInfoUnit(allSplitRowInfo,false);

        getOrCacheDecpBillData(decpBillData);
        cacheAllSplitRowInfo();
        getOrCacheDetailRowSplitData(eventArgs.getDetailRowSplitData());
        //清空回滚数据缓存
        Map<String, Map<Long, Map<String, Object>>> rollbackDataKeys = new HashMap<>(16);
        // Caching an empty map drops all rollback data, so nothing from before this save can be
        // rolled back to.
        getOrCacheRollBackSplitData(rollbackDataKeys);

        //缓存新增行信息
        if(allNewRows!=null){
            // While allNewRows is null, the cached new-row info is left as it was.
            getOrCacheAllNewRowInfo(allNewRows);
        }
        //更新拆分明细上的剩余金额和拆分状态
        updatePreEntryAfterSave(null,null);

        //锁住保存过的新建的行
        lockNewRowAfterSave(eventArgs);

        // Reset last, so the values written by the refresh and the locking above do not leave the
        // form marked as changed.
        getModel().setDataChanged(false);
    }

    /**
     * Disables the dimension text columns of rows saved as new, so their members can no longer be
     * edited.
     */
    private void lockNewRowAfterSave(BillSaveEventArgs eventArgs) {
        Map<String, Set<Long>> newRowIdsToLock = eventArgs.getNewRowIdsToLock();
        if(newRowIdsToLock==null||newRowIdsToLock.isEmpty()){
            return;
        }
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        entryTemplateConfig.forEach((entryKey,tempConfig)->{
            if(isMainEntry(entryKey)){
                String[] toLockKeys=new String[tempConfig.getDimKeysList().size()];
                int count=0;
                for(String baseKey:tempConfig.getDimKeysList()){
                    toLockKeys[count++]=getDimColTextKey(baseKey);
                }
                // New row ids are keyed by template number, not by entry key.
                Set<Long> newRowIds = newRowIdsToLock.get(tempConfig.getNumber());
                if(newRowIds==null||newRowIds.size()<=0){
                    // Returning from the lambda only skips this entry; the other entries are still
                    // processed.
                    return;
                }
                // The position in the entry collection is used as the page row index.
                int rowIndex=0;
                DynamicObjectCollection entryRows = getModel().getEntryEntity(entryKey);
                for(DynamicObject rowObj:entryRows){
                    Long rowId = (Long) rowObj.getLong("id");
                    if(newRowIds.contains(rowId)){
                        getView().setEnable(false,rowIndex,toLockKeys);
                    }
                    rowIndex++;
                }
            }
        });
    }

    /**
     * 更新拆分方案明细数据为保存后状态
     * @param filterRowIds 影响的行ids，为null 则更新所有行
     * @param filterEntryKeys 需要更新的分录，为null则更新所有明细
     */
    private void updatePreEntryAfterSave(Set<Long> filterRowIds,Set<String> filterEntryKeys) {
        // Property-change handling is off while values are written here and is turned back on at
        // the end of the method.
        setNeedDealPropchange(false);
        Map<String, EntryTemplateConfig> allMainTempConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        String splitEntryKey = null;
        for(Map.Entry<String, EntryTemplateConfig> entry:allMainTempConfig.entrySet()){
            String mainEntryKey = entry.getKey();
            if(isMainEntry(mainEntryKey)&&(filterEntryKeys==null||filterEntryKeys.contains(mainEntryKey))){
                splitEntryKey = getSplitEntryKey(mainEntryKey);
                EntryTemplateConfig mainEntryConfig = entry.getValue();
                EntryTemplateConfig splitEntryConfig=getSplitEntryConfig(splitEntryKey);
                DynamicObjectCollection rowObjs = getModel().getEntryEntity(splitEntryKey);

                DetailMembBillData sourceData = getSourceData(mainEntryKey);
                Map<String, String> splitSubKeyMap = mainEntryConfig.getSplitSubKeyMap();
                Map<String, Integer> columnIndex = mainEntryConfig.getColumnIndex();
                //拆分数据信息
                Map<Long, SplitRowData> preSplitRows = getOrCacheSplitRowInfo(null, mainEntryKey);
                // The index is advanced before the filter check, so it stays equal to the row's
                // position even when rows are skipped.
                int rowIndex=-1;
                IDataModel dataModel = getModel();
                // The suffix of the split entry key picks the matching status column, e.g.
                // "splitentryentity2" gives "2" and "s_splitstatus2".
                String seq=splitEntryKey.replace("splitentryentity","");
                StringBuilder sb=new StringBuilder();
                for(DynamicObject row:rowObjs){
                    rowIndex++;
                    Long rowId= (Long) row.getLong("id");
                    if(filterRowIds!=null&&!filterRowIds.contains(rowId)){
                        continue;
                    }
                    SplitRowData splitRowData = preSplitRows==null?null:preSplitRows.get(rowId);
                    String rowDimMembStr = ApplyBillPluginUitl.selectDimMembIdStr(sb,row, splitEntryConfig.getDimKeysList());
                    // Rows whose dimension members have no status in the source data are left
                    // unchanged.
                    RowDataStatus rowDataStatus = (RowDataStatus) sourceData.getDetailRowStatus().get(rowDimMembStr);
                    if(rowDataStatus!=null){
                        //重新计算拆分行各列数据
                        Object[] rowData = (Object[]) sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
                        boolean end = true;
                        //设置拆分后剩余金额
                        for(Map.Entry<String,String> splitSubKeyEntry:splitSubKeyMap.entrySet()){
                            String splitKey = splitSubKeyEntry.getKey();
                            String subDataKey = splitSubKeyEntry.getValue();
                            BigDecimal subVal = (BigDecimal) rowData[columnIndex.get(splitKey)];
                            // "end" stays true only if every remaining amount is non-null and
                            // numerically zero. compareTo treats 0.00 as zero, and null counts as
                            // not finished.
                            if(subVal==null||subVal.compareTo(BigDecimal.ZERO)!=0){
                                end=false;
                            }
                            // The split entry column is the source column with "h_" replaced by
                            // "s_", e.g. "h_amt" becomes "s_amt".
                            dataModel.setValue(subDataKey.replace("h_","s_"),subVal,rowIndex);
                        }
                        //设置拆分状态
                        String splitStatusKey = "s_splitstatus"+seq;
                        // All remaining amounts zero gives SPLITEND. Otherwise the status is
                        // SPLITING if saved split data exists for the row, else NOTSPLIT.
                        if(end){
                            dataModel.setValue(splitStatusKey,SplitStatus.SPLITEND.getName(),rowIndex);
                        }else{
                            boolean modified = splitRowData!=null&&splitRowData.getSplitedData()!=null&&!splitRowData.getSplitedData().getHadSaveData().isEmpty();
                            if(modified){
                                dataModel.setValue(splitStatusKey,SplitStatus.SPLITING.getName(),rowIndex);
                            }else{
                                dataModel.setValue(splitStatusKey,SplitStatus.NOTSPLIT.getName(),rowIndex);
                            }

                        }
                    }

                }
            }
        }

        setNeedDealPropchange(true);
    }

    @Override
    protected boolean fillFixedValue(String entryKey, int row) {
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * Builds one pre-submit entry per next-step row ordered by this bill's org, takes a batch of
     * bill numbers for them and opens the confirm form as a modal.
     */
    private void handleCreateNextSplitBill(){
        DecpBillData splitBillData = getOrCacheDecpBillData(null);
        DecpStepManager stepDatas = BgApplySplitUtil.getInstance().getStepDatasBySchemeId(splitBillData.getDecpSchemeId());
        int stepIndex = stepDatas.getStepIndex(splitBillData.getStepNumber());
        DecpStepData nextStepData = stepDatas.getStepDataByIndex(stepIndex+1);
        List<DecpRowData> rowDataList = nextStepData.getRowDataList();
        DynamicObject applySchemeObj = BusinessDataServiceHelper.loadSingleFromCache(splitBillData.getApplySchemeId(), "eb_rptscheme");
        DynamicObject bgDecomposeDy = BusinessDataServiceHelper.newDynamicObject("eb_bgdecompose");
        bgDecomposeDy.set("bgapplyscheme",applySchemeObj);

        List<PreSubmitSplitInfo> preSubmitSplitInfos = new ArrayList<>(16);
        for(DecpRowData rowData:rowDataList){
            // The order org id of this bill must be non-null.
            if(splitBillData.getOrderOrgId().equals(rowData.getOrderOrgId())){
                PreSubmitSplitInfo submitSplitInfo = new PreSubmitSplitInfo();
                submitSplitInfo.setSplitOrgId(rowData.getDecpOrgId());
                submitSplitInfo.setSplitUserIds(rowData.getChargePersonsId());
                submitSplitInfo.setOrderOrgId(rowData.getOrderOrgId());
                preSubmitSplitInfos.add(submitSplitInfo);
            }
        }
        if(preSubmitSplitInfos.size()>0){
            // One number is requested per entry, and the loop below assigns them by position.
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("eb_bgdecompose", bgDecomposeDy, null, preSubmitSplitInfos.size());
            for(int i=0;i<batchNumber.length;i++){
                preSubmitSplitInfos.get(i).setBillNumber(batchNumber[i]);
            }

            // The same Base64 string goes into the page cache, where createNextStepSplitBill reads
            // it back, and into the confirm form's parameters.
            String paramStr = SerializationUtils.serializeToBase64(preSubmitSplitInfos);
            getPageCache().put("SubmitSplitInfo",paramStr);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_submitsplitconfirm");
            formShowParameter.setCustomParam("SubmitSplitInfo",paramStr);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this,"handleCreateNextSplitBill"));
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 创建下一步拆分单据
     */
    private void createNextStepSplitBill(DecpBillData splitBillData){
        if(splitBillData.getNextStepNumber()==null){
            return;
        }
        DecpStepManager stepDatas = BgApplySplitUtil.getInstance().getStepDatasBySchemeId(splitBillData.getDecpSchemeId());
        int stepIndex = stepDatas.getStepIndex(splitBillData.getStepNumber());
        DecpStepData nextStepData = stepDatas.getStepDataByIndex(stepIndex+1);

        ApproveBill sourceBillObj = null;
        DynamicObject applySchemeObj = null;
        Long sourceBillId = splitBillData.getSourceBillId();
        // A null source bill id throws on unboxing, and zero aborts with an empty-message
        // exception.
        if(sourceBillId!=0){
            sourceBillObj = ApproveBillUtil.getInstance().getApproveBill(new QFilter("id","=",sourceBillId));
        }else{
            throw new KDBizException("");
        }

        // A zero scheme id leaves the scheme object null for the bills created below.
        if(splitBillData.getApplySchemeId()!=0){
            applySchemeObj = BusinessDataServiceHelper.loadSingleFromCache(splitBillData.getApplySchemeId(), "eb_rptscheme");
        }
        List<DynamicObject> bgDecomposeDys = new ArrayList<>(16);
        // Relies on the list that handleCreateNextSplitBill stored under "SubmitSplitInfo".
        String submitSplitInfo = getPageCache().get("SubmitSplitInfo");

        List<PreSubmitSplitInfo> submitSplitInfoList = (List<PreSubmitSplitInfo>) SerializationUtils.deSerializeFromBase64(submitSplitInfo);
        // The new bills get this bill's path plus "!", e.g. "P1" becomes "P1!".
        String splitPath = splitBillData.getDecpPath()+"!";
        StringBuilder newBillInfoStr=new StringBuilder();
        for(PreSubmitSplitInfo splitInfo:submitSplitInfoList){
            DynamicObject dynamicObject = BgApplySplitUtil.getInstance().createBgDecomposeBillNew(splitInfo.getBillNumber(),
                    nextStepData.getNumber(), splitBillData.getDecpSchemeId(),
                    splitInfo.getOrderOrgId(), splitInfo.getSplitOrgId(),
                    splitInfo.getSplitUserIds(), sourceBillObj,
                    applySchemeObj, false,splitPath);
            //设置前置单据
            dynamicObject.set("prebillid",splitBillData.getBillId());
            bgDecomposeDys.add(dynamicObject);
        }

        if(!bgDecomposeDys.isEmpty()){
            //判断拆分单据是否重复，重复时抛出异常
            String checkResult = BgApplySplitUtil.getInstance().checkCreateBillsRepeat(bgDecomposeDys,getModelId());
            if(StringUtils.isNotEmpty(checkResult)){
                throw new KDBizException(checkResult);
            }
            SaveServiceHelper.save(bgDecomposeDys.toArray(new DynamicObject[0]));
            // Ids are read after the save; the log text looks like "(101-B001)(102-B002)".
            bgDecomposeDys.forEach(billObj->newBillInfoStr.append('(').append(billObj.getLong("id")).append('-').append(billObj.getString("billnumber")).append(')'));
        }

        // The log is written even when no bill was created, with empty detail.
        CommonServiceHelper.handleLog(getLog(),"SubmitSplitBill:"+getBillNumber(),newBillInfoStr.toString());
        return;
    }

    /**
     * setNewRowStatus runs last, so its enable and lock settings for new rows override those made
     * by the earlier steps.
     */
    @Override
    protected void afterOpenChildRow(String entityKey, List<RowInfo> insertRowsInfo) {
        super.afterOpenChildRow(entityKey, insertRowsInfo);
        //存在拆分数据的行初始把数据平铺出来
        setPreSplitDataInfo(insertRowsInfo, entityKey);
        //已拆分行互斥时锁住对应的行
        lockRowByMutexSplitedRow(entityKey,insertRowsInfo);
        lockSplitColumn(entityKey, insertRowsInfo);
        setSplitedColumnSign(entityKey,insertRowsInfo);
        setNewRowStatus(entityKey,insertRowsInfo);
    }

    /**
     * New rows of another split row get a row lock. New rows of the current split row get their
     * dimension columns unlocked if newly created and their modify columns locked if they carry
     * dimension members. All new rows get a grey background.
     */
    private void setNewRowStatus(String entityKey, List<RowInfo> insertRowsInfo) {
        EntryTemplateConfig tempConfig = getTempConfig(entityKey);
        String[] toUnLockKeys=new String[tempConfig.getDimKeysList().size()];
        int count=0;
        for(String baseKey:tempConfig.getDimKeysList()){
            toUnLockKeys[count++]=getDimColTextKey(baseKey);
        }
        String[] modifyKeys = CommonServiceHelper.changeStringArrays(tempConfig.getModifKeys());
        Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
        List<Integer> toSignIndexs=new ArrayList<>(16);
        List<Integer> toLockIndexs=new ArrayList<>(16);
        Long currentSplitRowId = getCurrentSplitRowId(entityKey);
        for(RowInfo rowInfo:insertRowsInfo){
            NewRowInfo newRowInfo = allNewRowInfo.get(rowInfo.getRowId());
            if(newRowInfo!=null){
                // The pre-split row id of every new-row entry must be non-null.
                if(!newRowInfo.getPreSplitRowId().equals(currentSplitRowId)){
                    toLockIndexs.add(rowInfo.getIndexOnPage());
                }else{
                    //如果是新增行对应的拆分行，且是新建的数据需要解除维度列的锁定
                    if(newRowInfo.getStatus()==NewRowStatusEnum.NEW){
                        getView().setEnable(true,rowInfo.getIndexOnPage(),toUnLockKeys);
                    }
                    //关联影响的行不能编辑修改列
                    if(newRowInfo.getRowDimMembIds()!=null){
                        getView().setEnable(false,rowInfo.getIndexOnPage(),modifyKeys);
                    }
                }
                toSignIndexs.add(rowInfo.getIndexOnPage());
            }
        }
        if(toSignIndexs.size()>0){
            EntryGrid entryGrid = (EntryGrid)getControl(entityKey);
            if(toLockIndexs.size()>0){
                entryGrid.setRowLock(true,CommonServiceHelper.changeIntArrays(toLockIndexs));
            }
            entryGrid.setRowBackcolor("#f2f2f2",CommonServiceHelper.changeIntArrays(toSignIndexs));
        }
    }

    /**
     * A row counts as new only if its id is in the cached new-row map.
     */
    @Override
    protected boolean isNewRow(DynamicObject rowObj) {
        Long rowId= (Long) rowObj.getLong("id");
        return isNewRow(rowId);
    }

    private boolean isNewRow(Long rowId) {
        Map<Long, NewRowInfo> allNewRowIds = getOrCacheAllNewRowInfo(null);
        return allNewRowIds.containsKey(rowId);
    }

    /**
     * 设置已拆分列的单元格样式
     * @param insertRowsInfo 行基本信息
     */
    private void setSplitedColumnSign(String entityKey, List<RowInfo> insertRowsInfo) {
        Map<Long, Map<Long, Set<String>>> splitededColumn = getOrCacheSplitedRowColKeys(null,entityKey);
        // The current split row data must be non-null, because it is used before the null check
        // below.
        SplitRowData splitRowData = getCurrentSplitRowData(entityKey);
        splitRowData.getCurrentFocusSplitDim();
        if(splitededColumn==null){
            return;
        }
        // Reused for every row and cleared after each one, so keys do not carry over to the next
        // row. The set styles each column once even if several entries list it.
        Set<String> toSignKeys = new HashSet<>(16);
        List<CellStyle> cellStyleList=new ArrayList<>(insertRowsInfo.size());
        BgApplyBillUtils bgApplyBillUtils = BgApplyBillUtils.getInstance();
        for(RowInfo row:insertRowsInfo){
            Long rowId = row.getRowId();
            Map<Long, Set<String>> splitedKeys = splitededColumn.get(rowId);
            if(splitedKeys!=null){
                splitedKeys.values().forEach(keys->toSignKeys.addAll(keys));
            }

            for(String key:toSignKeys){
                CellStyle cellStyle = bgApplyBillUtils.createCellStype(key, row.getIndexOnPage());
                cellStyleList.add(cellStyle);
            }
            toSignKeys.clear();
        }
        if(cellStyleList.size()>0){
            EntryGrid entryGrid = (EntryGrid)getView().getControl(entityKey);
            entryGrid.setCellStyle(cellStyleList);
        }
    }

    /**
     * 锁住已拆分行影响的行
     * @param mainEntryKey 主分录
     * @param insertRowsInfo 行信息
     */
    private void lockRowByMutexSplitedRow(String mainEntryKey, List<RowInfo> insertRowsInfo) {
        Map<Long, Map<String, Integer>> mutexMembNums = getOrCacheMutexMembNums(null, mainEntryKey);
        if(mutexMembNums.size()>0&&insertRowsInfo.size()>0){
            SplitRowData currentSplitRowData = getCurrentSplitRowData(mainEntryKey);
            String currentSplitDim = currentSplitRowData.getCurrentSplitDim();
            ApplyBillEntityData currentNodeData = getCurrentNodeData(mainEntryKey);
            Map<Long, List<RowInfo>> firstRowMap = getFirstLevelRowId(currentNodeData,currentSplitDim,insertRowsInfo);
            List<Integer> toLockRowIndexs =new ArrayList<>(16);
            for(Map.Entry<Long, List<RowInfo>> entry:firstRowMap.entrySet()){
                Long firstLevelRowId = entry.getKey();
                List<RowInfo> childRows = entry.getValue();
                //该行下的已拆分行
                Map<String, Integer> membCount = mutexMembNums.get(firstLevelRowId);
                if(membCount==null||membCount.size()<=0){
                    continue;
                }
                for(RowInfo rowInfo:childRows){
                    EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowInfo.getIndexOnCache(), currentSplitDim);
                    if(membCount.containsKey(cellBaseData.getNumber())){
                        toLockRowIndexs.add(rowInfo.getIndexOnPage());
                    }
                }
            }
            if(toLockRowIndexs.size()>0){
                EntryTemplateConfig tempConfig = getTempConfig(mainEntryKey);
                // Only the split columns are disabled, not the whole row.
                String[] toLockKeys = tempConfig.getSplitSubKeyMap().keySet().toArray(new String[]{});
                for(int index:toLockRowIndexs){
                    getView().setEnable(false,index,toLockKeys);
                }
            }
        }
    }

    /**
     * @param currentNodeData 当前树节点
     * @param currentDimCol 当前拆分列
     * @param insertRowsInfo 行信息
     * @return 第一层行id
     */
  private Map<Long,List<RowInfo>> getFirstLevelRowId(ApplyBillEntityData currentNodeData,String currentDimCol,List<RowInfo> insertRowsInfo){
        Long rowId=null;
        Map<Long,List<RowInfo>> result=new HashMap<>(16);
        List<RowInfo> childRows=null;
      List<EntityCellBaseData> listDataOfColumn = currentNodeData.getListDataOfColumn(currentDimCol);
      for(int i=insertRowsInfo.size()-1;i>=0;i--){
          RowInfo rowInfo = insertRowsInfo.get(i);
          int indexOnCache = rowInfo.getIndexOnCache();
          EntityCellBaseData cellBaseData = listDataOfColumn.get(indexOnCache);
          if(childRows==null){
              childRows=new ArrayList<>(16);
          }
            if(cellBaseData.getLevel()==1){
                rowId =currentNodeData.getRowIbByIndex(indexOnCache);
                result.put(rowId,childRows);
                childRows=null;
            }else{
                childRows.add(rowInfo);
            }
        }
      // This happens only when no inserted row is at level 1; the parent is then searched upward
      // from the first inserted row's cache index.
      if(result.isEmpty()&&childRows!=null){
          //存在情况：没有到第一层就到最顶层了
          int beginIndex = insertRowsInfo.get(0).getIndexOnCache();
          // May be null when no level-1 row exists, and null then becomes the map key.
          Long firstLevelRowId = getFirstLevelRowId(currentNodeData, currentDimCol, beginIndex);
          result.put(firstLevelRowId, childRows);
      }
    return result;
  }

    /**
     * 获取子行对应的第一层的行ID
     * @param currentNodeData 当前树节点
     * @param currentDimCol 当前拆分列
     * @param beginIndex 起点位置
     * @return 第一层行id，未找到时为null
     */
  private Long getFirstLevelRowId(ApplyBillEntityData currentNodeData,String currentDimCol,int beginIndex){
        Long rowId=null;
        List<EntityCellBaseData> listDataOfColumn = currentNodeData.getListDataOfColumn(currentDimCol);


      for(int index=beginIndex;index>=0;index--){
          EntityCellBaseData cellBaseData = listDataOfColumn.get(index);
          if(cellBaseData.getLevel()==1){
             rowId =currentNodeData.getRowIbByIndex(index);
             break;
          }
      }
      return rowId;
    }

}
