package kd.epm.eb.formplugin.sonmodel;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.DataModelFormCommon;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubLoadModelJsonParam;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubModelTransApi;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelViewUtil;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.sync.service.BgmdMainSubModelSyncService;

import org.apache.commons.collections4.CollectionUtils;

public class MainSubModel extends AbstractFormPlugin implements BeforeF7SelectListener{

	private static final Log log = LogFactory.getLog(MainSubModel.class);

	/**
	 * Collects, per entity form id, the ids to carry into a partial main/sub model JSON, then
	 * either imports it as a new sub-system or syncs an existing one. Any failure outside the two
	 * inner handlers is rethrown as a KDBizException with the full stack text.
	 */
	private void part(MainSubModelPoJo modelEntity, int level, String number, String name,DynamicObject admin, IModelCacheHelper orCreate) {

		Map<String, Set<Long>> param = new HashMap<>(16);
		try {
			//模板、审核、规则
			Map<String, Set<Long>> dataMap = modelEntity.getDataMap();
			if (dataMap != null){
				queryTemNumber(param, dataMap);
			}
			//按维度拆分视图成员与默认成员
			Map<String, Set<Long>> viewMemberMap = new HashMap<>(16);
			Map<String, String> upDimensionMap = modelEntity.getUpDimensionMap();
			for (Map.Entry<String, String> entry : upDimensionMap.entrySet()) {
				// Each value decodes to a map keyed three ways: the dimension's own number (its
				// members), "0" (default members), or a view id (that view's members).
				Map<String, Set<Long>> serialize  = (Map<String, Set<Long>>)SerializationUtils.deSerializeFromBase64(entry.getValue());
				log.info("----upDimensionMap:" + entry.getKey() + SerializationUtils.toJsonString(serialize));
				String memberTree = SysDimensionEnum.getMemberTreemodelByNumber(entry.getKey());
				Set<Long> defData = new HashSet<>();
				// For the Account dimension, every key except "Account" is a data set id. All
				// member ids go to the account member tree whatever their key. The continue keeps
				// Account out of viewMemberMap.
				if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())){
					Set<Long> accountIds = new HashSet<>(16);
					Set<Long> dataSetIds = new HashSet<>(16);
					for (Map.Entry<String, Set<Long>> stringSetEntry : serialize.entrySet()) {
						if (!SysDimensionEnum.Account.getNumber().equals(stringSetEntry.getKey())){
							dataSetIds.add(Long.valueOf(stringSetEntry.getKey()));
						}
						accountIds.addAll(stringSetEntry.getValue());
					}
					param.put("eb_dataset",dataSetIds);
					param.put("epm_accountmembertree", accountIds);
					continue;
				}
				for (Map.Entry<String, Set<Long>> setEntry : serialize.entrySet()) {
					// The dimension's own key is also stored in viewMemberMap. getDimViewId drops
					// it later because the key is not numeric.
					if (entry.getKey().equals(setEntry.getKey())) {
						defData.addAll(setEntry.getValue());
						viewMemberMap.put(entry.getKey(), setEntry.getValue());
						continue;
					}
					if ("0".equals(setEntry.getKey())){
						defData.addAll(setEntry.getValue());
						continue;
					}
					viewMemberMap.put(setEntry.getKey(),setEntry.getValue());
				}
				// Merges into any set already present, so dimensions that share a member tree form
				// accumulate their defaults.
				Set<Long> longs = param.computeIfAbsent(memberTree, v -> new HashSet<>(16));
				longs.addAll(defData);
			}

			//适用业务模型
			paramBizModel(param);
			//特殊处理数据集和视图
			DataModelViewUtil.getInstance().getViewAndDataSetDefaultIds(getModelId(), param);
			// The returned set is ignored here; the call only adds eb_dimensionview and
			// eb_viewmember ids to param.
			getDimViewId(orCreate, param, viewMemberMap);

			MainSubLoadModelJsonParam mainSubLoadModelJsonParam = new MainSubLoadModelJsonParam();
			mainSubLoadModelJsonParam.setModelEntity(modelEntity);
			mainSubLoadModelJsonParam.setParam(param);
			mainSubLoadModelJsonParam.setSubModelCacheHelper(orCreate);
			mainSubLoadModelJsonParam.setTransType(OutputTypeEnum.PARTIAL_MAINSUB);
			mainSubLoadModelJsonParam.setSubModelSync(false);
			mainSubLoadModelJsonParam.setSyncSpecialFilter(false);
			mainSubLoadModelJsonParam.setMainModelId(getModelId());
			JSONObject jsonObject = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);

			//下载1和2步数据
			downLoadJsonFile(jsonObject,number+"_1");
			slipDimMember(jsonObject,orCreate);
			downLoadJsonFile(jsonObject,number+"_2");

			// Single-slot out parameter filled by importModel. It stays null if the import throws
			// before filling it, which the catch below checks.
			DataModelImportResult[] resultArr = new DataModelImportResult[1];
			DataModelImportParam importResult = null;
			if (!isSync()){
				//导入
				try {
					saveData(modelEntity, false, false);

					importResult = MainSubModelTransApi.getInstance().importModel(jsonObject, resultArr, DBServiceHelper.genGlobalLongId(), number, name,
							admin.getLong("id"), orCreate.getModelobj().getDataSourceId(), "3", false, null,
							getUserId(), level, modelEntity.getText(), orCreate.getModelobj().getNumber(), (Boolean)getModel().getValue("isforceimport"),
							null, getExcludeFormIds());

					MainSubModelUtil.getInstance().delPermUser(importResult);
					saveDataScheme(number,false);
					Set<Object> tipInfos = resultArr[0].getTipInfos();
					if (CollectionUtils.isNotEmpty(tipInfos)) {
						DataModelFormCommon.logTipInfoToFile(resultArr[0], ResManager.loadKDString("子体系创建错误文件", "MainSubModel_21", "epm-eb-formplugin", new Object[0]), getView());
						// Tip infos have already been written to an error file. Without force
						// import the create is aborted. This exception is caught by the catch
						// below, so it ends as a failure tip.
						if (!(Boolean) getModel().getValue("isforceimport")) {
							throw new KDBizException(ResManager.loadKDString("请查看错误文件。", "MainSubModel_22", "epm-eb-formplugin", new Object[0]));
						}
					}
					getView().showConfirm(ResManager.loadKDString("创建成功。", "MainSubModel_1", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OK,
							new ConfirmCallBackListener("showMessageConfirmCallBackId"));
				}catch (Exception exception){
					log.error(exception);
					if (resultArr[0] != null){
						// When the model was still created, this confirm is shown and the failure
						// tip below is shown as well.
						if (resultArr[0].isCreateSuc()){
							//模型被创建
							getView().showConfirm(ResManager.loadResFormat("子体系创建成功，但存在错误：%1。","MainSubModel_23", "epm-eb-formplugin",exception.getMessage()), MessageBoxOptions.OK, new ConfirmCallBackListener("showMessageConfirmCallBackId"));
						}
					}
					getView().showTipNotification(ResManager.loadResFormat("子体系创建失败：%1。","MainSubModel_24", "epm-eb-formplugin",exception.getMessage()));
				}

			}else {

				// Insertion order is kept for the data handed back to the parent.
				Map<String, Object> returnData = new LinkedHashMap<>(16);
				saveData(modelEntity,false,false);
				//同步
				BgmdMainSubModelSyncService.ModelSyncParam modelSyncParam = new BgmdMainSubModelSyncService.ModelSyncParam(getModelDyn().getString("number"), true, true,getUserId(),getView(),false);
				try {
					BgmdMainSubModelSyncService.getInstance().modelSync(modelSyncParam);
					// Saved again with the flag set only after a successful sync. If the sync
					// throws, only the save made before it remains.
					saveData(modelEntity,true,false);
					returnData.put("successTips", ResManager.loadResFormat("子体系“%1”同步成功。", "MainSubModel_28", "epm-eb-formplugin", getModelDyn().getString("number")));
				}catch (Exception exception){
					log.error(exception);
					String exceptionInfo = ResManager.loadResFormat("子体系“%1”同步发生异常，请查看同步日志。", "BgmdMainSubModelSyncService_7", "epm-eb-formplugin", getModelDyn().getString("number"));
					// Uses the exception's own message and falls back to the generic text only
					// when that message is null.
					returnData.put("errorTips", exception.getMessage() == null ? exceptionInfo: exception.getMessage());
				}
				// The parent gets either successTips or errorTips, and the page closes in both
				// cases.
				getView().returnDataToParent(returnData);
				getView().close();
			}
		} catch (Exception e) {
			log.error("saveMainModelOne:"+e);
			throw new KDBizException(ResManager.loadResFormat("发生异常：%1。","MainSubModel_26", "epm-eb-formplugin",ThrowableHelper.toString(e)));
		}

	}

	private void queryTemNumber(Map<String, Set<Long>> param, Map<String, Set<Long>> dataMap) {
		if (dataMap.get("Template") != null ){
			// 模板
			param.put("eb_templateentity", dataMap.get("Template"));
		}
		if (dataMap.get("Examine") != null) {
			// 审核
			param.put("eb_examine", dataMap.get("Examine"));
		}
		if (dataMap.get("Bizrule") != null) {
			// 规则
			param.put("eb_bizruleset", dataMap.get("Bizrule"));
			// The progress value "5" is set only when rules are present.
			getView().getPageCache().put("cache_progress", "5");
		}
	}

	private Map<String, Set<Long>> queryViewAndDataSetBootIds() {
		// Later putAll calls overwrite earlier ones on the same view-id key. A base-view set
		// therefore replaces a view-member set stored under the same id.
		Map<String, Set<Long>> returns = new HashMap<>(16);
		/*先查我的视图成员*/
		returns.putAll(getViewBootId());
		/*再查基础视图启用的成员*/
		returns.putAll(getBaseViewBootId(SysDimensionEnum.Entity));
		returns.putAll(getBaseViewBootId(SysDimensionEnum.Account));

		return returns;

	}

	private void setViewAndDataSetBootIds() {
		Map<String, Set<Long>> returns = queryViewAndDataSetBootIds();
		getPageCache().put("viewAndDataSetBootIds", SerializationUtils.toJsonString(returns));
	}

	private Map<String, Set<Long>> getViewAndDataSetBootIds() {
		String views = getPageCache().get("viewAndDataSetBootIds");
		// When the cache is empty, the result is queried again on every call and not stored.
		if (views != null){
			Map<String,Collection<Long>> temp = (Map<String, Collection<Long>>) SerializationUtils.fromJsonString(views, Map.class);
			Map<String,Set<Long>> returns = new HashMap<>(temp.size());
			for (Map.Entry<String, Collection<Long>> setEntry : temp.entrySet()) {
				Set<Long> tempSet = new HashSet<>(setEntry.getValue().size());
				setEntry.getValue().forEach(e->tempSet.add(e));
				returns.put(setEntry.getKey(),tempSet);
			}
			return returns;
		}
		return queryViewAndDataSetBootIds();
	}

	//视图启用了的成员
	private Map<String, Set<Long>> getViewBootId(){

		Map<String, Set<Long>> returns = new HashMap<>(16);

		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and("number", "in", getNoneNumber());
		DynamicObjectCollection viewMembers = QueryServiceHelper.query("eb_viewmember", "id,number,view.id ", qFilter.toArray());
		for (DynamicObject viewMember : viewMembers) {
			Set<Long> ids = returns.get(viewMember.getString("view.id"));
			if (ids == null){
				ids = new HashSet<>(16);
			}
			ids.add(viewMember.getLong("id"));
			returns.put(viewMember.getString("view.id"),ids);
		}
		return returns;
	}
	//基础视图启用了的成员
	private Map<String, Set<Long>> getBaseViewBootId(SysDimensionEnum dimensionEnum){

		Map<String, Set<Long>> returns = new HashMap<>(16);
		QFilter qFilter = new QFilter("model", "=", this.getModelId());
		// Only members with source '1' are taken.
		qFilter.and("membersource", "=", '1');
		DynamicObjectCollection viewMembers = QueryServiceHelper.query(dimensionEnum.getMemberTreemodel(), "id,number ", qFilter.toArray());
		Map<String, Long> viewIds = getBaseViewIds();
		for (DynamicObject viewMember : viewMembers) {
			// The key is the same on every pass. When the dimension has no base view, every member
			// is skipped and the map stays empty. For Account the key holds the default data set
			// id, so account members are grouped under that id.
			Long viewId = viewIds.get(dimensionEnum.getNumber());
			if (viewId == null){
				continue;
			}
			Set<Long> ids = returns.get(viewId.toString());
			if (ids == null){
				ids = new HashSet<>(16);
			}
			ids.add(viewMember.getLong("id"));
			returns.put(viewId.toString(),ids);
		}
		return returns;
	}


	//组织和自定义维度的基础成员编码
	private List<String> getNoneNumber(){
		// "Entity" is always present. Each custom dimension adds its number and its short number
		// followed by "None".
		List<String> returns = new ArrayList<>(16);
		returns.add("Entity");
		List<Dimension> userDefDimension = this.getUserDefDimension();
		if (userDefDimension == null || userDefDimension.size() == 0){
			return returns;
		}
		for (Dimension userDef : userDefDimension) {
			returns.add(userDef.getNumber());
			returns.add(userDef.getShortNumber()+"None");
		}
		return returns;
	}

	private Set<Long> getDimViewId(IModelCacheHelper orCreate, Map<String, Set<Long>> param, Map<String, Set<Long>> viewMemberMap) {
		Set<Long> defSet = new HashSet<>(16);
		Set<Long> viewSetIds = new HashSet<>(16);
		List<String> numberList = getDimNumberList();

		for (Map.Entry<String, Set<Long>> setEntry : viewMemberMap.entrySet()) {
			// Only numeric keys that are not dimension numbers count as view ids. Their member ids
			// become eb_viewmember ids.
			if (!numberList.contains(setEntry.getKey()) && StringUtils.isNumeric(setEntry.getKey())){
				defSet.addAll(setEntry.getValue());
				viewSetIds.add(Long.parseLong(setEntry.getKey()));
			}
		}

		DynamicObjectCollection bizmodel = (DynamicObjectCollection)getModel().getValue("bizmodel");
		Set<Long> bizModelIds = bizmodel.stream().map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toSet());

		Set<Long> dimensionId = new HashSet<>(16);

		for (Long bizModelId : bizModelIds) {
			List<Dimension> byBusModel = orCreate.getDimensionListByBusModel(bizModelId);
			dimensionId.addAll(byBusModel.stream().map(BaseCache::getId).collect(Collectors.toSet()));
		}

		QFilter qFilter = new QFilter("model", "=", this.getModelId());
		/*获取基础视图*/
		qFilter.and("source", "=", "1");
		qFilter.and("dimension", "in", dimensionId);
		qFilter.or("id", "in", viewSetIds);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id,number,dimension,source", qFilter.toArray());

		Set<Long> collectIds = query.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
		Set<Long> views = param.computeIfAbsent("eb_dimensionview", k -> new HashSet<>(16));
		views.addAll(collectIds);

		Set<Long> viewMemberid = new HashSet<>(16);

		defSet.forEach(e->viewMemberid.add(e));

		Set<Long> viewMembers = param.computeIfAbsent("eb_viewmember", k -> new HashSet<>(16));
		viewMembers.addAll(viewMemberid);

		//自定义维度和组织维度
		List<Dimension> userDefDimension = this.getUserDefDimension();
		userDefDimension.add(orCreate.getDimension(SysDimensionEnum.Entity.getNumber()));
		Set<Long> collect = userDefDimension.stream().map(BaseCache::getId).collect(Collectors.toSet());

		Set<Long> dimensionViewId = new HashSet<>(16);
		for (DynamicObject dynamicObject : query) {
			String source = dynamicObject.getString("source");
			// Only base views (source "1") count as covering a dimension. Views matched only by id
			// are left out.
			if ("1".equals(source)){
				dimensionViewId.add(dynamicObject.getLong("id"));
			}
		}

		Set<Long> dimViewOk = new HashSet<>(16);
		for (DynamicObject object : bizmodel) {
			DynamicObject fbasedataid = object.getDynamicObject("fbasedataid");
			DynamicObjectCollection viewentry = fbasedataid.getDynamicObjectCollection("viewentry");
			for (DynamicObject dynamicObject : viewentry) {
				DynamicObject view = dynamicObject.getDynamicObject("view");
				DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
				// A custom or Entity dimension counts as covered when a selected business model's
				// view entry points at one of its base views.
				if (view != null && (collect.contains(dimension.getLong("id")) && dimensionViewId.contains(view.getLong("id")))){
					dimViewOk.add(dimension.getLong("id"));
				}
			}
		}
		// Returns the custom and Entity dimension ids that no selected business model maps to a
		// base view.
		return collect.stream().filter(d->!dimViewOk.contains(d)).collect(Collectors.toSet());

	}

	//各维度基础视图id，科目维度对应默认数据集id
	private Map<String, Long> queryBaseViewIds(){

		Map<String, Long> baseViewIds = new HashMap<>(16);
		QFilter qFilter = new QFilter("model", "=", this.getModelId());
		qFilter.and("source", "=", "1");
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id,number,dimension.number,source", qFilter.toArray());
		if (query == null){
			return baseViewIds;
		}
		for (DynamicObject q : query) {
			// Rows without a dimension number are skipped. If a dimension has several base views,
			// the last one read wins.
			if (q.getString("dimension.number") == null) {
				continue;
			}
			baseViewIds.put(q.getString("dimension.number"),q.getLong("id"));
		}

		qFilter = new QFilter("model", "=", this.getModelId());
		qFilter.and("number", "=", "default");
		DynamicObject queryone = QueryServiceHelper.queryOne("eb_dataset", "id", qFilter.toArray());
		if (queryone != null){
			// The "Account" key holds the default data set id, not a view id.
			baseViewIds.put("Account",queryone.getLong("id"));
		}

		return baseViewIds;
	}

	private void setBaseViewIds() {
		Map<String, Long> baseViewIds = queryBaseViewIds();
		getPageCache().put("baseViewIds", SerializationUtils.toJsonString(baseViewIds));
	}

	private Map<String, Long> getBaseViewIds() {
		String views = getPageCache().get("baseViewIds");
		if (views != null){
			return (Map<String, Long>) SerializationUtils.fromJsonString(views, Map.class);
		}
		return queryBaseViewIds();
	}

}
