/*
 * Describes each table that takes part in a data model transfer as one enum row holding its entity
 * number, form id, database table, an order value, a display name and the columns used to filter
 * and link its rows. Main-table rows carry a model filter column plus id and number columns. Child
 * rows leave those empty, put the linking column in relationField and store the parent table name
 * in the fnumber slot. Static lookups scan values() case-insensitively by number, form id or table
 * name, and the list builders pick rows by showLevel, isMainTable and isMainSubModel. No state
 * exists beyond the constants themselves.
 */
package kd.epm.eb.formplugin.dataModelTrans.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.formplugin.dataModelTrans.constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

/**
 * Each row lists its constructor arguments in this order: number, form id, table, dseq, display
 * name, model filter column, filter condition, relation column, id column, number column,
 * showLevel, isMainTable, isMainSubModel, uniqueFields.
 */
public enum DataModelTransEnum {
	
    /**
     * A main table at level 0 whose model filter column is its own fid, so
     * getModelFilterNameByTableName("t_eb_model") returns "FID".
     */
    model("model","epm_model","t_eb_model", 1,getModel(),"fid","","","fid","fshownumber",0,1,1,""), 																		//预算体系
    /**
     * Together with model these are the only level-0 rows, so getAllMainTableFormID starts with
     * "epm_model" and then "epm_dimension".
     */
    dimension("dimension", "epm_dimension", "t_eb_dimension", 2,getDimension(),"fmodelid","","","fid","fnumber",0,1,1,""),// 预算维度
    /**
     * Level 2 puts this form in the second batch of getAllMainTableFormID, ahead of the
     * member-tree forms declared later. getUniqueFields returns "FDIMENSIONID".
     */
    customproperty("customproperty", "eb_customproperty", "t_eb_customproperty", 3,getCustomproperty(),"fmodelid","","","fid","fnumber",2,1,1,"FDIMENSIONID"), 							//自定义属性
    /**
     * Child-row layout: the model filter and id are empty, fpropertyid links to the parent, and
     * the fnumber slot holds the parent table. So getSecendTableByMainTable("t_eb_customproperty")
     * yields this table and getFIDName gives "FPROPERTYID".
     */
    custompropertyvalue("custompropertyvalue", "eb_custompropertyvalue", "t_eb_custompropertyvalue", 3,getCustompropertyvalue(),"","","fpropertyid","","t_eb_customproperty",2,0,1,""), 			//自定义属性值
    dimensionviewgroup("dimensionviewgroup", "eb_dimensionview_group", "t_eb_dimensionview_group", 3,getDimensionViewGroup(),"fmodelid","","","fid","fnumber",-1,1,1,"FDIMENSIONID"), 				//维度视图组
    dimensionview("dimensionview", "eb_dimensionview", "t_eb_dimensionview", 3,getDimensionview(),"fmodelid","","","fid","fnumber",1,1,1,"FDIMENSIONID"),				//维度视图
    membersaveselect("membersaveselect","eb_membersaveselect","t_eb_membersaveselect", 3,getMembersaveselect(),"","","fviewid","","t_eb_dimensionview",-1,0,1,""), //编制视图选择保存
    /**
     * The membersource condition is raw SQL text that getFilterCondition hands out unchanged. The
     * two-column key comes back from getUniqueFields as "FVIEWID,FDIMENSIONID".
     */
    viewmember("viewmember","eb_viewmember","t_eb_viewmember", 3,getViewmember(),"fmodelid","fmembersource != '7'","","fid","fnumber",-1,1,1,"FVIEWID,FDIMENSIONID"),//视图成员 
    applicationscenario("applicationscenario","eb_applicationscenario","t_eb_applicationscenario", 3,getApplicationScenario(),"fmodelid","","","fid","fnumber",1,1,1,""),//应用场景 
    bizmodel("bizmodel","eb_businessmodel","t_eb_businessmodel", 3,getBizModel(),"fmodelid","","","fid","fnumber",1,1,1,""),//业务模型 
    /**
     * Filters on "fmodel" rather than "fmodelid", so getModelFilterNameByTableName("t_eb_dataset")
     * returns "FMODEL".
     */
    dataset("dataset","eb_dataset","t_eb_dataset", 4, getDataset(),"fmodel","","","fid","fnumber",1,1,1,""),//数据集 
    datasetcatalog("datasetcatalog","eb_datasetcatalog","t_eb_datasetcatalog", 4,getDatasetCatalog(),"fmodelid","","","fid","fnumber",-1,1,1,""),//业务模型分类 
    examine("examine","eb_examine","t_eb_examine", 5,getExamine(),"fmodelid","","","fid","fnumber",1,1,1,""),//勾稽关系
    /**
     * The number column is "fcode", so getFnumberName("t_eb_examinecategory") returns "FCODE"
     * instead of "FNUMBER".
     */
    examinecategory("examinecategory","eb_examinecategory","t_eb_examinecategory", 5,getExamineCategory(),"fmodelid","","","fid","fcode",-1,1,1,"FBUSINESSMODEL"),//勾稽关系分组
    /**
     * isMainSubModel is 0, so when the transfer type is main-sub model, getMainTableFormIDByLevel
     * leaves "eb_rulebatch" out.
     */
    rulebatch("rulebatch","eb_rulebatch","t_eb_rulebatch", 6,getRulebatch(),"fmodel","","","fid","fnumber",-1,1,0,""), // 批量规则
    rulebatchrelation("rulebatchrelation","eb_rulebatchrelation","t_eb_rulebatchrelation", 6,getRulebatchrelation(),"","","frulebatch","","t_eb_rulebatch",-1,0,0,""), // 批量规则
    bizruleset("bizruleset","eb_bizruleset","t_eb_bizruleset", 6,getBizruleset(),"fmodel","","","fid","fnumber",1,1,1,""),//业务规则
    /**
     * The table name t_eb_bizruleformulaacc does not follow the form id, so table lookups and form
     * lookups each need their own value for this row.
     */
    bizrulesetacc("bizrulesetacc","eb_bizrulesetacc","t_eb_bizruleformulaacc", 6,getBizrulesetacc(),"","","fruleid","","t_eb_bizruleset",-1,0,1,""),//业务规则公式方案
    rulefunctionsentity("rulefunctionsentity","eb_rulefunctionsentity","t_eb_rulefunction", 6,getRulefunctionsentity(),"","","fruleid","","t_eb_bizruleset",-1,0,1,""),//业务规则函数
    
   
    dimensionvariable("dimensionvariable","eb_dimensionvariable","t_eb_dimensionvariable", 6, getDimensionPeriodvariable(),"fmodelid","","","fid","fnumber",-1,1,1,"FDIMENSIONID"),//变量-维度 
    periodvariable("periodvariable","eb_periodvariable","t_eb_periodvariable", 6, getPeriodvariable(),"fmodelid","","","fid","fnumber",-1,1,1,""),//周期变量 
    /**
     * The number column is empty, so getFnumberName("t_eb_rulevariable") returns an empty string,
     * not the "FNUMBER" default for unknown tables.
     */
    variableset("variableset","eb_rule_varible","t_eb_rulevariable", 6,getVariableSet(),"fmodelid","","","fid","",-1,1,1,""),//变量赋值
   
    
    templateentity("templateentity","eb_templateentity","t_eb_template", 7,getTemplateentity(),"fmodelid","","","fid","fnumber",1,1,1,""),//预算模板 
    templatecatalog("templatecatalog","eb_templatecatalog","t_eb_templatecatalog", 7,getTemplatecatalog(),"fmodelid","","","fid","fnumber",-1,1,1,""),//预算模板分类 
    weavedescentity("weavedescentity","eb_weavedescentity","t_eb_weavedescentity", 7,getTemplatecatalog(),"","","ftemplateid","","t_eb_template",-1,0,1,""),//预算模板 
    /**
     * A child row that still names fmodelid. getModelFilterNameByTableName returns "FMODELID" for
     * it, while getFIDName returns the relation column "FTEMPLATEID".
     */
    dimproperty("dimproperty","eb_dimproperty","t_eb_dimpropertysetting", 7,getDimproperty(),"fmodelid","","ftemplateid","","t_eb_template",-1,0,1,""),//模板自定义属性设置
    /**
     * Although fid is set here, isMainTable 0 makes getFIDName return "FTEMPLATE" from
     * relationField. The fid value is reached only through getFID.
     */
    templateexportinfo("templateexportinfo","eb_exportinfo","t_eb_exportinfo", 7,getExportInfo(),"","","ftemplate","fid","t_eb_template",-1,0,0,""),//模板导出样式信息
  
    offsetrule("offsetrule","eb_offsetrule","t_eb_offsetrule", 8,getOffsetrule(),"fmodelid","","","fid","fnumber",1,1,0,""),//抵销规则
    /**
     * The child links to its parent rule through a column named "fid".
     * getFIDName("t_eb_offsetentry") therefore returns "FID" through the relation branch, not the
     * main-table branch.
     */
    offsetentry("offsetentry","eb_offsetentry","t_eb_offsetentry", 8,getOffsetentry(),"fmodelid","","fid","","t_eb_offsetrule",-1,0,0,""),//抵销分录 
    offsetrulecatalog("offsetrulecatalog","eb_offsetrulecatalog","t_eb_offsetrulecatalog", 8,getOffsetrulecatalog(),"fmodelid","","","fid","fnumber",-1,1,0,""),//抵销规则分组 
   
    currencyconvert("currencyconvert","eb_currencyconvertschem","t_eb_currencyconvertschem", 10,getCurrencyconvert(),"fmodelid","","","fid","fnumber",1,1,0,""),//币种折算
    diffanalyzescheme("diffanalyzescheme","eb_diffanalyzescheme","t_eb_diffanalyzescheme", 10,getDiffanalyzescheme(),"fmodelid","","","fid","fnumber",-1,1,0,""),//多维分析方案
    execanalyzescheme("execanalyzescheme","eb_execschemeentity","t_eb_execschemeentity", 10,getExecAnalyzeScheme(),"fmodelid","","","fid","fnumber",-1,1,0,""),//执行分析方案

    /**
     * The constant name and the number differ. getEnumByNumber("dimensionrelation") finds this
     * row, while valueOf needs "epm_dimensionrelation".
     */
    epm_dimensionrelation("dimensionrelation", "epm_dimensionrelation", "t_eb_dimensionrelation", 14,getDimensionRelationName(),"fmodelid","","","fid","fnumber",-1,1,0,""),// 维度关系方案
    /**
     * A child of t_eb_dimensionrelation linked by frelationid. Its dseq of 20 is the largest in
     * the enum.
     */
    dimmemberrelation("dimmemberrelation","epm_dimmemberrelation","t_eb_dimmemberrelation", 20,getDimmemberRelation(),"","","frelationid","","t_eb_dimensionrelation",-1,0,0,""),//维度成员关系       

    /**
     * There is no model filter column, so getModelFilterNameByTableName("t_eb_analysiscanvas")
     * returns "", not the "FID" fallback used for unknown tables.
     */
    analysiscanvas("analysiscanvas","eb_analysiscanvas","t_eb_analysiscanvas", 11,getAnalysisCanvas(),"","","","fid","fnumber",1,1,1,""),//沙盘模拟
    analysiscanvasbox("analysiscanvasbox","eb_analysiscanvas_box","t_eb_analysiscanvas_box", 11,getAnalysisCanvasBox(),"","","fcanvasid","","t_eb_analysiscanvas",-1,0,0,""),//沙盘模拟
 
    mainsubmodelbase("mainsubmodelbase","eb_mainsubmodel_base","t_eb_mainsubmodel", 14,getMainSubModelBase(),"","","","fid","fnumber",-1,1,0,""), 					//主子体系暂存

    /**
     * Filters by "fsubmodel" and has no number column, so getFnumberName for its table returns "".
     */
    mainsubmodelsynclog("mainsubmodelsynclog","bgmd_submodelsync_log","t_eb_submodelsync_log", 15,getMainSubModelSyncLog(),"fsubmodel","","","fid","",-1,1,0,""),		//主子体系同步日志

    /**
     * Member-tree rows restart dseq from 1 and are all main tables at showLevel 2. getNumber
     * lowercases the mixed-case number, so "Entity" is reported as "entity".
     */
    Entity("Entity", "epm_entitymembertree", "t_eb_StructOfEnt", 1,getEntity(),"fmodelid","fmembersource != '7'","","fid","fnumber",2,1,1,""),
    Account("Account","epm_accountmembertree","t_eb_StructOfAccount", 2,getAccount(),"fmodelid","fmembersource != '7'","","fid","fnumber",2,1,1,""),
    /**
     * Like the other member-tree rows, the membersource filter here sits in the filterCondition
     * slot and relationField is empty, so getFilterCondition returns the filter text and
     * getRelationField returns "" for this row.
     */
    Year("Year","epm_yearmembertree","t_eb_StructOfFY", 3,getYear(),"fmodelid","fmembersource != '7'","","fid","fnumber",2,1,1,""),
    Period("Period","epm_periodmembertree","t_eb_StructOfPeriod", 4,getPeriod(),"fmodelid","fmembersource != '7'","","fid","fnumber",2,1,1,""),
    BudgetPeriod("BudgetPeriod","epm_bperiodmembertree","t_eb_structofbperiod", 5,getBudgetPeriod(),"fmodelid","fmembersource != '7'","","fid","fnumber",2,1,1,""),
    Version("Version","epm_versionmembertree","t_eb_StructOfVersion", 6,getVersion(),"fmodelid","fmembersource != '7'","","fid","fnumber",2,1,1,""),
    Currency("Currency","epm_currencymembertree","t_eb_StructOfCurrency", 7,getCurrency(),"fmodelid","fmembersource != '7'","","fid","fnumber",2,1,1,""),
    AuditTrail("AuditTrail","epm_audittrialmembertree","t_eb_StructOfAuditTrial", 8,getAuditTrail(),"fmodelid","fmembersource != '7'","","fid","fnumber",2,1,1,""),
    ChangeType("ChangeType","epm_changetypemembertree","t_eb_structofchangetype", 9,getChangeType(),"fmodelid","fmembersource != '7'","","fid","fnumber",2,1,1,""),
    InternalCompany("InternalCompany","epm_icmembertree","t_eb_structoficentity", 10,getInternalCompany(),"fmodelid","fmembersource != '7'","","fid","fnumber",2,1,1,""),
    DataType("DataType","epm_datatypemembertree","t_eb_structofdatetype", 11,getDataType(),"fmodelid","fmembersource != '7'","","fid","fnumber",2,1,1,""),
    Metric("Metric","epm_metricmembertree","t_eb_structofmetric", 12,getMetric(),"fmodelid","fmembersource != '7'","","fid","fnumber",2,1,1,""),
  //自定义维度成员  epm_userdefinedmembertree
    userdefine("userdefine","epm_userdefinedmembertree","t_eb_structofdefined", 13,getuserdefine(),"fmodelid","fmembersource != '7'","","fid","fnumber",2,1,1,"FDIMENSIONID"),
    
        
    ;

    private String number;              // 标识
    private String formId;             // 单据标识
    private String tableName;           // 表名
    /**
     * Values run from 1 to 20 and repeat across rows. No method in this enum sorts or compares by
     * it.
     */
    private int dseq;                   // 操作顺序
    private MultiLangEnumBridge chineseName;   // 中文名
    private String filterModelFieId; //数据过滤标识
    private String filterCondition; //数据过滤条件
    /**
     * Column linking a child row to its parent. It is empty on main-table rows.
     */
    private String relationField;
    /**
     * Id column of a main table. getFIDName uses it only when isMainTable is 1.
     */
    private String fid;
    /**
     * Number column on main tables. On child rows it holds the parent table name, which is the
     * value getSecendTableByMainTable matches against.
     */
    private String fnumber;
    /**
     * Batch level, always -1, 0, 1 or 2. It is read by getNumberByLevel and
     * getMainTableFormIDByLevel.
     */
    private int showLevel;
    private int isMainTable; 	//是否为主表
    /**
     * 1 or 0. It is checked only when the transfer type reports itself as main-sub model.
     */
    private int isMainSubModel; //是否主子体系数据关联实体
    /**
     * Comma-separated column list, or an empty string on most rows.
     */
    private String uniqueFields;
    
    /**
     * Each factory builds a fresh MultiLangEnumBridge from a text, a key and a module name.
     * Constants call them in their initializers, so every constant holds its own bridge.
     */
    private static MultiLangEnumBridge getCentralAppType() {
		return new MultiLangEnumBridge("审批类型", "ApprovalTypeListPlugin_9", "epm-eb-formplugin");
	}
    
    private static MultiLangEnumBridge getCentralAppRel() {
		return new MultiLangEnumBridge("审批关系", "DataModelTransEnum_51", "epm-eb-formplugin");
	}
    private static MultiLangEnumBridge getCentralAppPlan() {
		return new MultiLangEnumBridge("审批方案", "ApprovePlanListPlugin_6", "epm-eb-formplugin");
	}
    
    private static MultiLangEnumBridge getApplyTemplateLog() {
        return new MultiLangEnumBridge("申报模板分类", "DataModelTransEnum_52", "epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getApplyTemplate() {
        return new MultiLangEnumBridge("申报模板", "TemplateUserPermPlugin_19", "epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getApplyTemplate_Config() {
        return new MultiLangEnumBridge("申报模板配置", "DataModelTransEnum_39", "epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getMultiDimRelationName() {  //多维度映射关系方案
    	return new MultiLangEnumBridge("维度映射关系方案","DataModelTransEnum_40","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getDimensionRelationName() {  //维度关系方案
    	return new MultiLangEnumBridge("维度关系方案","DataModelTransEnum_42","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getDimmemberRelation() {  //维度成员关系
    	return new MultiLangEnumBridge("维度成员关系","DimensionRelationListPlugin_10","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getMultiDimmemRelationName() {  //多维度成员关系方案
    	return new MultiLangEnumBridge("多维度成员关系","DataModelTransEnum_41","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getDiffanalyzescheme() {  //多维分析方案
    	return new MultiLangEnumBridge("多维分析方案","ExecuteAnalyseSchemeListPlugin_5","epm-eb-formplugin");
    }
    
    /**
     * Unlike its neighbours, this key is taken from the "epm-eb-common" module.
     */
    private static MultiLangEnumBridge getExecAnalyzeScheme() {  //执行分析方案
    	return new MultiLangEnumBridge("执行分析方案","MemberQuoteResourceEnum_36","epm-eb-common");
    }
    
    private static MultiLangEnumBridge getMember_Quote() {// 维度实体多语言
        return new MultiLangEnumBridge("维度成员引用实体", "DataModelTransEnum_50", "epm-eb-formplugin");
    }
    
    private static  MultiLangEnumBridge getuserdefine() {  //自定义维度成员
    	return new MultiLangEnumBridge("自定义维度成员","DataModelTransEnum_37","epm-eb-formplugin");
    }
    
    private static  MultiLangEnumBridge getMetric() {
    	return new MultiLangEnumBridge("度量","DataModelTransEnum_36","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getDataType() {
    	return new MultiLangEnumBridge("数据类型","DataModelTransEnum_35","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getInternalCompany() {
    	return new MultiLangEnumBridge("往来组织","DataModelTransEnum_34","epm-eb-formplugin");
    } 
    
    private static MultiLangEnumBridge getChangeType() {
    	return new MultiLangEnumBridge("变动类型","DataModelTransEnum_33","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getAuditTrail() {
    	return new MultiLangEnumBridge("审计线索","DataModelTransEnum_32","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getCurrency() {
    	return new MultiLangEnumBridge("币种","DataModelTransEnum_31","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getVersion() {
    	return new MultiLangEnumBridge("版本","DataModelTransEnum_30","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getBudgetPeriod() {
    	return new MultiLangEnumBridge("预算期间","DataModelTransEnum_29","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getPeriod() {
    	return new MultiLangEnumBridge("期间","DataModelTransEnum_28","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getYear() {
    	return new MultiLangEnumBridge("财年","DataModelTransEnum_27","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getAccount() {
    	return new MultiLangEnumBridge("科目","DataModelTransEnum_26","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getEntity() {
    	return new MultiLangEnumBridge("组织","DataModelTransEnum_25","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getCurrencyconvert() {
    	return new MultiLangEnumBridge("货币折算","DataModelTransEnum_24","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getCustompropertyvalue() {
    	return new MultiLangEnumBridge("自定义属性值","DataModelTransEnum_23","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getCustomproperty() {
    	return new MultiLangEnumBridge("自定义属性","DataModelTransEnum_22","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getBroadcase() {
    	return new MultiLangEnumBridge("广播方案","DataModelTransEnum_21","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getOffsetrulecatalog() {
    	return new MultiLangEnumBridge("抵销规则分类 ","DataModelTransEnum_20","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getOffsetentry() {
    	return new MultiLangEnumBridge("抵销分录","DataModelTransEnum_19","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getOffsetrule() {
    	return new MultiLangEnumBridge("抵销规则","DataModelTransEnum_18","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getDimproperty() {
    	return new MultiLangEnumBridge("模板自定义属性设置","DataModelTransEnum_17","epm-eb-formplugin");//模板自定义属性设置
    }
    
    private static MultiLangEnumBridge getTemplatecatalog() {
    	return new MultiLangEnumBridge("预算模板分类","DataModelTransEnum_16","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getTemplateentity() {
    	return new MultiLangEnumBridge("预算模板","DataModelTransEnum_15","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getExportInfo() {
    	return new MultiLangEnumBridge("模板预览样式","DataModelTransEnum_53","epm-eb-formplugin");
    }
    
    private static  MultiLangEnumBridge getDimensionPeriodvariable() {  //变量-维度
    	return new MultiLangEnumBridge("变量-维度","DataModelTransEnum_38","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getPeriodvariable() {
    	return new MultiLangEnumBridge("变量","DataModelTransEnum_14","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getVariableSet() {
    	return new MultiLangEnumBridge("变量赋值","DataModelTransEnum_43","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getRulefunctionsentity() {
    	return new MultiLangEnumBridge("业务规则函数","DataModelTransEnum_13","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getRulebatch() {
    	return new MultiLangEnumBridge("批量规则","DataModelTransEnum_46","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getRulebatchrelation() {
    	return new MultiLangEnumBridge("业务规则","DataModelTransEnum_47","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getBizrulesetacc() {
    	return new MultiLangEnumBridge("业务规则公式","DataModelTransEnum_12","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getBizruleset() {
    	return new MultiLangEnumBridge("业务规则","DataModelTransEnum_11","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getExamineCategory() {
    	return new MultiLangEnumBridge("勾稽关系分组","DataModelTransEnum_10","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getExamine() {
    	return new MultiLangEnumBridge("勾稽关系","DataModelTransEnum_9","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getDatasetCatalog() {
    	return new MultiLangEnumBridge("业务模型分类","DataModelTransEnum_8","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getDataset() {
    	return new MultiLangEnumBridge("数据集","DataModelTransEnum_7","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getBizModel() {
    	return new MultiLangEnumBridge("业务模型","DataModelTransEnum_6","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getApplicationScenario() {
    	return new MultiLangEnumBridge("应用场景","DataModelTransEnum_5","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getViewmember() {
    	return new MultiLangEnumBridge("视图成员","DataModelTransEnum_4","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getMembersaveselect() {
    	return new MultiLangEnumBridge("编制视图选择保存","DataModelTransEnum_3","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getDimensionViewGroup() {
    	return new MultiLangEnumBridge("维度视图组","DataModelTransEnum_54","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getDimensionview() {
    	return new MultiLangEnumBridge("维度视图","DataModelTransEnum_2","epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getDimension() {
    	return new MultiLangEnumBridge("预算维度","DataModelTransEnum_1","epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getModel() {        //预算体系
        return new MultiLangEnumBridge("预算体系", "DataModelTransEnum_0", "epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getAnalysisCanvas() {     
        return new MultiLangEnumBridge("沙盘模拟", "DataModelTransEnum_44", "epm-eb-formplugin");
    }
    private static MultiLangEnumBridge getAnalysisCanvasBox() {
        return new MultiLangEnumBridge("沙盘模拟沙盘", "DataModelTransEnum_45", "epm-eb-formplugin");
    }
    
    private static MultiLangEnumBridge getMainSubModelBase() {
        return new MultiLangEnumBridge("主子体系暂存", "DataModelTransEnum_48", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMainSubModelSyncLog() {
        return new MultiLangEnumBridge("主子体系同步日志", "DataModelTransEnum_49", "epm-eb-formplugin");
    }
    
    
    /**
     * Stores the arguments exactly as given. Case is normalised only in the getters, so a constant
     * may hold "t_eb_StructOfEnt" while getTableName returns "t_eb_structofent".
     */
    DataModelTransEnum(String number, String formId, String tableName, int dseq, MultiLangEnumBridge chineseName
    ,String filterModelFieId,String filterCondition,String relationField,String fid,String fnumber,int showLevel,int isMainTable,int isMainSubModel,String uniqueFields) {
        this.number = number;
        this.formId = formId;
        this.tableName = tableName;
        this.dseq = dseq;
        this.chineseName = chineseName;
        this.filterModelFieId = filterModelFieId;
        this.relationField = relationField;
        this.filterCondition = filterCondition;
        this.fid = fid;
        this.fnumber = fnumber;
        this.showLevel = showLevel;
        this.isMainTable = isMainTable;
        this.isMainSubModel = isMainSubModel;
        this.uniqueFields = uniqueFields;
    }

    
    public String getUniqueFields() {
		// Upper-cases with the default locale. Most rows stored "", so they return "".
		return uniqueFields.toUpperCase(Locale.getDefault());
	}


	public String getNumber() {
        // For example, "BudgetPeriod" becomes "budgetperiod". The lookups below compare ignoring
        // case, so callers may pass either form.
        return number.toLowerCase();
    }
    
    public String getFormID() {
        return formId.toLowerCase();
    }

    public int getDseq() {
        return dseq;
    }

    public String getTableName() {
    	return tableName.toLowerCase();
    }

    public String getChineseName() {
        // The bridge is asked for its text on every call, and the result is not cached in the
        // enum.
        return chineseName.loadKDString();
    }

    public String getFilterModelField() {
        // For example, "fmodelid" becomes "FMODELID". Child rows with an empty slot return "".
        return filterModelFieId.toUpperCase(Locale.getDefault());
    }
    
    public String getRelationField() {
        return relationField.toUpperCase(Locale.getDefault());
    }
    
    public String getFilterCondition() {
        // The only string getter that returns its value without changing case.
        return filterCondition;
    }
    public String getFID() {
    	return fid.toUpperCase(Locale.getDefault());
    }
    public String getFnumber() {
    	// On child rows this returns the parent table upper-cased, for example
    	// "T_EB_CUSTOMPROPERTY".
    	return fnumber.toUpperCase(Locale.getDefault());
    }
    
    public int getShowLevel() {
    	return showLevel;
    }
    
    public int getIsMainTable() {
    	return isMainTable;
    }
    
    public int getIsMainSubModel() {
        return isMainSubModel;
    }
    
    public static DataModelTransEnum getEnumByNumber(String number) {
        // Linear scan over values() that returns the first row whose number matches, ignoring
        // case. It returns null when nothing matches, and a null argument throws
        // NullPointerException.
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (number.equalsIgnoreCase(se.getNumber())) {
                return se;
            }
        }
        return null;
    }
    
    public static DataModelTransEnum getEnumByFormID(String formid) {
        // The same scan keyed on form id, so "EPM_MODEL" finds model. A null argument throws
        // NullPointerException.
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (formid.equalsIgnoreCase(se.getFormID())) {
                return se;
            }
        }
        return null;
    }
    
    public static DataModelTransEnum getEnumByTableName(String tablename) {
        // The same scan keyed on table name, so "T_EB_STRUCTOFENT" finds Entity.
        for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (tablename.equalsIgnoreCase(se.getTableName())) {
                return se;
            }
        }
        return null;
    }
    
    
   /**
    * 根据主表fnumber 获取二级表
    */
    public static Set<String> getSecendTableByMainTable(String mainTableName){
    	// Matches the argument against the fnumber slot, which child rows fill with their parent
    	// table. For example, "t_eb_dimensionview" yields {"t_eb_membersaveselect"}. The set is
    	// empty when no row points at the name.
    	Set<String> returnSet=new HashSet<String>(16);
    	for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (mainTableName.equalsIgnoreCase(se.getFnumber())) {
            	returnSet.add(se.getTableName());
            }
        }
    	return returnSet;
    }
    
    public static List<String> getSecendTables(){
    	// Collects every row with isMainTable 0 in declaration order, so the list begins
    	// "t_eb_custompropertyvalue", "t_eb_membersaveselect".
    	List<String> returnSet=new ArrayList<String>(16);
    	for (DataModelTransEnum se : DataModelTransEnum.values()) {
            if (se.getIsMainTable()==0) {
            	returnSet.add(se.getTableName().toLowerCase());
            }
        }
    	return returnSet;
    }
    
    
    
    public static boolean includeFormid(String formid) {
        // True exactly when getEnumByFormID would return a row for the same argument.
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for( DataModelTransEnum t : ft) {
            if( formid.equalsIgnoreCase(t.getFormID())) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean includeTableName(String tableName) {
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for( DataModelTransEnum t : ft) {
            if( tableName.equalsIgnoreCase(t.getTableName())) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean includeNumber(String number) {
        DataModelTransEnum[] ft = DataModelTransEnum.values();
        for( DataModelTransEnum t : ft) {
            if( number.equalsIgnoreCase(t.getNumber())) {
                return true;
            }
        }
        return false;
    }
   
    public static String getNumberByFormID(String formId) {
    	// Returns null for an unknown form id, and otherwise the lower-cased number.
    	DataModelTransEnum dataM=getEnumByFormID(formId);
    	if(dataM==null) {
    		return null;
    	}
    	return dataM.getNumber();
    }
    
    public static String getModelFilterNameByFormId(String formId) {
    	// Unknown forms fall back to "FID", and rows with no model filter give "". For example,
    	// "eb_dataset" gives "FMODEL".
    	DataModelTransEnum dataM=getEnumByFormID(formId);
    	if(dataM==null) {
    		return "FID";
    	}
    	return dataM.getFilterModelField().toUpperCase();
    }
    
    public static String getModelFilterNameByTableName(String tableName) {
    	// Same as the form-id variant but keyed on table: "t_eb_businessmodel" gives "FMODELID",
    	// and "t_eb_custompropertyvalue" gives "".
    	DataModelTransEnum dataM=getEnumByTableName(tableName);
    	if(dataM==null) {
    		return "FID";
    	}
    	return dataM.getFilterModelField().toUpperCase();
    }
    
    public static String getFnumberName(String tableName) {
    	// Unknown tables give "FNUMBER". A child table gives its parent table upper-cased, for
    	// example "t_eb_weavedescentity" gives "T_EB_TEMPLATE".
    	DataModelTransEnum dataM=getEnumByTableName(tableName);
    	if(dataM==null) {
    		return "FNUMBER";
    	}
    	if(dataM.getIsMainTable()==1) {
    		return dataM.getFnumber().toUpperCase();
    	}
    	return dataM.getFnumber().toUpperCase();
    }
    
    public static String getFIDName(String tableName) {
    	// Main tables give their id column, child tables give their relation column, and unknown
    	// tables give "FID". For example, "t_eb_rulebatchrelation" gives "FRULEBATCH".
    	DataModelTransEnum dataM=getEnumByTableName(tableName);
    	if(dataM==null) {
    		return "FID";
    	}
    	if(dataM.getIsMainTable()==1) {
    		return dataM.getFID().toUpperCase();
    	}
    	return dataM.getRelationField().toUpperCase();
    }
    
    
    public static String getTableNameByFormID(String formID) {
    	// Returns null for an unknown form, and otherwise the lower-cased table name.
    	DataModelTransEnum dataM=getEnumByFormID(formID);
    	if(dataM!=null) {
    		return dataM.getTableName();
    	}
    	return null;
    }
    
    public static String getFilterConditionByTableName(String tableName) {
    	// Returns the stored condition unchanged, "" for rows with none, and null for unknown
    	// tables.
    	DataModelTransEnum dataM=getEnumByTableName(tableName);
    	if(dataM!=null) {
    		return dataM.getFilterCondition();
    	}
    	return null;
    }
    
    public static String getRelationFieldByTableName(String tableName) {
    	// Unlike getFIDName, this returns "" for main tables, because their relation slot is
    	// empty. Unknown tables still get "FID".
    	DataModelTransEnum dataM=getEnumByTableName(tableName);
    	if(dataM!=null) {
    		return dataM.getRelationField();
    	}
    	return "FID";
    }
    
  
    public static String getFormIDByTableName(String tableName) {
    	// Returns null for unknown tables, and otherwise the lower-cased form id.
    	DataModelTransEnum dataM=getEnumByTableName(tableName);
    	if(dataM!=null) {
    		return dataM.getFormID();
    	}
    	return null;
    }

    
  
    public static List<String> getCatalogTableEnum(){
    	// Reads the raw tableName fields of the four catalog rows in a fixed order: dataset,
    	// examine, template and offset-rule catalogs.
    	List<String> list=new ArrayList<String>(10);
    	list.add(datasetcatalog.tableName);
    	list.add(examinecategory.tableName);
    	list.add(templatecatalog.tableName);
    	list.add(offsetrulecatalog.tableName);
    	
    	return list;
    	
    }
    
    
    
    
	public static List<String> getNumberByLevel(int showlevel) {
		// Includes child rows as well as main rows. For example, level 0 gives ["model",
		// "dimension"], and level 2 includes "custompropertyvalue" as well as the member trees.
		List<String> returnArray = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);

		DataModelTransEnum[] ft = DataModelTransEnum.values();
		for (DataModelTransEnum t : ft) {
			if (t.getShowLevel() == showlevel) {
				returnArray.add(t.getNumber());
			}
		}
		return returnArray;
	}
    
  
	
	public static List<String> getMainTableFormIDByLevel(int showlevel, int transType) {
		List<String> returnArray = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);

		// Asks OutputTypeEnum for the type matching transType once, before the loop, and keeps
		// only whether it is main-sub model.
		boolean isMainSubModelType = OutputTypeEnum.values(transType).isMainSubModel();

		DataModelTransEnum[] ft = DataModelTransEnum.values();
		for (DataModelTransEnum t : ft) {
			// For main-sub model transfers a main row must also have isMainSubModel 1. Otherwise
			// every main row at the level is kept, in declaration order.
			if (isMainSubModelType) {
				if (t.getIsMainTable() == 1 && t.getShowLevel() == showlevel && t.getIsMainSubModel() == 1) {
					returnArray.add(t.getFormID());
				}
			} else {
				if (t.getIsMainTable() == 1 && t.getShowLevel() == showlevel) {
					returnArray.add(t.getFormID());
				}
			}
		}
		return returnArray;
	}
    
	
	 /**
     * 获取所有的需要处理的主表
     * @param transType
     * @return
     */
    public static List<String> getAllMainTableFormID(int transType){
    	// Gathers levels in the order 0, 2, 1, -1. Every row has one of these levels, so each main
    	// form passing the transfer-type filter appears once: first epm_model and epm_dimension,
    	// then eb_customproperty and the member trees, then level 1 and level -1 forms.
    	List<String> returnArray = new ArrayList<>(DataModelConstant.ARRAYDEFAULTSIZE);
    	returnArray.addAll(getMainTableFormIDByLevel(0, transType));
		returnArray.addAll(getMainTableFormIDByLevel(2, transType));
		returnArray.addAll(getMainTableFormIDByLevel(1, transType));
		returnArray.addAll(getMainTableFormIDByLevel(-1, transType));
    	
    	return returnArray;
    }
    
    /**
     * 新建预算时，预置数据中存在的FORM
     * 
     * @return
     */
    public static Set<String> getNewEbIgnoreForm(){
    	// Collects the raw number fields, not form ids. The set ends up with five entries:
    	// bizmodel, dataset, applicationscenario, offsetrule and analysiscanvas.
    	Set<String> result=new HashSet<>();
    	result.add(bizmodel.number);
    	result.add(dataset.number);
    	
    	result.add(applicationscenario.number);
    	result.add(bizmodel.number);
    	result.add(offsetrule.number);
    	result.add(analysiscanvas.number);
    	return result;
    }
    
    
    public static Set<String> getNewEbIgnoreTable(){
    	// The table-name counterpart of getNewEbIgnoreForm. It yields t_eb_businessmodel,
    	// t_eb_dataset, t_eb_applicationscenario, t_eb_offsetrule and t_eb_analysiscanvas.
    	Set<String> result=new HashSet<>();
    	result.add(bizmodel.tableName);
    	result.add(dataset.tableName);
    	
    	result.add(applicationscenario.tableName);
    	result.add(bizmodel.tableName);
    	result.add(offsetrule.tableName);
    	result.add(analysiscanvas.tableName);
    	return result;
    }

    
}
