package kd.epm.eb.formplugin.applybill;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.mutex.MutexRecordHelper;
import kd.epm.eb.common.MutexRecordObj;
import kd.epm.eb.common.applybill.AggTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applybill.CellGroupStatusEnum;
import kd.epm.eb.common.applybill.DecpBillData;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitStatus;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.split.NewRowInfo;
import kd.epm.eb.common.split.NewRowStatusEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 分解单
 */
public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener, HyperLinkClickListener {

    private Map<String, Long> currentSplitRowId;

    /**
     * 删除选中的新增行
     */
    private void delNewRow() {
        String currentEntityKey = getCurrentEntityKey();
        EntryGrid entryGrid = this.getControl(currentEntityKey);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(currentEntityKey);
        Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
        Long currentSplitRowId = getCurrentSplitRowId(currentEntityKey);
        DetailMembBillData sourceData = getSourceData(currentEntityKey);
        EntryTemplateConfig tempConfig = getTempConfig(currentEntityKey);
        // Property-change handling stays off while values are written back. It is switched on
        // again before the cache cleanup and toggled again around the update of the previous split
        // row.
        setNeedDealPropchange(false);
        List<Integer> deledIndexsOnSource = new ArrayList<>(selectRows.length);
        Set<Long> deledRowIds = new HashSet<>(16);
        for (int index : selectRows) {
            DynamicObject rowObj = rows.get(index);
            Long rowId = rowObj.getLong("id");
            deledRowIds.add(rowId);
            // Every selected row must be tracked in the new-row map, or getStatus below throws a
            // NullPointerException.
            NewRowInfo newRowInfo = allNewRowInfo.get(rowId);
            // A row with EDIT status stays in the new-row map flagged DELETED. Any other status,
            // such as NEW from addNewRow, is dropped from the map outright.
            if (newRowInfo.getStatus() == NewRowStatusEnum.EDIT) {
                newRowInfo.setStatus(NewRowStatusEnum.DELETED);
            } else {
                allNewRowInfo.remove(rowId);
            }
            // Rows made by addNewRow carry a non-null, empty member map, so they skip this block.
            // Only rows with a null map give their values back to the parent and clear their
            // source row.
            if (newRowInfo.getRowDimMembIds() == null) {
                // 将删除行的值加回父行，并把源数据中的汇总列清零
                addBackValToParentRow(tempConfig, currentEntityKey, sourceData, rowId, newRowInfo.getRefLevelOneSplitRowId());
                String rowDimMembIdStr = ApplyBillAggHelper.getInstance().getRowDimMembIdStr(rowObj, tempConfig.getDimKeysList());
                RowDataStatus row = (RowDataStatus) sourceData.getDetailRowStatus().get(rowDimMembIdStr);
                Object[] objects = (Object[]) sourceData.getAllRowData().get(row.getRowIndex());
                for (String key : tempConfig.getAggKeys()) {
                    // Every aggregate key must have an entry in the column index map, or unboxing
                    // the lookup throws.
                    int colIndex = (Integer) tempConfig.getColumnIndex().get(key);
                    objects[colIndex] = getZero();
                }
                // Source row indexes are collected so that cleanNewRowInfoAfterRoll runs once for
                // all removed rows.
                deledIndexsOnSource.add(row.getRowIndex());
                List<RowInfo> udpatedRowInfos = updateAggDataToForm(currentEntityKey, tempConfig.getAggKeys(), null, index, AggTypeEnum.ROWPARENTS);
                List<Integer> rowIndexs = udpatedRowInfos.stream().map(rowInfo -> rowInfo.getIndexOnPage()).collect(Collectors.toList());
                updateLevelOneSplitRow(tempConfig, sourceData, newRowInfo.getRefLevelOneSplitRowId(), currentEntityKey);
                updateRowsRelationValues(rowIndexs, tempConfig);
            }
        }
        setNeedDealPropchange(true);
        // Node cache rows are removed by id after the loop, so the index-based work inside it
        // still sees the full cache.
        if (!deledRowIds.isEmpty()) {
            ApplyBillEntityData currentNodeData = getCurrentNodeData(currentEntityKey);
            currentNodeData.removeRowDataByRowIds(deledRowIds);
        }
        if (!deledIndexsOnSource.isEmpty()) {
            cleanNewRowInfoAfterRoll(deledIndexsOnSource, sourceData, tempConfig);
            cacheNewRowInfo();
        }
        setNeedDealPropchange(false);
        updatePreSplitEntryRow(tempConfig.getSplitSubKeyMap().keySet(), currentSplitRowId, currentEntityKey);
        setNeedDealPropchange(true);
        // Page rows are removed only after the loop, because selectRows holds page indexes taken
        // before any deletion and is used for row lookup and aggregation above.
        this.getModel().deleteEntryRows(currentEntityKey, selectRows);
        // The map read at the start was changed in place and is stored back here.
        getOrCacheAllNewRowInfo(allNewRowInfo);
        cacheSourceData(currentEntityKey);
        cacheBillEntryNodeData(currentEntityKey);
        Map<Long, SplitRowData> splitRowDataMap = getOrCacheSplitRowInfo(null, currentEntityKey);
        getOrCacheSplitRowInfo(splitRowDataMap, currentEntityKey);
    }

    /**
     * 添加新行
     * 在所属的一级分解行下新增二级行
     */
    private void addNewRow() {
        String currentEntityKey = getCurrentEntityKey();
        EntryGrid entryGrid = this.getControl(currentEntityKey);
        int focusRow = entryGrid.getEntryState().getFocusRow();
        if (focusRow < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择相应的分解行。", "BgApplySplitBillPlugin_32",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        String splitDimKey = (String) getOrCacheCurrentSplitDimKeys(null).get(currentEntityKey);
        String focusDimKey = (String) getOrCacheCurrentFocusDimKeys(null).get(currentEntityKey);
        // When no split dimension is cached for this entry, the dimension check is skipped.
        if (splitDimKey != null && !splitDimKey.equals(focusDimKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择维度不是待分解维度，不允许新增行。", "BgApplySplitBillPlugin_33",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        DynamicObjectCollection rows = this.getModel().getEntryEntity(currentEntityKey);
        int refSplitRowIndex = -1;
        int nextSplitRowIndex = rows.size();
        Long refSplitRowId = null;
        Long nextSplitRowId = null;

        String levelColKey = getLevelColKey(currentEntityKey);

        // 向上找到所属的一级行
        for (int index = focusRow; index >= 0; index--) {
            DynamicObject rowObj = rows.get(index);
            int level = rowObj.getInt(levelColKey);
            if (level == 1) {
                refSplitRowIndex = index;
                refSplitRowId = rowObj.getLong("id");
                break;
            }
        }

        // 下一个一级行
        for (int index = focusRow + 1; index < rows.size(); index++) {
            DynamicObject rowObj = rows.get(index);
            int level = rowObj.getInt(levelColKey);
            if (level == 1) {
                nextSplitRowIndex = index;
                nextSplitRowId = rowObj.getLong("id");
                break;
            }
        }

        // With no level-one row at or above the focus, nothing is added.
        if (refSplitRowId == null) {
            return;
        }

        ApplyBillEntityData currentNodeData = getCurrentNodeData(currentEntityKey);
        int refSplitRowIndexOnCache = currentNodeData.getRowIndexByRowId(refSplitRowId);
        EntityCellBaseData parentMembCell = currentNodeData.getCellBaseData(refSplitRowIndexOnCache, splitDimKey);
        // Clicking the split dimension cell of a closed group changes the page rows. The
        // collection is re-read, and the next level-one row is searched again starting from the
        // parent row.
        if (parentMembCell.getGroupStatus() == CellGroupStatusEnum.CLOSE) {
            entryGrid.clickCell(getDimColTextKey(splitDimKey), focusRow);

            rows = this.getModel().getDataEntity(true).getDynamicObjectCollection(currentEntityKey);
            nextSplitRowIndex = rows.size();
            // 下一个一级行
            for (int index = refSplitRowIndex + 1; index < rows.size(); index++) {
                DynamicObject rowObj = rows.get(index);
                int level = rowObj.getInt(levelColKey);
                if (level == 1) {
                    nextSplitRowId = rowObj.getLong("id");
                    nextSplitRowIndex = index;
                    break;
                }
            }
        }

        int indexInCache;
        // In the cache, the new row goes before the next level-one row, or at the end when there
        // is none.
        if (nextSplitRowId == null) {
            indexInCache = currentNodeData.getRowIds().size();
        } else {
            indexInCache = currentNodeData.getRowIndexByRowId(nextSplitRowId);
        }
        addNewRow(currentNodeData, currentEntityKey, nextSplitRowIndex, indexInCache, refSplitRowId);
    }

    private void addNewRow(ApplyBillEntityData currentNodeData, String currentEntityKey, int insertIndexOnPage, int insertIndexOnCache, Long refSplitRowId) {
        IDataModel dataModel = this.getModel();
        int newRowIndex = dataModel.insertEntryRow(currentEntityKey, insertIndexOnPage);
        Long newRowId = GlobalIdUtil.genGlobalLongId();
        DynamicObject newRowObj = dataModel.getEntryRowEntity(currentEntityKey, newRowIndex);
        newRowObj.set("id", newRowId);

        // Level 2 keeps the new row from being taken for a group boundary by the level-one
        // searches.
        newRowObj.set(getLevelColKey(currentEntityKey), 2);
        // Cell data, other data, row ids and the change flags are all inserted at the same cache
        // index so these lists stay aligned.
        for (String dimColKey : currentNodeData.getBaseDataKeys()) {
            EntityCellBaseData cellBaseData = new EntityCellBaseData();
            cellBaseData.setLevel(2);
            cellBaseData.setLeaf(true);
            cellBaseData.setName("");
            cellBaseData.setNumber("");
            // A new row starts with a blank leaf member: id 0 and empty name and number.
            cellBaseData.setId(0L);
            currentNodeData.addCellBaseData(insertIndexOnCache, dimColKey, cellBaseData);
        }
        for (String otherKey : currentNodeData.getOtherDataKeys()) {
            currentNodeData.addCellOtherData(insertIndexOnCache, otherKey, null);
        }
        EntryTemplateConfig tempConfig = getTempConfig(currentEntityKey);
        currentNodeData.addRowId(insertIndexOnCache, newRowId);
        currentNodeData.getRowChanged().add(insertIndexOnCache, false);

        Map<Long, NewRowInfo> allNewRowIds = getOrCacheAllNewRowInfo(null);
        NewRowInfo newRowInfo = new NewRowInfo(refSplitRowId, getCurrentSplitRowId(currentEntityKey), tempConfig.getNumber(), NewRowStatusEnum.NEW);
        // An empty map rather than null makes delNewRow skip the give-back-to-parent step for this
        // row.
        newRowInfo.setRowDimMembIds(new HashMap<>(16));
        allNewRowIds.put(newRowId, newRowInfo);

        setNewRowStatus(currentEntityKey, Collections.singletonList(new RowInfo(insertIndexOnPage, insertIndexOnCache, newRowId)));
        getOrCacheAllNewRowInfo(allNewRowIds);

        cacheBillEntryNodeData(currentEntityKey);
    }

    private void handleSubmit(BeforeDoOperationEventArgs args) {
        try {
            BillVerifyResult verifyResult = new BillVerifyResult();
            saveBillData(true, "savesplit", verifyResult);
            checkSubmit(verifyResult);
            // With no next step, finishSubmit runs and the method returns without calling
            // handleVerifyResult. Otherwise the next split bill is created, and the shared path
            // below runs.
            if (verifyResult.isSuccess()) { //提交成功则创建下一个分解单
                DecpBillData splitBillData = getOrCacheDecpBillData(null);
                if (splitBillData.getNextStepNumber() == null) {
                    finishSubmit(splitBillData);
                    return;
                } else {
                    handleCreateNextSplitBill();
                }
            }
            // The operation is cancelled on every path that reaches here, including a successful
            // submit with a next step.
            verifyResult.setCancel(true);
            handleVerifyResult(args, verifyResult, ResManager.loadKDString("保存成功。", "ReportSchemeEditPlugin_6", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("提交失败", "BgApplyBillPlugin_82", "epm-eb-formplugin", new Object[0]));
        } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification(ResManager.loadResFormat("提交失败：%1。", "BgApplyBillPlugin_54", "epm-eb-formplugin", new Object[]{e.getMessage()}));
        }
    }

    /**
     * 撤销提交
     */
    private void handleUnSubmit() {
        // This throws unless the bill is in the split-end status.
        DynamicObject billObj = checkBillStatus("unsubmitsplit");

        long billId = billObj.getLong("id");
        // Next-step bills are those whose prebillid is this bill.
        DynamicObjectCollection nextBills = QueryServiceHelper.query("eb_bgdecompose", "id,billnumber,splitstatus", new QFilter[]{new QFilter("prebillid", "=", billId)});

        StringBuilder sbErrorNumber = new StringBuilder();
        List<String> sbOKNumbers = new ArrayList<>(16);
        List<Long> billIds = new ArrayList<>(16);
        nextBills.forEach(obj -> {
            String status = obj.getString("splitstatus");
            String number = obj.getString("billnumber");
            Long id = obj.getLong("id");
            if (status.equals(SplitStatus.SPLITEND.getValue())) {
                sbErrorNumber.append(number).append(',');
            } else {
                sbOKNumbers.add(number);
                billIds.add(id);
            }
        });
        // One already split next-step bill blocks the whole undo, and no bill ids are cached.
        if (sbErrorNumber.length() > 0) {
            // The trailing comma is dropped, so "A,B," becomes "A,B".
            sbErrorNumber.deleteCharAt(sbErrorNumber.length() - 1);

            //撤销失败，下一步单据中：{0} 已分解。
            this.getView().showTipNotification(ResManager.loadResFormat("撤销失败，下一步单据中：%1 已分解。", "BgApplySplitBillPlugin_7", "epm-eb-formplugin", new Object[]{sbErrorNumber.toString()}));
        } else {
            StringBuilder mes = new StringBuilder();
            if (sbOKNumbers.size() > 0) {
                // The ids are kept in the page cache for the "unSumbmitSplitBill" confirm
                // callback.
                this.getPageCache().put("unSumbmitSplitBillIds", SerializationUtils.toJsonString(billIds));

                //将撤销已提交的多维数据，并删除分解单：{0},是否继续？
                mes.append(ResManager.loadResFormat("将撤销已提交的多维数据，并删除分解单：%1,是否继续？", "BgApplySplitBillPlugin_8", "epm-eb-formplugin", new Object[]{SerializationUtils.toJsonString(sbOKNumbers)}));
            } else {
                // 将撤销已提交的多维数据，是否继续？
                mes.append(ResManager.loadKDString("将撤销已提交的多维数据，是否继续？", "BgApplySplitBillPlugin_9",
                        "epm-eb-formplugin", new Object[]{SerializationUtils.toJsonString(sbOKNumbers)}));
            }

            this.getView().showConfirm(mes.toString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("unSumbmitSplitBill", this));
        }
    }

    private void checkMutexLockB4Op() {
        Long lockId = getOrCacheMutexLockId(null);
        // A null or 0 lock id means no lock is held, and the check is skipped.
        if (lockId == null || lockId.equals(0l)) {
            return;
        }
        MutexRecordObj lockRecord = MutexRecordHelper.getLockRecord(lockId);
        // The lock id is cached but its record is gone, so the page can no longer be used.
        if (lockRecord == null) {
            // 页面已失效，请退出后重新进入
            throw new KDBizException(ResManager.loadKDString(
                    "页面已失效，请退出后重新进入。",
                    "BgApplySplitBillPlugin_23",
                    "epm-eb-formplugin",
                    new Object[0]
            ));
        } else {
            return;
        }
    }

    private DynamicObject checkBillStatus(final String opKey) {
        String billNumber = getBillNumber();
        Long modelId = getModelId();

        // The bill is looked up by model and bill number.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "eb_bgdecompose",
                "id,splitstatus",
                new QFilter[]{
                        new QFilter("model", "=", modelId),
                        new QFilter("billnumber", "=", billNumber)
                }
        );

        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("单据不存在。", "BgApplySplitBillPlugin_11", "epm-eb-formplugin",
                    new Object[0]));
        }

        String status = dynamicObject.getString("splitstatus");

        // Only "save", "savesplit" and "unsubmitsplit" are checked against the status. Any other
        // key just needs the bill to exist.
        if ("save".equals(opKey)
                && SplitStatus.SPLITEND.getValue().equals(status)
        ) {
            throw new KDBizException(ResManager.loadKDString("单据为已分解状态，不允许保存。", "BgApplySplitBillPlugin_12",
                    "epm-eb-formplugin", new Object[0]));
        } else if ("savesplit".equals(opKey)
                && SplitStatus.SPLITEND.getValue().equals(status)
        ) {
            throw new KDBizException(ResManager.loadKDString("单据为已分解状态，不允许提交。", "BgApplySplitBillPlugin_13",
                    "epm-eb-formplugin", new Object[0]));
        } else if ("unsubmitsplit".equals(opKey)
                && !SplitStatus.SPLITEND.getValue().equals(status)
        ) {
            throw new KDBizException(ResManager.loadKDString("单据为非分解状态，不允许撤销。", "BgApplySplitBillPlugin_14",
                    "epm-eb-formplugin", new Object[0]));
        }

        return dynamicObject;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        if (isSplitEntry(entryKey)) {
            String mainEntryKey = getMainEntryKey(entryKey);
            int[] selectRows = entryGrid.getSelectRows();
            Long currentSplitRowId = getCurrentSplitRowId(mainEntryKey);
            // Only the first selected row drives the split result, and it is refreshed only when
            // that row differs from the current split row.
            if (selectRows.length > 0) {
                int currentRowIndex = selectRows[0];
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(entryKey, currentRowIndex);
                Long rowId = (Long) entryRowEntity.getLong("id");

                // 如果不是同一行，则刷新分解行
                if (currentSplitRowId == null || !currentSplitRowId.equals(rowId)) {
                    updateSplitResultEntryData(entryGrid.getKey(), currentRowIndex);
                }
            } else {
                // 删除明细行
                if (currentSplitRowId != null) {
                    this.getModel().deleteEntryData(mainEntryKey);
                    this.setCurrentSplitRowId(entryGrid.getEntryKey(), null);
                    this.updateSplitDimPathShow(mainEntryKey, null);
                }
            }
        }
    }

    /**
     * 处理单击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String ctrlKey = ((Control) evt.getSource()).getKey();
        // Controls whose key starts with "splitdim_" carry the dimension key after that prefix.
        if (ctrlKey.startsWith("splitdim_")) {
            handleSplitDimClick(ctrlKey);
        }
    }

    /*
    点击分解维度链接的处理方法
     */
    private void handleSplitDimClick(String ctrlKey) {
        String splitDimKey = ctrlKey.replace("splitdim_", "");
        String currentMaimEntryKey = getCurrentEntityKey();
        String splitEntryKey = getSplitEntryKey(currentMaimEntryKey);

        Long preSplitRowId = (Long) getOrCacheCurrentSplitRowId(null).get(splitEntryKey);
        Map<Long, SplitRowData> splitRowInfo = this.getOrCacheSplitRowInfo(null, currentMaimEntryKey);

        updateSplitResultEntryData(currentMaimEntryKey, splitEntryKey, preSplitRowId, splitRowInfo, null, splitDimKey);

        // 更新选择维度的显示内容
        updateSplitDimPathShow(currentMaimEntryKey, preSplitRowId);

        // The split row info changed by the update above is stored back into the cache.
        getOrCacheSplitRowInfo(splitRowInfo, currentMaimEntryKey);
    }

    private void handleAutoSplit() {
        String currentEntityKey = getCurrentEntityKey();

        Long currentSplitRowId = getCurrentSplitRowId(currentEntityKey);
        if (currentSplitRowId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择待分解行数据。", "BgApplySplitBillPlugin_15",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        Map<Long, SplitRowData> splitRowDataMap = getOrCacheSplitRowInfo(null, currentEntityKey);
        // The cached split info must hold an entry for the current split row id, or the next line
        // throws a NullPointerException.
        SplitRowData splitRowData = splitRowDataMap.get(currentSplitRowId);
        String currentSplitDim = splitRowData.getCurrentSplitDim();
        String currentFocusSplitDim = splitRowData.getCurrentFocusSplitDim();
        // Auto split is offered only while the focused dimension is the current split dimension.
        // The work itself happens in the "AutoSplit" confirm callback.
        if (!currentSplitDim.equals(currentFocusSplitDim)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择当前分解维度。", "BgApplySplitBillPlugin_16",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        this.getView().showConfirm(ResManager.loadKDString("自动分解将清除当前分解维度下已分解的数据，是否继续？", "BgApplySplitBillPlugin_17",
                "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("AutoSplit", this));
    }

}
