/*
 * Backs a debugging form that checks stored budget application and audit bill data against two
 * other sources: the multidimensional cube, and the summed rows of each bill's business-plan
 * sub-table. The user picks a model, a dataset and a template; changing the model or dataset
 * rebuilds the dimension columns of both result grids, and the dataset and template pickers are
 * narrowed to the chosen model. The two compare buttons read the template's tables with raw SQL
 * and group bill numbers by bill type. They resolve each group's scheme variables, build full
 * member combinations per header row and value column, and add a grid row for every cell whose
 * values differ. The third button only shows the template's table names and business-plan tabs.
 */
package kd.epm.eb.formplugin.applybill.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBizplanHelper;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applybill.TemplateBizPlan;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * 工具：对比申报单及审批单数据的调试工具
 */
public class ApplyDataCompareToolPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Keys of the form's header fields, buttons and result entry grids; the switch statements and
     * control lookups below depend on these matching the form layout.
     */
    private final static String MODEL = "model";
    private final static String DATASET = "dataset";
    private final static String TEMPLATE = "template";
    private final static String MULDATA_QUERY = "muldataquery";
    private final static String MAINSUB_QUERY = "mainsubquery";
    private final static String TABLE_QUERY = "tablequery";
    private final static String MULDATA_ENTRYENTITY = "muldataentryentity";
    private final static String MAINSUB_ENTRYENTITY = "mainsubentryentity";
    /**
     * The compare grids carry exactly this many custom-dimension columns, userdefined1 to
     * userdefined8 (with sub_ prefix in the main/sub grid); slots a dataset does not use are
     * hidden.
     */
    private final static int MAX_USER_DEFINED_SIZE = 8;
    /**
     * Maps each system dimension number to the fixed grid column that shows its member; the
     * main/sub grid uses the same names with PRE in front.
     */
    private static final Map<String, String> fieldIndexMap = new LinkedHashMap<>();
    /**
     * Bill type group to the entity that is queried for that bill's scheme, year, version and data
     * type.
     */
    private static final Map<String, String> billTypeMapEntityKey = new HashMap<>();
    /**
     * Substrings searched for in a row's bill type value to sort it into the apply or audit group;
     * they are also the keys of billTypeMapEntityKey.
     */
    private final static String applyType = "apply";
    private final static String auditType = "audit";
    /**
     * Prefix that tells the main/sub grid's columns apart from the cube compare grid's columns,
     * e.g. sub_orgunit against orgunit.
     */
    private final static String PRE = "sub_";
    static {
        fieldIndexMap.put(SysDimensionEnum.Entity.getNumber(), "orgunit");
        fieldIndexMap.put(SysDimensionEnum.Account.getNumber(), "account");
        fieldIndexMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), "period");
        fieldIndexMap.put(SysDimensionEnum.Version.getNumber(), "version");
        fieldIndexMap.put(SysDimensionEnum.Currency.getNumber(), "currency");
        fieldIndexMap.put(SysDimensionEnum.DataType.getNumber(), "datatype");
        fieldIndexMap.put(SysDimensionEnum.ChangeType.getNumber(), "changetype");
        fieldIndexMap.put(SysDimensionEnum.AuditTrail.getNumber(), "audittrail");
        fieldIndexMap.put(SysDimensionEnum.Metric.getNumber(), "metric");
        fieldIndexMap.put(SysDimensionEnum.InternalCompany.getNumber(), "internalcompany");
        billTypeMapEntityKey.put(applyType,"eb_bgapplybill");
        billTypeMapEntityKey.put(auditType,"eb_centralappbill");
    }

    /**
     * Hooks this plugin into the dataset and template pickers so their lists can be filtered, and
     * into the three buttons so click can dispatch them.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取对应字段，注册监听
        BasedataEdit basedataEdit = this.getControl(DATASET);
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit = this.getControl(TEMPLATE);
        basedataEdit.addBeforeF7SelectListener(this);

        Button mulquery = this.getControl(MULDATA_QUERY);
        mulquery.addClickListener(this);
        Button mainsubquery = this.getControl(MAINSUB_QUERY);
        mainsubquery.addClickListener(this);
        Button tablequery = this.getControl(TABLE_QUERY);
        tablequery.addClickListener(this);
    }

    /**
     * Only a change of model or dataset rebuilds the grid columns, because the set of dimensions,
     * and so the custom column headers, depends on those two; changing the template does not touch
     * the columns.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        switch (propertyKey){
            case MODEL:
            case DATASET:
                initMulDataEntry();
                initMainSubDataEntry();
                break;
        }
    }

    /**
     * Sends each picker to its own filter builder; other basedata fields open unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyKey = e.getProperty().getName();
        switch (propertyKey){
            case DATASET:
                beforeF7Select_dateset(e);
                break;
            case TEMPLATE:
                beforeF7Select_template(e);
                break;
        }
    }

    /**
     * Dispatches by control key; each query method validates the template itself and raises a
     * business error when none is chosen.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if(key.equals(MULDATA_QUERY)){
            muldataQuery();
        } else if (key.equals(MAINSUB_QUERY)) {
            mainSubQuery();
        } else if (key.equals(TABLE_QUERY)) {
            tableQuery();
        }
    }

    /**
     * Adds a model filter to whatever filters the control already has. When no model is chosen,
     * getModelId returns 0, so the list is filtered on model = 0.
     */
    private void beforeF7Select_dateset(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> filters =((BasedataEdit) event.getSource()).getQFilters();
        if(filters==null){
            filters=new ArrayList<>();
        }
        filters.add(new QFilter("model","=",this.getModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
    }

    /**
     * Templates must belong to both the chosen model and the chosen dataset; an empty field yields
     * a filter value of 0 for that field.
     */
    private void beforeF7Select_template(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> filters =((BasedataEdit) event.getSource()).getQFilters();
        if(filters==null){
            filters=new ArrayList<>();
        }

        filters.add(new QFilter("model", "=", this.getModelId()));
        filters.add(new QFilter("dataset", "=", this.getDataSetId()));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
    }

    /**
     * 获取抬头上模型id
     * @return
     */
    public Long getModelId(){
        DynamicObject model = (DynamicObject)this.getModel().getValue(MODEL);
        return model != null ? (Long)model.getLong("id") : 0L;
    }

    /**
     * Same 0 fallback as getModelId, applied to the dataset field.
     */
    public Long getDataSetId(){
        DynamicObject model = (DynamicObject)this.getModel().getValue(DATASET);
        return model != null ? (Long)model.getLong("id") : 0L;
    }

    /**
     * Shows a message with the main entry table name, the business entry table name, and one
     * tabkey:tabname line per business-plan tab, joined with CRLF. Tab lines follow HashMap order.
     */
    private void tableQuery(){
        // 一些校验
        DynamicObject templateModel = (DynamicObject) this.getModel().getValue(TEMPLATE);
        // A business exception is thrown so the platform shows the localized prompt instead of
        // running a query with no template.
        if (templateModel == null) {
            throw new KDBizException(ResManager.loadKDString("请选择模板。","BgTemplateListPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
        long templateId = templateModel.getLong("id");
        // 模型
        long modelId = this.getModelId();
        // 模板

        DynamicObject tempObj = BusinessDataServiceHelper.loadSingleFromCache("eb_applytemplate",
                "id,name,number,amountunit,dataset_id,createtime,cachedata_tag,entrycfgjson_tag",
                new QFilter[]{new QFilter("id","=", templateId)});

        // A template id that no longer loads ends the action quietly, with no message.
        if (tempObj == null) {
            return;
        }


        // The entity info of the template's column config gives the physical table names that the
        // SQL queries read.
        ColumnList columnList1 = ApplyTemplateUtils.getEntrycfgByApplyTemplate(tempObj);
        Map<String, String> entityinfomap = columnList1.getEntityinfomap();
        // 分录表|段名
        String mainTable = entityinfomap.get("mainentryentity");
        String bizTable = entityinfomap.get("bizentryentity");
        TemplateBizPlan templateBizPlan = ApplyBizplanHelper.getTemplateBizPlan(templateId,columnList1);
        List<TemplateBizPlan.BizPlan> bizPlans = templateBizPlan.getBizPlans();
        Map<String,String> tabkeyMapName = new HashMap<>(16);
        for (TemplateBizPlan.BizPlan bizPlan : bizPlans) {
            tabkeyMapName.put(bizPlan.getTabkey(),bizPlan.getTabName());
        }
        List<String> messageInfo  = new ArrayList<>(16);
        messageInfo.add(mainTable);
        messageInfo.add(bizTable);
        for (Map.Entry<String, String > stringStringEntry : tabkeyMapName.entrySet()){
            messageInfo.add(stringStringEntry.getKey()+":"+stringStringEntry.getValue());
        }

        this.getView().showMessage(String.join("\r\n",messageInfo));
    }

    /**
     * 对比单据数据与多维数据
     */
    private void muldataQuery() {
        // 一些校验
        DynamicObject templateModel = (DynamicObject) this.getModel().getValue(TEMPLATE);
        // Same template check as the other two buttons.
        if (templateModel == null) {
            throw new KDBizException(ResManager.loadKDString("请选择模板。","BgTemplateListPlugin_4", "epm-eb-formplugin", new Object[0]));
        }

        long templateId = templateModel.getLong("id");
        // 模型
        long modelId = this.getModelId();
        // 模板

        DynamicObject tempObj = BusinessDataServiceHelper.loadSingleFromCache("eb_applytemplate",
                "id,name,number,amountunit,dataset_id,createtime,cachedata_tag,entrycfgjson_tag",
                new QFilter[]{new QFilter("id", "=", templateId)});
        // Returns before the result grid is cleared, so old results stay when the template cannot
        // be loaded.
        if (tempObj == null) {
            return;
        }
        // 清空对比结果分录
        this.getModel().deleteEntryData(MULDATA_ENTRYENTITY);
        // The model cache supplies dimensions, views and members, and is passed down to every
        // lookup so that each one uses the same model.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        ColumnList columnList1 = ApplyTemplateUtils.getEntrycfgByApplyTemplate(tempObj);

        // 分录表|段名
        Map<String, String> entityinfomap = columnList1.getEntityinfomap();
        String mainTable = entityinfomap.get("mainentryentity");
        String bizTable = entityinfomap.get("bizentryentity");

        Long datasetId = tempObj.getLong("dataset_id");

        List<BaseColumn> columns = (List<BaseColumn>) columnList1.getColumns();
        // Category h marks header (main entry) columns; only these are read from the main table
        // and compared with the cube.
        List<BaseColumn> mainColumns = columns.stream().filter(s -> s.getCategory().equals("h")).collect(Collectors.toList());
        // Column key to position map, used later to pick a column's value out of each row array
        // returned by getBatchBillDataWhere.
        Map<String, Integer> columnIndexMap = ApplyTemplateUtils.getColumnIndexMap(mainColumns);
        // An empty condition reads every row of the main table, across all bills that use it.
        List<Object[]> mainDatas = this.getBatchBillDataWhere(mainTable, mainColumns,"");

        // Positions 1 and 2 lie in the fixed-key prefix that getQueryData writes before the
        // template columns, and are read here as bill type and bill number.
        int billnumberIndex = 2;
        int billTypeIndex = 1;
        // The grid's dimension columns come from the dataset on the form, the same list
        // initMulDataEntry used to set the headers, so column slots line up.
        List<Dimension> dimensions = modelCacheHelper.getDimensionList(getDataSetId());
        Map<String,Set<String>> map = new HashMap<>(16);
        // Rows with a null type or number are skipped. A type containing apply goes to the apply
        // group first, so a value containing both substrings never reaches audit. Types matching
        // neither are dropped.
        for (Object[] mainData : mainDatas){
            Object type = mainData[billTypeIndex];
            Object number = mainData[billnumberIndex];
            if (type!= null && number != null){
                if (type.toString().contains(applyType)){
                    Set<String> billnumbers = map.computeIfAbsent(applyType, s -> new HashSet<>(16));
                    billnumbers.add(number.toString());
                } else if (type.toString().contains(auditType)) {
                    Set<String> billnumbers = map.computeIfAbsent(auditType, s -> new HashSet<>(16));
                    billnumbers.add(number.toString());
                }
            }
        }
        // At most two groups, apply and audit; each one resolves its own variables and runs its
        // own cube query.
        for (Map.Entry<String, Set<String>> group : map.entrySet()) {
            String key = group.getKey();
            Set<String> billnumbers = group.getValue();
            SchemeAssignDimGroup reportSchemeAssignDimGroupByBill;
            if (key.equals(applyType)){

                // Apply bills are looked up by billnumber and give their applyscheme; audit bills
                // are looked up by billno and give their reportscheme.
                reportSchemeAssignDimGroupByBill = getReportSchemeAssignDimGroupByBill(billnumbers, "applyscheme", "billnumber",billTypeMapEntityKey.get(key));
            }else {
                reportSchemeAssignDimGroupByBill = getReportSchemeAssignDimGroupByBill(billnumbers, "reportscheme", "billno",billTypeMapEntityKey.get(key));

            }
            // No bill matching any number in the group means no scheme context, so the whole group
            // is skipped without a message.
            if (reportSchemeAssignDimGroupByBill == null)
                continue;
            // Variable values of the scheme, year, version and data type, used to turn variable
            // members in the template into concrete members.
            Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(reportSchemeAssignDimGroupByBill);

            // The column config is loaded again per group and has its variables resolved with this
            // group's varInfo; columnIndexMap still comes from the first load and is reused for
            // the row positions.
            ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(tempObj);
            ApplyTemplateUtils.changeVarOnColumn(columnList,datasetId,modelCacheHelper,varInfo);

            // Members fixed for the dimensions the template hides, keyed by dimension number with
            // member ids, resolved with the same variables.
            Map<String, Long> HiddentDimMemMap = BgApplyBillUtils.getInstance().getHiddenDimMemMap(tempObj.getString("cachedata_tag"), datasetId, modelCacheHelper, varInfo);

            // Keeps only the main rows whose bill number value is in this group's number set.
            List<Object[]> entityData = mainDatas.stream().filter(s -> billnumbers.contains(s[billnumberIndex])).collect(Collectors.toList());
            List<BaseColumn> mainColumns2 = (List<BaseColumn>) columnList.getColumns().stream().filter(s -> s.getCategory().equals("h")).collect(Collectors.toList());
            // The dataset id passed here is the form's dataset, not the template's dataset_id, so
            // views and dimensions match the grid columns.
            queryDimenisonData(mainColumns2,columnIndexMap,entityData,getDataSetId(), HiddentDimMemMap,templateId,dimensions);
        }
    }

    private void mainSubQuery(){
        // 一些校验
        DynamicObject templateModel = (DynamicObject) this.getModel().getValue(TEMPLATE);
        if (templateModel == null) {
            throw new KDBizException(ResManager.loadKDString("请选择模板。","BgTemplateListPlugin_4", "epm-eb-formplugin", new Object[0]));
        }

        long templateId = templateModel.getLong("id");
        // 模型
        long modelId = this.getModelId();
        // 模板
        DynamicObject tempObj = BusinessDataServiceHelper.loadSingleFromCache("eb_applytemplate",
                "id,name,number,amountunit,dataset_id,createtime,cachedata_tag,entrycfgjson_tag",
                new QFilter[]{new QFilter("id", "=", templateId)});
        if (tempObj == null) {
            return;
        }
        // Previous main/sub results are removed before the template unit and columns are read.
        this.getModel().deleteEntryData(MAINSUB_ENTRYENTITY);
        // An empty amount unit falls back to 1; the resulting unitData is the divisor applied to
        // currency column sums later.
        String unit = tempObj.getString("amountunit");
        unit = StringUtils.isEmpty(unit)?"1":unit;
        BigDecimal unitData = BgApplyBillUtils.getInstance().getUnitData(unit);

        // 清空对比结果分录
        this.getModel().deleteEntryData(MAINSUB_ENTRYENTITY);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplate(tempObj);

        // 业务规划
        TemplateBizPlan templateBizPlan = ApplyBizplanHelper.getTemplateBizPlan(templateId,columnList);
        List<TemplateBizPlan.BizPlan> bizPlans = templateBizPlan.getBizPlans();
        Map<String,String> tabkeyMapName = new HashMap<>(16);
        for (TemplateBizPlan.BizPlan bizPlan : bizPlans) {
            tabkeyMapName.put(bizPlan.getTabkey(),bizPlan.getTabName());
        }

        // 分录表|段名
        Map<String, String> entityinfomap = columnList.getEntityinfomap();
        String mainTable = entityinfomap.get("mainentryentity");
        String bizTable = entityinfomap.get("bizentryentity");

        Long datasetId = tempObj.getLong("dataset_id");

        List<BaseColumn> columns = (List<BaseColumn>) columnList.getColumns();
        List<BaseColumn> mainColumns = columns.stream().filter(s -> s.getCategory().equals("h")).collect(Collectors.toList());
        // Category e marks business (sub) entry columns, read from the business table.
        List<BaseColumn> bizColumns = columns.stream().filter(s -> s.getCategory().equals("e")).collect(Collectors.toList());

        // 添加一个组合字段 组合字段为 主表纬度的字段 + "_"
        TextColumn combinedimension = new TextColumn();
        combinedimension.setKey(ApplyTemplateUtils.FIELD_COMBINEDIMENSION);
        combinedimension.setCategory("e");
        combinedimension.setTitle(ResManager.loadKDString("维度组合字段(隐藏)","BgApplyBillPlugin_17", "epm-eb-formplugin", new Object[0]));
        combinedimension.setType(ColumnEnum.Others);
        combinedimension.setMaxLength(300);
        combinedimension.setBaseVisible(false);
        combinedimension.setFieldtype(FieldTypeEnum.TextField);
        bizColumns.add(combinedimension);

        // Separate position maps for header rows and business rows, because the two arrays have
        // different column layouts.
        Map<String, Integer> columnIndexMap = ApplyTemplateUtils.getColumnIndexMap(mainColumns);
        Map<String, Integer> bizcolumnIndexMap = ApplyTemplateUtils.getColumnIndexMap(bizColumns);
        // Only header rows marked with fbusplandetail = '1' are read; these are the rows whose
        // values are expected to equal the sum of their sub rows.
        List<Object[]> mainDatas = this.getBatchBillDataWhere(mainTable, mainColumns,"fbusplandetail='1'");
        // All business rows are read, and are narrowed by bill number per group below.
        List<Object[]> subDatas = this.getBatchBillDataWhere(bizTable, bizColumns,"");

        int billnumberIndex = 2;
        int billTypeIndex = 1;
        List<Dimension> dimensions = modelCacheHelper.getDimensionList(getDataSetId());
        Map<String,Set<String>> map = new HashMap<>(16);
        for (Object[] mainData : mainDatas){
            Object type = mainData[billTypeIndex];
            Object number = mainData[billnumberIndex];
            if (type!= null && number != null){
                if (type.toString().contains(applyType)){
                    Set<String> billnumbers = map.computeIfAbsent(applyType, s -> new HashSet<>(16));
                    billnumbers.add(number.toString());
                } else if (type.toString().contains(auditType)) {
                    Set<String> billnumbers = map.computeIfAbsent(auditType, s -> new HashSet<>(16));
                    billnumbers.add(number.toString());
                }
            }
        }
        for (Map.Entry<String, Set<String>> group : map.entrySet()) {
            String key = group.getKey();
            Set<String> billnumbers = group.getValue();
            SchemeAssignDimGroup reportSchemeAssignDimGroupByBill;
            if (key.equals(applyType)){
                reportSchemeAssignDimGroupByBill = getReportSchemeAssignDimGroupByBill(billnumbers, "applyscheme", "billnumber",billTypeMapEntityKey.get(key));
            }else {
                reportSchemeAssignDimGroupByBill = getReportSchemeAssignDimGroupByBill(billnumbers, "reportscheme", "billno",billTypeMapEntityKey.get(key));
            }
            if (reportSchemeAssignDimGroupByBill == null)
                continue;
            Map<String, Map<String, String>> varInfo = ReportVarUtil.getVarInfo(reportSchemeAssignDimGroupByBill);
            ColumnList columnList1 = ApplyTemplateUtils.getEntrycfgByApplyTemplate(tempObj);
            ApplyTemplateUtils.changeVarOnColumn(columnList1,datasetId,modelCacheHelper,varInfo);

            Map<String, Long> HiddentDimMemMap = BgApplyBillUtils.getInstance().getHiddenDimMemMap(tempObj.getString("cachedata_tag"), datasetId, modelCacheHelper, varInfo);

            List<Object[]> mainentityData = mainDatas.stream().filter(s -> billnumbers.contains(s[billnumberIndex])).collect(Collectors.toList());
            // Business rows carry the same fixed-key prefix, so their bill number also sits at
            // position 2.
            List<Object[]> subentityData = subDatas.stream().filter(s -> billnumbers.contains(s[billnumberIndex])).collect(Collectors.toList());

            // Header and business columns are taken again from the variable-resolved config for
            // this group.
            List<BaseColumn> mainColumns2 = (List<BaseColumn>) columnList1.getColumns().stream().filter(s -> s.getCategory().equals("h")).collect(Collectors.toList());
            List<BaseColumn> bizColumns2 = (List<BaseColumn>) columnList1.getColumns().stream().filter(s -> s.getCategory().equals("e")).collect(Collectors.toList());

            // Compares every detail header row with the sums of its matching business rows and
            // writes mismatches to the main/sub grid.
            queryMainSubData(mainColumns2,bizColumns2,columnIndexMap,bizcolumnIndexMap,mainentityData,subentityData,getDataSetId(), HiddentDimMemMap,templateId,dimensions,unitData,tabkeyMapName);
        }
    }

    /**
     * 初始化多维数据对比分录的维度列，自定义维度列最多8个
     *
     */
    private void initMulDataEntry(){
        // Both model and dataset must be chosen; otherwise the columns are left as they are.
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        DynamicObject dataset = (DynamicObject)getModel().getValue(DATASET);
        if (model == null || dataset == null) {
            return;
        } else {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getLong("id"));
            List<Dimension> dimensions = modelCacheHelper.getDimensionList(dataset.getLong("id"));
            if (dimensions == null) {
                return;
            } else {
                // Custom dimensions take slots userdefined1, userdefined2 and so on, in dataset
                // dimension order. For example, custom dimensions A and B get headers A and B on
                // slots 1 and 2, and slots 3 to 8 are hidden. queryDimenisonData fills rows in the
                // same order.
                int index = 1;
                Set<String> cusColumns = new HashSet<>(MAX_USER_DEFINED_SIZE);
                Set<String> hideCusColumns = new HashSet<>(MAX_USER_DEFINED_SIZE);
                Dimension icDim = null;

                EntryGrid entry = (EntryGrid) this.getControl(MULDATA_ENTRYENTITY);
                // Without the grid control no headers are set and cusColumns stays empty, so all
                // eight custom slots and the internal company column are hidden.
                if (entry != null){
                    for (Dimension dimension : dimensions) {
                        if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                            String dimKey = "userdefined" + index++;
                            cusColumns.add(dimKey);
                            entry.setColumnProperty(dimKey, "header", dimension.getName());
                        } else {
                            // Internal company is optional in a dataset; it is remembered here so
                            // its fixed column is shown only when present.
                            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber()))
                                icDim = dimension;
                        }
                    }
                }

                // Collects every slot number from 1 to 8 that no custom dimension claimed.
                for(int i = 1; i <= MAX_USER_DEFINED_SIZE; ++i) {
                    String dimKey = "userdefined" + i;
                    if (!cusColumns.contains(dimKey)) {
                        hideCusColumns.add(dimKey);
                    }
                }
                // The internal company column's key comes from fieldIndexMap, so both stay in step
                // if the key changes.
                this.getView().setVisible(icDim != null, new String[]{fieldIndexMap.get(SysDimensionEnum.InternalCompany.getNumber())});
                if (!cusColumns.isEmpty()) {
                    this.getView().setVisible(Boolean.TRUE, cusColumns.toArray(new String[0]));
                }
                if (!hideCusColumns.isEmpty()) {
                    this.getView().setVisible(Boolean.FALSE, hideCusColumns.toArray(new String[0]));
                }
            }
        }
    }

    /**
     * Same column setup as initMulDataEntry for the main/sub grid, with every key carrying the
     * sub_ prefix.
     */
    private void initMainSubDataEntry(){
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        DynamicObject dataset = (DynamicObject)getModel().getValue(DATASET);
        if (model == null || dataset == null) {
            return;
        } else {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getLong("id"));
            List<Dimension> dimensions = modelCacheHelper.getDimensionList(dataset.getLong("id"));
            if (dimensions == null) {
                return;
            } else {
                int index = 1;
                Set<String> cusColumns = new HashSet<>(MAX_USER_DEFINED_SIZE);
                Set<String> hideCusColumns = new HashSet<>(MAX_USER_DEFINED_SIZE);
                Dimension icDim = null;

                EntryGrid entry = (EntryGrid) this.getControl(MAINSUB_ENTRYENTITY);
                if (entry != null){
                    for (Dimension dimension : dimensions) {
                        if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                            String dimKey = PRE+"userdefined" + index++;
                            cusColumns.add(dimKey);
                            entry.setColumnProperty(dimKey, "header", dimension.getName());
                        } else {
                            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber()))
                                icDim = dimension;
                        }
                    }
                }

                for(int i = 1; i <= MAX_USER_DEFINED_SIZE; ++i) {
                    String dimKey = PRE+"userdefined" + i;
                    if (!cusColumns.contains(dimKey)) {
                        hideCusColumns.add(dimKey);
                    }
                }
                // The prefixed internal company key must exist on the main/sub grid, e.g.
                // sub_internalcompany.
                this.getView().setVisible(icDim != null, new String[]{PRE+fieldIndexMap.get(SysDimensionEnum.InternalCompany.getNumber())});
                if (!cusColumns.isEmpty()) {
                    this.getView().setVisible(Boolean.TRUE, cusColumns.toArray(new String[0]));
                }
                if (!hideCusColumns.isEmpty()) {
                    this.getView().setVisible(Boolean.FALSE, hideCusColumns.toArray(new String[0]));
                }
            }
        }
    }

    /**
     * 按条件查询表中的业务数据
     */
    public List<Object[]> getBatchBillDataWhere(String tablename, List<BaseColumn> collect,String wheresql) {
        // Builds select fixed keys plus an f-prefixed field per template column from the table.
        // The condition is appended as given, so callers pass ready SQL such as
        // fbusplandetail='1'.
        String fieldSql = buildSqlStr(collect);
        StringBuilder stringBuilder = new StringBuilder("select ");
        stringBuilder.append(fieldSql).append(" from ").append(tablename);
        if (StringUtils.isNotEmpty(wheresql)){
            stringBuilder.append(" where ").append(wheresql);
        }

        return getQueryData(collect, stringBuilder.toString());
    }

    /**
     * 构造sql
     * @return
     */
    private String buildSqlStr(List<BaseColumn> collect) {
        // 构造sql值
        StringBuilder selectfield = new StringBuilder();

        // Fixed keys are written first and the trailing comma is then removed, so each template
        // column can add its own leading comma.
        for (String key : ApplyBillConstant.fixEntityTableKey){
            selectfield.append(key).append(',');
        }
        selectfield.deleteCharAt(selectfield.length()-1);

        // Columns flagged ignoreDB have no database field and add nothing; for example, fixed keys
        // a,b plus a column amount give a,b,famount.
        for (BaseColumn coll : collect) {
            if(!coll.isIgnoreDB()) {
                String columnKey = ApplyTemplateUtils.dealSpColumnKey(coll);
                selectfield.append(",f").append(columnKey);
            }
        }
        return selectfield.toString();
    }

    /**
     * 执行查询，按固定字段及列的顺序组装每行数据
     * @param columns 需要的列
     * @param sql
     * @return
     */
    private List<Object[]> getQueryData(List<BaseColumn> columns,String sql){
        // The array is sized for every column, ignoreDB ones included, so the unused slots stay
        // null at the end; values are written in exactly the order buildSqlStr selected them.
        List<Object[]> allValues = new ArrayList<>();
        int valLength = ApplyBillConstant.fixEntityTableKey.length + columns.size();

        // Runs on the epm database route; try-with-resources closes the DataSet even when reading
        // a row fails.
        try (DataSet ds = DB.queryDataSet("setEntryEntiryDefaultValue", BgBaseConstant.epm, sql)) {
            while (ds != null && ds.hasNext()) {
                int index = 0;
                Object[] values = new Object[valLength];
                Row row = ds.next();
                // Fixed keys are read first, then f-prefixed template columns, matching the select
                // list so the positions in the index maps are correct.
                for(String key : ApplyBillConstant.fixEntityTableKey){
                    values[index++] = row.get(key);
                }
                for (BaseColumn coll : columns) {
                    if(!coll.isIgnoreDB()) {
                        String hkey = ApplyTemplateUtils.dealSpColumnKey(coll);
                        values[index++] = row.get("f" + hkey);
                    }
                }
                allValues.add(values);
            }
        } catch (Exception ex) {
            throw ex;
        }
        return allValues;
    }

    /**
     * Filters with in over all bill numbers of the group and reads one matching bill; that bill's
     * model, scheme, year, version and data type serve the whole group. Returns null when no bill
     * matches.
     */
    private  SchemeAssignDimGroup getReportSchemeAssignDimGroupByBill(Set<String> billNumbers,String schemePropKey,String numbKey,String entryKey) {

        QFilter numberFilter = new QFilter(numbKey, "in", billNumbers);
        DynamicObject billObj = QueryServiceHelper.queryOne(entryKey, schemePropKey+",year,version,datatype,model", new QFilter[]{numberFilter});
        if (billObj != null) {
            return new SchemeAssignDimGroup(billObj.getLong("model"), billObj.getLong(schemePropKey),
                    billObj.getLong("year"), billObj.getLong("version"),
                    billObj.getLong("datatype"));
        }
        return null;
    }

    /**
     * Compares header values with cube values. Columns are split into row dimension columns and
     * value columns; member numbers are resolved per detail row and per value column; all of them
     * are merged into one batched cube query; then each row and value column pair is looked up by
     * its full member key and checked against the stored value.
     */
    private void queryDimenisonData(List<BaseColumn> entryColumns, Map<String, Integer> columnIndexes, List<Object[]> entityData, long datasetId, Map<String, Long> HiddentDimMemMap, long templateId, List<Dimension> dimensions) {
        List<BaseColumn> measureCols = new ArrayList<>(16);
        List<BaseColumn> dimensionCols = new ArrayList<>(16);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());

        // 数据集下各维度的视图
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(datasetId);

        // 过滤掉以_text结尾的字段
        List<BaseColumn> columns = entryColumns.stream().filter(ee-> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
        for (BaseColumn column : columns) {
            //行维度
            if (column.getType() == ColumnEnum.Dimension
                    || column.getType() == ColumnEnum.RelationDimension
                    || column.getType() == ColumnEnum.RowDimension) {
                dimensionCols.add(column);
                continue;
            }
            // 列维度
            if (column.getType() == ColumnEnum.Measure
                    || column.getType() == ColumnEnum.DimensionData) {
                // Columns filled from the model would match the cube trivially, so they are not
                // compared.
                if (column.getIspullfrommodel())
                    continue;//取数方式为模型取数,则跳过不处理
                measureCols.add(column);
                continue;
            }
        }
        // 所有列对应的纬度成员字段
        Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, Long.valueOf(datasetId), modelCacheHelper, true);
        Map<String, Integer> rowDimColumnIndex = new HashMap(16);
        dimensionCols.forEach((e) -> {
            // Dimension number to the row array position holding that dimension's member id; two
            // columns on one dimension leave only the last one's position.
            rowDimColumnIndex.put(BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(e,modelCacheHelper), columnIndexes.get(e.getKey()));
        });
        Map<Integer, Map<String, String>> allRowDimMembers = new HashMap(16);

        // 所有行对应的纬度成员字段
        for(int i = 0; i < entityData.size(); ++i) {
            Object[] data = entityData.get(i);
            // Position 3 of the fixed prefix holds the row data type; only detail rows are
            // compared, so other rows have no entry in allRowDimMembers.
            String dataType = (String) data[3];
            if (EntityRowDataType.isDetailData(dataType)) {
                Map<String, String> rowMemMap = new HashMap(16);
                rowDimColumnIndex.forEach((key, value) -> {
                    Object memberId = data[value];
                    // Member ids are resolved through the dataset's view of that dimension; ids
                    // with no member are left out of the row map.
                    Member member = modelCacheHelper.getMember(key, viewIds.get(key), IDUtils.toLong(memberId));
                    if (member != null) {
                        rowMemMap.put(key, member.getNumber());
                    }

                });
                allRowDimMembers.put(i, rowMemMap);
            }
        }
        // 隐藏维度成员字段
        Map<String, String> hideDimMembers = getHideDimMembersFromTempConfig(modelCacheHelper, HiddentDimMemMap, viewIds);

        // Dimension number to every member number needed, so one cube query covers all rows and
        // columns at once.
        Map<String, Set<String>> dimGroups = new HashMap(16);
        //隐藏维度成员字段
        BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
        //行维度成员字段
        allRowDimMembers.values().forEach((e) -> {
            BgApplyBillUtils.getInstance().mergeMap(e, dimGroups);
        });
        //列维度成员字段
        allColDimMembers.values().forEach((e) -> {
            BgApplyBillUtils.getInstance().mergeMap(e, dimGroups);
        });
        //所有维度按照格式分组
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(Long.valueOf(datasetId));
        // With no value columns or no detail rows nothing is queried and the grid is not
        // refreshed.
        if (allColDimMembers.size() != 0 && allRowDimMembers.size() != 0) {
            // Default members for dimensions not covered by hidden, row or column members are
            // taken from the first column map and first row map and reused for every cell.
            Map<String, String> defaultMembers = BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList, hideDimMembers, (Map) allColDimMembers.values().iterator().next(), (Map) allRowDimMembers.values().iterator().next());
            BgApplyBillUtils.getInstance().mergeMap(defaultMembers, dimGroups);
            Map<MembersKey, Object> membersKeyObjectMap = new HashMap<>(16);
            // One batched cube read without permission checks, keyed by MembersKey for each member
            // combination.
            membersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapDataNotAuth(modelCacheHelper, getModelId(), datasetId, dimGroups, true,templateId);
            Map<MembersKey, Object> finalMembersKeyObjectMap = membersKeyObjectMap;
            // Collectors.toMap throws IllegalStateException if two header columns share a key.
            Map<String, BaseColumn> columnMap = (Map) entryColumns.stream().collect(Collectors.toMap((c) -> {
                return c.getKey();
            }, (c) -> {
                return c;
            }));
            DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getDataEntity(true).getDynamicObjectCollection(MULDATA_ENTRYENTITY);

            allRowDimMembers.forEach((rowIndex, rowDimMembNums) -> {
                Object[] data = entityData.get(rowIndex);
                // Layering order matters: hidden members, then row members, then the column's
                // members, then defaults, each later putAll overriding earlier entries for the
                // same dimension.
                Map<String, String> dimGroup = new HashMap(hideDimMembers);
                dimGroup.putAll(rowDimMembNums);
                allColDimMembers.forEach((key, value) -> {
                    Map<String, String> dimGroup_tmp = new HashMap(dimGroup);
                    dimGroup_tmp.putAll(value);
                    dimGroup_tmp.putAll(defaultMembers);
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimGroup_tmp, dimensionList);
                    Object cellValue = finalMembersKeyObjectMap.get(membersKey);
                    BaseColumn column1 = columnMap.get(key);
                    // A missing cube cell becomes the type's zero value, so a bill value of 0 on a
                    // number field matches an empty cell and no row is written.
                    if (cellValue == null)       //值为null时，不同类型需赋默认
                        cellValue = setDefaultData(cellValue, column1);
                    // Only unequal cells produce a grid row; the bill value and the cube value are
                    // both shown.
                    if (!compareEqual(data[columnIndexes.get(key)], cellValue, column1)) {
                        DynamicObject row = entrys.addNew();
                        int billnumberIndex = 2;
                        int billTypeIndex = 1;
                        row.set("billnumber", data[billnumberIndex]);
                        row.set("billtype", data[billTypeIndex]);
                        row.set("colname", column1.getTitle());
                        row.set("muldata", cellValue);
                        row.set("data", data[columnIndexes.get(key)]);

                        int userDefined = 1;
                        String showColumn = "";
                        // Walks the dataset dimensions in the same order as initMulDataEntry, so
                        // the nth custom dimension lands in userdefinedn under its own header.
                        for (int dimIndex = 0, in = dimensions.size(); dimIndex < in; dimIndex++) {
                            Dimension dimension = dimensions.get(dimIndex);
                            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                                showColumn = "userdefined" + (userDefined++);
                            } else {
                                showColumn = fieldIndexMap.get(dimension.getNumber());
                            }
                            // 将维度成员以 name+\r\n+number 的形式写入对应列
                            Member member = modelCacheHelper.getMember(dimension.getNumber(), viewIds.get(dimension.getNumber()), dimGroup_tmp.get(dimension.getNumber()));
                            if (member != null) {
                                row.set(showColumn, member.getName() + "\r\n" + member.getNumber());
                            }
                            // 根据顺序将维度组合 放入到 userdefined字段 和 固定的字段
                        }
                    }
                });
            });
            // Refreshes the grid once, after all rows from both groups of the current pass have
            // been added.
            this.getView().updateView(MULDATA_ENTRYENTITY);
        }
    }

    /**
     * 查询主表和分录表的数据
     * @param entryColumns
     * @param columnIndexes
     * @param datasetId
     * @param HiddentDimMemMap
     * @param templateId
     * @param dimensions
     */
    private void queryMainSubData(List<BaseColumn> entryColumns, List<BaseColumn> bizColumns2,
        Map<String, Integer> columnIndexes, Map<String, Integer> bizcolumnIndexMap,
        List<Object[]> mainentityData, List<Object[]> subentityData,
        long datasetId, Map<String, Long> HiddentDimMemMap, long templateId, List<Dimension> dimensions,BigDecimal unitData,Map<String,String> tabkeyMapName) {
        List<BaseColumn> measureCols = new ArrayList<>(16);
        List<BaseColumn> dimensionCols = new ArrayList<>(16);
        // Header columns holding currency amounts; their sums are divided by the template unit
        // before comparing.
        Set<String> mainCurrencyColumnKeys = ApplyTemplateUtils.getCurrencyColumnKeys(entryColumns, this.getModelId());
        String combineDimensionKey = ApplyTemplateUtils.FIELD_COMBINEDIMENSION;

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        // 数据集下各维度的视图
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(datasetId);

        // 过滤掉以_text结尾的字段
        List<BaseColumn> columns = (List)entryColumns.stream().filter((ee) -> {
            return !ee.getKey().endsWith("_text");
        }).collect(Collectors.toList());

        for (BaseColumn column : columns) {
            if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
                dimensionCols.add(column);
            } else if ((column.getType() == ColumnEnum.Measure || column.getType() == ColumnEnum.DimensionData) && !column.getIspullfrommodel()) {
                measureCols.add(column);
            }
        }

        // Here getAllColDimMembers is passed viewIds rather than the dataset id.
        Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, viewIds, modelCacheHelper, true);
        Map<String, Integer> rowDimColumnIndex = new HashMap(16);
        dimensionCols.forEach((e) -> {
            rowDimColumnIndex.put(BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(e, modelCacheHelper), columnIndexes.get(e.getKey()));
        });
        Map<Integer, Map<String, String>> allRowDimMembers = new HashMap(16);

        for(int i = 0; i < mainentityData.size(); ++i) {
            Object[] data = mainentityData.get(i);
            String dataType = (String)data[3];
            if (EntityRowDataType.isDetailData(dataType)) {
                Map<String, String> rowMemMap = new HashMap(16);
                rowDimColumnIndex.forEach((key, value) -> {
                    Object memberId = data[value];
                    Member member = modelCacheHelper.getMember(key, viewIds.get(key), IDUtils.toLong(memberId));
                    if (member != null) {
                        rowMemMap.put(key, member.getNumber());
                    }

                });
                allRowDimMembers.put(i, rowMemMap);
            }
        }

        Map<String, String> hideDimMembers = getHideDimMembersFromTempConfig(modelCacheHelper, HiddentDimMemMap, viewIds);
        Map<String, Set<String>> dimGroups = new HashMap(16);
        BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
        allRowDimMembers.values().forEach((e) -> {
            BgApplyBillUtils.getInstance().mergeMap(e, dimGroups);
        });
        allColDimMembers.values().forEach((e) -> {
            BgApplyBillUtils.getInstance().mergeMap(e, dimGroups);
        });
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(Long.valueOf(datasetId));
        // Without value columns or detail rows no comparison runs and the grid is not refreshed.
        if (allColDimMembers.size() != 0 && allRowDimMembers.size() != 0) {
            Map<String, String> defaultMembers = BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList, hideDimMembers, (Map)allColDimMembers.values().iterator().next(), (Map)allRowDimMembers.values().iterator().next());
            BgApplyBillUtils.getInstance().mergeMap(defaultMembers, dimGroups);
            // As in queryDimenisonData, duplicate column keys in either list make toMap throw.
            Map<String, BaseColumn> columnMap = (Map)entryColumns.stream().collect(Collectors.toMap((c) -> {
                return c.getKey();
            }, (c) -> {
                return c;
            }));
            Map<String, BaseColumn> bizcolumnMap = (Map)bizColumns2.stream().collect(Collectors.toMap((c) -> {
                return c.getKey();
            }, (c) -> {
                return c;
            }));

            DynamicObjectCollection entrys = (DynamicObjectCollection)this.getModel().getDataEntity(true).getDynamicObjectCollection(MAINSUB_ENTRYENTITY);
            // Map from each business field to the header column key it adds up into.
            Map<String, String> biz_sumcollect = ApplyBillPluginUitl.selectBizEntryAggKeys(bizColumns2);
            Map<String, Set<String>> hcolumnMapSumKeys = new HashMap(16);

            // Inverted to header column key to the set of business fields summed into it, e.g.
            // amount to {amt1, amt2}.
            for (Map.Entry<String, String> entry : biz_sumcollect.entrySet()) {
                String sumfield = entry.getKey();
                String hcolumnkey = entry.getValue();
                Set<String> sumkeys = hcolumnMapSumKeys.computeIfAbsent(hcolumnkey, (s) -> {
                    return new HashSet(16);
                });
                sumkeys.add(sumfield);
            }


            String finalCombineDimensionKey = combineDimensionKey;

            allRowDimMembers.forEach((rowIndex,rowDimMembNums) -> {
                Object[] mainData = mainentityData.get(rowIndex);
                // 查找subentityData中的数据 按照combine key 在bizcolumnIndexMap中找到字段的value为mainRowKey且包含
                // mainRowKey满足条件的为subDatas
                StringBuilder dimStr = new StringBuilder();
                for (BaseColumn col : dimensionCols) {
                    int index = columnIndexes.get(col.getKey()).intValue();
                    Object value = mainData[index];
                    dimStr.append(value == null ? "0" : value.toString()).append("_");
                }

                String dimStr2 = dimStr.toString();
                List<Object[]> subDatas = new ArrayList(16);

                // The combined field's position is the same for every business row; rows with an
                // empty combined field never match.
                for (Object[] bizData : subentityData) {
                    int index = bizcolumnIndexMap.get(finalCombineDimensionKey).intValue();
                    Object combineDimensions = bizData[index];
                    if (combineDimensions != null && this.isMatchEntry(combineDimensions.toString(), dimStr2)) {
                        subDatas.add(bizData);
                    }
                }

                Map<String, String> dimGroup = new HashMap(hideDimMembers);
                dimGroup.putAll(rowDimMembNums);

                allColDimMembers.forEach((key, value) -> {
                    // Header columns without aggregating business fields are not checked here; the
                    // cube compare covers them.
                    if (hcolumnMapSumKeys.containsKey(key)) {
                        Set<String> sumcolumns = (Set)hcolumnMapSumKeys.get(key);
                        if (!sumcolumns.isEmpty()) {
                            BigDecimal sumresult = BigDecimal.ZERO;
                            Map<String, BigDecimal> tabkeyMapValue = new HashMap<>(16);
                            // Each field value counts only if it is BigDecimal or Integer; null
                            // and any other type add zero. For example, tab T1 rows of 100 and 50
                            // and tab T2 row of 30 give T1:150, T2:30 and a total of 180.
                            for(int index = 0; index < subDatas.size(); ++index) {
                                Object[] entry = subDatas.get(index);

                                for (String fieldname : sumcolumns) {
                                    Object entryValue = entry[bizcolumnIndexMap.get(fieldname)];
                                    BigDecimal bvalue = BigDecimal.ZERO;
                                    BaseColumn bizcolumn = bizcolumnMap.get(fieldname);
                                    BigDecimal bizsumvalue = tabkeyMapValue.get(bizcolumn.getBizPlanTabKey());
                                    if (entryValue instanceof BigDecimal) {
                                        bvalue = (BigDecimal)entryValue;
                                    } else if (entryValue instanceof Integer) {
                                        bvalue = new BigDecimal((Integer)entryValue);
                                    }

                                    if (bizsumvalue == null) {
                                        tabkeyMapValue.put(bizcolumn.getBizPlanTabKey(), bvalue);
                                    } else {
                                        bizsumvalue = bizsumvalue.add(bvalue);
                                        tabkeyMapValue.put(bizcolumn.getBizPlanTabKey(), bizsumvalue);
                                    }

                                    sumresult = sumresult.add(bvalue);
                                }
                            }

                            // Currency sums are converted to the template unit; a unit factor of
                            // 10000 turns 1800000 into 180. BigDecimal.divide without a scale
                            // throws ArithmeticException when the quotient does not terminate.
                            if (mainCurrencyColumnKeys.contains(key)) {
                                sumresult = sumresult.divide(unitData);
                            }

                            List<String> bizSumlist = new ArrayList<>(16);

                            Map<String, String> dimGroup_tmp;
                            // Each tab's subtotal is labelled with its tab name; a tab key missing
                            // from tabkeyMapName is labelled null.
                            for (Map.Entry<String, BigDecimal> stringBigDecimalEntry : tabkeyMapValue.entrySet()) {
                                String tabname = tabkeyMapName.get(stringBigDecimalEntry.getKey());
                                bizSumlist.add(tabname + ":" + stringBigDecimalEntry.getValue());
                            }
                            // Built in the same layered order as in the cube compare, only to fill
                            // the dimension columns of a mismatch row.
                            dimGroup_tmp = new HashMap(dimGroup);
                            dimGroup_tmp.putAll(value);
                            dimGroup_tmp.putAll(defaultMembers);
                            BaseColumn column1 = columnMap.get(key);

                            // The sum is never null, so unlike the cube compare no default is
                            // applied before comparing.
                            if (!compareEqual(mainData[columnIndexes.get(key)], sumresult, column1)) {
                                DynamicObject row = entrys.addNew();
                                int billnumberIndex = 2;
                                int billTypeIndex = 1;
                                row.set("sub_billnumber", mainData[billnumberIndex]);
                                row.set("sub_billtype", mainData[billTypeIndex]);
                                row.set("sub_colname", column1.getTitle());
                                row.set("sub_maindata", mainData[columnIndexes.get(key)]);
                                // Per-tab subtotals joined by commas, in HashMap order, next to
                                // the total and the stored header value.
                                row.set("sub_subdata",String.join(",",bizSumlist));
                                row.set("sub_sumsubdata",sumresult);
                                int userDefined = 1;
                                String showColumn = "";

                                // Same dimension-to-column walk as the cube compare, with the sub_
                                // prefix on each column.
                                for(int dimIndex = 0; dimIndex < dimensions.size(); ++dimIndex) {
                                    Dimension dimension = dimensions.get(dimIndex);
                                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                                        showColumn = "sub_userdefined" + userDefined++;
                                    } else {
                                        showColumn =PRE+ fieldIndexMap.get(dimension.getNumber());
                                    }

                                    Member member = modelCacheHelper.getMember(dimension.getNumber(), viewIds.get(dimension.getNumber()), dimGroup_tmp.get(dimension.getNumber()));
                                    if (member != null) {
                                        row.set(showColumn, member.getName() + "\r\n" + member.getNumber());
                                    }
                                }
                            }
                        }
                    }

                });
            });
            this.getView().updateView(MAINSUB_ENTRYENTITY);
        }
    }

    /**
     * 字符串包含
     * @return
     */
    private Boolean isMatchEntry(String combineDimensions,String dimStr){
        // When the lengths are equal, only an exact string match counts. Otherwise every id in the
        // business row's combined field must occur among the header row's ids: 101_202_ against
        // 101_202_303_ matches because {101,202} is contained in {101,202,303}. Java split drops
        // the trailing empty piece after the last underscore.
        if (combineDimensions.length() == dimStr.length()){
            if (StringUtils.equals(combineDimensions,dimStr)){
                return true;
            }
        }else {
            String[] s = combineDimensions.split("_");
            String[] s1 = dimStr.split("_");
            Set<String> combineDimIds = new HashSet<>(Arrays.asList(s));
            Set<String> dimStrIds = new HashSet<>(Arrays.asList(s1));
            if (dimStrIds.containsAll(combineDimIds)){
                return true;
            }
        }
        return false;
    }

    /**
     * 不同类型需赋默认值
     * @param val
     * @param column
     * @return
     */
    private Object setDefaultData(Object val, BaseColumn column){
        // A non-null value is returned unchanged; null stays null when the column has no field
        // type or a type not listed below.
        if (val==null){
            FieldTypeEnum fieldtype = column.getFieldtype();
            if (fieldtype!=null){
                switch (fieldtype){
                    case IntField:
                        val = 0;
                        break;
                    case NumberField:
                        val = BigDecimal.ZERO;
                        break;
                    case TextField:
                    case LongText:
                        val = "";
                        break;
                    case BaseDataField:
                        val = 0L;
                        break;
                    case Boolean:
                        val = Boolean.FALSE;
                        break;
                    default:
                        break;
                }
            }
        }
        return val;
    }

    /**
     * Returns false whenever either value is null, and for every field type other than integer,
     * number and text, so those cells are always reported. Numbers are compared through
     * BigDecimal.compareTo, so 1.0 and 1.00 are equal; non-numeric text in a numeric column makes
     * the BigDecimal constructor throw NumberFormatException.
     */
    private boolean compareEqual(Object val,Object mulVal,BaseColumn column){
        if (val!=null&&mulVal!=null) {
            FieldTypeEnum fieldtype = column.getFieldtype();
            if (fieldtype != null) {
                switch (fieldtype) {
                    case IntField:
                    case NumberField:
                        return new BigDecimal(mulVal.toString()).compareTo(new BigDecimal(val.toString())) == 0;
                    case TextField:
                    case LongText:
                        return mulVal.toString().equals(val.toString());
                }
            }
        }
        return false;
    }

    /**
     * Turns hidden dimension member ids into member numbers through each dimension's view; ids
     * with no member in that view are left out of the result.
     */
    public Map<String, String> getHideDimMembersFromTempConfig(IModelCacheHelper modelCacheHelper,Map<String, Long> hideenM,Map<String, Long> dimViewMap) {
        Map<String, String> memberMap = new HashMap(16);
        //隐藏维度赋值

        for (Map.Entry<String, Long> entry : hideenM.entrySet()) {
            Member member = modelCacheHelper.getMember(entry.getKey(), dimViewMap.get(entry.getKey()), entry.getValue());
            if (member == null)
                continue;
            memberMap.put(entry.getKey(), member.getNumber());
        }

        return memberMap;
    }

}
