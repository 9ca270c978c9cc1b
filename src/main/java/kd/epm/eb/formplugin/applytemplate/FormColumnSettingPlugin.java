package kd.epm.eb.formplugin.applytemplate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimAreaCfgService;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Plugin for the column settings form: it shows and hides fields by column type, and clears
 * dependent values when a field changes.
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
	/**
	 * Member text of an entry row; clearing it also clears that row's member id and number in
	 * propertyChanged.
	 */
	private static final String E_DIMENSIONMEMBERTEXT = "e_dimensionmembertext";

	/**
	 * columnCategory and columnKey are set in initialize from the form's custom parameters, before
	 * any event is handled.
	 */
	private String columnCategory = "";
	/**
	 * True only when a column key was passed in.
	 */
	private boolean isEdit = false;
	private String columnKey = "";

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
	 * Parsed from the parent page cache under ALLPOINT; null when there is no parent view or no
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
	 * Keys of the settings fields of a column.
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
	 * Each column type has a Show list and mostly a Hide list. A key in neither list is not named
	 * for that type, so a new field key needs a place in the lists of every type.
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
	 * One shared service instance for all plugin instances.
	 */
	private static final ApplyTemplateDimAreaCfgService dimAreaCfgService = ApplyTemplateDimAreaCfgService.getInstance();

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldKey = e.getProperty().getName();
		// Only the first entry of the change set is read; for an entry field its row index is used
		// further down.
		Object value = e.getChangeSet()[0].getNewValue();
		// The steps run in this order. setCalFormulaVisibleAndEnable comes after
		// changeIsPullModel, so when it locks IS_FORMULA to false that is the state the type
		// change leaves behind.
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
			// Toggling double title always resets the group title, so no title from the previous
			// setting stays.
			getModel().setValue(GROUPTITLE, null);
		} else if (StringUtils.equals(ISSUMMARY, fieldKey)) {
			// Toggling the column summary always resets the summary title.
			getModel().setValue(HCOLUMNKEY, null);
		} else if (StringUtils.equals(ISPULLFROMMODEL, fieldKey)) {
			// pullModelChanged runs for both true and false, and only when the new value is a
			// Boolean.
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
				// The reference dimension is hidden only for the "epm_multidimrelation" source;
				// any other value shows it again.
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
			// Proceed only when the old text is non-null and either the old or the new text is the
			// empty string; a null new value over non-empty old text returns early and leaves id
			// and number as they are.
			if (OldValue == null || !"".equals(OldValue) && !"".equals(value)){
				return;
			}
			// Only the edited row is cleared: its member id becomes 0 and its number the empty
			// string.
			getModel().setValue("e_dimensionmemberid", 0, e.getChangeSet()[0].getRowIndex());
			getModel().setValue("e_dimensionmembernum", "", e.getChangeSet()[0].getRowIndex());
		} else if (StringUtils.equals(DIMENSIONRELATIONID,fieldKey)) {
			// Marks in the page cache that the dimension relation changed; the stored value is the
			// field key.
			getPageCache().put("dimensionrelationid_CHANGE",fieldKey);
		}
		// Runs after every branch, including a TYPE change and fields no branch handles.
		clearRelationValues(fieldKey);
	}

	public void setCalFormulaVisibleAndEnable(String type) {
		//是否应用打开逻辑
		boolean isOpenIsformula = isOpenIsformula(type);
		//是否应用置灰逻辑
		boolean isColseOrLockIsformula = isColseOrLockIsformula(type);
		// If either check holds, the formula is cleared, its panel hidden, and IS_FORMULA forced
		// to false and locked. Otherwise IS_FORMULA is only re-enabled and keeps its current
		// value.
		if(isOpenIsformula||isColseOrLockIsformula){
			clearformula();
			getView().setVisible(false,"flexpanelapcal");
			getModel().setValue(IS_FORMULA,false);
			getView().setEnable(false, IS_FORMULA);
		}else {
			getView().setEnable(true,IS_FORMULA);
		}
	}


	private void addOrDelRowDims(boolean add) {
		List<Long> rowDimIds = getDimIds(ROWPANEL);
		IDataModel dataModel = this.getModel();
		// Calling with add true but no row dimensions falls through to the delete branch; with an
		// empty id list nothing matches, so nothing is deleted.
		if (add && rowDimIds.size() > 0) {
			int seq = 0;
			for (Long rowDimId : rowDimIds) {
				// seq counts with the loop, so rowDimIds.get(seq) is the same id as rowDimId. A
				// row is added only for an id no row holds yet, so calling this twice adds no
				// duplicate rows.
				boolean dimidIsExist = checkDimidIsExist(rowDimIds.get(seq));
				if(dimidIsExist){
					int index = dataModel.createNewEntryRow("entryentity");
					dataModel.setValue("e_dimensionid", rowDimIds.get(seq), index);
				}
				seq++;
			}
		} else {
			List<Integer> delRowIndexs = new ArrayList<>();
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
			if (entrys != null && !entrys.isEmpty()) {
				for (DynamicObject entry : entrys) {
					// A row with no dimension reads as 0 here, which is not expected among the row
					// dimension ids.
					long eDimensionid = entry.getLong("e_dimensionid.id");
					if (rowDimIds.contains(eDimensionid)) {
						// Indexes are collected first and deleted in one call afterwards, so
						// deleting does not shift the positions of rows still to be checked.
						delRowIndexs.add(entrys.indexOf(entry));
					}
				}
			}
			if (!delRowIndexs.isEmpty()) {
				dataModel.deleteEntryRows("entryentity", delRowIndexs.stream().mapToInt(Integer::intValue).toArray());
			}
		}
	}

	private boolean checkDimidIsExist(Long dimId) {
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject entry : entrys) {
			Long dimensionid = entry.getLong("e_dimensionid.id");
			// Compared as strings so two Long objects with the same value match. Returns false
			// when a row already holds dimId, and true when none does.
			if(String.valueOf(dimId).equals(String.valueOf(dimensionid))){
				return false;
			}
		}
		return true;

	}

	@Override
	public void initialize() {
		super.initialize();
		// The keys match the operator buttons registered in registerListener. The map is static,
		// but every call writes the same pairs, so repeated initialization leaves it unchanged.
		operationCharacter.put("btnadd", "+");
		operationCharacter.put("btnsubtract", "-");
		operationCharacter.put("btnmultiply", "*");
		operationCharacter.put("btndivide", "/");
		operationCharacter.put("btnleft", "(");
		operationCharacter.put("btnright", ")");
		// columnCategory and columnKey come from the opening form's custom parameters and can be
		// null when not passed.
		columnCategory = (String) this.getView().getFormShowParameter().getCustomParam("columnCategory");
		columnKey = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");

		// Without a parent view, parentCacheDataToDissList stays null and fromParentBussinessId
		// stays 0.
		if(this.getView().getParentView() != null){
			if(this.getView().getParentView().getPageCache().get(ALLPOINT) != null){
				parentCacheDataToDissList = SerializationUtils.fromJsonStringToList(this.getView().getParentView().getPageCache().get(ALLPOINT), TempDimConfig.class);
			}
			// A "dataSet" entry in the parent page cache takes precedence over the form's own
			// "dataSet" parameter.
			if(this.getView().getParentView().getPageCache().get("dataSet") != null){
				HashMap<String, Object> map = SerializationUtils.fromJsonString(this.getView().getParentView().getPageCache().get("dataSet"), HashMap.class);
				if(map!=null){
					fromParentBussinessId = (long)map.get("id");
				}
			}else {
				fromParentBussinessId = IDUtils.toLong(this.getFormCustomParam("dataSet"));
			}
		}

		// The form is in edit mode only when a column key was passed in; null or empty means a new
		// column.
		if(StringUtils.isEmpty(columnKey)){
			isEdit = false;
		}else {
			isEdit = true;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// This form handles node clicks of the columns tree itself.
		TreeView treeView = this.getControl(COLUMNS_TREE);
		treeView.addTreeNodeClickListener(this);

		// The operator buttons share this handler with the member range field and the member text
		// field.
		this.addClickListeners(new String[]{
				DIMENSIONMEMBERRANGEID
				,"btnadd","btnsubtract","btnmultiply","btndivide","btnleft","btnright","e_dimensionmembertext"});

		// Every base data field below uses this one F7 handler, so it has to tell the fields apart
		// by key.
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
		// The relation schema and report template fields are multi-select, so they are
		// MulBasedataEdit rather than BasedataEdit.
		MulBasedataEdit schema = this.getView().getControl(DIMENSION_RELATION_SCHEMA);
		schema.addBeforeF7SelectListener(this);
		MulBasedataEdit reportTemplates = this.getView().getControl(REPORT_TEMPLATES);
		reportTemplates.addBeforeF7SelectListener(this);
	}

}
