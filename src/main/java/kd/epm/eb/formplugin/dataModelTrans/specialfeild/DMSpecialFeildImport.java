/*
 * Import hook for moving a data model between environments. For each imported JSON row it picks a
 * primary key, decides which columns may be inserted or updated, and decides which rows to skip.
 * For each field it may rewrite the value, most often by swapping an old ID for its new ID through
 * DataModelImportGetNewValue.getTargetValue. Table-specific work is passed to DMSpecialFeild* and
 * DMSpecialField* singletons. Each call reads and changes the shared DataModelCurrentLine in
 * place. Counters and old-to-new ID maps live in DataModelGlobalParam, so they carry over from one
 * row to the next.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.pojo.examine.ExamineFormulaExtend;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelConfig;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.IDMSpeicalFieldImportInterFace;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelImportUtil;

public class DMSpecialFeildImport implements IDMSpeicalFieldImportInterFace {


	/**
	 * Tables whose fdescription field gets the import file name instead of the exported text;
	 * setDescriptionField reads it, and it holds only t_eb_model.
	 */
	private static final Set<String> descriptionTable = Sets.newHashSet("t_eb_model");

	/**
	 * Analysis canvas card rows keep the FID read from the JSON row when checkSameModelId passes
	 * for the line, so their key matches the row that already exists. Every other row gets a fresh
	 * global ID from DBServiceHelper.genGlobalLongId.
	 */
	@Override
	public Long getPkID(DataModelInnerParam innerParam) {
		// 分析画布卡片表在同模型下沿用原FID作为主键
		if(innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_analysiscanvas_box") && DMSpecialFieldExecAnalysisCanvas.getInstance().checkSameModelId(innerParam)){
			return IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(innerParam.getCurrentLine().getLineJsonObj(), "FID", innerParam.getCurrentLine().getTableEntity().getColumns()));
		}
		return DBServiceHelper.genGlobalLongId();	// 默认所有的表都生成新的数据
	}

	/**
	 * Holder-class singleton: the instance is built when InnerClass is first loaded, which the JVM
	 * does once and thread-safely on the first getInstance call.
	 */
	private static class InnerClass {
		private static DMSpecialFeildImport instance = new DMSpecialFeildImport();
	}

	public static DMSpecialFeildImport getInstance() {
		return InnerClass.instance;
	}

	/**
	 * Protected rather than private, so subclasses can still extend the class while other callers
	 * go through getInstance.
	 */
	protected DMSpecialFeildImport() {

	}

	/**
	 * Checks run in a fixed order. The shared noUpdateUserFields list is checked first, matching
	 * the upper-cased name. Then each of the four named tables defers to its own rule method.
	 * FSYNCDATE is refused only for tables that reach the later branches; for example, FSYNCDATE
	 * on t_eb_dimension is decided by isUpdateFieldsDimension, which returns true.
	 */
	@Override
	public boolean isUpdateField(DataModelInnerParam innerParam, String tableName, String fieldName) {

		if (DataModelConfig.noUpdateUserFields.contains(fieldName.toUpperCase(Locale.getDefault()))) {
			return false;
		}
		if ("t_eb_model".equals(tableName)) {
			return isUpdateFieldsModel(fieldName);

		} else if ("t_eb_dimension".equals(tableName)) {
			return isUpdateFieldsDimension(fieldName);

		} else if ("t_eb_structofaccount".equals(tableName)) {
			return isUpdateFieldsStructofAccount(fieldName);

		} else if ("t_eb_businessmodel".equals(tableName)) {
			return isUpdateFieldsBusinessModel(fieldName);
		} else if (DataModelTransEnum.templateentity.getTableName().equalsIgnoreCase(tableName) && "FDIMRELATIONID".equalsIgnoreCase(fieldName)) {
			return false;
		} else if ("FSYNCDATE".equalsIgnoreCase(fieldName)) {
			return false;
		}else{
			return true;
		}
	}

	/**
	 * FSYNCDATE is inserted only when the import mode is ImportModelTypeEnum.MAINSUB. FCURRENTMODE
	 * is never inserted, but that check is case-sensitive. Every other column is inserted.
	 */
	@Override
	public boolean isInsertField(DataModelImportParam importParam, String tableName, String fieldName) {
		if ("FSYNCDATE".equalsIgnoreCase(fieldName)) {
			ImportModelTypeEnum importModelTypeEnum = importParam.getImportModelTypeEnum();
			return importModelTypeEnum == ImportModelTypeEnum.MAINSUB;
		}
		if("FCURRENTMODE".equals(fieldName)){
			return false;
		}
		return true;
	}

	/**
	 * Picks the helper that builds extra lookup maps for the current table and returns its list.
	 * The first match wins, so the two checks on the child table name come before the checks on
	 * the main table name. Returns null when the JSON is null or no table matches.
	 */
	@Override
	public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
		if (null == allJsonObject) {
			return null;
		}
		String tableName = innerParam.getCurrentLine().getTableName();
		String mainTableName = innerParam.getCurrentLine().getMainTableName();

		// Only the formula child table of a rule set goes to DMSpecialFeildBizruleSet; other child
		// tables of t_eb_bizruleset fall through to the checks below.
		if (tableName.equalsIgnoreCase("t_eb_bizruleformulaacc") && mainTableName.equalsIgnoreCase("t_eb_bizruleset")) { // 校验规则特殊处理
			return DMSpecialFeildBizruleSet.getInstance().prepareSpecialMapFromJson(innerParam,allJsonObject);
		}else if(tableName.equalsIgnoreCase("t_eb_examine_temp") || tableName.equalsIgnoreCase("t_eb_examine_dimgrop")){ // 校验简单规则
			return DMSpecialFeildExamine.getInstance().prepareSpecialMapFromJson(innerParam,allJsonObject);
		} else if (mainTableName.equalsIgnoreCase("t_eb_offsetrule")) {
			return DMSpecialFieldOffSetRule.getInstance().prepareSpecialMapFromJson(innerParam,allJsonObject);
		} else if (mainTableName.equalsIgnoreCase("t_eb_currencyconvertschem")) {
			return DMSpecialFeildCurrency.getInstance().prepareSpecialMapFromJson(innerParam,allJsonObject);
		} else if (mainTableName.equalsIgnoreCase("t_eb_diffanalyzescheme")) {
			return DMSpecialFeildAnalyse.getInstance().prepareSpecialMapFromJson(innerParam,allJsonObject);
		} else if (mainTableName.equalsIgnoreCase("t_eb_dimensionrelation")) {
			return DMSpecialFeildDimensionRelation.getInstance().prepareSpecialMapFromJson(innerParam,allJsonObject);
		} else if (mainTableName.equalsIgnoreCase("t_eb_customproperty")) {
			return DMSpecialFeildCustomProperty.getInstance().prepareSpecialMapFromJson(innerParam,allJsonObject);
		} else if (mainTableName.equalsIgnoreCase("t_eb_template")) {
			return DMSpecialFeildTemplate.getInstance().prepareSpecialMapFromJson(innerParam,allJsonObject);
		} else if (tableName.equalsIgnoreCase("t_eb_accountmetric") && mainTableName.equals("t_eb_structofaccount")) {
			return DMSpecialFieldAccountMetric.getInstance().prepareSpecialMapFromJson(innerParam, allJsonObject);
		}
		return null;
	}

	/**
	 * The value is replaced by the import file name when it is null, empty, or contains ".json" or
	 * "import". For example, "budget.json" is replaced and "Annual plan" is kept. Returns true
	 * whenever the field and table match, whether or not the value changed.
	 */
	private boolean setDescriptionField(DataModelImportParam importParam, DataModelCurrentLine currentLine) {
		if (currentLine.getFieldName().equalsIgnoreCase("fdescription") && descriptionTable.contains(currentLine.getTableName())) {
			if (currentLine.getValue() == null || StringUtils.isEmpty(currentLine.getValue().toString())
					|| currentLine.getValue().toString().contains(".json") || currentLine.getValue().toString().contains("import")) { // 没填写或文件名没变更
				currentLine.setValue(importParam.getFileName());
			}
			return true;
		}
		return false;
	}

	/**
	 * Main per-field entry point, and the return value reports whether a branch here claimed the
	 * field. The description rewrite always runs first and its result is ignored. The period,
	 * model and diff-analysis tables are routed before the empty-value guard. All other tables are
	 * routed only when the value is non-empty.
	 */
	@Override
	public boolean getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		DataModelCurrentLine currentLine = innerParam.getCurrentLine();
		String tableName = currentLine.getTableName();
		// 模型的描述里不保留原文件名，改用导入文件名

		setDescriptionField(innerParam.getImportParam(), currentLine);

		// Every field of a period row goes to DataModelRepairPeriod, even fields with an empty
		// value.
		if ("t_eb_structofbperiod".equalsIgnoreCase(tableName)) { // 期初期末余额，确保期初期的导回
			return DataModelRepairPeriod.getInstance().periodDateFields(currentLine);
		}

		// The model table always returns at this point, so its fields never reach the
		// table-specific branches below.
		if ("t_eb_model".equals(tableName)) { // 模型表 特殊
			// 模型表FDATASOURCE字段用数据源id替代
			return modelSpecFields(innerParam.getImportParam(), currentLine);
		}
		// 差异分析方案
		if ("t_eb_diffanalyzescheme".equalsIgnoreCase(tableName)) {
			// Handled before the empty-value guard, so fstatus and FCONFIGJSON reach their
			// handlers even when their value is empty.
			return analyzeSchemeSpecialFields(innerParam, globlaParams);
		}

		// Every handler below can call getValue().toString() because this guard has already
		// rejected null and empty values. Those values fall through to return false.
		if (null != currentLine.getValue() && !StringUtils.isEmpty(currentLine.getValue().toString())) {
			/** 需要替换号的 */
			if (DataModelConfig.membertable.contains(tableName)) { // 成员表
				return doMasterIdField(innerParam, globlaParams);
			} else if ("t_eb_memberpropertyvalue".equalsIgnoreCase(tableName)) { // 成员属性
				return memberPropertyFields(innerParam, globlaParams);
			} else if ("t_eb_bizruleset".equals(tableName)) { // 校验规则
				return bizruleSetFields(innerParam, globlaParams);
			} else if ("t_eb_template".equals(tableName)) { // 模板
				return templateFields(innerParam, globlaParams);
			} else if ("t_eb_bizruleformulaacc".equals(tableName)) {//校验公式
				return bizruleformulaaccFields(innerParam, globlaParams);
			} else if ("t_eb_currencyconvertschem".equals(tableName)) {//货币
				return currencyconvertschemFields(innerParam, globlaParams);
			} else if ("t_eb_analyzeschemecols".equals(tableName)) {
				return analyzeschemecolsFields(innerParam, globlaParams);
			} else if ("t_eb_taskreftemplate".equalsIgnoreCase(tableName)) { // 流程关联表
				return taskreftemplateFields(innerParam, globlaParams);
			} else if ("t_eb_tasksave".equalsIgnoreCase(tableName)) { // 保存表
				return tasksaveFields(innerParam, globlaParams);
			} else if ("t_eb_membersaveselect".equalsIgnoreCase(tableName)) { // 流程成员表
				return membersaveselectFields(innerParam, globlaParams);
			} else if ("t_eb_structofmetric".equalsIgnoreCase(tableName)) { // 指标表
				return structofMetricFields(innerParam, globlaParams);
			} else if ("t_eb_broadcastmapping".equalsIgnoreCase(tableName)) { // 广播表
				return broadcastMappingFields(innerParam, globlaParams);
			} else if ("t_eb_structofaccount".equalsIgnoreCase(tableName)) { // 科目表
				return structofAccountFields(innerParam, globlaParams);
			} else if ("t_eb_examine_temp".equalsIgnoreCase(tableName)) { // 校验简单规则
				return examineTempFields(innerParam, globlaParams);
			} else if ("t_eb_dimension".equalsIgnoreCase(tableName)) { // 维度表
				return dimensionFields(innerParam, globlaParams);
			} else if ("t_eb_viewmember".equalsIgnoreCase(tableName)) { // view
				return viewmemberFields(innerParam, globlaParams);
			} else if ("t_eb_dimmemberrelation".equalsIgnoreCase(tableName)) { // 成员关联关系
				return DMSpecialFeildDimensionRelation.getInstance().dimmemberrelationFields(innerParam,globlaParams);
			} else if ("t_eb_execschemeentity".equalsIgnoreCase(tableName)) { // 执行表
				return execAnalyzeSchemeDimensionsFields(innerParam, globlaParams);
			} else if ("t_eb_periodvariable".equalsIgnoreCase(tableName)) { // 期间变量表
				return variableFields(innerParam, globlaParams);
			}else if ("t_eb_analysiscanvas".equalsIgnoreCase(tableName)){
				return execAnalysisCanvasFields(innerParam, globlaParams);
			}else if ("t_eb_examine".equalsIgnoreCase(tableName)){
				return examineFields(innerParam, globlaParams);
			}else if ("t_eb_examine_memberscope".equalsIgnoreCase(tableName)){
				return examineCatScopeFields(innerParam, globlaParams);
			} else if (DataModelTransEnum.mainsubmodelbase.getTableName().equalsIgnoreCase(tableName)) {
				return mainSubModelBaseFields(innerParam.getImportParam(), currentLine);
			}
		}
		return false;
	}

	/**
	 * Only FBASEDATAFIELD is rewritten; it gets the data source ID chosen for this import.
	 */
	private boolean mainSubModelBaseFields(DataModelImportParam importParam, DataModelCurrentLine currentLine) {
		if ("FBASEDATAFIELD".equalsIgnoreCase(currentLine.getFieldName())) {
			currentLine.setValue(importParam.getDatasourceId());
			return true;
		}
		return false;
	}

	/**
	 * The helper writes the new FPARENTID into the line itself; this method only reports the field
	 * as handled.
	 */
	private boolean variableFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if("FPARENTID".equals(innerParam.getCurrentLine().getFieldName())){
			DMSpecialFeildVariable.getInstance().getSpeicalFieldString_Import(innerParam,globlaParams);
			return true;
		}
		return false;
	}

	private boolean templateFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("FDATA".equals(innerParam.getCurrentLine().getFieldName())) {
			DMSpecialFeildTemplate.getInstance().getSpeicalFieldString_Import(innerParam, globlaParams);
			return true;
		}
		return false;
	}

	/**
	 * Both the new and the old rule helper read FMEMBERID and FDIMENSTIONJSONFIX from the whole
	 * row JSON, whichever field is being processed. When the fix JSON starts with "[{", the new
	 * helper handles both fields. Otherwise, when FMEMBERID is blank or "0", the old helper
	 * handles only FDIMENSTIONJSONFIX. Any other combination returns false.
	 */
	private boolean bizruleformulaaccFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		String fmemberid = innerParam.getCurrentLine().getLineJsonObj().getString("FMEMBERID");
		String fdimenstionjsonfixString = innerParam.getCurrentLine().getLineJsonObj().getString("FDIMENSTIONJSONFIX");
		String fieldName = innerParam.getCurrentLine().getFieldName();
		if (org.apache.commons.lang3.StringUtils.isNotBlank(fdimenstionjsonfixString) && fdimenstionjsonfixString.startsWith("[{")) {
			if ("FDIMENSTIONJSONFIX".equals(fieldName)) {
				DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldString4_Import(innerParam, globlaParams);
				return true;
			}
			if ("FMEMBERID".equals(fieldName)) {
				DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldMemberId_Import(innerParam, globlaParams);
				return true;
			}
		} else if ((org.apache.commons.lang3.StringUtils.isBlank(fmemberid) || "0".equalsIgnoreCase(fmemberid)) && "FDIMENSTIONJSONFIX".equals(fieldName)) {
			DMSpecialFeildBizruleSetOld.getInstance().getSpeicalFieldString4_Import(innerParam, globlaParams);
			return true;
		}
		return false;
	}

	private boolean currencyconvertschemFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("FENTITYRANG_TAG".equals(innerParam.getCurrentLine().getFieldName())) {
			DMSpecialFeildCurrency.getInstance().getSpeicalFieldString_Import(innerParam, globlaParams);
			return true;
		}
		return false;
	}

	private boolean analyzeschemecolsFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("FCOLCONFIGJSON".equals(innerParam.getCurrentLine().getFieldName())) {
			DMSpecialFeildAnalyse.getInstance().getSpeicalFieldString_Import(innerParam, globlaParams);
			return true;
		}
		return false;
	}


	/**
	 * FTEMPLATEID is looked up as an old template ID and replaced with that template's new ID.
	 */
	private boolean taskreftemplateFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("FTEMPLATEID".equals(innerParam.getCurrentLine().getFieldName())) {
			innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(), "t_eb_template", globlaParams,innerParam));
			return true;
		}
		return false;
	}

	/**
	 * The row's FDIMENSIONID is read from the JSON and used as the key into dimenstionMap. The
	 * string found there is passed as the table in which the old member ID is looked up.
	 */
	private boolean membersaveselectFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("FMEMBERID".equals(innerParam.getCurrentLine().getFieldName())) {
			Long dimensionId = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(innerParam.getCurrentLine().getLineJsonObj(),"FDIMENSIONID",innerParam.getCurrentLine().getTableEntity().getColumns()));
			innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(), globlaParams.getDimenstionMap().get(dimensionId), globlaParams,innerParam));
			return true;
		}
		return false;
	}

	/**
	 * FORGID is treated as a member of t_eb_structofent and replaced with its new ID.
	 */
	private boolean tasksaveFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("FORGID".equals(innerParam.getCurrentLine().getFieldName())) {
			innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(), "t_eb_structofent", globlaParams,innerParam));
			return true;
		}
		return false;
	}

	/**
	 * FCOMPAREMETRIC is a reference to another metric row, so it is looked up in
	 * t_eb_structofmetric itself.
	 */
	private boolean structofMetricFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("FCOMPAREMETRIC".equals(innerParam.getCurrentLine().getFieldName())) {
			innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(), "t_eb_structofmetric", globlaParams,innerParam));
			return true;
		}
		return false;
	}

	/**
	 * FMEMBERID is resolved through the dimension table, the same way as in
	 * membersaveselectFields. Any other field of a view-member row is passed to
	 * DMDataCheckFile.checkJsonDataIsValid and then left to default handling by returning false.
	 */
	private boolean viewmemberFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("FMEMBERID".equals(innerParam.getCurrentLine().getFieldName())) {
			Long dimenstionIdFromJson = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(innerParam.getCurrentLine().getLineJsonObj(),"FDIMENSIONID",innerParam.getCurrentLine().getTableEntity().getColumns()));
			innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(), globlaParams.getDimenstionMap().get(dimenstionIdFromJson), globlaParams,innerParam));
			return true;
		}
		DMDataCheckFile.getInstance().checkJsonDataIsValid(innerParam, globlaParams);
		return false;
	}

	/**
	 * Runs only when importing into an existing model (isExist), and only for rows that are new
	 * (not isUpdate). It draws FDSEQ and FFIELDMAPPED from counters in getDimenstionDseqMap, which
	 * persist across rows, so each new dimension gets the next number.
	 */
	private boolean dimensionFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		// 追加场景才进行字段设置
		if (!(innerParam.getImportParam().isExist())) {
			return false;
		}
		DataModelCurrentLine currentLine = innerParam.getCurrentLine();
		if ("FDSEQ".equals(currentLine.getFieldName()) && !currentLine.isUpdate()) {
			// With a stored counter of 7, this row gets 8 and 8 is stored, so the next new
			// dimension gets 9. A missing or zero counter leaves the exported value unchanged but
			// still claims the field.
			Integer dseq = globlaParams.getDimenstionDseqMap().get("t_eb_dimension_seq");
			if ((dseq == null) || (dseq == 0)) {
				return true;
			}
			Integer _dseq = dseq + 1;
			globlaParams.getDimenstionDseqMap().put("t_eb_dimension_seq", _dseq);
			currentLine.setValue(_dseq);
			return true;
		}
		if ("FFIELDMAPPED".equals(currentLine.getFieldName()) && !currentLine.isUpdate()) {
			// The mapped column name follows the same counter pattern. A stored value of 12
			// becomes 13, and the line value is "dim" joined with 13.
			Integer fieldMapping = globlaParams.getDimenstionDseqMap().get("t_eb_dimension_fieldmapping");
			if ((fieldMapping == null) || (fieldMapping == 0)) {
				return true;
			}
			Integer _fieldMapping = fieldMapping + 1;
			globlaParams.getDimenstionDseqMap().put("t_eb_dimension_fieldmapping", _fieldMapping);
			currentLine.setValue(StringUtils.join("dim", (fieldMapping+1)));
			return true;
		}
		return false;
	}

	/**
	 * Only fmemberjson is rewritten, ignoring case; the other columns of the execution table fall
	 * through.
	 */
	private boolean execAnalyzeSchemeDimensionsFields(DataModelInnerParam innerParam, DataModelGlobalParam globalParams){
		if("fmemberjson".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())){
			DMSpecialFieldExecAnalyse.getInstance().getSpecialFieldString_Import(innerParam,globalParams);
			return true;
		}
		return false;
	}

	/**
	 * When checkSameModelId passes for the line, no field is rewritten, which matches getPkID
	 * keeping the FID. Otherwise fitem, fnumber and fname are each sent to their own rewrite on
	 * DMSpecialFieldExecAnalysisCanvas.
	 */
	private boolean execAnalysisCanvasFields(DataModelInnerParam innerParam, DataModelGlobalParam globalParams){
		if(DMSpecialFieldExecAnalysisCanvas.getInstance().checkSameModelId(innerParam)){
			return false;
		}
		if("fitem".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())){
			DMSpecialFieldExecAnalysisCanvas.getInstance().getSpecialFieldString_Import(innerParam,globalParams);
			return true;
		}else if ("fnumber".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())){
			DMSpecialFieldExecAnalysisCanvas.getInstance().getNumberFieldString_Import(innerParam);
			return true;
		}else if ("fname".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())){
			DMSpecialFieldExecAnalysisCanvas.getInstance().getNameFieldString_Import(innerParam);
			return true;
		}
		return false;
	}

	/**
	 * fstatus is delegated. FCONFIGJSON is parsed into a key-to-string map, and each key ending in
	 * "viewId" (case-sensitive) is swapped for its t_eb_dimensionview ID. For example,
	 * {"rowViewId":"101"} becomes {"rowViewId":"<new ID of 101>"}. The field is claimed even when
	 * the JSON is empty.
	 */
	private boolean analyzeSchemeSpecialFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("fstatus".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())) {
			DMSpecialFeildAnalyse.getInstance().getSpecialFieldStatus_Import(innerParam);
			return true;
		} else if ("FCONFIGJSON".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())) {
			String schemeConfigJson = (String) innerParam.getCurrentLine().getValue();
			if (StringUtils.isNotEmpty(schemeConfigJson)) {
				Map<String, String> configJson = SerializationUtils.fromJsonString(schemeConfigJson, Map.class);
				for (Map.Entry<String, String> entry : configJson.entrySet()) {
					if(entry.getKey().endsWith("viewId")){ // 视图编码
						Long targetValue = DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue(), "t_eb_dimensionview", globlaParams,innerParam);
						// The old ID is kept when no valid new one is found. put only overwrites a
						// key that already exists, so the map's key set stays the same during the
						// loop.
						if (IDUtils.isNotNull(targetValue)){
							configJson.put(entry.getKey(), targetValue+"");
						}
					}
				}
				innerParam.getCurrentLine().setValue(SerializationUtils.toJsonString(configJson));
			}
			return true;
		}
		return false;
	}

	/**
	 * These identity and structure columns of an existing model keep their current values. The
	 * names are compared case-sensitively, so only exact upper-case names are protected.
	 */
	private boolean isUpdateFieldsModel(String fieldName) {
		if ("FNUMBER".equals(fieldName)
				|| "FDATASOURCE".equals(fieldName)
				|| "FSHOWNUMBER".equals(fieldName)
				|| "FMASTERID".equals(fieldName)
				|| "FVERSION".equals(fieldName)
				|| "FNAME".equals(fieldName)
				|| "FPRESETYEAR".equals(fieldName)
				|| "FSTARTFY".equals(fieldName)
				|| "FPARENTNUMBER".equals(fieldName)
				|| "FLEVEL".equals(fieldName)
				|| "FCURRENTMODE".equals(fieldName)
		) {
			return false;
		}
		return true;
	}

	/**
	 * FDSEQ and FFIELDMAPPED are not updated on existing dimensions; dimensionFields gives new
	 * values only to rows that are not updates.
	 */
	private boolean isUpdateFieldsDimension(String fieldName) {
		if ("FVERSION".equals(fieldName)
				|| "FDSEQ".equals(fieldName)
				|| "FSHORTNUMBER".equals(fieldName)
				|| "FFIELDMAPPED".equals(fieldName)
		) {
			return false;
		}
		return true;
	}

	/**
	 * FPARTINDEX of an existing account row is never overwritten.
	 */
	private boolean isUpdateFieldsStructofAccount(String fieldName) {
		if ("FPARTINDEX".equals(fieldName)) {
			return false;
		}
		return true;
	}

	/**
	 * The relation date and status of an existing business model are never overwritten.
	 */
	private boolean isUpdateFieldsBusinessModel(String fieldName) {
		if ("FRELATIONDATE".equals(fieldName)
				|| "FRELATIONSTATUS".equals(fieldName)
		) {
			return false;
		}
		return true;
	}

	/**
	 * 模型表有些字段值要特殊处理
	 *
	 * @param currentLine
	 */
	private boolean modelSpecFields(DataModelImportParam importParam, DataModelCurrentLine currentLine) {
		// Only FDATASOURCE is replaced; every other model field returns false and takes default
		// handling.
		if ("FDATASOURCE".equalsIgnoreCase(currentLine.getFieldName())) {
			currentLine.setValue(importParam.getDatasourceId());
			return true;
		}
		return false;
	}

	/**
	 * Maps FPROPERTYVALUEID through the old-to-new ID map kept in getNeedUpdateNumberMap for
	 * t_eb_custompropertyvalue. The old ID is read from the row JSON rather than from the line
	 * value. When the map or the raw value is missing, the line is left as it is but still
	 * claimed.
	 */
	private boolean memberPropertyFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		DataModelCurrentLine currentLine = innerParam.getCurrentLine();
		if ("FPROPERTYVALUEID".equalsIgnoreCase(currentLine.getFieldName())) {
			Map<Long, Long> ids = globlaParams.getNeedUpdateNumberMap().get("t_eb_custompropertyvalue");
			if (ids == null) {
				return true;
			}
			Object value = currentLine.getLineJsonObj().get(currentLine.getFieldName());
			if (value == null) {
				return true;
			}
			Long valueNew;
			valueNew = ids.get(IDUtils.toLong(value));
			if (valueNew == null) {
				// When the old ID is not in the map, the value is set to the first new ID in the
				// map's iteration order. A warning naming the dimension and member is added to the
				// result tips, and the result is flagged with setHasErrorData.
				Long memberId = IDUtils.toLong(currentLine.getLineJsonObj().getString("FID"));
				String memberNumber = globlaParams.getJsonDimNumberMap().get(innerParam.getCurrentLine().getMainTableName()).get(memberId);
				// Member numbers are keyed by FID under the main table's entry, and the
				// dimension's own number is kept at key 0L.
				String dimenNumber = globlaParams.getJsonDimNumberMap().get(currentLine.getMainTableName()).get(0L);
				currentLine.setValue(valueNew == null ? ids.get(ids.keySet().iterator().next()) : valueNew.toString());
				innerParam.getResult().getTipInfos().add(
						ResManager.loadResFormat("json文件中的表t_eb_memberpropertyvalue（维度【%1】成员【%2】）的FPROPERTYVALUEID字段的值%3,不在表"
								+ "t_eb_custompropertyvalue(自定义属性值)的FID中。【修复建议】：重新设置当前维度的自定义属性或者删除自定义属性。", "DMSpecialFeildImport_1",
								"epm-eb-formplugin", dimenNumber, memberNumber, value.toString()));
				innerParam.getResult().setHasErrorData(true);
			} else {
				currentLine.setValue(valueNew.toString());
			}
			return true;
		}
		return false;
	}

	/**
	 * The row's FBIZMODELS decides which helper applies. When it is blank,
	 * DMSpecialFeildBizruleSetOld rewrites the scope, period offset and successor fields.
	 * Otherwise DMSpecialFeildBizruleSet rewrites them and also FBIZMODELS. FLEFTMEMBERID always
	 * goes to DMSpecialFeildBizruleSet.
	 */
	private boolean bizruleSetFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		String fbizmodels = innerParam.getCurrentLine().getLineJsonObj().getString("FBIZMODELS");
		String fieldName = innerParam.getCurrentLine().getFieldName();
		if (org.apache.commons.lang3.StringUtils.isBlank(fbizmodels)) {
			if ("FUSESCOPE".equals(fieldName)) {
				DMSpecialFeildBizruleSetOld.getInstance().getSpeicalFieldString_Import(innerParam, globlaParams);
				return true;
			} else if ("FPERIODOFFSET".equals(fieldName)) {
				DMSpecialFeildBizruleSetOld.getInstance().getSpeicalFieldString2_Import(innerParam, globlaParams);
				return true;
			} else if ("FSUCCESSORS".equals(fieldName) || "FOFFSETSUCCESSORS".equals(fieldName)) {
				DMSpecialFeildBizruleSetOld.getInstance().getSpeicalFieldString3_Import(innerParam, globlaParams);
				return true;
			}else if("FLEFTMEMBERID".equals(fieldName)) {
				DMSpecialFeildBizruleSet.getInstance().getSpeicalLeftmemberid_Import(innerParam, globlaParams);
				return true;
			}
		} else {
			if ("FUSESCOPE".equals(fieldName)) {
				DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldString_Import(innerParam, globlaParams);
				return true;
			} else if ("FPERIODOFFSET".equals(fieldName)) {
				DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldString2_Import(innerParam, globlaParams);
				return true;
			} else if ("FSUCCESSORS".equals(fieldName) || "FOFFSETSUCCESSORS".equals(fieldName)) {
				DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldString3_Import(innerParam, globlaParams);
				return true;
			}else if("FBIZMODELS".equals(fieldName)) {
				DMSpecialFeildBizruleSet.getInstance().getSpeicalBizmodels_Import(innerParam, globlaParams);
				return true;
			}else if("FLEFTMEMBERID".equals(fieldName)) {
				DMSpecialFeildBizruleSet.getInstance().getSpeicalLeftmemberid_Import(innerParam, globlaParams);
				return true;
			}
		}
		return false;
	}

	/**
	 * The dimension of a mapping row is found by looking up the row's FID in the first map of
	 * getSpecialMapFromJson. That dimension picks the table used to resolve the source and target
	 * members.
	 */
	private boolean broadcastMappingFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("FSOURCEMEMBER".equals(innerParam.getCurrentLine().getFieldName())
				|| "FTARGETMEMBER".equals(innerParam.getCurrentLine().getFieldName())) {
			String broadcastId = DataModelCommon.getInstance().getFieldValueFromJson(innerParam.getCurrentLine().getLineJsonObj(), "FID", innerParam.getCurrentLine().getTableEntity().getColumns());
			String dimenstionIdFromJson = "";
			// With no special map, or no entry for this FID, the dimension ID stays an empty
			// string, and that string is still converted and used as the dimenstionMap key.
			if (globlaParams.getSpecialMapFromJson() == null || globlaParams.getSpecialMapFromJson().get(0).get(broadcastId) == null) {
				dimenstionIdFromJson = "";
			}else{
				dimenstionIdFromJson = globlaParams.getSpecialMapFromJson().get(0).get(broadcastId).toString();
			}
			innerParam.getCurrentLine().setValue(
					DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(), globlaParams.getDimenstionMap().get(IDUtils.toLong(dimenstionIdFromJson)), globlaParams,innerParam));
			return true;
		}
		return false;
	}

	/**
	 * FCTMEMBERID is resolved as a member of t_eb_structofchangetype.
	 */
	private boolean structofAccountFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("FCTMEMBERID".equals(innerParam.getCurrentLine().getFieldName())) {
			innerParam.getCurrentLine()
					.setValue(DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(), "t_eb_structofchangetype",
							globlaParams,innerParam));
			return true;
		}

		return false;
	}

	/**
	 * FBASEDATAID of a simple check rule is resolved as a template ID.
	 */
	private boolean examineTempFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("FBASEDATAID".equals(innerParam.getCurrentLine().getFieldName())) {
			innerParam.getCurrentLine().setValue(DataModelImportGetNewValue.getInstance().getTargetValue(innerParam.getCurrentLine().getValue().toString(), "t_eb_template", globlaParams,innerParam));
			return true;
		}
		return false;
	}

	/**
	 * Each of the three branches rewrites its own field. Only FFORMULA returns true, and only when
	 * the formula contains "#". The FRANGEDIMINFO and FFORMULAEXTEND branches write their new
	 * value but still return false.
	 */
	private boolean examineFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("FFORMULA".equals(innerParam.getCurrentLine().getFieldName())) {
			StringBuilder newSb = new StringBuilder();
			String value = innerParam.getCurrentLine().getValue().toString();
			if(value.contains("#")){ // 公式中引用了模板

				// Text outside double quotes is copied as it is. Each quoted token is collected
				// into sb, and a token containing "#" has the ID after "|" remapped as a template.
				// For example, the quoted token abc|100#X becomes abc|<new ID of 100>#X. Quoted
				// tokens without "#" are copied unchanged.
				char[] chars = value.toCharArray();
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < value.length(); i++) {
					if (chars[i] == '"') {
						i += 1;
						for (; i < value.length();) {
							if(chars[i] == '"'){
								break;
							}else{
								sb.append(chars[i]);
							}
							i += 1;
						}
						newSb.append('"');

						if (sb.toString().contains("#")){ // 重新计算模板id
							String[] split = sb.toString().split("#");
							String[] temSplit = split[0].split("\\|");
							Long newTemplateId = DataModelImportGetNewValue.getInstance().getTargetValue(temSplit[1], "t_eb_template", globlaParams,innerParam);
							newSb.append(temSplit[0]).append("|").append(newTemplateId).append("#").append(split[1]);
						}else{
							newSb.append(sb);
						}
						newSb.append('"');
						// sb is cleared so that the next quoted token starts empty.
						sb.setLength(0);
					}else{
						newSb.append(chars[i]);
					}
				}

				innerParam.getCurrentLine().setValue(newSb.toString());
				return true;
			}
		}else if ("FRANGEDIMINFO".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())){
			String value = innerParam.getCurrentLine().getValue().toString();
			//处理成员条件
			Map<String , List<MemberCondition>> rangeMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.parseObject(value,new TypeReference<Map<String,List<MemberCondition>>>() {});
			// For each condition, the view ID is mapped through t_eb_dimensionview. A non-variable
			// member ID is looked up in the table that getDimenstionNumberMap gives for this map
			// key. A variable member ID is looked up in t_eb_periodvariable.
			rangeMap.forEach((dim,mems)->{
				for (MemberCondition mem : mems) {
					if (StringUtils.isNotBlank(mem.getViewId())){
						mem.setViewId(DataModelImportGetNewValue.getInstance().getTargetValue(mem.getViewId(), "t_eb_dimensionview", globlaParams,innerParam)+"");
					}
					if (StringUtils.isNotBlank(mem.getId())){
						if (!mem.isVariable()){
							mem.setId(DataModelImportGetNewValue.getInstance().getTargetValue(mem.getId(), globlaParams.getDimenstionNumberMap().get(dim), globlaParams,innerParam)+"");
						}else {
							mem.setId(DataModelImportGetNewValue.getInstance().getTargetValue(mem.getId(), "t_eb_periodvariable", globlaParams,innerParam)+"");
						}
					}
				}
			});
			innerParam.getCurrentLine().setValue(JSON.toJSONString(rangeMap));
		}else if ("FFORMULAEXTEND".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())){
			String value = innerParam.getCurrentLine().getValue().toString();
			// The list is written back only when it parses to at least one entry; each non-null
			// link template ID is replaced with its new template ID.
			if (StringUtils.isNotBlank(value)){
				List<ExamineFormulaExtend> examineFormulaExtends = (List<ExamineFormulaExtend>)JsonUtils.readValue(value,new com.fasterxml.jackson.core.type.TypeReference<List<ExamineFormulaExtend>>(){});
				if (CollectionUtils.isNotEmpty(examineFormulaExtends)) {
					examineFormulaExtends.forEach(x -> {
						if (x.getLinkTemplateId() != null) {
							Long newTemplateId1 = DataModelImportGetNewValue.getInstance().getTargetValue(x.getLinkTemplateId(), "t_eb_template", globlaParams, innerParam);
							x.setLinkTemplateId(newTemplateId1+"");
						}
					});
					innerParam.getCurrentLine().setValue(JsonUtils.getJsonString(examineFormulaExtends));
				}
			}
		}
		return false;
	}

	/**
	 * Only the view IDs inside fmemberscope are remapped; member IDs stay unchanged. The method
	 * returns false even after rewriting the value.
	 */
	private boolean examineCatScopeFields(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("fmemberscope".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())) {
			String value = innerParam.getCurrentLine().getValue().toString();
			if (StringUtils.isNotBlank(value)){
				List<MemberCondition> list = JSON.parseArray(value, MemberCondition.class);
				for (MemberCondition mem : list) {
					if (StringUtils.isNotBlank(mem.getViewId())){
						mem.setViewId(DataModelImportGetNewValue.getInstance().getTargetValue(mem.getViewId(), "t_eb_dimensionview", globlaParams,innerParam)+"");
					}
				}
				innerParam.getCurrentLine().setValue(JSON.toJSONString(list));
			}
		}
		return false;
	}

	/**
	 * Applies when FMASTERID is positive. The old FMASTERID is not looked up; the new value is the
	 * new ID that this same table gives to the row's own FID. For example, FID 100 with FMASTERID
	 * 100 yields the new ID of 100. A zero or negative value is left unchanged.
	 */
	private boolean doMasterIdField(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		if ("FMASTERID".equalsIgnoreCase(innerParam.getCurrentLine().getFieldName())
				&& innerParam.getCurrentLine().getValue() != null
				&& Long.valueOf(innerParam.getCurrentLine().getValue().toString()).compareTo(0L) > 0) {
			innerParam.getCurrentLine()
					.setValue(DataModelImportGetNewValue
							.getInstance().getTargetValue(innerParam.getCurrentLine().getLineJsonObj().getString("FID"), innerParam.getCurrentLine().getTableName(), globlaParams,innerParam));
			return true;
		}
		return false;
	}

	/**
	 * Rewriting of the SQL statements and value batches before save is done entirely by
	 * DMSpecialFeildImportBeforeSave.
	 */
	@Override
	public void beforeSave(String table, Map<String, String> sqlStrs, Map<String, List<Object[]>> sqlValues) {
		DMSpecialFeildImportBeforeSave.getInstance().beforeSave(table, sqlStrs, sqlValues);
	}

	/**
	 * Work after save on the table's full JSON data is done entirely by
	 * DMSpecialFeildImportAfterSave.
	 */
	@Override
	public void afterSave(String table, JSONArray jsonCurTableAllDatas, DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		DMSpecialFeildImportAfterSave.getInstance().afterSave(table, jsonCurTableAllDatas, innerParam, globlaParams);
	}

	/**
	 * Rows of t_eb_model_l (case ignored) are never updated; every other table is.
	 */
	@Override
	public boolean isUpdateTable(String tableName) {
	    if(tableName.equalsIgnoreCase("t_eb_model_l")){
	        return false;
        }
		return true;
	}

	/**
	 * The ID column name comes from DataModelTransEnum.getFIDName, because it differs by table.
	 * Rows that isRubishData flags for their main table are logged and skipped first. Canvas and
	 * canvas-card rows are skipped when their own number or existence check says so. All other
	 * rows are kept.
	 */
	@Override
	public boolean isSkipLine(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
		DataModelCurrentLine lineData = innerParam.getCurrentLine();
		String fidField = DataModelTransEnum.getFIDName(lineData.getTableName());
		Long fid = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(lineData.getLineJsonObj(), fidField,lineData.getTableEntity().getColumns()));
		if(DataModelImportUtil.isRubishData(lineData.getMainTableName(), fid, globlaParams)){ //业务上的垃圾数据
			DMDataCheckFile.getInstance().logValiadData(innerParam, globlaParams);
			return true;
		}
		if(lineData.getTableName().equalsIgnoreCase("t_eb_analysiscanvas")){
			return DMSpecialFieldExecAnalysisCanvas.getInstance().checkAnalysisCanvasNumber(innerParam);
		}
		if (lineData.getTableName().equalsIgnoreCase("t_eb_analysiscanvas_box")){
			return DMSpecialFieldExecAnalysisCanvas.getInstance().checkAnalysisCanvasBoxExisted(innerParam);
		}
		return false;
	}

	/**
	 * Resolves an old ID to its new ID for a reference field. Period-variable references, some
	 * examine-category fields and canvas IDs are special-cased. Everything else goes to
	 * DMDataCheckFile.logValiadData along with the target table and the current table and field.
	 */
	@Override
	public Long getNewID(DataModelInnerParam innerParam, String value, String tableName, DataModelGlobalParam globlaParams) {
		// 引用期间变量的字段取期间变量表的新ID
		if (!StringUtils.isEmpty(innerParam.getCurrentLine().getFieldPart())
				&& ((innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_bizruleset") && innerParam.getCurrentLine().getFieldName().equalsIgnoreCase("FPERIODOFFSET"))
				|| innerParam.getCurrentLine().getFieldPart().startsWith("@") && innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_template"))
				&& !tableName.equalsIgnoreCase("t_eb_periodvariable")) {
			return DataModelImportGetNewValue.getInstance().getTargetValue(value, "t_eb_periodvariable", globlaParams,innerParam);
		}

		if(innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_examinecategory")){
			String flevel = DataModelCommon.getInstance().getFieldValueFromJson(innerParam.getCurrentLine().getLineJsonObj(), "FLEVEL",innerParam.getCurrentLine().getTableEntity().getColumns());
			// Level-3 categories keep the value as it is. FPARENTID is resolved through the
			// business-model number map. The PK map is used only when the number map is absent; if
			// the number map exists but has no entry, the method falls through to the general
			// lookup.
			if(flevel.equalsIgnoreCase("3")){
				return IDUtils.toLong(value);
			}
			if (innerParam.getCurrentLine().getFieldName().equalsIgnoreCase("FPARENTID")){
				Map<Long, Long> bizModelIdMap = globlaParams.getNeedUpdateNumberMap().get(DataModelTransEnum.bizmodel.getTableName());
				Map<Long, Long> bizModelIdMapPk = globlaParams.getNeedUpdatePKIDMap().get(DataModelTransEnum.bizmodel.getTableName());
				if (bizModelIdMap != null) {
					Long newParentId = bizModelIdMap.get(IDUtils.toLong(value));
					if(IDUtils.isNotEmptyLong(newParentId)){
						return newParentId;
					}
				}else if (bizModelIdMapPk != null){
					Long newParentId = bizModelIdMapPk.get(IDUtils.toLong(value));
					if(IDUtils.isNotEmptyLong(newParentId)){
						return newParentId;
					}
				}
			}
		}
		// Canvas references are returned unchanged and are not remapped.
		if(innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_analysiscanvas")){
			return IDUtils.toLong(value);
		}

		return DMDataCheckFile.getInstance()
				.logValiadData(IDUtils.toLong(value), tableName, innerParam.getCurrentLine().getTableName(), innerParam.getCurrentLine().getFieldName(), innerParam, globlaParams, false);
	}


}
