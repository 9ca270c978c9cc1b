/*
 * Edits one column of an apply template in a dialog and hands the whole updated column list back
 * to the opener as JSON. On open it reads the opener's column list, dimension layout and dataset,
 * copies the chosen column into form fields, and sets which fields show for the column type. The
 * working column list is kept as JSON in the page cache under templatecolumns_cache, and every
 * reader parses it again, so a change to a parsed copy counts only after setCacheColumns writes it
 * back. On OK, calculated, number and dimension-data columns cancel the operation and ask the
 * formula editor control for its text; its backAllItem event then finishes the save in
 * handleFormu. Every other type is built and returned in afterDoOperation. Picked member ranges
 * travel through two page cache entries, and each row of entryentity pairs one dimension with an
 * optional member.
 */
package kd.epm.eb.formplugin.applytemplate;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimAreaCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DateColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EnumColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.FixedValueColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberType;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.ShowOptionEnum;
import kd.epm.eb.common.applytemplatecolumn.SourceTextEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.enums.MetricDatatypeEnum;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.ApplyDimAreaPanelEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * Plugin for the column settings form: it shows and hides fields by column type, and clears
 * dependent values when a field changes.
 *
 * desc: 申报模板列的表单插件
 * 预算模板编辑列设置页面
 * Form plugin that edits one template column. Each set* method copies a column into form fields,
 * and each get* method builds the column back from them.
 * Form plugin for column settings in the apply-template feature:
 * building and reading calculate, number and dimension-related columns,
 * formula rebuilding, and showing or hiding form fields by column type.
 * 模板列设置
 */
public class FormColumnSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
		ClickListener, BeforeF7SelectListener {

	private static final Log log = LogFactory.getLog(FormColumnSettingPlugin.class);

	private static final String TYPE = "type";

	private static final String COLUMN_KEY = "key";
	private static final String SORT = "sort";

	private static final String TITLE = "title";

	private static final String COLUMNCATEGORY = "columncategory";

	private static final String ISMUSTINPUT = "ismustinput";

	private static final String ISPULLFROMMODEL = "ispullfrommodel";

	private static final String ISDOUBLETITLE = "isdoubletitle";

	private static final String GROUPTITLE = "grouptitle";

	private static final String BEFORESUBMITNOLOOK = "beforesubmitnolook";

	private static final String ISRELATIONDIMENSION = "isrelationdimension";

	private static final String DISPLAYOPTION = "displayoption";

	private static final String VALUE_FIELD = "valuefield";

	/**
	 * 运算字符
	 */
	private static final Map<String, String> operationCharacter = new HashMap<>();
	/**
	 * 自定义数据类型控件
	 */
	private static final String CUSTOM_CONTROL = "customcontrolap";

	private static final String COLUMNS_TREE = "columnstree";

	/**
	 * 【取值来源】底部账册
	 */
	private static final String BUSSINESSMODELID = "bussinessmodelid";
	/**
	 * 【参照账册】
	 */
	private static final String RELATIONBUSSINESSMODELID = "relationbussinessmodelid";
	/**
	 * 【来源账册】
	 */
	private static final String FROMBUSSINESSMODELID = "frombussinessmodelid";
	/**
	 * 【维度】
	 */
	private static final String DIMENSIONID = "dimensionid";
	/**
	 * 【参照维度】
	 */
	private static final String RELATIONDIMENSIONID = "relationdimensionid";
	/**
	 * 【成员】
	 */
	private static final String DIMENSIONMEMBERRANGEID = "dimensionmemberrangeid";
	/**
	 * 【成员范围】缓存控制
	 */
	private static final String CACHE_DIMENRANGE = "CACHE_DIMENRANGE";
	/**
	 * 【维度关系来源】
	 */
	private static final String DIMENSIONRELATIONIDTYPE = "dimensionrelationidtype";
	/**
	 * 【维度关系】
	 */
	private static final String DIMENSIONRELATIONID = "dimensionrelationid";
	/**
	 * 【参照维度关系】
	 */
	private static final String RELADIMENSIONRELATIONID = "reladimensionrelationid";
	/**
	 * 【指标】
	 */
	private static final String METRICMEMBERID = "metricmemberid";
	/**
	 * 【列合计】
	 */
	private static final String ISSUMMARY = "issummary";
	/**
	 * 【合计标题】
	 */
	private static final String HCOLUMNKEY = "hcolumnkey";
	private static final String E_DIMENSIONMEMBERTEXT = "e_dimensionmembertext";

	/**
	 * Category passed by the opener as columnCategory. It is stamped on every built column, limits
	 * the duplicate checks and the columns tree, and prefixes new keys, so a category of e gives
	 * keys such as e_ followed by a short id.
	 */
	private String columnCategory = "";
	/**
	 * True when the opener passed a non-empty columnkey. Only a new column (false) gets the
	 * opener's dataset written into bussinessmodelid in afterCreateNewData.
	 */
	private boolean isEdit = false;
	/**
	 * Key of the column being edited, read once in initialize. The builders also read the same
	 * custom parameter directly.
	 */
	private String columnKey = "";

	/**
	 * Key of the opener's page cache entry that holds the template's dimension layout as a JSON
	 * list of TempDimConfig.
	 */
	private static final String ALLPOINT = "allPoint";
	/**
	 * 【是否百分比】
	 */
	private static final String ispercentage= "ispercentage";
	/**
	 * 【否】
	 */
	private static final String nopercentage= "nopercentage";
	/**
	 * 【保留小数位】
	 */
	private static final String decimaldigit= "decimaldigit";
	/**
	 * 【行/列合计】 页签
	 */
	private static final String RANKPANEL = "panel4";

	/**
	 * 【数据行】 页签
	 */
	private static final String ROWPANEL = "panel3";

	private static final String SOURCETEXT = "sourcetext";
	/**
	 * Dimension layout of the template taken from the opener in initialize, with each entry tagged
	 * by panel (panel3 for data rows, panel4 for row/column totals). getDimIds and getDimParam
	 * filter it by panel. It stays null when there is no parent view or the parent cache has no
	 * such entry.
	 */
	private List<TempDimConfig> parentCacheDataToDissList;
	/**
	 * 来源账册id
	 */
	private long fromParentBussinessId = 0;
	/**
	 * 是否维度关系
	 */
	private static final String IS_DIMENSION_RELATIONID = "isdimensionrelationid";
	/**
	 * 维度关系
	 */
	private static final String DIMENSION_RELATION_SCHEMA = "dimensionrelationschema";
	/**
	 * 是否隐藏
	 */
	private static final String IS_HIDE = "ishide";
	/**
	 * 是否只读
	 */
	private static final String READONLY = "readonly";
	/**
	 * 报表模板
	 */
	private static final String REPORT_TEMPLATES= "reporttemplates";
	/**
	 * 是否公式控制
	 */
	private static final String IS_FORMULA = "isformula";
	/**
	 * 数值类型
	 */
	private static final String NUMBERTYPE = "numbertype";
	/**
	 * 枚举控件
	 */
	private static final String ENUM_ADVCONAP = "enumadvconap";
	/**
	 * 枚举分录
	 */
	private static final String ENUM_ENTRYENTITY = "enumentryentity";


	/**
	 * Every field that clearValue resets to null when the type changes. Fields not listed, such as
	 * title, displayoption, sourcetext, numbertype and decimaldigit, keep their values across a
	 * type switch.
	 */
	private static final String[] fields= new String[]{ISMUSTINPUT,ISPULLFROMMODEL,ISDOUBLETITLE
            ,GROUPTITLE,BUSSINESSMODELID,DIMENSIONID
            ,DIMENSIONMEMBERRANGEID,FROMBUSSINESSMODELID,RELATIONBUSSINESSMODELID
            ,RELATIONDIMENSIONID,RELADIMENSIONRELATIONID,DIMENSIONRELATIONID
            ,METRICMEMBERID,BEFORESUBMITNOLOOK,ISRELATIONDIMENSION
            ,ISSUMMARY,HCOLUMNKEY,VALUE_FIELD,IS_DIMENSION_RELATIONID,IS_HIDE
			,REPORT_TEMPLATES,IS_FORMULA};

	/**
	 * 行列维度
	 */
	private static final String[] dimensionShow= new String[]{TITLE, ISMUSTINPUT,ISDOUBLETITLE
            ,GROUPTITLE,DISPLAYOPTION,BUSSINESSMODELID
            ,DIMENSIONID,DIMENSIONMEMBERRANGEID};

	/**
	 * Each hide array pairs with the show array above it. showhideFieldsBytype makes the show keys
	 * visible and the hide keys invisible for one column type, so a key found in neither list
	 * keeps the visibility the previous type left it with.
	 */
	private static final String[] dimensionHide= new String[]{FROMBUSSINESSMODELID,RELATIONBUSSINESSMODELID
            ,RELATIONDIMENSIONID,ISPULLFROMMODEL,ispercentage
            ,decimaldigit,RELADIMENSIONRELATIONID,DIMENSIONRELATIONID
            ,METRICMEMBERID,BEFORESUBMITNOLOOK,DIMENSIONRELATIONIDTYPE
            ,ISRELATIONDIMENSION,ISSUMMARY
            ,HCOLUMNKEY,"flexpanelapcal","flexpanelapdata"
				,VALUE_FIELD,IS_DIMENSION_RELATIONID,DIMENSION_RELATION_SCHEMA,IS_HIDE,IS_FORMULA,NUMBERTYPE
				,REPORT_TEMPLATES,ENUM_ADVCONAP};
	/**
	 * 数据行--维度(多维度关系)
	 */
	private static final String[] rowdimensionShow= new String[]{TITLE, ISMUSTINPUT,ISDOUBLETITLE,
			GROUPTITLE,DISPLAYOPTION,BUSSINESSMODELID,
			DIMENSIONID,DIMENSIONMEMBERRANGEID,IS_DIMENSION_RELATIONID,
			DIMENSION_RELATION_SCHEMA,IS_HIDE};

	/**
	 * Same as the plain dimension hide list, except that the relation switch, relation scheme and
	 * hide flag are left out here because a row dimension shows them.
	 */
	private static final String[] rowdimensionHide= new String[]{FROMBUSSINESSMODELID,RELATIONBUSSINESSMODELID
			,RELATIONDIMENSIONID,ISPULLFROMMODEL,ispercentage
			,decimaldigit,RELADIMENSIONRELATIONID,DIMENSIONRELATIONID
			,METRICMEMBERID,BEFORESUBMITNOLOOK,DIMENSIONRELATIONIDTYPE
			,ISRELATIONDIMENSION,ISSUMMARY
			,HCOLUMNKEY,"flexpanelapcal","flexpanelapdata"
			,VALUE_FIELD,IS_FORMULA,NUMBERTYPE,REPORT_TEMPLATES,ENUM_ADVCONAP};

	/**
	 * 多维关系
	 */
	private static final String[] multiDimRelationShow= new String[]{TITLE, ISMUSTINPUT,ISDOUBLETITLE
            ,GROUPTITLE,DISPLAYOPTION,BUSSINESSMODELID
            ,DIMENSIONID,RELATIONDIMENSIONID,DIMENSIONRELATIONIDTYPE};

	/**
	 * For a multi-dimension relation source, the single relation field, the member range and the
	 * row-dimension relation fields are hidden, and the reference dimension and relation-source
	 * fields are shown.
	 */
	private static final String[] multiDimRelationHide= new String[]{RELATIONBUSSINESSMODELID
            ,FROMBUSSINESSMODELID,RELADIMENSIONRELATIONID
            ,METRICMEMBERID,BEFORESUBMITNOLOOK,ISPULLFROMMODEL
			,ispercentage,decimaldigit
			,ISRELATIONDIMENSION,ISSUMMARY,HCOLUMNKEY,"flexpanelapcal"
            ,"flexpanelapdata",DIMENSIONRELATIONID
			,VALUE_FIELD,DIMENSIONMEMBERRANGEID,IS_DIMENSION_RELATIONID,DIMENSION_RELATION_SCHEMA
			,IS_HIDE,IS_FORMULA,NUMBERTYPE,REPORT_TEMPLATES,ENUM_ADVCONAP};

	/**
	 * 单维关系
	 */
	private static final String[] dimRelationShow= new String[]{TITLE, ISMUSTINPUT,ISDOUBLETITLE
            ,GROUPTITLE,DISPLAYOPTION,BUSSINESSMODELID
            ,DIMENSIONID,RELATIONDIMENSIONID,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE};

	/**
	 * For a single-dimension relation the relation field stays visible, while the member range and
	 * the row-dimension fields are hidden.
	 */
	private static final String[] dimRelationHide= new String[]{RELATIONBUSSINESSMODELID
            ,FROMBUSSINESSMODELID,RELADIMENSIONRELATIONID
            ,METRICMEMBERID,BEFORESUBMITNOLOOK,ISPULLFROMMODEL
			,ispercentage,decimaldigit
			,ISRELATIONDIMENSION,ISSUMMARY,HCOLUMNKEY,"flexpanelapcal"
            ,"flexpanelapdata",VALUE_FIELD,DIMENSIONMEMBERRANGEID
			,IS_DIMENSION_RELATIONID,DIMENSION_RELATION_SCHEMA,IS_HIDE,IS_FORMULA,NUMBERTYPE,REPORT_TEMPLATES,ENUM_ADVCONAP};

	/**
	 * 度量
	 */
	private static final String[] measureShow= new String[]{TITLE, ISMUSTINPUT,ISPULLFROMMODEL
            ,ISDOUBLETITLE,GROUPTITLE,BEFORESUBMITNOLOOK,"flexpanelapdata"};

	/**
	 * A measure column shows no dimension or relation pickers. Only its data-mapping panel,
	 * flexpanelapdata, stays among the listed panels.
	 */
	private static final String[] measureHide= new String[]{FROMBUSSINESSMODELID,DISPLAYOPTION,BUSSINESSMODELID
            ,DIMENSIONID,ispercentage
            ,decimaldigit,RELADIMENSIONRELATIONID,METRICMEMBERID
            ,ISRELATIONDIMENSION,ISSUMMARY,HCOLUMNKEY,"flexpanelapcal"
			,DIMENSIONMEMBERRANGEID,RELATIONBUSSINESSMODELID,RELATIONDIMENSIONID
            ,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE,VALUE_FIELD,IS_DIMENSION_RELATIONID,DIMENSION_RELATION_SCHEMA
			,IS_HIDE,IS_FORMULA,NUMBERTYPE,REPORT_TEMPLATES,ENUM_ADVCONAP};

	/**
	 * 属性关系
	 */
	private static final String[] relationValueShow= new String[]{TITLE, ISMUSTINPUT,ISDOUBLETITLE
            ,GROUPTITLE,BEFORESUBMITNOLOOK,"flexpanelapdata",FROMBUSSINESSMODELID
            ,RELADIMENSIONRELATIONID,RELATIONDIMENSIONID};

	/**
	 * Fewer keys than the other hide lists: the row-dimension relation fields, the formula switch,
	 * the number type and the report templates are not touched for relation-value columns.
	 */
	private static final String[] relationValueHide= new String[]{DISPLAYOPTION,BUSSINESSMODELID
            ,DIMENSIONID,METRICMEMBERID,ISPULLFROMMODEL
			,ISRELATIONDIMENSION,ISSUMMARY,HCOLUMNKEY,"flexpanelapcal"
            ,DIMENSIONMEMBERRANGEID,ispercentage,decimaldigit
			,RELATIONBUSSINESSMODELID,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE
            ,VALUE_FIELD,ENUM_ADVCONAP};

	/**
	 * 计算
	 */
	private static final String[] calShow= new String[]{TITLE, ISMUSTINPUT,ISDOUBLETITLE
            ,GROUPTITLE,BEFORESUBMITNOLOOK,"flexpanelapdata","flexpanelapcal"};

	/**
	 * The summary fields hidden here are shown again by showhideFieldsBytype when the category is
	 * e.
	 */
	private static final String[] calHide= new String[]{FROMBUSSINESSMODELID
            ,RELADIMENSIONRELATIONID,RELATIONDIMENSIONID
			,DISPLAYOPTION,ISPULLFROMMODEL,BUSSINESSMODELID
            ,DIMENSIONID,METRICMEMBERID
			,ISRELATIONDIMENSION,ISSUMMARY,ispercentage,decimaldigit, HCOLUMNKEY
			,DIMENSIONMEMBERRANGEID,RELATIONBUSSINESSMODELID
            ,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE,VALUE_FIELD,REPORT_TEMPLATES,ENUM_ADVCONAP};

	/**
	 * 文本
	 */
	private static final String[] textShow= new String[]{TITLE, ISMUSTINPUT,ISDOUBLETITLE
            ,GROUPTITLE,BEFORESUBMITNOLOOK,SOURCETEXT};

	/**
	 * A text column shows only the basic title fields and its source-text choice. Every picker and
	 * both flex panels are hidden.
	 */
	private static final String[] textHide= new String[]{FROMBUSSINESSMODELID
            ,"flexpanelapdata","flexpanelapcal"
			,RELADIMENSIONRELATIONID,ISPULLFROMMODEL,RELATIONDIMENSIONID
            ,DISPLAYOPTION,BUSSINESSMODELID,ISSUMMARY,HCOLUMNKEY
			,ispercentage,decimaldigit
			,RELATIONBUSSINESSMODELID,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE
			,VALUE_FIELD,DIMENSIONID,DIMENSIONMEMBERRANGEID,METRICMEMBERID
			,ISRELATIONDIMENSION,IS_DIMENSION_RELATIONID,DIMENSION_RELATION_SCHEMA,IS_HIDE,IS_FORMULA,NUMBERTYPE
			,REPORT_TEMPLATES,ENUM_ADVCONAP};

	/**
	 * 数字
	 */
	private static final String[] numberShow= new String[]{TITLE, ISMUSTINPUT,ISDOUBLETITLE
            ,GROUPTITLE,BEFORESUBMITNOLOOK,IS_FORMULA,NUMBERTYPE,ispercentage,decimaldigit};

	/**
	 * The formula panel flexpanelapcal is hidden for number columns here. It is shown again only
	 * when the formula switch is on, by setNumberColumn or showOrHideFormul.
	 */
	private static final String[] numberHide= new String[]{FROMBUSSINESSMODELID
            ,"flexpanelapdata"
			,RELADIMENSIONRELATIONID,ISPULLFROMMODEL,RELATIONDIMENSIONID
            ,DISPLAYOPTION,BUSSINESSMODELID,ISSUMMARY,HCOLUMNKEY
			,RELATIONBUSSINESSMODELID,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE
			,DIMENSIONID,DIMENSIONMEMBERRANGEID,METRICMEMBERID
			,ISRELATIONDIMENSION,VALUE_FIELD,REPORT_TEMPLATES,"flexpanelapcal",IS_DIMENSION_RELATIONID,DIMENSION_RELATION_SCHEMA
			,IS_HIDE,ENUM_ADVCONAP};

	/**
	 * 固定值
	 */
	private static final String[] fixedValueShow= new String[]{TYPE, TITLE, ISMUSTINPUT,ISDOUBLETITLE
			,GROUPTITLE,VALUE_FIELD};

	/**
	 * 维度数据
	 */
	private static final String[] dimesionDataShow= new String[]{TITLE, ISMUSTINPUT,ISPULLFROMMODEL
			,ISDOUBLETITLE,GROUPTITLE,BEFORESUBMITNOLOOK,"flexpanelapdata",IS_FORMULA,REPORT_TEMPLATES,decimaldigit};

	/**
	 * A dimension-data column hides the percentage field but keeps decimaldigit, the formula
	 * switch and report templates visible through its show list.
	 */
	private static final String[] dimesionDataHide= new String[]{FROMBUSSINESSMODELID,DISPLAYOPTION,BUSSINESSMODELID
			,DIMENSIONID,RELADIMENSIONRELATIONID,METRICMEMBERID
			,ISRELATIONDIMENSION,ISSUMMARY,HCOLUMNKEY,"flexpanelapcal"
			,DIMENSIONMEMBERRANGEID,RELATIONBUSSINESSMODELID
			,RELATIONDIMENSIONID,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE
			,VALUE_FIELD,IS_DIMENSION_RELATIONID,DIMENSION_RELATION_SCHEMA
			,IS_HIDE,NUMBERTYPE,ispercentage,ENUM_ADVCONAP};

	/**
	 * 日期类型
	 */
	private static final String[] dateShow= new String[]{TITLE, ISMUSTINPUT,ISDOUBLETITLE
			,GROUPTITLE,BEFORESUBMITNOLOOK};

	/**
	 * A date column hides every picker, both panels and the number options.
	 */
	private static final String[] dateHide= new String[]{FROMBUSSINESSMODELID
			,"flexpanelapdata","flexpanelapcal"
			,RELADIMENSIONRELATIONID,ISPULLFROMMODEL,RELATIONDIMENSIONID
			,DISPLAYOPTION,BUSSINESSMODELID,ISSUMMARY,HCOLUMNKEY
			,ispercentage,decimaldigit
			,RELATIONBUSSINESSMODELID,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE
			,VALUE_FIELD,DIMENSIONID,DIMENSIONMEMBERRANGEID,METRICMEMBERID
			,ISRELATIONDIMENSION,IS_DIMENSION_RELATIONID,DIMENSION_RELATION_SCHEMA
			,IS_HIDE,IS_FORMULA,NUMBERTYPE,REPORT_TEMPLATES,ENUM_ADVCONAP};
	/**
	 * 枚举类型
	 */
	private static final String[] enumShow= new String[]{TITLE, ISMUSTINPUT,ISDOUBLETITLE
			,GROUPTITLE,BEFORESUBMITNOLOOK,ENUM_ADVCONAP};

	/**
	 * An enum column hides the same keys as a date column, except the enum editor ENUM_ADVCONAP,
	 * which its show list makes visible.
	 */
	private static final String[] enumHide= new String[]{FROMBUSSINESSMODELID
			,"flexpanelapdata","flexpanelapcal"
			,RELADIMENSIONRELATIONID,ISPULLFROMMODEL,RELATIONDIMENSIONID
			,DISPLAYOPTION,BUSSINESSMODELID,ISSUMMARY,HCOLUMNKEY
			,ispercentage,decimaldigit
			,RELATIONBUSSINESSMODELID,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE
			,VALUE_FIELD,DIMENSIONID,DIMENSIONMEMBERRANGEID,METRICMEMBERID
			,ISRELATIONDIMENSION,IS_DIMENSION_RELATIONID,DIMENSION_RELATION_SCHEMA
			,IS_HIDE,IS_FORMULA,NUMBERTYPE,REPORT_TEMPLATES};




	/**
	 * Shared service instance. It syncs row-dimension member ranges into business tables and tells
	 * whether an audit-trail mapping points at a non-leaf member.
	 */
	private static final ApplyTemplateDimAreaCfgService dimAreaCfgService = ApplyTemplateDimAreaCfgService.getInstance();

	/**
	 * Handles one field change, using only the first entry of the change set. A type switch runs a
	 * fixed sequence: clear dependent values, re-layout fields, rebuild entry rows, then apply
	 * row-dimension, business-table, pull-from-model and formula rules, each step reading what the
	 * previous one set. Every branch then reaches clearRelationValues, which clears the fields
	 * that depend on the changed one.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldKey = e.getProperty().getName();
		// The new value of the first changed row only. For entry fields the row index is taken
		// from the same first change.
		Object value = e.getChangeSet()[0].getNewValue();
		// Order matters here: clearValue must run before loadEntrysByType and setDefaultData,
		// because it also deletes the entry rows and restores the default dataset that those steps
		// read.
		if (StringUtils.equals(TYPE, fieldKey)) {
			//清空维度值
			clearValue();
			//显示隐藏控件
			showhideFieldsBytype((String) value);
			//维度数据加载
			loadEntrysByType((String) value);
			//维度关系框架变更
			changeDimesionSchema();
			//【维度关系】 设置默认值
			setDefaultData();
			//拉取模型值变更时，设置数值类型是否可见
			changeIsPullModel();
			//根据数据类型设置计算公式定制是否可见可编辑
			setCalFormulaVisibleAndEnable(value.toString());
		} else if (StringUtils.equals(FROMBUSSINESSMODELID, fieldKey) || StringUtils.equals(RELATIONDIMENSIONID, fieldKey)) {
			//【取值来源】 【参照维度】
			loadEntrysByType((String) getModel().getValue(TYPE));
		} else if (StringUtils.equals(ISDOUBLETITLE, fieldKey)) {
			// Toggling the double title either way discards the group title, so a group title from
			// the earlier state is never kept.
			getModel().setValue(GROUPTITLE, null);
		} else if (StringUtils.equals(ISSUMMARY, fieldKey)) {
			// Toggling summary either way discards the chosen budget-info column.
			getModel().setValue(HCOLUMNKEY, null);
		} else if (StringUtils.equals(ISPULLFROMMODEL, fieldKey)) {
			if (value instanceof Boolean) {
				if ((Boolean) value) {
				} else {
				}
				//【是否拉取模型值】字段变更时，【数值类型】根据其值而变化
				pullModelChanged();
			}
		} else if (StringUtils.equals(DIMENSIONRELATIONIDTYPE, fieldKey)) {
			//根据【维度关系来源】的变化，显示隐藏参照维度
			if(StringUtils.equals("epm_multidimrelation",value.toString())){
				// A multi-dimension relation source needs no reference dimension, so that field is
				// hidden. Any other source, including an empty one, shows it.
				getView().setVisible(false,RELATIONDIMENSIONID);
			}else {
				getView().setVisible(true,RELATIONDIMENSIONID);
			}
		} else if (StringUtils.equals(IS_DIMENSION_RELATIONID, fieldKey)) {
			//维度关系模型点击
			changeDimesionSchema();
		} else if(StringUtils.equals(IS_FORMULA, fieldKey)){
			//根据是否公式控制，设置公式是否可见
			showOrHideFormul();
		} else if(StringUtils.equals(E_DIMENSIONMEMBERTEXT,fieldKey)){
			//成员文本被清空时，同时清空成员id和编码
			Object OldValue = e.getChangeSet()[0].getOldValue();
			// Continues only when the old text is non-null and either the old or the new text is
			// empty. For example, North to empty clears the row's member id and number, while
			// North to South returns here and keeps them.
			if (OldValue == null || !"".equals(OldValue) && !"".equals(value)){
				return;
			}
			// The member id is reset to 0 rather than null; change2DataDimMap treats 0 as "no
			// member".
			getModel().setValue("e_dimensionmemberid", 0, e.getChangeSet()[0].getRowIndex());
			getModel().setValue("e_dimensionmembernum", "", e.getChangeSet()[0].getRowIndex());
		} else if (StringUtils.equals(DIMENSIONRELATIONID,fieldKey)) {
			// Sets a flag that determineHaveData waits for: the data-exists check on OK runs only
			// after the relation field was changed in this dialog.
			getPageCache().put("dimensionrelationid_CHANGE",fieldKey);
		}
		// Runs for every changed field, including the ones handled above.
		clearRelationValues(fieldKey);
	}

	/**
	 * For a dimension-data column, the formula is turned off and locked when either the model's
	 * rule switch is on or the column pulls from the model outside a business table. Locking also
	 * clears the editor content and hides its panel, so no formula survives. Any other case just
	 * re-enables the switch and leaves its value.
	 */
	public void setCalFormulaVisibleAndEnable(String type) {
		//是否应用打开逻辑
		boolean isOpenIsformula = isOpenIsformula(type);
		//是否应用置灰逻辑
		boolean isColseOrLockIsformula = isColseOrLockIsformula(type);
		// Both helpers return false for any type other than dimension data, so other types always
		// take the enable branch.
		if(isOpenIsformula||isColseOrLockIsformula){
			clearformula();
			getView().setVisible(false,"flexpanelapcal");
			getModel().setValue(IS_FORMULA,false);
			getView().setEnable(false, IS_FORMULA);
		}else {
			getView().setEnable(true,IS_FORMULA);
		}
	}


	/**
	 * With add set and at least one data-row (panel3) dimension, appends one entry row for each
	 * such dimension not already present. Otherwise it deletes every row whose dimension is a
	 * data-row dimension. Example: data-row dims [10, 20] and existing rows [10]; add appends a
	 * row for 20, while remove deletes the row for 10.
	 */
	private void addOrDelRowDims(boolean add) {
		List<Long> rowDimIds = getDimIds(ROWPANEL);
		IDataModel dataModel = this.getModel();
		// When add is true but there are no data-row dimensions, the else branch runs with an
		// empty id list and deletes nothing.
		if (add && rowDimIds.size() > 0) {
			int seq = 0;
			for (Long rowDimId : rowDimIds) {
				// rowDimIds.get(seq) is the same element as rowDimId; seq just tracks the loop
				// position.
				boolean dimidIsExist = checkDimidIsExist(rowDimIds.get(seq));
				if(dimidIsExist){
					int index = dataModel.createNewEntryRow("entryentity");
					dataModel.setValue("e_dimensionid", rowDimIds.get(seq), index);
				}
				seq++;
			}
		} else {
			// Row indexes are collected first and deleted in one call afterwards, so the
			// collection is not changed while it is iterated.
			List<Integer> delRowIndexs = new ArrayList<>();
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
			if (entrys != null && !entrys.isEmpty()) {
				for (DynamicObject entry : entrys) {
					long eDimensionid = entry.getLong("e_dimensionid.id");
					if (rowDimIds.contains(eDimensionid)) {
						delRowIndexs.add(entrys.indexOf(entry));
					}
				}
			}
			if (!delRowIndexs.isEmpty()) {
				// Converts the boxed index list to an int array for a single batch delete.
				dataModel.deleteEntryRows("entryentity", delRowIndexs.stream().mapToInt(Integer::intValue).toArray());
			}
		}
	}

	/**
	 * Returns false when some entry row already carries the dimension and true when none does.
	 * addOrDelRowDims adds a row only on true.
	 */
	private boolean checkDimidIsExist(Long dimId) {
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject entry : entrys) {
			Long dimensionid = entry.getLong("e_dimensionid.id");
			// Ids are compared as strings, so a Long id 10 matches a row id 10 regardless of
			// boxing.
			if(String.valueOf(dimId).equals(String.valueOf(dimensionid))){
				return false;
			}
		}
		return true;

	}

	/**
	 * Runs before the data is created. It reads the opener's parameters and caches that later
	 * steps depend on: category, edited key, dimension layout and parent dataset id.
	 */
	@Override
	public void initialize() {
		super.initialize();
		// The operator map is static and refilled with the same six entries each time a dialog
		// initializes. click uses its keys to recognise operator buttons.
		operationCharacter.put("btnadd", "+");
		operationCharacter.put("btnsubtract", "-");
		operationCharacter.put("btnmultiply", "*");
		operationCharacter.put("btndivide", "/");
		operationCharacter.put("btnleft", "(");
		operationCharacter.put("btnright", ")");
		// columnCategory and columnkey come from the opener; an empty columnkey means a new
		// column.
		columnCategory = (String) this.getView().getFormShowParameter().getCustomParam("columnCategory");
		columnKey = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");

		// Without a parent view, parentCacheDataToDissList stays null and fromParentBussinessId
		// stays 0, which also leaves getBussinessModelById returning null.
		if(this.getView().getParentView() != null){
			if(this.getView().getParentView().getPageCache().get(ALLPOINT) != null){
				// Dimension layout shared by the opener under the allPoint key.
				parentCacheDataToDissList = SerializationUtils.fromJsonStringToList(this.getView().getParentView().getPageCache().get(ALLPOINT), TempDimConfig.class);
			}
			if(this.getView().getParentView().getPageCache().get("dataSet") != null){
				HashMap<String, Object> map = SerializationUtils.fromJsonString(this.getView().getParentView().getPageCache().get("dataSet"), HashMap.class);
				if(map!=null){
					// The cached map's id is cast to long from Object, which unboxes only a Long;
					// an id stored as another number type would throw ClassCastException.
					fromParentBussinessId = (long)map.get("id");
				}
			}else {
				// Fallback when the opener has no dataSet cache: the dataSet custom parameter of
				// this dialog, converted by IDUtils.
				fromParentBussinessId = IDUtils.toLong(this.getFormCustomParam("dataSet"));
			}
		}

		// Decides between edit and add mode purely from whether a column key was passed.
		if(StringUtils.isEmpty(columnKey)){
			isEdit = false;
		}else {
			isEdit = true;
		}
	}

	/**
	 * Wires the columns tree, clickable fields, operator buttons and every picker filtered in
	 * beforeF7Select. Each control key must exist on the form, or the cast or listener call fails.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = this.getControl(COLUMNS_TREE);
		treeView.addTreeNodeClickListener(this);

		// The member range field and the entry member text open custom pickers in click; the six
		// operator buttons insert operators into the formula editor.
		this.addClickListeners(new String[]{
				DIMENSIONMEMBERRANGEID
				,"btnadd","btnsubtract","btnmultiply","btndivide","btnleft","btnright","e_dimensionmembertext"});

		// Each base-data picker is routed through beforeF7Select, which sets its list filter from
		// the current form state.
		BasedataEdit bussinessmodel = this.getView().getControl(BUSSINESSMODELID);
		bussinessmodel.addBeforeF7SelectListener(this);
		BasedataEdit relationbussinessmodel = this.getView().getControl(RELATIONBUSSINESSMODELID);
		relationbussinessmodel.addBeforeF7SelectListener(this);
		BasedataEdit frombussinessmodel = this.getView().getControl(FROMBUSSINESSMODELID);
		frombussinessmodel.addBeforeF7SelectListener(this);
		BasedataEdit dimension = this.getView().getControl(DIMENSIONID);
		dimension.addBeforeF7SelectListener(this);
		BasedataEdit relationdimension = this.getView().getControl(RELATIONDIMENSIONID);
		relationdimension.addBeforeF7SelectListener(this);
		BasedataEdit dimenBuRelation = this.getView().getControl(DIMENSIONRELATIONID);
		dimenBuRelation.addBeforeF7SelectListener(this);
		BasedataEdit relationdimenBuRelation = this.getView().getControl(RELADIMENSIONRELATIONID);
		relationdimenBuRelation.addBeforeF7SelectListener(this);
		BasedataEdit metricmemberid = this.getView().getControl(METRICMEMBERID);
		metricmemberid.addBeforeF7SelectListener(this);
		// The two multi-select fields use the same beforeF7Select hook; report templates cancels
		// the default picker there and opens its own.
		MulBasedataEdit schema = this.getView().getControl(DIMENSION_RELATION_SCHEMA);
		schema.addBeforeF7SelectListener(this);
		MulBasedataEdit reportTemplates = this.getView().getControl(REPORT_TEMPLATES);
		reportTemplates.addBeforeF7SelectListener(this);
	}

    /**
     * The template id sits on the grandparent view's model, so this requires two levels of parent
     * views.
     */
    private Long getTemplateId() {
        return (Long) getView().getParentView().getParentView().getModel().getValue("id");
    }

    /**
     * Disables the summary switch and budget-info column when the chosen budget-info column is a
     * main-budget-info column in any of the template's dimension range records.
     */
    private void setIsSummaryDisable() {
        //issummary:是否启用合计
        String hcolumnKey = (String) getModel().getValue("hcolumnkey");
        //主预算信息对应的列禁用合计及列标识
        List<Map<String, Object>> dimRangeRecords = ApplyTemplateDimRangeService.getInstance().getDimRangeRecords(getTemplateId(),null);
        if (dimRangeRecords != null) {
            // Collects every non-null main-budget-info value across all range records into a set
            // of column keys.
            Set<String> mainBudgetInfos = dimRangeRecords.stream().filter(item -> item.get(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey())!=null)
                    .map(item -> item.get(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey()).toString()).collect(Collectors.toSet());
            if (mainBudgetInfos.contains(hcolumnKey)) {
                getView().setEnable(false, new String[]{"issummary"});
                getView().setEnable(false, new String[]{"hcolumnkey"});
            }
        }
    }

    /**
     * The order is needed: getCacheColumnsByParentPage seeds the page cache and fills the form
     * from the edited column; loadEcolumns, setIsSummaryDisable and the type rules below then read
     * those values. The last three calls repeat business-table, row-dimension and formula rules
     * for the final type.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("columncategory",columnCategory);
        // Also builds the columns tree and, for an edit, copies the stored column into the form.
        getCacheColumnsByParentPage();
        loadEcolumns();
        setIsSummaryDisable();
        setTypeValue();
        // A new column gets the opener's dataset as its default; an edited one keeps its stored
        // value.
        if (!this.isEdit) {
            loadDefaultValueByType();
        }
        //根据类型设置可见性
        String type = (String) getModel().getValue("type");
        // Reopening a relation-dimension column with a multi-dimension relation source shows the
        // relation field and hides the reference dimension.
        if (StringUtils.equals(String.valueOf(ColumnEnum.RelationDimension.getValue()), type)) {
            Object value = getModel().getValue("dimensionrelationidtype");
            //判断是否为多维关系
            if (StringUtils.equals("epm_multidimrelation", value.toString())) {
                getView().setVisible(true, new String[]{"dimensionrelationid"});
                getView().setVisible(false, new String[]{"relationdimensionid"});
            } else {
                getView().setVisible(true, new String[]{"relationdimensionid"});
            }
        } else if (StringUtils.equals(String.valueOf(ColumnEnum.Dimension.getValue()), type)) {
            // A plain dimension column locks the dataset; every other type unlocks it here.
            getView().setEnable(false, new String[]{"bussinessmodelid"});
        } else {
            getView().setEnable(true, new String[]{"bussinessmodelid"});
        }
        // A row dimension locks both the dataset and the dimension, so only its member range and
        // relation options can change.
        if (StringUtils.equals(String.valueOf(ColumnEnum.RowDimension.getValue()), type)) {
            getView().setEnable(false, new String[]{"bussinessmodelid"});
            getView().setEnable(false, new String[]{"dimensionid"});
        }
        // The read-only option exists only for row-dimension columns in a business table.
        if ((isBizFormColumn() && StringUtils.equals(String.valueOf(ColumnEnum.RowDimension.getValue()), type))) {
            getView().setVisible(true, new String[]{"readonly"});
        } else {
            getView().setVisible(false, new String[]{"readonly"});
        }

        // Can lock the type field and set the cannotedit flag, so it runs after every field has
        // its value.
        lockPageForNoEdit();
        //需要锁定维度成员范围时,禁用维度值相关字段
        boolean isLockDimMemberRange=isLockDimMemberRange();
        // Opener-requested lock of the member range and the row-dimension relation fields.
        if(isLockDimMemberRange){
            getView().setEnable(false, new String[]{"dimensionmemberrangeid","isdimensionrelationid","dimensionrelationschema"});
        }
        // Re-applied after the type is final: business-table defaults, the row-dimension entries
        // of pull-from-model, and the formula lock.
        setDefaultData();
        pullModelChanged();
        setCalFormulaVisibleAndEnable(type);
    }

    /**
     * Missing parameter counts as false; a present value must be a Boolean.
     */
    private boolean isBizFormColumn() {
        Object isBizColumn = getView().getFormShowParameter().getCustomParams().get("isBizFormColumn");
        if (isBizColumn!=null) {
            return (Boolean)isBizColumn;
        }
        return false;
    }
    /**
     * Parses the dimension layout of the business panel from JSON; returns null when the parameter
     * is missing or empty.
     */
    private DimFlexInfo getBizDimFlexInfo() {
        String flexInfo = (String)getView().getFormShowParameter().getCustomParams().get("bizPanelDimInfo");
        if (StringUtils.isNotEmpty(flexInfo)) {
            DimFlexInfo bizDim = (DimFlexInfo)SerializationUtils.fromJsonString(flexInfo,DimFlexInfo.class);
            return bizDim;
        }
        return null;
    }
    private String getBizTabKey() {
        return (String)getView().getFormShowParameter().getCustomParams().get("bizTabKey");
    }
    /**
     * Only the exact string "true" locks the range. A Boolean true parameter does not equal the
     * string and leaves it unlocked.
     */
    private boolean isLockDimMemberRange() {
        Object isLockDimMemberRange = getView().getFormShowParameter().getCustomParams().get("isLockDimMemberRange");
        return "true".equals(isLockDimMemberRange);
    }
    /**
     * Model id from the opener's modelId parameter, converted with IDUtils.
     */
    @Override
    public Long getModelId() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        return IDUtils.toLong(customParams.get("modelId"));
    }

    /**
     * 根据"是否不可编辑"参数设置页面的可编辑状态,
     * 并根据"是否不可切换类型"参数锁定"类型"字段
     */
    private void lockPageForNoEdit() {
        // cannotedit is set to "1" when the opener forbids editing and "0" otherwise. A
        // business-table dimension-data column goes back to "0" when its tab has no rows yet.
        Object canNotEdit = getView().getFormShowParameter().getCustomParam("canNotEdit");
        if (canNotEdit!=null && ((Boolean)canNotEdit)) {
            getModel().setValue("cannotedit","1");
            //业务表单去获取纵向维度数据列数据并判断逻辑
            if (isBizFormColumn())  {
                // Reads the saved template config, not the page cache, so the check uses the last
                // saved column definitions.
                ColumnList columnList = getColumnList();
                if (columnList == null) {
                    return;
                }
                //纵向维度列
                Optional<BaseColumn> first = columnList.getColumns().stream().filter(e -> e.getKey().equals(columnKey)).findFirst();
                if (first.isPresent()) {
                    BaseColumn column = first.get();
                    //业务表单编辑状态下 是否有数据,如果没有则可以改回编辑状态
                    DataSet dataSet = isHaveData(columnList);
                    // A null data set counts as "has data" and keeps the lock; only an empty
                    // result unlocks.
                    if (column instanceof DimensionDataColumn && (dataSet != null && !dataSet.hasNext())) {
                        getModel().setValue("cannotedit","0");
                    }
                }
            }
        } else {
            getModel().setValue("cannotedit","0");
        }

        // Separate from the edit lock: this only disables switching the column type.
        Boolean canNotEditType = (Boolean) getView().getFormShowParameter().getCustomParam("canNotChangeType");
        if (canNotEditType!=null && canNotEditType) {
            getView().setEnable(false, new String[]{"type"});
        }

    }

    /**
     * Loads the saved template by id and parses its column JSON from entrycfgjson_tag. Returns
     * null for a zero or null id, a missing record or a missing JSON field.
     */
    private ColumnList getColumnList() {
        Long templateId = getTemplateId();
        if (templateId !=null && templateId != 0l) {
            // A database read on each call; callers invoke it on open and on OK.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(templateId, "eb_applytemplate");
            if (dynamicObject == null) {
                return null;
            }
            String entrycfgjsonTag = dynamicObject.getString("entrycfgjson_tag");
            if (entrycfgjsonTag == null) {
                return null;
            }
            ColumnList columnList = (ColumnList) SerializationUtils.fromJsonString(entrycfgjsonTag, ColumnList.class);
            if (columnList == null) {
                return null;
            }
            return columnList;
        }
        return null;
    }
    /**
     * 纵向维度列的判断是否有数据
     */
    private DataSet isHaveData(ColumnList columnList) {
        // Finds the business entry table name under bizentryentity in the entity-info map and
        // selects its fid and fbillnumber rows for the current business tab key. Callers only test
        // hasNext on the result.
        Map<String, String> entityInfoMap = columnList.getEntityinfomap();
        String bizTabName = entityInfoMap.get("bizentryentity");
        QFilter qFilter = new QFilter("fbizplantabkey", "=", getBizTabKey());
        String fielList = "fid,fbillnumber";
        return sqlQueryData(fielList, bizTabName, qFilter);
    }
    private DataSet sqlQueryData(String fielList, String tableName, QFilter filter) {
        // The statement is assembled from the field list, the table name and the filter's string
        // form, then run through DB.queryDataSet on the epm route.
        String sql = "select " + fielList + " from  " + tableName + " where " + filter;
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), BgBaseConstant.epm, sql);
        return dataSet;
    }
    /**
     * 根据filed设置type值
     */
    private void setTypeValue() {
        // Runs only when the opener marks the dialog as a business add or edit (biz_addcol or
        // biz_editcol); the type combo is then limited to six entries.
        Object filed = getView().getFormShowParameter().getCustomParam("filed");
        if (filed != null && ("biz_addcol".equals(filed.toString()) || "biz_editcol".equals(filed.toString()))) {
            ComboEdit control = (ComboEdit) getControl("type");
            // Each resource text carries its combo key after "!!", so the key survives translation
            // of the label.
            List<String> finds = Lists.newArrayList(ResManager.loadKDString("度量值!!2", "FormColumnSettingPlugin_80", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("文本!!3", "FormColumnSettingPlugin_81", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("计算值!!6", "FormColumnSettingPlugin_82", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("数值!!7", "FormColumnSettingPlugin_83", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("固定值!!10", "FormColumnSettingPlugin_84", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("关联维度!!4", "FormColumnSettingPlugin_85", "epm-eb-formplugin", new Object[0]));

            List<ComboItem> data = new ArrayList<>(finds.size());

            for (String baseColumn : finds) {
                // Splits at the last "!!": "文本!!3" gives title 文本 and key 3.
                String key = baseColumn.substring(baseColumn.lastIndexOf("!!") + 2);
                String title = baseColumn.substring(0, baseColumn.lastIndexOf("!!"));
                data.add(new ComboItem(new LocaleString(title), key));
            }
            control.setComboItems(data);
            // A new business column starts with key 3, the text entry of the list above. Clearing
            // and re-layout run directly because the listed steps are not left to a change event.
            if ("biz_addcol".equals(filed.toString())) {
                getModel().setValue("type", "3");
                clearValue();
                showhideFieldsBytype("3");
                loadEntrysByType("3");
            }
        }
    }

    /**
     * Handles field clicks and operator buttons. An operator key only inserts text; the two field
     * keys open pickers whose results come back in closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key == null) {
            return;
        }
        // btnadd through btnright insert their operator into the formula editor.
        if (operationCharacter.containsKey(key)) {
            dealToolClick(key);
        }
        // A member range needs a chosen dimension; the picker is limited to that dimension's model
        // and dimension.
        if (key.equals("dimensionmemberrangeid")) {
            //维度
            DynamicObject dissModel = (DynamicObject) getModel().getValue("dimensionid");
            // Each validation failure calls updateValidateCache before throwing.
            if (dissModel == null) {
                updateValidateCache();
                throw new KDBizException(ResManager.loadKDString("请选择维度。", "FormColumnSettingPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
            String number = dissModel.getString("number");
            long dimId = dissModel.getLong("id");
            Long modelId = dissModel.getLong("model.id");
            long viewId = 0;
            // The initial filters are model and dimension; an Account dimension gets one more
            // dataset filter below.
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("model", "=", modelId));
            qFilters.add(new QFilter("dimension", "=", dimId));
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            RangeF7Param param = new RangeF7Param();

            param.setCloseCallBack(closeCallBack);
            param.setqFilters(qFilters);
            // The sign matches the page cache key that holds the current range selection.
            param.setSign("dimensionmemberrangeid_V");
            param.setEnableView(true);
            param.setIsNeedVar("isNeedVar");
            param.setSingleVariable(true);
            //需要根据选择的业务模型过滤维度成员范围
            Object datasetObj = getModel().getValue("bussinessmodelid");
            // With a dataset chosen, the picker is tied to its business model and dataset, and the
            // business model's view entry for this dimension can add a view and an Account filter.
            if (datasetObj != null) {
                DynamicObject dataset = (DynamicObject) datasetObj;
                long businessmodelid = dataset.getDynamicObject("businessmodel").getLong("id");
                param.setBizModelId(businessmodelid);
                param.setDatasetId(dataset.getLong("id"));

                // Loads the business model's views and dimensions by id, then scans its view
                // entries for the one whose dimension number matches the chosen dimension.
                DynamicObject[] businessModelArray = BusinessDataServiceHelper.load("eb_businessmodel",
                        "view, dimension",
                        new QFilter("id", "=", businessmodelid).toArray());
                for (DynamicObject businessModelObj : businessModelArray) {
                    DynamicObjectCollection viewentry = businessModelObj.getDynamicObjectCollection("viewentry");
                    for (DynamicObject dynamicObject : viewentry) {
                        String dimNumber = dynamicObject.getDynamicObject("dimension").getString("number");
                        if (!StringUtils.equals(number, dimNumber)) {
                            continue;
                        }
                        // 当前维度为科目时
                        if (StringUtils.equals(SysDimensionEnum.Account.getNumber(), dimNumber)) {
                            QFilter filter = new QFilter("dataset", "=", dataset.getLong("id"));
                            param.getqFilters().add(filter);
                        }
                        DynamicObject viewObj = dynamicObject.getDynamicObject("view");
                        if (viewObj != null) {
                            // The view id is kept for any dimension with a view, but view
                            // switching stays enabled only for the Entity dimension.
                            if(!"Entity".equals(dimNumber)){
                                //非组织维度不启用视图
                                param.setEnableView(false);
                            }
                            viewId = viewObj.getLong("id");
                        }
                        // Stops at the first view entry that matches the dimension number.
                        break;
                    }
                }
            }
            // viewId stays 0 when no dataset is chosen or no matching view entry has a view.
            CustomF7utils.openCustomF7Range(modelId, number, viewId, this.getView(), param);
        }
        //选择维度成员
        if (key.equals("e_dimensionmembertext")) {
            // Opens a single-member picker for the dimension on the current entry row. Nothing
            // happens when that row has no dimension.
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject dimenModel = (DynamicObject) getModel().getValue("e_dimensionid");
            if (dimenModel != null) {
                DynamicObject entry = getModel().getEntryRowEntity("entryentity", rowIndex);
                String number = dimenModel.getString("number");
                DynamicObject fromParentBussinessModel = getBussinessModelById();
                // The parent dataset is required because the member picker is scoped by its
                // business model and model.
                if (fromParentBussinessModel == null) {
                    updateValidateCache();
                    throw new KDBizException(getErrorInfoBussinessModelIsNotEmpty());
                }
                Long businessManageRangeId = fromParentBussinessModel.getLong("businessmodel.id");
                CloseCallBack closeCallBack = new CloseCallBack(this, "datatoDiss");
                //不为空则弹出子页面
                Long modelId = fromParentBussinessModel.getLong("model.id");
                Long bussnessModel = businessManageRangeId;
                //单选成员F7
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, number), ListSelectedRow.class.getName());
                // With a non-zero business model the picker is limited to it, and Account members
                // also get the parent dataset id when that id is set.
                if (bussnessModel != 0) {
                    f7Param.setBusModelId(bussnessModel);
                    //如果是科目的需要传数据集
                    if (number.equals("Account")) {
                        // Uses the parent dataset from initialize, not the dataset field of this
                        // form.
                        Long dataSet = fromParentBussinessId;
                        if (IDUtils.isNotNull(dataSet)) {
                            f7Param.setDatasetId(dataSet);
                        }
                    }
                }
                // Preselects the row's current member only when the stored id is a Long.
                Object memberId = entry.get("e_dimensionmemberid");
                if (memberId instanceof Long) {
                    f7Param.setSelectId(IDUtils.toLong(memberId));
                }
                // Variables are offered in the picker, with variable type 1.
                f7Param.setShowVariable(true);
                f7Param.setVariableType(1);
                NewF7Utils.openF7(getView(), f7Param, closeCallBack);
            }
        }
    }

    /**
     * Receives picker results by action id. A null result means the picker closed without a choice
     * and nothing changes. View ids keyed by dimension number come from the parent dataset and are
     * used to map picked members to local ids.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Returning early here also covers the report template dialog, so closing it without data
        // keeps the current templates.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Map<String, Long> viewIds = Collections.emptyMap();
        // Without a parent dataset, viewIds stays empty and every view lookup below passes null.
        DynamicObject busModel = getBussinessModelById();
        if (busModel != null) {
            viewIds = modelCacheHelper.getViewsByBusModel(busModel.getLong("id"));
        }
        // Member range result: rebuilds the display text and both cache copies from scratch, so
        // the new selection fully replaces the old one.
        if (actionId.equals("dimensionmemberrangeid")) {
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>();
            List<DimensionMemberRange> dimensionMemberRanges = new ArrayList<>();
            DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if (rows != null) {
                String dimNum = (String) getValue("dimensionid", "number");
                // Each returned row becomes both a plain map for the picker cache and a
                // DimensionMemberRange for building the column.
                for (int i = 0; i < rows.size(); i++) {
                    Map<String, String> map = new HashMap<>(16);
                    DimensionMemberRange model = new DimensionMemberRange();
                    String memberid = rows.get(i).getString("memberid");
                    String dimnumber = rows.get(i).getString("number");
                    // The id is resolved through the model cache by dimension, view and member
                    // number, falling back to the picked memberid when the cache has no such
                    // member.
                    map.put("id", String.valueOf(getMembId(modelCacheHelper, dimNum, viewIds.get(dimNum), dimnumber, IDUtils.toLong(memberid))));
                    model.setId(String.valueOf(getMembId(modelCacheHelper, dimNum, viewIds.get(dimNum), dimnumber, IDUtils.toLong(memberid))));
                    map.put("scope", rows.get(i).getString("scope"));
                    model.setScope(rows.get(i).getString("scope"));
                    map.put("number", rows.get(i).getString("number"));
                    model.setNumber(rows.get(i).getString("number"));
                    map.put("name", rows.get(i).getString("name"));
                    model.setName(rows.get(i).getString("name"));
                    map.put("pid", rows.get(i).getString("pid"));
                    model.setPid(rows.get(i).getString("pid"));
                    // Marks the entry as a variable when the member number is a variable of this
                    // dimension.
                    model.setVar(TemplateVarCommonUtil.checkIsVar(model.getNumber(), dimNum));
                    map.put("isVar", String.valueOf(model.isVar()));
                    // Appends e.g. "East," or a name with its scope text; the trailing comma is
                    // trimmed when the text is set.
                    buildMultiSelectF7ReturnValue(sb, rows.get(i).getString("name"), rows.get(i).getInt("scope"));
                    dimensionMemberRanges.add(model);
                    list.add(map);

                }
                // Display text for the field. dimensionmemberrangeid_V keeps the plain maps and
                // CACHE_DIMENRANGE keeps the objects that getDimensionMemberRange reads when the
                // column is built.
                getModel().setValue("dimensionmemberrangeid", getMultiSelectF7ReturnValue(sb));
                getPageCache().put("dimensionmemberrangeid_V", SerializationUtils.toJsonString(list));
                getPageCache().put("CACHE_DIMENRANGE", SerializationUtils.toJsonString(dimensionMemberRanges));
            }
        }
        // Member picked for an entry row: only the first selected row is used, and its id is
        // mapped to the local member id through the model cache.
        if (actionId.equals("datatoDiss")) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            ListSelectedRow selectedRow = rows.get(0);
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            String membName = selectedRow.getName();
            String membNum = selectedRow.getNumber();
            //需要读取缓存转换成本地的id
            Long membId = getModelCacheData(modelCacheHelper, selectedRow, viewIds);
            // All three row fields are written together so id, text and number stay consistent.
            getModel().setValue("e_dimensionmemberid", membId, rowIndex);
            getModel().setValue("e_dimensionmembertext", membName, rowIndex);
            getModel().setValue("e_dimensionmembernum", membNum, rowIndex);
        }
        // Template dialog result: the returned id array replaces the report template selection.
        if (actionId.equals("selectTemplate")) {
            Object[] returnData = (Object[]) closedCallBackEvent.getReturnData();
            getModel().setValue("reporttemplates", returnData);
        }
    }

    /**
     * 根据模型缓存获取所选成员的id,缓存中找不到时返回所选行的主键
     */
    private Long getModelCacheData(IModelCacheHelper modelCacheHelper, ListSelectedRow selectedRow, Map<String, Long> viewIds) {
        // Without a data map, or a dimNumber in it, the picked row's primary key is used
        // unchanged; otherwise the member is looked up by dimension number, that dimension's view
        // and member number.
        Map<String, Object> dataMap = selectedRow.getDataMap();
        if (dataMap == null) {
            return IDUtils.toLong(selectedRow.getPrimaryKeyValue());
        }
        Object dimNumber = dataMap.get("dimNumber");
        if (dimNumber == null) {
            return IDUtils.toLong(selectedRow.getPrimaryKeyValue());
        }
        String membNum = selectedRow.getNumber();
        Long membId = getMembId(modelCacheHelper, dimNumber, viewIds.get(dimNumber), membNum, IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
        return membId;
    }

    /**
     * 获取成员的id,缓存中找不到成员时返回传入的memberid
     */
    private Long getMembId(IModelCacheHelper modelCacheHelper, Object dimNumber, Long viewId, String membNum, Long memberid) {
        // viewId is null when the parent dataset has no view for this dimension; it is passed on
        // as is.
        Member member = modelCacheHelper.getMember(String.valueOf(dimNumber), viewId, membNum);
        if (member != null) {
            return member.getId();
        }
        return memberid;
    }

    /**
     * Appends one item of the range text. ONLY scope gives just the name, e.g. "East,"; any other
     * scope adds a connector word and the range name. Every item ends with a comma.
     */
    private void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY)
            sb.append(name).append(',');
        else
            sb.append(name).append(ResManager.loadKDString("的", "FormColumnSettingPlugin_3", "epm-eb-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(val).getName()).append(',');
    }
	/**
	 * Drops the final comma, so "East,West," becomes "East,West". A builder with no comma after
	 * position 0, such as an empty one, gives "".
	 */
	private String getMultiSelectF7ReturnValue(StringBuilder sb) {
		return sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "";
	}

	//region 验证
	private void baseValidate(){ //基本类型的校验
		// Checks shared by all types on OK: a title, a group title when double title is on, a
		// budget-info column when summary is on, no plain dimension column in category e, then a
		// unique title.
		String title = (String) getModel().getValue("title");
		boolean isdoubleTitle = (Boolean)getModel().getValue("isdoubletitle");
		String groupTitle = (String) getModel().getValue("grouptitle");
		boolean issummary = (Boolean)this.getModel().getValue("issummary");
		String hck = (String) this.getModel().getValue("hcolumnkey");

		if(StringUtils.isEmpty(title)){
		    updateValidateCache();
            throw new KDBizException(ResManager.loadKDString("列标题不允许为空。", "FormColumnSettingPlugin_4", "epm-eb-formplugin", new Object[0]));
		}
		if(isdoubleTitle && StringUtils.isEmpty(groupTitle)){
		    updateValidateCache();
		    throw new KDBizException(ResManager.loadKDString("两层列标题打开时，标题分组不允许为空。", "FormColumnSettingPlugin_5", "epm-eb-formplugin", new Object[0]));
		}
		if (issummary && StringUtils.isEmpty(hck)) {
            updateValidateCache();
            throw new KDBizException(ResManager.loadKDString("“汇总到预算信息”启用时，须选择对应预算信息列。", "FormColumnSettingPlugin_6", "epm-eb-formplugin", new Object[0]));
        }

        // Only the plain dimension type is in the forbidden list, though the message also names
        // relation dimension columns.
        String type = (String) this.getModel().getValue("type");
		List<String> disTypes = new ArrayList<>();
        disTypes.add( String.valueOf(ColumnEnum.Dimension.getValue()) );
        // Category e rejects new plain dimension columns.
        if ( columnCategory.equals("e") && disTypes.contains(type)) {
            updateValidateCache();
            throw new KDBizException(ResManager.loadKDString("业务计划表单不允许新增类型为：维度列，关联维度列，请选择其他类型。", "FormColumnSettingPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
		// Runs last, so the simpler field checks report first.
		validateTitleIsRepeat();
	}

	/**
	 * Called right before every validation exception in this class; it calls the model's
	 * updateCache.
	 */
	private void updateValidateCache(){
	    this.getModel().updateCache();
    }

    /**
     * Titles are compared as "group-title" strings against the other columns of the same business
     * tab, or of the main category otherwise. A null group shows as "null", so group null with
     * title Amount gives "null-Amount" on both sides.
     */
    private void validateTitleIsRepeat(){
		ColumnList columnList = getCacheColumns();
		List<BaseColumn> columns = columnList.getColumns();
		String key = (String)getModel().getValue("key");
		// The form's own key is used to skip the column being edited.
		String title = getModel().getValue("grouptitle") + "-" + getModel().getValue("title");
        List<BaseColumn> finds;
        // A business-table column is compared only with columns of its own tab.
        if (isBizFormColumn()) {
            String bizTabKey = getBizTabKey();
            finds = columns.stream().filter(e -> bizTabKey.equals(e.getBizPlanTabKey())).collect(Collectors.toList());
        } else {
            finds = columns.stream().filter(e -> ApplyDimAreaPanelEnum.MAIN.getColumnCategory().equals(e.getCategory())).collect(Collectors.toList());
        }

		if(finds != null && !finds.isEmpty()){
			for(BaseColumn model : finds){
                // Skips the column with the same key, so saving an unchanged title does not clash
                // with itself.
                if(!model.getKey().equals(key)){
                    String otherTitle = model.getGrouptitle() + "-" + model.getTitle();
                    if (otherTitle.equals(title)){
                        this.getModel().updateCache();
                        throw new KDBizException(ResManager.loadKDString("列标题不允许重复。", "FormColumnSettingPlugin_17", "epm-eb-formplugin", new Object[0]));
                    }
                }
			}
		}
	}

    /**
     * The filter admits only row-dimension columns of the same category (and the same business tab
     * for business columns), so a dimension id may appear in at most one row-dimension column
     * there.
     */
    private void ValidateDimensionIsRepeat(){
        ColumnList columnList = getCacheColumns();
        List<BaseColumn> columns = columnList.getColumns();
        String key = (String)getModel().getValue("key");
        DynamicObject dimensionModel = (DynamicObject)getModel().getValue("dimensionid");
        String bizTabKey = getBizTabKey();

        // Without a chosen dimension there is nothing to compare; the required check runs earlier
        // in afterDoOperation.
        if ( dimensionModel != null){
            long id = dimensionModel.getLong("id");
            List<BaseColumn> finds;
            if (isBizFormColumn()) {
                // Business columns are also limited by tab, so the same dimension may be used in
                // different tabs.
                finds = columns.stream().filter( s-> (s.getType() == ColumnEnum.RowDimension)
                        && s.getCategory().equals(columnCategory) && bizTabKey.equals(s.getBizPlanTabKey())).collect(Collectors.toList());
            } else {
                finds = columns.stream().filter( s-> (s.getType() == ColumnEnum.RowDimension)
                        && s.getCategory().equals(columnCategory)).collect(Collectors.toList());
            }
            // Columns whose key equals the form's key are skipped, so re-saving keeps its own
            // dimension.
            if( !finds.isEmpty() ){
                long dimensionId;
                for(BaseColumn model : finds){
                    if( !model.getKey().equals(key)){
                        if(model.getType() == ColumnEnum.Dimension){
                            //维度列
                            DimensionColumn column = (DimensionColumn)model;
                            dimensionId = column.getDimensionId();
                        } else if (model.getType() == ColumnEnum.RowDimension) {
                            //行维度列
                            RowDimensionColumn column = (RowDimensionColumn)model;
                            dimensionId = column.getDimensionId();
                        } else{
                            //关联维度列
                            RelationDimensionColumn column = (RelationDimensionColumn)model;
                            dimensionId = column.getDimensionId();
                        }
                        // Throws on the first other column with the same dimension id.
                        if ( dimensionId == id ){
                            updateValidateCache();
                            throw new KDBizException(ResManager.loadKDString("维度不允许重复。", "FormColumnSettingPlugin_18", "epm-eb-formplugin", new Object[0]));
                        }
                    }
                }
            }
        }
    }


	//维度校验
	private void ValidateRelationDimensionIsRepeat(){
	    // Same rule for plain and relation dimension columns of this category: a dimension id may
	    // appear in only one of them.
	    ColumnList columnList = getCacheColumns();
        String curBizPlanTabKey = (String) this.getFormCustomParam("bizTabKey");
		List<BaseColumn> columns = columnList.getColumns();
		String key = (String)getModel().getValue("key");
		DynamicObject dimensionModel = (DynamicObject)getModel().getValue("dimensionid");
		if(dimensionModel != null) {
			Long id = dimensionModel.getLong("id");
			// Relation dimension and plain dimension columns share one pool, so a relation column
			// cannot reuse a plain column's dimension.
			List<BaseColumn> finds = columns.stream().filter( s-> (s.getType() == ColumnEnum.Dimension || s.getType() == ColumnEnum.RelationDimension)
					&& s.getCategory().equals(columnCategory)).collect(Collectors.toList() );
			if( finds!= null && !finds.isEmpty() ){
				long dimensionId;
				for(BaseColumn model : finds){
					if( !model.getKey().equals(key) ){
						if(model.getType() == ColumnEnum.Dimension){
							//维度列
							DimensionColumn column = (DimensionColumn)model;
							dimensionId = column.getDimensionId();
						} else{
							//关联维度列
							RelationDimensionColumn column = (RelationDimensionColumn)model;
							dimensionId = column.getDimensionId();
						}
						// Compares the primitive ids after unboxing.
						if ( dimensionId == id.longValue() ){
                            updateValidateCache();

							throw new KDBizException(ResManager.loadKDString("维度不允许重复。", "FormColumnSettingPlugin_18", "epm-eb-formplugin", new Object[0]));
						}
					}
				}
			}
		}
	}

	//endregion
	//执行事件
	//region 确定

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Second half of OK for every type not cancelled in beforeDoOperation. It validates
        // type-specific fields, builds the column from the form, merges it into the cached list
        // and returns the whole list to the opener before closing.
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // Calculated, number and dimension-data columns never reach here; their OK is cancelled
        // and finished in handleFormu.
        if(key.equals("ok"))
        {
            String type = (String)this.getModel().getValue("type");
            BaseColumn baseColumn = new BaseColumn();
            // Dimension and row dimension both need a dataset, a dimension and a member range; the
            // range text is what the picker wrote.
            if(StringUtils.equals(type,getColumnType(ColumnEnum.Dimension))||StringUtils.equals(type,getColumnType(ColumnEnum.RowDimension)))
            {
                //维度控制类型：控制字段：业务模型，维度，维度成员范围，维度多值;
                Object bussModel = this.getModel().getValue("bussinessmodelid");//业务模型
                Object dimenModel = this.getModel().getValue("dimensionid");//维度
                String drangeModeltext = (String)this.getModel().getValue("dimensionmemberrangeid");
                // Each of the three fields is checked in turn and the first one missing raises its
                // own message.
                if(bussModel == null) //业务模型校验
                {
                    this.updateValidateCache();
                    throw new KDBizException(getErrorInfoBussinessModelIsNotEmpty());
                }
                if(dimenModel == null)
                {
                    this.updateValidateCache();
                    throw new KDBizException(getErrorInfoDimensionIsNotEmpty());
                }
                if(StringUtils.isEmpty(drangeModeltext))
                {
                    this.updateValidateCache();
                    throw new KDBizException(getErrorInfoDimensionRemberRangeIsNotEmpty());
                }
                //多值校验
                if(StringUtils.equals(type,getColumnType(ColumnEnum.RowDimension))){
                    Boolean isdimensionrelationid = (Boolean) this.getModel().getValue("isdimensionrelationid");
                    DynamicObjectCollection schemas = (DynamicObjectCollection)this.getModel().getValue("dimensionrelationschema");
                    if (isdimensionrelationid && schemas.isEmpty()){
                        this.updateValidateCache();
                        throw new KDBizException(getErrorInfoDimensionRelationSchemaIsNotEmpty());
                    }
                }
                // Runs after the required-field checks, so the dimension it reads is known to be
                // set.
                this.ValidateDimensionIsRepeat();
                // Row and plain dimension columns are built by different methods that share the
                // validation above.
                if(StringUtils.equals(type, getColumnType(ColumnEnum.RowDimension))){
                    baseColumn = this.getRowDimensionColumn(); //获取页面数据转后台类型然后返回至列表
                }else {
                    baseColumn = this.getDimensionColumn(); //获取页面数据转后台类型然后返回至列表
                }
            }
            else if(StringUtils.equals(type,getColumnType(ColumnEnum.RelationDimension)))
            {
                // Also checks dataset, dimension and relation fields and the relation-dimension
                // uniqueness rule.
                this.validateRelationDimension();
                baseColumn = this.getRelationDimensionColumn(); //获取页面数据转后台类型然后返回至列表
            }
            else if(StringUtils.equals(type,getColumnType(ColumnEnum.Measure)))
            {
                // Measures use the same duplicate-mapping check as calculated columns.
                this.validateToDataMapDimension();
                baseColumn = this.getMeasureColumn(); //获取页面数据转后台类型然后返回至列表
            }
            else if(StringUtils.equals(type,getColumnType(ColumnEnum.Text)))
            {
                // Dimension, measure and range are required only when the text column is linked to
                // a dimension.
                this.validateTextRelationDimension();
                baseColumn = this.getTextColumn(); //获取页面数据转后台类型然后返回至列表
            }
            else if(StringUtils.equals(type,getColumnType(ColumnEnum.FixedValue)))
            {
                // The required value field was already checked in beforeDoOperation.
                baseColumn = this.getFixedValueColumn(); //获取页面数据转后台类型然后返回至列表
            }
            else if(StringUtils.equals(type,getColumnType(ColumnEnum.Date)))
            {
                baseColumn = this.getDateColumn(); //获取页面数据转后台类型然后返回至列表
            }
            else if(StringUtils.equals(type,getColumnType(ColumnEnum.Enum)))
            {
                // Enum rows must be complete and unique before the column is built.
                this.validateEnumDataRepeat();
                baseColumn = this.getEnumColumn(); //获取页面数据转后台类型然后返回至列表
            }
            // Any other type value leaves the plain BaseColumn created above, which is then merged
            // like any other column.
            ColumnList columnList = getReturnColumns(baseColumn);
            this.getView().returnDataToParent(SerializationUtils.toJsonString(columnList));
            this.getView().close();
        }
    }

    /**
     * Replaces the column with the same key in place, or appends it. Example: keys [a, b, c] and
     * saved b gives index 1 replaced; saved d is appended. The list is then written back to the
     * page cache and returned.
     */
    private ColumnList getReturnColumns(BaseColumn baseColumn) {
        ColumnList columnList = getCacheColumns();
        List<BaseColumn> columns = columnList.getColumns();

        // i ends equal to the list size when no key matches.
        int i = 0;

        //查找同 key 的列位置
        for (BaseColumn column : columns) {
            if (column.getKey().equals(baseColumn.getKey())){
                break;
            }
            i++;
        }
        // Builders that already deleted their own key from the cache end up here and are appended
        // at the end of the list.
        if (i == columns.size()) {
            columns.add(baseColumn); //新增
        } else {
            columns.set(i, baseColumn);
        }

        //业务计划列登记到所属子表；行维度列同步业务计划表中的维度成员范围
        if (isBizFormColumn()) {
            // A business-table column is tagged with its tab and its key is registered in that
            // tab's config, when the config exists.
            String bizTabKey = (String) this.getFormCustomParam("bizTabKey");
            baseColumn.setBizPlanTabKey(bizTabKey);
            BizTableConfig bizTableConfig = columnList.getBizTableConfig(bizTabKey);
            if (bizTableConfig != null) {
                bizTableConfig.addColumnKey(baseColumn.getKey());
            }
        } else if (baseColumn instanceof RowDimensionColumn){
            // A non-business row dimension passes its member range to the shared service together
            // with the columns and business table configs.
            RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
            final List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
            dimAreaCfgService.synModifyBizRowDimColumnMemberRange(columns, rowDimensionColumn, bizTableConfigList);
        }
        // Written after the business tab or range sync, so those changes are kept in the cache.
        setCacheColumns(columnList);
        return columnList;
    }

    /**
     * Removes the first column with the key and writes the list back; a null or unknown key leaves
     * the list unchanged.
     */
    private void deleteColumn(String key) {
        ColumnList columnList = getCacheColumns();
        List<BaseColumn> columns = columnList.getColumns();
        for(BaseColumn model:columns){
            // Compares with the stored key, so a column whose key is null would throw here.
            if(model.getKey().equals(key)){
                columns.remove(model);
                // The break is needed: continuing a for-each loop after removing from the list can
                // throw ConcurrentModificationException.
                break;
            }
        }

        // Written back even when nothing was removed.
        setCacheColumns(columnList);
    }

    //endregion 确定
    //校验事件
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // First half of OK. Validation failures throw and stop the operation.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // On OK: first block changes to a dimension-data column whose tab already has data, then
        // run the shared checks and the per-type checks.
        if(key.equals("ok"))
        {
            // Runs before any other check, so a locked column fails on its data rule first.
            this.determineHaveData();
            String type = (String)this.getModel().getValue("type");
            // Shared title, group, summary and category checks apply to every type.
            this.baseValidate();
            // These three types keep a formula in the editor control, so their save must wait for
            // the control's reply.
            if(StringUtils.equals(type,getColumnType(ColumnEnum.Cal)) ||
                    StringUtils.equals(type,getColumnType(ColumnEnum.NumberC)) ||
                    StringUtils.equals(type,getColumnType(ColumnEnum.DimensionData)))
            {
                if(StringUtils.equals(type,getColumnType(ColumnEnum.Cal)) ||
                        StringUtils.equals(type,getColumnType(ColumnEnum.DimensionData)))
                {
                    // Number columns skip the duplicate-mapping check; only calculated and
                    // dimension-data columns run it.
                    this.validateToDataMapDimension();
                }
                // Asks the editor control for its full content. Its reply arrives as the
                // backAllItem custom event, handled by handleFormu.
                CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
                JSONObject data = new JSONObject();
                data.put("timeSign", TimeServiceHelper.getTimeStamp());
                data.put("operate", "getAllItem");
                customControl.setData(data);
                // Cancelling stops afterDoOperation from saving these types; the save continues in
                // handleFormu.
                args.setCancel(true);
            }
            else if(StringUtils.equals(type,getColumnType(ColumnEnum.FixedValue)))
            {
                // A fixed-value column must name its value field; null and empty are both
                // rejected.
                String valuefield = (String)this.getModel().getValue("valuefield");
                if(valuefield == null || valuefield.length()==0) {
                    updateValidateCache();
                    throw new KDBizException(ResManager.loadKDString("取值字段不允许为空。", "FormColumnSettingPlugin_22", "epm-eb-formplugin", new Object[0]));
                }
            }
            // Also runs after a cancel, so a clash of budget-info references still blocks the
            // save.
            this.validBizTableRepeat();
        }

    }

    //业务计划子表已录入数据时，不允许修改维度数据列
    private void determineHaveData() {
        // Runs only after the relation field was changed (the flag set in propertyChanged) and
        // only for a locked business-table column.
        Object canNotEdit = this.getView().getFormShowParameter().getCustomParam("canNotEdit");
        // The flag lives in the page cache, so it stays set for the rest of this dialog.
        String changeKey = this.getPageCache().get("dimensionrelationid_CHANGE");
        if (changeKey == null) {
            return;
        }
        // canNotEdit must be a Boolean when present, since it is unboxed directly.
        if(this.isBizFormColumn() && canNotEdit != null && (boolean) canNotEdit){
            ColumnList columnList = getColumnList();
            if(columnList == null){
                return;
            }
            // Looks up the edited column in the saved config, not in the working cache.
            Optional<BaseColumn> first = columnList.getColumns().stream().filter(e -> e.getKey().equals(columnKey)).findFirst();
            if(first.isPresent()){
                BaseColumn column = first.get();
                DataSet data = isHaveData(columnList);
                // Blocks only when the saved column is a dimension-data column and its tab has at
                // least one row.
                if( column instanceof DimensionDataColumn && data != null && data.hasNext()){
                    List<BizTableConfig> bizTableConfigs = columnList.getBizTableConfigList().stream().filter(e -> e.getTabKey().equals(column.getBizPlanTabKey())).collect(Collectors.toList());
                    String tabName = null;
                    if(bizTableConfigs.size() > 0){
                        tabName = bizTableConfigs.get(0).getTabName();
                    }
                    // The tab name comes from the first config whose tab key matches the column's
                    // tab, and stays null when none does.
                    throw new KDBizException(ResManager.loadResFormat("申报单中[%1]子表已录入数据，不允许修改业务计划表模板", "FormColumnSettingPlugin_24", "epm-eb-formplugin", new Object[]{tabName}));
                }
            }
        }
    }

    //业务计划表单 当勾选汇总到预算信息时， 同一张表只允许有一个列引用预算信息
    private void validBizTableRepeat(){
        // Applies only to business-table columns with summary on. The chosen budget-info column
        // may be referenced by just one category-e column of the same tab.
        if(!this.isBizFormColumn()){
            return;
        }
        // issummary must hold a Boolean, since it is unboxed directly.
        boolean issummary = (Boolean)this.getModel().getValue("issummary");
        if(!issummary){
            return;
        }
        ColumnList columnList = getCacheColumns();
        List<BaseColumn> columns = columnList.getColumns();
        String bizTabKey = getBizTabKey();
        // Only category e columns of the current tab count.
        List<BaseColumn> filterList = columns.stream().filter(e -> "e".equals(e.getCategory()) && bizTabKey.equals(e.getBizPlanTabKey())).collect(Collectors.toList());
        Object value = this.getModel().getValue("key");
        String currentKey = null;
        if(value != null){
            currentKey = value.toString();
        }
        //记录所有已经定义了预算信息列的ID
        Set<String> hckSet = new HashSet<>(16);
        // Collects the hcolumnkey of the other number, calculated and measure columns; the edited
        // column is skipped by key.
        for (BaseColumn c : filterList) {
            if(c.getKey().equals(currentKey)){  //跳过当前列
                continue;
            }
            if(c.getType() == ColumnEnum.NumberC){
                hckSet.add(((NumberColumn) c).getHcolumnkey());
            }else if(c.getType() == ColumnEnum.Cal){
                hckSet.add(((CalculateColumn) c).getHcolumnkey());
            }else if(c.getType() == ColumnEnum.Measure){
                hckSet.add(((MeasureColumn) c).getHcolumnkey());
            }
        }
        // A null budget-info key also matches when another column stored null.
        String hck = (String)this.getModel().getValue("hcolumnkey");
        if(hckSet.contains(hck)){
            updateValidateCache();
            throw new KDBizException(ResManager.loadKDString("所选预算信息列已被引用。", "FormColumnSettingPlugin_23", "epm-eb-formplugin", new Object[0]));
        }
    }
    //变更事件
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only clicks on the columns tree are handled; the node id is the column key.
        String nodeKey = (String)evt.getNodeId();
        TreeView treeView = (TreeView) evt.getSource();
        String treeKey = treeView.getKey();
        // Any other tree is ignored.
        if(treeKey.equals("columnstree"))
        {
            this.dealColumnClick(nodeKey);
        }
    }

    //endregion

    //region 桥梁事件
    @Override
    public void customEvent(CustomEventArgs e) {
        // Event bridge from the formula editor control.
        super.customEvent(e);
        String actionName = e.getEventName();
        String params = e.getEventArgs();
        switch (actionName) {
           // Reply to the getAllItem request sent in beforeDoOperation; carries the editor's
           // formula text.
           case "backAllItem": {
                this.handleFormu(params);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Second half of OK for calculated, number and dimension-data columns. It checks, converts and
     * parses the formula, builds the column for the current type, merges it into the cached list
     * and returns the list before closing.
     */
    private void handleFormu(String newFormulaStr) {
        // An empty formula is rejected only when the formula switch is on; the tip returns without
        // saving and leaves the dialog open.
        if ((Boolean) this.getModel().getValue("isformula") && StringUtils.isEmpty(newFormulaStr)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请填写计算公式。", "FormColumnSettingPlugin_29", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Strips line breaks and stores braces as square brackets, so "{a}*2" becomes "[a]*2".
        // setFormula turns them back into braces when the column is reopened.
        newFormulaStr = newFormulaStr.replaceAll("\n", "").replaceAll("\\{", "[").replaceAll("\\}", "]");

        // An empty formula skips parsing and is saved as empty.
        if (StringUtils.isNotEmpty(newFormulaStr)) {
            try {
                // A parse failure is logged and rethrown with the parser's message as its text.
                ExpressionParseHelper.parse(newFormulaStr);
            } catch (Exception e) {
                log.error(e);
                updateValidateCache();
                throw new KDBizException(
                        ResManager.loadKDString(e.getMessage(), "FormColumnSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
        }

        // The type decides which builder gets the formula; other types keep the plain BaseColumn.
        String type = (String) this.getModel().getValue("type");
        BaseColumn baseColumn = new BaseColumn();
        if (StringUtils.equals(type, getColumnType(ColumnEnum.Cal))) {
            baseColumn = getCalculateColumn(newFormulaStr);
        } else if (StringUtils.equals(type, getColumnType(ColumnEnum.NumberC))) {
            baseColumn = getNumberColumn(newFormulaStr);
        } else if (StringUtils.equals(type, getColumnType(ColumnEnum.DimensionData))) {
            baseColumn = getDimensionDataColumn(newFormulaStr);
        }
        // Same merge and return path as afterDoOperation.
        ColumnList columnList = getReturnColumns(baseColumn);
        this.getView().returnDataToParent(SerializationUtils.toJsonString(columnList));
        this.getView().close();
    }

    /**
     * Inserts an operator into the editor through an addItem command whose data has the form
     * "{text||op}"; for example btnadd gives "{text||+}".
     */
    private void dealToolClick(String nodeKey) {
        CustomControl customControl = this.getControl("customcontrolap");
        JSONObject data = new JSONObject();

        // The key is known to be in the map, because click checks containsKey first.
        String caltext = operationCharacter.get(nodeKey);

        data.put("operate", "addItem");
        // The timeSign is the current timestamp from TimeServiceHelper.
        data.put("data", "{text||" + caltext + "}");
        data.put("timeSign", TimeServiceHelper.getTimeStamp());
        customControl.setData(data);
    }

    /**
     * 处理点击栏目树节点，将栏目加入公式
     */
    private void dealColumnClick(String nodeKey) {
        // Inserts a clicked column into the formula. An unknown key does nothing; otherwise the
        // first match is used.
        List<BaseColumn> columns = getCacheColumns().getColumns();
        List<BaseColumn> finds = columns
                .stream()
                .filter(s -> s.getKey().equals(nodeKey))
                .collect(Collectors.toList());
        if (finds == null || finds.isEmpty()) {
            return;
        }

        CustomControl customControl = this.getControl("customcontrolap");
        JSONObject data = new JSONObject();

        // The key_ prefix is replaced with formult` before the column is sent to the editor.
        String key = finds.get(0).getKey().replace("key_", "formult`");
        String title = finds.get(0).getTitle();
        data.put("operate", "addItem");
        // Sent in the form "{ key||title}" so the editor shows the title.
        data.put("data", "{ " + key + "||" + title + "}");
        data.put("timeSign", TimeServiceHelper.getTimeStamp());
        customControl.setData(data);
    }

    /**
     * Fills the columns tree with the columns a formula can reference: calculated, measure,
     * relation value, number, fixed value and dimension data of the same category (and tab, for
     * business columns).
     */
    private void initColumnsTree(List<BaseColumn> columns, String key) {
        TreeView toolTree = this.getControl("columnstree");
        // Only these six types are offered as formula operands.
        List<ColumnEnum> columnEnums = new ArrayList<>();
        columnEnums.add(ColumnEnum.Cal);
        columnEnums.add(ColumnEnum.Measure);
        columnEnums.add(ColumnEnum.RelationValue);
        columnEnums.add(ColumnEnum.NumberC);
        columnEnums.add(ColumnEnum.FixedValue);
        columnEnums.add(ColumnEnum.DimensionData);
        List<BaseColumn> finds;
        // Business columns list only columns of their own tab.
        if (isBizFormColumn()) {
            String bizTabKey = getBizTabKey();
            finds = columns.stream().filter(s -> columnEnums.contains(s.getType()) && s.getCategory().equals(columnCategory) && bizTabKey.equals(s.getBizPlanTabKey())).collect(
                    Collectors.toList());
        } else {
            finds = columns.stream().filter(s -> columnEnums.contains(s.getType()) && s.getCategory().equals(columnCategory)).collect(Collectors.toList());
        }

        List<TreeNode> trees = new ArrayList<>(finds.size());
        // Nodes appear in ascending sort order; the edited column is skipped so a formula cannot
        // reference its own column.
        finds.sort(Comparator.comparingInt(BaseColumn::getSort));
        for (BaseColumn model : finds) {
            // For a new column the key is empty and no column is skipped.
            if (StringUtils.isNotEmpty(key) && key.equals(model.getKey())) {
                continue;
            }
            TreeNode node = new TreeNode(null, model.getKey(), model.getTitle());
            trees.add(node);
        }
        toolTree.addNodes(trees);
    }

    /**
     * Resets every field in the fields list, both range caches, the entry rows and the formula,
     * then restores the default dataset and its lock.
     */
    private void clearValue() {
        for (String field : fields) {
            this.getModel().setValue(field, null);
        }
        // Clears the range caches too, so a later build does not pick up members chosen for the
        // previous type.
        clearCacheDimenRange();
        clearEntrys();
        clearformula();
        // Restores the opener's dataset, so dataset-based pickers keep working after a type
        // change.
        loadDefaultValueByType();
        String type = (String) this.getModel().getValue("type");

        // Only plain dimension columns lock the dataset.
        if (StringUtils.equals(String.valueOf(ColumnEnum.Dimension.getValue()), type)) {
            getView().setEnable(Boolean.valueOf(false), new String[] {"bussinessmodelid"});
        } else {
            getView().setEnable(Boolean.valueOf(true), new String[] {"bussinessmodelid"});
        }
    }

    /**
     * Removes all rows of the dimension mapping entry.
     */
    private void clearEntrys() {
        this.getModel().deleteEntryData("entryentity");
    }

    /**
     * 清空分录中的维度成员值
     */
    private void clearEntryMembers() {
        // Clears the member id and text of every row but keeps the rows and their dimensions.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        if (dynamicObjects != null) {
            for (int i = 0; i < dynamicObjects.size(); i++) {
                this.getModel().setValue("e_dimensionmemberid", null, i);
                this.getModel().setValue("e_dimensionmembertext", null, i);
            }
        }

    }

    /**
     * 清空公式
     */
    private void clearformula() {
        // Sends a rebuildFormula command with empty data to clear the editor.
        CustomControl customControl = this.getControl("customcontrolap");
        JSONObject data = new JSONObject();

        data.put("operate", "rebuildFormula");
        data.put("data", "");
        data.put("timeSign", TimeServiceHelper.getTimeStamp());
        customControl.setData(data);
    }

    /**
     * Seeds the working cache from the opener's columnList parameter, or from an empty list, then
     * builds the tree and fills the form for the passed key.
     */
    private void getCacheColumnsByParentPage() {
        ColumnList cList = null;

        String cacheStr = (String) this.getView().getFormShowParameter().getCustomParam("columnList");
        // An empty parameter leaves cList null, which is replaced by an empty list below.
        if (!StringUtils.isEmpty(cacheStr)) {
            cList = (ColumnList) SerializationUtils.fromJsonString(cacheStr, ColumnList.class);
        }
        String key = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");
        // An empty list still goes into the cache, so later reads never find the cache missing.
        if (cList == null) {
            cList = new ColumnList();
        }
        List<BaseColumn> columns = cList.getColumns();
        // 将页面接收到的字段放入缓存备用
        setCacheColumns(cList);
        // The tree is built before the form is filled, and leaves out the column being edited.
        initColumnsTree(columns, key);
        // An empty key switches to add mode defaults.
        loadDataByKey(key);
    }

    /**
     * The only writer of the working column list.
     */
    private void setCacheColumns(ColumnList columns) {
        getPageCache().put("templatecolumns_cache", SerializationUtils.toJsonString(columns));
    }

    /**
     * Parses a fresh copy on each call; changes to the returned object count only after
     * setCacheColumns. Returns an empty list when the cache entry is missing.
     */
    private ColumnList getCacheColumns() {
        ColumnList columns = new ColumnList();
        String cacheStr = getPageCache().get("templatecolumns_cache");
        // A stored JSON null would make the parse return null.
        if (cacheStr != null) {
            columns = (ColumnList) SerializationUtils.fromJsonString(cacheStr, ColumnList.class);
        }
        return columns;
    }

    /**
     * First column with the key, or null when the list is empty or has no match.
     */
    private BaseColumn getBaseColumnByKey(String key) {
        ColumnList columnList = getCacheColumns();
        if (columnList == null || columnList.getColumns() == null || columnList.getColumns().isEmpty()) {
            return null;
        }

        List<BaseColumn> finds = columnList.getColumns().stream().filter(s -> s.getKey().equals(key)).collect(Collectors.toList());
        if (finds != null && !finds.isEmpty()) {
            return finds.get(0);
        }
        return null;
    }

    /**
     * New column (empty key): defaults to dimension data, sets its layout and entries, and limits
     * the type combo to six types. Existing column: lays out fields for its type and copies it in
     * with the matching setter.
     */
    private void loadDataByKey(String key) {
        if (StringUtils.isEmpty(key)) {
            // Setting the type triggers a change, but the layout calls below run directly and do
            // not wait for it.
            this.getModel().setValue("type", Integer.valueOf(ColumnEnum.DimensionData.getValue()));
            loadEntrysByType((String) this.getModel().getValue("type"));
            showhideFieldsBytype(getColumnType(ColumnEnum.DimensionData));
            changeDimesionSchema();
            // Only dimension data, text, number, fixed value, date and enum can be created from
            // this dialog.
            ComboEdit comboEdit = (ComboEdit) this.getControl("type");
            List<ComboItem> data = new ArrayList<>();
            for (ColumnEnum value : ColumnEnum.values()) {
                if (value == ColumnEnum.DimensionData || value == ColumnEnum.Text
                        || value == ColumnEnum.NumberC || value == ColumnEnum.FixedValue
                        || value == ColumnEnum.Date || value == ColumnEnum.Enum) {
                    data.add(new ComboItem(new LocaleString(value.getName()), String.valueOf(value.getValue())));
                }
            }
            comboEdit.setComboItems(data);
            return;
        }

        // A key missing from the cache leaves the form at its defaults.
        BaseColumn baseColumn = getBaseColumnByKey(key);
        if (baseColumn != null) {
            ColumnEnum cEnum = baseColumn.getType();
            // Layout runs before the values are copied in, so a setter that changes visibility,
            // such as the formula panel, runs last.
            showhideFieldsBytype(getColumnType(cEnum));
            if (cEnum == ColumnEnum.Text) {
                setTextColumn((TextColumn) baseColumn);
            } else if (cEnum == ColumnEnum.Dimension) {
                setDimensionColumn((DimensionColumn) baseColumn);
            } else if (cEnum == ColumnEnum.Cal) {
                setCalculateColumn((CalculateColumn) baseColumn);
            } else if (cEnum == ColumnEnum.RelationDimension) {
                setRelationDimensionColumn((RelationDimensionColumn) baseColumn);
            } else if (cEnum == ColumnEnum.NumberC) {
                setNumberColumn((NumberColumn) baseColumn);
            } else if (cEnum == ColumnEnum.Measure) {
                setMeasureColumn((MeasureColumn) baseColumn);
            } else if (cEnum == ColumnEnum.FixedValue) {
                setFixedValueColumn((FixedValueColumn) baseColumn);
            } else if (cEnum == ColumnEnum.RowDimension) {
                setRowDimensionColumn((RowDimensionColumn) baseColumn);
                // Re-applies the relation scheme visibility after the switch has been copied in.
                changeDimesionSchema();
            } else if (cEnum == ColumnEnum.DimensionData) {
                setDimensionDataColumn((DimensionDataColumn) baseColumn);
            } else if (cEnum == ColumnEnum.Date) {
                setDateColumn((DateColumn) baseColumn);
            } else if (cEnum == ColumnEnum.Enum) {
                setEnumColumn((EnumColumn) baseColumn);
            }

        }
    }

    /**
     * True only for dimension-data columns with a non-empty model id, and then only when
     * CommonUtils.applybillruleswitch returns true for that model.
     */
    private boolean isOpenIsformula(String type) {
        if (StringUtils.equals(String.valueOf(ColumnEnum.DimensionData.getValue()), type)) {
            Long modelId = getModelId();
            if (IDUtils.isNotEmptyLong(modelId)) {
                // Evaluated when the type changes and when the form opens.
                return CommonUtils.applybillruleswitch(modelId);
            }
        }
        return false;
    }

    /**
     * 关闭公式，或者预置数据栏目按钮不展示
     */
    private boolean isColseOrLockIsformula(String type) {
        // True only for a dimension-data column that pulls from the model and is not a
        // business-table column.
        if (StringUtils.equals(String.valueOf(ColumnEnum.DimensionData.getValue()), type)) {
            // 只读状态
            boolean readOlny = (boolean)this.getModel().getValue("ispullfrommodel");
            // ispullfrommodel is unboxed directly and must not be null here.
            boolean bizFormColumn = isBizFormColumn();
            // 业务表单栏目除外
            if (readOlny && !bizFormColumn) {
                return true;
            }
        }
        return false;
    }

    /**
     * Next sort is one more than the largest sort in the cache. Example: sorts [1, 4, 2] give 5;
     * an empty list gives 1.
     */
    private int getNextSort() {
        ColumnList columnList = getCacheColumns();
        if (columnList == null || columnList.getColumns() == null || columnList.getColumns().isEmpty()) {
            return 1;
        } else {
            List<BaseColumn> columns = columnList.getColumns();
            List<Integer> sorts = columns.stream().map(s -> s.getSort()).collect(Collectors.toList());
            // Works with any sort values, including negatives, since it takes the maximum.
            return Collections.max(sorts) + 1;
        }
    }

    /**
     * Copies a text column into the form, including its optional dimension link, member range and
     * source text.
     */
    private void setTextColumn(TextColumn model) {
        this.getModel().setValue("key", model.getKey());
        this.getModel().setValue("sort", Integer.valueOf(model.getSort()));
        this.getModel().setValue("type", Integer.valueOf(model.getType().getValue()));
        this.getModel().setValue("title", model.getTitle());
        this.getModel().setValue("columncategory", this.columnCategory);
        this.getModel().setValue("ismustinput", model.getIsmustinput());
        this.getModel().setValue("ispullfrommodel", Boolean.valueOf(model.getIspullfrommodel()));
        this.getModel().setValue("isdoubletitle", Boolean.valueOf(model.isIsdoubletitle()));
        this.getModel().setValue("grouptitle", model.getGrouptitle());
        this.getModel().setValue("beforesubmitnolook", Boolean.valueOf(model.isBeforesubmitnolook()));
        this.getModel().setValue("isrelationdimension", Boolean.valueOf(model.isRelationDimension()));
        // Ids are written as Long so the base-data fields load their records.
        this.getModel().setValue("dimensionid", Long.valueOf(model.getDimensionId()));
        // Writes the range text and both range caches; a null range list still stores an empty
        // list.
        setDimensionMemberRange(model.getDimensionMemberRanges(), new StringBuilder());
        this.getModel().setValue("metricmemberid", Long.valueOf(model.getMetricmemberid()));
        // The source text enum value is written as an Integer into the combo.
        this.getModel().setValue("sourcetext", Integer.valueOf(model.getSourceTextEnum()));

    }

    /**
     * A date column carries only the common title and input flags.
     */
    private void setDateColumn(DateColumn model) {
        this.getModel().setValue("key", model.getKey());
        this.getModel().setValue("sort", Integer.valueOf(model.getSort()));
        this.getModel().setValue("type", Integer.valueOf(model.getType().getValue()));
        this.getModel().setValue("title", model.getTitle());
        this.getModel().setValue("columncategory", this.columnCategory);
        this.getModel().setValue("ismustinput", model.getIsmustinput());
        this.getModel().setValue("ispullfrommodel", Boolean.valueOf(model.getIspullfrommodel()));
        this.getModel().setValue("isdoubletitle", Boolean.valueOf(model.isIsdoubletitle()));
        this.getModel().setValue("grouptitle", model.getGrouptitle());

    }

    /**
     * Builds a date column from the form. Like most builders it reuses the cached column of the
     * same key and type, keeps its sort, and removes the form's key from the cache so the merge
     * appends it.
     */
    private DateColumn getDateColumn() {
        DateColumn dateColumn = getColumn(DateColumn.class);

        // The form's sort is used only for a new column; 0 means none was loaded.
        int sort = (int)this.getModel().getValue("sort");
        if (sort == 0) {
            sort = getNextSort();
        }

        // A reused column keeps its own positive sort; only a new one takes the form's or next
        // sort.
        if (dateColumn.getSort() <= 0) {
            dateColumn.setSort(sort);
        }

        // Removing the form's key first makes getReturnColumns append, so the saved column ends up
        // at the end of the list.
        deleteColumn((String)getModelValue("key"));
        dateColumn.setTitle((String)getModelValue("title"));
        dateColumn.setCategory((String)getModelValue("columncategory"));
        dateColumn.setIsmustinput((Boolean)getModelValue("ismustinput"));
        dateColumn.setIspullfrommodel((Boolean)getModelValue("ispullfrommodel"));
        dateColumn.setIsdoubletitle((Boolean)getModelValue("isdoubletitle"));
        dateColumn.setGrouptitle((String)getModelValue("grouptitle"));
        return dateColumn;
    }

    /**
     * Builds an enum column, taking its items from the enum entry rows in row order.
     */
    private EnumColumn getEnumColumn() {
        EnumColumn enumColumn = getColumn(EnumColumn.class);

        int sort = (int)this.getModel().getValue("sort");
        if (sort == 0) {
            sort = getNextSort();
        }

        if (enumColumn.getSort() <= 0) {
            enumColumn.setSort(sort);
        }

        deleteColumn((String)getModelValue("key"));
        enumColumn.setTitle((String)getModelValue("title"));
        enumColumn.setCategory((String)getModelValue("columncategory"));
        enumColumn.setIsmustinput((Boolean)getModelValue("ismustinput"));
        enumColumn.setIspullfrommodel((Boolean)getModelValue("ispullfrommodel"));
        enumColumn.setIsdoubletitle((Boolean)getModelValue("isdoubletitle"));
        enumColumn.setGrouptitle((String)getModelValue("grouptitle"));

        // The list is attached before it is filled; each row becomes an item with its name as
        // caption and its number as value.
        List<ComboItem> comboItemList = new ArrayList<>();
        enumColumn.setEnumdata(comboItemList);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("enumentryentity");
        if (entryEntity != null && !entryEntity.isEmpty()) {
            for (DynamicObject entry : entryEntity) {
                String number = entry.getString("enum_number");
                String name = entry.getString("enum_name");

                // Empty or duplicate rows were already rejected by validateEnumDataRepeat.
                comboItemList.add(new ComboItem(new LocaleString(name), number));
            }
        }

        return enumColumn;
    }

    /**
     * Copies an enum column into the form and rebuilds its entry rows from the stored items.
     */
    private void setEnumColumn(EnumColumn model) {
        this.getModel().setValue("key", model.getKey());
        this.getModel().setValue("sort", Integer.valueOf(model.getSort()));
        this.getModel().setValue("type", Integer.valueOf(model.getType().getValue()));
        this.getModel().setValue("title", model.getTitle());
        this.getModel().setValue("columncategory", this.columnCategory);
        this.getModel().setValue("ismustinput", model.getIsmustinput());
        this.getModel().setValue("ispullfrommodel", Boolean.valueOf(model.getIspullfrommodel()));
        this.getModel().setValue("isdoubletitle", Boolean.valueOf(model.isIsdoubletitle()));
        this.getModel().setValue("grouptitle", model.getGrouptitle());

        List<ComboItem> enumdata = model.getEnumdata();
        // Old rows are deleted first, then one row is created per item, so indexes 0..n-1 match
        // the item order.
        this.getModel().deleteEntryData("enumentryentity");
        // An empty item list leaves the entry empty.
        if (enumdata.size() > 0) {
            this.getModel().batchCreateNewEntryRow("enumentryentity", enumdata.size());
        }

        int i = 0;
        for (ComboItem enumdatum : enumdata) {
            this.getModel().setValue("enum_number", enumdatum.getValue(), i);
            this.getModel().setValue("enum_name", enumdatum.getCaption(), i);
            i++;
        }
    }

    /**
     * Builds a text column, including its dimension link, measure, member range and source text.
     */
    private TextColumn getTextColumn() {
        TextColumn textColumn = getColumn(TextColumn.class);

        int sort = (int)this.getModel().getValue("sort");
        if (sort == 0) {
            sort = getNextSort();
        }

        if (textColumn.getSort() <= 0) {
            textColumn.setSort(sort);
        }

        deleteColumn((String)getModelValue("key"));
        textColumn.setTitle((String)getModelValue("title"));
        textColumn.setCategory((String)getModelValue("columncategory"));
        textColumn.setIsmustinput((Boolean)getModelValue("ismustinput"));
        textColumn.setIspullfrommodel((Boolean)getModelValue("ispullfrommodel"));
        textColumn.setBeforesubmitnolook((Boolean)getModelValue("beforesubmitnolook"));
        textColumn.setIsdoubletitle((Boolean)getModelValue("isdoubletitle"));
        textColumn.setGrouptitle((String)getModelValue("grouptitle"));
        textColumn.setRelationDimension((Boolean)getModelValue("isrelationdimension"));
        textColumn.setDimensionId(getDynamicModelValue("dimensionid"));
        textColumn.setMetricmemberid(getDynamicModelValue("metricmemberid"));
        textColumn.setDimensionMemberRanges(getDimensionMemberRange());
        
        // sourcetext is parsed as an int; values other than manual entry and central org leave the
        // column's current source text.
        if (Integer.parseInt((String)getModelValue("sourcetext")) == SourceTextEnum.ManualEntry.getValue()) {
            textColumn.setSourceTextEnum(SourceTextEnum.ManualEntry.getValue());
        } else if(Integer.parseInt((String)getModelValue("sourcetext")) == SourceTextEnum.CentralOrg.getValue()) {
            textColumn.setSourceTextEnum(SourceTextEnum.CentralOrg.getValue());
        }
        
        return textColumn;
    }

    /**
     * Builds a fixed-value column: always a number field with scale 6 and update events off. The
     * form's key is removed first, as in the other builders.
     */
    private FixedValueColumn getFixedValueColumn() {
        FixedValueColumn fixedValueColumn = getColumn(FixedValueColumn.class);

        // Removed before the sort is read; the sort rule itself is the same as in the other
        // builders.
        deleteColumn((String)getModelValue("key"));
        int sort = (int)this.getModel().getValue("sort");
        if (sort == 0) {
            sort = getNextSort();
        }

        // The field type and scale are fixed and not taken from the form.
        fixedValueColumn.setFieldtype(FieldTypeEnum.NumberField);
        if (fixedValueColumn.getSort() <= 0) {
            fixedValueColumn.setSort(sort);
        }
        // Scale is always 6 decimals for fixed values.
        fixedValueColumn.setScale(6);
        fixedValueColumn.setCategory((String)getModelValue("columncategory"));
        fixedValueColumn.setTitle((String)getModelValue("title"));
        fixedValueColumn.setIsmustinput((Boolean)getModelValue("ismustinput"));
        fixedValueColumn.setIspullfrommodel((Boolean)getModelValue("ispullfrommodel"));
        fixedValueColumn.setIsdoubletitle((Boolean)getModelValue("isdoubletitle"));
        fixedValueColumn.setGrouptitle((String)getModelValue("grouptitle"));
        fixedValueColumn.setValueFields((String)getModelValue("valuefield"));
        fixedValueColumn.setType(ColumnEnum.FixedValue);
        // Update events are turned off for this column.
        fixedValueColumn.setFireUpdEvt(false);
        return fixedValueColumn;
    }

	/**
	 * Copies a fixed-value column's common fields and value field into the form.
	 */
	private void setFixedValueColumn(FixedValueColumn column) {
		getModel().setValue("key", column.getKey());
		getModel().setValue("sort", column.getSort());
		getModel().setValue("type", column.getType().getValue());
		getModel().setValue("title", column.getTitle());
		getModel().setValue("columncategory", this.columnCategory);

		getModel().setValue("ismustinput", column.getIsmustinput());
		getModel().setValue("ispullfrommodel", column.getIspullfrommodel());
		// 控制是否显示双层标题名称
		getModel().setValue("isdoubletitle", column.isIsdoubletitle()); // 默认不显示
		getModel().setValue("grouptitle", column.getGrouptitle()); // 双层标题名称

		getModel().setValue("valuefield", column.getValueFields());

	}

	/**
	 * Copies a plain dimension column into the form, including its display option, dataset,
	 * dimension and member range.
	 */
	private void setDimensionColumn(DimensionColumn model) {
		getModel().setValue("key", model.getKey());
		getModel().setValue("sort", model.getSort());
		getModel().setValue("type", model.getType().getValue());
		getModel().setValue("title", model.getTitle());
		getModel().setValue("columncategory", this.columnCategory);

		getModel().setValue("ismustinput", model.getIsmustinput());
		getModel().setValue("ispullfrommodel", model.getIspullfrommodel());
		// 控制是否显示双层标题名称
		getModel().setValue("isdoubletitle", model.isIsdoubletitle()); // 默认不显示
		getModel().setValue("grouptitle", model.getGrouptitle()); // 双层标题名称

		// The display option enum is stored by its int value.
		getModel().setValue("displayoption", model.getShowOptionEnum().getValue());
		getModel().setValue("bussinessmodelid", model.getBussinessModelId());
		getModel().setValue("dimensionid", model.getDimensionId());

		// Also refreshes both range caches from the stored ranges.
		setDimensionMemberRange(model.getDimensionMemberRanges(), new StringBuilder());
	}

	/**
	 * Builds a plain dimension column. Unlike most builders, a new column keeps sort 0, and the
	 * cache entry is removed only when the key changed, so a re-saved column is replaced in place.
	 */
	private DimensionColumn getDimensionColumn() {
		DimensionColumn column = getColumn(DimensionColumn.class);

		// Reads the opener's key, not the form's key field.
		String key = (String) getView().getFormShowParameter().getCustomParam("columnkey");

		// A negative sort becomes 0; a positive one is kept.
		if (column.getSort() <= 0) {
			column.setSort(0);
		}

		// When the type changed, getColumn made a new key, so the old entry is removed under the
		// form's key.
		if (key != null && !key.equals(column.getKey())) {
			deleteColumn((String) getModelValue("key"));
		}

		column.setTitle((String) getModelValue("title"));
		column.setCategory((String) getModelValue("columncategory"));

		column.setIsmustinput((Boolean) getModelValue("ismustinput"));
		column.setIspullfrommodel((Boolean) getModelValue("ispullfrommodel"));

		column.setShowOptionEnum(getShowOptionEnumByValue((String) getModelValue("displayoption")));

		// 控制是否显示双层标题名称
		column.setIsdoubletitle((Boolean) getModelValue("isdoubletitle")); // 默认不显示
		column.setGrouptitle((String) getModelValue("grouptitle")); // 双层标题名称

		column.setBussinessModelId(getDynamicModelValue("bussinessmodelid"));
		column.setDimensionId(getDynamicModelValue("dimensionid"));

		// The dimension's member model and number are copied for the list and data handling.
		DynamicObject model = (DynamicObject) getModel().getValue("dimensionid");
		if (model != null) {
			column.setBaseEntityId(model.getString("membermodel"));//业务数据列表模型字段
			column.setDimNumber(model.getString("number"));
		}

		column.setDimensionMemberRanges(getDimensionMemberRange());

		return column;
	}

	/**
	 * Copies a relation dimension column into the form, including its relation dataset, relation
	 * dimension, relation source and relation.
	 */
	private void setRelationDimensionColumn(RelationDimensionColumn model) {
		getModel().setValue("key", model.getKey());
		getModel().setValue("sort", model.getSort());
		getModel().setValue("type", model.getType().getValue());
		getModel().setValue("title", model.getTitle());
		getModel().setValue("columncategory", this.columnCategory);

		getModel().setValue("ismustinput", model.getIsmustinput());
		getModel().setValue("ispullfrommodel", model.getIspullfrommodel());
		// 控制是否显示双层标题名称
		getModel().setValue("isdoubletitle", model.isIsdoubletitle()); // 默认不显示
		getModel().setValue("grouptitle", model.getGrouptitle()); // 双层标题名称

		getModel().setValue("displayoption", model.getShowOptionEnum().getValue());
		getModel().setValue("bussinessmodelid", model.getBussinessModelId());
		getModel().setValue("dimensionid", model.getDimensionId());

		getModel().setValue("relationbussinessmodelid", model.getRelationBussinessModelId());
		getModel().setValue("relationdimensionid", model.getRelationDimensionId());
		// The relation source is copied before the relation itself.
		getModel().setValue("dimensionrelationidtype", model.getDimensionrelationidtype());
		// The stored scheme id goes into dimensionrelationid.
		getModel().setValue("dimensionrelationid", model.getDimensionBussSchemeId());

		setDimensionMemberRange(model.getDimensionMemberRanges(), new StringBuilder());
	}

	/**
	 * Builds a relation dimension column. It follows the general builder pattern: sort taken only
	 * for a new column, form key removed before the merge.
	 */
	private RelationDimensionColumn getRelationDimensionColumn() {
		RelationDimensionColumn column = getColumn(RelationDimensionColumn.class);

		int sort = (Integer) getModel().getValue("sort");
		if (sort == 0) {
			sort = getNextSort();
		}

		if (column.getSort() <= 0) {
			column.setSort(sort);
		}

		// Moves the column to the end of the list on merge.
		this.deleteColumn((String) getModelValue("key"));

		column.setTitle((String) getModelValue("title"));
		column.setCategory((String) getModelValue("columncategory"));

		column.setIsmustinput((Boolean) getModelValue("ismustinput"));
		column.setIspullfrommodel((Boolean) getModelValue("ispullfrommodel"));

		column.setShowOptionEnum(getShowOptionEnumByValue((String) getModelValue("displayoption")));

		// 控制是否显示双层标题名称
		column.setIsdoubletitle((Boolean) getModelValue("isdoubletitle")); // 默认不显示
		column.setGrouptitle((String) getModelValue("grouptitle")); // 双层标题名称

		column.setBussinessModelId(getDynamicModelValue("bussinessmodelid"));
		column.setDimensionId(getDynamicModelValue("dimensionid"));

		column.setDimensionMemberRanges(getDimensionMemberRange());
		// The relation dataset and dimension ids are 0 when empty.
		column.setRelationBussinessModelId(getDynamicModelValue("relationbussinessmodelid"));
		column.setRelationDimensionId(getDynamicModelValue("relationdimensionid"));

		// The relation source is taken as the combo string value.
		column.setDimensionrelationidtype((String) getModelValue("dimensionrelationidtype"));
		// Stores the chosen relation's id as the scheme id.
		column.setDimensionBussSchemeId(getDynamicModelValue("dimensionrelationid"));

		DynamicObject model = (DynamicObject) getModel().getValue("dimensionid");
		if (model != null) {
			column.setBaseEntityId(model.getString("membermodel"));//业务数据列表模型字段
		}

		return column;
	}

	/**
	 * Copies a measure column into the form, including its summary settings and its data mapping
	 * rows.
	 */
	private void setMeasureColumn(MeasureColumn model) {
		getModel().setValue("key", model.getKey());
		getModel().setValue("sort", model.getSort());
		getModel().setValue("type", model.getType().getValue());
		getModel().setValue("title", model.getTitle());
		getModel().setValue("columncategory", this.columnCategory);

		getModel().setValue("ismustinput", model.getIsmustinput());
		getModel().setValue("ispullfrommodel", model.getIspullfrommodel());
		getModel().setValue("isdoubletitle", model.isIsdoubletitle()); // 默认不显示
		getModel().setValue("grouptitle", model.getGrouptitle()); // 双层标题名称
		// 不显示无权限
		getModel().setValue("beforesubmitnolook", model.isBeforesubmitnolook()); // 是否无权限仍显示
		// 汇总
		getModel().setValue("issummary", model.isIssummary()); // 是否汇总
		// 引用的指标
		getModel().setValue("hcolumnkey", model.getHcolumnkey());

		// Rebuilds the entry rows from the stored mappings.
		setDataMapDiss(model.getDataMapDimensions());
	}

	/**
	 * Loads the parent dataset record (eb_dataset) by the id from initialize; returns null when
	 * that id is 0. Each call reads it again.
	 */
	private DynamicObject getBussinessModelById() {
		DynamicObject result = null;
		// 0 means no parent dataset was found in the opener.
		if (fromParentBussinessId != 0L) {
			result = BusinessDataServiceHelper.loadSingle(fromParentBussinessId, "eb_dataset");
		}

		return result;
	}

	/**
	 * 加载排除维度F7控件
	 */
	private void loadDataMapDissEntry() {
		// Rebuilds the mapping entry with one row per column-panel dimension, without members.
		// Business columns take the dimensions from the business panel's column config; others
		// take panel4 dimensions, and only when a parent dataset exists.
		boolean bizFormColumn = isBizFormColumn();
		if (bizFormColumn) {
			// Without business panel info the entry is left unchanged.
			DimFlexInfo bizDimFlexInfo = getBizDimFlexInfo();
			if (bizDimFlexInfo != null) {
				Collection<TempDimConfig> colcfgs = bizDimFlexInfo.getColDimConfig().values();
				if (!colcfgs.isEmpty()) {
					List<String> dimensionIds = colcfgs.stream().map(s -> s.getDimensionId()).collect(Collectors.toList());
					if (!dimensionIds.isEmpty()) {
						// Old rows are deleted only when there is a non-empty dimension list to
						// replace them.
						getModel().deleteEntryData("entryentity");
						getModel().batchCreateNewEntryRow("entryentity", dimensionIds.size());
						int rowindex = 0;
						for (String id : dimensionIds) {
							getModel().setValue("e_dimensionid", Long.parseLong(id), rowindex);
							rowindex++;
						}
					}
				}
			}
		} else {
			// Without a parent dataset, non-business columns keep their current rows.
			DynamicObject fromParentBussinessModel = this.getBussinessModelById();
			if (fromParentBussinessModel != null) {
				// panel4 is the row/column totals panel of the layout.
				List<Long> dimensionIds = this.getDimIds("panel4");
				if (!dimensionIds.isEmpty()) {
					getModel().deleteEntryData("entryentity");
					getModel().batchCreateNewEntryRow("entryentity", dimensionIds.size());

					int rowindex = 0;
					for (Long id : dimensionIds) {
						getModel().setValue("e_dimensionid", id, rowindex);
						rowindex++;
					}
				}
			}

		}
	}

	/**
	 * 针对指标维度设置F7的排除维度
	 */
	private List<Long> getDimIds(String panelType) {
		// Dimension ids of one panel as Long. Business columns read panel3 from the row config and
		// panel4 from the column config of the business panel; others filter the opener's layout
		// by panel. Example: layout panels [panel3:10, panel4:20, panel3:30] with panel3 give [10,
		// 30].
		boolean bizFormColumn = isBizFormColumn();
		if (bizFormColumn) {
			DimFlexInfo bizDimFlexInfo = getBizDimFlexInfo();
			if (bizDimFlexInfo != null) {
				// Any other panel name, or an empty config, gives an empty list for business
				// columns.
				if ("panel3".equals(panelType)) {
					Collection<TempDimConfig> values = bizDimFlexInfo.getRowDimConfig().values();
					if (!values.isEmpty()) {
						return values.stream().map(s -> Long.parseLong(s.getDimensionId())).collect(Collectors.toList());
					}
				} else if ("panel4".equals(panelType)) {
					Collection<TempDimConfig> values = bizDimFlexInfo.getColDimConfig().values();
					if (!values.isEmpty()) {
						return values.stream().map(s -> Long.parseLong(s.getDimensionId())).collect(Collectors.toList());
					}
				}
			}
			// Returns a new list, so callers may add to it.
			return new ArrayList<>(16);
		} else {
			// Uses parentCacheDataToDissList, which must be set for non-business columns.
			return this.parentCacheDataToDissList.stream().filter(config ->
					config.getPanel().equals(panelType)
			).map(config ->
					IDUtils.toLong(config.getDimensionId())
			).collect(Collectors.toList());
		}
	}

	/**
	 * 针对指标维度设置F7的排除维度
	 */
	private List<String> getDimParam(String panelType, Function<TempDimConfig, String> dimConfigConsumer) {
		// Maps the opener's layout entries of one panel through the given getter, for example
		// TempDimConfig::getDimensionNumber for dimension numbers.
		return this.parentCacheDataToDissList.stream().filter(config ->
				config.getPanel().equals(panelType)
		).map(dimConfigConsumer).collect(Collectors.toList());
	}

	/**
	 * 根据维度成员表格对象名称和数据id 得到维度成员名称
	 */
	private String getDissBaseInfoByEntyId(String number, Long pkid, boolean isVar) {
		// Looks up a member's display name. A variable is read from eb_periodvariable; otherwise
		// from the tree model of the system dimension with that number, or of Project when the
		// number is not a system dimension. Returns "" when no record matches.
		String entityId = null;
		// The variable flag decides the entity before the dimension number is considered.
		if (isVar) {
			entityId = "eb_periodvariable";
		} else {
			SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumber(number);

			// Any non-system dimension is looked up in Project's member model.
			if (sysDimensionEnum == null) {
				sysDimensionEnum = SysDimensionEnum.Project;
			}

			entityId = sysDimensionEnum.getMemberTreemodel();
		}

		// Reads only the name field by id.
		DynamicObject data = QueryServiceHelper.queryOne(entityId, "name", new QFilter[]{new QFilter("id", "=", pkid)});
		if (data != null) {
			return data.getString("name");
		} else {
			return "";
		}

	}

	/**
	 * Rebuilds the mapping rows from saved mappings: one row per column-panel dimension, plus
	 * data-row dimensions when the column pulls from the model, filling saved members by dimension
	 * id. Null or empty saved data leaves the rows as they are.
	 */
	private void setDataMapDiss(List<DataMapDimension> datas) {
		if (datas == null || datas.isEmpty()) {
			return;
		}
		// getDimIds returns a fresh list, so the addAll below does not change the layout.
		List<Long> toShowDimIds = this.getDimIds("panel4");
		// A missing pull-from-model value counts as false.
		if (Convert.toBool(this.getValue("ispullfrommodel", null), false)) {
			toShowDimIds.addAll(this.getDimIds("panel3"));
		}
		// No dimensions in the layout means no rows to rebuild.
		if (toShowDimIds.isEmpty()) {
			return;
		}
		// Saved mappings must have distinct dimension ids, because Collectors.toMap throws on a
		// duplicate key.
		Map<Long, DataMapDimension> datasMap = datas.stream().collect(
				Collectors.toMap(
						DataMapDimension::getDimensionId, // 维度ID作为键
						map2 -> map2 // 数据映射对象作为值
				)
		);
		// All old rows are replaced; a layout dimension without a saved mapping gets a row with no
		// member.
		getModel().deleteEntryData("entryentity");
		getModel().batchCreateNewEntryRow("entryentity", toShowDimIds.size());
		int rowindex = 0;
		for (Long dimId : toShowDimIds) {

			getModel().setValue("e_dimensionid", dimId, rowindex);

			// Mappings whose dimension is not in the current layout are dropped.
			DataMapDimension dynamicObject = datasMap.get(dimId);
			if (dynamicObject != null) {
				getModel().setValue("e_dimensionmemberid", dynamicObject.getDimensionRememberId(), rowindex);
				getModel().setValue("e_dimensionmembernum", dynamicObject.getMembNum(), rowindex);
				DynamicObject dimensionModel = (DynamicObject) getModel().getValue("e_dimensionid", rowindex);
				if (dimensionModel != null) {
					// The row's dimension number and the variable flag pick where the display name
					// is read.
					String textName = getDissBaseInfoByEntyId(dimensionModel.getString("number"), dynamicObject.getDimensionRememberId(), dynamicObject.isVar());
					getModel().setValue("e_dimensionmembertext", textName, rowindex);
				}
			}
			rowindex++;

		}
	}

	/**
	 * Turns every mapping row into a DataMapDimension, in row order.
	 */
	private List<DataMapDimension> getDataMapDiss() {
		List<DataMapDimension> datas = new ArrayList<>();

		DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");

		for (DynamicObject entry : entrys) {
			datas.add(change2DataDimMap(entry));
		}

		return datas;
	}

	/**
	 * Converts one row. The dimension id and number are always set; the member number, id and
	 * variable flag only when the member id is non-zero. Example: dimension 10 with member 0 gives
	 * just id 10 and its number.
	 */
	private DataMapDimension change2DataDimMap(DynamicObject entryRow) {

		DataMapDimension dMapDimension = new DataMapDimension();

		String dimNum = entryRow.getString("e_dimensionid.number");
		long dimensionRememberId = entryRow.getLong("e_dimensionmemberid");
		String membNum = entryRow.getString("e_dimensionmembernum");

		// Reads the dimension id through the base-data path e_dimensionid.id.
		dMapDimension.setDimensionId(entryRow.getLong("e_dimensionid.id"));
		dMapDimension.setDimNum(dimNum);
		// A zero member id means the row has no member chosen.
		if (IDUtils.isNotEmptyLong(dimensionRememberId)) {
			dMapDimension.setMembNum(membNum);
			dMapDimension.setDimensionRememberId(dimensionRememberId);
			// Variable detection uses the member number together with the dimension number.
			dMapDimension.setVar(TemplateVarCommonUtil.checkIsVar(membNum, dimNum));
		}
		return dMapDimension;
	}

	/**
	 * Same as getDataMapDiss, but a row holding a metric member also sets the column's aggregation
	 * flag and field type from that metric's data type, and enum items for an enum metric. When
	 * several rows hold metrics, the last one wins.
	 */
	private List<DataMapDimension> getDataMapDissNew(DimensionDataColumn column) {

		List<DataMapDimension> datas = new ArrayList<>();

		DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");

		for (DynamicObject entry : entrys) {

			Long e_dimensionmemberid = entry.getLong("e_dimensionmemberid");
			String memberModel = entry.getString("e_dimensionid.membermodel");
			// 获取指标所属类型
			if (!this.isEmpty(e_dimensionmemberid) && StringUtils.equals(memberModel, SysDimensionEnum.Metric.getMemberTreemodel())) {
				// Only rows with a member whose dimension uses the metric member model take this
				// path.
				QFilter qFilter = new QFilter("id", "=", e_dimensionmemberid);
				// Reads the metric's data type, aggregation flag and enum rows through the
				// cache-backed loader.
				DynamicObject metricdata = BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.Metric.getMemberTreemodel(), "datatype,isagg,enumentryentity.enumnumber,enumentryentity.enumname", new QFilter[]{qFilter});
				if (metricdata != null) {
					String datatype = metricdata.getString("datatype");
					boolean isagg = metricdata.getBoolean("isagg");
					// The aggregation flag is copied for every metric row found.
					column.setIsaggregation(isagg);
					// Text, date and enum data types map to their field types; any other type
					// falls back to a number field.
					if (StringUtils.equals(datatype, MetricDatatypeEnum.TEXT.getIndex())) {
						column.setFieldtype(FieldTypeEnum.TextField);//文本框类型
					} else if (StringUtils.equals(datatype, MetricDatatypeEnum.DATA.getIndex())) {
						column.setFieldtype(FieldTypeEnum.Date);//日期
					} else if (StringUtils.equals(datatype, MetricDatatypeEnum.ENUM.getIndex())) {
						// An enum metric with no enum rows gets the enum field type but keeps
						// whatever enum items the column had.
						column.setFieldtype(FieldTypeEnum.EnumField);//枚举
						DynamicObjectCollection enumsDatas = metricdata.getDynamicObjectCollection("enumentryentity");
						if (enumsDatas != null && !enumsDatas.isEmpty()) {
							List<ComboItem> comboItemList = new ArrayList<>();
							for (DynamicObject enumdata : enumsDatas) {
								String number = enumdata.getString("enumnumber");
								String name = enumdata.getString("enumname");
								comboItemList.add(new ComboItem(
										new LocaleString(name), number)
								);
							}
							column.setEnumdata(comboItemList);
						}
					} else {
						// Every data type not listed above is shown as a number field.
						column.setFieldtype(FieldTypeEnum.NumberField);//默认为数字框
					}
				}
			}

			// Every row is added to the result, metric or not.
			datas.add(change2DataDimMap(entry));
		}

		return datas;
	}

	/**
	 * Same metric-driven field type logic for measure columns.
	 */
	private List<DataMapDimension> getDataMapDiss(MeasureColumn column) {

		List<DataMapDimension> datas = new ArrayList<>();

		DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");

		for (DynamicObject entry : entrys) {

			Long e_dimensionmemberid = entry.getLong("e_dimensionmemberid");
			String memberModel = entry.getString("e_dimensionid.membermodel");
			// 获取指标所属类型
			if (!this.isEmpty(e_dimensionmemberid) && StringUtils.equals(memberModel, SysDimensionEnum.Metric.getMemberTreemodel())) {
				// Filters the metric record by the row's member id.
				QFilter qFilter = new QFilter("id", "=", e_dimensionmemberid);
				DynamicObject metricdata = BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.Metric.getMemberTreemodel(), "datatype,isagg,enumentryentity.enumnumber,enumentryentity.enumname", new QFilter[]{qFilter});
				if (metricdata != null) {
					String datatype = metricdata.getString("datatype");
					boolean isagg = metricdata.getBoolean("isagg");
					column.setIsaggregation(isagg);
					if (StringUtils.equals(datatype, MetricDatatypeEnum.TEXT.getIndex())) {
						column.setFieldtype(FieldTypeEnum.TextField);//文本框类型
					} else if (StringUtils.equals(datatype, MetricDatatypeEnum.DATA.getIndex())) {
						column.setFieldtype(FieldTypeEnum.Date);//日期
					} else if (StringUtils.equals(datatype, MetricDatatypeEnum.ENUM.getIndex())) {
						column.setFieldtype(FieldTypeEnum.EnumField);//枚举
						DynamicObjectCollection enumsDatas = metricdata.getDynamicObjectCollection("enumentryentity");
						if (enumsDatas != null && !enumsDatas.isEmpty()) {
							List<ComboItem> comboItemList = new ArrayList<>();
							for (DynamicObject enumdata : enumsDatas) {
								String number = enumdata.getString("enumnumber");
								String name = enumdata.getString("enumname");
								comboItemList.add(new ComboItem(
										new LocaleString(name), number)
								);
							}
							column.setEnumdata(comboItemList);
						}
					} else {
						column.setFieldtype(FieldTypeEnum.NumberField);//默认为数字框
					}
				}
			}

			datas.add(change2DataDimMap(entry));
		}

		return datas;
	}

	/**
	 * Builds a measure column from the form, including its mapping rows, its row-dimension flag
	 * and its summary settings.
	 */
	private MeasureColumn getMeasureColumn() {
		MeasureColumn column = getColumn(MeasureColumn.class);

		int sort = (Integer) getModel().getValue("sort");
		if (sort == 0) {
			sort = getNextSort();
		}

		// Set to a number field here, but a metric row in the mapping below can change it.
		column.setFieldtype(FieldTypeEnum.NumberField);
		if (column.getSort() <= 0) {
			column.setSort(sort);
		}

		this.deleteColumn((String) getModelValue("key"));

		column.setTitle((String) getModelValue("title"));
		column.setCategory((String) getModelValue("columncategory"));

		column.setIsmustinput((Boolean) getModelValue("ismustinput"));
		column.setIspullfrommodel((Boolean) getModelValue("ispullfrommodel"));

		// 控制是否显示双层标题名称
		column.setIsdoubletitle((Boolean) getModelValue("isdoubletitle")); // 默认不显示
		column.setGrouptitle((String) getModelValue("grouptitle")); // 双层标题名称

		// 为true时当权限设置后不显示发布数据时不显示指标
		column.setBeforesubmitnolook((Boolean) getModelValue("beforesubmitnolook")); // 是否无权限仍显示

		//设置数据联动的维度

		column.setDataMapDimensions(getDataMapDiss(column));

		// True when the mapping row count differs from the column-panel dimension count. Example:
		// 3 rows against 2 panel4 dimensions gives true.
		column.setContainRowDim(column.getDataMapDimensions().size() != this.getDimIds("panel4").size());

		//汇总
		column.setIssummary((Boolean) getModelValue("issummary")); // 是否汇总

		// 引用的指标
		column.setHcolumnkey((String) getModelValue("hcolumnkey"));
		return column;
	}

    /**
     * Copies a calculated column into the form, then rebuilds the editor formula and the mapping
     * rows.
     */
    private void setCalculateColumn(CalculateColumn model) {
        this.getModel().setValue("key", model.getKey());
        this.getModel().setValue("sort", model.getSort());
        this.getModel().setValue("type", model.getType().getValue());
        this.getModel().setValue("title", model.getTitle());
        this.getModel().setValue("columncategory", this.columnCategory);
        this.getModel().setValue("ismustinput", model.getIsmustinput());
        this.getModel().setValue("ispullfrommodel", model.getIspullfrommodel());
        this.getModel().setValue("isdoubletitle", model.isIsdoubletitle());
        this.getModel().setValue("grouptitle", model.getGrouptitle());
        this.getModel().setValue("beforesubmitnolook", model.isBeforesubmitnolook());
        this.getModel().setValue("issummary", model.isIssummary());
        this.getModel().setValue("hcolumnkey", model.getHcolumnkey());
        // setFormula adds column titles to the stored key references before sending the formula to
        // the editor.
        this.setFormula(model.getFormula());
        // Rebuilds the rows after the formula, from the stored mappings.
        this.setDataMapDiss(model.getDataMapDimensions());
    }

    /**
     * Builds a calculated column from the form and the editor's formula.
     */
    private CalculateColumn getCalculateColumn(String formula) {
        CalculateColumn column = this.getColumn(CalculateColumn.class);
        int sort = (int) this.getModel().getValue("sort");
        if (sort == 0) {
            sort = this.getNextSort();
        }
        if (column.getSort() <= 0) {
            column.setSort(sort);
        }
        this.deleteColumn((String) this.getModelValue("key"));
        column.setTitle((String) this.getModelValue("title"));
        column.setCategory((String) this.getModelValue("columncategory"));
        column.setIsmustinput((Boolean) this.getModelValue("ismustinput"));
        column.setIspullfrommodel((Boolean) this.getModelValue("ispullfrommodel"));
        column.setIsdoubletitle((Boolean) this.getModelValue("isdoubletitle"));
        column.setGrouptitle((String) this.getModelValue("grouptitle"));
        column.setBeforesubmitnolook((Boolean) this.getModelValue("beforesubmitnolook"));
        // Calculated columns use the plain mapping conversion, with no metric-driven field type.
        column.setDataMapDimensions(this.getDataMapDiss());
        column.setFormula(formula);
        column.setIssummary((Boolean) this.getModelValue("issummary"));
        column.setHcolumnkey((String) this.getModelValue("hcolumnkey"));
        return column;
    }


    /**
     * Returns the cached column with the opener's key when its type equals the form's current
     * type; otherwise a new instance with a fresh unique key. So changing the type of an existing
     * column makes a new key, and the builder then removes the old entry.
     */
    private <T extends BaseColumn> T getColumn(Class<T> clz) {
        String key = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");
        ColumnList columnList = this.getCacheColumns();
        String type = (String) this.getModel().getValue("type");
        ColumnEnum columnEnum = ColumnEnum.getByValue(Integer.parseInt(type));
        // Matches by the opener's columnkey; for a new column no stored key equals it, so a new
        // instance is made.
        BaseColumn old = columnList.getColumns().stream().filter(e -> e.getKey().equals(key)).findFirst().orElse(null);
        // The type combo value is parsed as an int and mapped to ColumnEnum before this
        // comparison.
        if (old != null && old.getType() == columnEnum) {
            return (T) old;
        }
        try {
            // Requires a public no-argument constructor; any failure is wrapped in a
            // RuntimeException.
            T t = clz.newInstance();
            // Passing null always generates a new key.
            t.setKey(this.getNextColumnKey(null));
            return t;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Copies a number column into the form, including its formula switch, number type, percentage
     * and decimals, and shows the formula panel only when the switch is on.
     */
    private void setNumberColumn(NumberColumn model) {
        this.getModel().setValue("key", model.getKey());
        this.getModel().setValue("sort", model.getSort());
        this.getModel().setValue("type", model.getType().getValue());
        this.getModel().setValue("title", model.getTitle());
        this.getModel().setValue("columncategory", this.columnCategory);
        this.getModel().setValue("ismustinput", model.getIsmustinput());
        this.getModel().setValue("ispullfrommodel", model.getIspullfrommodel());
        this.getModel().setValue("isdoubletitle", model.isIsdoubletitle());
        this.getModel().setValue("grouptitle", model.getGrouptitle());
        this.getModel().setValue("beforesubmitnolook", model.isBeforesubmitnolook());
        this.getModel().setValue("issummary", model.isIssummary());
        this.getModel().setValue("hcolumnkey", model.getHcolumnkey());

        this.getModel().setValue("isformula", model.isIsFormula());
        // Sets the panel visibility directly from the stored switch, before the formula is sent.
        this.getView().setVisible(model.isIsFormula(), new String[]{"flexpanelapcal"});
        this.getModel().setValue("numbertype", model.getNumberType());
        this.getModel().setValue("ispercentage", model.isIspercentage());
        this.getModel().setValue("decimaldigit", model.getDecimaldigit());
        this.setFormula(model.getFormula());
    }

    /**
     * Builds a number column from the form and the editor's formula.
     */
    private NumberColumn getNumberColumn(String formula) {
        NumberColumn column = this.getColumn(NumberColumn.class);
        int sort = (int) this.getModel().getValue("sort");
        if (sort == 0) {
            sort = this.getNextSort();
        }
        if (column.getSort() <= 0) {
            column.setSort(sort);
        }
        this.deleteColumn((String) this.getModelValue("key"));
        column.setTitle((String) this.getModelValue("title"));
        column.setCategory((String) this.getModelValue("columncategory"));
        column.setIsmustinput((Boolean) this.getModelValue("ismustinput"));
        column.setIspullfrommodel((Boolean) this.getModelValue("ispullfrommodel"));
        column.setIsdoubletitle((Boolean) this.getModelValue("isdoubletitle"));
        column.setGrouptitle((String) this.getModelValue("grouptitle"));
        column.setBeforesubmitnolook((Boolean) this.getModelValue("beforesubmitnolook"));
        column.setFormula(formula);
        column.setIssummary((Boolean) this.getModelValue("issummary"));
        column.setHcolumnkey((String) this.getModelValue("hcolumnkey"));
        // numbertype is parsed as an int; a value other than currency or non-currency leaves the
        // column's current number type.
        if (Integer.parseInt((String) this.getModelValue("numbertype"))==NumberType.currency.getValue()) {
            column.setNumberType(NumberType.currency.getValue());
        }else if (Integer.parseInt((String) this.getModelValue("numbertype"))==NumberType.nonCurrency.getValue()) {
            column.setNumberType(NumberType.nonCurrency.getValue());
        }
        column.setIsFormula((Boolean) this.getModelValue("isformula"));
        column.setIspercentage((Boolean) this.getModelValue("ispercentage"));
        // decimaldigit must hold an Integer; it is cast directly.
        column.setDecimaldigit((Integer) this.getModelValue("decimaldigit"));
        return column;
    }

    /**
     * Prepares a stored formula for the editor: removes double quotes and line breaks, turns [x]
     * into {x}, then appends each referenced column's title. Example: "[a]+[b]" with titles Price
     * and Qty becomes "{a||Price}+{b||Qty}".
     */
    private void setFormula(String formula) {
        // Reverses the bracket conversion of handleFormu.
        formula = formula.replaceAll("\"", "").replaceAll("\n", "").replaceAll("\\[", "{").replaceAll("\\]", "}");
        // collect the column keys referenced as {key} in the formula
        Pattern p = Pattern.compile("\\{([^}]*)\\}");
        // Collects each distinct text between braces once.
        Matcher m = p.matcher(formula);
        Set<String> matchs = new HashSet<>();
        while (m.find()) {
            matchs.add(m.group(1));
        }
        // With no cached columns, titles are not added and the formula is sent as converted.
        ColumnList columnList = this.getCacheColumns();
        // The empty branch only skips adding titles.
        if (columnList == null || columnList.getColumns() == null || columnList.getColumns().isEmpty()) {
        } else {
            // References with no matching column are left without a title.
            for (String match : matchs) {
                List<BaseColumn> finds = columnList.getColumns().stream().filter(s -> s.getKey().equals(match)).collect(Collectors.toList());
                if (finds == null || finds.isEmpty()) {
                    continue;
                }
                // String.replace changes every occurrence of the key text in the formula.
                formula = formula.replace(match, match + "||" + finds.get(0).getTitle());
            }
        }
        // Replaces the editor content with the rebuilt formula.
        CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
        JSONObject data = new JSONObject();
        data.put("operate", "rebuildFormula");
        data.put("data", formula);
        data.put("timeSign", TimeServiceHelper.getTimeStamp());
        customControl.setData(data);
    }

    /**
     * Maps the stored display option string to its enum by parsing it as an int; returns null when
     * no value matches.
     */
    private ShowOptionEnum getShowOptionEnumByValue(String value) {
        for (ShowOptionEnum model : ShowOptionEnum.values()) {
            if (model.getValue() == Integer.parseInt(value)) {
                return model;
            }
        }
        // A null display option is stored on the column as is.
        return null;
    }

    /**
     * Makes a key from the category and a lowercase short UUID, regenerating until no cached
     * column has it. A non-empty orginKey is returned as given.
     */
    private String getNextColumnKey(String orginKey) {
        ColumnList columnList = this.getCacheColumns();
        // Example form: category e gives "e_" plus the lowercase short id.
        String newKey = this.columnCategory + "_" + Uuid8.generateShortUuid().toLowerCase();
        if (columnList == null || columnList.getColumns() == null || columnList.getColumns().isEmpty()) {
            // With an empty cache, no uniqueness check is needed.
            return StringUtils.isEmpty(orginKey) ? newKey : orginKey;
        }
        List<BaseColumn> columns = (List<BaseColumn>) columnList.getColumns();
        List<String> keys = columns.stream().map(s -> s.getKey()).collect(Collectors.toList());
        if (StringUtils.isEmpty(orginKey)) {
            // Loops until the key is free; collisions are unlikely, so it normally runs zero
            // times.
            while (keys.contains(newKey))
                newKey = this.columnCategory + "_" + Uuid8.generateShortUuid().toLowerCase();
            return newKey;
        }
        // Only reached with a non-empty orginKey, which is returned unchanged.
        return StringUtils.isEmpty(orginKey) ? newKey : orginKey;
    }

    /**
     * Raw form value, cast by the caller.
     */
    private Object getModelValue(String key) {
        return this.getModel().getValue(key);
    }

    /**
     * Id of the chosen base-data record, or 0 when the field is empty.
     */
    private long getDynamicModelValue(String key) {
        DynamicObject model = (DynamicObject) this.getModel().getValue(key);
        if (model != null) {
            return model.getLong("id");
        }
        return 0L;
    }

    /**
     * Writes saved ranges into the form: the range text and dimensionmemberrangeid_V only when
     * there are ranges, and CACHE_DIMENRANGE always, storing an empty list for null.
     */
    private void setDimensionMemberRange(List<DimensionMemberRange> ranges, StringBuilder sb) {
        // Callers pass an empty builder, so the text holds only these ranges.
        if (ranges != null && !ranges.isEmpty()) {
            List<Map<String, String>> list = new ArrayList<>(10);
            for (DimensionMemberRange dmr : ranges) {
                Map<String, String> map = new HashMap<>(16);
                map.put("id", dmr.getId());
                map.put("scope", dmr.getScope());
                map.put("number", dmr.getNumber());
                map.put("name", dmr.getName());
                map.put("pid", dmr.getPid());
                list.add(map);
                // scope is stored as a string and parsed here; a non-numeric scope would throw
                // NumberFormatException.
                this.buildMultiSelectF7ReturnValue(sb, dmr.getName(), Integer.parseInt(dmr.getScope()));
            }
            this.getPageCache().put("dimensionmemberrangeid_V", SerializationUtils.toJsonString(list));
            this.getModel().setValue("dimensionmemberrangeid", this.getMultiSelectF7ReturnValue(sb));
        }
        // An empty list keeps the old range text in the field; only the object cache is reset.
        if (ranges == null) {
            ranges = new ArrayList<>();
        }
        // CACHE_DIMENRANGE is what getDimensionMemberRange reads when the column is built.
        this.getPageCache().put("CACHE_DIMENRANGE", SerializationUtils.toJsonString(ranges));
    }

    /**
     * Ranges from CACHE_DIMENRANGE, or an empty list when the entry is missing or empty.
     */
    private List<DimensionMemberRange> getDimensionMemberRange() {
        List<DimensionMemberRange> result = new ArrayList<>();
        String cacheStr = this.getPageCache().get("CACHE_DIMENRANGE");
        // Empty covers both a missing entry and an empty string.
        if (!StringUtils.isEmpty(cacheStr)) {
            result = SerializationUtils.fromJsonStringToList(cacheStr, DimensionMemberRange.class);
        }
        return result;
    }

    /**
     * Resets the object cache to a JSON null and the picker cache to an empty JSON list.
     */
    private void clearCacheDimenRange() {
        this.getPageCache().put("CACHE_DIMENRANGE", SerializationUtils.toJsonString(null));
        this.getPageCache().put("dimensionmemberrangeid_V", SerializationUtils.toJsonString(new ArrayList()));
    }

    /**
     * Shows and hides fields with the show/hide arrays of the type. Measure, relation value,
     * calculated and number types also show the summary fields for category e. An unknown type
     * changes nothing.
     */
    private void showhideFieldsBytype(String type) {
        // The category is read from the form field, not from the columnCategory member.
        String columnCategory = (String) this.getModel().getValue("columncategory");
        if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Dimension))) {
            this.getView().setVisible(true, dimensionShow);
            this.getView().setVisible(false, dimensionHide);
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.RelationDimension))) {
            // A relation dimension's layout depends on whether its relation source is a
            // multi-dimension relation.
            Object value = this.getModel().getValue("dimensionrelationidtype");
            if (value != null && StringUtils.equals("epm_multidimrelation", value.toString())) {
                this.getView().setVisible(false, multiDimRelationHide);
                this.getView().setVisible(true, multiDimRelationShow);
            } else {
                this.getView().setVisible(false, dimRelationHide);
                this.getView().setVisible(true, dimRelationShow);
            }
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Measure))) {
            this.getView().setVisible(true, measureShow);
            this.getView().setVisible(false, measureHide);
            // The summary fields hidden by the hide arrays come back only for category e.
            if (StringUtils.equals(columnCategory, "e")) {
                this.getView().setVisible(true, "issummary", "hcolumnkey");
            }
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.RelationValue))) {
            this.getView().setVisible(true, relationValueShow);
            this.getView().setVisible(false, relationValueHide);
            if (StringUtils.equals(columnCategory, "e")) {
                this.getView().setVisible(true, "issummary", "hcolumnkey");
            }
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Cal))) {
            this.getView().setVisible(true, calShow);
            this.getView().setVisible(false, calHide);
            if (StringUtils.equals(columnCategory, "e")) {
                this.getView().setVisible(true, "issummary", "hcolumnkey");
            }
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Text))) {
            this.getView().setVisible(true, textShow);
            this.getView().setVisible(false, textHide);
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.NumberC))) {
            this.getView().setVisible(true, numberShow);
            this.getView().setVisible(false, numberHide);
            if (StringUtils.equals(columnCategory, "e")) {
                this.getView().setVisible(true, "issummary", "hcolumnkey");
            }
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.FixedValue))) {
            // Fixed value hides every item of the field set panel first, then shows its own short
            // list.
            Container fieldsetpanelap = this.getControl("fieldsetpanelap");
            List<String> allKeys = fieldsetpanelap.getItems().stream().map(f -> f.getKey()).collect(Collectors.toList());
            // Hiding all items means the fixed-value list alone decides what shows in that panel.
            getView().setVisible(Boolean.FALSE, allKeys.toArray(new String[0]));
            getView().setVisible(Boolean.TRUE,fixedValueShow );
            // The two flex panels and the enum editor sit outside the field set panel and are
            // hidden by name.
            getView().setVisible(Boolean.FALSE, "flexpanelapcal", "flexpanelapdata", "enumadvconap");
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.RowDimension))) {
            this.getView().setVisible(true, rowdimensionShow);
            this.getView().setVisible(false, rowdimensionHide);
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.DimensionData))){
            this.getView().setVisible(true, dimesionDataShow);
            this.getView().setVisible(false, dimesionDataHide);
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Date))) {
            this.getView().setVisible(true, dateShow);
            this.getView().setVisible(false, dateHide);
        } else if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Enum))) {
            this.getView().setVisible(true, enumShow);
            this.getView().setVisible(false, enumHide);
        }
    }

    /**
     * Only measure, calculated and dimension-data columns get mapping rows; other types keep
     * whatever rows exist.
     */
    private void loadEntrysByType(String type) {
        if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Measure)) || StringUtils.equals(type, this.getColumnType(ColumnEnum.Cal)) || StringUtils.equals(type, this.getColumnType(ColumnEnum.DimensionData))) {
            loadDataMapDissEntry();
        }
    }

    /**
     * Fills the budget-info combo for business columns: main-category number-field columns of
     * number or dimension-data type, minus those already referenced by other number columns of the
     * same tab, minus dimension-data columns that pull from the model.
     */
    private void loadEcolumns() {
        if (!this.isBizFormColumn()) {
            return;
        }
        String bizTabKey = this.getBizTabKey();
        ColumnList columnList = this.getCacheColumns();
        Collection<BaseColumn> columns = columnList.getColumns();
        // Main and business categories come from the dimension area enum; only main is used below.
        String mainCategory = ApplyDimAreaPanelEnum.MAIN.getColumnCategory();
        String bizCategory = ApplyDimAreaPanelEnum.BIZ.getColumnCategory();

        String value = (String)this.getModel().getValue("hcolumnkey");
        // Only main-category number fields of number or dimension-data type can be summarised.
        List<BaseColumn> mainEnableCollectColumns = columns.stream().filter(s -> s.getCategory().equals(mainCategory) && s.getFieldtype() == FieldTypeEnum.NumberField &&
                (s.getType() == ColumnEnum.NumberC || s.getType() == ColumnEnum.DimensionData)).collect(Collectors.toList());

        // Keys already referenced by number columns of this tab, so they are not offered twice.
        Set<String> bizRelCollectColumns = new HashSet<>(16);
        for (BaseColumn column : columns) {
            // The form's current budget-info key is not treated as taken, so the edited column
            // keeps its own choice.
            if (bizTabKey.equals(column.getBizPlanTabKey()) &&  column instanceof NumberColumn) {
                // With nothing chosen, every reference from this tab counts as taken.
                if (value == null) {
                    bizRelCollectColumns.add(((NumberColumn)column).getHcolumnkey());
                }else if (!StringUtils.equals(value, ((NumberColumn)column).getHcolumnkey())){
                    bizRelCollectColumns.add(((NumberColumn)column).getHcolumnkey());
                }
            }
        }
        // Removes main columns whose key is already referenced.
        mainEnableCollectColumns.removeIf(e -> bizRelCollectColumns.contains(e.getKey()));

        if (!mainEnableCollectColumns.isEmpty()){
            ComboEdit comboEdit = this.getControl("hcolumnkey");
            List<ComboItem> data = new ArrayList<>(mainEnableCollectColumns.size());
            // Sorted by sort before the items are built.
            mainEnableCollectColumns.sort(Comparator.comparingInt(BaseColumn::getSort));
            for (BaseColumn baseColumn : mainEnableCollectColumns) {
                // Dimension-data columns that pull from the model are never offered.
                if (baseColumn instanceof DimensionDataColumn) {
                    boolean ispullfrommodel = ((DimensionDataColumn) baseColumn).getIspullfrommodel();
                    if (ispullfrommodel) {
                        continue;
                    }
                }
                String key = baseColumn.getKey();
                String columnTitle = baseColumn.getTitle();
                String groupTitle = baseColumn.getGrouptitle();
                // Label is "group-title" when a group title exists, e.g. "Budget-Amount",
                // otherwise just the title.
                String title = StringUtils.isNotEmpty(groupTitle) ? groupTitle + "-" + columnTitle : columnTitle;
                data.add(new ComboItem(new LocaleString(title), key));
            }
            comboEdit.setComboItems(data);
        }

    }

    /**
     * Writes the opener's dataset into the dataset field when one was found.
     */
    private void loadDefaultValueByType() {
        if (this.fromParentBussinessId != 0L) {
            this.getModel().setValue("bussinessmodelid", this.fromParentBussinessId);
        }
    }

    /**
     * The combo value of a type is its int value as text; a value of 7 gives "7".
     */
    private String getColumnType(ColumnEnum cenum) {
        return cenum.getValue() + "";
    }

    /**
     * Sets each picker's list filter from the form state before it opens. Report templates cancels
     * the standard picker and opens its own modal dialog.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();

        // The three dataset pickers share one rule: only datasets of the parent dataset's business
        // model and model.
        if (StringUtils.equals(fieldKey, "bussinessmodelid")  // 数据范围
            || StringUtils.equals(fieldKey, "relationbussinessmodelid") // 关联业务模型
            || StringUtils.equals(fieldKey, "frombussinessmodelid")  // 引用数据范围
        ) {

            // Starts from an id-is-null filter and replaces it only when a parent dataset exists.
            QFilter qFilter = new QFilter("id", QCP.is_null, null);

            // 父级联动的模型,只能从这个模型引用
            DynamicObject fromParentBussinessModel = this.getBussinessModelById();
            // Both business model and model must match the parent dataset.
            if (fromParentBussinessModel != null){
                qFilter = new QFilter("businessmodel", QCP.equals,fromParentBussinessModel.getLong("businessmodel.id"));
                qFilter  = qFilter.and(new QFilter("model", QCP.equals,fromParentBussinessModel.getLong("model.id")));
            }

            // The filter is set on the list parameter of the picker being opened.
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        // The dimension picker offers dimensions of the chosen dataset, or of the parent dataset
        // for text columns.
        if (StringUtils.equals(fieldKey, "dimensionid")) {

            QFilter qFilter = new QFilter("id", QCP.is_null, null);

            // Text columns use the parent dataset even when another dataset is chosen.
            String type = (String) this.getModel().getValue("type");
            DynamicObject bussModel = (DynamicObject) this.getModel().getValue("bussinessmodelid");
            // 文本复制列支持处理父级数据范围的维度
            if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Text))) {
                // getBussinessModelById returns null when there is no parent dataset, which keeps
                // the id-is-null filter.
                bussModel = this.getBussinessModelById();
            }

            List<Long> disIds = new ArrayList<>();
            // No dataset keeps the id-is-null filter.
            if (bussModel != null) {
                // The model cache is created or reused for the dataset's model.
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(bussModel.getLong("model.id"));
                // This id is the dataset's own id, compared with the parent dataset id.
                long bussinessModelId = bussModel.getLong("id");
                // 父级联动的模型,只能从这个模型引用
                if (bussinessModelId == fromParentBussinessId) {
                    //本地模型,取下列的维度，否则按模型取
                    List<String> dimNums = this.getDimParam("panel3", TempDimConfig::getDimensionNumber);
                    // 文本复制列的 维度选择支持 维度取值panel4 对他来说他们代表的都是模板的维度
                    if (StringUtils.equals(type, this.getColumnType(ColumnEnum.Text))) {
                        // Text columns may also link the column-panel dimensions of the template.
                        dimNums.addAll(this.getDimParam("panel4", TempDimConfig::getDimensionNumber));
                    }
                    // The dataset's business model defines which dimensions exist.
                    DynamicObject bussRangeModel = bussModel.getDynamicObject("businessmodel");
                    // Filters the business model by its id.
                    QFilter qFilter2 = new QFilter("id", QCP.in, bussRangeModel.getLong("id"));

                    // Returns one row per view entry, each with a dimension id and number.
                    DynamicObjectCollection datas = QueryServiceHelper.query("eb_businessmodel", "id,viewentry.dimension,viewentry.dimension.number", new QFilter[]{qFilter2});
                    for (DynamicObject data : datas) {
                        String number = data.getString("viewentry.dimension.number");
                        // Keeps only dimensions whose number appears in the template layout.
                        if (dimNums.contains(number)) {
                            disIds.add(data.getLong("viewentry.dimension"));
                        }
                    }
                    // An empty match list gives an in-filter with no ids.
                    qFilter = new QFilter("id", QCP.in, disIds);
                } else {
                    // Another dataset: every dimension the model cache lists for this dataset id.
                    List<Dimension> dimensionList = modelCacheHelper.getDimensionList(bussinessModelId);
                    List<Long> ids = dimensionList.stream().map(e -> e.getId()).collect(Collectors.toList());
                    // The in-filter takes the whole id list.
                    qFilter = new QFilter("id", QCP.in, ids);
                }
            }


            // Same list parameter as the other branches.
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        // The reference dimension picker offers template data-row dimensions, except for relation
        // value columns.
        if (StringUtils.equals(fieldKey, "relationdimensionid")) {

            // Relation value columns keep this id-is-null filter.
            QFilter qFilter = new QFilter("id", QCP.is_null, null);
            // The type decides between the template filter and the id-is-null filter.
            String type = (String) this.getModel().getValue("type");
            // 非关联取值列只能选择模板维度
            if (!StringUtils.equals(type, this.getColumnType(ColumnEnum.RelationValue))) {
                // Uses the panel3 dimensions of the layout.
                qFilter = new QFilter("id", QCP.in, this.getDimIds("panel3"));
            }

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        // The relation picker depends on the relation source; with no source chosen the picker
        // opens with no filter set here.
        if (StringUtils.equals(fieldKey, "dimensionrelationid")) {

            //根据是否是多维度关系显示对应的数据
            Object value = getModel().getValue("dimensionrelationidtype");
            // Returns before the filter is replaced.
            if (value == null || StringUtils.isEmpty(value.toString())) {
                return;
            }
            String relationType = value.toString();
            // Multi-dimension relation: schemes whose main-dimension entry uses the chosen
            // dimension and the parent dataset's view of it.
            if (StringUtils.equals("epm_multidimrelation", relationType)) {
                // Without a chosen dimension, relationIds stays empty.
                DynamicObject mainDimObj = (DynamicObject) getModel().getValue("dimensionid");
                List<Long> relationIds = new ArrayList<>(16);
                if (null != mainDimObj) {
                    Long mainDimId = mainDimObj.getLong("id");
                    String mainDimNumber = mainDimObj.getString("number");
                    DynamicObject businessModelObj = getBussinessModelById();
                    long dataSetId = 0L;
                    if (null != businessModelObj) {
                        dataSetId = businessModelObj.getLong("id");
                    }
                    // The view id comes from the parent dataset id (0 when none) and the dimension
                    // number.
                    Long viewId = DimensionViewServiceHelper.getViewId(dataSetId, mainDimNumber);

                    // Entry view, main-dimension flag "1" and dimension id all apply to the scheme
                    // entries.
                    QFilter filter = new QFilter("entryentity.dimensionview.id", QCP.equals, viewId);
                    // The two extra conditions are joined with and onto the view filter.
                    filter.and("entryentity.ismaindim", QCP.equals, "1")
                            .and("entryentity.dimension.id", QCP.equals, mainDimId);
                    // Loads only the ids of the matching schemes.
                    DynamicObject[] dimRelationSchemeList = BusinessDataServiceHelper.load(
                            "epm_multidimrelation", "id", filter.toArray());
                    if (null != dimRelationSchemeList && dimRelationSchemeList.length > 0) {
                        for (DynamicObject dynamicObject : dimRelationSchemeList) {
                            relationIds.add(dynamicObject.getLong("id"));
                        }
                    }
                }
                // An empty id list gives an in-filter with no ids.
                QFilter qFilter = new QFilter("id", QCP.in, relationIds);

                // 父级联动的模型,只能从这个模型引用,只添加这个模型的过滤
                DynamicObject fromParentBussinessModel = this.getBussinessModelById();
                // The business model id is 0 without a parent dataset.
                Long bizRangeId = 0L;
                if (fromParentBussinessModel != null){
                    bizRangeId = fromParentBussinessModel.getLong("businessmodel.id");
                }
                // Schemes must also belong to the parent dataset's business model.
                QFilter qf = new QFilter("businessmodel.fbasedataid",QCP.equals,bizRangeId);
                // Joined onto the id filter with and.
                qFilter.and(qf);

                // Filter for the multi-dimension case.
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            } else {
                // 高级维度关系
                QFilter qFilter = new QFilter("model", "=", getModelId());
                // Other sources: the model's enabled relations of template scope, checked against
                // both chosen dimensions below.
                qFilter.and(new QFilter("affectrange", "=", DimRelationScope.TEMPLATE.getIndex()));
                qFilter.and(new QFilter("enable", "=", true));
                // The dimension and the reference dimension form the pair a relation must cover.
                DynamicObject disModel1 = (DynamicObject) this.getModel().getValue("dimensionid");
                DynamicObject disModel2 = (DynamicObject) this.getModel().getValue("relationdimensionid");
                // An empty dimension counts as id 0.
                Long disId1 = (disModel1 != null) ? disModel1.getLong("id") : 0L;
                Long disId2 = (disModel2 != null) ? disModel2.getLong("id") : 0L;

                // Loads each relation with its entry rows so the dimension pair can be checked.
                String select = "id,affectrange,entryentity,entryentity.dimension," +
                        "entryentity.dimview,entryentity.dimproperty,entryentity.seq";
                DynamicObject[] datas = BusinessDataServiceHelper.load("epm_dimensionrelation", select,
                        new QFilter[]{qFilter});
                // Keeps relations with exactly two entry rows that cover the two chosen dimensions
                // in either order. Example: chosen 10 and 20 match rows [20, 10] as well as [10,
                // 20].
                Set<Long> ids = Arrays.stream(datas).filter(e -> {
                    DynamicObjectCollection objects = e.getDynamicObjectCollection("entryentity");
                    // Relations with more or fewer than two dimensions never match.
                    if (objects.size() != 2) {
                        return false;
                    }
                    Long dimensionId1 = objects.get(0).getLong("dimension_id");
                    Long dimensionId2 = objects.get(1).getLong("dimension_id");
                    // Objects.equals compares the boxed ids by value.
                    if ((Objects.equals(disId1, dimensionId1) &&
                            Objects.equals(disId2, dimensionId2)) ||
                            (Objects.equals(disId1, dimensionId2) &&
                                    Objects.equals(disId2, dimensionId1))) {
                        return true;
                    }
                    return false;
                }).map(e -> e.getLong("id")).collect(Collectors.toSet());
                // The matching ids become the picker's filter.
                qFilter = new QFilter("id", QCP.in, ids);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
        // Reference relation picker: relations whose dimension1 or dimension2 equals the reference
        // dimension.
        if(StringUtils.equals(fieldKey, "reladimensionrelationid")) {
            // Replaced below by the id list.
            QFilter qFilter = new QFilter("id", QCP.is_null, null);

            // 高级维度关系
            DynamicObject disModel2 = (DynamicObject) this.getModel().getValue("relationdimensionid");

            // An empty reference dimension counts as 0.
            long disId2 = 0L;
            if (disModel2 != null){
                disId2 = disModel2.getLong("id");
            }


            List<Long> ids = new ArrayList<>();
            // Both dimension columns are compared against the id as a string.
            QFilter qFilter1 = new QFilter("dimension1",QCP.equals,String.valueOf(disId2));
            QFilter qFilter2 = new QFilter("dimension2",QCP.equals,String.valueOf(disId2));

            // Either column may hold the reference dimension.
            QFilter qFilter3 = qFilter1.or(qFilter2);

            // Reads only id and the two dimension fields.
            DynamicObjectCollection datas1 = QueryServiceHelper.query("epm_dimensionrelation", "id,dimension1,dimension2", new QFilter[]{qFilter3});
            for (DynamicObject data1:datas1){
                ids.add(data1.getLong("id"));
            }

            // An empty result gives an in-filter with no ids.
            qFilter = new QFilter("id",QCP.in,ids);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        // Measure picker: members with data type "3", limited to the parent view's model when one
        // is chosen.
        if(StringUtils.equals(fieldKey, "metricmemberid")){

            // datatype 为 3,是度量
            QFilter qFilter = new QFilter("datatype",QCP.equals,"3");

            // 当前选择的模型
            IFormView parentView = this.getView().getParentView();
            // Without a parent view, or a model there, only the data type filter applies.
            if (parentView != null){
                // Reads the model from the opener's form.
                DynamicObject model = (DynamicObject) parentView.getModel().getValue("model");

                // Joined onto the data type filter with and.
                if (model != null){
                    qFilter.and(new QFilter("model",QCP.equals,model.getLong("id")));
                }
            }

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }


        // Relation scheme picker for row dimensions: the model's enabled template-scope relations
        // with at least two dimensions, one of them the chosen dimension, and none of them a
        // hidden dimension of the business panel.
        if (StringUtils.equals(fieldKey, "dimensionrelationschema")) {
            // 高级维度关系
            QFilter qFilter = new QFilter("model", "=", getModelId());
            // Same base filter as the single-relation case.
            qFilter.and(new QFilter("affectrange", "=", DimRelationScope.TEMPLATE.getIndex()));
            qFilter.and(new QFilter("enable", "=", true));
            DynamicObject disModel1 = (DynamicObject) this.getModel().getValue("dimensionid");

            // An empty dimension counts as 0 and matches no relation.
            Long disId1 = (disModel1 != null) ? disModel1.getLong("id") : 0L;

            // Dimensions hidden in the business panel layout.
            HashSet<Long> hidDimIdSet = new HashSet<>(16);
            // Without business panel info, no dimension counts as hidden.
            DimFlexInfo maindimFlexInfo = getBizDimFlexInfo();
            if (maindimFlexInfo != null){
                // Every hidden config contributes its dimension id.
                Map<String, TempDimConfig> hidDimConfig = maindimFlexInfo.getHidDimConfig();
                hidDimConfig.forEach((key,value) -> {
                    hidDimIdSet.add(IDUtils.toLong(value.getDimensionId()));
                });
            }

            // Loads each relation with its entry rows.
            String select = "id,affectrange,entryentity,entryentity.dimension," +
                    "entryentity.dimview,entryentity.dimproperty,entryentity.seq";
            // Filters by model, scope and enable flag.
            DynamicObject[] datas = BusinessDataServiceHelper.load("epm_dimensionrelation", select,
                    new QFilter[]{qFilter});
            // 过滤隐藏维度的关系
            Set<Long> ids = Arrays.stream(datas).filter(e -> {
                // Relations must pass the dimension-count, chosen-dimension and hidden-dimension
                // checks.
                DynamicObjectCollection objects = e.getDynamicObjectCollection("entryentity");
                // A relation needs at least two dimensions.
                if (objects.size() < 2) {
                    return false;
                }

                // Dimension ids of all entry rows, read through dimension.id.
                Set<Long> dimensionIds = objects.stream().map(s -> s.getLong("dimension.id")).collect(Collectors.toSet());
                // Rejected when any of its dimensions is hidden.
                if (dimensionIds.contains(disId1) && dimensionIds.stream().noneMatch(hidDimIdSet::contains)){
                    return true;
                }
                return false;
            }).map(e -> e.getLong("id")).collect(Collectors.toSet());
            // The surviving ids become the picker's filter.
            qFilter = new QFilter("id", QCP.in, ids);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        // Report templates opens its own modal selector; its result comes back as selectTemplate
        // in closedCallBack.
        if (StringUtils.equals(fieldKey, "reporttemplates")) {
            // Stops the standard base-data picker.
            event.setCancel(true);
            // Passes the model id, the dataset id and the current selection to the selector.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            formShowParameter.setCustomParam("KEY_DATASET_ID", this.getDataSetId());

            // A non-collection value leaves the preselection empty.
            Object reporttemplates = this.getModel().getValue("reporttemplates");

            List<Long> ids = new ArrayList<>(16);
            // The multi-select field holds rows whose fbasedataid points at the template.
            if (reporttemplates instanceof DynamicObjectCollection){
                DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)reporttemplates;

                for (DynamicObject dynamicObject:dynamicObjects){
                    // Reads the template id of each row.
                    Long baseDataId = dynamicObject.getLong("fbasedataid.id");
                    ids.add(baseDataId);
                }
            }

            // Current ids are passed as a JSON list.
            formShowParameter.setCustomParam("templates", SerializationUtils.toJsonString(ids));
            // Form id of the selector dialog.
            formShowParameter.setFormId("eb_relevancetemplate1");
            // The callback id matches the selectTemplate branch in closedCallBack.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectTemplate")); //回调
            // Shown as a modal of fixed size.
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("1200");
            styleCss.setHeight("600");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

            // Opens the selector.
            this.getView().showForm(formShowParameter);

        }
    }

    /**
     * 校验当前列的数据对应维度组合不能与同类别的其它列重复，审计追踪取值为非明细成员时不进行校验
     */
    private void validateToDataMapDimension() {

        // Builds a signature of this column's mapped members and throws when another column of the
        // same category has the same signature. Audit-trail mappings that point at a non-leaf
        // member are left out on both sides.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");

        // Column-panel dimensions whose rows have no member are collected into errorRowDim.
        Set<Long> rowDimIds = new HashSet<>(this.getDimIds("panel4"));

        // Row names with an empty member in a column-panel dimension.
        List<String> errorRowDim = new ArrayList<>();
        // Rows with a member, the only ones that go into the signature.
        List<DynamicObject> entrysTemp = new ArrayList<>(16);
        for (DynamicObject entry : entrys) {

            // A zero member id marks a row without a member.
            Long emid = entry.getLong("e_dimensionmemberid");
            Long dimId = entry.getLong("e_dimensionid.id");
            // Rows without a member are left out of the signature.
            if (emid == 0) {
                if (rowDimIds.contains(dimId)) {
                    errorRowDim.add(entry.getString("e_dimensionid.name"));
                }
            } else {
                entrysTemp.add(entry);
            }
        }
        // This only updates the model cache; it does not throw.
        if (!errorRowDim.isEmpty()) {
            this.updateValidateCache();
        }

        // No mapping rows means no signature and no comparison.
        if (entrys.isEmpty()) {
            return;
        }
        // Sorting by dimension id makes the signature independent of row order.
        entrysTemp.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Long sort0 = o1.getLong("e_dimensionid.id");
                Long sort1 = o2.getLong("e_dimensionid.id");
                return sort0.compareTo(sort1);
            }
        });

        // Stays "" when every row lacks a member.
        String currentValue = "";

        // Each part is dimensionId_memberId; for example dimension 10 with member 5 and dimension
        // 20 with member 7 join to "10_5_20_7".
        List<String> entrysIdconcat = new ArrayList<>();
        // Rows in ascending dimension id order.
        for (DynamicObject model : entrysTemp) {
            String number = model.getString("e_dimensionid.number");
            String eid = model.getString("e_dimensionid.id");
            String emid = model.getString("e_dimensionmemberid");
            String membNum = model.getString("e_dimensionmembernum");

            // 审计追踪取值为 @ 开头或非明细成员时，停止拼接后续维度
            if (StringUtils.equals(number, SysDimensionEnum.AuditTrail.getNumber())) {
                // The audit-trail member is looked up with view 0 by member id.
                Member member = this.getIModelCacheHelper().getMember(number,
                        0L, IDUtils.toLong(emid));

                // An audit-trail member number starting with @, or a non-leaf member, stops the
                // signature there, so later dimensions are left out.
                if (notEmpty(membNum) && membNum.startsWith("@") || (member != null && !member.isLeaf())) {
                    break;
                }
            }

            // The id and member are read as strings for the signature.
            entrysIdconcat.add(eid + "_" + emid);
        }
        // Joined with "_" into the final signature.
        currentValue = String.join("_", entrysIdconcat);

        // The edited column is skipped by the opener's key.
        String key = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");
        ColumnList columnList = this.getCacheColumns();
        List<BaseColumn> columns = columnList.getColumns();

        // Business columns skip the comparison entirely.
        if (this.isBizFormColumn()) {
            return;
        }

        // Only columns of the same category are compared.
        List<BaseColumn> finds = columns.stream().filter(s->s.getCategory().equals(this.columnCategory)).collect(Collectors.toList());
        for (BaseColumn model : finds) {

            // Excludes the edited column.
            if (model.getKey().equals(key)) {
                continue;
            }

            // Calculated, measure, relation value and dimension-data columns carry mappings; other
            // types are skipped.
            List<DataMapDimension> dataMapDimensions = null;
            if (model.getType() == ColumnEnum.Cal) {
                CalculateColumn column = (CalculateColumn) model;
                dataMapDimensions = column.getDataMapDimensions();
            } else if (model.getType() == ColumnEnum.Measure) {
                MeasureColumn column = (MeasureColumn) model;
                dataMapDimensions = column.getDataMapDimensions();
            } else if (model.getType() == ColumnEnum.RelationValue) {
                // The double cast goes through Object to reach RelationValueColumn.
                RelationValueColumn column = (RelationValueColumn) (Object) model;
                dataMapDimensions = column.getDataMapDimensions();
            } else if (model.getType() == ColumnEnum.DimensionData) {
                DimensionDataColumn column = (DimensionDataColumn) model;
                dataMapDimensions = column.getDataMapDimensions();
            }

            // Columns without mappings cannot clash.
            if (dataMapDimensions == null || dataMapDimensions.isEmpty()) {
                continue;
            }

            // 直接对原数据排序
            dataMapDimensions.sort(new Comparator<DataMapDimension>() {
                @Override
                public int compare(DataMapDimension o1, DataMapDimension o2) {

                    Long sort0 = o1.getDimensionId();
                    Long sort1 = o2.getDimensionId();
                    return sort0.compareTo(sort1);
                }
            });

            // Signature of the other column, built the same way from its sorted mappings.
            String compareValue = "";

            // Includes every stored mapping, with its member id as stored.
            List<String> compareIdconcat = new ArrayList<>(dataMapDimensions.size());
            for (DataMapDimension dataMapDimension : dataMapDimensions) {
                String eid = String.valueOf(dataMapDimension.getDimensionId());
                String emid = String.valueOf(dataMapDimension.getDimensionRememberId());

                // Same dimensionId_memberId format as the current column.
                compareIdconcat.add(eid + "_" + emid);
            }
            // Compared as whole strings below.
            compareValue = String.join("_", compareIdconcat);

            // 审计追踪取值为非明细成员时不进行校验
            if (dimAreaCfgService.auditTrailIsNoLeaf(this.getIModelCacheHelper(), dataMapDimensions)){
                // Another column with an audit-trail mapping on a non-leaf member is never
                // reported as a clash.
                continue;
            }

            // An exact match of the two signatures means the same dimension combination.
            if (StringUtils.equals(compareValue, currentValue)) {
                this.updateValidateCache();
                throw new KDBizException(ResManager.loadKDString("该维度组合已存在于数据对应维度中。", "FormColumnSettingPlugin_20", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Only when the text column is linked to a dimension: the dimension, the measure and the
     * member range are required, checked in that order.
     */
    private void validateTextRelationDimension() {

        // isrelationdimension is unboxed directly.
        boolean isRelationDim = (boolean) this.getModel().getValue("isrelationdimension");

        // Unlinked text columns skip every check.
        if (isRelationDim) {
            DynamicObject dimmModel = (DynamicObject) this.getModel().getValue("dimensionid");
            String rangeText = (String) this.getModel().getValue("dimensionmemberrangeid");
            DynamicObject metricModel = (DynamicObject) this.getModel().getValue("metricmemberid");
            if (dimmModel == null) {
                this.updateValidateCache();
                throw new KDBizException(getErrorInfoDimensionIsNotEmpty());
            }

            if (metricModel == null) {
                this.updateValidateCache();
                throw new KDBizException(ResManager.loadKDString("度量不能为空", "FormColumnSettingPlugin_11", "epm-eb-formplugin", new Object[0]));
            }

            if (StringUtils.isEmpty(rangeText)) {
                this.updateValidateCache();
                throw new KDBizException(getErrorInfoDimensionRemberRangeIsNotEmpty());
            }
        }
    }

    /**
     * 验证枚举项是否为空，以及枚举编码、名称是否重复
     */
    private void validateEnumDataRepeat() {
        // Checks enum rows: any row missing its number or name is reported by 1-based row number
        // first, then duplicate numbers, then duplicate names. Example: numbers [A, B, A] report
        // A.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("enumentryentity");
        List<String> numbers = new ArrayList<>(16);
        List<String> names = new ArrayList<>(16);
        List<String> emptys = new ArrayList<>(16);
        // Row numbers start at 1 to match what the user sees.
        int i = 1;
        if (entryEntity != null && !entryEntity.isEmpty()) {
            for (DynamicObject entry : entryEntity) {
                String number = entry.getString("enum_number");
                String name = entry.getString("enum_name");
                // Empty rows are still counted in the duplicate checks.
                if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
                    emptys.add(String.valueOf(i));
                }
                numbers.add(number);
                names.add(name);
                i++;
            }
        }
        List<String> vnumbers = new ArrayList<>(16);
        List<String> vnames = new ArrayList<>(16);
        // Counts each number; counts above 1 mark duplicates.
        Map<String, Long> groupdata = numbers.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        for (Map.Entry<String, Long> stringListEntry : groupdata.entrySet()) {
            Long count = stringListEntry.getValue();
            String value = stringListEntry.getKey();
            // Only values seen more than once are reported.
            if (count > 1) {
                vnumbers.add(value);
            }
        }
        Map<String, Long> groupdataname = names.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        for (Map.Entry<String, Long> stringListEntry : groupdataname.entrySet()) {
            Long count = stringListEntry.getValue();
            String value = stringListEntry.getKey();
            if (count > 1) {
                vnames.add(value);
            }
        }
        // The empty-row error is raised before the duplicate errors.
        if (!emptys.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("第[%1]行不能为空。", "FormColumnSettingPlugin_27", "epm-eb-formplugin", String.join(",", emptys)));
        }
        // Duplicate numbers are reported before duplicate names.
        if (!vnumbers.isEmpty()) {
            updateValidateCache();
            throw new KDBizException(ResManager.loadResFormat("枚举编码存在重复[%1]", "FormColumnSettingPlugin_25", "epm-eb-formplugin", String.join(",", vnumbers)));
        }
        if (!vnames.isEmpty()) {
            updateValidateCache();
            throw new KDBizException(ResManager.loadResFormat("枚举名称存在重复[%1]", "FormColumnSettingPlugin_26", "epm-eb-formplugin", String.join(",", vnames)));
        }
    }

    /**
     * Relation dimension checks, in order: dataset, dimension, uniqueness of the dimension among
     * dimension columns, the reference dimension unless the source is a multi-dimension relation,
     * then the relation.
     */
    private void validateRelationDimension() {
        DynamicObject bussModel = (DynamicObject) this.getModel().getValue("bussinessmodelid");
        DynamicObject dimmModel = (DynamicObject) this.getModel().getValue("dimensionid");
        String rangeText = (String) this.getModel().getValue("dimensionmemberrangeid");
        DynamicObject relationBussModel = (DynamicObject) this.getModel().getValue("relationbussinessmodelid");
        DynamicObject relationDissModel = (DynamicObject) this.getModel().getValue("relationdimensionid");
        DynamicObject dissBussRelationModel = (DynamicObject) this.getModel().getValue("dimensionrelationid");
        // Each missing field throws before the later ones are checked.
        if (bussModel == null) {
            updateValidateCache();
            throw new KDBizException((this.getErrorInfoBussinessModelIsNotEmpty()));
        } else {
            if (dimmModel == null) {
                updateValidateCache();
                throw new KDBizException(this.getErrorInfoDimensionIsNotEmpty());
            } else {
                // Uniqueness is checked only once a dimension is known.
                ValidateRelationDimensionIsRepeat();
                Object value = getModel().getValue("dimensionrelationidtype");
                // The reference dimension is required only when a relation source is set and it is
                // not a multi-dimension relation.
                if (relationDissModel == null && value != null && !StringUtils.equals("epm_multidimrelation", value.toString())) {
                    updateValidateCache();
                    throw new KDBizException(this.getErrorInfoRelationDimensionIsNotEmpty());
                } else {
                    // The relation itself is always required.
                    if (dissBussRelationModel == null) {
                        updateValidateCache();
                        throw new KDBizException(ResManager.loadKDString("维度业务关系不允许为空。", "FormColumnSettingPlugin_14", "epm-eb-formplugin"));
                    }
                }
            }
        }
    }

    /**
     * Message for a missing dataset.
     */
    private String getErrorInfoBussinessModelIsNotEmpty() {
        return ResManager.loadKDString("数据集不允许为空。", "FormColumnSettingPlugin_10", "epm-eb-formplugin");
    }

    private String getErrorInfoDimensionIsNotEmpty() {
        return (String) ResManager.loadKDString("维度不能为空", "FormColumnSettingPlugin_8", "epm-eb-formplugin", new Object[0]);
    }

    private String getErrorInfoDimensionRemberRangeIsNotEmpty() {
        return ResManager.loadKDString("维度成员范围不允许为空。", "FormColumnSettingPlugin_9", "epm-eb-formplugin");
    }

    private String getErrorInfoDimensionRelationSchemaIsNotEmpty() {
        return ResManager.loadKDString("维度关系方案不能为空", "FormColumnSettingPlugin_86", "epm-eb-formplugin");
    }

    private String getErrorInfoRelationDimensionIsNotEmpty() {
        return ResManager.loadKDString("关联维度不允许为空。", "FormColumnSettingPlugin_13", "epm-eb-formplugin");
    }

    /**
     * Clears fields that depend on the one that changed: dataset to dimension, dimension to member
     * range and its caches, relation or source dataset to reference dimension, and reference
     * dimension to both relation fields.
     */
    private void clearRelationValues(String key) {
        // A new dataset invalidates the chosen dimension.
        if (StringUtils.equals(key, "bussinessmodelid")) {
            this.getModel().setValue("dimensionid", (Object) null);
        }

        // A new dimension invalidates the member range text and both range caches.
        if (StringUtils.equals(key, "dimensionid")) {
            this.getModel().setValue("dimensionmemberrangeid", (Object) null);
            this.clearCacheDimenRange();
        }

        // The two relation datasets share the same dependent field.
        if (StringUtils.equals(key, "relationbussinessmodelid") || StringUtils.equals(key, "frombussinessmodelid")) {
            this.getModel().setValue("relationdimensionid", (Object) null);
        }

        // A new reference dimension clears both relation fields.
        if (StringUtils.equals(key, "relationdimensionid")) {
            this.getModel().setValue("dimensionrelationid", (Object) null);
            this.getModel().setValue("reladimensionrelationid", (Object) null);
        }

    }

    /**
     * Row dimensions only: switching the relation option off clears the schemes and the hide flag,
     * and scheme visibility follows the switch. Outside a business tab the hide flag is enabled
     * only with the switch on.
     */
    private void changeDimesionSchema() {
        String type = (String) getModel().getValue("type");
        // Other types leave these fields alone.
        if (StringUtils.equals(type, getColumnType(ColumnEnum.RowDimension))) {
            // Unboxed directly; a null switch would throw here.
            Boolean value = (Boolean) getModel().getValue("isdimensionrelationid");
            // Turning the switch off clears the schemes and the hide flag.
            if (!value) {
                getModel().setValue("dimensionrelationschema", null);
                getModel().setValue("ishide", null);
            }
            // 非业务表页签时，“隐藏”随是否启用维度关系解锁
            String bizTabKey = getBizTabKey();
            // Business tabs keep the hide flag's enable state unchanged.
            if (null == bizTabKey) {
                getView().setEnable(value, new String[]{"ishide"});
            }
            // The scheme field is visible exactly when the switch is on.
            getView().setVisible(value, new String[]{"dimensionrelationschema"});
        }
    }

    //属性“来源数据模型”控制是否拉取模型数据，如果拉取模型就控制是否公式
    private void changeIsPullModel() {
        // Pulling from the model forces the formula switch off and locks it; not pulling unlocks
        // it and keeps its value.
        Boolean value = (Boolean) this.getModel().getValue("ispullfrommodel");
        // Unboxed directly; a null value would throw here.
        if (value) {
            this.getModel().setValue("isformula", false);
        }
        // Enabled exactly when the column does not pull from the model.
        getView().setEnable(!value, new String[]{"isformula"});
    }

    /**
     * Turning the formula switch off clears the editor; the panel is visible exactly when the
     * switch is on.
     */
    private void showOrHideFormul() {
        Boolean isFromula = (Boolean) getModel().getValue("isformula");
        // An empty formula passed to setFormula clears the editor.
        if (!isFromula) {
            setFormula("");
        }
        // The panel follows the switch.
        getView().setVisible(isFromula, new String[]{"flexpanelapcal"});
    }

    //赋值
    private void setRowDimensionColumn(RowDimensionColumn model) {
        // Copies a row dimension column into the form, including its relation switch, hide flag,
        // schemes, read-only flag and member range.
        getModel().setValue("key", model.getKey());
        getModel().setValue("sort", model.getSort());
        getModel().setValue("type", model.getType().getValue());
        getModel().setValue("title", model.getTitle());
        getModel().setValue("columncategory", columnCategory);
        getModel().setValue("ismustinput", model.getIsmustinput());
        getModel().setValue("ispullfrommodel", model.getIspullfrommodel());
        getModel().setValue("isdoubletitle", model.isIsdoubletitle());
        getModel().setValue("grouptitle", model.getGrouptitle());
        getModel().setValue("displayoption", model.getShowOptionEnum().getValue());
        getModel().setValue("bussinessmodelid", model.getBussinessModelId());
        getModel().setValue("dimensionid", model.getDimensionId());
        // The relation switch is copied before the schemes.
        getModel().setValue("isdimensionrelationid", model.getEnableDimensionRelation());
        getModel().setValue("ishide", model.getHide());
        // Scheme ids are passed as an array to the multi-select field.
        getModel().setValue("dimensionrelationschema", model.getDimensionRelationSchemas().toArray());
        getModel().setValue("readonly", model.getReadonly());
        // Also refreshes both range caches.
        setDimensionMemberRange(model.getDimensionMemberRanges(), new StringBuilder());
    }

    //获取值
    private RowDimensionColumn getRowDimensionColumn() {
        // Builds a row dimension column. As with plain dimensions, a new column keeps sort 0 and
        // the cache entry is removed only when the key changed.
        RowDimensionColumn column = getColumn(RowDimensionColumn.class);
        String key = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");
        // A negative sort becomes 0.
        if (column.getSort() <= 0) {
            column.setSort(0);
        }
        // A null opener key means a new column and nothing is removed.
        if (key != null) {
            if (!key.equals(column.getKey())) {
                deleteColumn((String) this.getModelValue("key"));//修改key后，删除原有的key
            }
        }
        column.setTitle((String) getModelValue("title"));
        column.setCategory((String) getModelValue("columncategory"));
        column.setIsmustinput((Boolean) getModelValue("ismustinput"));
        column.setIspullfrommodel((Boolean) getModelValue("ispullfrommodel"));
        column.setShowOptionEnum(getShowOptionEnumByValue((String) getModelValue("displayoption")));
        column.setIsdoubletitle((Boolean) getModelValue("isdoubletitle"));
        column.setGrouptitle((String) getModelValue("grouptitle"));
        column.setBussinessModelId(getDynamicModelValue("bussinessmodelid"));
        column.setDimensionId(getDynamicModelValue("dimensionid"));
        // 设置对应的成员模型id 以及维度编码
        DynamicObject model = (DynamicObject) getModel().getValue("dimensionid");
        // The member model and dimension number are copied only when a dimension is chosen.
        if (model != null) {
            column.setBaseEntityId(model.getString("membermodel"));
            column.setDimNumber(model.getString("number"));
        }

        column.setReadonly((Boolean) getModelValue("readonly"));

        column.setDimensionMemberRanges(getDimensionMemberRange());

        // The switch and the hide flag are unboxed from the form as Booleans.
        column.setEnableDimensionRelation((Boolean) getModelValue("isdimensionrelationid"));
        column.setHide((Boolean) getModelValue("ishide"));
        List<Long> schemaIds = new ArrayList<>(16);
        // Each row of the multi-select field points at a scheme through fbasedataid.
        DynamicObjectCollection coll = (DynamicObjectCollection) getModel().getValue("dimensionrelationschema");
        for (DynamicObject obj : coll) {
            // The scheme's primary key is read as a Long.
            DynamicObject basedataObj = obj.getDynamicObject("fbasedataid");
            // The cast assumes a Long primary key.
            Long basedataId = (Long) basedataObj.getPkValue();
            schemaIds.add(basedataId);
        }
        column.setDimensionRelationSchemas(schemaIds);
        return column;
    }

    //获取值
    private DimensionDataColumn getDimensionDataColumn(String formula) {
        // Builds a dimension-data column: its mappings with metric-driven field type, its
        // row-dimension flag, summary, decimals, formula switch, formula, percentage flag and
        // report templates.
        DimensionDataColumn column = getColumn(DimensionDataColumn.class);
        int sort = (Integer) getModel().getValue("sort");
        if (sort == 0) {
            sort = getNextSort();
        }
        // Set to a number field here, but a metric mapping row can change it.
        column.setFieldtype(FieldTypeEnum.NumberField);
        if (column.getSort() <= 0) {
            column.setSort(sort);
        }
        // The form's key is removed first, so the merge appends the column.
        deleteColumn((String) this.getModelValue("key"));//修改key后，删除原有的key
        column.setTitle((String) getModelValue("title"));
        column.setCategory((String) getModelValue("columncategory"));
        column.setIsmustinput((Boolean) getModelValue("ismustinput"));
        column.setIspullfrommodel((Boolean) getModelValue("ispullfrommodel"));
        column.setIsdoubletitle((Boolean) getModelValue("isdoubletitle"));
        column.setGrouptitle((String) getModelValue("grouptitle"));
        column.setBeforesubmitnolook((Boolean) getModelValue("beforesubmitnolook"));
        // Also sets the field type and enum items from any metric row.
        column.setDataMapDimensions(getDataMapDissNew(column));
        // True when the mapping count differs from the column-panel dimension count.
        column.setContainRowDim(column.getDataMapDimensions().size() != getDimIds("panel4").size());
        column.setIssummary((Boolean) getModelValue("issummary"));
        column.setHcolumnkey((String) getModelValue("hcolumnkey"));
        // decimaldigit is cast to Integer and stored as the column's scale.
        column.setScale((Integer) getModelValue("decimaldigit"));
        // The formula switch is stored together with the formula text.
        column.setOpenCalFormula((Boolean) getModelValue("isformula"));
        column.setFormula(formula);

        // 处理逻辑：将列配置的指标维度的选值，比较指标数据类型为比率的，则设置ViewPercentageSign展示百分号
        Set<String> rateMetricColumn = selectMetricColumn(column, getDataMapDissNew(column), getModelId(), MetricDataTypeEnum.RATE);
        // The percentage sign is shown when at least one metric mapping is a rate metric.
        column.setViewPercentageSign(!rateMetricColumn.isEmpty());

        // Ids of the report templates chosen in the multi-select field.
        List<Long> templateIds = new ArrayList<>(16);
        // Each row's fbasedataid is the template.
        DynamicObjectCollection coll = (DynamicObjectCollection) getModel().getValue("reporttemplates");
        for (DynamicObject obj : coll) {
            DynamicObject basedataObj = obj.getDynamicObject("fbasedataid");
            Long basedataId = (Long) basedataObj.getPkValue();
            templateIds.add(basedataId);
        }
        column.setReportTemplates(templateIds);
        return column;
    }

    /**
     * 查询指标集合中满足对应数据类型（如 MetricDataTypeEnum.RATE 比率）的列
     */
    private Set<String> selectMetricColumn(DimensionDataColumn column, List<DataMapDimension> dataMapDimensions, Long modelId, MetricDataTypeEnum metricDataTypeEnum) {
        // Returns a set holding the column's key when any mapping of the metric dimension points
        // at a member of the given data type; otherwise an empty set.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The metric dimension is found by its system number in the model cache.
        Dimension metricDim = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        Set<String> result = new HashSet<>(16);
        if (dataMapDimensions != null) {
            for (DataMapDimension dataMapDimension : dataMapDimensions) {
                // Only mappings of the metric dimension are checked.
                if (dataMapDimension.getDimensionId() == metricDim.getId().longValue()) {
                    // The member is looked up with view 0 by its id.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), Long.valueOf(0L), Long.valueOf(dataMapDimension.getDimensionRememberId()));
                    // Compares the member's data type with the enum index.
                    if (member != null && metricDataTypeEnum.getIndex().equals(member.getDatatype())) {
                        result.add(column.getKey());
                    }
                }
            }
        }
        // At most one element, since only the column's own key is added.
        return result;
    }

    //赋值
    private void setDimensionDataColumn(DimensionDataColumn model) {
        // Copies a dimension-data column into the form, then rebuilds formula and mapping rows and
        // applies the formula visibility.
        getModel().setValue("key", model.getKey());
        getModel().setValue("sort", model.getSort());
        getModel().setValue("type", model.getType().getValue());
        getModel().setValue("title", model.getTitle());
        getModel().setValue("columncategory", columnCategory);
        getModel().setValue("ismustinput", model.getIsmustinput());
        getModel().setValue("ispullfrommodel", model.getIspullfrommodel());
        getModel().setValue("isdoubletitle", model.isIsdoubletitle());
        getModel().setValue("grouptitle", model.getGrouptitle());
        getModel().setValue("beforesubmitnolook", model.isBeforesubmitnolook());
        getModel().setValue("issummary", model.isIssummary());
        getModel().setValue("hcolumnkey", model.getHcolumnkey());
        getModel().setValue("decimaldigit", model.getScale());
        // The formula switch is copied before the formula so showOrHideFormul below sees the
        // stored state.
        getModel().setValue("isformula", model.getOpenCalFormula());
        // Template ids go into the multi-select field as an array.
        getModel().setValue("reporttemplates", model.getReportTemplates().toArray());
        // Sends the stored formula to the editor.
        setFormula(model.getFormula());
        // Rebuilds the rows from the stored mappings.
        setDataMapDiss(model.getDataMapDimensions());
        // Runs last: with the switch off it clears the editor that was just filled and hides the
        // panel.
        showOrHideFormul();
    }

    //业务表设置默认数据
    private void setDefaultData() {
        // Business-table rules: a dimension-data column always pulls from the model,
        // pull-from-model and source text are locked, and report templates show only for
        // non-business dimension-data columns.
        boolean bizFormColumn = isBizFormColumn();
        String type = (String) getModelValue("type");
        // Forced on every time, so a business dimension-data column can never be switched off.
        if (bizFormColumn && type.equals(getColumnType(ColumnEnum.DimensionData))) {
            getModel().setValue("ispullfrommodel", true);//拉取模型数据(业务表列为维度数据时，为是,每次都设置为true)
        }
        // Business columns may not change this choice.
        getView().setEnable(!bizFormColumn, "ispullfrommodel");//业务表列 不可选
        getView().setEnable(!bizFormColumn, "sourcetext");//业务表列 不可选

        // Report templates apply only outside business tables.
        getView().setVisible(!bizFormColumn && type.equals(getColumnType(ColumnEnum.DimensionData)), "reporttemplates");
    }

    /**
     * Keeps the entry rows and the formula lock in step with the pull-from-model value: adds
     * data-row dimensions when pulling, removes them otherwise.
     */
    private void pullModelChanged() {
        Boolean value = (Boolean) this.getModel().getValue("ispullfrommodel");
        // The value is unboxed, so it must not be null.
        addOrDelRowDims(value);
        this.changeIsPullModel();
    }

    /**
     * Dataset id from the opener's dataSet parameter; passed to the report template selector.
     */
    private Long getDataSetId() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        return IDUtils.toLong(customParams.get("dataSet"));
    }
}
