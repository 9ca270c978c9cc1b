/*
 * Lets a user issue one or more report schemes for a chosen year, version and data type, and shows
 * an existing assignment read-only in view status. On creation the form fills the scheme entry
 * from JSON custom parameters, or from one stored eb_schemeassign record in view status. It then
 * pre-fills the header from the latest matching assignment and builds the variable entry from
 * saved, template and examine variables. On confirm, beforeItemClick first rejects missing input.
 * assign then runs conflict, range and variable checks, saves or updates assignment records,
 * writes variable rows and quote relations, generates report process records, copies template
 * sorting and rebinds rules on a pool thread. Variable rows are edited through F7 pickers whose
 * close callbacks write the chosen variable or member back into the selected grid row.
 */
package kd.epm.eb.formplugin.reportscheme;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.reportscheme.entity.TebSchemeAssign;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.helper.SchemeRecordDeleteEntityHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessConfig;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * 组织编制方案下发界面
 *
 */
public class ReportSchemeAssignPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Scheme entry: one row per selected scheme, holding the scheme, its business range and its
     * apply scope; assign and createSchemeViewMap read it back by scheme id.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String SCHEME_TEXT = "schemetext";
    private static final String YEAR = "year";
    private static final String VERSION = "version";
    private static final String DATATYPE = "datatype";
    private static final String SCHEME = "scheme";
    private static final String BIZRANGE = "bizrange";
    private static final String BTN_OK = "btn_confirm";
    private static final String MODEL = "model";
    private static final String APPLYSCOPE = "applyscope";
    /**
     * Variable entry: each row holds a dimension, a variable number, the chosen member's display
     * name and that member's JSON.
     */
    private static final String ENTRY_VAR = "entryentity3";

    /**
     * Used both as the variable entry's display-value field and as a click control key registered
     * in registerListener, so click() and setValue share it.
     */
    public static final String VARIABLE_VALUE= "variable";
    private static final String ADD_VAR = "btn_add";
    private static final String DEL_VAR = "btn_del";

    public static final String BD_DIMENSION = "dimension";
    public static final String BD_VARIABLE = "variablenumber";

    /**
     * Holds the JSON written in closedCallBack with keys id, name, number and viewId;
     * getCurrentVarValues reads "number" and fillSchemeVarQuote reads "id" from it.
     */
    public static final String VARIABLE_JSON = "variablejson";

    /**
     * Process and assignment services are singletons held statically and shared by every instance
     * of the plugin.
     */
    private static final ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();
    private static final ReportSchemeAssignService reportSchemeAssignService = ReportSchemeAssignService.getInstance();
    private static final Log log = LogFactory.getLog(ReportSchemeAssignPlugin.class);

    /**
     * Runs when the form's data is created and stops with an error notification at the first
     * missing parameter. In that case the entries stay empty. In non-view status the three JSON
     * lists are index-aligned, so element i of schemeIds, bizRanges and applyScopes describes the
     * same scheme row. In view status one stored assignment supplies single-element lists, and its
     * id goes into assignIds. The last three calls then fill the scheme entry, the header
     * dimensions and the variable entry in that order.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String model = (String) formShowParameter.getCustomParam(MODEL);
        if(StringUtils.isEmpty(model)) {
            this.getView().showErrorNotification(ResManager.loadKDString("体系为空。", "ReportSchemeAssignPlugin_0", "epm-eb-formplugin"));
            return;
        }
        this.getModel().setValue(MODEL, model);
        List<String> schemeIds;
        List<String> bizRanges;
        List<String> applyScopes;
        List<Long> assignIds = new ArrayList<>(16);
        // Any status other than VIEW is treated as an issue action: the confirm button and its
        // panel are shown and input comes from custom parameters.
        if(!OperationStatus.VIEW.equals(formShowParameter.getStatus())) {
            this.getView().setVisible(true, BTN_OK, "flexpanelap5");
            String schemeIdStr = (String) formShowParameter.getCustomParam("schemeIds");
            if(StringUtils.isEmpty(schemeIdStr)) {
                this.getView().showErrorNotification(ResManager.loadKDString("组织编制方案为空。", "ReportSchemeAssignPlugin_1", "epm-eb-formplugin"));
                return;
            }
            // Parsed as a raw List; the elements are passed straight to setValue as base data ids
            // in setEntryValue.
            schemeIds = SerializationUtils.fromJsonString(schemeIdStr, List.class);
            String bizRangeStr = (String) formShowParameter.getCustomParam("bizRanges");
            if(StringUtils.isEmpty(bizRangeStr)) {
                this.getView().showErrorNotification(ResManager.loadKDString("业务模型为空。", "ReportSchemeAssignPlugin_2", "epm-eb-formplugin"));
                return;
            }
            bizRanges = SerializationUtils.fromJsonString(bizRangeStr, List.class);
            String applyScopeStr = (String) formShowParameter.getCustomParam("applyScopes");
            if(StringUtils.isEmpty(applyScopeStr)) {
                this.getView().showErrorNotification(ResManager.loadKDString("编制应用范围为空。", "ReportSchemeAssignPlugin_14", "epm-eb-formplugin"));
                return;
            }
            applyScopes = SerializationUtils.fromJsonString(applyScopeStr, List.class);
            String showText = (String)formShowParameter.getCustomParam("showText");
            this.getModel().setValue(SCHEME_TEXT, showText);
        }
        else {
            // View status hides the confirm button, so assign cannot be triggered from a stored
            // record.
            this.getView().setVisible(false, BTN_OK, "flexpanelap5");
            Long id = (Long)formShowParameter.getCustomParam("id");
            // A missing id and an id of 0 are both treated as "record does not exist".
            if(id == null || id == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前数据不存在。", "ReportSchemeAssignPlugin_36", "epm-eb-formplugin"));
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eb_schemeassign");
            if(dynamicObject == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前数据不存在。", "ReportSchemeAssignPlugin_36", "epm-eb-formplugin"));
                return;
            }
            applyScopes = new ArrayList<>(16);
            applyScopes.add(dynamicObject.getString("applyscope"));
            schemeIds = new ArrayList<>(16);
            schemeIds.add(dynamicObject.getString("scheme.id"));
            bizRanges = new ArrayList<>(16);
            bizRanges.add(dynamicObject.getString("bizrange.id"));
            this.getModel().setValue(SCHEME_TEXT, dynamicObject.getString("name"));
            this.getModel().setValue("description", dynamicObject.getString("description"));
            // assignIds is non-empty only in view status; fillSchemeAssignDimInfo and
            // loadVariableEntry then query by assignment id instead of by scheme id.
            assignIds.add(dynamicObject.getLong("id"));
        }
        setEntryValue(schemeIds, bizRanges, applyScopes);
        fillSchemeAssignDimInfo(schemeIds, assignIds);
        loadVariableEntry(schemeIds, assignIds);
    }

    /**
     * Routes events to this class. F7 opening on year, version, data type, dimension and variable
     * number goes to beforeF7Select. Clicks on the add, delete and variable-value controls go to
     * click(). Toolbar items go to beforeItemClick and itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(ADD_VAR, DEL_VAR);
        BasedataEdit year = (BasedataEdit) this.getControl(YEAR);
        year.addBeforeF7SelectListener(this);
        BasedataEdit version = (BasedataEdit) this.getControl(VERSION);
        version.addBeforeF7SelectListener(this);
        BasedataEdit datatype = (BasedataEdit) this.getControl(DATATYPE);
        datatype.addBeforeF7SelectListener(this);

        BasedataEdit dimension = (BasedataEdit)this.getControl(BD_DIMENSION);
        dimension.addBeforeF7SelectListener(this);
        BasedataEdit var = (BasedataEdit)this.getControl(BD_VARIABLE);
        var.addBeforeF7SelectListener(this);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(VARIABLE_VALUE);
    }

    /**
     * Creates one scheme entry row per scheme id, and row i takes element i of all three lists.
     * bizRanges and applyScopes must therefore be at least as long as schemeIds. If any list is
     * empty, no rows are created at all.
     */
    private void setEntryValue(List<String> schemeIds, List<String> bizRanges, List<String> applyScopes) {
        if(schemeIds.size() == 0 || bizRanges.size() == 0 || applyScopes.size() ==0) return;
        int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, schemeIds.size());
        for(int i = 0; i < rows.length; ++i) {
            this.getModel().setValue(SCHEME, schemeIds.get(i), rows[i]);
            this.getModel().setValue(BIZRANGE, bizRanges.get(i), rows[i]);
            this.getModel().setValue(APPLYSCOPE, applyScopes.get(i), rows[i]);
        }
    }
    /**
     * For year, version and data type, opens a single-select member F7 on the matching dimension
     * with permission checks turned off. Year may not pick the budget period root; the other two
     * allow only enabled leaf members. If getDimNumber yields null, the default F7 opens
     * unchanged. The dimension and variable-number fields get their list filters from
     * dimensionSelect and variableSelect.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (YEAR.equals(key) || VERSION.equals(key) || DATATYPE.equals(key)) {
            Long modelId = getModelId();
            String dimNumber = getDimNumber(key);
            if(dimNumber!=null){
                MemberF7Parameter f7Param=NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId,dimNumber), ListSelectedRow.class.getName());
                f7Param.setVerifyPermission(false);
                if(YEAR.equals(key)){
                    f7Param.setCanSelectBudgetPeriodRoot(false);
                }else{
                    f7Param.setOnlySelLeaf(true);
                    f7Param.setShowDisableVisible(false);
                }
                NewF7Utils.openF7(e, f7Param);
            }
        } else if(BD_DIMENSION.equals(key)){
            dimensionSelect(e);
        }else if(BD_VARIABLE.equals(key)){
            variableSelect(e);
        }
    }

    /**
     * Narrows the dimension F7 to dimensions that have variables in this model and also appear in
     * the business model's view entries. Example: variable dimensions {A,B,C} and business-model
     * dimensions {B,C,D} leave {B,C}. If the variable switch is off it returns before adding any
     * filter, so the list is unrestricted.
     */
    private void dimensionSelect(BeforeF7SelectEvent e){
        // 校验是否开启了变量开关
        if(!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")){
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        // Shared model filter reused by both queries below; the business model query adds its own
        // id condition from the bizModelId custom parameter.
        QFilter qFilter = new QFilter("model.id", QCP.equals, this.getModelId());
        Set<Long> dimensionIds = new HashSet<>(16);
        String selects = "id, dimension.id";
        DynamicObjectCollection variableDimension = QueryServiceHelper.query("eb_dimensionvariable", selects, new QFilter[]{qFilter});
        if(variableDimension != null) {
            for(DynamicObject variable: variableDimension) {
                dimensionIds.add(variable.getLong("dimension.id"));
            }
        }

        // 只保留业务模型中存在的维度
        Set<Long> dimensionId_new = new HashSet<>(16);
        // A business model query returning rows with no overlap makes the final set empty.
        DynamicObjectCollection bizModel = QueryServiceHelper.query("eb_businessmodel", "viewentry.dimension.id",
                new QFilter[]{qFilter,new QFilter("id", QCP.equals, getBizModelId())});
        if(bizModel != null) {
            // Copied to a separate variable because dimensionIds is reassigned below, and the
            // lambda needs an effectively final reference.
            Set<Long> finalDimensionIds = dimensionIds;
            bizModel.forEach(p->{
                long dimensionId = p.getLong("viewentry.dimension.id");
                if(finalDimensionIds.contains(dimensionId))dimensionId_new.add(dimensionId);
            });
            dimensionIds=dimensionId_new;
        }

        filters.add(new QFilter("id", QCP.in, dimensionIds));
        e.setFormShowParameter(showParameter);
    }


    /**
     * Narrows the variable F7 to variables of the dimension on the first selected variable row. It
     * cancels with a tip when that row has no dimension yet. The picker is multi-select, and its
     * result comes back through closedCallBack under "variableSelect". The code assumes a row is
     * selected, since it reads rows[0].
     */
    private void variableSelect(BeforeF7SelectEvent e){
        // 校验是否开启了变量开关
        if(!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")){
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        QFilter qFilter = new QFilter("model.id", QCP.equals, this.getModelId());
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_VAR);
        int[] rows = entryGrid.getSelectRows();
        DynamicObject dimension = (DynamicObject)this.getModel().getValue(BD_DIMENSION, rows[0]);
        if(dimension==null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度。",
                    "ReportSchemeEditPlugin_9",
                    "epm-eb-formplugin"));
            e.setCancel(Boolean.TRUE);
            return;
        }
        // For the budget period dimension, member-group variables (grouptype 2) are excluded
        // except @BaseY.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getString("number"))){
            qFilter.and(new QFilter("grouptype","!=","2").or("number", QCP.equals,"@BaseY"));
        }
        qFilter.and(new QFilter("dimension.id", QCP.equals, dimension.getLong("id")));
        // 排除已选的维度变量成员
        Set<Long> variableIds = new HashSet<>(16);
        // Scans rows up to the grid's end index and skips the row being edited, so that row's own
        // current variable stays selectable while the others are hidden.
        int maxSize = entryGrid.getEntryData().getEndIndex();
        for(int i = 0; i < maxSize; i++) {
            if(i != rows[0]) {
                DynamicObject variable = (DynamicObject)this.getModel().getValue(BD_VARIABLE, i);
                if(variable!= null){
                    variableIds.add(variable.getLong("id"));
                }
            }
        }
        // The not_in condition is added only when at least one other row holds a variable.
        if(variableIds.size()>0){
            qFilter.and(new QFilter("id", QCP.not_in,variableIds));
        }
        // Applied for every dimension: member-group variables are left out, with @BaseY kept as
        // the one exception.
        qFilter.and(new QFilter("grouptype", "!=","2").or("number", QCP.equals, "@BaseY"));
        filters.add(qFilter);
        showParameter.setCloseCallBack(new CloseCallBack(this, "variableSelect"));
        showParameter.setMultiSelect(true);
        e.setFormShowParameter(showParameter);
    }

    /**
     * year maps to the budget period number; other keys are resolved from their lower-case form
     * through the enum. A null result makes beforeF7Select skip the custom F7.
     */
    protected String getDimNumber(String propertyKey){
        if(YEAR.equals(propertyKey)){
            return SysDimensionEnum.BudgetPeriod.getNumber();
        }
        return SysDimensionEnum.getNumberByLowerCaseNumber(propertyKey);
    }

    /**
     * When confirm is clicked, assign runs first, then the user-remembered setting keyed as BGM
     * index, "bgm_rptpreparation" and model id joined by backquotes is deleted. assign returns
     * normally even when a check fails, so the deletion also happens then. It is skipped only when
     * assign throws.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (BTN_OK.equals(key)) {
            this.assign();
            UserRememberService.getInstance().deleteUserRemember(null, new StringBuilder()
                    .append(ApplicationTypeEnum.BGM.getIndex()).append('`')
                    .append("bgm_rptpreparation").append("`")
                    .append(getModelId()).toString());
        }
    }

    /**
     * Performs the issue after beforeItemClick has guaranteed non-null year, version, data type
     * and at least one scheme row. Order matters: the conflict check, the range check and the
     * variable check each return early with a message before anything is written. filterSaveData
     * then splits the schemes into new and existing records. Inside the try, saveRecord yields the
     * scheme-to-assignment map that the three following steps consume. Rule rebinding is queued on
     * a pool thread, and the view closes with a success message without waiting for it.
     */
    private void assign() {

        DynamicObject year = (DynamicObject) this.getModel().getValue(YEAR);
        DynamicObject version = (DynamicObject)this.getModel().getValue(VERSION);
        DynamicObject datatype = (DynamicObject)this.getModel().getValue(DATATYPE);


        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        Map<Long, Long> schemeBizmMap = new HashMap<>(16);
        Map<Long, String> schemeApsMap = new HashMap<>(16);
        Set<Long> schemeIds = new HashSet<>(16);
        Map<Long, DynamicObject> schemeDynamicObjectMap = new HashMap<>(16);
        // Each map is keyed by scheme id, so two rows with the same scheme collapse to the later
        // row's values.
        for(DynamicObject dynamicObject : dynamicObjects) {
            schemeBizmMap.put(dynamicObject.getDynamicObject(SCHEME).getLong("id"), dynamicObject.getDynamicObject(BIZRANGE).getLong("id"));
            schemeApsMap.put(dynamicObject.getDynamicObject(SCHEME).getLong("id"), dynamicObject.getString(APPLYSCOPE));
            schemeIds.add(dynamicObject.getDynamicObject(SCHEME).getLong("id"));
            schemeDynamicObjectMap.put(dynamicObject.getDynamicObject(SCHEME).getLong("id"), dynamicObject);
        }
        long yearId = year.getLong("id");
        long versionId = version.getLong("id");
        long dataTypeId = datatype.getLong("id");
        String versionName = version.getString("name");
        String datatypeName = datatype.getString("name");
        // Holds the keys "apply" (apply templates) and "budget" (budget templates) for the
        // selected schemes.
        Map<String, List<Long>> templateMap = getTemplateBySchemeIds(new ArrayList<>(schemeBizmMap.keySet()));
        // Other schemes already issued to the same year, version and data type, excluding the ones
        // being issued now.
        List<Long> schemeSet = getSchemesGroup(year.getLong("id"), version.getLong("id"), datatype.getLong("id"));
        // Stops when an apply template of the selected schemes was already issued to this
        // combination through another scheme.
        if (this.isExistSameAssign(templateMap.get("apply"),schemeSet)) {
            return;
        }
        if (!checkAssignCondition(schemeIds, versionId, versionName, dataTypeId, datatypeName)) {
            return;
        }
        // Runs before the try block; for schemes that already have a record it also updates that
        // record's description and name right away.
        Map<String, Map<Long, Long>> map = filterSaveData(schemeIds, schemeBizmMap, yearId, versionId, dataTypeId);
        try {
            if (!schemeBizmMap.isEmpty()) {
                // Maps scheme id to assignment id for both newly created and existing records, so
                // later steps treat both alike.
                Map<Long, Long> schemeAssignMap = saveRecord(yearId, versionId, dataTypeId, map, schemeApsMap);
                //保存方案的变量信息
                saveSchemeVarInfo(schemeAssignMap);
                // 生成报表单据
                createReportProcess(yearId, versionId, dataTypeId, schemeAssignMap, schemeDynamicObjectMap);
                //将默认的模板排序方案复制保存
                copySchemeTemplateSortToAssign(schemeAssignMap);
            }
        } catch (Exception e) {
            log.error(e);
            // Business exceptions, such as the "no enabled members" error from
            // createReportProcess, reach the user unchanged; any other exception is logged and
            // replaced by a generic message carrying the request's trace id.
            if(e instanceof KDBizException){
                throw e;
            }
            throw new KDBizException(
                    ResManager.loadResFormat(
                            "下达发生异常，请联系管理员查看日志。Trace ID：%1。",
                            "ReportSchemeAssignPlugin_38",
                            "epm-eb-formplugin",
                            RequestContext.get().getTraceId()));
        }

        //重新下达后要将规则和新的模板绑定起来
        Set<Long> templateIds = new HashSet<>(16);
        // Rules are rebound to both budget and apply templates of the issued schemes.
        templateMap.values().forEach(x -> templateIds.addAll(x));
        // Captured here and set inside the task so the pool thread's request context logs under
        // the same trace id.
        String traceId = RequestContext.getOrCreate().getTraceId();
        // The business model id is the first value the HashMap yields, or 0 when the map is empty.
        Optional<Long> first = schemeBizmMap.values().stream().findFirst();
        Long bizmodelId=0L;
        if(first.isPresent()){
            bizmodelId=first.get();
        }
        Long finalBizmodelId = bizmodelId;
        // Fire-and-forget: failures in rule rebinding do not change the success message returned
        // below.
        EpmThreadPools.CommPools.execute(() -> {
            RequestContext.getOrCreate().setTraceId(traceId);
            RuleRelationService.getInstance().reassignRuleToTemplateIds(getModelId(), templateIds, finalBizmodelId);
          });

        this.getView().returnDataToParent(ResManager.loadKDString("下达成功。", "ReportSchemeAssignPlugin_15", "epm-eb-formplugin"));
        this.getView().close();
    }

    /**
     * 复制模板排序方案
     */
    private void copySchemeTemplateSortToAssign(Map<Long, Long> schemeAssignMap) {
        // One copy call per scheme/assignment pair, keyed by scheme id and written to the
        // assignment id; a null or empty map does nothing.
        if(schemeAssignMap == null || schemeAssignMap.size()==0){
            return;
        }
        for(Map.Entry<Long, Long> entry : schemeAssignMap.entrySet()){
            ReportSchemeTemplateSortService.getInstance().copyTemplateSort(entry.getKey(), entry.getValue());
        }
    }
    /**
     * 过滤数据 如果重复了，则修改相关字段 如果不存在，则新增
     * @param schemeIds 已选择的方案
     * @param schemeBizmMap 已选范围
     */
    private Map<String, Map<Long,Long>> filterSaveData(Set<Long> schemeIds, Map<Long, Long> schemeBizmMap,
                                                 long yearId, long versionId, long datatypeId) {
        // Looks up assignment records of this model for the selected schemes and the chosen year,
        // version and data type. Schemes with a record go to "oldData" as scheme id to existing
        // assignment id. The rest go to "newData" as scheme id to business range id, so the value
        // meaning differs between the two maps. Example: schemes 1 and 2, record 900 exists for
        // scheme 1, giving oldData {1:900} and newData {2:bizrange of 2}.
        Map<String, Map<Long,Long>> result = new HashMap<>(16);
        Map<Long,Long> newData = new HashMap<>(16);
        Map<Long,Long> oldData = new HashMap<>(16);
        // With no scheme ids every entry counts as new, and the caller's own map is returned as
        // "newData".
        if (schemeIds.isEmpty()) {
            result.put("newData", schemeBizmMap);
            result.put("oldData", oldData);
            return result;
        }
        Set<Long> ids = new HashSet<>(16);
        QFilter qFilter = new QFilter("scheme", QCP.in, schemeIds);
        qFilter.and("year", QCP.equals, yearId);
        qFilter.and("version", QCP.equals, versionId);
        qFilter.and("datatype", QCP.equals, datatypeId);
        qFilter.and("model", QCP.equals, getModelId());
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_schemeassign", "id, scheme, bizrange",
                qFilter.toArray());
        Map<Long,Long> schemeAndAssign = new HashMap<>(16);
        Map<Long,Long> schemeAndBiz = new HashMap<>(16);
        // When several records exist for one scheme, the last row returned wins.
        dynamicObjectCollection.forEach(e->{
            schemeAndAssign.put(e.getLong("scheme"), e.getLong("id"));
            schemeAndBiz.put(e.getLong("scheme"), e.getLong("bizrange"));
        });
        schemeBizmMap.forEach((k, v) -> {
            if (schemeAndAssign.containsKey(k)) {
                ids.add(schemeAndAssign.get(k));
                oldData.put(k, schemeAndAssign.get(k));
            } else {
                newData.put(k, v);
            }
        });
        // Existing records get the current description and scheme text written through the service
        // before saveRecord runs.
        if (!ids.isEmpty()) {
            OrmLocaleValue description = (OrmLocaleValue)getModel().getValue("description");
            String schemetext = (String)getModel().getValue("schemetext");
            ReportSchemeAssignService.getInstance().updateModifyMsg(ids, description, schemetext);
        }
        result.put("newData", newData);
        result.put("oldData", oldData);
        return result;
    }

    /**
     * 创建方案ID与方案分配记录ID对照表
     */
    private Map<Long, Long> createSchemeAssignMap(Object[] schemeObjs) {
        // Reads the "scheme" and "id" properties of each saved object; null or empty input gives
        // an empty map.
        Map<Long, Long> schemeAssignMap = new HashMap<>(16);
        if(schemeObjs == null || schemeObjs.length==0)return schemeAssignMap;
        for (Object object : schemeObjs) {
            DynamicObject dynamicObject = (DynamicObject) object;
            schemeAssignMap.put(dynamicObject.getLong(SCHEME), dynamicObject.getLong("id"));
        }
        return schemeAssignMap;
    }

    /**
     * 创建方案与组织视图对应关系
     */
    private Map<Long, Long> createSchemeViewMap() {
        // Built from the scheme entry rows, mapping each scheme id to the id of that scheme's org
        // view; createReportProcess groups requests by this view.
        Map<Long, Long> schemeViewMap = new HashMap<>(16);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        for(DynamicObject dynamicObject : dynamicObjects) {
            long schemeId = dynamicObject.getDynamicObject(SCHEME).getLong("id");
            schemeViewMap.put(schemeId, dynamicObject.getDynamicObject(SCHEME).getLong("orgview.id"));
        }
        return schemeViewMap;
    }

    /**
     * Selects template-org rows whose template type is "0" or a single space, which excludes apply
     * templates (type "1").
     */
    private DynamicObjectCollection queryTemplateOrgRecord(Set<Long> schemeIdSet) {
        QFilter qFilter = new QFilter("scheme", QCP.in, schemeIdSet);
        qFilter.and(new QFilter("templatetype", QCP.equals, "0").or(new QFilter("templatetype", QCP.equals, " ")));
        return QueryServiceHelper.query("eb_templateorg", "id,scheme.id,template.id,org.id,orgrange", new QFilter[]{qFilter});
    }


    /**
     * 生成组织下发记录
     * @param schemeAssignMap 方案ID与schemeAssignId对照表
     */
    private void createReportProcess(Long yearId, Long versionId, Long dataTypeId, Map<Long, Long> schemeAssignMap, Map<Long, DynamicObject> schemeDynamicObjectMap) {
        // Builds report process records for every scheme in schemeAssignMap. Each template-org row
        // becomes a TemplateEntityDto grouped both by the scheme's org view and by scheme. Each
        // scheme must then expand to at least one enabled, non-excluded org member, or a business
        // exception is thrown. One request per org view is saved, together with a
        // template-to-member-id map. If there are no template-org rows it returns without saving
        // anything.
        Map<Long, Long> schemeViewMap = createSchemeViewMap();
        Set<Long> schemeIdSet = schemeAssignMap.keySet();
        Long modelId = getModelId();

        DynamicObjectCollection dynamicObjects = queryTemplateOrgRecord(schemeIdSet);

        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }

        // Row ids of the template-org records, used to find org members excluded from each record.
        List<Object> recordIdList = dynamicObjects.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        //查询各分配记录需排除的组织成员
        Map<Long, Set<Long>> recordDeleteEntity = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(recordIdList);

        List<BaseRptProcessRequest> saveRptProcessRequestList = new ArrayList<>(16);
        Map<Long, List<TemplateEntityDto>> viewTemplateEntityDtoListMap = new HashMap<>(16);
        Map<Long, List<TemplateEntityDto>> schemeEntityListMap = new HashMap<>(16);
        //保存模板-组织成员关系数据
        Map<Long, Set<Long>> memberRefMap = Maps.newLinkedHashMap();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());

        for(DynamicObject dynamicObject : dynamicObjects) {
            Long templateid = dynamicObject.getLong("template.id");
            Long orgid = dynamicObject.getLong("org.id");
            Long schemeid = dynamicObject.getLong("scheme.id");
            Integer orgrange = dynamicObject.getInt("orgrange");
            Long viewId = schemeViewMap.get(schemeid);
            // Rows without a template, org or org view are skipped entirely, so they affect
            // neither grouping nor validation.
            if (IDUtils.isEmptyLong(templateid) || IDUtils.isEmptyLong(orgid) || IDUtils.isEmptyLong(viewId)) continue;
            TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateid, orgid, orgrange);
            templateEntityDto.setDeleteEntity(recordDeleteEntity.get(dynamicObject.getLong("id")));
            List<TemplateEntityDto> templateEntityDtoList = viewTemplateEntityDtoListMap.computeIfAbsent(viewId, t -> new ArrayList<>(16));
            templateEntityDtoList.add(templateEntityDto);
            List<TemplateEntityDto> shcemeEntityList = schemeEntityListMap.computeIfAbsent(schemeid, t -> new ArrayList<>(10));
            shcemeEntityList.add(templateEntityDto);
        }

        for(Map.Entry<Long, List<TemplateEntityDto>> entry : schemeEntityListMap.entrySet()) {
            Long schemeId = entry.getKey();
            List<TemplateEntityDto> shcemeEntityList = entry.getValue();
            Set<Member> memberSet = new HashSet<>(16);

            List<String> msgs = new ArrayList<>(shcemeEntityList.size());
            for (TemplateEntityDto templateEntityDto : shcemeEntityList) {
                Set<Long> memberRefSet = memberRefMap.computeIfAbsent(templateEntityDto.getTemplateId(), f -> Sets.newLinkedHashSet());

                // Expands the row's org and range (for example, the org itself or its descendants)
                // into members of the scheme's view.
                List<Member> members = MemberHelper.getEntityMemberByView(modelCache, schemeViewMap.get(schemeId), templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                // Records a message naming the org and range that produced no members. It is shown
                // only if the whole scheme ends with no members.
                if(members.isEmpty()){
                    Member member = modelCache.getMember("Entity", schemeViewMap.get(schemeId), templateEntityDto.getEntityId());
                    RangeEnum range = RangeEnum.getRangeByVal(templateEntityDto.getEntityRange().intValue());
                    if(member != null)msgs.add(ResManager.loadResFormat("\"%1\"组织\"%2\"没有启用的成员", "ReportSchemeAssignPlugin_39", "epm-eb-formplugin", member.getName(), range.getName()));
                }
                for(Member member : members) {
                    // 禁用成员不下发
                    if(member.isDisable()) continue;

                    // 排除已删除的组织成员
                    Set<Long> deleteEntity = templateEntityDto.getDeleteEntity();
                    // With an exclusion set, only members outside it count; without one, every
                    // enabled member counts.
                    if (CollectionUtils.isNotEmpty(deleteEntity)) {
                        if (!deleteEntity.contains(member.getId())) {
                            memberSet.add(member);
                            memberRefSet.add(member.getId());
                        }
                    } else {
                        memberSet.add(member);
                        memberRefSet.add(member.getId());
                    }
                }
            }
            // Thrown at the first scheme left with no members, joining any earlier per-org
            // messages with commas; later schemes are not checked.
            if(CollectionUtils.isEmpty(memberSet)) {
                msgs.add(ResManager.loadResFormat("方案%1没有启用的组织成员，不允许下达。", "ReportSchemeAssignPlugin_24", "epm-eb-formplugin",
                        schemeDynamicObjectMap.get(schemeId).getDynamicObject("scheme").getString("name")));
                throw new KDBizException(StringUtils.join(msgs, ','));
            }
        }

        // One request per org view, carrying every template/org pair of all schemes that share
        // that view.
        for(Map.Entry<Long, List<TemplateEntityDto>> entry : viewTemplateEntityDtoListMap.entrySet()) {
            Long viewId = entry.getKey();
            List<TemplateEntityDto> value = entry.getValue();
            BaseRptProcessRequest saveRptProcessRequest = new BaseRptProcessRequest(modelId, viewId, yearId, dataTypeId, versionId, value);
            saveRptProcessRequestList.add(saveRptProcessRequest);
        }

        ReportProcessConfig config = new ReportProcessConfig();
        config.setTemplateOrgIds(memberRefMap);
        reportProcessAggService.saveReportProcess(saveRptProcessRequestList,modelId,config);
    }

    /**
     * 程序检测是否能下达
     */
    private boolean checkAssignCondition(Set<Long> schemeIds, long versionId, String versionName, long dataTypeId, String dataTypeName) {
        // Validates the budget templates of the selected schemes against the chosen version and
        // data type. Template ids come from t_eb_templateorg rows of type "0", grouped to remove
        // duplicates. Each template's JSON is parsed, and its base info is overwritten with the
        // database values. Period-variable problems are reported first and stop the check, then
        // version and data type range errors, and finally checkVarInfo decides.
        Collection<String> yearValidMsg = new ArrayList<>(16);
        List<String> errorMsg = new ArrayList<>(16);
        Map<Long, ITemplateModel> templateModelMap = new  HashMap<>(16);
        Map<String, Map<String, String>> currentVarValues = getCurrentVarValues();

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
                "select ftemplateid, fschemeid from t_eb_templateorg where ftemplatetype = '0' and "
        );
        // appendIn expands the scheme ids into an IN list on the builder.
        sqlBuilder.appendIn(" fschemeid ", schemeIds.toArray());
        sqlBuilder.append(" group by ftemplateid, fschemeid");
        Set<Long> templateList = new HashSet<>(16);
        // try-with-resources closes the DataSet even when reading fails.
        try (DataSet ds = DB.queryDataSet("reportSchemeAssignCheck", DBRoute.of("epm"), sqlBuilder)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    templateList.add(row.getLong("ftemplateid"));
                }
            }
        }
        DynamicObjectCollection templateObjList = QueryServiceHelper.query("eb_templateentity",
                "id,number,name,model.id,dataset.id, varbaseforeb, data",
                new QFilter[]{new QFilter("id", QCP.in, templateList)});
        for (DynamicObject templateObj : templateObjList) {
            long templateId = templateObj.getLong("id");
            String templateData = templateObj.getString("data");
            String templateName = templateObj.getString("name");
            boolean isExistVar = "1".equals(templateObj.getString("varbaseforeb")) ? true : false;
            // Guards against parsing the same template id twice.
            ITemplateModel templateModel = templateModelMap.get(templateId);
            if (templateModel != null) {
                continue;
            }
            templateModel = TemplateModelJSONUtil.parseITemplateModel(templateData);
            // Templates whose JSON cannot be parsed are skipped without any message.
            if (templateModel == null) {
                continue;
            }
            templateModelMap.put(templateId, templateModel);
            BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
            if (bgTemplate == null) {
                bgTemplate = new BgTemplate();
                templateModel.setTemplateBaseInfo(bgTemplate);
            }
            // Ensures the template helpers below see the stored id, model, dataset, number and
            // name even when the JSON lacks base info.
            bgTemplate.setId(templateObj.getLong("id"));
            bgTemplate.setModelID(templateObj.getLong("model.id"));
            bgTemplate.setDatasetID(templateObj.getLong("dataset.id"));
            bgTemplate.setNumber(templateObj.getString("number"));
            bgTemplate.setName(templateObj.getString("name"));

            // 校验模板公式中引用的期间变量取值
            Map<String, String> yearVarValues = currentVarValues.get(SysDimensionEnum.BudgetPeriod.getNumber());
            // Runs only when the variable entry has budget period values and the template is
            // flagged with varbaseforeb "1".
            if (yearVarValues != null && yearVarValues.size() > 0 && isExistVar) {
                Map<String, List<String>> templateVarInfo = new HashMap<>(16);
                TemplateVarCommonUtil.getVarDimFromTemplateData(templateModel, templateVarInfo, false);
                List<String> formulaVar = ReportVarUtil.checkYearVarHasFomula(templateVarInfo);
                if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(formulaVar)){
                    yearValidMsg.addAll(ReportVarUtil.getNoValiadPeriodVar(getModelId(), templateName, formulaVar, yearVarValues));
                }
            }

            // 需要校验页签的版本是否在范围内
            Set<IDimensionMember> pageVersionMemberSet =
                    TemplateModelHelper.getPageMembersFromEBTemplate(getModelId(), templateId, templateModel, SysDimensionEnum.Version.getNumber(), currentVarValues);
            // An empty page member set means the template does not restrict the version, so
            // nothing is checked.
            if (CollectionUtils.isNotEmpty(pageVersionMemberSet)) {
                Set<Long> memberIdSet = pageVersionMemberSet.stream().map(IBaseEntry::getId).collect(Collectors.toSet());
                if (!memberIdSet.contains(versionId)) {
                    errorMsg.add(ResManager.loadResFormat("版本：%1，不在模板%2范围内。", "ReportSchemeAssignPlugin_12",
                            "epm-eb-formplugin", versionName, templateName));
                }
            }

            // 需要校验页签数据类型是否在范围内
            Set<IDimensionMember> pageDataTypeMemberSet =
                    TemplateModelHelper.getPageMembersFromEBTemplate(getModelId(), templateId, templateModel, SysDimensionEnum.DataType.getNumber(), currentVarValues);
            if (CollectionUtils.isNotEmpty(pageDataTypeMemberSet)) {
                Set<Long> memberIdSet = pageDataTypeMemberSet.stream().map(IBaseEntry::getId).collect(Collectors.toSet());
                if (!memberIdSet.contains(dataTypeId)) {
                    errorMsg.add(ResManager.loadResFormat("数据类型：%1，不在模板\"%2\"范围内。", "ReportSchemeAssignPlugin_13",
                            "epm-eb-formplugin", dataTypeName, templateName));
                }
            }
        }

        // Shown as the collection's toString, such as "[msg1, msg2]".
        if(CollectionUtils.isNotEmpty(yearValidMsg)){
            this.getView().showErrorNotification(yearValidMsg.toString());
            return false;
        }
        if (CollectionUtils.isNotEmpty(errorMsg)) {
            this.getView().showMessage(ResManager.loadKDString("下达数据不在编制表的范围内，请检查编制模板。", "ReportSchemeAssignPlugin_11", "epm-eb-formplugin"),
                    String.join("\n", errorMsg), null);
            return false;
        }
        return checkVarInfo(schemeIds);
    }

    /**
     * 获取当前变量的值信息
     */
    private Map<String, Map<String, String>> getCurrentVarValues() {
        // Groups the variable rows as dimension number to a map of "variableNumber!variableName"
        // to the chosen member number. Example: a row with dimension D1, variable V1 named N1 and
        // JSON {"number":"M1"} yields {D1: {"V1!N1": "M1"}}. Each row must have a dimension, a
        // variable and a JSON containing "number". An empty entry gives an empty map.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_VAR);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return new HashMap<String, Map<String, String>>(0);
        }
        Map<String, Map<String, String>> returnMap = new HashMap<String, Map<String, String>>(16);
        for (DynamicObject object : entryEntity) {
            String json = object.getString(VARIABLE_JSON);
            String dimNum = object.getDynamicObject(BD_DIMENSION).getString("number");
            String varNum = object.getDynamicObject(BD_VARIABLE).getString("number");
            String varName = object.getDynamicObject(BD_VARIABLE).getString("name");

            String varInfo = varNum + "!" + varName;
            Map<String, Object> valueMap = (Map<String, Object>)SerializationUtils.fromJsonString(json, Map.class);
            Map<String, String> varValue = returnMap.get(dimNum);
            if (varValue == null) {
                varValue = new HashMap<String, String>(16);
                varValue.put(varInfo, valueMap.get("number").toString());
                returnMap.put(dimNum, varValue);
            } else {
                varValue.put(varInfo, valueMap.get("number").toString());
            }
        }
        return returnMap;
    }

    /**
     * Runs before itemClick for the confirm button and cancels it with a message at the first gap.
     * The checks cover a missing model, year, version or data type, an empty scheme entry, and any
     * variable row without a display value. Because of this, assign can read these header values
     * without null checks.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if (BTN_OK.equals(key)) {
            DynamicObject model = (DynamicObject)this.getModel().getValue(MODEL);
            if(model==null){
                this.getView().showErrorNotification(ResManager.loadKDString("体系不存在。", "ReportSchemeAssignPlugin_4", "epm-eb-formplugin"));
                evt.setCancel(true);
                return;
            }
            //作为下发条件
            DynamicObject year = (DynamicObject) this.getModel().getValue(YEAR);
            if(year==null){
                this.getView().showErrorNotification(ResManager.loadKDString("财年未填写。", "ReportSchemeAssignPlugin_5", "epm-eb-formplugin"));
                evt.setCancel(true);
                return;
            }
            DynamicObject version = (DynamicObject)this.getModel().getValue(VERSION);
            if(version==null){
                this.getView().showErrorNotification(ResManager.loadKDString("版本未填写。", "ReportSchemeAssignPlugin_6", "epm-eb-formplugin"));
                evt.setCancel(true);
                return;
            }
            DynamicObject datatype = (DynamicObject)this.getModel().getValue(DATATYPE);
            if(datatype==null){
                this.getView().showErrorNotification(ResManager.loadKDString("数据类型未填写。", "ReportSchemeAssignPlugin_7", "epm-eb-formplugin"));
                evt.setCancel(true);
                return;
            }
            //校验是否取到方案和其范围
            DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRYENTITY);
            if(entry==null||entry.size()==0){
                this.getView().showErrorNotification(ResManager.loadKDString("方案读取失败。", "ReportSchemeAssignPlugin_8", "epm-eb-formplugin"));
                evt.setCancel(true);
                return;
            }
            // 下达弹窗时, 校验变量参考值
            DynamicObjectCollection varEntry = this.getModel().getEntryEntity(ENTRY_VAR);
            if (CollectionUtils.isNotEmpty(varEntry)) {
                for (DynamicObject object: varEntry) {
                    if(StringUtils.isEmpty(object.getString("variable"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写变量值信息。", "ReportSchemeAssignPlugin_34", "epm-eb-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                }
            }
        }
    }


    private Map<Long, Long> saveRecord(Long yearId, Long versionId, Long datatypeId, Map<String, Map<Long,Long>> map, Map<Long, String> schemeApsMap) {
        // Writes assignment records. New schemes get a TebSchemeAssign each, numbered from the
        // model's current maximum sequence plus one: with a maximum of 5 and two new schemes they
        // get 6 and 7. Assign time and create date share one timestamp. Existing records only have
        // their apply scope replaced when the entry supplies a non-empty one. The returned map
        // covers both, as scheme id to assignment id.
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if(model==null){
            throw new KDBizException("model is null");
        }
        Map<Long,Long> schemeBizmMap = map.get("newData");
        Map<Long,Long> oldData = map.get("oldData");
        Long modelId = model.getLong("id");
        List<TebSchemeAssign> list = new ArrayList<>(schemeBizmMap.size());
        Long userId = getUserId();
        Date time = TimeServiceHelper.now();
        int seq = ReportSchemeAssignService.getInstance().getMaxSeq(modelId);
        OrmLocaleValue description = (OrmLocaleValue)getModel().getValue("description");
        String name = (String)getModel().getValue("schemetext");
        for(Map.Entry<Long,Long> entry : schemeBizmMap.entrySet()){
            seq ++;
            Long key = entry.getKey();
            String applyScope = schemeApsMap.get(key);
            TebSchemeAssign obj = new TebSchemeAssign(key, yearId, datatypeId, versionId, userId, modelId, entry.getValue(), seq, time, applyScope, description, name);
            obj.setCreatedate(time);
            list.add(obj);
        }
        if (!oldData.isEmpty()) {
            // Loads the existing records by assignment id and matches them back to the entry
            // through "scheme.id".
            DynamicObject[] ids = BusinessDataServiceHelper.load("eb_schemeassign", "id,scheme,applyscope",
                    new QFilter[]{new QFilter("id", QCP.in, oldData.values())});
            if (ids !=null && ids.length > 0) {
                for (DynamicObject id : ids) {
                    String applyscope = schemeApsMap.get(id.getLong("scheme.id"));
                    if (StringUtils.isNotEmpty(applyscope)) {
                        id.set("applyscope", applyscope);
                    }
                }
            }
            SaveServiceHelper.save(ids);
        }
        Object[] objects = ReportSchemeAssignService.getInstance().saveAssignRecord(list);
        Map<Long, Long> result = createSchemeAssignMap(objects);
        // oldData already maps scheme id to assignment id, so merging it makes new and existing
        // records look the same to callers.
        result.putAll(oldData);
        return result;
    }

    /**
     * No control of this form resolves to a dimension number here; it returns null for every key.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        return null;
    }

    /**
     * Returns 0 when the model field is empty, which callers then use as a filter value.
     */
    @Override
    public Long getModelId() {
        DynamicObject value = (DynamicObject)this.getModel().getValue(MODEL);
        if (value == null) {
            return 0L;
        } else {
            return value.getLong("id");
        }
    }

    /**
     * 判断申报模板是否已在其他方案中下达到相同的财年、版本、数据类型
     * @param templateSet 编制模板集合
     * @param schemeSet 编制方案集合
     */
    private Boolean isExistSameAssign(List<Long> templateSet, List<Long> schemeSet){
        // Queries records that pair the given other schemes with the given apply templates. The
        // first record whose apply template is in templateSet triggers a tip naming the template,
        // the scheme and the chosen year-version-data type, and returns true, so assign stops.
        // Example: template T already issued in scheme S2 to the same combination blocks issuing T
        // again through S1.
        DynamicObjectCollection dynamicObjects = ReportSchemeService.getInstance().queryRecordBySchemeAndTemplate(schemeSet, templateSet);
        if(dynamicObjects.size()!=0){
            for (DynamicObject dynamicObject : dynamicObjects){
                long templateId = dynamicObject.getLong("applytemplate");
                String templateName = dynamicObject.getString("applytemplate.name");
                String schemeName = dynamicObject.getString("scheme.name");
                if(templateSet.contains(templateId)){
                    DynamicObject year = (DynamicObject) this.getModel().getValue(YEAR);
                    DynamicObject version = (DynamicObject)this.getModel().getValue(VERSION);
                    DynamicObject datatype = (DynamicObject)this.getModel().getValue(DATATYPE);
                    this.getView().showTipNotification(ResManager.loadResFormat("模板“%1”在方案“%2”中下达到%3-%4-%5，请重新设置方案的模板范围。",
                            "ReportSchemeAssignPlugin_16", "epm-eb-formplugin", templateName, schemeName, year.get("name"), version.get("name"), datatype.get("name")));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取编制模板集合；方案对应的所有的模板集合
     * @param schemeIds 方案集合
     */
    private Map<String, List<Long>> getTemplateBySchemeIds(List<Long> schemeIds){
        // Splits the schemes' template rows by template type. An empty type counts as "0" (budget,
        // read from "template"), "1" is apply (read from "applytemplate"), and any other type is
        // ignored. Both keys are always present, possibly with empty lists.
        Map<String, List<Long>> templateMap = new HashMap<>(16);
        DynamicObjectCollection dynamicObjects = ReportSchemeService.getInstance().queryTemplateBySchemeIds(schemeIds);
        List<Long> applyTemplateList = new ArrayList<>(16);
        List<Long> budgetTemplateList = new ArrayList<>(16);
        if(dynamicObjects!=null) {
            for(DynamicObject dynamicObject : dynamicObjects){
                String templateType = dynamicObject.getString("templatetype");
                if(StringUtils.isEmpty(templateType)) templateType = "0";
                if("0".equals(templateType)){
                    budgetTemplateList.add(dynamicObject.getLong("template"));
                }else  if("1".equals(templateType)){
                    applyTemplateList.add(dynamicObject.getLong("applytemplate"));
                }
            }
        }
        templateMap.put("apply", applyTemplateList);
        templateMap.put("budget", budgetTemplateList);
        return templateMap;
    }


    /**
     * 获取编制方案集合；判断编制方案是否在原来下达的记录中存在
     * @param year 年
     * @param version 版本
     * @param datatype 数据类型
     */
    private List<Long> getSchemesGroup(long year, long version, long datatype){
        // Returns scheme ids already issued to the given year, version and data type in this
        // model, minus the schemes named in the "schemeIds" parameter. Duplicates are removed
        // through a set before the list is built.
        DynamicObjectCollection schemeObjects = ReportSchemeAssignService.getInstance().querySchemesGroup(year, version, datatype, this.getModelId());
        Set<Long> selReportSchemeIds = getSelReportSchemeIds();
        Set<Long> schemeSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : schemeObjects) {
            Long schemeId = dynamicObject.getLong(SCHEME);
            if (!selReportSchemeIds.contains(schemeId)) {
                schemeSet.add(schemeId);
            }
        }
        return new ArrayList<>(schemeSet);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        if (VARIABLE_VALUE.equals(itemKey)) {
            variableValueClick();
        } else if (ADD_VAR.equals(itemKey)) {
            addVarRow();
        } else if (DEL_VAR.equals(itemKey)) {
            delVarRow();
        }
    }

    private void addVarRow() {
        // Appends one empty row to the variable entry.
        this.getModel().createNewEntryRow(ENTRY_VAR);
    }

    private void delVarRow() {
        // Deletes only the first selected row, even when several are selected; with no selection
        // it shows a tip instead.
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_VAR);
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows==null||selectRows.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                    "ReportSchemeEditPlugin_10",
                    "epm-eb-formplugin"));
            return;
        }
        this.getModel().deleteEntryRow(ENTRY_VAR, selectRows[0]);
        this.getView().updateView(ENTRY_VAR);
    }

    private void variableValueClick(){
        // Opens a multi-select member F7 on the dimension of the variable row, limited to the
        // form's business model. The result returns through closedCallBack as "selectMember". A
        // dimension and a variable must be chosen first, otherwise a tip is shown and nothing
        // opens.
        DynamicObject dimension = (DynamicObject)this.getModel().getValue(BD_DIMENSION);
        if(dimension==null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度。",
                    "ReportSchemeEditPlugin_9",
                    "epm-eb-formplugin"));
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectMember");
        //维度成员F7参数
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(this.getModelId(), NewF7Utils.getDimension(dimension.getLong("id")),
                ListSelectedRow.class.getName());
        // 设置业务模型
        f7Param.setBusModelId(this.getBizModelId());

        DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(BD_VARIABLE);
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择变量编码。",
                    "BizRuleVariablePlugin_4",
                    "epm-eb-formplugin"));
            return;
        }

        String grouptype = dynamicObject.getString("grouptype");
        // Member-group variables may not select the root and are limited to level-2 members.
        if("2".equals(grouptype)){
            //成员组
            f7Param.setCanSelectRoot(false);
            f7Param.addCustomCommFilter(new QFilter("level", QCP.equals, 2));
        }
        //预置期间维不能选择根目录
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getString("number"))){
            f7Param.setCanSelectBudgetPeriodRoot(false);
        }
        // 设置已选择的成员信息
        String memberJson = (String)this.getModel().getValue(VARIABLE_JSON);
        // Pre-selects the previously chosen member and its view from the stored JSON, so reopening
        // the picker shows the current value.
        if (StringUtils.isNotEmpty(memberJson)) {
            Map<String, Object> memberInfoMap = (Map<String, Object>)SerializationUtils.fromJsonString(memberJson, Map.class);
            if(memberInfoMap!=null){
                Long memberId = (Long)memberInfoMap.get("id");
                if(IDUtils.isNotNull(memberId)){
                    f7Param.setSelectId(memberId);
                    f7Param.setViewId(MapUtils.getLong(memberInfoMap, "viewId", 0L));
                }
            }
        }
        f7Param.setShowDisableVisible(false);
        f7Param.setEnableView(true);
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if ("selectMember".equals(key)) {
            EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_VAR);
            int row = entryGrid.getSelectRows()[0];
            long dimId = ((DynamicObject)this.getModel().getValue(BD_DIMENSION, row)).getLong("id");
            ListSelectedRowCollection memberInfo = (ListSelectedRowCollection)evt.getReturnData();
            if (memberInfo == null) { return; }
            for(ListSelectedRow memberDetails : memberInfo) {
                DynamicObject dim = (DynamicObject)this.getModel().getValue(BD_DIMENSION, row);
                if(dim!=null&&dim.getLong("id") == dimId) {
                    Long viewId = MapUtils.getLong(memberDetails.getDataMap(), "viewid", 0L);
                    Map<String, Object> memberInfoMap = new HashMap<String, Object>(16);
                    memberInfoMap.put("id", memberDetails.getPrimaryKeyValue());
                    memberInfoMap.put("name", memberDetails.getName());
                    memberInfoMap.put("number", memberDetails.getNumber());
                    memberInfoMap.put("viewId", viewId);

                    String groupType =  ((DynamicObject)this.getModel().getValue(
                            BD_VARIABLE, row)) .getString("grouptype");
                    //成员组只能选择第二层级的成员
                    if("2".equals(groupType)){
                        if(!"2".equals(memberDetails.getDataMap().get("level").toString())){
                            continue;
                        }
                    }

                    this.getModel().setValue(VARIABLE_VALUE, memberDetails.getName(), row);
                    String memberJson = SerializationUtils.toJsonString(memberInfoMap);
                    // The post-increment moves the next returned member to the following row.
                    this.getModel().setValue(VARIABLE_JSON, memberJson, row++);
                }else{
                    return;
                }
            }
        } else if("variableSelect".equals(key)){
            // For "variableSelect", each returned variable goes into its own row from the selected
            // row downward. A row is appended when the index reaches the row count, and filling
            // stops at an existing row bound to another dimension. Example: selected row 0 on
            // dimension D in a one-row entry with picks V1 and V2 gives row 0 V1 and a new row 1
            // with D and V2.
            EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_VAR);
            int row = entryGrid.getSelectRows()[0];
            long dimId = ((DynamicObject)this.getModel().getValue(BD_DIMENSION, row)).getLong("id");
            int maxRow = this.getModel().getEntryRowCount(ENTRY_VAR);
            ListSelectedRowCollection varInfo = (ListSelectedRowCollection)evt.getReturnData();
            if(varInfo == null) {
                return;
            }
            Object firstVar = null;
            // Saved before the loop because propertyChanged clears a row's variable, value and
            // JSON whenever that row's dimension is set, which the loop does for the selected row
            // too.
            Object memberName = this.getModel().getValue(VARIABLE_VALUE, row);
            Object memberJson = this.getModel().getValue(VARIABLE_JSON, row);
            int index = row;
            for(ListSelectedRow detail : varInfo) {
                if(index>=maxRow){
                    this.getModel().createNewEntryRow(ENTRY_VAR);
                }else{
                    // 后续行已是其他维度时停止填充
                    DynamicObject dim = (DynamicObject)this.getModel().getValue(BD_DIMENSION, index);
                    if(dim != null && dim.getLong("id") != dimId) {
                        break;
                    }
                }
                this.getModel().setValue(BD_DIMENSION, dimId, index);
                if(firstVar==null){
                    firstVar = detail.getPrimaryKeyValue();
                }
                this.getModel().setValue(BD_VARIABLE, detail.getPrimaryKeyValue(), index++);
            }
            // 若行数多选时，需要将原数据行数据回写为第一行的值，保证多条数据保存在一维度的多个变量中
            this.getModel().setValue(BD_VARIABLE, firstVar, row);
            this.getModel().setValue(VARIABLE_VALUE, memberName, row);
            this.getModel().setValue(VARIABLE_JSON, memberJson, row);
        }
    }

    /**
     * 判断组织成员变量是否与当前模板匹配
     */
    private boolean checkVarInfo(Set<Long> schemeIds) {
        DynamicObjectCollection varEntryCollection = this.getModel().getEntryEntity(ENTRY_VAR);
        List<Long> templateIds = new ArrayList<>(16);
        Set<Long> applyTemplateIds = new HashSet<>(16);
        reportSchemeAssignService.getSchemeTemplateInfoMap(schemeIds, templateIds, applyTemplateIds);
        String checkInfo = TemplateVarUtil.checkVarInTemplate(ModelUtils.getBizModel(getModelId()),varEntryCollection,templateIds, applyTemplateIds);
        if (StringUtils.isNotEmpty(checkInfo)) {
            this.getView().showTipNotification(checkInfo);
            return false;
        }
        return true;
    }

    /**
     * 填充选择方案的相关单据维度信息
     * 带出最新一条下达记录： 财年、数据类型、版本、描述
     */
    private void fillSchemeAssignDimInfo(List<String> schemeIds, List<Long> assignIds){
        // Copies year, data type, version and description from the most recent assignment by
        // assign time, taking one row. In edit status the search covers all selected schemes; in
        // view status it covers only the shown record. With no match the header stays empty.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        if (assignIds.isEmpty()) {
            qFilter.and("scheme", "in", IDUtils.toLongs(schemeIds));
        }else{
            qFilter.and("id", "in", assignIds);
        }
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign", "scheme.name,year,datatype,version,description",  qFilter.toArray(), "assigntime desc", 1);
        if(CollectionUtils.isNotEmpty(query)){
            DynamicObject object = query.get(0);
            this.getModel().setValue("year", object.getLong("year"));
            this.getModel().setValue("datatype", object.getLong("datatype"));
            this.getModel().setValue("version", object.getLong("version"));
            this.getModel().setValue("description", object.getString("description"));
        }
    }

    /**
     * 加载变量信息
     * 1. 获取已下达保存过的变量信息。
     * 2. 根据模板信息，获取模板上的变量信息。
     * 3. 获取模板关联的稽核中的变量信息
     */

    private void loadVariableEntry(List<String> schemeIds, List<Long> assignIds) {

        // Rows are created for the union of saved variable ids and the ids of variables found in
        // templates and examines. Template and examine variables come first, in the order of
        // variablesIdMap, and take any saved value and JSON with the same id. Saved variables not
        // in that map follow, with their stored dimension. The rows are filled between beginInit
        // and endInit and shown with updateView.
        IDataModel model = this.getModel();
        // Cleared before any early return, so an empty result leaves no stale rows.
        model.deleteEntryData(ENTRY_VAR);
        if(CollectionUtils.isEmpty(schemeIds)) {
            return;
        }
        //已保存的变量信息
        Map<Long, Map<String, Object>> variableInfo;
        // Edit status reads the latest saved variables per scheme; view status reads the values
        // stored for the shown assignment.
        if (assignIds.isEmpty()) {
            variableInfo = reportSchemeAssignService.getSchemeVariableInfo(IDUtils.toLongs(schemeIds));
        } else {
            variableInfo = reportSchemeAssignService.getSchemeVariableByAssignId(assignIds);
        }
        Map<Long, Set<Long>> schemeIdRelTemplateIds = new HashMap<>(16);
        Map<Long, Map<String, List<String>>> templateIdToVarInfoMap = new HashMap<>(16);
        DynamicObjectCollection allocateRecord = QueryServiceHelper.query("eb_templateorg", "scheme,templatetype,template,applytemplate",
                new QFilter("scheme", "in", IDUtils.toLongs(schemeIds)).toArray());
        // Type "1" rows contribute their apply template and all others their budget template;
        // these ids drive the examine lookup below.
        Set<Long> templateIds = allocateRecord.stream().map(x -> {
            String templateType = x.getString("templatetype");
            if ("1".equals(templateType)) {
                return x.getLong("applytemplate");
            } else {
                return x.getLong("template");
            }
        }).collect(Collectors.toSet());
        //变量模板
        Map<String, List<String>> templateVarInfoInScheme = TemplateVarCommonUtil.getTemplateVarInfoInScheme(schemeIdRelTemplateIds, templateIdToVarInfoMap, allocateRecord);
        Set<String> varNumbers = new HashSet<>(16);
        // 稽核中的变量信息
        varNumbers.addAll(ExamineServiceImpl.getInstance().listExamineVarInfos(getModelId(), templateIds));
        // 模板变量
        for (List<String> value : templateVarInfoInScheme.values()) {
            varNumbers.addAll(value);
        }
        // 获取变量信息
        Map<String, Long> variablesIdMap = TemplateVarCommonUtil.getVariablesId(varNumbers, getModelId());
        Set<Long> allVariable = new HashSet<>(16);
        // 已保存变量 + 稽核变量 + 模板变量
        allVariable.addAll(variableInfo.keySet());
        if (!variablesIdMap.isEmpty()) {
            allVariable.addAll(variablesIdMap.values());
        }
        // With no variables from any source the entry stays empty and nothing is cached.
        if (allVariable.isEmpty()) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        model.beginInit();

        model.deleteEntryData(ENTRY_VAR);
        // One row per distinct variable id, since allVariable is a set of ids.
        int[] rows = model.batchCreateNewEntryRow(ENTRY_VAR, allVariable.size());
        int i = 0;
        for (Map.Entry<String, Long> entry : variablesIdMap.entrySet()) {
            String dimNum_varNum = entry.getKey();
            Long varId = entry.getValue();
            String dimNum = dimNum_varNum.split("_")[0];
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            if (dimension == null) {
                continue;
            }
            model.setValue(BD_DIMENSION, dimension.getId(), rows[i]);
            model.setValue(BD_VARIABLE, varId, rows[i]);
            Map<String, Object> varInfo = variableInfo.get(varId);
            if (varInfo != null) {
                model.setValue(VARIABLE_VALUE, varInfo.get("variableValue"), rows[i]);
                model.setValue(VARIABLE_JSON, varInfo.get("variableJson"), rows[i]);
            }
            i++;
        }
        for (Map.Entry<Long, Map<String, Object>> entry : variableInfo.entrySet()) {
            // Skips saved variables already placed by the first loop, so no variable gets two
            // rows.
            if (variablesIdMap.values().contains(entry.getKey())) {
                continue;
            }
            model.setValue(BD_DIMENSION, entry.getValue().get("dimension"), rows[i]);
            model.setValue(BD_VARIABLE, entry.getKey(), rows[i]);
            Map<String, Object> varInfo = entry.getValue();
            if (varInfo != null) {
                model.setValue(VARIABLE_VALUE, varInfo.get("variableValue"), rows[i]);
                model.setValue(VARIABLE_JSON, varInfo.get("variableJson"), rows[i]);
            }
            i++;
        }
        model.endInit();
        this.getView().updateView(ENTRY_VAR);
        cacheSchemeVariableInfo(schemeIdRelTemplateIds, templateIdToVarInfoMap , variablesIdMap);
    }


    private void cacheSchemeVariableInfo(Map<Long, Set<Long>> schemeIdRelTemplateIds ,Map<Long, Map<String, List<String>>> templateIdToVarInfoMap,
                                         Map<String, Long> variablesIdMap) {
        //缓存各方案模板中使用的维度变量
        Map<Long, Set<Long>>schemeIdToVarIds = new HashMap<>(schemeIdRelTemplateIds.size());
        for (Map.Entry<Long, Set<Long>> entryMap : schemeIdRelTemplateIds.entrySet()) {
            Long schemeId = entryMap.getKey();
            Set<Long> varIds = new HashSet<>(16);
            for (Long templateId : entryMap.getValue()) {
                Map<String, List<String>> dimVarInfoInfoMap = templateIdToVarInfoMap.get(templateId);
                if (dimVarInfoInfoMap == null) {
                    continue;
                }
                for (Map.Entry<String, List<String>> dimVarInfo : dimVarInfoInfoMap.entrySet()) {
                    String dimNum = dimVarInfo.getKey();
                    List<String> varNums = dimVarInfo.getValue();
                    if (CollectionUtils.isEmpty(varNums)) {
                        continue;
                    }
                    for (String varNum : varNums) {
                        // 如果下年 上年取基期
                        if (varNum.startsWith("@NextY") ||
                                varNum.startsWith("@BaseY") || varNum.startsWith("@LastY")) {
                            varNum = "@BaseY";
                        }
                        Long varId = variablesIdMap.get(dimNum + "_" + varNum);
                        if (IDUtils.isEmptyLong(varId)) {
                            continue;
                        }
                        varIds.add(varId);
                    }
                }
            }
            schemeIdToVarIds.put(schemeId, varIds);
        }
        // The inputs and result are logged at info level as JSON.
        log.info("schemeIdRelTemplateIds:" + SerializationUtils.toJsonString(schemeIdRelTemplateIds));
        log.info("templateIdToVarInfoMap:" + SerializationUtils.toJsonString(templateIdToVarInfoMap));
        log.info("variablesIdMap:" + SerializationUtils.toJsonString(variablesIdMap));
        log.info("schemeIdToVarIds:" + SerializationUtils.toJsonString(schemeIdToVarIds));
        this.getPageCache().put("cache_schemeIdToVarIds", SerializationUtils.serializeToBase64(schemeIdToVarIds));
    }

    /**
     * 保存方案下成员变量信息
     * 方案 -> {所有成员变量}
     */
    private void saveSchemeVarInfo(Map<Long, Long> schemeAssignMap){
        // Replaces the stored variables of every assignment in the map. Each scheme gets the full
        // set of variable ids from the entry, and all schemes share the same keySet. The existing
        // t_eb_schemevariable rows for these assignment ids are deleted first, then the new rows
        // are batch inserted, and finally the quote relations are rebuilt.
        if (CollectionUtils.isEmpty(schemeAssignMap)) return;
        Map<Long, Map<String, Object>> varIdToValueInfo = getVarIdToValueInfo();
        Map<Long, Set<Long>>schemeIdToVarIds = new HashMap<>(schemeAssignMap.size());
        for (Map.Entry<Long, Long> entry : schemeAssignMap.entrySet()) {
            schemeIdToVarIds.put(entry.getKey(), varIdToValueInfo.keySet());
        }
        if(schemeIdToVarIds==null||schemeIdToVarIds.size()==0){
            return;
        }

        // The assignment ids are Long values joined with commas into the IN list.
        String delSql = "delete from t_eb_schemevariable where fid in (" + StringUtils.join(schemeAssignMap.values().toArray(), ",") + ")";
        String insertSql = "insert into t_eb_schemevariable(fid,fentryid,fseq,fdimension,fvariablenumber,fvariable," +
                "fvariablejsontext) values(?,?,?,?,?,?,?)";
        // The delete runs even when no new rows follow, which clears the stored variables when the
        // entry is empty.
        DB.execute(BgBaseConstant.epm, delSql);
        List<Object[]> varObject = packageVarObject(schemeAssignMap, varIdToValueInfo, schemeIdToVarIds);
        if(CollectionUtils.isNotEmpty(varObject)){
            DB.executeBatch(BgBaseConstant.epm, insertSql, varObject);
        }

        //增加方案变量的引用关系
        addVarQuote(schemeIdToVarIds, varIdToValueInfo);
    }

    /**
     * 新增引用关系
     * @param schemeIdToVarIds 方案设置变量
     * @param varIdToValueInfo 变量ID与变量值信息
     */
    private void addVarQuote(Map<Long, Set<Long>> schemeIdToVarIds, Map<Long, Map<String, Object>> varIdToValueInfo) {
        // With an empty variable entry, all scheme quote relations for these schemes are deleted
        // through the MemberQuoteService and nothing new is saved.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_VAR);
        if(entryEntity == null || entryEntity.isEmpty()) {
            // 清除这些方案的关联关系
            DispatchServiceHelper.invokeBizService("epm",
                    "eb", "MemberQuoteService", "delete",
                    new Object[]{MemberQuoteResourceEnum.Scheme.getType(), schemeIdToVarIds.keySet()});
            return;
        }

        List<MemberQuoteDao> quotes = new LinkedList<>();
        for(Map.Entry<Long, Set<Long>> entry : schemeIdToVarIds.entrySet()) {
            Long schemeId = entry.getKey();
            Set<Long> varIds = entry.getValue();
            // Schemes without variable ids add no quotes.
            if(CollectionUtils.isEmpty(varIds)) continue;
            fillSchemeVarQuote(quotes, schemeId, varIds, varIdToValueInfo);
        }

        if(quotes.size()>0){
            DispatchServiceHelper.invokeBizService("epm",
                    "eb", "MemberQuoteService", "save",
                    new Object[]{quotes});
        }
    }

    /**
     * For each variable, adds one quote for the variable itself with business model and dimension
     * set to 0. It adds a second quote for the member stored in the variable's JSON, with the
     * form's business model and the row's dimension. Variables missing from varIdToValueInfo get
     * only the first quote.
     */
    private void fillSchemeVarQuote(List<MemberQuoteDao> quotes, Long schemeId, Set<Long> varIds, Map<Long, Map<String, Object>> varIdToValueInfo) {
        for(Long varId : varIds) {
            // 变量
            if(IDUtils.isNotNull(varId)) {
                quotes.add(new MemberQuoteDao(getModelId(), 0L, 0L, varId, MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Scheme, schemeId));
            }

            // 变量对应成员
            Map<String, Object> varValueInfo = varIdToValueInfo.get(varId);
            if (varValueInfo == null) {
                continue;
            }
            Long dimId = (Long)varValueInfo.get("dimension");
            String varJson = (String) varValueInfo.get("variablejson");
            if (StringUtils.isNotEmpty(varJson)) {
                Map<String, Object> memberInfoMap = (Map<String, Object>) SerializationUtils.fromJsonString(varJson, Map.class);
                String memberId = memberInfoMap.get("id").toString();
                if (kd.bos.util.StringUtils.isNotEmpty(memberId)) {
                    quotes.add(new MemberQuoteDao(getModelId(), getBizModelId(), dimId, Long.valueOf(memberId), MemberQuoteResourceEnum.Scheme, schemeId));
                }
            }
        }
    }

    /**
     * 获取变量及变量值信息
     * 变量id -> 变量及值信息
     */
    private Map<Long, Map<String, Object>> getVarIdToValueInfo(){
        // Maps each variable id to its dimension id, variable id, display value and JSON under the
        // keys packageVarObject and fillSchemeVarQuote read. A later row with the same variable
        // replaces an earlier one, and an empty entry gives an empty map.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_VAR);
        if(CollectionUtils.isEmpty(entryEntity)){
            return new HashMap<>(0);
        }
        Map<Long, Map<String, Object>> varIdToVarValueInfo = new HashMap<>(entryEntity.size());
        for(DynamicObject object : entryEntity){
            Map<String, Object> varValueInfo = new HashMap<>(4);
            varValueInfo.put("dimension", object.getLong("dimension.id"));
            varValueInfo.put("variablenumber", object.getLong("variablenumber.id"));
            varValueInfo.put("variable", object.getString("variable"));
            varValueInfo.put("variablejson", object.getString("variableJson"));
            varIdToVarValueInfo.put(object.getLong("variablenumber.id"), varValueInfo);
        }
        return varIdToVarValueInfo;
    }

    private List<Object[]> packageVarObject(Map<Long, Long> schemeAssignMap, Map<Long, Map<String, Object>> varIdToVarValueInfo, Map<Long, Set<Long>> schemeIdToVarIds) {
        // Builds one insert row per scheme and variable, in the insert's column order: assignment
        // id, new global entry id, sequence, dimension, variable id, display value, JSON.
        // Sequences restart at 1 for each scheme. Example: a scheme with two variables gets seq 1
        // and 2 under the same assignment id.
        List<Object[]> objs = new ArrayList<>(16);
        for(Map.Entry<Long, Long> entry : schemeAssignMap.entrySet()) {
            int seq = 1;
            Set<Long> varIds = schemeIdToVarIds.get(entry.getKey());
            if(CollectionUtils.isEmpty(varIds)) continue;

            // One id is generated per variable up front; skipped variables leave their ids unused.
            long[] ids = GlobalIdUtil.genGlobalLongIds(varIds.size());
            int i=0;
            for(Long varId : varIds) {
                Map<String, Object> varValueInfo = varIdToVarValueInfo.get(varId);
                if(varValueInfo == null) continue;
                Object[] obj = new Object[7];
                obj[0] = entry.getValue();
                obj[1] = ids[i++];
                obj[2] = seq++;
                obj[3] = varValueInfo.get("dimension");
                obj[4] = varValueInfo.get("variablenumber");
                obj[5] = varValueInfo.get("variable");
                obj[6] = varValueInfo.get("variablejson");
                objs.add(obj);
            }
        }
        return objs;
    }

    /**
     * Converts the form's "bizModelId" custom parameter into a Long.
     */
    private Long getBizModelId(){
        return IDUtils.toLong(this.getFormCustomParam("bizModelId"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("variable".equals(name)) {
            String newVal = (String)e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newVal)) {
                this.getModel().setValue(VARIABLE_JSON, null);
            }
        } else if ("dimension".equals(name)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            this.getModel().setValue(BD_VARIABLE, null, rowIndex);
            this.getModel().setValue(VARIABLE_VALUE, null, rowIndex);
            this.getModel().setValue(VARIABLE_JSON, null, rowIndex);
        }
    }

    private Set<Long> getSelReportSchemeIds() {
        // Reads the "schemeIds" custom parameter; when it is absent, an empty set is returned and
        // getSchemesGroup excludes nothing.
        String schemeIdStr = (String) this.getView().getFormShowParameter().getCustomParam("schemeIds");
        if (org.apache.commons.lang.StringUtils.isNotEmpty(schemeIdStr)) {
            List<String> schemeIds = SerializationUtils.fromJsonString(schemeIdStr, List.class);
            return IDUtils.toLongs(new HashSet<>(schemeIds));
        }
        return new HashSet<>(0);
    }
}
