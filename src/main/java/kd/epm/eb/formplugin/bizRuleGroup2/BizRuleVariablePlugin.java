/*
 * Drives a form whose entry grid pairs a dimension, a variable on that dimension and the member
 * values assigned to it, with the display names kept in "variable" and the id/name/number list
 * kept as JSON in "variablejson". The dimension and variable pickers are narrowed by the "model"
 * and "type" custom parameters, and type "1" restricts both to the BudgetPeriod dimension and to
 * grouptype "2" variables. Picking a variable and then its members fills rows through
 * closedCallBack, and any change to the names sets the page-cache flag "datachange". Saving
 * validates the rows, checks rule scope overlap only when that flag is set, then records member
 * references and refreshes rule caches. In view status, the confirm button instead returns the
 * chosen member numbers to the parent view.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Acts both as the form plugin and as the before-F7 listener of its own basedata fields; most
 * methods re-read the "model" custom parameter rather than keeping it in a field.
 */
public class BizRuleVariablePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    public static final String BD_DIMENSION = "dimension";

    public static final String BD_VARIABLE = "variablenumber";

    public static final String VARIABLE = "variable";

    public static final String DELETE_ENTITY = "btn_del";

    public static final String BTN_ADD = "btn_add";

    private static final String ENTRYENTITY="entryentity";

    public static final String BTN_CONFIRM = "btn_confirm";

    /**
     * Both basedata fields get this plugin as their before-F7 listener, so beforeF7Select can
     * dispatch on the field key.
     */
    private static final String[] controls = {BD_DIMENSION, BD_VARIABLE};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String control : controls) {
            BasedataEdit edit = this.getControl(control);
            edit.addBeforeF7SelectListener(this);
        }
        // Clicks on the variable field and on the three buttons all arrive in click, which
        // branches on the control key.
        this.addClickListeners(VARIABLE, DELETE_ENTITY, BTN_ADD, BTN_ADD,BTN_CONFIRM);
    }

    //新增事件
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model and type values come from the custom parameters of the opening view; the
        // stored "type" later decides between the BizRule ("1") and the Examine branches.
        Long model = (Long) PluginUtils.getCustomParams(this.getView(), "model");
        if (model != null) {
            this.getModel().setValue("model", model);
        }
        String type = (String) PluginUtils.getCustomParams(this.getView(), "type");
        if (StringUtils.isNotEmpty(type)) {
            this.getModel().setValue("type", type);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // In view status, the editing panel and OK button are hidden and only the confirm button
        // is shown, which hands the selected member numbers back to the parent instead of saving.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.VIEW.equals(status)){
            this.getView().setVisible(false,"flexpanelap4","btn_ok");
            this.getView().setVisible(true,"btn_confirm");
        }else{
            this.getView().setVisible(true,"flexpanelap4","btn_ok");
            this.getView().setVisible(false,"btn_confirm");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Object obj = e.getSource();
        if (obj instanceof BasedataEdit) {
            String key = ((BasedataEdit) obj).getKey();
            if (BD_DIMENSION.equals(key)) {
                dimensionSelect(e);
            } else if (BD_VARIABLE.equals(key)) {
                variableSelect(e);
            }
        }
    }


    /**
     * 维度过滤
     */
    private void dimensionSelect(BeforeF7SelectEvent e) {
        // Without a "model" parameter, no filter is added and the picker is left as the platform
        // opens it.
        Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "model");
        if (modelId != null) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            QFilter qFilter = new QFilter("model.id", "=", modelId);

            Set<Long> dimensionIds = new HashSet<>(16);
            String selects = "id, dimension.id,dimension.number";
            // Reads every dimension-variable record of the model; the dimension ids collected from
            // it become an "in" filter on the dimension list.
            DynamicObjectCollection variableDimension = QueryServiceHelper.query("eb_dimensionvariable", selects, new QFilter[]{qFilter});
            if (variableDimension != null) {
                for (DynamicObject variable : variableDimension) {
                    // Example: with type "1", only a record whose dimension number equals the
                    // BudgetPeriod number adds its id; with any other type, every record's
                    // dimension id is added.
                    if("1".equals(this.getModel().getValue("type"))) {
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(variable.getString("dimension.number"))) {
                            dimensionIds.add(variable.getLong("dimension.id"));
                        }
                    }else {
                        dimensionIds.add(variable.getLong("dimension.id"));
                    }
                }
            }
            filters.add(new QFilter("id", "in", dimensionIds));
            e.setFormShowParameter(showParameter);
        }
    }

    /**
     * 变量过滤
     */
    private void variableSelect(BeforeF7SelectEvent e) {
        Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "model");
        if (modelId != null) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
            QFilter qFilter = new QFilter("model.id", "=", modelId);

            EntryGrid entryGrid = this.getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            // The first selected grid row is taken as the row being edited, so its dimension
            // decides which variables are offered.
            DynamicObject dimension = (DynamicObject) this.getModel().getValue( BD_DIMENSION,rows[0]);
            if (dimension == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "BgTaskPackagePlugin_2", "epm-eb-formplugin"));
                e.setCancel(Boolean.TRUE);
                return;
            }
            // Each and() call narrows qFilter itself, so the model, dimension and grouptype
            // conditions all end up in the one filter that is added to the list.
            qFilter.and(new QFilter("dimension.id", "=", dimension.getLong("id")));
            // Type "1" limits the list to dynamic pivot variables (grouptype "2").
            if("1".equals(this.getModel().getValue("type"))) {
                qFilter.and(new QFilter("grouptype", "=", "2"));//动态枢纽类型
            }
            Set<Long> variableIds = new HashSet<>(16);
            int maxSize = entryGrid.getEntryData().getEndIndex();
            for (int i = 0; i < maxSize; i++) {
                if (i != rows[0]) {
                    DynamicObject variable = (DynamicObject) this.getModel().getValue( BD_VARIABLE,i);
                    if (variable != null) {
                        variableIds.add(variable.getLong("id"));
                    }
                }
            }
            // Combined with the earlier conditions: for type "1" this leaves only grouptype "2"
            // variables numbered "@BaseY"; for other types it leaves every non-grouptype-"2"
            // variable plus any "@BaseY".
            qFilter.and(new QFilter("grouptype", "!=", "2").or("number", "=", "@BaseY"));//动态枢纽、年变量
            filters.add(qFilter);
            // The "variableSelect" action id sends the multi-selection to closedCallBack, which
            // spreads it across consecutive rows.
            showParameter.setCloseCallBack(new CloseCallBack(this, "variableSelect"));
            //多选
            showParameter.setMultiSelect(true);
            e.setFormShowParameter(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        EntryGrid entryGrid = this.getControl("entryentity");
        // Both callback branches work from the first selected row and its dimension id; the row
        // must already have a dimension, because its id is read before the action id is checked.
        int row = entryGrid.getSelectRows()[0];
        long dimId = ((DynamicObject) this.getModel().getValue(BD_DIMENSION,row)).getLong("id");
        int maxRow = this.getModel().getEntryRowCount(ENTRYENTITY);
        //变量选择值，只选择一个值
        if ("selectMember".equals(key)) {
            // The member picker is opened with ListSelectedRow as the return type in
            // showMemberSelect, which is why the returned data is cast to a row collection here.
            ListSelectedRowCollection memberInfo = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (memberInfo == null) { //点取消的时候
                return;
            }
            List<Map<String, Object>> memberInfos = new ArrayList<>(memberInfo.size());
            for (ListSelectedRow memberDetails : memberInfo) {
                DynamicObject dim = (DynamicObject) this.getModel().getValue(BD_DIMENSION,row);
                // If the row's dimension no longer matches the one read at entry, collection
                // stops, and what was gathered so far is still written.
                if (dim==null || dim.getLong("id") != dimId){
                    break;
                }
                Map<String, Object> memberInfoMap = new HashMap<>(16);
                memberInfoMap.put("id", memberDetails.getPrimaryKeyValue());
                memberInfoMap.put("name", memberDetails.getName());
                memberInfoMap.put("number", memberDetails.getNumber());
                memberInfos.add(memberInfoMap);
            }
            if (!memberInfos.isEmpty()) {
                // 父界面取集合中的name
                String name = memberInfos.stream().map(x -> x.get("name").toString()).collect(Collectors.joining(","));
                this.getModel().setValue(VARIABLE, name, row);
                // 存储到对应的父界面-隐藏字段
                String memberJson=SerializationUtils.toJsonString(memberInfos);
                this.getModel().setValue("variablejson",memberJson,row++);
            }
            return;
        }else if("variableSelect".equals(key)) {
            ListSelectedRowCollection varInfo = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (varInfo == null) {
                return;
            }

            Object firstVar = null;
            // The member names and JSON of the selected row are captured before the loop, because
            // setting a dimension in the loop can clear them through propertyChanged.
            Object memberName = this.getModel().getValue(VARIABLE,row);
            Object memberJson = this.getModel().getValue("variablejson",row);
            int index=row;
            // Each picked variable goes into its own row, starting at the selected row. Past the
            // last existing row a new row is appended, and an existing row bound to another
            // dimension stops the loop. Example: with 2 rows, row 1 selected and 3 variables
            // picked, rows 1, 2 and 3 get them, and row 3 is newly created.
            for (ListSelectedRow detail : varInfo) {
                if (index>=maxRow){
                    this.getModel().createNewEntryRow(ENTRYENTITY);
                }else{
                    DynamicObject dim = (DynamicObject) this.getModel().getValue(BD_DIMENSION,index);
                    if (dim!=null && dim.getLong("id") != dimId){
                        break;
                    }
                }
                // The dimension is written before the variable because propertyChanged on the
                // dimension clears that row's variable.
                this.getModel().setValue(BD_DIMENSION,dimId,index);
                if (firstVar==null){
                    firstVar = detail.getPrimaryKeyValue();
                }
                this.getModel().setValue(BD_VARIABLE, detail.getPrimaryKeyValue(), index++);
            }
            // Writes the first picked variable and the captured names and JSON back to the
            // selected row, so that row keeps its earlier member values after the loop.
            this.getModel().setValue(BD_VARIABLE, firstVar, row);
            this.getModel().setValue(VARIABLE,memberName, row);
            this.getModel().setValue("variablejson",memberJson, row);
            return;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            // Permission is checked against the clicked control's key before any branch runs.
            this.checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
        String key = ((Control) evt.getSource()).getKey();
        if (VARIABLE.equals(key)) {
            // Without a row index, getValue reads the entry's current row, and showMemberSelect
            // works on that same current row.
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(BD_DIMENSION);
            if (dimension == null) {//若未选维度 不允许左键打开
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "BgTaskPackagePlugin_2", "epm-eb-formplugin"));
                return;
            }
            showMemberSelect(dimension);
        } else if (DELETE_ENTITY.equals(key)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] rowNums = entryGrid.getSelectRows();
            if (rowNums == null || rowNums.length == 0) {
                throw new KDBizException(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6", "epm-eb-formplugin"));
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

            // Only rows already saved (non-zero id) that carry a variable are checked for
            // references; the set of variable ids grows across rows, so each check also includes
            // the ids of earlier selected rows.
            Long dimId=0L;
            Set<Long> varIds=new HashSet<>();
            for (int row : rowNums)
            {
                DynamicObject dynamicObject=entryEntity.get(row);
                Long varId=dynamicObject.getLong("variablenumber.id");
                if(varId!=null && varId!=0L && dynamicObject.getLong("id")!=0L) {
                    varIds.add(varId);

                    String type = (String) this.getModel().getValue("type");
                    String msg="";
                    dimId=dynamicObject.getLong("dimension.id");

                    // Type "1" checks references from business rules, while other types check
                    // references from the Examine resource. In both cases a confirm is shown only
                    // when the quote message names that resource.
                    if("1".equals(type)){

                        QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(getModelId(),
                                dimId,
                                varIds, MemberQuoteResourceEnum.BizRule));
                        msg = ResManager.loadKDString("删除后，业务规则的变量将不再赋值，是否继续删除？", "BizRuleVariablePlugin_0", "epm-eb-formplugin");
                        if(quote.isHasQuote() && quote.getMsg().contains(MemberQuoteResourceEnum.BizRule.getName())) {
                            this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
                                    new ConfirmCallBackListener("del_entity", this));
                            // Returning after the confirm leaves the deletion to confirmCallBack
                            // under the "del_entity" id, and the rows still to be checked are
                            // skipped.
                            return;
                        }
                    }else {

                        QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(getModelId(),
                                dimId,
                                varIds, MemberQuoteResourceEnum.Examine));
                        msg = ResManager.loadKDString("删除后，勾稽关系的变量将不再赋值，是否继续删除？", "BizRuleVariablePlugin_1", "epm-eb-formplugin");
                        if(quote.isHasQuote() && quote.getMsg().contains(MemberQuoteResourceEnum.Examine.getName())) {
                            this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
                                    new ConfirmCallBackListener("del_entity", this));
                            return;
                        }
                    }
                }
            }
            // Reached when no selected row is referenced, so the rows are deleted without asking.
            this.deleteRow();

        } else if (BTN_ADD.equals(key)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "model");
            int[] rowNums = entryGrid.getSelectRows();
            if (rowNums == null || rowNums.length == 0) {
                throw new KDBizException(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6", "epm-eb-formplugin"));
            }

            int[] rows = entryGrid.getSelectRows();
            // Each selected row is reset to the BudgetPeriod dimension and its "@BaseY" period
            // variable.
            for (int row : rows) {
              //默认年维度，@BaseY
                QFilter qFilter = new QFilter("model.id", "=", modelId).and("dimension.number","=", SysDimensionEnum.BudgetPeriod.getNumber());
                String selects = "id, dimension.id,dimension.number";
                DynamicObject variableDimension = QueryServiceHelper.queryOne("eb_dimensionvariable", selects, new QFilter[]{qFilter});
                if (variableDimension==null){
                    // If the model has no BudgetPeriod dimension variable, the method returns, so
                    // the remaining selected rows are left unchanged as well.
                    return;
                }
                // Setting the dimension fires propertyChanged, which clears the variable and
                // values of this row. The variable is set after that on purpose.
                this.getModel().setValue(BD_DIMENSION,variableDimension.getString("dimension.id"), row);

                QFilter qFilter1 = new QFilter("model", "=", modelId).and("number","=", "@BaseY").and("dimension","=",variableDimension.getLong("dimension.id"));
                DynamicObject periodVariable = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter[]{qFilter1});
                if (periodVariable!=null) {
                    this.getModel().setValue(BD_VARIABLE, periodVariable.getLong("id"), row);
                    // Names and JSON are cleared after the variable is set, so the row starts with
                    // no member values for "@BaseY".
                    this.getModel().setValue(VARIABLE, null, row);
                    this.getModel().setValue("variablejson", null, row);
                }
            }
        }else if(BTN_CONFIRM.equals(key)){
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] rowNums = entryGrid.getSelectRows();
            if (rowNums == null || rowNums.length == 0) {
                throw new KDBizException(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6", "epm-eb-formplugin"));
            }
            Set<String> variableSet=new HashSet<>(rowNums.length);
            // Member numbers from every selected row's JSON are merged into one set, so a number
            // picked in two rows is returned once. Each selected row must carry JSON, since it is
            // read without a null check.
            for(int row:rowNums) {
                Object variablejson = this.getModel().getValue("variablejson",row);
                variableSet.addAll(JsonUtils.readValue(variablejson.toString(), new TypeReference<List<Map<String, Object>>>() {
                }).stream().map(x -> x.get("number").toString()).collect(Collectors.toSet()));
            }
            this.getView().returnDataToParent(variableSet);
            // The parent receives the set through returnDataToParent before the view closes.
            this.getView().close();
        }
    }

    /**
     * 变量选择弹框 单选
     */
    private void showMemberSelect(DynamicObject dimension) {
        Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "model");
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectMember");
        // Opens a single-select member picker on the dimension matched by number in the model,
        // returning ListSelectedRow objects to the "selectMember" callback.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId,dimension.getString("number")), ListSelectedRow.class.getName());
        DynamicObject dynamicObject= (DynamicObject) this.getModel().getValue(BD_VARIABLE);
        // A member cannot be picked until the row has a variable, because the variable's grouptype
        // decides the picker's limits.
        if(dynamicObject==null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择变量编码。", "BizRuleVariablePlugin_4", "epm-eb-formplugin"));
            return;
        }
        String grouptype = dynamicObject.getString("grouptype");
        List<QFilter> filters = new ArrayList<>(16);
        // For grouptype "2", the root cannot be chosen and members are limited to level 2 or above
        // in the tree.
        if("2".equals(grouptype)){
            f7Param.setCanSelectRoot(false);
            filters.add(new QFilter("level","<=",2));//层次是2层
        }
        //预算期间维度不可选根节点
        if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getString("number"))) {
            f7Param.setCanSelectBudgetPeriodRoot(false);
        }

        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        //获取已经存在的json字符串
        String variablejson = (String) this.getModel().getValue("variablejson",rowIndex);
        Set<Long> ids = new HashSet<>(16);
        if( StringUtils.isNotEmpty(variablejson)) {
            JsonUtils.readValue(variablejson, new TypeReference<List<Map<String, Object>>>() {
            }).stream().forEach(map -> {
                ids.add(Long.parseLong(map.get("id").toString()));
            });
        }
        if(!ids.isEmpty()){
            f7Param.setSelectIds(ids);
        }
        f7Param.addCustomCommFilter(filters);
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the dimension and display-name fields are handled; other fields pass through to the
        // base plugin.
        String propName = e.getProperty().getName();
        // A dimension change clears the variable, display names and JSON on the changed row, so
        // values from another dimension cannot stay behind.
        if (BD_DIMENSION.equals(propName)) {
            //维度变化，清空变量、value值、value的json串
            for (ChangeData changeData : e.getChangeSet()) {
                int row = changeData.getRowIndex();
                this.getModel().setValue(BD_VARIABLE, null, row);
                this.getModel().setValue(VARIABLE, null, row);
                this.getModel().setValue("variablejson", null, row);
            }
        }else if(VARIABLE.equals(propName)){
            // The "datachange" flag marks that member values were edited; beforeDoOperation uses
            // it to run the overlap check, and afterDoOperation uses it to refresh the rule graph.
            this.getPageCache().put("datachange", "true");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult result = e.getOperationResult();
        if (result == null) {
            return;
        }
        // Nothing happens after a failed operation, an operation other than save, or a save with
        // no successful primary keys.
        if (result.isSuccess() && "save".equals(e.getOperateKey())) {
            List<Object> successPkIds = result.getSuccessPkIds();
            if (CollectionUtils.isEmpty(successPkIds)) {
                return;
            }
            //刷新业务规则的缓存
            RuleService.getInstance().deleteRuleFromCacheByModel(getModelId());
            // The first saved primary key is recorded as the source of every member reference
            // built below.
            Long sourceId = (Long) successPkIds.get(0);

            /** 维度成员引用*/
            DynamicObjectCollection varInfos=this.getModel().getEntryEntity(ENTRYENTITY);
            List<MemberQuoteDao> quotes=new ArrayList<>(varInfos.size());
            // Each row with a variable yields one reference of type VARIABLE under the BizRuleList
            // resource, and rows without a variable are skipped.
            varInfos.forEach(info->{
                Long varId = info.getLong("variablenumber.id");
                String number = info.getString("variablenumber.number");
                long dimensionId=info.getLong("dimension.id");
                if(IDUtils.isNotNull(varId)) {
                    MemberQuoteDao quote = new MemberQuoteDao(getModelId(), Long.valueOf(0), Long.valueOf(dimensionId), varId, MemberQuoteResourceEnum.BizRuleList, sourceId);
                    quote.setMemberType(MemberTypeEnum.VARIABLE);
                    quotes.add(quote);
                }
            });

            if(quotes.size()>0) {
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                        "save", new Object[]{quotes});
            }
            //变量信息发生变化，刷一下关系图
            String dataChange = (String)getPageCache().get("datachange");
            if(dataChange!=null && dataChange.equals("true")) {
                // The graph update runs on the long-time thread pool, so the save returns without
                // waiting for it.
                EpmThreadPools.EXEC_LONGTIME_POOL.execute(() -> {
                    RuleGraphService.getInstance().updateGraphByModel(getModelId());
                });

            }
            // The flag is removed so that a later save on the same page does not rerun the overlap
            // check or the graph update.
            this.getPageCache().remove("datachange");
           this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "BizRuleVariablePlugin_5", "epm-eb-formplugin"));
           // The parent is notified and sent the form action before this view closes.
           this.getView().sendFormAction(this.getView().getParentView());
           this.getView().close();//本页面销毁
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // Any row missing display names or JSON blocks the save; checkEntityIsNull can also
            // throw its own message when the table is empty.
            if(checkEntityIsNull()){
                throw new KDBizException(ResManager.loadKDString("请选择变量值。", "BizRuleVariablePlugin_2", "epm-eb-formplugin"));
            }
            //变量信息是否出现互斥
            String dataChange = (String)getPageCache().get("datachange");
            if(dataChange!=null && dataChange.equals("true")) {
                checkScopeOfApplicationOverlap();
            }
        }
    }

    /**
     * 检查本次修改后是否有范围存在互斥
     */
    private void checkScopeOfApplicationOverlap() {
        // 1 获取绑定的业务模型，多选的业务模型
        List<Long> bizmodelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(getModelId());
        if (CollectionUtils.isEmpty(bizmodelIds))
            return;
        // 2 继续获取当前更新的变量，
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (entryentity == null)
            return;
        // Collects member numbers by dimension number and by a "number!name" variable key.
        // Example: a variable with number V1 and name Year gives the key "V1!Year", filled with
        // the numbers found in its row's JSON.
        Map<String ,Map<String ,Set<String >>> varValues = new HashMap<>(16);

        for (DynamicObject dynamicObject : entryentity) {
            String json = dynamicObject.getString("variablejson");
            if(json==null || json.isEmpty())
                continue;
            // number!name
            String varNumberName = dynamicObject.getString("variablenumber.number") + "!" + dynamicObject.getString("variablenumber.name");
            List<Map<String,Object>> valueMap = (List<Map<String,Object>>)SerializationUtils.fromJsonString(json,List.class);

            for (Map<String, Object> map : valueMap) {
                ReportVarUtil.putValue2MapByRule(varValues,dynamicObject.getString("dimension.number"),varNumberName,map.get("number").toString());
            }
        }

        if(varValues.isEmpty()) return;
        // For each business model, rules whose ruletype is not "1" are listed with the collected
        // values, and the filter is narrowed to that model's control range when its id is
        // positive.
        for (Long bizmodelId : bizmodelIds) {
            QFilter qFilter =new QFilter("ruletype","!=", "1");
            if(bizmodelId!=null && bizmodelId>0)
                qFilter.and("bizctrlrange","=", bizmodelId);
            List<RuleDto> allRules = RuleService.getInstance().listRule(qFilter, true, varValues);
            //检查已启用的业务规则
            List<RuleDto> enableRules = allRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
            RuleUtils.checkScopeOfApplicationOverlap(enableRules,null);
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId=evt.getCallBackId();
        switch (callBackId) {
            case "del_entity":
                // Only a Yes answer deletes, and it acts on the rows selected at that moment.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.deleteRow();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Deletes every selected row at once, and throws when none is selected.
     */
    private void deleteRow() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rowNums = entryGrid.getSelectRows();
        if (rowNums == null || rowNums.length == 0){
            throw new KDBizException(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6", "epm-eb-formplugin"));
        }else {
            this.getModel().deleteEntryRows(ENTRYENTITY, rowNums);
        }
    }
    @Override
    public Long getModelId() {
        // A missing "model" parameter yields 0, which then flows into the filters, quote checks
        // and cache calls that use getModelId.
        Long model = (Long) PluginUtils.getCustomParams(this.getView(), "model");
        if (model != null) {
            return model;
        }
        return 0L;
    }

    /**
     * 检查表单中是否存在空行
     *
     * @return true如果存在空行，false否则
     */
    private boolean checkEntityIsNull() {
        // 获取模型中条目行的总数
        int maxRow = this.getModel().getEntryRowCount(ENTRYENTITY);
        // An empty table is allowed only when the model's BudgetPeriod "@BaseY" variable is not
        // referenced by business rules; otherwise this throws instead of returning true.
        if(maxRow==0){
            QFilter qFilter = new QFilter("model.id", "=", getModelId()).and("dimension.number","=", SysDimensionEnum.BudgetPeriod.getNumber());
            String selects = "id, dimension.id,dimension.number";
            DynamicObject variableDimension = BusinessDataServiceHelper.loadSingle("eb_dimensionvariable", selects, new QFilter[]{qFilter});
            if (variableDimension!=null){
                QFilter qFilter1 = new QFilter("model", "=", getModelId()).and("number","=", "@BaseY").and("dimension","=",variableDimension.getLong("dimension.id"));
                DynamicObject periodVariable = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter[]{qFilter1});
                if(periodVariable!=null){
                    Set<Long> ids = new HashSet<>(16);
                    ids.add(periodVariable.getLong("id"));
                    QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(QuoteBuilder.build(getModelId(),
                            variableDimension.getLong("dimension.id"), ids, MemberQuoteResourceEnum.BizRule));
                    String msg = ResManager.loadKDString("业务规则已使用BudgetPeriod年变量。请在变量赋值界面至少保存一条赋值记录。", "BizRuleVariablePlugin_3", "epm-eb-formplugin");
                    if (quote.isHasQuote() && quote.getMsg().contains(MemberQuoteResourceEnum.BizRule.getName())) {
                        throw new KDBizException(msg);
                    }
                }
            }
        }
        // Returns true at the first row whose display names or JSON are empty. An empty table that
        // passes the reference check returns false, so the save goes ahead.
        for (int i = 0; i < maxRow; i++) {
            if (StringUtils.isEmpty((String) this.getModel().getValue(VARIABLE, i)) || StringUtils.isEmpty((String) this.getModel().getValue("variablejson", i))) return true;
        }
        return false;
    }
}
