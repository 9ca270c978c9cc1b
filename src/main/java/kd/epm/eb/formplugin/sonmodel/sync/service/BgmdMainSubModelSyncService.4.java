package kd.epm.eb.formplugin.sonmodel.sync.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.rulemanage.utils.RuleRefMember;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.entity.BgmdMainSubModelLog;
import kd.epm.eb.formplugin.sonmodel.sync.enums.MainSubModelSyncTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BgmdMainSubModelSyncService {

	private static final Log log = LogFactory.getLog(BgmdMainSubModelSyncService.class);


	private void updateSyncMainNumber(Long subModelId, String filterModelField,
			String tableName, String fnumber,  Set<String> numbers){
		if (CollectionUtils.isEmpty(numbers)){
			return;
		}
		// The update blanks fsyncmainnumber for the listed numbers of one sub model. The table and
		// column names are concatenated into the SQL, so callers must pass only fixed identifiers.
		// The numbers are bound through appendIn.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("update "+tableName +
				" set fsyncmainnumber = ' ' where "+filterModelField +" = " + subModelId + " and ");
		sqlBuilder.appendIn(fnumber, numbers.toArray());
		DB.execute(DBRoute.of("epm"), sqlBuilder);
	}

	/**
	 * Unions each id set of param into toParam, creating missing keys. param itself is not
	 * changed.
	 */
	private void mergeParam(Map<String, Set<Long>> param, Map<String, Set<Long>> toParam) {
		for (Map.Entry<String, Set<Long>> entry : param.entrySet()){
			String key = entry.getKey();
			Set<Long> value = entry.getValue();
			Set<Long> strings = toParam.computeIfAbsent(key, t-> new HashSet<>(16));
			strings.addAll(value);
		}
	}


	/**
	 * Null arguments leave that field unchanged. The model is reloaded and saved, so a missing
	 * modelId fails on the set call.
	 */
	private void updateModelSyncStatus(String syncStatus, Long modelId, Date syncDate) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(modelId,"epm_model");

		if (syncDate != null){
			dynamicObject.set("syncdate", syncDate);
		}
		if (syncStatus !=null) {
			dynamicObject.set("syncstatus", syncStatus);
		}
		SaveServiceHelper.update(dynamicObject);
	}


	/**
	 * Collects, per examine id, the members and view members referenced by its dimension ranges
	 * and formula. Only examines belonging to mainModelId count; if none are found, nothing is
	 * added to param.
	 */
	private Map<Long,Map<String,Set<Long>>> getExamineRelationData(Map<String, Set<Long>> param, Map<Long, Set<String>> entityViewIdMap, Long mainModelId) {
		Map<Long,Map<String,Set<Long>>> relationParam = new HashMap<>(16);


		Set<Long> examineIdSet = param.get(DataModelTransEnum.examine.getFormID());
		if (CollectionUtils.isEmpty(examineIdSet)){
			return relationParam;
		}
		QFilter qFilter = new QFilter("id","in",examineIdSet);
		qFilter.and(new QFilter("model","=",mainModelId));
		DynamicObjectCollection examineList = QueryServiceHelper.query(DataModelTransEnum.examine.getFormID(), "id", qFilter.toArray());
		if (CollectionUtils.isEmpty(examineList)){
			return relationParam;
		}
		// Templates referenced by the examines are merged into param, so a later template pass
		// also picks them up. This mutates the caller's map.
		Map<Long, Set<Long>> examineDisTemplate = ExamineServiceImpl.getInstance().getExamineDisTemplate(examineIdSet,"t_eb_examine_temp");
		// 先获取模板信息，再查询参数
		for (Map.Entry<Long, Set<Long>> entry : examineDisTemplate.entrySet()){
			Set<Long> value = entry.getValue();
			Set<Long> longs = param.computeIfAbsent(DataModelTransEnum.templateentity.getFormID(), t -> new HashSet<>(16));
			longs.addAll(value);
		}
		IModelCacheHelper mainModelCacheHelper = ModelCacheContext.getOrCreate(mainModelId);

		Map<Long, DynamicObject> map = MainSubModelService.getInstance().queryExamine(examineIdSet);
		for (Map.Entry<Long, DynamicObject> entry : map.entrySet()){
			DynamicObject value = entry.getValue();
			long id = value.getLong("id");
			Map<String, Set<Long>> stringSetMap = relationParam.computeIfAbsent(id, t->new HashMap<>(16));
			Map<String, Map<Long, Set<String>>> singDims =  ExamineServiceHelper.
					parseDimViewRangeStr2Map(mainModelId, entry.getValue().getLong("group.businessmodel.id"), entry.getValue().getString("rangediminfo"), entry.getValue().getString("formula"));

			for(Map.Entry<String, Map<Long, Set<String>>> entry1 : singDims.entrySet()){
				String dimNumber = entry1.getKey();
				Map<Long, Set<String>> value1 = entry1.getValue();
				for (Map.Entry<Long,Set<String>> longSetEntry : value1.entrySet()){
					Long viewId = longSetEntry.getKey();
					Set<String> numberSet = longSetEntry.getValue();
					addRelationMember(dimNumber, numberSet, mainModelCacheHelper, viewId, param, entityViewIdMap, stringSetMap);
				}

			}
		}
		return relationParam;
	}

	/**
	 * Collects, per template id, the members referenced by the template data. Templates with blank
	 * or unparsable data get no entry.
	 */
	private Map<Long,Map<String,Set<Long>>> getTemplateRelationData(Map<String, Set<Long>> param, Map<Long, Set<String>> entityViewIdMap, Long mainModelId) {
		Map<Long,Map<String,Set<Long>>> relationParam = new HashMap<>(16);
		if(param ==null || param.size() == 0){
			return relationParam;
		}
		Set<Long> templateIdSet = param.get(DataModelTransEnum.templateentity.getFormID());
		if (CollectionUtils.isEmpty(templateIdSet)){
			return relationParam;
		}
		IModelCacheHelper mainModelCacheHelper = ModelCacheContext.getOrCreate(mainModelId);
		QFilter qFilter = new QFilter("id","in",templateIdSet);
		qFilter.and(new QFilter("model","=",mainModelId));
		DynamicObjectCollection templateList = QueryServiceHelper.query(DataModelTransEnum.templateentity.getFormID(), "id, data,dataset", qFilter.toArray());
		if (CollectionUtils.isEmpty(templateList)){
			return relationParam;
		}
		// 获取所有视图
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id", new QFilter[]{new QFilter("model","=",mainModelId)});
		Set<Long> viewIdsFromDb = new HashSet<>(16);
		if (CollectionUtils.isNotEmpty(query)) {
			for (DynamicObject dynamicObject : query) {
				viewIdsFromDb.add(dynamicObject.getLong("id"));
			}
		}

		for (DynamicObject templateObj : templateList) {
			long dataset = templateObj.getLong("dataset");
			String data = templateObj.getString("data");
			long id = templateObj.getLong("id");
			if (StringUtils.isNotBlank(data)) {
				ITemplateModel iTemplateModel = TemplateModelJSONUtil.parseITemplateModel(data);
				if (iTemplateModel == null) {
					continue;
				}
				Map<String, Set<Long>> stringSetMap = relationParam.computeIfAbsent(id, t-> new HashMap<>(16));

				Map<String, Map<Long,Collection<String>>> stringCollectionMap = MainSubModelService.getInstance().getTemplateDimMap(data, dataset);
				for (Map.Entry<String, Map<Long, Collection<String>>> entry : stringCollectionMap.entrySet()){
					String dimNum = entry.getKey();
					Map<Long, Collection<String>> value = entry.getValue();
					for (Map.Entry<Long, Collection<String>> entry1 : value.entrySet()){
						Long viewId = entry1.getKey();
						// A view id that is set but not among the model's views is skipped. If the
						// model has no views at all, no view id is filtered out.
						if ( IDUtils.isNotEmptyLong(viewId) && CollectionUtils.isNotEmpty(viewIdsFromDb)
								&& !viewIdsFromDb.contains(viewId)) {
							log.info("mainsubmodel getTemplateRelationData viewId:"+viewId+" is not exist");
							continue;
						}
						Collection<String> memberNumber = entry1.getValue();
						addRelationMember(dimNum, memberNumber, mainModelCacheHelper, viewId, param, entityViewIdMap, stringSetMap);
					}
				}

			}
		}
		return relationParam;
	}

	/**
	 * Collects, per business rule set id, the members referenced by its rules. Only rule sets of
	 * mainModelId are considered.
	 */
	private Map<Long, Map<String, Set<Long>>> getBizRuleRelationData(Map<String, Set<Long>> param, Map<Long, Set<String>> entityViewIdMap, Long mainModelId) {
		Map<Long,Map<String,Set<Long>>> relationParam = new HashMap<>(16);
		if(param ==null || param.size() == 0){
			return relationParam;
		}
		Set<Long> ruleIdList = param.get(DataModelTransEnum.bizruleset.getFormID());
		if (CollectionUtils.isEmpty(ruleIdList)){
			return relationParam;
		}
		QFilter qFilter = new QFilter("id","in",ruleIdList);
		qFilter.and(new QFilter("model","=",mainModelId));
		DynamicObjectCollection ruleList = QueryServiceHelper.query("eb_bizruleset", "id", qFilter.toArray());


		List<Long> ruleIds = new ArrayList<>(16);
		if (CollectionUtils.isNotEmpty(ruleList)) {
			// The ids are copied into a list because RuleUtils.getRuleRefMember takes a List. If
			// no rule matches the model, an empty list is passed.
			ruleIds.addAll((Collection<? extends Long>) ruleList.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
		}

		IModelCacheHelper mainModelCacheHelper = ModelCacheContext.getOrCreate(mainModelId);

		List<RuleRefMember> ruleRefMemberList = RuleUtils.getRuleRefMember(mainModelId, ruleIds);

		if(CollectionUtils.isNotEmpty(ruleRefMemberList)) {
			for (RuleRefMember ruleRefMember : ruleRefMemberList) {
				Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();
				Long ruleId = ruleRefMember.getRuleId();
				Map<String, Set<Long>> stringSetMap = relationParam.computeIfAbsent(ruleId, t-> new HashMap<>(16));
				for (Map.Entry<String, RuleRefMember.RuleViewRefMember> entry : refMemberMap.entrySet()) {
					String dimNumber = entry.getKey();
					RuleRefMember.RuleViewRefMember value = entry.getValue();
					Long viewId = value.getViewId();
					Set<String> memberNums= value.getMembers();
					addRelationMember(dimNumber, memberNums, mainModelCacheHelper, viewId, param, entityViewIdMap, stringSetMap);
				}
			}
		}
		return relationParam;
	}

	/**
	 * Resolves member numbers of one dimension to ids in the main model. Each id is added both to
	 * the shared param (accumulated across all objects) and to the relation map of the current
	 * object, under the dimension's member form id. Dimensions not in SysDimensionEnum fall under
	 * the user-defined form.
	 */
	private void addRelationMember(String dimNum, Collection<String> memberNums, IModelCacheHelper mainModelCacheHelper,
								   Long viewId, Map<String, Set<Long>> param, Map<Long, Set<String>> entityViewIdMap, Map<String, Set<Long>> relationParam){

		String formId = "";
		SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimNum);
		if (enumByNumber !=null){
			formId = enumByNumber.getMemberTreemodel();
		}else {
			formId = DataModelTransEnum.userdefine.getFormID();
		}
		List<Member> members = null;
		// Account members are resolved without a view. Every other dimension is resolved within
		// the given view and also collects the matching view-member rows.
		if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimNum)){
			members = mainModelCacheHelper.getMembers(dimNum, null, memberNums);
		}else {
			members = mainModelCacheHelper.getMembers(dimNum, viewId, memberNums);
		}

		Set<Long> memberIds = new HashSet<>(16);
		for (Member member : members){
			memberIds.add(member.getId());
			Set<Long> strings = param.computeIfAbsent(formId, t->new HashSet<>(16));
			strings.add(member.getId());
			Set<Long> longs = relationParam.computeIfAbsent(formId, t->new HashSet<>(16));
			longs.add(member.getId());

			// Only internal-company members are also recorded per view id, as decimal strings,
			// into entityViewIdMap.
			if (DataModelTransEnum.InternalCompany.getFormID().equalsIgnoreCase(formId)){
				Set<String> strings1 = entityViewIdMap.computeIfAbsent(viewId, t->new HashSet<>(16));
				strings1.add(member.getId()+"");
			}
		}
		if (!SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimNum)){
			Set<Long> viewMemberIds = queryViewMemberIds(mainModelCacheHelper.getModelobj().getId(), viewId, memberIds);

			Set<Long> longs = param.computeIfAbsent(DataModelTransEnum.viewmember.getFormID(), t->new HashSet<>(16));
			longs.addAll(viewMemberIds);

			Set<Long> longs1 = relationParam.computeIfAbsent(DataModelTransEnum.viewmember.getFormID(), t->new HashSet<>(16));
			longs1.addAll(viewMemberIds);
		}

	}

	/**
	 * Returns the ids of view-member rows linking the given members to one view of the model.
	 */
	private Set<Long> queryViewMemberIds(Long modelId, Long viewId, Set<Long> memberIds){
		Set<Long> result = new HashSet<>(16);
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("view", "=", viewId);
		filter.and("memberid", "in", memberIds);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "id", filter.toArray());
		for (DynamicObject dynamicObject : query){
			result.add(dynamicObject.getLong("id"));
		}
		return result;
	}

	private Set<Long> queryBaseDataIdSet(String formId, Set<String> numberSet, Long modelId){
		Set<Long> result = new HashSet<>(16);
		String numberFlag = "number";
		// Examine categories are matched on "code" rather than "number".
		if (DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(formId)){
			numberFlag = "code";
		}
		// Custom property values are never resolved by number here; they always give an empty set.
		if (DataModelTransEnum.custompropertyvalue.getFormID().equalsIgnoreCase(formId)){
			return new HashSet<>(16);
		}

		QFilter filter = new QFilter("model","=",modelId);
		filter.and(new QFilter(numberFlag, "in",numberSet));
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(formId, "id", filter.toArray());
		if (CollectionUtils.isEmpty(dynamicObjectCollection)){
			return result;
		}
		for (DynamicObject dynamicObject : dynamicObjectCollection){
			result.add(dynamicObject.getLong("id"));
		}
		return result;
	}

	private Long createGlobalId() {
		return DB.genGlobalLongId();
	}

	/**
	 * Builds log rows for each synced number, keyed by sync status. Forms listed in excludeFormIds
	 * and form ids not known to DataModelTransEnum are skipped. excludeFormIds must not be null. A
	 * null or empty syncLogParam gives an empty map.
	 */
	private Map<String, List<BgmdMainSubModelLog>> createSubModelSyncLogList(
			Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam,
			Map<String, Map<String, String>> syncErrorNumberMap,
			Set<String> excludeFormIds,
			Long mainModelId,
			Long subModelId,
			Long syncUserId,
			Date syncDate) {

		Map<String, List<BgmdMainSubModelLog>> result = new HashMap<>(16);

		if (syncLogParam == null || syncLogParam.size() == 0){
			return result;
		}
		Map<Long,String> userDimensionIdNameMap = new LinkedHashMap<>(16);
		for (Map.Entry<MainSubModelSyncTypeEnum, Map<String, Set<String>>> entryType : syncLogParam.entrySet()){
			MainSubModelSyncTypeEnum key = entryType.getKey();
			Map<String, Set<String>> value = entryType.getValue();
			// One id is generated per sync type and shared by every log row of that type. It acts
			// as a batch key rather than a per-row key.
			Long id = createGlobalId();
			for (Map.Entry<String, Set<String>> entry : value.entrySet()){
				String formId = entry.getKey();
				if (excludeFormIds.contains(formId)){
					continue;
				}
				DataModelTransEnum dataModelTransEnum = DataModelTransEnum.getEnumByFormID(formId);
				if (dataModelTransEnum == null){
					continue;
				}
				String moduleName = dataModelTransEnum.getChineseName();
				if (dataModelTransEnum == DataModelTransEnum.dimensionvariable){
					moduleName = ResManager.loadKDString("变量-维度", "DataModelTransEnum_38", "epm-eb-formplugin");
				}
				if (dataModelTransEnum == DataModelTransEnum.periodvariable){
					moduleName = ResManager.loadKDString("变量", "DataModelTransEnum_14", "epm-eb-formplugin");
				}

				Set<String> numberSet = entry.getValue();
				Map<String, String> errorCodeDescMap = null;
				if (syncErrorNumberMap !=null){
					errorCodeDescMap = syncErrorNumberMap.get(formId);
				}


				for (String number : numberSet) {
					String syncbasedata;
					if(StringUtils.equalsIgnoreCase(DataModelTransEnum.userdefine.getFormID(),formId)){
						// 自定义维度
						Long dimensionId = IDUtils.toLong(number.split("#")[0]);
						syncbasedata =  number.split("#")[1];
						String dimensionName = userDimensionIdNameMap.get(dimensionId);
						// Dimension names are cached per call, so each dimension is queried once.
						// A dimension that is not found gives "", which is blank, so it is queried
						// again each time it appears.
						if (StringUtils.isBlank(dimensionName)) {
							dimensionName = queryDimensionName(dimensionId);
							userDimensionIdNameMap.put(dimensionId, dimensionName);
						}
						// moduleName is reassigned inside the number loop, so for a user-defined
						// form every later row in the same form carries the name of the last
						// dimension looked up.
						moduleName = dimensionName;
					}else {
						syncbasedata = number;
					}

					String errorDesc = null;
					if (errorCodeDescMap != null){
						// Only a value with exactly one '#' is looked up by its part after the '#'
						// ("12#ACC01" looks up "ACC01"). Any other value, including one with
						// several '#', is looked up whole.
						if (StringUtils.isNotEmpty(number) && number.contains("#") && number.split("#").length == 2){
							errorDesc = errorCodeDescMap.get(number.split("#")[1]);
						}else {
							errorDesc = errorCodeDescMap.get(number);
						}
					}

					String syncStatus;
					if (StringUtils.isNotBlank(errorDesc)){
						syncStatus = "1";
					}else {
						syncStatus = "0";
					}
					BgmdMainSubModelLog bgmdMainSubModelLog = new BgmdMainSubModelLog(id, mainModelId, subModelId, moduleName, syncbasedata,
							key.getNumber(), syncDate, syncStatus, syncUserId);
					bgmdMainSubModelLog.setSyncfailedreason(errorDesc);
					// Rows are grouped by status: "1" holds rows with a non-blank failure reason
					// and "0" holds the rest.
					List<BgmdMainSubModelLog> bgmdMainSubModelLogs = result.computeIfAbsent(syncStatus, t-> new ArrayList<>(16));
					bgmdMainSubModelLogs.add(bgmdMainSubModelLog);
				}
			}
		}

		return result;
	}

	private String queryDimensionName(Long dimensionId) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epm_dimension", "id, name", new QFilter[]{new QFilter("id","=",dimensionId)});
		if (dynamicObject == null){
			return "";
		}
		// The name is read as a locale value, so the text is in the current user's language.
		return ((OrmLocaleValue)dynamicObject.get("name")).getLocaleValue();
	}



}
