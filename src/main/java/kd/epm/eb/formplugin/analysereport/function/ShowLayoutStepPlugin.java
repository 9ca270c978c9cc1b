/*
 * Drives the display-settings step of an analysis-report function form, where a field-layout entry
 * sets what each output column shows and where it goes. The step can preview results as a table or
 * as a joined string. loadStepData fills the form from cached step data, or builds one row per
 * dimension of the member-filter step, and selectStepData reads the form back into a ShowLayout.
 * The page cache holds two maps: "refDimInfo" maps each F7 key to a dimension number and name, and
 * "ParamMemberViewIds" maps each F7 key to a view id. updateParamF7 must write refDimInfo before
 * fillBackPageDimMemberVal, the preview or getCurrentDimNumber read it.
 */
package kd.epm.eb.formplugin.analysereport.function;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptFuncUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptTmpUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptVarExecUtil;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.DynamicCreate.CreateItemApHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.FieldSourceEnum;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunctionShowType;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.functions.Function;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionStrResult;
import kd.epm.eb.common.analysereport.pojo.functions.FunctionTableResult;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FieldLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberRange;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.StepCheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.DimMemberF7SelInfo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.analysereport.VarValSettingHandler;

public class ShowLayoutStepPlugin extends AbstractStepPlugin implements VarValSettingHandler, AfterF7SelectListener {

    /**
     * Locations run from 0 to 9. afterAddRow caps a new row's default location here, so the
     * twelfth row (index 11) gets 9.
     */
    private static final int maxLocationIndex = 9;//展示定位最大索引，从0到9

    /**
     * Entry holding the field-layout rows. Every field_* key below is a column of this entry.
     */
    private static final String fieldSetEntryKey = "entryentity";

    private static final String field_fieldsource = "fieldsource";
    private static final String field_location = "location";
    private static final String field_showfieldval = "showfieldval";
    private static final String field_showfield = "showfield";
    private static final String field_fieldtype = "fieldtype";
    private static final String field_fieldtitle = "fieldtitle";

    /**
     * F7 control keys that can show page-dimension members. Preset dimensions use their
     * lower-cased number as key, and custom dimensions take userdim1 upward in turn. Keys not used
     * by the current function are hidden and cleared.
     */
    private static final Set<String> baseDataKeys= Sets.newHashSet("account","budgetperiod","metric","currency",
            "entity","datatype", "version","audittrail","changetype",
            "internalcompany","userdim1","userdim2","userdim3","userdim4","userdim5",
            "userdim6","userdim7","userdim8","userdim9");

    /**
     * When true, dealFieldShowChange writes the title through setValue, so propertyChanged fires
     * for the title and the table columns are rebuilt. When false, it writes to the row directly
     * without events. dealFieldBackShow sets it when the same field is picked again.
     */
    private boolean fireTitleChange = false;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // showfield opens the group or condition list, varvaltext opens the variable value
        // selector, and the toolbar carries the "show" preview item.
        addClickListeners(new String[]{"showfield","varvaltext"});
        addItemClickListeners(new String[]{"advcontoolbarap"});

        // Each page-dimension key gets this plugin as its F7 listener, so beforeF7Select and
        // afterF7Select below run for it.
        baseDataKeys.forEach(key-> addF7SelectListener(this,key));
        addMemberF7AfterSelListener();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("showfield".equals(key)) {//展示字段选择
            openFieldSelectForm();
        } else if("varvaltext".equals(key)){
            openVarValSelForm(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Other F7 fields pass through unchanged. addPageDimMembFilter returns at once for keys
        // outside baseDataKeys.
        addPageDimMembFilter(beforeF7SelectEvent);
    }

    private void addPageDimMembFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        if(!baseDataKeys.contains(f7Key)){
            return;
        }
        // Switches the F7 to a dimension-member picker for the business model. If a view was
        // already chosen for this key, that view is preset, and view selection is always enabled.
        this.switchDimNewF7(beforeF7SelectEvent, getBizModelId(), null, true, (memberF7Parameter)->{
            // The view ids are read when the picker opens, so a view recorded by
            // dealSingleMemberF7Back on an earlier pick is reused.
            Map<String,Long> memberViewIds = this.getOrCacheParamMemberViewIds(null);
            //增加视图过滤，如果选择的成员在当前模型的视图下
            Long viewId = memberViewIds.get(f7Key);
                if(notEmpty(viewId)){
                    memberF7Parameter.setViewId(viewId);
                }
            memberF7Parameter.setEnableView(true);
        });
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Resolves a page-dimension F7 key to its dimension number through the cached mapping. For
        // example, "userdim1" yields the number of the first custom dimension. Any key not in the
        // mapping goes to the inherited lookup.
        Map<String,Pair<String,String>> refDimInfo = this.getOrCacheRefDimInfo(null);
        Pair<String,String> numAndName = refDimInfo.get(controlKey);
        if(numAndName != null){
            return numAndName.p1;
        }else{
            return super.getCurrentDimNumber(controlKey);
        }
    }

    private void openFieldSelectForm() {
        // Opens a single-select list for the current layout row. A dimension-group row opens
        // eb_dimcombinationentity and a condition row opens eb_judgecondition. Any other field
        // type opens nothing.
        int index = this.getModel().getEntryCurrentRowIndex(fieldSetEntryKey);
        String fieldType = (String) this.getModel().getValue(field_fieldtype,index);
        String entityType;
        if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldType)) {//维度组合
            entityType = "eb_dimcombinationentity";
        }else if(FieldTypeEnum.CONDITION.getValue().equals(fieldType)) {//条件
            entityType = "eb_judgecondition";
        } else {
            return;
        }
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityType, true);
        List<QFilter> fieldFilter = this.getFieldFilter();
        listShowParameter.getListFilterParameter().getQFilters().addAll(fieldFilter);
        Set<Long> ids = new HashSet<>(16);
        // Preselects the id already stored in the hidden value column, so the list opens on the
        // current choice.
        ids.add(IDUtils.toLong(this.getModel().getValue(field_showfieldval)));
        listShowParameter.setSelectedRows(ids.toArray());
        listShowParameter.setMultiSelect(false);
        // The "fieldSelect" action id sends the returned row to dealFieldBackShow.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "fieldSelect"));
        getView().showForm(listShowParameter);
    }

    private List<QFilter> getFieldFilter() {
        List<QFilter> filters = new ArrayList<>(16);
        // The list is limited by the inherited addDimGroupFilter, called with flag true.
        this.addDimGroupFilter(filters, true);
        return filters;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A callback with empty return data does nothing. A list return goes to the layout row and
        // a "VarValSel" return goes to the variable entry.
        if ("fieldSelect".equals(actionId) && notEmpty(returnData)) {
            dealFieldBackShow((ListSelectedRowCollection) returnData);
        }else if("VarValSel".equals(actionId) && notEmpty(returnData)){
            fillBackVarVal((ListSelectedRowCollection) returnData);
        }
    }

    public void dealSingleMemberF7Back(DimMemberF7SelInfo selMember) {
        // Only dimensions that support views record the chosen view. The id is stored under the F7
        // key so later pickers, previews and saves use it.
        if(SysDimensionEnum.dimHasView(selMember.getDimNumber())) {
            Map<String, Long> memberViewIds = this.getOrCacheParamMemberViewIds(null);
            memberViewIds.put(selMember.getF7Key(), selMember.getViewId());
            // Passing the updated map back to the same accessor stores it again for the other
            // readers.
            this.getOrCacheParamMemberViewIds(memberViewIds);
        }
    }

    private void dealFieldBackShow(ListSelectedRowCollection rows) {
        // Single-select list, so only the first row counts.
        if (rows.isEmpty()) {
            return;
        }
        ListSelectedRow selectedRow = rows.get(0);
        String name = selectedRow.getName();
        Object id = selectedRow.getPrimaryKeyValue();
        int rowIndex = getModel().getEntryCurrentRowIndex(fieldSetEntryKey);
        Object oldId = this.getValue(field_showfieldval,null);
        // The stored id is compared as a string. If it matches, only the display name is set, and
        // fireTitleChange makes the title follow through the event path. If it differs, the id is
        // also set, which triggers propertyChanged for showfieldval and so updateFieldShow(true).
        if (String.valueOf(id).equals(oldId)) {//没变更展示的字段
            fireTitleChange = true;
            getModel().setValue(field_showfield, name, rowIndex);
        } else {
            getModel().setValue(field_showfield, name, rowIndex);
            getModel().setValue(field_showfieldval, id, rowIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the set is used, for both its row index and its new value.
        ChangeData changeData = e.getChangeSet()[0];
        if ("showway".equals(name)) {//展示方式
            // Switching display mode swaps the visible controls, resets titles and rebuilds the
            // columns. The referenced dimensions are not checked again here.
            updateFillWayShow(false);
            updateFieldShow(false);
        }else if(field_showfield.equals(name)) {//展示字段
            dealFieldShowChange(changeData);
        }else if(field_fieldtype.equals(name)){//字段类型
            dealFieldTypeChange(changeData);
        }else if(field_showfieldval.equals(name)){//展示字段值变化
            // A new group or condition id can reference other dimensions or variables, so only
            // this change passes true to refresh page-dimension F7s and the variable entry.
            updateFieldShow(true);
        }else if(field_fieldtitle.equals(name) || field_location.equals(name)){//标题和位置发生变化
            updateFieldShow(false);
        }
        //参数处理
        this.dealPropChange(e);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    private void dealFieldTypeChange(ChangeData changeData) {
        // Clearing the show field also empties the hidden id, through dealFieldShowChange. A TEXT
        // row cannot pick a field, so the show field is disabled for it.
        this.getModel().setValue(field_showfield,null,changeData.getRowIndex());
        String newVal = (String)changeData.getNewValue();
        this.getView().setEnable(!FieldTypeEnum.TEXT.getValue().equals(newVal),changeData.getRowIndex(),field_showfield);
    }

    //展示字段变化
    public void dealFieldShowChange(ChangeData changeData) {
        Object newFieldShow = changeData.getNewValue();
        // The direct-set branch changes the title without firing propertyChanged, so the columns
        // are not rebuilt at this point.
        if(fireTitleChange){
            this.getModel().setValue(field_fieldtitle,newFieldShow);
        }else {
            this.getModel().getEntryRowEntity(fieldSetEntryKey,changeData.getRowIndex()).set(field_fieldtitle,newFieldShow);
            this.getView().updateView(field_fieldtitle,changeData.getRowIndex());
        }

        // An emptied show field also clears its hidden id. That fires the showfieldval change and
        // refreshes the dimension and variable state.
        if(isEmpty(newFieldShow)){
            this.getModel().setValue(field_showfieldval,null,changeData.getRowIndex());
        }
    }


    @Override
    public void lock4View() {
        // Makes the whole settings panel read-only in view mode.
        this.getView().setEnable(false,"flexpanelap2");
    }

    private void updateFillWayShow(boolean isInit) {
        // Table mode shows fillway, the result grid and the title column. String mode shows
        // fillwaytext and the result text instead.
        String showWay = (String) getValue("showway",null);
        boolean isShowTable = FunctionShowType.TABLE.getVal().equals(showWay);

        getView().setVisible(isShowTable,"fillway");
        getView().setVisible(!isShowTable,"fillwaytext");
        getView().setVisible(isShowTable,"showtable");
        getView().setVisible(!isShowTable,"showstring");
        getView().setVisible(isShowTable,field_fieldtitle);
        // Skipped when loading, so saved titles and the separator text are not overwritten. On a
        // user switch to string mode, titles are cleared and the separator defaults to "、". On a
        // switch to table mode, each title takes the row's show field name and the old table
        // preview is emptied.
        if(!isInit){
            batUpdateTitleCol(!isShowTable);
            if(isShowTable){
                getModel().setValue("fillwaytext",null);
                this.getModel().deleteEntryData("showtable");
            }else{
                getModel().setValue("showstring",null);
                getModel().setValue("fillwaytext","、");
            }
        }
    }

    private void batUpdateTitleCol(boolean clean) {
        // Writes each row directly and refreshes its cell by row index, without a property-change
        // event per row. Count supplies the index, because forEach gives none.
        DynamicObjectCollection rows = this.getModel().getEntryEntity(fieldSetEntryKey);
        if(rows.size() > 0){
            Count count = new Count();
            rows.forEach(row->{
                if(clean){
                    row.set(field_fieldtitle,null);
                }else{
                    row.set(field_fieldtitle,row.get(field_showfield));
                }
                this.getView().updateView(field_fieldtitle,count.getCount());
                count.addOne();
            });
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the "show" toolbar item runs the preview. Other items are left to the base class.
        if("show".equals(itemKey)){
            updateDataShow();
        }
    }

    private void updateDataShow() {
        // Previews the function with the current form values. It builds and checks the step data,
        // then gathers page-dimension members and variable values, and runs the function only when
        // no errors were found.
        Function functionObj = this.getFunctionObj();
        StepCheckResult checkResult = new StepCheckResult();

        ShowLayout stepData = (ShowLayout) selectStepData();
        // Preview rows are capped at 10, so a count of 25 previews 10.
        stepData.setShowAmount(Math.min(10,stepData.getShowAmount()));
        stepData.check(checkResult);
        List<FieldLayout> fieldLayoutList = stepData.getFieldLayoutList();
        // Table mode keeps at most 10 layout rows and string mode at most 6. Eight rows in string
        // mode keep the first six.
        int maxColSize = FunctionShowType.TABLE.getVal().equals(stepData.getShowWay()) ? 10 : 6;
        if(maxColSize < fieldLayoutList.size()){//超出部分不展示
            fieldLayoutList = fieldLayoutList.subList(0, maxColSize);
            stepData.setFieldLayoutList(fieldLayoutList);
        }
        functionObj.setStepData(stepData);

        Map<String,Pair<String,String>> refDimInfo = this.getOrCacheRefDimInfo(null);
        Map<String,MemberView> pageDimMembers = new HashMap<>(refDimInfo.size());
        // The members map is keyed by dimension number, not by F7 key, because the function works
        // with dimensions.
        if(refDimInfo.size() > 0){//页面维成员
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            Map<String, Long> paramMemberViewIds = this.getOrCacheParamMemberViewIds(null);
            Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModel(getBizModelId());
            for(Map.Entry<String,Pair<String,String>> entry:refDimInfo.entrySet()){
                String key = entry.getKey();
                Pair<String,String> dimInfo = entry.getValue();
                String memberNum  = (String) this.getValue(key,"number");
                if(isEmpty(memberNum)){
                    // Each empty page dimension adds an error naming it, and the loop goes on, so
                    // all missing dimensions are reported together.
                    checkResult.addErrorInfo(ResManager.loadResFormat("请填写页面维“%1”", "ShowLayoutStepPlugin_4", "epm-eb-formplugin", dimInfo.p2));
                }else {
                    Long viewId = paramMemberViewIds.get(key);
                    // The view chosen by the user wins. If none was chosen and the dimension
                    // supports views, the model's default view for that dimension is used.
                    if(isEmpty(viewId) && SysDimensionEnum.dimHasView(dimInfo.p1)){
                        viewId = viewsByBusModel.get(dimInfo.p1);
                    }
                    pageDimMembers.put(dimInfo.p1,new MemberView(memberNum,viewId));
                }
            }
        }

        // Errors from stepData.check and from page dimensions are shown together before anything
        // runs.
        if(checkResult.hasError()){
            this.getView().showTipNotification(checkResult.getErrorInfo());
            return;
        }
        //界面变量版本
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("varentryentity");
        // Row numbers are 1-based, so empty value ids in rows 0 and 2 report "1,3".
        List<String> emptyRowIndex = new ArrayList<>(entryRows.size());
        for(int index=0;index<entryRows.size();index++){
            if(isEmpty(((DynamicObject)entryRows.get(index)).getLong("varvalid"))){
                emptyRowIndex.add(String.valueOf(index + 1));
            }
        }
        if(emptyRowIndex.size() > 0){
            this.getView().showTipNotification(ResManager.loadResFormat("行“%1”的变量值未设置。","AnalyseReportEditPlugin_1", "epm-eb-formplugin", String.join(",",emptyRowIndex)));
            return;
        }
        Map<String,MemberView> memberVarValInfo = AnalyseReportUtil.getInstance().parseVarInfo(entryRows,this.getModelId());

        // The model id is set just before execution.
        functionObj.setModelId(this.getModelId());
        FunctionResult functionResult = AnalyseRptVarExecUtil.executeFunction4Show(functionObj,pageDimMembers,memberVarValInfo);
        // The result type picks the target: table rows go to the showtable grid and a string goes
        // to the showstring field.
        if(functionResult instanceof FunctionTableResult){
            List<String[]> tableRows = ((FunctionTableResult)functionResult).getTableRows();
            updateEntryData(tableRows);
        }else if(functionResult instanceof FunctionStrResult){
            this.getModel().setValue("showstring",((FunctionStrResult)functionResult).getShowStr());
        }
    }


    private void updateFieldShow(boolean checkRefDim,boolean isInit) {
        ShowLayout stepData = null;
        // On first load the model may not yet hold the step, so the cached step data is tried
        // first. selectStepData reads the form when the cache gives nothing or this is not the
        // first load.
        if(isInit){//首次加载时，可能stepData对象没有保存，所以先从缓存读，若有使用缓存的
            stepData = (ShowLayout)this.getStepDataFromCache();
        }
        if(stepData == null){
            stepData = (ShowLayout) selectStepData();
        }
        if(checkRefDim){
            Function functionObj = this.getFunctionObj();
            functionObj.setStepData(stepData);
            boolean refDimChanged = updateParamF7(functionObj);
            boolean varEntryChanged = updateVarEntry(stepData,isInit);//fx选择的变量变化
            // A preview made with other page dimensions or variables is stale, so both preview
            // targets are cleared.
            if(refDimChanged || varEntryChanged) {
                this.getModel().setValue("showstring", null);
                this.getModel().deleteEntryData("showtable");
            }
        }
        // Columns are rebuilt on every call, whether or not checkRefDim is set.
        updateEntryCol(stepData);
    }
    private void updateFieldShow(boolean checkRefDim) {
        updateFieldShow(checkRefDim,false);
    }

    /**
     * 更新单据体定位字段
     */
    private void updateEntryCol(ShowLayout stepData) {
        // Groups the first 10 layouts by location and builds one column per location from 0 to the
        // highest one. Locations 0, 2 and 2 give columns entrycol0 to entrycol2: column 1 has an
        // empty title and column 2 joins both titles in entry order. In string mode there is no
        // grid to build.
        boolean showTable = FunctionShowType.TABLE.getVal().equals(stepData.getShowWay());
        if(!showTable){
            return;
        }
        List<FieldLayout> fieldLayoutList = stepData.getFieldLayoutList();
        int maxColSize = 10;
        if(maxColSize < fieldLayoutList.size()){//超出部分不展示
            fieldLayoutList = fieldLayoutList.subList(0, maxColSize);
        }
        Map<Integer,List<FieldLayout>> sortedField = new HashMap<>(fieldLayoutList.size());
        // Starts at 0, so one column is built even when there are no layouts.
        int maxLocation = 0;
        for(FieldLayout fieldLayout:fieldLayoutList){
            if(maxLocation < fieldLayout.getLocation()){
                maxLocation = fieldLayout.getLocation();
            }
            List<FieldLayout> fieldLayouts = sortedField.computeIfAbsent(fieldLayout.getLocation(), k -> new LinkedList<FieldLayout>());
            fieldLayouts.add(fieldLayout);
        }

        updateEntryCol(sortedField,maxLocation);
    }

    private void updateEntryCol(Map<Integer,List<FieldLayout>> sortedField,int maxColIndex){
        // The grid is described in code and sent to the client with createGridColumns. The columns
        // exist only in the client view, not in the entity model.
        EntryAp entryAp = CreateItemApHelper.createEntryAp("showtable");
        entryAp.setOrderAndFilter(1);
        // Locked in the new, edit and view states, so the preview grid is read-only.
        entryAp.setLock("new,edit,view");
        for(int index = 0;index <= maxColIndex;index++){
            List<FieldLayout> fieldLayouts = sortedField.get(index);
            // Titles sharing a location are joined with no separator.
            String colName = fieldLayouts == null ? "":fieldLayouts.stream().map(FieldLayout::getTitle).collect(Collectors.joining());
            EntryFieldAp entryFieldAp = ApplyTemplateUtils.createEntryFieldAp("entrycol"+index,colName);
            TextField textFiled = CreateItemApHelper.createTextFiled("entrycolfield" + index);
            entryFieldAp.setField(textFiled);
            entryAp.getItems().add(entryFieldAp);
        }
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Map<String,Object> control = entryAp.createControl();
        clientViewProxy.preInvokeControlMethod(entryAp.getKey(), "createGridColumns", new Object[]{control});
    }

    /**
     * 更新变量输入框
     */
    private boolean updateVarEntry(ShowLayout showLayout,boolean isInit) {
        // Outside loading, the variable values picked so far are saved into showLayout before
        // initVarEntry rebuilds the entry.
        if(!isInit) {
            saveVarValInfo(showLayout);
        }

        boolean changed = this.initVarEntry(this.getModelId());
        Container container = getControl("varparampanel");
        // The variable panel is collapsed when the function uses no variables.
        if(this.getModel().getEntryRowCount("varentryentity") == 0){
            container.setCollapse(true);
        }else{
            container.setCollapse(false);
        }
        return changed;
    }

    @Override
    public Map<Long,MemberView> getVarValUserRecord(){
        // Builds variable id to MemberView from the cached step data. Each value id is paired with
        // the view id stored for the same variable.
        ShowLayout showLayout = (ShowLayout)this.getStepDataFromCache();
        Map<Long,Long> memberVarValViewIdMap = showLayout.getMemberVarValViewIdMap();
        Map<Long,Long> memberVarValMap = showLayout.getMemberVarValMap();
        Map<Long,MemberView> varValMap = new HashMap<>(memberVarValMap.size());
        memberVarValMap.forEach((varId,varValId)->{
            varValMap.put(varId,new MemberView(varValId,memberVarValViewIdMap.get(varId)));
        });
        return varValMap;
    }

    /**
     * 更新参数f7
     * @return
     */
    private boolean updateParamF7(Function functionObj) {
        // Maps each referenced dimension to an F7 key. A dimension missing from the model cache is
        // skipped. If the mapping differs from the cached one, members are carried over by
        // dimension number, captions are renamed and unused keys are hidden and cleared. Returns
        // true only in that case.
        Set<String> refDimNums = this.getRefParamDimNums(functionObj);
        List<String> hideKeys = new ArrayList<>(refDimNums.size());
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        //最终F7控件key和维度编码、维度名称映射
        Map<String,Pair<String,String>> refDimNumMapKey = new HashMap<>(16);
        // Custom dimensions are numbered from 1 in the order the set yields them. The second
        // custom dimension gets "userdim2".
        Count customDimCount = new Count(1);
        refDimNums.forEach(dimNum->{
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            if(dimension != null){
                Pair<String,String> dimNumAndName = new Pair(dimNum,dimension.getName());
                if(dimension.isPreset()){
                    refDimNumMapKey.put(dimNum.toLowerCase(),dimNumAndName);
                }else{
                    refDimNumMapKey.put("userdim" + customDimCount.getCount(),dimNumAndName);
                    customDimCount.addOne();
                }
            }
        });
        Container container = getControl("dimparampanel");
        // Collapses on the referenced set itself, so the panel stays open even when every
        // dimension was skipped.
        container.setCollapse(refDimNums.isEmpty());
        //以前的显示信息
        Map<String,Pair<String,String>> oldRefDimInfo = this.getOrCacheRefDimInfo(null);
        //判断维度是否发生变化
        if(checkRefDimChanged(refDimNumMapKey,oldRefDimInfo)) {
            //备份以前输入信息
            Map<String,DynamicObject> selMembers = new HashMap<>(oldRefDimInfo.size());
            IDataModel dataModel = this.getModel();
            // Members are backed up by dimension number, not by key. A dimension that moves from
            // userdim2 to userdim1 keeps its selected member.
            oldRefDimInfo.forEach((key,dimInfo)->{
                DynamicObject member = (DynamicObject)dataModel.getValue(key);
                if(member != null){
                    selMembers.put(dimInfo.p1,member);
                }
            });
            // Walks every candidate key: used keys are renamed and refilled, and unused ones are
            // queued to hide and cleared.
            baseDataKeys.forEach(key->{
                Pair<String,String> dimInfo = refDimNumMapKey.get(key);
                if(dimInfo != null) {
                    BasedataEdit f7Ctrl = (BasedataEdit)this.getControl(key);
                    if(f7Ctrl != null){
                        f7Ctrl.setCaption(new LocaleString(dimInfo.p2));
                    }
                    dataModel.setValue(key, selMembers.get(dimInfo.p1));
                }else{
                    hideKeys.add(key);
                    dataModel.setValue(key, null);
                }
            });
            if(refDimNumMapKey.size() > 0){
                this.getView().setVisible(true,refDimNumMapKey.keySet().toArray(new String[0]));
            }
            if(hideKeys.size() > 0){
                this.getView().setVisible(false,hideKeys.toArray(new String[0]));
            }

            // The mapping is cached only when it changed. Later reads through
            // getOrCacheRefDimInfo(null) see this version.
            this.getOrCacheRefDimInfo(refDimNumMapKey);
            return true;
        }
        return false;
    }

    /**
     * 回填页面维度值
     * @param refDimNumMapKey
     * @param showLayout
     */
    private void fillBackPageDimMemberVal(Map<String,Pair<String,String>> refDimNumMapKey, ShowLayout showLayout) {
        // Sets each visible page-dimension F7 to the member id saved for its dimension number,
        // then restores the saved view ids. A null layout, as on a first open, leaves the defaults
        // in place.
        if(showLayout != null){
            Map<String,Long> pageDimMembers = showLayout.getPageDimMembers();
            // Copied into a new map before caching, so the cached view ids are a separate map from
            // the layout's.
            Map<String, Long> viewIdMap = new HashMap<>(showLayout.getPageDimMemberViewIds());
            IDataModel dataModel = this.getModel();
            refDimNumMapKey.forEach((key,dimInfo)->{
                dataModel.setValue(key,pageDimMembers.get(dimInfo.p1));
            });
            this.getOrCacheParamMemberViewIds(viewIdMap);
        }
    }

    private boolean checkRefDimChanged(Map<String,Pair<String,String>> newRefDimInfo,Map<String,Pair<String,String>> oldRefDimInfo){
        boolean result = false;
        // A different count of keys means a change. Otherwise each old key is checked for the same
        // dimension number, and names are ignored. Old {userdim1:A} against new {userdim1:B} gives
        // true. A key missing from the new map gives a null pair and also true.
        if(oldRefDimInfo.size() != newRefDimInfo.size()){
            return true;
        }
        for(Map.Entry<String,Pair<String,String>> entry:oldRefDimInfo.entrySet()){
            Pair<String,String> numAndName = newRefDimInfo.get(entry.getKey());
            Pair<String,String> numAndName1 = entry.getValue();
            if((numAndName == null && numAndName1 != null) ||
                    (numAndName != null && numAndName1 == null) ||
                    (numAndName != null && !StringUtils.equals(numAndName.p1,numAndName1.p1))){
                result = true;
                break;
            }
        }
        return result;
    }

    private Map<String,Pair<String,String>> getOrCacheRefDimInfo(Map<String,Pair<String,String>> refDimInfo){
        // A null argument reads: the Base64 form in the page cache is deserialized, or an empty
        // map is returned if nothing is cached. A non-null argument is written to the cache and
        // returned. A read returns a deserialized object, so changes to it must be written back
        // with a non-null call.
        if(refDimInfo == null){
            String cacheStr = this.getPageCache().get("refDimInfo");
            if(cacheStr == null){
                refDimInfo = new HashMap<>(16);
            }else {
                refDimInfo = (Map<String, Pair<String, String>>) SerializationUtils.deSerializeFromBase64(cacheStr);
            }
        }else{
            this.getPageCache().put("refDimInfo",SerializationUtils.serializeToBase64(refDimInfo));
        }
        return refDimInfo;
    }

    /**
     * 获取引用的维度所选变量
     * @param functionObj
     * @return 变量对应的维度
     */
    private Map<Long, Set<Long>> getDimVarInfo(Function functionObj) {
        // Collects the quotes of every step, finds the dimension groups behind the referenced
        // conditions, adds the directly referenced groups, and returns the variable info of the
        // combined groups.
        VarQuoteInfo varQuoteInfo = new VarQuoteInfo();
        varQuoteInfo.setModelId(getModelId());
        functionObj.getStepDataContainer().getStepData().forEach((k, v)->{
            v.selectQuote(varQuoteInfo);
        });
        //根据条件找到维度组合
        Set<Object> refConditionIds = new HashSet<>(varQuoteInfo.getRefConditionIds());
        Set<Long> refDimGroupIds = AnalyseRptTmpUtil.getInstance().getRefDimGroupIds(refConditionIds, 3);

        Set<Long> dimGroupIds = new HashSet<>(refDimGroupIds);

        // Direct group references may be null, and then only the groups found through conditions
        // are used.
        if(varQuoteInfo.getRefDimGroupIds() != null){
            dimGroupIds.addAll(varQuoteInfo.getRefDimGroupIds());
        }
        return AnalyseReportUtil.getInstance().getDimGroupVarInfos(dimGroupIds);
    }

    /**
     * 获取引用的参数维
     * @param functionObj
     * @return
     */
    private Set<String> getRefParamDimNums(Function functionObj) {
        // Same quote collection as getDimVarInfo. The referenced conditions and dimension groups
        // fill one RefDimColInfo, and its parameter dimensions are returned.
        VarQuoteInfo varQuoteInfo = new VarQuoteInfo();
        varQuoteInfo.setModelId(this.getModelId());
        functionObj.getStepDataContainer().getStepData().forEach((k, v) -> {
            v.selectQuote(varQuoteInfo);
        });
        RefDimColInfo refDimColInfo = new RefDimColInfo();
        AnalyseReportUtil.getInstance().selRefDimNumsOnCondition(refDimColInfo,varQuoteInfo.getRefConditionIds());
        AnalyseReportUtil.getInstance().selRefDimNumsOnDimGroup(refDimColInfo,varQuoteInfo.getRefDimGroupIds());
        return refDimColInfo.getRefParamDims();
    }

    /**
     * 更新展示表格
     * @param rowValues
     */
    private void updateEntryData(List<String[]> rowValues) {
        //rk,seq,id,pid,col1... colN,l,s,vi,cprops
        List<List<Object>> allRowVal = new ArrayList<>(rowValues.size());
        // The first array is a header: it gives the column count and is skipped as data. Three
        // arrays give two rows, with rk 0 and 1 and seq 1 and 2. Each row is rk, seq, null id and
        // pid, the cell values, then four empty maps.
        int colCount = rowValues.get(0) == null ? 0 : rowValues.get(0).length;
        // With only the header row, the grid receives zero rows.
        if(rowValues.size() >= 2) {
           for(int index = 1;index < rowValues.size();index++){
               int rowIndex = index - 1;
               List<Object> rowData = new ArrayList<>(16);
               rowData.add(rowIndex);
               //seq
               rowData.add(rowIndex + 1);
               //id,pid
               rowData.add(null);
               rowData.add(null);
               for(String val:rowValues.get(index)){
                   rowData.add(val);
               }
               //l,s,vi
               rowData.add(new HashMap(1));
               rowData.add(new HashMap(1));
               rowData.add(new HashMap(1));
               //cprops
               rowData.add(new HashMap(1));
               allRowVal.add(rowData);
           }
        }
        Map<String,Object> data = new HashMap<>();
        data.put("rowcount",allRowVal.size());
        data.put("rows",allRowVal);
        data.put("pagerows",20);
        data.put("pageindex",1);
        data.put("isSplitPage",false);
        data.put("phide",true);
        data.put("pagecount",0);
        data.put("datacount",allRowVal.size());
        data.put("dataindex",getDataIndex(colCount));
        IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        // The data goes straight to the client grid, not to the data model.
        clientViewProxy.setEntryProperty("showtable","data",data);
    }

    /**
     * 生成表格数据的字段索引
     * @param maxColCount
     * @return
     */
    public Map<String,Integer> getDataIndex(int maxColCount) {
        // Fixed slots are rk at 0, seq at 1, id at 2 and pid at 3. Columns entrycol0 to entrycolN
        // follow, with N equal to the argument, then l, s, vi and cprop in turn. An argument of 3
        // gives entrycol0 to entrycol3 at 4 to 7, l at 8, s at 9, vi at 10 and cprop at 11.
        Map<String, Integer> dataIndex = new HashMap<>(16);
        dataIndex.put("rk", 0);
        dataIndex.put("seq", 1);
        dataIndex.put("id", 2);
        dataIndex.put("pid", 3);
        int i = 4;
        for(int index=0;index <= maxColCount;index++){
            dataIndex.put("entrycol"+index,i);
            i ++;
        }
        dataIndex.put("l",i);
        i ++;
        dataIndex.put("s",i);
        i ++;
        dataIndex.put("vi",i);
        i ++;
        dataIndex.put("cprop",i);
        return dataIndex;
    }

    @Override
    public void loadStepData() {
        // A cached layout restores the header values and one row per FieldLayout. Without one, a
        // row is built for each dimension of the member-filter step. Either way, visibility,
        // page-dimension F7s, the variable entry and the columns follow, and last come the saved
        // page members.
        ShowLayout showLayout = (ShowLayout) this.getStepDataFromCache();
        if(showLayout != null) {
            getModel().setValue("showcount", showLayout.getShowAmount());
            getModel().setValue("showway", showLayout.getShowWay());
            getModel().setValue("fillway", showLayout.getFillWay());
            List<FieldLayout> fieldLayoutList = showLayout.getFieldLayoutList();
            if (notEmpty(fieldLayoutList)) {
                // Rows are created first, then written field by field on the entity, so no
                // property-change handlers run while loading.
                getModel().batchCreateNewEntryRow(fieldSetEntryKey, fieldLayoutList.size());
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(fieldSetEntryKey);
                IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
                int index = 0;
                for (FieldLayout fieldLayout : fieldLayoutList) {
                    DynamicObject row = (DynamicObject) entryEntity.get(index);
                    row.set(field_fieldsource, fieldLayout.getFieldSource());
                    row.set(field_fieldtype, fieldLayout.getFieldType());
                    row.set("pretext", fieldLayout.getPreText());
                    row.set("backtext", fieldLayout.getBackText());
                    row.set(field_location, fieldLayout.getLocation());
                    row.set(field_fieldtitle, fieldLayout.getTitle());
                    String showField = fieldLayout.getShowField();
                    if (notEmpty(showField)) {
                        row.set(field_showfieldval, showField);
                        // The display name is resolved from the field type and stored value. If no
                        // name is found, the show field stays blank while the id is kept.
                        String fieldName = AnalyseRptFuncUtil.getShowFieldName(fieldLayout.getFieldType(), showField, modelCacheHelper);
                        if (fieldName != null) {
                            row.set(field_showfield, fieldName);
                        }
                    }
                    row.set(field_fieldsource, fieldLayout.getFieldSource());
                    //处理函数返回的展示字段不可编辑
                    if (FieldSourceEnum.FUNCTIONBACK.getValue().equals(fieldLayout.getFieldSource())) {
                        this.getView().setEnable(false, index, "fieldtype", field_showfield);
                    }
                    if (FieldTypeEnum.TEXT.getValue().equals(fieldLayout.getFieldType())) {
                        this.getView().setEnable(false, index, field_showfield);
                    }
                    index++;
                }
            }
        }else{
            Function functionObj = this.getFunctionObj();
            MemberFilter memberFilterStepData = (MemberFilter)functionObj.getStepData(FunctionStepEnum.MEMBERFILTER.name());
            if(memberFilterStepData != null){
                List<MemberRange> memberRanges = memberFilterStepData.getMemberRanges();
                DynamicObjectCollection entryRows = getModel().getEntryEntity(fieldSetEntryKey);
                // Clears existing rows so repeated loads do not duplicate them.
                entryRows.clear();
                IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
                int seq = 0;
                for(MemberRange memberRange:memberRanges){
                    Dimension dimension = modelCacheHelper.getDimension(memberRange.getDimNum());
                    // A dimension missing from the model cache stops the load with a business
                    // error naming it.
                    if(dimension == null){
                        throw new KDBizException(ResManager.loadResFormat("获取维度%1失败。","ShowLayoutStepPlugin_1", "epm-eb-formplugin", memberRange.getDimNum()));
                    }
                    DynamicObject row = entryRows.addNew();
                    row.set(field_fieldsource, FieldSourceEnum.FUNCTIONBACK.getValue());
                    // The location follows the order of the member ranges: 0, 1, 2 and so on.
                    row.set(field_location,seq);
                    row.set(field_showfieldval, dimension.getNumber());
                    row.set(field_showfield, dimension.getName());
                    row.set(field_fieldtype, FieldTypeEnum.DIMMENSION.getValue());
                    row.set(field_fieldtitle,dimension.getName());
                    this.getView().setEnable(false, seq, field_fieldtype, field_showfield);
                    seq ++;
                }
            }
        }
        // isInit is true, so saved titles and separator text are kept and no preview is cleared.
        updateFillWayShow(true);
        updateFieldShow(true,true);

        // This must follow updateFieldShow, which caches the dimension mapping that is read here.
        fillBackPageDimMemberVal(this.getOrCacheRefDimInfo(null),showLayout);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        checkDelFieldRow(e);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if(fieldSetEntryKey.equals(e.getEntryProp().getName())){
            //默认定位位置最大值放到末尾
            for(RowDataEntity dataEntity:e.getRowDataEntities()){
                DynamicObject rowObj = dataEntity.getDataEntity();
                // The default location is the row index capped at 9: row 3 gets 3 and row 14 gets
                // 9.
                int location = Math.min(dataEntity.getRowIndex(), maxLocationIndex);
                rowObj.set(field_location,location);
                this.getView().updateView(field_location,dataEntity.getRowIndex());
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if(fieldSetEntryKey.equals(e.getEntryProp().getName())){
           // A removed row may drop dimensions, variables or locations, so the F7s, variables and
           // columns are all recomputed.
           this.updateFieldShow(true);
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
    }

    /**
     * 函数返回行，不允许删除
     * @param e
     */
    private void checkDelFieldRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        // If any selected row comes from the function, the whole deletion is cancelled. The tip is
        // shown once for each such row.
        if(fieldSetEntryKey.equals(entryName)){
            int[] rowIndexs = e.getRowIndexs();
            DynamicObjectCollection entryRows = getModel().getEntryEntity(fieldSetEntryKey);
            for(int index:rowIndexs){
                DynamicObject row = (DynamicObject)entryRows.get(index);
                if(FieldSourceEnum.FUNCTIONBACK.getValue().equals(row.getString(field_fieldsource))){
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("不可删除函数返回行","ShowLayoutStepPlugin_2", "epm-eb-formplugin"));
                }
            }
        }
    }

    @Override
    protected String getStepKey() {
        // Identifies this plugin's data as the SHOWSETTING step.
        return FunctionStepEnum.SHOWSETTING.name();
    }

    @Override
    public FunctionStepData selectStepData() {
        // Builds a fresh ShowLayout from the form. Layout rows are copied in entry order, page
        // members are stored as member ids keyed by dimension number with empty ones left out,
        // view ids are copied from the page cache, and variable values come from saveVarValInfo.
        ShowLayout showLayout = new ShowLayout();
        showLayout.setShowAmount((Integer) getValue("showcount",null));
        showLayout.setShowWay((String) getValue("showway",null));
        showLayout.setFillWay((String) getValue("fillway",null));
        showLayout.setFillWayText((String)getValue("fillwaytext",null));
        //处理实体行
        DynamicObjectCollection fieldLayouts = this.getModel().getDataEntity(true).getDynamicObjectCollection(fieldSetEntryKey);
        for(DynamicObject row:fieldLayouts){
            FieldLayout fieldLayout = new FieldLayout();
            //处理隐藏字段
            fieldLayout.setFieldSource(row.getString(field_fieldsource));
            fieldLayout.setFieldType(row.getString(field_fieldtype));
            fieldLayout.setPreText(row.getString("pretext"));
            fieldLayout.setShowField(row.getString("showfieldval"));
            fieldLayout.setBackText(row.getString("backtext"));
            fieldLayout.setLocation(row.getInt(field_location));
            fieldLayout.setTitle(row.getString(field_fieldtitle));
            showLayout.getFieldLayoutList().add(fieldLayout);
        }

        Map<String,Pair<String,String>> refDimInfo = this.getOrCacheRefDimInfo(null);
        Map<String,Long> pageDimMembers = showLayout.getPageDimMembers();
        Map<String,Long> pageDimMemberViewIds = showLayout.getPageDimMemberViewIds();
        pageDimMembers.clear();
        pageDimMemberViewIds.clear();
        refDimInfo.forEach((key,dimInfo)->{
            // Reads the member id here, while the preview in updateDataShow reads the member
            // number.
            Long memberId =  (Long)this.getValue(key,"id");
            if(notEmpty(memberId)){
                pageDimMembers.put(dimInfo.p1,memberId);
            }
        });
        pageDimMemberViewIds.putAll(this.getOrCacheParamMemberViewIds(null));
        saveVarValInfo(showLayout);
        return showLayout;
    }

    /**
     * 保存变量信息
     * @param showLayout
     */
    private void saveVarValInfo(ShowLayout showLayout) {
        if(showLayout == null){
            return;
        }
        // Flattens the selected values of all groups. Entries with a zero value id are not stored,
        // and a later entry for the same variable id replaces an earlier one.
        Map<String,List<MemberVarValObj>> selValInfo = selValInfo();
        Map<Long,Long> memberVarValMap = showLayout.getMemberVarValMap();
        Map<Long,Long> memberVarValViewIdMap = showLayout.getMemberVarValViewIdMap();
        // Cleared first, so variables that are no longer used do not stay in the layout.
        memberVarValMap.clear();
        memberVarValViewIdMap.clear();
        selValInfo.values().forEach(varInfoList->{
            varInfoList.forEach(varValInfo->{
                if(varValInfo.getVarValId() != 0L){
                    memberVarValMap.put(varValInfo.getVarId(),varValInfo.getVarValId());
                    memberVarValViewIdMap.put(varValInfo.getVarId(),varValInfo.getViewId());
                }
            });
        });
    }

    @Override
    public Map<Long, Set<Long>> getDimVarInfo() {
        // The public form works with the function currently being edited.
        return this.getDimVarInfo(this.getFunctionObj());
    }

    @Override
    public Long getBizModelId() {
        return super.getBizModelId();
    }


    //获取存缓存中的参数成员视图id
    public Map<String,Long> getOrCacheParamMemberViewIds(Map<String,Long> dimViewIdMap) {
        // Stored in the page cache under "ParamMemberViewIds", with a HashMap as the default type.
        // A null argument reads and a map writes, and the other arguments go to the inherited
        // helper.
        return (Map<String, Long>) getOrCacheObjWithDef(dimViewIdMap,null,"ParamMemberViewIds",false,HashMap.class,false);
    }

    public Set<String> getMemberF7KeySet() {
        // Returns the shared static set itself.
        return baseDataKeys;
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Every page-dimension F7 result goes through the inherited member F7 callback handling.
        dealMemberF7CloseCallback(afterF7SelectEvent);
    }
}
