/*
 * Drives a form for granting data permissions on dimension members. It extends the base permission
 * plugin with a bizctrlrange selector and with filtering based on GIVE permission. Property
 * changes route through dealPropChanged: a bizctrlrange edit becomes a condition change that
 * clears the member entry and rebuilds the dimension list. Checkbox edits keep write implying read
 * and keep the extend box off on rows without a real member. For users without root permission on
 * the model, the dimension list, the F7 lookups, the loaded records and the saved records are
 * narrowed to what the user may grant. Value writes made from code are wrapped in
 * setNoNeedResponseChange(true) and setNoNeedResponseChange(false) so the change handler does not
 * react to them.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermConditionType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.permission.pojo.UserInfoOnPage;
import kd.epm.eb.common.permission.policyUtils.IMembPermSaveCheck;
import kd.epm.eb.common.permission.policyUtils.LevelBreakCheck;
import kd.epm.eb.common.permission.policyUtils.PermDimCheck;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * description: 维度成员数据授权
 */
public class DimMembDataPermPlugin extends DimMembPermBasePlugin {
    /**
     * Property key of the bizctrlrange F7 field. It is used for listener registration, for value
     * reads and writes, for the rollback and for setting the field's visibility.
     */
    private static final String bizCtrlRange_key = "bizctrlrange";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for beforeF7Select on the bizctrlrange field, so that b4SelectBCR
        // can cancel the lookup or add filters to it.
        addF7SelectListener(this, new String[]{bizCtrlRange_key});
    }

    @Override
    protected boolean selectedAllCondition() {
        // Adds one rule to the base check. When needCheckBCR is true, a bizctrlrange id of 0 is
        // treated as no selection and makes the conditions incomplete.
        boolean allSelected = super.selectedAllCondition();
        if (allSelected && needCheckBCR()) {
            Long currentBusModelId = getBizCtrlRangeId();
            allSelected = !currentBusModelId.equals(0L);
        }
        return allSelected;
    }

    @Override
    public void dealPropChanged(PropertyChangedArgs e) {
        super.dealPropChanged(e);
        String propName = e.getProperty().getName();
        // When the condition type is BIZCTRLRANGE, callConditionHandle reaches
        // dealBizCtrlRangeChange. Any other property whose name ends in "_box" is handled as a
        // permission checkbox.
        if (bizCtrlRange_key.equals(propName)) {
            dealConditionChange(PermConditionType.BIZCTRLRANGE);
        } else if (propName.endsWith("_box")) {
            dealPermValChange(e);
        }
    }

    @Override
    protected List<IMembPermSaveCheck> getChecktorList() {
        List<IMembPermSaveCheck> checktorList = super.getChecktorList();
        // PermDimCheck is put at the head of the base checker list, and LevelBreakCheck for GIVE
        // is appended at its end.
        checktorList.add(0, new PermDimCheck());

        checktorList.add(new LevelBreakCheck(DimMembPermType.GIVE));
        return checktorList;
    }

    /**
     * Applies the checkbox rules to one changed row. Unchecking read while write is still on puts
     * read back and counts as cancelled, and checking write also checks read. Checking the extend
     * box on a row without a real member resets it and counts as cancelled. Only a change that was
     * not cancelled marks the record as changed. Example: on row 2 with write checked, the user
     * clears read, so setHasReadPerm(2) restores it, cancel becomes true and markRecordChanged is
     * skipped.
     */
    private void dealPermValChange(PropertyChangedArgs changedArgs) {
        String propName = changedArgs.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = changedArgs.getChangeSet()[0];
        // The cast unboxes the new value, so a null value here would throw a NullPointerException.
        boolean newPerm = (Boolean) changeData.getNewValue();
        int index = changeData.getRowIndex();
        boolean cancel = false;
        if (DimMembPermType.READ.getBoxKey().equals(propName) && !newPerm) {
            boolean writePerm = (boolean) getModel().getValue(DimMembPermType.WRITE.getBoxKey(), index);
            if (writePerm) {
                setHasReadPerm(index);
                cancel = true;
            }
        } else if (DimMembPermType.WRITE.getBoxKey().equals(propName) && newPerm) {
            setHasReadPerm(index);
        } else if (DimMembPermType.DATAPERMEXTENDS.getBoxKey().equals(propName) && newPerm) {
            DynamicObject rowObj = (DynamicObject) getModel().getEntryRowEntity("memberentry", index);
            if (!checkRowHasRealMember(rowObj, getCurrentDimNums().size())) {
                setCheckBoxVal(propName, index, false);
                cancel = true;
            }
        }
        if (!cancel) {
            markRecordChanged(true);
        }
    }

    @Override
    protected void afterAddMember(DynamicObject currentRowObj, int rowIndex, int dimSize) {
        // After the base adds a member, a row without a real member gets its extend box cleared.
        // This write uses getModel().setValue without the suppression flag that setCheckBoxVal
        // applies.
        super.afterAddMember(currentRowObj, rowIndex, dimSize);
        if (!checkRowHasRealMember(currentRowObj, dimSize)) {
            getModel().setValue(DimMembPermType.DATAPERMEXTENDS.getBoxKey(), false, rowIndex);
        }
    }

    private void setHasReadPerm(int rowIndex) {
        setCheckBoxVal(DimMembPermType.READ.getBoxKey(), rowIndex, true);
    }

    /**
     * Turns off change responses around the write, so that the value set here does not re-enter
     * dealPermValChange. The flag is cleared again right after the write.
     */
    private void setCheckBoxVal(String boxKey, int rowIndex, boolean check) {
        setNoNeedResponseChange(true);
        getModel().setValue(boxKey, check, rowIndex);
        setNoNeedResponseChange(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        switch (f7Key) {
            case bizCtrlRange_key:
                b4SelectBCR(beforeF7SelectEvent);
                break;
        }
    }

    /**
     * Cancels the lookup when checkModel fails. Otherwise it appends the filters from
     * getBizCtrlRanegFilter to the list's existing QFilters.
     */
    private void b4SelectBCR(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (!checkModel()) {
            beforeF7SelectEvent.setCancel(true);
        } else {
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(getBizCtrlRanegFilter());
        }
    }

    /**
     * Builds the lookup filter. It is always restricted to the current model, and a user who is
     * not a model manager additionally sees only the ids returned by getBCRIdsOnGivePerm.
     */
    private List<QFilter> getBizCtrlRanegFilter() {
        Long modelId = getModelId();
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        if (!ModelServiceHelper.isModelManager(modelId)) {
            qb.add("id", "in", getBCRIdsOnGivePerm(modelId));
        }
        return qb.toList();
    }

    @Override
    protected void rollbackCondition(PermConditionType conditionType) {
        super.rollbackCondition(conditionType);
        // The previous bizctrlrange id is written back with change responses off, so the rollback
        // does not start another condition change.
        this.setNoNeedResponseChange(true);
        switch (conditionType) {
            case BIZCTRLRANGE:
                Long lastBCRId = getLastBCRId();
                getModel().setValue(bizCtrlRange_key, lastBCRId);
                break;
        }
        this.setNoNeedResponseChange(false);
    }

    /**
     * The steps run in this order: record the new id through getOrCacheLastBCRId, clear the member
     * rows, rebuild the dimension list, then save the user's selection. The call to
     * getOrCacheLastBCRId comes before getLastBCRId is read for the save.
     */
    protected void dealBizCtrlRangeChange() {
        Long bizCtrlRangeId = getBizCtrlRangeId();
        getOrCacheLastBCRId(bizCtrlRangeId);
        cleanMembEntry();
        updateDimList(true);
        UserSelectUtil.saveUserSelectWhenBizModelChange(getView(), getLastModelId(), getLastBCRId());
    }

    @Override
    protected void dealCallBackAfterCheck(String actionKey) {
        super.dealCallBackAfterCheck(actionKey);
        // After the PermDimCheck callback, the entry is cleared and the dimension list rebuilt.
        // The record is then marked unchanged because the shown rows were discarded.
        if (PermDimCheck.class.getSimpleName().equals(actionKey)) {
            cleanMembEntry();
            updateDimList(true);
            markRecordChanged(false);
        }
    }


    /**
     * Action ids for the close callbacks of the two setting dialogs; closedCallBack matches on
     * them.
     */
    private static final String PermDimSetting_back = "PermDimSetting_back";
    private static final String PermDimGroupSetting_back = "PermDimGroupSetting_back";

    @Override
    protected List<BasedataPojo> getDimListToShow() {
        List<BasedataPojo> dimListToShow = super.getDimListToShow();
        if (dimListToShow.size() > 0) {
            // The numbers are collected before any filtering, so group membership is checked
            // against the base list and not against the filtered one.
            Set<String> allDimNums = dimListToShow.stream().map(BasedataPojo::getNumber).collect(Collectors.toSet());

            Long bizCtrlRangeId = this.getBizCtrlRangeId();
            Long modelId = this.getModelId();
            Long userId = getUserId();

            if (this.needCheckBCR() && bizCtrlRangeId == 0) {
                dimListToShow.clear();
            }

            if (dimListToShow.size() > 0) {
                //维度组合也用的这个方法进行数据初筛
                //如果配置的维度被删除后，或者被禁用了也要不被用于权限控制的话，则不显示
                List<Dimension> permControlDim = PermControlDimUtil.getPermControlDim(modelId);
                Set<String> dimNums = permControlDim.stream().map(Dimension::getNumber).collect(Collectors.toSet());
                // This runs before the groups are appended, so only single dimensions are removed
                // here.
                dimListToShow.removeIf(dim -> !(dimNums.contains(dim.getNumber())));


                //新增动态维度组合
                List<PermDimGroup> groupList = DimMembPermUtil.getPermControlDimGroup(getModelId(), bizCtrlRangeId);
                groupList.forEach(group -> {
                    for (BasedataPojo basedataPojo : group.getDimGroup()) {
                        if (!allDimNums.contains(basedataPojo.getNumber())) {
                            // A return inside the forEach lambda skips only the current group,
                            // like a continue statement.
                            return;
                        }
                    }
                    String numStr = group.getDimGroup().stream().map(BasedataPojo::getNumber).collect(Collectors.joining(","));
                    dimListToShow.add(new BasedataPojo(0L, group.getName(), numStr));
                });

                // Root users skip the GIVE filtering and see every remaining entry.
                if (!ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    Set<String> dimShortNumStr = MembPermRecordUtil.getDimShortNumStrOnGivePerm(userId, modelId, bizCtrlRangeId);
                    Set<String> dimNumStrs = new HashSet<>(dimShortNumStr.size());
                    for (String shortNumStr : dimShortNumStr) {
                        List<String> dimNumsByShortStr = DimMembPermUtil.getDimNumsByShortStr(shortNumStr,modelCacheHelper);
                        // Matching is by exact string equality. A group survives only if the
                        // numbers from getDimNumsByShortStr, joined with commas, equal its number
                        // in the same order.
                        dimNumStrs.add(String.join(",", dimNumsByShortStr));
                    }
                    dimListToShow.removeIf(dim -> !dimNumStrs.contains(dim.getNumber()));
                }

            }
        }
        return dimListToShow;
    }

    /**
     * 在加载成员选择列表，获取过滤条件
     */
    @Override
    protected Map<String, Set<Long>> getMemberFilter(String currentDimNum, int rowIndex) {
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(currentDimNum);
        if (dimension == null || ModelServiceHelper.isUserHasRootPermByModel(this.getUserId(), modelId)) {  //体系管理员或者维度不存在时不需要进行选择过滤
            return null;
        }
        DynamicObject row = (DynamicObject) getModel().getEntryRowEntity("memberentry", rowIndex);
        Map<String, Set<Long>> memberFilter = new HashMap<>();
        List<String> currentDimNums = getCurrentDimNums();
        for (int dimSeq = 0; dimSeq < currentDimNums.size(); dimSeq++) {
            String dimNum = currentDimNums.get(dimSeq);
            if (!dimNum.equals(currentDimNum)) {
                Long memberId = row.getLong("memberid" + dimSeq);
                if (notEmpty(memberId)) {
                    memberFilter.put(dimNum, Sets.newHashSet(memberId));
                }
            }
        }
        return memberFilter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only a non-null return from either setting dialog triggers the refresh. A dialog closed
        // without data leaves the list unchanged.
        if ((PermDimSetting_back.equals(actionId) || PermDimGroupSetting_back.equals(actionId)) && returnData != null) {
            upDimListAfterPermDimSet();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }

    @Override
    protected void filterMembPermRecord(DimMembPermRecord permRecord, UserInfoOnPage userInfo) {
        Long modelId = permRecord.getModelId();
        Long userId = this.getUserId();
        if (!ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
            Long lastBCRId = getLastBCRId();
            List<String> dimNums = getLastDimNums();
            DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, lastBCRId, dimNums, true, userId, DimMembPermType.GIVE);
            if (!permChecker.hasAllPerm()) {
                Iterator<Map.Entry<Integer, DimMembPermDetailRecord[]>> iterator = permRecord.getAllDetailRecords().entrySet().iterator();
                // The map is created once, and its entries are overwritten by dimension number for
                // each row.
                Map<String, MemberItem> memberItemMap = new HashMap<>();
                while (iterator.hasNext()) {
                    DimMembPermDetailRecord[] rowData = iterator.next().getValue();
                    for (int i = 0; i < rowData.length; i++) {
                        DimMembPermDetailRecord membObj = rowData[i];
                        memberItemMap.put(dimNums.get(i), new MemberItem(membObj.isMember(), membObj.getMemberId()));
                    }
                    if (!permChecker.check(memberItemMap)) {
                        // The removal goes through the iterator, so the detail-record map can be
                        // changed while it is traversed.
                        iterator.remove();
                    }
                }
            }
        }
    }

    @Override
    protected void fillOldRecord(PermSaveArgs args, DimMembPermRecord toSavePermRecrod, UserInfoOnPage currentUserInfo) {
        if (!ModelServiceHelper.isUserHasRootPermByModel(args.getCurrentUserId(), args.getModelId())) {
            Set<String> delRows = getOrCacheDelRows(null);
            DimMembPermRecord permRecord = getPermRecord(currentUserInfo);
            if (permRecord != null && !permRecord.getAllDetailRecords().isEmpty()) {
                Map<Integer, DimMembPermDetailRecord[]> newDetailRecords = toSavePermRecrod.getAllDetailRecords();
                // Sequence numbers for the appended rows start at the count of new rows. For
                // example, with 3 new rows the first old row kept gets seq 3, and the next gets 4.
                Count seq = new Count(newDetailRecords.size());
                Set<String> newRecordMembIdStrs = new HashSet<>(newDetailRecords.size());
                // Both loops share one builder, and setLength(0) resets it after each row so the
                // next key starts empty.
                StringBuilder sb = new StringBuilder();
                newDetailRecords.values().forEach(members -> {
                    for (DimMembPermDetailRecord detailRecord : members) {
                        sb.append(detailRecord.getMemberId()).append(',');
                    }
                    newRecordMembIdStrs.add(sb.toString());
                    sb.setLength(0);
                });

                Map<Integer, DimMembPermDetailRecord[]> oldDetailRecords = permRecord.getAllDetailRecords();
                oldDetailRecords.values().forEach(members -> {
                    for (DimMembPermDetailRecord detailRecord : members) {
                        sb.append(detailRecord.getMemberId()).append(',');
                    }
                    String memberIdStr = sb.toString();
                    // An old row is appended only if its key matches neither a row being saved nor
                    // a deleted key. Each member of the row gets the new seq, the row is stored
                    // under that seq, and the counter advances.
                    if (!newRecordMembIdStrs.contains(memberIdStr) && !delRows.contains(memberIdStr)) {
                        for (DimMembPermDetailRecord detailRecord : members) {
                            detailRecord.setSeq(seq.getCount());
                        }
                        newDetailRecords.put(seq.getCount(), members);
                        seq.addOne();
                    }
                    sb.setLength(0);
                });
            }
        }
    }

    /**
     * Rebuilds the list after a setting dialog. If the previously selected dimension is still
     * present, it is selected again. If it is gone and was not empty, the dimension condition is
     * handled as changed and a tip names it.
     */
    private void upDimListAfterPermDimSet() {
        //更新维度后需要保证维度变化了
        String lastDimNum = getLastDimNum();
        Set<String> newPermDimList = updateDimList(false);
        if (newPermDimList.contains(lastDimNum)) {  //如果此次选择的维度被删除，即不上返回集合，则不显示并提示
            selectDim(lastDimNum);
        } else if (notEmpty(lastDimNum)) {
            handleConditionChanged(PermConditionType.DIMENSION);
            getView().showTipNotification(ResManager.loadResFormat("维度/维度组合“%1”已不属于授权维度/维度组合。", "DimMembDataPermPlugin_1", "epm-eb-formplugin", lastDimNum));
        }
    }

    @Override
    protected Long getBizCtrlRangeId() {
        // Reads the id of the selected bizctrlrange object and converts it to a Long for the 0 and
        // empty checks elsewhere.
        Object busModelId = this.getValue(bizCtrlRange_key, "id");
        return ConvertUtils.toLong(busModelId);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_permdimsetting":
                showPermDimSetting(false);
                break;
            case "btn_permdimgroupsetting":
                showPermDimSetting(true);
                break;
            case "btn_searchbymember":
                openMemberSearchForm();
                break;
        }
    }

    /**
     * Opens the member search page in a new main tab only after three checks pass; each failed
     * check shows a tip and returns. A model must be selected, the user must have root permission
     * on it, and a bizctrlrange must be selected when needCheckBCR requires one. Both ids are
     * passed as strings.
     */
    private void openMemberSearchForm() {
        Long modelId = getModelId();
        if (isEmpty(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimMembDataPermPlugin_2", "epm-eb-formplugin"));
            return;
        }
        if (!ModelServiceHelper.isUserHasRootPermByModel(this.getUserId(), modelId)) {
            //权限不足无法使用此功能
            this.getView().showTipNotification(ResManager.loadKDString("仅体系管理员允许执行该操作。", "DimMembPermBasePlugin_40", "epm-eb-formplugin"));
            return;
        }
        Long bizCtrlRangeId = this.getBizCtrlRangeId();
        if (this.needCheckBCR() && isEmpty(bizCtrlRangeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "DimMembPermBasePlugin_41", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_datapermbymember");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("modelId", String.valueOf(modelId));
        formShowParameter.setCustomParam("bizModelId", String.valueOf(bizCtrlRangeId));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Only a user with root permission on the selected model may open either dialog. The group
     * variant opens the model's eb_permdimgroup record when one is found and otherwise passes a
     * null pkId. Both variants open modally with a close callback.
     */
    private void showPermDimSetting(boolean isDimGroup) {
        Long modelId = this.getModelId();
        if (isEmpty(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimMembDataPermPlugin_2", "epm-eb-formplugin"));
            return;
        }
        boolean userHasRootPerm = ModelServiceHelper.isUserHasRootPermByModel(this.getUserId(), modelId);
        if (!userHasRootPerm) {
            String info = isDimGroup ? ResManager.loadKDString("授权维度组合", "DimMembDataPermPlugin_4", "epm-eb-formplugin")
                    : ResManager.loadKDString("授权维度", "DimMembDataPermPlugin_5", "epm-eb-formplugin");
            this.getView().showTipNotification(ResManager.loadResFormat("当前用户所选体系没有管理权，不能进行%1设置", "DimMembDataPermPlugin_3", "epm-eb-formplugin", info));
            return;
        }
        FormShowParameter formShowParameter;
        if (isDimGroup) {
            DynamicObject permDimGroupObj = BusinessDataServiceHelper.loadSingle("eb_permdimgroup", "id", new QFilter("model", "=", modelId).toArray());
            Map<String, Object> openParameter = new HashMap<>(4);
            openParameter.put("formId", "eb_permdimgroup");
            openParameter.put("pkId", permDimGroupObj == null ? null : permDimGroupObj.getString("id"));
            formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            CloseCallBack closeCallBack = new CloseCallBack(this, PermDimGroupSetting_back);
            formShowParameter.setCloseCallBack(closeCallBack);
        } else {
            formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_permdimsetting");
            CloseCallBack closeCallBack = new CloseCallBack(this, PermDimSetting_back);
            formShowParameter.setCloseCallBack(closeCallBack);

        }

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (notEmpty(modelId)) {
            formShowParameter.setCustomParam("modelId", modelId);
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimMembPermBasePlugin_18", "epm-eb-formplugin"));
        }
    }

    // 当前页面不是管理页面
    @Override
    protected boolean isManageForm() {
        return false;
    }

    @Override
    protected void callConditionHandle(PermConditionType conditionType) {
        super.callConditionHandle(conditionType);
        switch (conditionType) {
            case BIZCTRLRANGE:
                dealBizCtrlRangeChange();
                break;
        }
    }

    @Override
    protected void dealModelChange() {
        //是否显示业务模型，很依赖体系是BG/MD
        cleanBizCtrlRange();
        // The bizctrlrange value is cleared quietly before the base handles the model change. The
        // field is shown only when currentModelIsBGMD returns true.
        getView().setVisible(currentModelIsBGMD(), bizCtrlRange_key);
        super.dealModelChange();
    }

    private void cleanBizCtrlRange() {
        this.setNoNeedResponseChange(true);
        getModel().setValue(bizCtrlRange_key, null);
        this.setNoNeedResponseChange(false);
    }

    @Override
    protected Set<Long> getFilterModelIds() {
        Set<Long> filterModelIds = super.getFilterModelIds();
        Set<Long> modelIdsOnGivePerm = MembPermRecordUtil.getModelIdsOnGivePerm(this.getUserId());
        // Models on which the user holds GIVE permission are added to the base set.
        filterModelIds.addAll(modelIdsOnGivePerm);
        return filterModelIds;
    }

    @Override
    public List<DimMembPermType> getPermTypeList() {
        // Limits the permission columns to the types in the DATA group.
        return DimMembPermType.getPermTypeListByGroup(PermGroupEnum.DATA);
    }

    @Override
    public String getFormType() {
        return "member";
    }

    @Override
    protected void update4NewEb() {
        super.update4NewEb();
        if (this.isNewEbForm()) {
            //新版预算表单默认设置业务模型
            setBgDefaultBCR(bizCtrlRange_key, true);
        }
    }

    @Override
    protected void dealDimensionChange() {
        super.dealDimensionChange();
    }

    @Override
    protected void dealDimCol(EntryGrid entryGrid, Dimension dimension, int dimSeq) {
        // Only the column header is changed: column viewname plus dimSeq gets the dimension's
        // name.
        entryGrid.setColumnProperty("viewname" + dimSeq, "header", new LocaleString(dimension.getName()));
    }

    private boolean isDimGroup(String number) {
        // A number containing a comma marks a dimension group, matching the comma-joined numbers
        // built in getDimListToShow.
        return notEmpty(number) && number.contains(",");
    }

    @Override
    protected void addBatMemberFilter(Map<String, Object> formParams, Long modelId, Long bizModelId, List<String> currentDimNums) {
        Map<String, Set<Long>> memberFilters = new HashMap<>();
        Map<String, Set<Long>> propFilters = new HashMap<>();
        List<DimMembPermType> permTypes = Collections.singletonList(DimMembPermType.GIVE);

        boolean hasAllPerm = DimMembPermHelper.readMemberPerm(modelId, bizModelId, new HashSet<>(currentDimNums), getUserId(),
                permTypes, false, true, null,
                permInfo -> permInfo.getMemberGroup().forEach((dimNum, member) -> {
                    if (member.isMember()) {
                        memberFilters.computeIfAbsent(dimNum, key -> new HashSet<>(16)).add(member.getMemberId());
                    } else {
                        propFilters.computeIfAbsent(dimNum, key -> new HashSet<>(16)).add(member.getMemberId());
                    }
                }));

        //如果是没有全部授权，但是有具体的成员授权，那么走这个逻辑尽力去获取所有维度的权限集合
        if (!hasAllPerm && currentDimNums.size() > 1) {
            Map<String, Set<Long>> singleDimPermMembIds = new HashMap<>(currentDimNums.size());
            Map<String, Set<Long>> singleDimPermPropValIds = new HashMap<>(currentDimNums.size());
            for (String dimNun : currentDimNums) {
                Set<Long> membIds = new HashSet<>(16);
                Set<Long> propValIds = new HashSet<>(16);
                DimMembPermHelper.readMemberPerm(modelId, bizModelId, Sets.newHashSet(dimNun), getUserId(),
                        permTypes, false, true, null,
                        permInfo -> {
                            MemberItem memberItem = permInfo.getMemberGroup().get(dimNun);
                            if (memberItem != null) {
                                if (memberItem.isMember()) {
                                    membIds.add(memberItem.getMemberId());
                                } else {
                                    propValIds.add(memberItem.getMemberId());
                                }
                            }
                        });
                if (membIds.isEmpty() && propValIds.isEmpty()) {
                    //如果获取不到就废弃
                    singleDimPermMembIds.clear();
                    singleDimPermPropValIds.clear();
                    break;
                }
                singleDimPermMembIds.put(dimNun, membIds);
                singleDimPermPropValIds.put(dimNun, propValIds);
            }
            for (String dimNun : currentDimNums) {
                // getOrDefault supplies an empty set, so every current dimension gets a key in
                // both combined filters even when nothing was merged.
                Set<Long> membIds = singleDimPermMembIds.getOrDefault(dimNun, new HashSet<>(16));
                Set<Long> propValIds = singleDimPermPropValIds.getOrDefault(dimNun, new HashSet<>(16));
                memberFilters.computeIfAbsent(dimNun, key -> new HashSet<>(16)).addAll(membIds);
                propFilters.computeIfAbsent(dimNun, key -> new HashSet<>(16)).addAll(propValIds);
            }
        }

        if (!hasAllPerm) {
            // An empty map is filled with an empty set for each current dimension before
            // serialization, so the parameter never carries an empty map.
            if (memberFilters.isEmpty()) {
                currentDimNums.forEach(dim -> memberFilters.put(dim, new HashSet<>(16)));
            }
            formParams.put("mutildimf7_memberfilter", SerializationUtils.serializeToBase64(memberFilters));
        }
        if (!hasAllPerm) {
            if (propFilters.isEmpty()) {
                currentDimNums.forEach(dim -> propFilters.put(dim, new HashSet<>(16)));
            }
            formParams.put("mutildimf7_propvalfilter", SerializationUtils.serializeToBase64(propFilters));
        }
    }

    @Override
    protected void onFillBackMemberRow(DynamicObject newRow, boolean hasRealMember, boolean isInit) {
        //遇到没有实际成员的话让授权扩展不能被勾选
        if (!hasRealMember) {
            newRow.set(DimMembPermType.DATAPERMEXTENDS.getBoxKey(), false);
        }
    }
}
