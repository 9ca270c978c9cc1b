/*
 * Loads, saves and deletes report query solutions for a model on behalf of the Excel report query
 * API. getSolutionList reads either the current user's own solutions or shared ones and maps each
 * row to an AdHocSolution with its catalog entry from getReportType. Only when a single solution
 * id is requested does it parse the stored data into dimension members through
 * getRowColPageMembers. saveSolution creates or updates a solution owned by the current user
 * through setSolutionObj, and deleteSolution removes only those requested ids that the current
 * user created; both record an operation log through writeLog.
 */
package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolution;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelApiOutput;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelReportTypeEntity;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.cache.TemplateCache;

public class ExcelReportQuerySchema {
	
	/**
	 * FORM_EB_REPORTNOTE is the only form written to. The share form is read only when the share
	 * flag is set, and the catalog form supplies report types.
	 */
	private static String FORM_EB_REPORTNOTE = "eb_reportquery";
	private static String FORM_EB_REPORTSHARE = "eb_reportshare";
	private static String FORM_EB_REPORTCATALOG = "eb_reportcatalog";
	
	/**
	 * 获取方案列表
	 * @param param 模型ID、方案ID、报表目录ID、是否共享
	 * @return 方案列表
	 */
	public static List<AdHocSolution> getSolutionList(Map<String,Object> param){
		// The model id must arrive as a Long and "share" as a non-null Boolean, because the cast
		// and the unboxing fail otherwise.
		Long modelId=(Long)param.get(ExcelReportQueryCommon.KEY_MODELID);
		// A positive solution id narrows the query to that one solution and also triggers parsing
		// of its data below; otherwise every matching solution is listed without members.
		Long solutionId =IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_SOLUTIONIDS));
		Long reportCatalogId =IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_CATALOGID));
		boolean isShare=(Boolean)param.get("share");
		String formId	=FORM_EB_REPORTNOTE;
		// The aliases rename columns so rows are read back as solutionnumber and solutionname.
		String selectFields="id,number solutionnumber,name solutionname,dataset.id,reportcatalog.id,description,data";
		List<QFilter> qFilters = new ArrayList<>(2);
		if(isShare){//查询共享方案
			formId=FORM_EB_REPORTSHARE;
			// The share form selects reportcatalog as a plain value and filters on modelid_id and
			// reportcatalog, so the row reading below uses "reportcatalog" instead of
			// "reportcatalog.id".
			selectFields="id,number solutionnumber,name solutionname,dataset.id,reportcatalog,description,data";
			qFilters.add(new QFilter("modelid_id", "=", modelId));
			if(reportCatalogId.compareTo(0L)>0) {
				qFilters.add(new QFilter("reportcatalog", "=", reportCatalogId));
			}
		}else {
			qFilters.add(new QFilter("model_id", "=", modelId));
			if(reportCatalogId.compareTo(0L)>0) {
				qFilters.add(new QFilter("reportcatalog_id", "=", reportCatalogId));
			}
			// Own solutions are limited to those created by the current user.
			qFilters.add(new QFilter("creator_id", "=", RequestContext.get().getCurrUserId()));
		}
		if(solutionId.compareTo(0L)>0) {
			qFilters.add(new QFilter("id", "=", solutionId));
		}
		DynamicObjectCollection doc=QueryServiceHelper.query(formId, selectFields,
				qFilters.toArray(new QFilter[0]),null);
		List<AdHocSolution> solutions = new ArrayList<>(16);
		// On no rows, the method returns before catalogs are loaded or the template cache is
		// touched.
		if(doc.size()==0) {
			return solutions;
		}
	    Map<Long,ExcelReportTypeEntity> reportType= getReportType(modelId);
	    // Sequence numbers start at 1 and follow query order.
	    int i=1;
	    Long reportcatalogid=0L;
	    try {
    	    for(DynamicObject dyObject: doc) {
    	    	AdHocSolution solution = new AdHocSolution();
    	    	if(isShare) {
    	    		reportcatalogid=dyObject.getLong("reportcatalog");
    	    	}else {
    	    		reportcatalogid=dyObject.getLong("reportcatalog.id");
    	    	}
    	    	// Solutions filed under the client catalog id get type "2" and all others get "0";
    	    	// the type decides how the stored data is parsed.
    	    	String type = (reportcatalogid.compareTo(ExcelReportQueryCommon.reportCatalogId)==0 ? "2":"0");
     	    	solution.setModelId(modelId);
    	    	solution.setId(dyObject.getLong("id"));
    	    	solution.setNumber(dyObject.getString("solutionnumber"));
    	    	solution.setName(dyObject.getString("solutionname"));
    	    	solution.setDseq(i++);
    	    	solution.setScope(0);
    	    	solution.setExplanation(dyObject.getString("description"));
    	    	solution.setType(type);
    	    	solution.setDataSetId(dyObject.getLong("dataset.id"));
    	    	// getReportType never returns null, so the map lookup is used, and a catalog id
    	    	// absent from the map leaves a null report type.
    	    	solution.setExcelReportType(reportType==null ? new ExcelReportTypeEntity() : reportType.get(reportcatalogid));
    	    	// List calls leave dimension members unset; only single-solution requests pay for
    	    	// parsing.
    	    	if(solutionId.compareTo(0L)>0){ //单一报表取列表信息
    	    		//单据的表格数据为封装好的动态模型
        	    	solution.setDimMembers(getRowColPageMembers(modelId,solution.getId(),solution.getDataSetId(),
        	    			solution.getType(),dyObject.getString("data")));
    	    	}
    	    	solutions.add(solution);
    	    }
		}finally{
			// The cache is cleared even when parsing throws.
			TemplateCache.remove();
		}
		
	    return solutions;
	}
	
	/**
	 * Catalogs of the model are read in sequence order and keyed by id, then the client entry is
	 * put last under the client catalog id, replacing any stored catalog with that id.
	 */
	private static Map<Long,ExcelReportTypeEntity> getReportType(Long modelId) {
		Map<Long,ExcelReportTypeEntity>  returns = new HashMap<>(16);
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter("model_id", "=", modelId));
		DynamicObjectCollection doc=QueryServiceHelper.query(FORM_EB_REPORTCATALOG, 
				"id,number,name,sequence,parent.id,parent.number,parent.name ",
				qFilters.toArray(new QFilter[0]), "sequence");
		for(DynamicObject dyObject: doc) {
			ExcelReportTypeEntity reportType = new ExcelReportTypeEntity();
			reportType.setCatalogId(dyObject.getLong("id"));
			reportType.setCatalogNumber(dyObject.getString("number"));
			reportType.setCatalogName(dyObject.getString("name"));
			reportType.setCatalogParentId(dyObject.getLong("parent.id"));
			reportType.setSequence(dyObject.getInt("sequence"));
			returns.put(dyObject.getLong("id"), reportType);
		}
		returns.put(ExcelReportQueryCommon.reportCatalogId, getClientReportType());
		return returns;
	}
	
    /**
     * Built in memory rather than read from the catalog form, with parent 0, sequence 1 and a
     * localized name.
     */
    public static ExcelReportTypeEntity getClientReportType() {
		ExcelReportTypeEntity reportType = new ExcelReportTypeEntity();
		reportType.setCatalogId(ExcelReportQueryCommon.reportCatalogId);
		reportType.setCatalogNumber(ExcelReportQueryCommon.KEY_EXCELREPORTTYPE);
		reportType.setCatalogName(ResManager.loadKDString("客户端", "ExcelReportQuerySchema_6", "epm-eb-formplugin", new Object[0]));
		reportType.setCatalogParentId(0L);
		reportType.setSequence(1);
		return reportType;
    }
	
	private static List<AdHocSolutionDimMember> getRowColPageMembers(Long modelId,Long schemId,Long dataSetId,String type,String templatemodelStr){
		// Type "0" data is a serialized template model and type "2" data is a JSON array of
		// members; any other type yields null, though getSolutionList only produces these two.
		switch(type){
			case "0": return parseTempateModel(modelId, schemId, dataSetId, templatemodelStr);
			case "2": return JSONObject.parseArray(templatemodelStr, AdHocSolutionDimMember.class);
				
		}
		
		return null;
	}
	
	private static List<AdHocSolutionDimMember> parseTempateModel(Long modelId,Long schemId,Long dataSetId,String templatemodelStr){
		List<AdHocSolutionDimMember> rowColPageMembers = new ArrayList<>(16);
		// An unparseable or empty model gives an empty list; otherwise the designer derives row,
		// column and page members from it.
		ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodelStr);
		if(templateModel == null){
			return rowColPageMembers;
		}
		return new ExcelReportQueryDesigner(modelId.toString(),dataSetId.toString(),templatemodelStr).loadDimsInfoByTemplateModel(templateModel);
	}
	
	
	/**
	 * Delegates entirely to a fresh ExcelReportQueryDesigner.
	 */
	public static List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String,Object> param){
		return new ExcelReportQueryDesigner().getSolutionDimMembers(param);
	}
	
	
	/**
	 * 设置方案对象字段
	 * @param solutionDyobj 方案对象
	 * @param solution 方案参数
	 */
	private static void setSolutionObj(DynamicObject solutionDyobj,Map<String,Object> solution){
		// Solution number and name must be non-null, as toString is called on them.
		Long modelId=IDUtils.toLong(solution.get(ExcelReportQueryCommon.KEY_MODELID));
		String solutionNumber=solution.get(ExcelReportQueryCommon.KEY_SOLUTIONNUMBER).toString();
		String solutionName=solution.get(ExcelReportQueryCommon.KEY_SOLUTIONNAME).toString();
		long userId = RequestContext.get().getCurrUserId();
		Date now = TimeServiceHelper.now();
		// An id of 0 marks a new object: identity, owner, creation time and a generated global id
		// are set once, while an existing object keeps them and only its data and modifier fields
		// change.
		if (solutionDyobj.getLong("id") == 0) {
			solutionDyobj.set("model", modelId);
			solutionDyobj.set("name", solutionName);
			solutionDyobj.set("number", solutionNumber);
			solutionDyobj.set("creator", userId);
			solutionDyobj.set("createtime", now);
			solutionDyobj.set("id", GlobalIdUtil.genGlobalLongId());
			solutionDyobj.set("description", solution.get(ExcelReportQueryCommon.KEY_EXPLANATION).toString());
			solutionDyobj.set("dataset", IDUtils.toLong(solution.get(ExcelReportQueryCommon.KEY_DATASETID)));
			// New solutions are always filed under the client catalog, so listing later types them
			// "2" and parses their data as a JSON array.
			solutionDyobj.set("reportcatalog", ExcelReportQueryCommon.reportCatalogId);
		}
		solutionDyobj.set("data", solution.get(ExcelReportQueryCommon.KEY_DIMMEMBERS));
		solutionDyobj.set("modifier", userId);
		solutionDyobj.set("modifytime", now);
	}
	
	/**
	 * 保存方案
	 * @param solution 方案参数
	 * @return 方案ID，或名称重复时的失败信息
	 */
	public static ExcelApiOutput saveSolution(Map<String,Object> solution){
		// A solution id of 0 means create; any other value means update an existing solution.
		Long modelId=IDUtils.toLong(solution.get(ExcelReportQueryCommon.KEY_MODELID));
		Long solutionId=IDUtils.toLong(solution.get(ExcelReportQueryCommon.KEY_SOLUTIONIDS));
		String solutionName=solution.get(ExcelReportQueryCommon.KEY_SOLUTIONNAME).toString();
		
		QFilter qf = new QFilter("model", "=", modelId);
		if(solutionId==0) {
			// The name must be unique per model and creator, and it is checked only on create
			// because an update never changes the stored name.
			qf.and("name", "=", solutionName);
			//检查是否存在相同名称的方案
			qf.and("creator_id", "=", RequestContext.get().getCurrUserId());
			if(QueryServiceHelper.exists(FORM_EB_REPORTNOTE, qf.toArray())) {
				return new ExcelApiOutput(false,ResManager.loadKDString("方案名称已存在。", "ExcelReportQuerySchema_5",
						"epm-eb-formplugin", new Object[0]));
			} 
			//Create new Solution
			DynamicObject solutionDyobj = BusinessDataServiceHelper.newDynamicObject(FORM_EB_REPORTNOTE);
			setSolutionObj(solutionDyobj,solution);
			SaveServiceHelper.save(new DynamicObject[] { solutionDyobj });
			// The id was generated in setSolutionObj and is read back to return to the caller.
			solutionId=(Long) solutionDyobj.getLong("id");
		}else{//use old solution
			// Updates succeed only if the solution exists and was created by the current user;
			// otherwise a localized failure is returned and nothing is saved.
			QFilter ownerFilter = new QFilter("id", "=", solutionId);
			ownerFilter.and("creator_id", "=", RequestContext.get().getCurrUserId());
			if(!QueryServiceHelper.exists(FORM_EB_REPORTNOTE, ownerFilter.toArray())) {
				return new ExcelApiOutput(false,ResManager.loadKDString("方案不存在。", "ExcelReportQuerySchema_7",
						"epm-eb-formplugin", new Object[0]));
			}
			DynamicObject solutionDyobj = BusinessDataServiceHelper.loadSingle(solutionId,FORM_EB_REPORTNOTE);
			setSolutionObj(solutionDyobj,solution);
			SaveServiceHelper.save(new DynamicObject[] { solutionDyobj });
		}
		MultiLangEnumBridge opName = new MultiLangEnumBridge("保存方案", "ExcelReportQuerySchema_2", "epm-eb-formplugin");
		MultiLangEnumBridge opDescribe = new MultiLangEnumBridge("%1$s保存成功", "ExcelReportQuerySchema_3", 
				"epm-eb-formplugin");
		// The log uses the submitted name, which on update may differ from the stored one.
		writeLog(modelId, "save", opName, opDescribe, new String[] { solutionName });

		return new ExcelApiOutput(solutionId);//返回方案ID
	}
	
	
	
	
	/**
	 * 删除方案
	 * @param param 模型ID、方案ID列表
	 * @return 删除结果
	 */
	public static ExcelApiOutput deleteSolution(Map<String,Object> param){
		Long modelId=IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_MODELID));
		// An unchecked cast; the value must be a list of ids for the "in" filter.
		List<Long> solutionIds =(List<Long>)param.get(ExcelReportQueryCommon.KEY_SOLUTIONIDS);
		
		QFilter qFilter1 = new QFilter("model_id", "=", modelId);
		QFilter qFilter2 = new QFilter("id", "in", solutionIds);
		QFilter qFilter3 = new QFilter("creator_id", "=", RequestContext.get().getCurrUserId());
		// Only rows in this model created by the current user are loaded, so other ids are
		// silently skipped.
		DynamicObject[] dos = BusinessDataServiceHelper.load(FORM_EB_REPORTNOTE,
				"id, number,name", new QFilter[] { qFilter1, qFilter2, qFilter3 });
		List<Object> ownedIds = new ArrayList<>(dos.length);
		for (DynamicObject dy : dos) {
			ownedIds.add(dy.getLong("id"));
		}
		// The delete call is skipped when nothing matched.
		if (!ownedIds.isEmpty()) {
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(FORM_EB_REPORTNOTE),
					ownedIds.toArray());
		}
		MultiLangEnumBridge opName = new MultiLangEnumBridge("删除方案", "ExcelReportQuerySchema_0", "epm-eb-formplugin");
		MultiLangEnumBridge description = new MultiLangEnumBridge("%1$s删除成功", "ExcelReportQuerySchema_1",
				"epm-eb-formplugin");
		// One log entry is written per deleted solution, and the result is success even when none
		// matched.
		for (DynamicObject dy : dos) {
			writeLog(modelId, "delete", opName, description, new String[] { dy.getString("name") });
		}
		return new ExcelApiOutput(true);
	}
	
	/**
	 * The entry is logged under application "EPM" and the solution form, with the description
	 * formatted from opArgs, for example "%1$s" filled with the solution name.
	 */
	private static void writeLog(long modelId, String opKey, MultiLangEnumBridge opName,
			MultiLangEnumBridge opDescription, String[] opArgs) {
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo("EPM", FORM_EB_REPORTNOTE, null, opKey, opName,
				opDescription, opArgs);
		OperationLogUtil.log(logInfo);
	}
}
