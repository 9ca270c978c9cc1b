package kd.epm.eb.formplugin.sonmodel.sync.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.sonmodel.sync.constant.BgmdMainSubModelSyncConstant;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BgmdMainSubModelSyncService {
	private static final Log log = LogFactory.getLog(BgmdMainSubModelSyncService.class);

	/**
	 * 处理基础数据同步的层级关系调整
	 */
	private void handleBaseDataSyncLevelSlip(JSONObject toSyncJson, Map<String, Map<String, String>> syncErrorNumberMap, IModelCacheHelper subModelCacheHelper, IModelCacheHelper mainModelCacheHelper) {
		if (toSyncJson == null || subModelCacheHelper == null) {
			return;
		}
		String tableName = null;
		JSONObject jsonObject = null;
		// Each system dimension is handled by the member tree form named in its enum entry.
		// Dimensions with no DataModelTransEnum mapping are skipped. A dimension missing from the
		// JSON reaches handleDimSlip as null and returns there.
		for (SysDimensionEnum value : SysDimensionEnum.values()) {
			String formId = value.getMemberTreemodel();
			jsonObject = toSyncJson.getJSONObject(formId);
			DataModelTransEnum enumByFormID = DataModelTransEnum.getEnumByFormID(formId);
			if (enumByFormID != null){
				tableName = enumByFormID.getTableName().toLowerCase();
				handleDimSlip(jsonObject, syncErrorNumberMap, tableName, subModelCacheHelper, mainModelCacheHelper);
			}
		}
		// 调整视图成员关系
		jsonObject = toSyncJson.getJSONObject(DataModelTransEnum.viewmember.getFormID());
		tableName = DataModelTransEnum.viewmember.getTableName().toLowerCase();
		// View members are adjusted last, after every dimension's members have been handled.
		handleViewMemberSlip(jsonObject, tableName, subModelCacheHelper.getModelobj().getId(), mainModelCacheHelper);
	}

	/**
	 * 处理模型同步
	 */
	private void handleModelSync(JSONObject modelJson, String tableName, IModelCacheHelper subModelCacheHelper, Date syncDate) {
		if (modelJson == null) {
			return;
		}

		if (StringUtils.isBlank(tableName)) {
			return;
		}

		JSONArray jsonArray = modelJson.getJSONArray(tableName);
		// The sub model's level is stamped onto every model row that has an FID, along with the
		// sync date. Rows without FID are left unchanged.
		DynamicObject subModelObj = QueryServiceHelper.queryOne("epm_model", "level", new QFilter[]{new QFilter("id", "=", subModelCacheHelper.getModelobj().getId())});
		if (subModelObj != null) {
			Iterator<Object> iterator = jsonArray.iterator();
			while (iterator.hasNext()) {
				Object next = iterator.next();
				JSONObject jsonObject = (JSONObject) next;
				if (!jsonObject.containsKey("FID")) {
					continue;
				}
				jsonObject.put("FLEVEL", subModelObj.get("level"));
				jsonObject.put("FSYNCDATE", syncDate);
			}
		}
	}

	/**
	 * 调整视图成员关系
	 */
	private void handleViewMemberSlip(JSONObject viewMemberJsonFromMain, String tableName, Long subModelId, IModelCacheHelper mainModelCacheHelper) {
		if (viewMemberJsonFromMain == null) {
			return;
		}
		if (StringUtils.isBlank(tableName)) {
			return;
		}

		Long mainModelId = mainModelCacheHelper.getModelobj().getId();

		JSONArray jsonArray = viewMemberJsonFromMain.getJSONArray(tableName);
		// 先遍历拿到所有的视图ID
		Map<Long, Set<Long>> viewIddInJson = new HashMap<>(16);
		// The first pass collects, per view, the member IDs in this batch. The second pass uses
		// these sets to leave rows whose parent is in the same batch unchanged.
		for (Object o : jsonArray) {
			JSONObject next = (JSONObject) o;
			if (!next.containsKey("FID") || !next.containsKey("FVIEWID")) {
				continue;
			}
			// 记录该视图下本次同步的成员ID
			Long fviewid = next.getLong("FVIEWID");
			Long fid = next.getLong("FID");
			Set<Long> longs = viewIddInJson.computeIfAbsent(fviewid, t -> new HashSet<>(16));
			longs.add(fid);
		}

		// 先拿到所有的维度视图，key 为维度编码，value 为视图编码与视图ID的对应
		// 子模型
		QFilter subModelFilter = new QFilter("model", "=", subModelId);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "dimension.number, number, id", subModelFilter.toArray());
		Map<String, Map<String, Long>> subDimensionViewMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : query) {
			Map<String, Long> dimension = subDimensionViewMap.computeIfAbsent(dynamicObject.getString("dimension.number"), t -> new HashMap<>(16));
			dimension.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
		}

		// 主模型
		QFilter mainModelFilter = new QFilter("model", "=", mainModelId);
		DynamicObjectCollection query1 = QueryServiceHelper.query("eb_dimensionview", "dimension.number, number, id", mainModelFilter.toArray());
		Map<String, Map<Long, String>> mainDimensionViewMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : query1) {
			Map<Long, String> dimensionIdMap = mainDimensionViewMap.computeIfAbsent(dynamicObject.getString("dimension.number"), t -> new HashMap<>(16));
			dimensionIdMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
		}

		Iterator<Object> iterator = jsonArray.iterator();
		// 记录父成员ID集合，用于后续更新父成员的叶子节点
		Set<Long> parentMemberIdSet = new HashSet<>(16);
		while (iterator.hasNext()) {
			// 视图维度明细
			JSONObject next = (JSONObject) iterator.next();
			if (!next.containsKey("FID") || !next.containsKey("FVIEWID")) {
				continue;
			}
			Long fviewid = next.getLong("FVIEWID");
			Long fdimensionid = next.getLong("FDIMENSIONID");
			Long fparentid = next.getLong("FPARENTID");
			// 如果存在该父级，那么直接跳过
			Set<Long> longs = viewIddInJson.get(fviewid);
			// The parent is in this batch for the same view, so FPARENTID is kept as sent from the
			// main model.
			if (CollectionUtils.isNotEmpty(longs) && longs.contains(fparentid)) {
				continue;
			}
			// 要到主模型上面去匹配父级
			Dimension mainDimension = mainModelCacheHelper.getDimension(fdimensionid);
			if (mainDimension == null) {
				continue;
			}
			QFilter filter2 = new QFilter("id", "=", fparentid);
			DynamicObjectCollection mainModelParentCollection = QueryServiceHelper.query("eb_viewmember", "number, id", filter2.toArray());
			if (CollectionUtils.isEmpty(mainModelParentCollection)) {
				continue;
			}
			String mainMemberNumber = mainModelParentCollection.get(0).getString("number");
			Map<Long, String> mainDimensionViewIdMap = mainDimensionViewMap.get(mainDimension.getNumber());
			Map<String, Long> subViewIdMap = subDimensionViewMap.get(mainDimension.getNumber());
			String fnumber = next.getString("FNUMBER");
			if (mainDimensionViewIdMap == null || subViewIdMap == null) {
				continue;
			}
			// A view is matched across models by its number within the same dimension number. The
			// main view ID gives the view number, and that number gives the sub view ID.
			String viewNumber = mainDimensionViewIdMap.get(fviewid);
			Long subViewId = subViewIdMap.get(viewNumber);
			// When the sub model has the matching view, the parent is found by number in that
			// view. If it is not there, the dimension root is used. If neither exists, the row is
			// left unchanged.
			if (IDUtils.isNotEmptyLong(subViewId)) {
				// 子模型中找父
				QFilter filter3 = new QFilter("number", "=", mainMemberNumber);
				filter3.and("view", "=", subViewId);
				filter3.and(subModelFilter);
				DynamicObjectCollection subParentMemberCollection = QueryServiceHelper.query("eb_viewmember", "number, id, longnumber,level", filter3.toArray());

				QFilter filter4 = new QFilter("view", "=", subViewId);
				filter4.and("number", "=", mainDimension.getNumber());
				filter4.and(subModelFilter);
				DynamicObjectCollection rootMemberCollection = QueryServiceHelper.query("eb_viewmember", "number, id, longnumber, level", filter4.toArray());
				if (CollectionUtils.isNotEmpty(subParentMemberCollection)) {
					next.put("FPARENTID", subParentMemberCollection.get(0).getLong("id"));
					// The long number is the parent's long number joined to the member number with
					// "!". For example, "Entity!E01" with "E02" gives "Entity!E01!E02".
					next.put("FLONGNUMBER", subParentMemberCollection.get(0).getString("longnumber") + "!" + fnumber);
					next.put("FLEVEL", subParentMemberCollection.get(0).getInt("level") + 1);
					// 合集中存放父级ID，后续需要更新为非叶子节点
					parentMemberIdSet.add(subParentMemberCollection.get(0).getLong("id"));
				} else if (CollectionUtils.isNotEmpty(rootMemberCollection)) {
					next.put("FPARENTID", rootMemberCollection.get(0).getLong("id"));
					next.put("FLONGNUMBER", mainDimension.getNumber() + "!" + fnumber);
					// 第二个层级固定是2
					next.put("FLEVEL", 2);

					parentMemberIdSet.add(rootMemberCollection.get(0).getLong("id"));
				}
				continue;
			}
			// 在主模型上面找父级成员（全路径）
			Member parent = mainModelCacheHelper.getMember(mainDimension.getNumber(), fviewid, mainMemberNumber);
			Long id = parent.getId();
			if (longs.contains(id)) {
				next.put("FPARENTID", parent.getId());
				next.put("FLONGNUMBER", parent.getLongNumber() + "!" + fnumber);
				next.put("FLEVEL", parent.getLevel() + 1);
				// 合集中存放父级ID，后续需要更新为非叶子节点
				parentMemberIdSet.add(parent.getId());
			} else {
				// 其余层级都挂在根节点下，Entity默认存在
				Member root = mainModelCacheHelper.getMember(mainDimension.getNumber(), fviewid, SysDimensionEnum.Entity.getNumber());
				next.put("FPARENTID", root.getId());
				next.put("FLONGNUMBER", root.getLongNumber() + "!" + fnumber);
				next.put("FLEVEL", root.getLevel() + 1);
				// 合集中存放父级ID，后续需要更新为非叶子节点
				parentMemberIdSet.add(root.getId());
			}
		}

		// 更新父级的叶子节点,批量更新要操作的成员
		if (CollectionUtils.isNotEmpty(parentMemberIdSet)) {
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("update " + tableName + " set fisleaf = '0' where ", new Object[0]);
			sqlBuilder.appendIn(" fid ", parentMemberIdSet.toArray());
			DB.execute(DBRoute.of("epm"), sqlBuilder);
		}
	}

	/**
	 * 调整维度成员的上下级关系，父成员在子模型中存在数据引用时记录错误并移除该成员
	 */
	private void handleDimSlip(JSONObject dimJson, Map<String, Map<String, String>> syncErrorNumberMap, String tableName, IModelCacheHelper subModelCacheHelper, IModelCacheHelper mainModelCacheHelper) {
		if (dimJson == null) return;
		if (StringUtils.isBlank(tableName)) return;

		JSONArray jsonArray = dimJson.getJSONArray(tableName);
		DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(tableName);
		if (enumByTableName == null) return;

		String numberFlag = enumByTableName.getFnumber().toUpperCase();
		Long subModelId = subModelCacheHelper.getModelobj().getId();

		// 初始化引用检查缓存
		Map<Long, CheckQuote> checkQuoteMap = new LinkedHashMap<>(16);
		Member rootMember = null;
		Set<Long> parentMemberIdSet = new HashSet<>(16);

		// 预收集所有当前批次要处理的 ID，用于快速判断父节点是否在同一批次中
		Set<Long> idsInJson = new HashSet<>(16);

		// 记录需要校验数据引用的父成员
		Map<Long, Set<Long>> dimCheckQuoteParentIdSetMap = new HashMap<>(16);
		// ========== 第一遍：校验数据引用情况
		for (Object obj : jsonArray) {
			JSONObject jsonObject = (JSONObject) obj;
			if (!jsonObject.containsKey("FID")) continue;

			String fidStr = jsonObject.getString("FID");
			Long fid = IDUtils.toLong(fidStr);
			if (IDUtils.isEmptyLong(fid)) {
				continue;
			}
			idsInJson.add(fid);
			String fparentid = jsonObject.getString("FPARENTID");
			Long parentId = IDUtils.toLong(fparentid);
			if (IDUtils.isEmptyLong(parentId)) continue;

			Long fdimensionid = jsonObject.getLong("FDIMENSIONID");
			Dimension dimension = mainModelCacheHelper.getDimension(fdimensionid);
			if (dimension == null) continue;

			// 1. 父要校验数据引用ID
			Dimension subModelDimension = subModelCacheHelper.getDimension(dimension.getNumber());
			if (subModelDimension == null) {
				continue;
			}
			Member mainModelParentMember = dimension.getStructOfMember(parentId);
			if (mainModelParentMember != null) {
				Member subModelParentMember = subModelDimension.getStructOfMember(mainModelParentMember.getNumber());
				if (subModelParentMember != null) {
					Set<Long> longs = dimCheckQuoteParentIdSetMap.computeIfAbsent(subModelDimension.getId(), t -> new HashSet<>(16));
					longs.add(subModelParentMember.getId());
				}
			}

			// 2. 子要校验数据引用ID
			Member mainModelMember = dimension.getStructOfMember(fid);
			if (mainModelMember != null) {
				Member subModelMember = subModelDimension.getStructOfMember(mainModelMember.getNumber());
				if (subModelMember != null) {
					Set<Long> longs = dimCheckQuoteParentIdSetMap.computeIfAbsent(subModelDimension.getId(), t -> new HashSet<>(16));
					longs.add(subModelMember.getId());
				}
			}
		}

		// 查询并记录存在数据引用的成员
		Map<Long, Set<Long>> hasQuoteMemberIdSetMap = new HashMap<>(16);
		for (Map.Entry<Long, Set<Long>> entry : dimCheckQuoteParentIdSetMap.entrySet()) {
			Long dimensionId = entry.getKey();
			Set<Long> parentIdSet = entry.getValue();
			// One CheckQuote is built per sub-model dimension from every parent and member ID
			// gathered above, so references are checked in one batch per dimension rather than per
			// row.
			CheckQuote checkQuote = checkQuoteMap.computeIfAbsent(dimensionId, t -> QuoteBuilder.build(subModelId, dimensionId, parentIdSet));
			// 存在数据引用的成员
			Set<Long> longs = MemberQuote.get().checkDataQuote(checkQuote);
			Set<Long> longs1 = hasQuoteMemberIdSetMap.computeIfAbsent(dimensionId, t -> new HashSet<>(16));
			longs1.addAll(longs);
		}
		String errorDesc = ResManager.loadKDString("此成员在子体系的中存在数据，不能同步该成员将子体系的成员更新为非明细。","BgmdMainSubModelSyncService_9","epm-eb-formplugin",new Object[0]);
		// ========== 第二遍：调整上级关系 ==========
		Iterator<Object> iterator = jsonArray.iterator();
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			JSONObject jsonObject = (JSONObject) obj;
			if (!jsonObject.containsKey("FID")) continue;

			String fparentid = jsonObject.getString("FPARENTID");
			Long parentId = IDUtils.toLong(fparentid);
			if (IDUtils.isEmptyLong(parentId)) continue;

			Long fdimensionid = jsonObject.getLong("FDIMENSIONID");
			Dimension dimension = mainModelCacheHelper.getDimension(fdimensionid);
			if (dimension == null) continue;

			Dimension subModelDimension = subModelCacheHelper.getDimension(dimension.getNumber());
			if (subModelDimension == null) continue;

			String dimensionNumber = dimension.getNumber();
			// 1.处理根节点
			if (rootMember == null) {
				QFilter filter = new QFilter("model", "=", subModelId);
				filter.and(new QFilter("number", "=", dimensionNumber));
				DynamicObject rootMemberObj = QueryServiceHelper.queryOne(enumByTableName.getFormID(), "id", new QFilter[]{filter});
				if (rootMemberObj != null) {
					rootMember = subModelDimension.getStructOfMember(rootMemberObj.getLong("id"));
				}
			}
			Long rootMemberId = 0L;
			if (rootMember != null) {
				rootMemberId = rootMember.getId();
			}

			// 2. 处理父节点：父节点不在本次同步范围时，尝试在子模型中找父，找不到则挂到根节点
			String fnumber = jsonObject.getString(numberFlag);
			// Parents outside this batch are resolved by number in the sub model. A parent found
			// there with data references rejects the member. A parent missing from the sub model
			// puts the member under the dimension root at level 2.
			if (!idsInJson.contains(parentId)) {
				Member mainModelParentMember = dimension.getStructOfMember(parentId);
				if (mainModelParentMember != null) {
					Member subModelParentMember = subModelDimension.getStructOfMember(mainModelParentMember.getNumber());
					if (subModelParentMember == null) {
						// 在子模型父不存在，挂上级
						jsonObject.put("FPARENTID", rootMemberId);
						// A member placed under the root gets a long number of the dimension
						// number, "!", and its own number. For example, with "Account" and "A01"
						// it becomes "Account!A01". Level 2 is the first level below the root.
						jsonObject.put("FLONGNUMBER", dimensionNumber + "!" + fnumber);
						jsonObject.put("FLEVEL", 2);
						parentMemberIdSet.add(rootMemberId);
					} else {
						Set<Long> longs = hasQuoteMemberIdSetMap.get(subModelDimension.getId());
						if (CollectionUtils.isNotEmpty(longs) && longs.contains(subModelParentMember.getId())) {
							// Errors are grouped by form ID, then by member number. A second error
							// for the same number is joined with ";", for example "desc;desc".
							Map<String, String> map = syncErrorNumberMap.computeIfAbsent(enumByTableName.getFormID(), t -> new HashMap<>(16));
							String errorInfoStr = map.get(fnumber);
							if (StringUtils.isBlank(errorInfoStr)) {
								map.put(fnumber, errorDesc);
							} else {
								map.put(fnumber, String.join(";", errorInfoStr, errorDesc));
							}
							// The member is removed so it is never written to the sub model. The
							// row is skipped before any of its hierarchy fields are rewritten.
							iterator.remove();
							continue;
						}
						// 在子模型父存在，挂载中级
						jsonObject.put("FPARENTID", subModelParentMember.getId());
						jsonObject.put("FLONGNUMBER", subModelParentMember.getLongNumber() + "!" + fnumber);
						// The child's level is one more than the sub-model parent's. A parent at
						// level 3 gives level 4.
						jsonObject.put("FLEVEL", subModelParentMember.getLevel() + 1);
						parentMemberIdSet.add(subModelParentMember.getId());
					}
				} else {
					// 在子模型父不存在，挂上级
					jsonObject.put("FPARENTID", rootMemberId);
					jsonObject.put("FLONGNUMBER", dimensionNumber + "!" + fnumber);
					jsonObject.put("FLEVEL", 2);
					parentMemberIdSet.add(rootMemberId);
				}
			} else {
				// 父节点在本次同步范围内
				long subModelParentId = 0L;
				Member mainModelParentMember = dimension.getStructOfMember(parentId);
				if (mainModelParentMember != null){
					Member subModelParentMember = subModelDimension.getStructOfMember(mainModelParentMember.getNumber());
					if (subModelParentMember != null){
						subModelParentId = subModelParentMember.getId();
					}
				}
				Set<Long> longs = hasQuoteMemberIdSetMap.get(subModelDimension.getId());
				// 判断该成员的父是否存在数据
				if (CollectionUtils.isNotEmpty(longs) && IDUtils.isNotEmptyLong(subModelParentId)
						&& (longs.contains(subModelParentId))) {
					Map<String, String> map = syncErrorNumberMap.computeIfAbsent(enumByTableName.getFormID(), t -> new HashMap<>(16));
					String errorInfoStr = map.get(fnumber);
					if (StringUtils.isBlank(errorInfoStr)) {
						map.put(fnumber, errorDesc);
					} else {
						map.put(fnumber, String.join(";", errorInfoStr, errorDesc));
					}
					iterator.remove();
				}
			}
			String fisleaf = jsonObject.getString("FISLEAF");
			if (StringUtils.equals(fisleaf, "0")) {
			}
		}

		// 批量更新叶子节点
		if (CollectionUtils.isNotEmpty(parentMemberIdSet)) {
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("update " + tableName + " set fisleaf = '0' where ", new Object[0]);
			sqlBuilder.appendIn(" fid ", parentMemberIdSet.toArray());
			DB.execute(DBRoute.of("epm"), sqlBuilder);
		}


	}

	/**
	 * 根据模型编号查询模型对象
	 */
	public DynamicObject queryModelObj(String modelNumber) {
		if (StringUtils.isBlank(modelNumber)) {
			return null;
		}
		return QueryServiceHelper.queryOne("epm_model",
				"id, shownumber, name, parentnumber, datasource.id, syncstatus, syncdate",
				new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
	}

	/**
	 * 根据子模型编号查询主模型对象
	 */
	public DynamicObject queryMainModelObj(String subModelNumber) {
		if (StringUtils.isBlank(subModelNumber)) {
			return null;
		}
		// Any query failure is logged, and the method returns null, the same as when the model is
		// not found.
		try {
			DynamicObject subModelObj = QueryServiceHelper.queryOne("epm_model", "parentnumber, id",
					new QFilter[]{new QFilter("shownumber", "=", subModelNumber)});
			if (subModelObj == null) {
				return null;
			} else {
				// The main model is found through the sub model's parentnumber, matched against
				// shownumber.
				String mainModelNumber = subModelObj.getString("parentnumber");
				return QueryServiceHelper.queryOne("epm_model", "id, shownumber, name, parentnumber, syncstatus, syncdate",
						new QFilter[]{new QFilter("shownumber", "=", mainModelNumber)});
			}
		} catch (Exception exception) {
			log.error(exception);
			return null;
		}
	}

	/**
	 * 获取同步状态描述
	 *
	 * @param syncStatus 同步状态
	 * @return 状态描述
	 */
	public static String getSyncStatusDesc(String syncStatus) {
		// Returns null for a status that has no entry in the description map.
		return BgmdMainSubModelSyncConstant.CHANGE_TYPE_DESC_MAP.get(syncStatus);
	}

}
