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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplySplitUtil;
import kd.epm.eb.business.mutex.MutexRecordHelper;
import kd.epm.eb.common.MutexRecordObj;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.CellValueObj;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.applybill.DecpBillData;
import kd.epm.eb.common.applybill.DecpRowData;
import kd.epm.eb.common.applybill.DecpStepData;
import kd.epm.eb.common.applybill.DecpStepManager;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitStatus;
import kd.epm.eb.common.applybill.SplitedDataInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.split.NewRowInfo;
import kd.epm.eb.common.split.NewRowStatusEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 预算申请分解单据插件
 */
public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener, HyperLinkClickListener {

    private DecpBillData decpBillData = null;
    private Map<String, Map<Long, SplitRowData>> allSplitRowInfo = null;

    protected void splitBillData(DynamicObject rowDy) {
        //分解单号
        String billno = rowDy.getString("billnumber");
        //分解路径
        String stepPath = rowDy.getString("decppath");
        String currentStep = rowDy.getString("decpstep");
        DecpBillData decpBillData = new DecpBillData();
        decpBillData.setBillId(rowDy.getLong("id"));
        decpBillData.setBillNumber(billno);
        decpBillData.setSourceBillId(rowDy.getLong("sourcebillid"));
        //申请方案ID
        decpBillData.setApplySchemeId(rowDy.getLong("bgapplyscheme.id"));
        //编制组织
        decpBillData.setOrderOrgNumber(rowDy.getDynamicObject("splitorg").getString("number"));
        decpBillData.setOrderOrgId(rowDy.getDynamicObject("splitorg").getLong("id"));
        //分解方案
        decpBillData.setDecpSchemeId(rowDy.getLong("decomposescheme.id"));
        //是否是第一个分解步骤
        decpBillData.setFirstStep(rowDy.getBoolean("isfirststep"));

        //解析已分解数据
        String splitstatus = rowDy.getString("splitstatus");
        // Only bills still in NOTSPLIT skip loading saved split rows. They are marked as having no
        // initialised decomposition data.
        if (!splitstatus.equals(SplitStatus.NOTSPLIT.getValue())) {
            Map<Long, String> tempIdMapEntry = getTempIdMapEntry();
            //查询分解结果单所有已分解数据
            Map<String, Map<Long, SplitRowData>> splitRowDataMap = BgApplySplitUtil.getInstance().querySplitedRowDatas(decpBillData.getBillId(), tempIdMapEntry);
            // Loaded amounts are converted with up=false, the reverse of the up=true conversion
            // applied before save.
            changeSplitRowInfoUnit(splitRowDataMap, false);
            //该缓存不能覆盖
            Map<String, Map<Long, SplitRowData>> allSplitRowInfo = getAllSplitRowInfo(false);
            // putAll replaces the whole row map for each entry key found in the loaded data. Other
            // entry keys already cached are kept.
            allSplitRowInfo.putAll(splitRowDataMap);
            decpBillData.setNotInitedDecpData(false);
        } else {
            decpBillData.setNotInitedDecpData(true);
        }
        // Only SPLITEND marks the bill as split. Every other status leaves the flag unset.
        if (splitstatus.equals(SplitStatus.SPLITEND.getValue())) {//如果已报送
            decpBillData.setSplited(true);
        }
        decpBillData.setStepNumber(currentStep);
        decpBillData.setDecpPath(stepPath);
        DecpStepManager stepDatas = BgApplySplitUtil.getInstance().getStepDatasBySchemeId(decpBillData.getDecpSchemeId());
        int stepIndex = stepDatas.getStepIndex(decpBillData.getStepNumber());
        // The next step is the one at index + 1. When it is null there is no further step, and the
        // next-step org ids and step number stay unset.
        DecpStepData nextStepData = stepDatas.getStepDataByIndex(stepIndex + 1);
        if (nextStepData != null) {
            Long orderOrg = rowDy.getDynamicObject("splitorg").getLong("id");
            Set<Long> hasNextDecpOrgIds = new HashSet<>();
            for (DecpRowData rowData : nextStepData.getRowDataList()) {
                // Long values are compared with equals, because == would compare boxed identities
                // and fail outside the small-value cache.
                if (rowData.getOrderOrgId().equals(orderOrg)) {
                    hasNextDecpOrgIds.add(rowData.getDecpOrgId());
                }
            }
            decpBillData.setNextStepDecpOrgIds(hasNextDecpOrgIds);
            // The set is stored even when empty. The next step number is set only when this org
            // has at least one decomposition row in that step.
            if (!hasNextDecpOrgIds.isEmpty()) {
                //设置下一分解步骤
                decpBillData.setNextStepNumber(nextStepData.getNumber());
            }
        }
        this.decpBillData = decpBillData;
    }

    /**
     * Maps template id to entry key for main entries only. If two entries share a template id, the
     * later one wins.
     */
    private Map<Long, String> getTempIdMapEntry() {
        Map<Long, String> tempIdMapEntry = new HashMap<>();
        getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entryKey, tempConfig) -> {
            if (isMainEntry(entryKey)) {
                tempIdMapEntry.put(tempConfig.getTemplateID(), entryKey);
            }
        });
        return tempIdMapEntry;
    }


    /**
     * Returns the current split org's member plus, when there are no next-step orgs, all of its
     * descendants. Otherwise it returns the ancestors of each next-step org up to the split org.
     * For example, split org "A!B" and next org "A!B!C!D" give {B, C}: the walk adds C, then stops
     * at B, which is already present. The next-step org itself is never added.
     */
    private Set<Long> getSplitRangeOrgIds(Set<Long> nextSplitOrgMembIds, Long currentSplitOrgId) {
        Set<Long> result = new HashSet<>(16);
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        //业务规则Id
        Long bizCtrlRangeId = getBizCtrlRangeId();
        //根据业务规则获取视图
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
        Long viewId = viewIds.get(SysDimensionEnum.Entity.getNumber());
        Dimension dimension = iModelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        Member splitMemb = dimension.getMember(viewId, currentSplitOrgId);
        result.add(splitMemb.getId());
        if (nextSplitOrgMembIds.isEmpty()) {
            splitMemb.getAllMembers().forEach(childMemb -> result.add(childMemb.getId()));
        } else {
            //只需要返回到达本次包含下次分解组织的层级
            List<Member> members = dimension.getMember(viewId, nextSplitOrgMembIds);
            String currentSplitLongNums = splitMemb.getLongNumber();
            if (members != null && members.size() > 0) {
                for (Member member : members) {
                    if (member.getLongNumber() != null && member.getLongNumber().contains(currentSplitLongNums)) {
                        while (member.getParentId() != null) {
                            member = dimension.getMember(viewId, member.getParentId());
                            // A parent missing from the view ends the walk for this member.
                            if (member == null) {
                                break;
                            }
                            // Stopping at a member already collected also ends the walk at the
                            // split org, so ancestors above it are never included. Sibling orgs
                            // that share ancestors are not re-walked.
                            if (result.contains(member.getId())) {
                                break;
                            }
                            result.add(member.getId());
                        }
                    }
                }
            }
        }
        return result;
    }

    private void updateFormBySubmitStatus(boolean isSplited) {
        this.getView().setVisible(!isSplited, "save", "savesplit", "rollbackall");
        this.getView().setVisible(isSplited, "unsubmitsplit");
        this.getView().setEnable(!isSplited, ApplyBillConstant.entry_splitresultentry);
        this.getView().setEnable(!isSplited, "autosplit", "prestep", "nextstep", "changesplitdim", "addnewrow", "delnewrow");
    }


    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        super.setButtonStatus(fieldStatus);

        fieldStatus.addHideKeys(
                //操作
                "submit", "unsubmit",
                //视图
                "btn_stats", "btn_selappbill", "btn_c_view", "btn_viewappbill", "view_workflow");
        //显示保存分解、查看明细
        fieldStatus.addShowKeys("savesplit", "btn_viewdetail");
        //隐藏分录相关按钮
        fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewadj);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_biznewentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_bizdeleteentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_queryplan);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_export);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_formatset);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewdata);
    }

    @Override
    protected void setMutexLock(BillFieldStatus fieldStatus) {
        super.setMutexLock(fieldStatus);
        String billNumber = getBillNumber();
        String billType = "eb_bgdecompose";
        String opType = "edit";
        Long lockId = MutexRecordHelper.addLock(billType, billNumber, opType);
        // An id of 0 means the edit lock was not granted. The page opens read-only unless the
        // existing lock belongs to the same user from the same login IP, in which case that lock's
        // id is reused.
        if (lockId.equals(0L)) {
            //【默认】锁定直接打开，按钮全部隐藏
            fieldStatus.addHideKeys("save", "savesplit", "unsubmitsplit", "rollbackall");
            //不允许编辑字段
            fieldStatus.addDisableKeys("autosplit", "prestep", "nextstep", "changesplitdim", "addnewrow", "delnewrow");
            fieldStatus.addDisableKeys(ApplyBillConstant.entry_splitresultentry);
            MutexRecordObj lockRecord = MutexRecordHelper.getLockRecord(billType, billNumber, opType);
            if (lockRecord == null) {
                getView().showTipNotification(ResManager.loadKDString("获取锁失败，当前页面以查看方式打开。", "BgApplySplitBillPlugin_21", "epm-eb-formplugin"));
            } else if (this.isSameIpOpen(lockRecord)) {
                lockId = lockRecord.getPkId();
                //【同一用户同一IP】打开，沿用已有锁
            } else {//【不同主机IP】已打开单据，当前页面无法编辑。
                getView().showTipNotification(ResManager.loadResFormat("%1正在编辑该单据，当前页面以查看方式打开。",
                        "BgApplySplitBillPlugin_22", "epm-eb-formplugin",
                        lockRecord.getCreatorName()));
            }
        }
        // The id is cached as-is, so 0 is cached when another session holds the lock.
        // getOrCacheMutexLockId(null) then returns 0, not null.
        this.getOrCacheMutexLockId(lockId);
    }

    private boolean isSameIpOpen(MutexRecordObj lockRecord) {
        Long creator = lockRecord.getCreator();
        String ipAddress = lockRecord.getIpAddress();
        Long curUserId = UserUtils.getUserId();
        RequestContext requestContext = RequestContext.getOrCreate();
        String loginIP = requestContext.getLoginIP();
        // The user and the login IP must both match. The same user from a different IP is treated
        // as another session.
        return curUserId.equals(creator) && loginIP.equals(ipAddress);
    }

    /**
     * 传入为空时从pagecache中获取互斥锁ID，否则缓存到pagecache
     */
    private Long getOrCacheMutexLockId(Long lockId) {
        if (lockId == null) {
            String cacheStr = this.getPageCache().get("MutexLockId");
            if (StringUtils.isNotEmpty(cacheStr)) {
                lockId = Long.valueOf(cacheStr);
            }
        } else {
            this.getPageCache().put("MutexLockId", lockId.toString());
        }
        return lockId;
    }

    @Override
    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
        super.setOtherControlStatus(fieldStatus);

        DecpBillData decpBillData = this.getOrCacheDecpBillData(null);
        // Once split, editing is locked down and only the action to undo submission stays visible.
        if (decpBillData.isSplited()) {
            fieldStatus.addHideKeys("save", "savesplit", "rollbackall");
            fieldStatus.addShowKeys("unsubmitsplit");
            fieldStatus.addDisableKeys(ApplyBillConstant.entry_splitresultentry);
            fieldStatus.addDisableKeys("autosplit", "prestep", "nextstep", "changesplitdim", "addnewrow", "delnewrow");
        } else {
            fieldStatus.addShowKeys("save", "savesplit", "rollbackall");
            fieldStatus.addHideKeys("unsubmitsplit");
        }
    }

    @Override
    protected void setFieldStatus(BillFieldStatus fieldStatus) {
        super.setFieldStatus(fieldStatus);
        //不允许编辑
        fieldStatus.addDisableKeys("budgetorg");
        fieldStatus.addHideKeys("org", "applydate", "applydate", "proposer", "collectorg", "auditor", "auditdate", "accessoryap", "remark");
        fieldStatus.addShowKeys("budgetorg", "splitorg");
    }

    @Override
    protected void initBillBaseInfo() {
        super.initBillBaseInfo();
        this.initSplitBillInfo();
    }

    @Override
    protected void beforeFinishSaveData(BillSaveEventArgs saveEventArgs) {
        super.beforeFinishSaveData(saveEventArgs);
        DecpBillData decpBillData = this.getOrCacheDecpBillData(null);
        //合并并保存修改的分解数据
        this.mergeAndSaveModifedVals(decpBillData);
        //保存新行信息
        this.saveNewRowInfo(saveEventArgs);
        //保存单据编制状态
        BgApplySplitUtil.getInstance().saveBillEditInfo(decpBillData.getBillId(), SplitStatus.SPLITING);
    }

    /**
     * 保存新增行信息
     */
    private void saveNewRowInfo(BillSaveEventArgs saveEventArgs) {
        Map<Long, NewRowInfo> allNewRowInfo = this.getOrCacheAllNewRowInfo(null);
        DecpBillData decpBillData = this.getOrCacheDecpBillData(null);
        Long billId = decpBillData.getBillId();
        if (allNewRowInfo.size() > 0) {
            List<DynamicObject> toSaveNewRowInfo = new ArrayList<>(16);
            List<Long> toDelNewRowIds = new ArrayList<>(16);
            Map<String, Set<Long>> newRowIdMapTempNum = new HashMap<>(16);
            allNewRowInfo.forEach((rowId, newRowInfo) -> {
                if (newRowInfo.getStatus() == NewRowStatusEnum.NEW) {
                    DynamicObject rowObj = BusinessDataServiceHelper.newDynamicObject("eb_splitnewrow");
                    rowObj.set("id", rowId);
                    rowObj.set("splitbillid", billId);
                    rowObj.set("presplitrowid", newRowInfo.getPreSplitRowId());
                    rowObj.set("reffirstsplitrowid", newRowInfo.getRefLevelOneSplitRowId());
                    rowObj.set("templatenumber", newRowInfo.getTemplateNumber());
                    toSaveNewRowInfo.add(rowObj);
                    //状态修改为可编辑状态
                    newRowInfo.setStatus(NewRowStatusEnum.EDIT);
                    Set<Long> rowIds = newRowIdMapTempNum.computeIfAbsent(newRowInfo.getTemplateNumber(), key -> new HashSet<>(16));
                    rowIds.add(rowId);
                } else if (newRowInfo.getStatus() == NewRowStatusEnum.DELETED) {
                    toDelNewRowIds.add(rowId);
                }
            });
            if (toDelNewRowIds.size() > 0) {
                DeleteServiceHelper.delete("eb_splitnewrow", new QFilter[]{new QFilter("id", "in", toDelNewRowIds)});
                CommonServiceHelper.handleLog(this.getLog(), "DelNewRowIds:" + this.getBillNumber(), SerializationUtils.toJsonString(toDelNewRowIds));
            }
            if (toSaveNewRowInfo.size() > 0) {
                SaveServiceHelper.save(toSaveNewRowInfo.toArray(new DynamicObject[toSaveNewRowInfo.size()]));
                CommonServiceHelper.handleLog(this.getLog(), "SaveNewRowInfo:" + this.getBillNumber(), SerializationUtils.toJsonString(newRowIdMapTempNum));
            }
            // Only rows inserted in this save are handed on for locking, grouped by template
            // number. This map is empty when there were none. Nothing is set when there is no
            // new-row info at all.
            saveEventArgs.setNewRowIdsToLock(newRowIdMapTempNum);
        }
    }

    private void updateModifyInfo() {
        getModel().setValue("modifier", UserUtils.getUserId());
        getModel().setValue("modifydate", new Timestamp(TimeServiceHelper.now().getTime()));
    }

    private void mergeAndSaveModifedVals(DecpBillData decpBillData) {
        Map<String, Map<Long, SplitRowData>> splitRowDataMap = this.getAllSplitRowInfo(false);
        splitRowDataMap.forEach((entryKey, allSplitRowData) -> {
            Long templateID = this.getTempConfig(entryKey).getTemplateID();
            Map<Long, Set<String>> toSaveDataSign = new HashMap<>();
            allSplitRowData.forEach((rowId, spliRowData) -> {
                // Read the unsaved state before merging, because mergeModifedVals clears
                // notSaveData. Checking afterwards would always see an empty map, and no row would
                // be flagged for saving.
                boolean preSplitRowHasChange = !spliRowData.getSplitedData().getNotSaveData().isEmpty();
                this.mergeModifedVals(spliRowData.getSplitedData());
                Set<String> toSaveDimCol = new HashSet<>();
                if (preSplitRowHasChange) {
                    // This marker flags a change on the split row itself, separate from the
                    // per-column flags.
                    toSaveDimCol.add("preRowChangeSign");
                }
                spliRowData.getSplitedRows().forEach((splitDimCol, modifedRows) -> {
                    // Count serves as a mutable counter, since the lambda cannot assign a local
                    // int. A split dimension column is flagged when at least one of its modified
                    // rows had unsaved values.
                    Count count = new Count();
                    modifedRows.forEach((rowId2, rowChangedVals) -> {
                        if (!rowChangedVals.getNotSaveData().isEmpty()) {
                            count.addOne();
                        }
                        this.mergeModifedVals(rowChangedVals);
                    });
                    if (count.getCount() > 0) {
                        toSaveDimCol.add(splitDimCol);
                    }
                });
                if (!toSaveDimCol.isEmpty()) {
                    toSaveDataSign.put(rowId, toSaveDimCol);
                }
            });
            // The full row map is passed every time. toSaveDataSign only holds rows with at least
            // one change.
            BgApplySplitUtil.getInstance().saveSplitedRowDatas(decpBillData.getBillId(), templateID, allSplitRowData, toSaveDataSign);
        });
    }

    @Override
    protected void beforeSaveBillData(BillSaveEventArgs eventArgs) {
        super.beforeSaveBillData(eventArgs);
        this.changeSplitRowInfoUnit(this.getAllSplitRowInfo(true), true);
    }

    /**
     * 更改所有分解行的币种金额列数据
     */
    private void changeSplitRowInfoUnit(Map<String, Map<Long, SplitRowData>> splitRowDataMap, boolean up) {
        splitRowDataMap.forEach((entryKey, splitRowData) -> {
            EntryTemplateConfig tempConfig = this.getTempConfig(entryKey);
            BigDecimal unitData = this.getUnitData(tempConfig.getUnit());
            Set<String> currencyColumnKeys = tempConfig.getCurrencyColumnKeys();
            Set<String> splitColKeys = tempConfig.getSplitColumnMap().keySet();
            // Sub data is converted only when some currency column is also a split sub key.
            boolean needChangeSplitCol = !Collections.disjoint(currencyColumnKeys, tempConfig.getSplitSubKeyMap().keySet());
            if (!currencyColumnKeys.isEmpty()) {
                splitRowData.values().forEach(rowData -> {
                    SplitedDataInfo splitedData = rowData.getSplitedData();
                    if (needChangeSplitCol) {
                        // Both unsaved and saved cells of the split row are converted, and then
                        // every modified row under each split dimension column.
                        this.changeSubDataUnit(splitColKeys, currencyColumnKeys, unitData, rowData.getSubData(), tempConfig.getSplitSubKeyMap(), up);
                    }
                    //修改分解行币种列数据
                    this.changeUnit(splitedData, currencyColumnKeys, up, unitData);
                    rowData.getSplitedRows().values().forEach(splitedRowMap -> {
                        //修改修改行中币种列数据
                        splitedRowMap.values().forEach(modifRow -> {
                            this.changeUnit(modifRow, currencyColumnKeys, up, unitData);
                        });
                    });
                });
            }
        });
    }

    /**
     * Only keys that are both split columns and currency columns are converted. Null sub values
     * are skipped.
     */
    private void changeSubDataUnit(Set<String> splitKeys, Set<String> currencyColumnKeys, BigDecimal unitData,
                                   Map<String, BigDecimal> subDatas, Map<String, String> splitKeyMapSubKeys, boolean isUp) {
        for (String key : splitKeys) {
            if (currencyColumnKeys.contains(key)) {
                String subKey = splitKeyMapSubKeys.get(key);
                Object val = subDatas.get(subKey);
                if (val != null) {
                    subDatas.put(subKey, (BigDecimal) this.changeValByUnit(val, unitData, isUp));
                }
            }
        }
    }

    private void changeUnit(SplitedDataInfo splitedData, Set<String> currencyColumnKeys, boolean isUp, BigDecimal unitData) {
        this.changeUnit(splitedData.getNotSaveData(), currencyColumnKeys, isUp, unitData);
        this.changeUnit(splitedData.getHadSaveData(), currencyColumnKeys, isUp, unitData);
    }

    /**
     * Cell values here are treated as BigDecimal. Missing cells and null values are left
     * unchanged.
     */
    private void changeUnit(Map<String, CellValueObj> cellValueObjMap, Set<String> currencyColumnKeys, boolean isUp, BigDecimal unitData) {
        for (String key : currencyColumnKeys) {
            CellValueObj cellValueObj = cellValueObjMap.get(key);
            if (cellValueObj != null) {
                BigDecimal val = (BigDecimal) cellValueObj.getCurrentVal();
                if (val != null) {
                    cellValueObj.setCurrentVal(this.changeValByUnit(val, unitData, isUp));
                }
            }
        }
    }

    /**
     * 合并修改的数据
     */
    private void mergeModifedVals(SplitedDataInfo rowChangedVals) {
        Map<String, CellValueObj> hadSaveData = rowChangedVals.getHadSaveData();
        Map<String, CellValueObj> notSaveData = rowChangedVals.getNotSaveData();
        notSaveData.forEach((colKey, cellVal) -> {
            Object currentVal = cellVal.getCurrentVal();
            CellValueObj saveVal = hadSaveData.get(colKey);
            if (saveVal == null) {
                // A cell seen for the first time takes its pre-modification value from the unsaved
                // cell, and its current value starts as null so the first increment is used as-is.
                saveVal = new CellValueObj();
                saveVal.setPreModifVal(cellVal.getPreModifVal());
                hadSaveData.put(colKey, saveVal);
            }
            if (currentVal instanceof Integer) {
                Integer sVal = (Integer) saveVal.getCurrentVal();
                sVal = sVal == null ? (Integer) currentVal : sVal + (Integer) currentVal;
                saveVal.setCurrentVal(sVal);
            } else if (currentVal instanceof BigDecimal) {
                BigDecimal sVal = (BigDecimal) saveVal.getCurrentVal();
                sVal = sVal == null ? (BigDecimal) currentVal : sVal.add((BigDecimal) currentVal);
                saveVal.setCurrentVal(sVal);
            } else {
                saveVal.setCurrentVal(currentVal);
            }
        });
        notSaveData.clear();
    }
}
