/*
 * Drives the member filter step of an analysis report function: a member range grid, where each
 * row pairs one dimension with a chosen set of members and range scopes, and a filter condition
 * grid. loadStepData rebuilds the grid rows and their display text from the cached MemberFilter,
 * and selectStepData reads the rows back into a MemberFilter that also carries the filter
 * condition. Members are picked in a custom F7 opened by clicking a row's display field; its close
 * callback writes serialized MemberInfo JSON, display text and a view id into the focused row.
 * Whenever filter condition rows exist, the dimension column is locked and member range rows
 * cannot be added or deleted; the member range grid is also capped at 10 rows.
 */
package kd.epm.eb.formplugin.analysereport.function;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptFuncUtil;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.condition.JudgeCondition;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberInfo;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberRange;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 成员过滤
 */
public class MemberFilterStepPlugin extends AbstractStepPlugin implements CellClickListener, ConditionPluginHandler{

    /**
     * Key of the member range grid; its rows carry dimension, rangetype, memberrange (a JSON list
     * of MemberInfo), view and memberrangeshow (the readable text shown to the user).
     */
    private static final String membRangeEntityKey = "membrangeentity";
    /**
     * Key of the filter condition grid; only its row count matters here, since a count above zero
     * locks the dimension column and blocks member range row edits.
     */
    private static final String filterConditionEntityKey = "filterconditionentity";

    /**
     * Number of the first dimension that initDimList keeps, set at most once per plugin instance;
     * it prefills the single row created when there is no cached step data, and stays null if no
     * dimension qualifies.
     */
    private String defaultDimNum;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // Clicks on memberrangeshow reach click, which opens the member F7; item clicks on
        // advcontoolbarap1 reach beforeItemClick.
        this.addClickListeners("memberrangeshow");
        this.addItemClickListeners("advcontoolbarap1");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);

    }

    @Override
    protected Set<String> getRefFunctionDimNums() {
        IDataModel model = getModel();
        DynamicObjectCollection membRangeRows = model.getEntryEntity(membRangeEntityKey);
        // Collects the dimension number of every member range row into a set, so two rows with the
        // same dimension count once.
        return membRangeRows.stream().map(row->row.getString("dimension")).collect(Collectors.toSet());
    }

    @Override
    public void lock4View() {
        //锁定维度
        getView().setEnable(false,-1,  "dimension");
        //其余控件不可编辑
        getView().setEnable(false, "advconap", "addrangerow", "delrangerow");
    }

    @Override
    public void loadStepData() {

        //初始化维度
        this.initDimList();

        MemberFilter stepData = (MemberFilter)this.getStepDataFromCache();
        IDataModel dataModel = getModel();

        // Without cached data the step starts with one range row, prefilled with the default
        // dimension when one was found.
        if(stepData == null){
            int newEntryRow = dataModel.createNewEntryRow(membRangeEntityKey);
            if(defaultDimNum != null){
                dataModel.setValue("dimension", defaultDimNum, newEntryRow);
            }
        }else{
            List<MemberRange> memberRanges = stepData.getMemberRanges();
            if(memberRanges != null){
                // Rows are created in bulk and then filled by index, so grid row i always matches
                // memberRanges.get(i).
                dataModel.batchCreateNewEntryRow(membRangeEntityKey, memberRanges.size());
                DynamicObjectCollection rangRows = dataModel.getEntryEntity(membRangeEntityKey);
                // One builder serves all rows and is reset after each row's text is stored.
                StringBuilder sb = new StringBuilder();
                IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                for (int i = 0; i < memberRanges.size(); i++) {
                    MemberRange memberRange = memberRanges.get(i);
                    DynamicObject row = (DynamicObject) rangRows.get(i);
                    row.set("dimension", memberRange.getDimNum());
                    row.set("rangetype", memberRange.getRangeType());
                    row.set("memberrange", SerializationUtils.toJsonString(memberRange.getMemberInfoList()));
                    row.set("view", memberRange.getViewId());

                    for (MemberInfo memberInfo : memberRange.getMemberInfoList()) {
                        // rangeVal holds the RangeEnum value as a string; Integer.parseInt throws
                        // on text that is not a number.
                        RangeEnum rangeByVal = RangeEnum.getRangeByVal(Integer.parseInt(memberInfo.getRangeVal()));
                        // Each member is looked up in the row's own dimension and view; a missing
                        // member aborts the whole load with KDBizException.
                        Member member = modelCacheHelper.getMember(memberRange.getDimNum(), memberRange.getViewId(), memberInfo.getMembNum());
                        if(member == null){
                            throw new KDBizException("member " + memberInfo.getMembNum() + " not exist");
                        }
                        // ONLY shows just the member name; any other scope shows name, the
                        // localized "的", the range name and, when childLevel is above 0, a level
                        // suffix, e.g. childLevel 2 appends "(2级)". Entries are comma separated.
                        if(rangeByVal == RangeEnum.ONLY){
                            sb.append(member.getName()).append(',');
                        }else {
                            sb.append(member.getName())
                                    .append(ResManager.loadKDString("的", "BgFixTemplateDimSettingPlugin_0", "epm-eb-formplugin"))
                                    .append(rangeByVal.getName());
                            if(memberInfo.getChildLevel() > 0){
                                sb.append(ResManager.loadResFormat("(%1级)", "MemberFilterStepPlugin_7", "epm-eb-formplugin", memberInfo.getChildLevel()));
                            }
                            sb.append(',');
                        }
                    }

                    // Removes the trailing comma; an empty member list leaves the text empty.
                    if(sb.length() > 0){
                        sb.deleteCharAt(sb.length() - 1);
                    }

                    row.set("memberrangeshow", sb.toString());
                    sb.setLength(0);
                }
            }

            //过滤条件
            loadConditionData(stepData.getFilterCondition());
            // 大于0 锁定
            if(stepData.getFilterCondition().getConditionList().size() > 0){
                // Saved conditions lock the dimension column, matching the state afterAddRow sets
                // when a condition row is added.
                lockMembRaneEntry(true);
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        if(source instanceof NewEntry || source instanceof DeleteEntry){
            AbstractOperate op = (AbstractOperate) args.getSource();
            String operateKey = op.getOperateKey();

            // Adding through newentry goes ahead only when checkAddFilterCondition returns no
            // error text.
            if("newentry".equals(operateKey)){
                String errorInfo = checkAddFilterCondition();
                if(notEmpty(errorInfo)){
                    args.setCancel(true);
                    getView().showTipNotification(errorInfo);
                }
                // Returning here keeps newentry away from the member range checks below.
                return;
            }

            // newentry1 and deleteentry1 edit the member range rows; they are cancelled while any
            // filter condition row exists, so conditions never point at a range that has changed
            // under them.
            if("newentry1".equals(operateKey) || "deleteentry1".equals(operateKey)){
                 int conditionRowCount = this.getModel().getEntryRowCount(filterConditionEntityKey);
                 if(conditionRowCount != 0){
                     args.setCancel(true);
                     getView().showTipNotification(ResManager.loadKDString("请先删除过滤条件，再编辑成员范围。", "MemberFilterStepPlugin_1", "epm-eb-formplugin"));
                 }
            }
        }
    }

    /**
     * Validates the member range only when the condition grid is still empty, i.e. before its
     * first row; returns the error text, or null when there is nothing to report.
     */
    private String checkAddFilterCondition(){
        int filterRowCount = this.getModel().getEntryRowCount(filterConditionEntityKey);
        String result = null;
        if(filterRowCount == 0){
            CheckResult checkResult = new CheckResult();
            MemberFilter memberFilter = selectMembRange();
            memberFilter.check(checkResult);
            if(checkResult.hasError()){
                result = checkResult.getErrorInfo();
            }
        }

        return result;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        String entryKey = e.getEntryProp().getName();
        // Any added condition row locks the dimension column.
        if(filterConditionEntityKey.equals(entryKey)){
            //筛选条件行数 有变化时 控制 成员范围编辑
            lockMembRaneEntry( true);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        String entryKey = e.getEntryProp().getName();
        if(filterConditionEntityKey.equals(entryKey)){
            //筛选条件行数 有变化时 控制 成员范围编辑
            int rowCount = this.getModel().getEntryRowCount(filterConditionEntityKey);
            // Unlocks only once the last condition row is gone; with rows left the column stays
            // locked.
            lockMembRaneEntry(rowCount != 0);
        }
    }

    /**
     * 控制维度编辑，只影响【维度】编辑
     */
    private void lockMembRaneEntry(boolean lock){
        // lock true disables the dimension cell in all rows; false enables it again.
        getView().setEnable(!lock, -1,  "dimension");
    }

    /**
     * 初始化 大类维度列表
     */
    public void initDimList() {
        // Dimensions come from the business model of the function object, while the referenced set
        // below is looked up by getBizModelId.
        Function functionObj = getFunctionObj();
        Long busModelId = functionObj.getBusModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(functionObj.getModelId());
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(busModelId);

        ComboEdit combo = (ComboEdit) getControl("dimension");
        // The combo gets items in the order of dimensionList; 16 is only the starting capacity.
        List<ComboItem> items = new ArrayList<>(16);

        //函数维度组引用到的维度
        Set<String> refDimNums = AnalyseRptFuncUtil.getDimNumsOnFuncDimGroup(getBizModelId());

        // Keeps a dimension only if it is neither Account nor Metric and is referenced by the
        // function dimension group; the first one kept becomes defaultDimNum.
        for (Dimension dimension : dimensionList) {
            //这里过滤掉 科目和指标维度
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                continue;
            }

            if (refDimNums.contains(dimension.getNumber())) {
                if (this.defaultDimNum == null) {
                    this.defaultDimNum = dimension.getNumber();
                }
                items.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
            }
        }
        combo.setComboItems(items);
    }

    @Override
    protected String getStepKey() {
        // The step key is the enum constant's name.
        return FunctionStepEnum.MEMBERFILTER.name();
    }

    @Override
    public FunctionStepData selectStepData() {
        MemberFilter memberFilter = selectMembRange();
        JudgeCondition condition = selectCondition();
        // The member ranges and the condition are gathered separately and then joined in one
        // MemberFilter.
        memberFilter.setFilterCondition(condition);

        return memberFilter;
    }

    /**
     * 返回【成员范围】 信息
     */
    private MemberFilter selectMembRange(){
        // Builds one MemberRange per grid row in grid order, appending to the list the
        // MemberFilter returns. Rows without members are still added with their dimension and
        // range type; the member list and view are set only when memberrange holds JSON.
        MemberFilter memberFilter = new MemberFilter();

        IDataModel model = getModel();
        DynamicObjectCollection membRangeRows = model.getEntryEntity(membRangeEntityKey);
        if(!membRangeRows.isEmpty()){
            List<MemberRange> memberRanges = memberFilter.getMemberRanges();
            for (DynamicObject row : membRangeRows) {
                MemberRange memberRange = new MemberRange();
                String memberRangeVal = row.getString("memberrange");
                if(notEmpty(memberRangeVal)){
                    List<MemberInfo> memberInfoList = SerializationUtils.fromJsonStringToList(memberRangeVal, MemberInfo.class);
                    memberRange.setMemberInfoList(memberInfoList);
                    memberRange.setViewId(row.getLong("view"));
                }
                memberRange.setRangeType(row.getInt("rangetype"));
                memberRange.setDimNum(row.getString("dimension"));

                memberRanges.add(memberRange);
            }
        }

        return memberFilter;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        if("memberrangeshow".equals(key)){
            EntryGrid entryGrid = this.getControl(membRangeEntityKey);
            // The F7 opens for the grid's focus row, which is the row the later callback writes to
            // as well.
            this.openMemberRangeF7(entryGrid.getEntryState().getFocusRow());
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();

        if("memberrangeshow".equals(fieldKey)){
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Needs a dimension on the row and warns otherwise. The view comes from the row, or from the
     * business model when the row has none. The F7 allows nine range scopes, and any members
     * already chosen are passed in so they appear preselected.
     */
    private void openMemberRangeF7(int rowIndex){
        DynamicObject rowObj = this.getModel().getEntryRowEntity(membRangeEntityKey, rowIndex);
        String dimensionNum = rowObj.getString("dimension");
        if(StringUtils.isEmpty(dimensionNum)){
            getView().showTipNotification(ResManager.loadKDString("请选择当前行的维度。", "MemberFilterStepPlugin_4", "epm-eb-formplugin"));
            return;
        }

        Long modelId = this.getModelId();
        Long busModelId = this.getBizModelId();

        Long viewId = rowObj.getLong("view");
        // IDUtils.isNull decides whether the row's view counts as unset before falling back to the
        // business model lookup.
        if(IDUtils.isNull(viewId)){
            viewId = BusinessModelServiceHelper.getInstance().getViewId(busModelId, dimensionNum, modelId);
        }

        // This action id must match the check in closedCallBack, or the selection is never written
        // back.
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectRangeMemb");
        List<QFilter> qFilters = new ArrayList<>(16);
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(closeCallBack);
        param.setqFilters(qFilters);
        param.setSign(dimensionNum);
        param.setEnableView(true);
        param.setBizModelId(busModelId);
        param.setQueryDecompose(true);
        param.setShowLevel(true);
        param.setUserRange(CollectionUtils.asList(RangeEnum.ONLY.getIndStr(),
                RangeEnum.LEVEL_EXCLUDE.getIndStr(),
                RangeEnum.LEVEL.getIndStr(),
                RangeEnum.ALL_DETAIL.getIndStr(),
                RangeEnum.ALL_NOTDETAIL.getIndStr(),
                RangeEnum.PEERS_EXCLUDE.getIndStr(),
                RangeEnum.PEERS.getIndStr(),
                RangeEnum.ALL_EXCLUDE.getIndStr(),
                RangeEnum.ALL.getIndStr()));

        // Turns stored MemberInfo entries into MemberCondition objects carrying number, scope and
        // level, so the dialog reopens with the current selection.
        String memberRange = rowObj.getString("memberrange");
        if(StringUtils.isNotEmpty(memberRange)){
            List<MemberInfo> memberInfoList = SerializationUtils.fromJsonStringToList(memberRange, MemberInfo.class);
            List<kd.epm.eb.common.dao.formula.MemberCondition> conditionList = new ArrayList<>(16);
            for (MemberInfo memberInfo : memberInfoList) {
                kd.epm.eb.common.dao.formula.MemberCondition memberCondition = new MemberCondition();
                memberCondition.setNumber(memberInfo.getMembNum());
                memberCondition.setRange(memberInfo.getRangeVal());
                memberCondition.setRangeLevel(memberInfo.getChildLevel());
                conditionList.add(memberCondition);
            }
            param.setCon_list(conditionList);
        }

        CustomF7utils.openCustomF7Range(getModelId(), dimensionNum, viewId, this.getView(), param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if("selectRangeMemb".equals(actionId)){
            // The return data is passed on as is; dealSelectRangeMemb ignores a null result.
            DynamicObjectCollection backData = (DynamicObjectCollection)closedCallBackEvent.getReturnData();
            dealSelectRangeMemb(backData);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is handled.
        ChangeData changeData = e.getChangeSet()[0];

        if("memberrangeshow".equals(name)){
            // Clearing the display text also clears the hidden memberrange and view of that row.
            dealMembRangeClear(changeData);
        }else if("dimension".equals(name)){
            dealDimensionChange(changeData);
        }
    }

    /**
     * 处理维度修改
     *      1、不可与【成员范围】其他行 维度重复
     */
    private void dealDimensionChange(ChangeData changeData){
        // Checks the new number against every other row, skipping the changed row by index. For
        // rows [A, B], setting row 1 to A matches row 0, so row 1 goes back to B and a tip is
        // shown. An empty new value skips the scan.
        String newDimNum = (String)changeData.getNewValue();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dimRows = dataEntity.getDynamicObjectCollection(membRangeEntityKey);
        // 校验 多个同维度
        int nowRowIndex = changeData.getRowIndex();
        boolean hasSame = false;
        int rowIndex = 0;
        if(StringUtils.isNotEmpty(newDimNum)){
            for (DynamicObject row : dimRows) {
                String dimNum = row.getString("dimension");
                if(newDimNum.equals(dimNum) && rowIndex != nowRowIndex){
                    hasSame = true;
                    break;
                }
                rowIndex++;
            }
        }
        // 不允许设置多个同维度
        if (hasSame) {
            // 恢复原值
            DynamicObject rowObj = (DynamicObject)dimRows.get(nowRowIndex);
            // The old value is written straight onto the row object, so updateView is called to
            // show it in the grid.
            rowObj.set("dimension", changeData.getOldValue());
            this.getView().updateView("dimension", nowRowIndex);
            this.getView().showTipNotification(ResManager.loadKDString("请勿重复设置相同的维度。", "MemberFilterStepPlugin_5", "epm-eb-formplugin"));
        } else{
            // A dimension that is not a duplicate makes the old members invalid; nulling the
            // display lets dealMembRangeClear empty memberrange and view when that change comes
            // back through propertyChanged.
            this.getModel().setValue("memberrangeshow", null, nowRowIndex);
        }
    }

    private void dealMembRangeClear(ChangeData changeData){
        Object newValue = changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        // Only a null or empty value clears; any other text leaves the hidden fields as they are.
        if(StringUtils.isEmpty((String)newValue)){
            this.getModel().setValue("memberrange", null, rowIndex);
            this.getModel().setValue("view", null, rowIndex);
        }
    }

    /**
     * Each returned row becomes a MemberInfo (number, scope, scopelevel) plus display text built
     * by the same rules as loadStepData. Everything is written to the grid's focus row, so that
     * row must still be the one the F7 was opened for.
     */
    private void dealSelectRangeMemb(DynamicObjectCollection backData){
        if(backData != null){
            List<MemberInfo> memberInfoList = new ArrayList<>(16);

            StringBuilder sb = new StringBuilder();

            for (DynamicObject membRow : backData) {
                String numb = membRow.getString("number");
                String range = membRow.getString("scope");
                String name = membRow.getString("name");
                int childLevel = membRow.getInt("scopelevel");

                RangeEnum rangeByVal = RangeEnum.getRangeByVal(Integer.parseInt(range));
                MemberInfo memberInfo = new MemberInfo(numb, range);
                memberInfo.setChildLevel(childLevel);

                if(rangeByVal == RangeEnum.ONLY){
                    sb.append(name).append(',');
                }else{
                    sb.append(name)
                            .append(ResManager.loadKDString("的", "BgFixTemplateDimSettingPlugin_0", "epm-eb-formplugin"))
                            .append(rangeByVal.getName());
                    if(childLevel > 0){
                        sb.append(ResManager.loadResFormat("(%1级)", "MemberFilterStepPlugin_7", "epm-eb-formplugin", childLevel));
                    }
                    sb.append(',');
                }

                memberInfoList.add(memberInfo);
            }

            // 当前行
            EntryGrid entryGrid = this.getControl(membRangeEntityKey);
            int focusRow = entryGrid.getEntryState().getFocusRow();

            IDataModel dataModel = getModel();
            // An empty selection only nulls the display, which in turn clears memberrange and view
            // via propertyChanged.
            if(sb.length() == 0){
                dataModel.setValue("memberrangeshow",null, focusRow);
            }else{
                // Cuts the trailing comma.
                sb.setLength(sb.length() - 1);
                dataModel.setValue("memberrangeshow",sb.toString(), focusRow);
                // Set after the display text; a non-empty display never triggers the clearing in
                // dealMembRangeClear.
                dataModel.setValue("memberrange", SerializationUtils.toJsonString(memberInfoList), focusRow);

                String dimNum = (String) dataModel.getValue("dimension", focusRow);
                // The view id is read from the page cache under the dimension number followed by
                // "viewId", then converted by IDUtils.toLong.
                String viewId = getPageCache().get(dimNum + "viewId");
                dataModel.setValue("view", IDUtils.toLong(viewId), focusRow);
            }

        }
    }


    @Override
    public void addLeftValQFilters(List<QFilter> qFilters) {
        // Left-side and right-side condition values call different addDimGroupFilter overloads,
        // one with true and one with 3.
        addDimGroupFilter(qFilters, true);
    }

    @Override
    public void addRightValQFilters(List<QFilter> qFilters) {
        addDimGroupFilter(qFilters, 3);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        super.beforeItemClick(evt);

        // 1.个数超过10个不允许新增
        if (!"newentry1".equals(evt.getOperationKey())) {
            return;
        }
        EntryGrid entryGrid = this.getControl(membRangeEntityKey);
        // Counts the rows currently held by the member range grid's entry data.
        int length = entryGrid.getEntryData().getDataEntitys().length;
        // With 10 rows already present, a further add is refused, which caps the entry at 10 rows.
        // The check runs only for the add button of the member range entry.
        if (length > 9) {
            getView().showTipNotification(ResManager.loadKDString("不能超过10行。", "MemberFilterStepPlugin_8", "epm-eb-formplugin"));
            evt.setCancel(true);
        }
    }
}
