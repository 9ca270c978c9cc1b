/*
 * Holds fixed sets of column and table names used when moving a data model, plus a lazily created
 * singleton with two lookup maps: sub-table to linking column, and table to special field names.
 * It also fills id-to-number maps inside a DataModelGlobalParam. initMapFromDB reads views and
 * business models of one model from the database into the numberDBMap side. initMapFromJSON reads
 * dimensions, views and business models from imported JSON into the numberJsonMap side.
 * getUniqueFieldKeyNumber reads those maps to turn an id column value into an uppercase number, so
 * the matching init call must run first on the same params object.
 */
package kd.epm.eb.formplugin.dataModelTrans.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.TableEntity;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;

public class DataModelConfig {
	
	/**
	 * 创建/修改时间类的日期字段
	 */
	public static final Set<String> changeDateFields = Sets.newHashSet(
			"FMODIFYTIME", "FCREATETIME", "FMODIFYDATE", 
			"FCREATEDATE", "FENDMODIFYTIME", "FSCOPEMODIFYTIME" );


	/**
	 *  默认日期字段
	 */
	public static final Set<String> defaultDateFields = Sets.newHashSet(
			"FSTARTDATE", "FBEGINDATE", "FENDDATE",
			"FEFFECTIVEDATE", 
			"FEFFDATE",
			"FEXPDATE",
			"FDISABLEDATE",
			"FSTARTTIME","FENDTIME",
			"FINVESTDATE",
			"FCHANGEDATE",
			"FBEGINTIME",
			"FDEADLINE",
			"FBUDGETDATE",
			"FDATEOFSTART","FDATEOFEND",
			"FAUDITDATE" ,
			"FCREATEDATEFIELD",
			"FMODIFYDATEFIELD",
			"FRELATIONDATE",
			"FLASTSYNCDATE",
			"FSYNCDATE",
			"FSYNCMODIFYDATE"
			);
	
	/**
	 * 默认用户字段
	 */
	public static final Set<String> defaultUserFields = Sets.newHashSet(
			"FCREATORID",
			"FMODIFIERID",
			"FCREATERID",
			"FMODIFIERFIELD",
			"FCREATER",
			"FMODIFIER",
			"FASSIGNERID",
			"FEXECUTORID",
			"FENDMODIFIER",
			"FSCOPEMODIFIER",
			"FADMIN"
			);
	
	/**
	 * 创建人信息，不改
	 */
	public static final Set<String> noUpdateUserFields = Sets.newHashSet(
			"FCREATORID",
			"FCREATERID",
			"FCREATER"
			);
	
	
	/**
	 * Dimension-member structure tables, one per member dimension kind, kept as lowercase table
	 * names.
	 */
	public static final Set<String> membertable = Sets.newHashSet(
			//成员维度
			"t_eb_structofent",
			"t_eb_structofaccount",
			"t_eb_structoffy",
			"t_eb_structofperiod",
			"t_eb_structofbperiod",
			"t_eb_structofversion",
			"t_eb_structofcurrency",
			"t_eb_structofaudittrial",
			"t_eb_structofchangetype",
			"t_eb_structoficentity",
			"t_eb_structofdatetype",
			"t_eb_structofmetric",
			"t_eb_structofdefined"
			);
	
	//子表及其关联字段
	private Map<String,String> subTableRelateTables = new HashMap<>(16);
	//表单里特殊id
	private Map<String, Set<String>> speicalFormId =  new HashMap<>(16);
	
	
	/**
	 * Holder idiom: the JVM initializes InnerClass only on the first getInstance call, and class
	 * initialization runs once, so exactly one DataModelConfig is built even under concurrent
	 * callers.
	 */
	private  static class InnerClass {
		private static DataModelConfig instance = new DataModelConfig();
	} 
	
	
	public static DataModelConfig getInstance() {
		return InnerClass.instance;
	}

	/**
	 * 初始化参数
	 */
	private DataModelConfig() {
		// Runs once for the singleton, so both maps are filled before any getter can be reached.
		initGlobalVar();
	}
	
	/**
	 * 获取表单特殊ID
	 * @return 表名 -> 特殊字段集合
	 */
	public Map<String, Set<String>> getSpeicalFormId() {
		// Returns the live map, not a copy; anything a caller puts here is seen by every later
		// user of the singleton.
		return speicalFormId;
	}
	/**
	 * 获取子表关联关系
	 * @return 例如 t_eb_custompropertyvalue -> FID
	 */
	public Map<String, String> getSubTableRelateTables() {
		// Returns the live map, not a copy, shared through the singleton like getSpeicalFormId.
		return subTableRelateTables;
	}

	/**
	 * 初始化全局变量等
	 * <p>0、设置子表关联字段
	 * <p>1、设置表单特殊字段
	 */
	private void initGlobalVar() {

		// Keys are sub-table names and values are the column in that sub-table used to tie its
		// rows to the related table.
		subTableRelateTables.put("t_eb_entitynamerecord", "FENTITYID");
		// 属性设置
		subTableRelateTables.put("t_eb_dimpropertysetting", "FID");

		// 维度属性
		subTableRelateTables.put("t_eb_dimpropertyentry", "FENTRYID");
		subTableRelateTables.put("t_eb_analyzeschemecols", "FENTRYID");
		// 自定义属性
		subTableRelateTables.put("t_eb_custompropertyvalue", "FID");
		
		subTableRelateTables.put("t_eb_dimensionrelation_e", "FENTRYID");
		
		// 成员维度：期间
		speicalFormId.put("t_eb_structofbperiod", Sets.newHashSet("FSTARTDATE","FENDDATE","FSYNCDATE"));
		// The budget-period table also lists FSYNCDATE, while this period table lists only the
		// start and end dates.
		speicalFormId.put("t_eb_structofperiod", Sets.newHashSet("FSTARTDATE","FENDDATE"));
		
	}
	
	/**
	 * 获取字段在系统表主表中的唯一编码
	 * @param globlaParams 全局变量
	 * @param fieldValue 字段值
	 * @param field 字段名
	 * @param fromDB 是否原系统
	 * @return 字符串，转换为大写
	 */
	public String getUniqueFieldKeyNumber(DataModelGlobalParam globlaParams, Object fieldValue, String field, boolean fromDB) {
		
		// Each map is looked up here but dereferenced only in the matching case below, so only the
		// table for the requested field has to be initialized; a missing map for that table would
		// be null.
		Map<Long, String> viewJsonMap = globlaParams.getNumberJsonMap().get("t_eb_dimensionview");
		Map<Long, String> viewDBMap = globlaParams.getNumberDBMap().get("t_eb_dimensionview");
		
		Map<Long, String> dimenstionJsonMap = globlaParams.getNumberJsonMap().get("t_eb_dimension");
		Map<Long, String> dimenstionDBMap =  globlaParams.getNumberDBMap().get("t_eb_dimension");
		
		Map<Long, String> bizModelJsonMap = globlaParams.getNumberJsonMap().get("t_eb_businessmodel");
		Map<Long, String> bizModelDBMap =  globlaParams.getNumberDBMap().get("t_eb_businessmodel");

		
		String number ="";
		// Example: field "FVIEWID", value 123, fromDB false looks up viewJsonMap at 123; a stored
		// "v01" comes back as "V01". Value 0 yields "0" from the default entry added by both init
		// methods. An unlisted field keeps "".
		switch (field){
		case "FVIEWID":
			number = fromDB ? 
					viewDBMap.get(IDUtils.toLong(fieldValue)) : 
						viewJsonMap.get(IDUtils.toLong(fieldValue));
			break;
		case "FDIMENSIONID":
			number = fromDB ?
					dimenstionDBMap.get(IDUtils.toLong(fieldValue)) :
						dimenstionJsonMap.get(IDUtils.toLong(fieldValue));
			break;
		// Both business-model reference columns resolve against the same business model maps.
		case "FBIZCTRLRANGEID":
		case "FBUSINESSMODEL":
			number = fromDB ? 
					bizModelDBMap.get(IDUtils.toLong(fieldValue)) :
						bizModelJsonMap.get(IDUtils.toLong(fieldValue));
			break;
		case "FNUMBER":
			// FNUMBER already holds the code, so it is only uppercased below, not looked up.
			number = fieldValue.toString();
			break;
		default:
			break;

		}
		// An unknown id gives null from the map and is turned into "", so callers always get a
		// non-null, uppercase string. Uppercasing follows the default locale.
		number = (number == null) ? "" : number.toUpperCase(Locale.getDefault());
		return number;
	}

	/**
	 * Fills only the view and business model DB maps; no dimension DB map is built here.
	 * computeIfAbsent reuses an existing map, so repeated calls add to and overwrite entries
	 * rather than starting fresh.
	 */
	public void initMapFromDB(DataModelGlobalParam globalParams, Long modelID) {

		//视图 
		initMapFromDB(globalParams,modelID, "eb_dimensionview",
				globalParams.getNumberDBMap().computeIfAbsent("t_eb_dimensionview" , k-> new HashMap<>(16)));

		//业务模型
		initMapFromDB(globalParams,modelID, "eb_businessmodel",
				globalParams.getNumberDBMap().computeIfAbsent("t_eb_businessmodel" , k-> new HashMap<>(16)));
		
	}

	/**
	 * 初始化数据库里的 id 和 number 关联关系：视图、业务模型
	 * @param globalParams 全局变量
	 * @param modelID 选择的模型id
	 * @param formId 表单号
	 * @param dbMap 数据库中的 id -> number 集合
	 */
	private void initMapFromDB(DataModelGlobalParam globalParams, Long modelID, String formId,
			Map<Long, String> dbMap) {

		// Only rows whose model field equals modelID are read, and only their id and number.
		QFilter qFilter = new QFilter("model", "=", modelID);
		DynamicObjectCollection list = QueryServiceHelper.query(formId, "id,number",  qFilter.toArray());
		list.forEach(view -> {
			// The stored number is whatever getUpperOrLowerFieldValue returns for this form, and a
			// later row with the same id would overwrite an earlier one. After the loop, id 0 is
			// mapped to "0" so a zero reference still translates.
			dbMap.put(view.getLong("id"), 
					DataModelUtil.getUpperOrLowerFieldValue(formId, view.getString("number")));
		});
		
		// 默认ID 0 对应编码 "0"
		dbMap.put(0L, "0");
		
	}
	/**
	 * 初始化全局变量中维度、视图、业务模型的 id 和 number 的关联关系
	 * @param globalParams 全局变量
	 * @param allJsonObject 所有 json 数据
	 */
	public void initMapFromJSON(DataModelGlobalParam globalParams, JSONObject allJsonObject) {
		
		// 维度
		initMapFromJSON(globalParams, allJsonObject,"epm_dimension", "t_eb_dimension");
		
		// 视图
		initMapFromJSON(globalParams,allJsonObject, "eb_dimensionview", "t_eb_dimensionview");
		
		// 业务模型
		initMapFromJSON(globalParams,allJsonObject, "eb_businessmodel", "t_eb_businessmodel");
	}

	/**
	 * 初始化 id 和 number 的全局变量
	 * @param globalParams 全局变量
	 * @param allJsonObject 所有 json 数据
	 * @param formId 表单号
	 * @param tableName 表名
	 */
	private void initMapFromJSON(DataModelGlobalParam globalParams, JSONObject allJsonObject,
			String formId, String tableName) {
		
		// 获取当前表格所有行的数据
		JSONArray jsonCurTableAllDatas = DataModelReadJsonFile.getInstance()
				.getTableDatasFromJson(allJsonObject, formId, tableName);
		// When the JSON has no rows for this form and table, no map is created and no 0 entry is
		// added, so lookups for this table later find no map.
		if(jsonCurTableAllDatas == null) {
			return ;
		}
		TableEntity tableEntity = DataModelCommon.getInstance().getTableEntity(tableName,
				jsonCurTableAllDatas);
		
		// Reuses an existing map for the table, so calling initMapFromJSON twice merges into the
		// same map.
		Map<Long,String> globalParamsMap = globalParams.getNumberJsonMap().
				computeIfAbsent(tableName,k -> new HashMap<>(16));
		
		for (Object js : jsonCurTableAllDatas) {
			JSONObject curLineData = (JSONObject) js;
			// Null or empty rows carry no FID or FNUMBER and are skipped.
			if(null == curLineData || curLineData.size()<=0){
				continue;
			}
			// 跳过带 fathertable 标记的行
			if( curLineData.containsKey("fathertable") ) {
				continue;
			}
			// 获取表的所有字段
			Set<String> columnNames = tableEntity.getColumns();
			// 获取当前行字段ID的值
			Long fid = IDUtils.toLong(DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FID", columnNames));
			// 获取当前行字段number的值
			String fnumber = DataModelCommon.getInstance().getFieldValueFromJson(curLineData, "FNUMBER", columnNames);
			// A repeated FID overwrites the earlier number, so the last row in the array wins.
			globalParamsMap.put(fid, fnumber);
		}
		// 默认ID 0 对应编码 "0"
		globalParamsMap.put(Long.valueOf(0), "0");
	}
}
