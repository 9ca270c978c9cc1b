package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applybill.util.BgApplySplitUtil;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.DecpBillData;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.DimensionColumnObj;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitStatus;
import kd.epm.eb.common.applybill.SplitedDataInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.split.DimMember;
import kd.epm.eb.common.split.NewRowInfo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.olap.transaction.OlapTX;
import kd.epm.eb.olap.transaction.OlapTXHandle;

public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener,
        HyperLinkClickListener {

  private Map<String, Long> currentSplitRowId;
  /**
   * Keyed by main entry key, then parent split row id, then ancestor member number, holding the
   * counts. It is created lazily and mirrored in the page cache.
   */
  private Map<String, Map<Long, Map<String, Integer>>> mutexSplitRowMembNums = null;
  
  /**
   * 为插入的行设置分解前数据
   */
  private void setPreSplitDataInfo(List<RowInfo> insertRowsInfo, String entityKey) {
    // Only rows whose source status exists and is not a detail row are filled. Each split column's
    // source value is copied into its pre-split column on the page row.
    EntryTemplateConfig tempConfig = getTempConfig(entityKey);
    DetailMembBillData detailMembBillData = getSourceData(entityKey);
    ApplyBillEntityData entityData = getCurrentNodeData(entityKey);
    ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
    IDataModel dataModel = this.getModel();
    for (RowInfo rowInfo : insertRowsInfo) {
      String rowDimMembIdStr = billAggHelper.getRowDimMembIdStr(entityData, rowInfo.getIndexOnCache(),
          tempConfig.getDimKeysList());
      RowDataStatus rowDataStatus = detailMembBillData.getDetailRowStatus().get(rowDimMembIdStr);
      if(rowDataStatus != null && !rowDataStatus.isDetail()) {
        Object[] rowData = detailMembBillData.getAllRowData().get(rowDataStatus.getRowIndex());
        Map<String, String> splitSubKeyMap = tempConfig.getSplitSubKeyMap();
        splitSubKeyMap.forEach((splitCol, preSplitCol) -> {
          dataModel.setValue(preSplitCol, rowData[tempConfig.getColumnIndex().get(splitCol)], rowInfo.getIndexOnPage());
        });
      }
    }
  }

  
  /**
   * With a null map this only reads: the field first, then the page cache under "MutexMembNums_"
   * plus the entry key, else a new empty map. A non-null map is stored in both places. The page
   * cache copy is what survives between requests.
   */
  private Map<Long, Map<String, Integer>> getOrCacheMutexMembNums(Map<Long, Map<String, Integer>> mutexMemb,
      String mainEntryKey) {
    if(mutexSplitRowMembNums == null) {
      mutexSplitRowMembNums = new HashMap<>(16);
    }
    if (mutexMemb == null) {
      mutexMemb = mutexSplitRowMembNums.get(mainEntryKey);
      if(mutexMemb == null) {
        String cacheStr = getPageCache().get("MutexMembNums_" + mainEntryKey);
        if(StringUtils.isNotEmpty(cacheStr)) {
          mutexMemb = SerializationUtils.deSerializeFromBase64(cacheStr);
        } else {
          mutexMemb = new HashMap<>(16);
        }
        mutexSplitRowMembNums.put(mainEntryKey, mutexMemb);
      }
    } else{
      mutexSplitRowMembNums.put(mainEntryKey, mutexMemb);
      getPageCache().put("MutexMembNums_" + mainEntryKey, SerializationUtils.serializeToBase64(mutexMemb));
    }
    return mutexMemb;
  }

  /**
   * Counts, for each parent split row, how often each ancestor member number occurs among rows
   * already split on the current dimension. Gives an empty map when no dimension is being split,
   * when the current dimension equals the previous one, or when nothing is split yet.
   */
  private Map<Long, Map<String, Integer>> selectMutexMembOnDim(String mainEntryKey, SplitRowData splitRowData,
      Long currentSplitRowId) {
    Map<Long, Map<String, Integer>> result = new HashMap<>(16);
    Map<String, Map<Long, SplitedDataInfo>> splitedRows = splitRowData.getSplitedRows();
    String currentSplitDim = splitRowData.getCurrentSplitDim();
    String preSplitDim = splitRowData.getPreSplitDim(currentSplitDim);
    
    if (currentSplitDim != null && !currentSplitDim.equals(preSplitDim) && splitedRows != null) {
      //获取当前分解数据 
      Map<Long, SplitedDataInfo> splitedDataInfoMap = splitedRows.get(currentSplitDim);
      if (splitedDataInfoMap != null) {
        //获取上一步分解数据
        Map<Long, SplitedDataInfo> preSplitedDataInfoMap = getPreSplitRowData(splitRowData, currentSplitRowId,
            preSplitDim);
        //获取当前分解列对应的维度编码
        ApplyBillEntityData currentNodeData = getCurrentNodeData(mainEntryKey);
        EntryTemplateConfig tempConfig = getTempConfig(mainEntryKey);
        String currentDimNum = tempConfig.selectColumnMapDimNum().get(currentSplitDim);
        //父行的维度成员信息
        Map<Long, Map<String, DimMember>> parentRowDimMembMap = getEntryParentRowDimMembMap(
            preSplitedDataInfoMap.keySet(), currentNodeData, tempConfig);
        DetailMembBillData sourceData = getSourceData(mainEntryKey);
        ApplyBillAggHelper billAggHelper = new ApplyBillAggHelper();
        //当前分解维度的viewId
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(tempConfig.getDatasetId());
        Long viewId = viewsByDataSet.get(currentDimNum);
        int dimColIndex = tempConfig.getColumnIndex().get(currentSplitDim);
        Set<String> splitKeys = tempConfig.getSplitSubKeyMap().keySet();
        for (Long splitRowId : preSplitedDataInfoMap.keySet()) {
          Map<String, DimMember> dimMemberMap = parentRowDimMembMap.get(splitRowId);
          if (dimMemberMap != null) {
            // A parent with known dimension members gets an entry even when no row matches, so its
            // map can be empty.
            Map<String, Integer> numberCount = result.computeIfAbsent(splitRowId, key -> new HashMap<>(16));
            Map<String, String> members = dimMemberMap.entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().getNumber()));
            //维度外的维度的所有明细成员
            Map<String, Set<Long>> detailChildMemb = billAggHelper.getDetailChildMemb(members, modelCacheHelper,
                viewsByDataSet, tempConfig);
            // Every source row is scanned once per parent split row, so the cost grows with
            // parents times rows.
            for (Object[] rowData : sourceData.getAllRowData()) {
              Long rowId = billAggHelper.getRowId(rowData);
              SplitedDataInfo splitedDataInfo = splitedDataInfoMap.get(rowId);
              // Only rows split on this dimension that changed a split column and are not new rows
              // are counted.
              if(splitedDataInfo != null 
                  && !noChangeSplitData(splitedDataInfo, splitKeys)
                  && !isNewRow(rowId)) {
                boolean match = billAggHelper.matchChildRow(tempConfig.getDimKeysList(), tempConfig.getColumnIndex(), detailChildMemb, rowData);
                if(match) {
                  Long membId = (Long) rowData[dimColIndex];
                  Member member = modelCacheHelper.getMember(currentDimNum, viewId, membId);
                  // The long number lists the member's ancestors joined by "!", ending with the
                  // member's own number. For "A!B!C" with number "C", A and B each get one more
                  // count and C is skipped.
                  String[] parentNums = member.getLongNumber().split("!");
                    for (String num : parentNums) {
                      if (!member.getNumber().equals(num)) {
                          Integer count = numberCount.computeIfAbsent(num, n -> 0);
                          numberCount.put(num, count + 1);
                      }
                  }
                }
              }
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * On the first split step there is no previous dimension, so the current split row is its own
   * single parent. This never returns null.
   */
  private Map<Long, SplitedDataInfo> getPreSplitRowData(SplitRowData splitRowData, Long currentSplitRowId,
      String preSplitDim) {
    Map<Long, SplitedDataInfo> preSplitedDataInfoMap;
    if (preSplitDim == null) {
      preSplitedDataInfoMap = new HashMap<>(16);
      preSplitedDataInfoMap.put(currentSplitRowId, splitRowData.getSplitedData());
    } else {
      preSplitedDataInfoMap = splitRowData.getSplitedRows().get(preSplitDim);
    }
    if (preSplitedDataInfoMap == null) {
      preSplitedDataInfoMap = new HashMap<>(16);
    }
    return preSplitedDataInfoMap;
  }
  
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String backKey = closedCallBackEvent.getActionId();
    switch (backKey) {
    case "handleCreateNextSplitBill":
      String returnData = (String) closedCallBackEvent.getReturnData();
      // Only a returned value of "confirm" goes on to submit the cached bill data.
      if(StringUtils.isNotEmpty(returnData) && returnData.equals("confirm")) {
        finishSubmit(getOrCacheDecpBillData(null));
      }
      break;

    case "splitDimSeting":
      dealPreDimSetBack(closedCallBackEvent);
      break;
    default:
      break;
    }
  }

  private void dealPreDimSetBack(ClosedCallBackEvent closedCallBackEvent) {
    String returnData = (String) closedCallBackEvent.getReturnData();
    if (StringUtils.isNotEmpty(returnData)) {
      String currentEntityKey = getCurrentEntityKey();
      String splitEntryKey = getSplitEntryKey(currentEntityKey);
      IDataModel model = this.getModel();
      int currentRowIndex = model.getEntryCurrentRowIndex(splitEntryKey);
      Map<Long, SplitRowData> splitRowDataMap = getOrCacheSplitRowInfo(null, currentEntityKey);
      Long currentSplitRowId = getCurrentSplitRowId(currentEntityKey);
      SplitRowData splitRowData = splitRowDataMap.get(currentSplitRowId);
      List<DimensionColumnObj> newSetting = SerializationUtils.fromJsonStringToList(returnData, DimensionColumnObj.class);
      StringBuilder sb = new StringBuilder();
      List<String> splitDimList = new ArrayList<>(16);
      for(DimensionColumnObj dimcol : newSetting) {
        sb.append(dimcol.getColName()).append(',');
        splitDimList.add(dimcol.getColKey());
      }
      // Drops the trailing comma, which assumes the returned setting holds at least one column.
      sb.deleteCharAt(sb.length()-1);
      // Property-change handling is switched off while this value is set by code, then switched
      // back on.
      setNeedDealPropchange(false);
      // The field key comes from the split entry key minus "splitentryentity"; for example
      // "splitentryentity1" gives "s_splitdims1".
      getModel().setValue("s_splitdims" + splitEntryKey.replace("splitentryentity", ""), sb.toString(), currentRowIndex);
      setNeedDealPropchange(true);
      splitRowData.setNotDetailDimColumn(splitDimList);
      // The changed split row data is handed back to getOrCacheSplitRowInfo, in the same way null
      // is passed above to read it.
      getOrCacheSplitRowInfo(splitRowDataMap, currentEntityKey);
    }
  }
  
  /**
   * Takes the mutex lock check before opening the OLAP transaction. Any Throwable marks a rollback
   * and is rethrown. The split-end status and the success message only follow after the
   * transaction closes without an error.
   */
  public void finishSubmit(DecpBillData decpBillData) {
    checkMutexLockB4Op();
    try (OlapTXHandle tx = OlapTX.required("finishSubmit")) {
      try {
        createNextStepSplitBill(decpBillData);
        // false means a normal submit, so the values are not turned as they are for a rollback.
        Map<String, List<AuditRecordObj>> toSaveOlap = select4SaveOlapData(false);   
        BillSaveEventArgs eventArgs = new BillSaveEventArgs();
        eventArgs.setBlendedSaveOlap(true);
        eventArgs.setAllChangeRecord(toSaveOlap);
        saveAllTemplateDataToOlap(eventArgs);
        handleLogToSaveOlapData(toSaveOlap);
      } catch (Throwable e) {
        tx.markRollback();
        throw e;
      }
    } 
  
    afterSubmitSplit(decpBillData);
  }

  private void handleLogToSaveOlapData(Map<String, List<AuditRecordObj>> toSaveOlap) {
    String sign = "LogToSaveOlapData-" + getBillNumber();
    Set<String> logSignsFromForm = getLogSignsFromForm();
    if (logSignsFromForm.contains(sign)) {
      CommonServiceHelper.handleLog(getLog(), sign, SerializationUtils.toJsonString(toSaveOlap));
    }
  }

  private void afterSubmitSplit(DecpBillData decpBillData) {
    //更新修改信息
    updateModifyInfo();
    
    //保存单据状态 splitend
    BgApplySplitUtil.getInstance().saveBillEditInfo(decpBillData.getBillId(), SplitStatus.SPLITEND);
    decpBillData.setSplited(true);
    getModel().setDataChanged(false);
    getOrCacheDecpBillData(decpBillData);
    //按已提交状态更新界面
    updateFormBySubmitStatus(true);
    getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin"));
  }
  
  private  Map<String, List<AuditRecordObj>> select4SaveOlapData(boolean isRollBack) {
    Map<String, Map<Long, SplitRowData>> splitRowDataMap = getAllSplitRowInfo(true);
    Map<String, List<AuditRecordObj>> allToSaveOlapDatas = new HashMap<>(16);
    splitRowDataMap.forEach((entryKey, preSplitRows) -> {
      List<AuditRecordObj> toSaveOlapDatas = new ArrayList<>(16);
      EntryTemplateConfig tempConfig = getTempConfig(entryKey);
      DetailMembBillData sourceData = getSourceData(entryKey);
      Set<String> modifKeys = tempConfig.getModifKeys();
      // Set up before the per-row pass, which looks up source rows by row id.
      sourceData.initRowStatusByRowId();
      Map<Long, List<SplitedDataInfo>> splitRowDataMapRowId = changeSplitRowData(preSplitRows);
      splitRowDataMapRowId.forEach((rowId, splitedRowDataList) -> {
        Map<String, Object> allModifSplitData = selectAllModifSplitData(splitedRowDataList, modifKeys, true, isRollBack);
        if(isRollBack) {
          turnVal(allModifSplitData);
        }
        //逐行收集需保存到olap的修改数据
        select4SaveOlapData(tempConfig, allModifSplitData, rowId, toSaveOlapDatas, sourceData);
      });
      // Entries whose rows produced no changes are left out of the result.
      if(toSaveOlapDatas.size() > 0) {
        allToSaveOlapDatas.put(entryKey, toSaveOlapDatas);
      }
    });
    return allToSaveOlapDatas;
  }

  private void select4SaveOlapData(EntryTemplateConfig tempConfig, Map<String, Object> modifiedDatas,
      Long rowId, 
      List<AuditRecordObj> toSaveOlapDatas, DetailMembBillData sourceData) {
    BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();
    AuditRecordObj recordObj = new AuditRecordObj();
    List<AdjustRecordColInfo> changeDataInfos = recordObj.getChangeDataInfos();
    Map<Long, RowDataStatus> sourceDataRow = sourceData.getSourceDataRowStatus();
    Set<String> modifKeys = tempConfig.getModifKeys();
    Set<String> currencyColumnKeys = tempConfig.getCurrencyColumnKeys();
    BigDecimal unitData = getUnitData(tempConfig.getUnit());
    for(String colKey : modifKeys) {
      Object val = modifiedDatas.get(colKey);
      // compareTo is used so a zero with any scale, such as 0.00, counts as no change and is not
      // written.
      if(val == null
          || (val instanceof BigDecimal
              && BigDecimal.ZERO.compareTo((BigDecimal) val) == 0)) {
        continue;
      }
      if(currencyColumnKeys.contains(colKey) && val instanceof BigDecimal) {
        //对列数据单位转换
        val = changeValByUnit(val, unitData);
      }
      AdjustRecordColInfo recordColInfo = new AdjustRecordColInfo();
      recordColInfo.setAdjust(val);
      recordColInfo.setKey(colKey);
      changeDataInfos.add(recordColInfo);
    }
    // A record is only added when at least one column has a change. If the row id has no source
    // status, the record is still added, just without a dimension group or detail flag.
    if(changeDataInfos.size() > 0) {
      recordObj.setDataSetId(tempConfig.getDatasetId());
      recordObj.setTemplateId(tempConfig.getTemplateID());
      RowDataStatus rowDataStatus = sourceDataRow.get(rowId);
      if (rowDataStatus != null) {
        Object[] rowVals = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
        Map<String, Long> rowDimGroup = applyBillUtils.getDimMembList(tempConfig.getDimKeysList(),
            tempConfig.selectColumnMapDimNum(), rowVals, tempConfig.getColumnIndex());
        recordObj.setRowDimGroup(rowDimGroup);
        recordObj.setDetail(rowDataStatus.isDetail());  
        recordObj.setNew(false);
      }
      toSaveOlapDatas.add(recordObj);
    }
  }



  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String key = evt.getItemKey();
    switch (key) {
    case "nextstep":
      handleNextStep();
      break;
    case "prestep":
      handlePreStep();
      break;
    case "autosplit":
      handleAutoSplit();
      break;
    case "unsubmitsplit":
      handleUnSubmit();
      break;
    case "addnewrow":
      addNewRow();
      break;
    case "delnewrow":
      handleDelNewRow();
      break;
    case "rollbackall":
      // Only asks for confirmation here. The rollback runs when the "rollBackAll" confirmation
      // returns.
      getView().showConfirm(ResManager.loadKDString("确认清除所有已修改的数据？", "BgApplySplitBillPlugin_26", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("rollBackAll", this));
      break;
    // "savesplit" does nothing extra in this handler.
    case "savesplit":
    default:
      break;
    }
  }

  /**
   * Deletion only goes ahead when every selected row is a new row added under the current split
   * row, and the focused dimension is the one being split. Any failing row stops the whole action.
   * The deletion itself happens after the "delNewRow" confirmation.
   */
  private void handleDelNewRow() {
    String currentEntityKey = getCurrentEntityKey();
    EntryGrid entryGrid = (EntryGrid)this.getControl(currentEntityKey);
    int[] selectRows = entryGrid.getSelectRows();
    if(selectRows.length == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的新增行。", "BgApplySplitBillPlugin_27", "epm-eb-formplugin"));
      return;
    }
    DynamicObjectCollection rows = this.getModel().getEntryEntity(currentEntityKey);
    Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
    Long currentSplitRowId = getCurrentSplitRowId(currentEntityKey);

    for(int index: selectRows) {
      DynamicObject rowObj = rows.get(index);
      Long rowId = rowObj.getLong("id");
      NewRowInfo newRowInfo = allNewRowInfo.get(rowId);
      if(newRowInfo == null) {
        this.getView().showTipNotification(ResManager.loadKDString("只允许删除新增的行。", "BgApplySplitBillPlugin_28", "epm-eb-formplugin"));
        return ;
      }
      if(!currentSplitRowId.equals(newRowInfo.getPreSplitRowId())) {
        this.getView().showTipNotification(ResManager.loadKDString("只允许删除在当前分解行下新增的行。", "BgApplySplitBillPlugin_29", "epm-eb-formplugin"));
        return ;
      }
    }
    String splitDimKey = getOrCacheCurrentSplitDimKeys(null).get(currentEntityKey);
    String focusDimKey = getOrCacheCurrentFocusDimKeys(null).get(currentEntityKey);
    // When no split dimension is cached for this entry, the focus dimension is not checked.
    if(splitDimKey != null && !splitDimKey.equals(focusDimKey)) {
      this.getView().showTipNotification(ResManager.loadKDString("当前选择维度不是待分解维度，不允许删除行。", "BgApplySplitBillPlugin_30", "epm-eb-formplugin"));
      return;
    }
    this.getView().showConfirm(ResManager.loadResFormat("确认删除选中的%1行?", "BgApplySplitBillPlugin_31", "epm-eb-formplugin", selectRows.length), MessageBoxOptions.YesNo, new ConfirmCallBackListener("delNewRow", this));
  }

}
