package kd.epm.eb.formplugin.sonmodel.sync.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BgmdMainSubModelSyncService {

	/**
	 * Returns template number mapped to reference error messages for tasks, rolling budget and
	 * template permissions. The result is empty for an empty idSet or when no templates are found.
	 * Ids with no template row are not checked.
	 */
	private Map<String, List<String>> checkTemplateIsReferenced(Set<Long> idSet) {
		Map<String, List<String>> result = new HashMap<>(16);
		if (CollectionUtils.isEmpty(idSet)) {
			return result;
		}
		QFilter filter;
		filter = new QFilter("id", "in", idSet);
		Map<Long, String> idNumberMap = new HashMap<>(16);
		DynamicObjectCollection templateList = QueryServiceHelper.query("eb_templateentity", "id, number", filter.toArray());
		if (CollectionUtils.isEmpty(templateList)) {
			return result;
		}
		for (DynamicObject dynamicObject : templateList) {
			idNumberMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
		}
		Set<Long> toDeleteTemplateIds = idNumberMap.keySet();
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_task", "name, entryentity.templateid"
				, new QFilter[]{new QFilter("entryentity.templateid", "in", toDeleteTemplateIds)});
		if (dynamicObjects != null && dynamicObjects.size() > 0) {
			for (DynamicObject dynamicObject : dynamicObjects) {
				Long templateId = dynamicObject.getLong("entryentity.templateid");
				// Every task row gets the same message, listing the names of all referencing
				// tasks, not only the tasks that use this template.
				List<String> errorResultList = result.computeIfAbsent(idNumberMap.get(templateId), t-> new ArrayList<>(16));
				errorResultList.add(
						ResManager.loadKDString(
								"所选模板已被任务“%s”引用，不允许删除。",
								"BgTemplateListPlugin_16", "epm-eb-formplugin", dynamicObjects.stream().map(e -> e.getString("name")).collect(Collectors.toSet())));
			}
		}

		// 检查滚动预算有没有引用
		DynamicObjectCollection query = QueryServiceHelper.query("eb_rollconfig"
				, "rolltemplate.fbasedataid"
				, new QFilter[]{new QFilter("rolltemplate.fbasedataid", "in", toDeleteTemplateIds)});
		if (CollectionUtils.isNotEmpty(query)) {
			for (DynamicObject dynamicObject : query) {
				Long templateId = dynamicObject.getLong("rolltemplate.fbasedataid");
				List<String> errorResultList = result.computeIfAbsent(idNumberMap.get(templateId), t-> new ArrayList<>(16));
				errorResultList.add(
						ResManager.loadKDString(
								"所选模板已被滚动预算引用，不允许删除。",
								"BgTemplateListPlugin_40", "epm-eb-formplugin"));
			}
		}

		// 模板是否被预算模板或编制方案权限引用
		DynamicObjectCollection query1 = QueryServiceHelper.query("eb_templateorg", "template", new QFilter[]{new QFilter("template", "in", toDeleteTemplateIds)});
		DynamicObjectCollection query2 = QueryServiceHelper.query("eb_templateuser_entity", "templateid", new QFilter[]{new QFilter("templateid", "in", toDeleteTemplateIds)});
		// Both result sets are looped whenever either one has rows; the loop over an empty
		// collection simply does nothing.
		if (CollectionUtils.isNotEmpty(query1) || CollectionUtils.isNotEmpty(query2)) {
			for (DynamicObject dynamicObject : query1) {
				Long templateId = dynamicObject.getLong("template");
				List<String> errorResultList = result.computeIfAbsent(idNumberMap.get(templateId), t-> new ArrayList<>(16));
				errorResultList.add(
						ResManager.loadKDString(
								"模板已被编制方案或预算模板权限引用，不允许删除。",
								"BgTemplateListPlugin_42", "epm-eb-formplugin"));
			}
			for (DynamicObject dynamicObject : query2) {
				Long templateId = dynamicObject.getLong("templateid");
				List<String> errorResultList = result.computeIfAbsent(idNumberMap.get(templateId), t-> new ArrayList<>(16));
				errorResultList.add(
						ResManager.loadKDString(
								"模板已被编制方案或预算模板权限引用，不允许删除。",
								"BgTemplateListPlugin_42", "epm-eb-formplugin"));
			}
		}
		return result;
	}

	/**
	 * Deletes the synced base data from the sub-model for each form id. Members that are
	 * referenced, or are inner or outer orgs, are removed from the caller's id sets, and their
	 * reasons go into syncErrorNumberMap keyed by form id and then member number. The model form
	 * id is always skipped.
	 */
	private void deleteSubModelSync(Map<String, Set<Long>> deleteParam, Map<String, Map<String, String>> syncErrorNumberMap, Long subModelId, IModelCacheHelper subModelCacheHelper) {
		if (deleteParam == null || deleteParam.size() <= 0) {
			return;
		}
		Map<Long, CheckQuote> checkQuoteMap = new LinkedHashMap<>(16);
		String entityHasInnerOrOutOrgErrorInfo = ResManager.loadKDString(
				"该组织在子体系中存在往来组织，同步删除失败。",
				"",
				"epm-eb-formplugin");
		for (Map.Entry<String, Set<Long>> entry : deleteParam.entrySet()) {
			String formId = entry.getKey();
			Set<Long> idSet = entry.getValue();
			// Entries for the model form and empty id sets are skipped, so no parent-leaf update
			// runs for them.
			if (StringUtils.equals(DataModelTransEnum.model.getFormID(), formId) || CollectionUtils.isEmpty(idSet)) {
				continue;
			}
			DataModelTransEnum dataModelTransEnum = DataModelTransEnum.getEnumByFormID(formId);
			if (dataModelTransEnum == null) {
				continue;
			}

			Set<Long> toDeleteParentIds = new HashSet<>(16);
			Iterator<Long> iterator = idSet.iterator();

			// 视图成员，如果有往来组织类型的成员，过滤掉,不参与删除
			if (StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
				QFilter filter;
				filter = new QFilter("id", "in", idSet);
				DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember"
						, "id, number, view, parent, memberid, dimension.number, dimension, isouterorg,isinnerorg"
						, filter.toArray());
				Map<Long, DynamicObject> viewMemberObjMap = new HashMap<>(16);
				for (DynamicObject dynamicObject : query) {
					viewMemberObjMap.put(dynamicObject.getLong("id"), dynamicObject);
				}
				while (iterator.hasNext()) {
					Long next = iterator.next();
					DynamicObject dynamicObject = viewMemberObjMap.get(next);
					if (dynamicObject != null) {
						String baseDataNum = dynamicObject.getString("number");
						boolean isouterorg = dynamicObject.getBoolean("isouterorg");
						boolean isinnerorg = dynamicObject.getBoolean("isinnerorg");
						if (isouterorg || isinnerorg) {
							Map<String, String> map = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
							String errorInfoStr = map.get(baseDataNum);
							if (StringUtils.isBlank(errorInfoStr)) {
								map.put(baseDataNum, entityHasInnerOrOutOrgErrorInfo);
							} else {
								// The org error is put in front of any message already stored for
								// the number.
								String errorInfo = String.join(";", entityHasInnerOrOutOrgErrorInfo, errorInfoStr);
								map.put(baseDataNum, errorInfo);
							}
							iterator.remove();
						}
					}
				}
			}

			// 模板有引用，则过滤掉
			if (DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formId)) {
				// Errors come back keyed by template number, and a null key is possible when a
				// referencing row's template id was not found. Numbers are turned back into ids
				// below so those templates can be dropped from idSet.
				Map<String, List<String>> errorIdMap = checkTemplateIsReferenced(idSet);
				// 引用结果按模板编码返回，需换算回模板id
				Map<String, Long> templateNumberIdMap = new HashMap<>(16);
				if (!errorIdMap.isEmpty()) {
					DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id, number", new QFilter("id", "in", idSet).toArray());
					for (DynamicObject template : templates) {
						templateNumberIdMap.put(template.getString("number"), template.getLong("id"));
					}
				}
				for (Map.Entry<String, List<String>> stringListEntry : errorIdMap.entrySet()) {
					Map<String, String> map = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
					String key = stringListEntry.getKey();
					List<String> value = stringListEntry.getValue();
					// computeIfAbsent keeps any error already stored for this template number and
					// does not merge in the new one.
					map.computeIfAbsent(key, t -> String.join(";", value));
					Long templateId = templateNumberIdMap.get(key);
					if (templateId != null) {
						idSet.remove(templateId);
					}
				}
			} else if (DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formId) || DataModelTransEnum.bizruleset.getFormID().equalsIgnoreCase(formId)) {
				// 这两类数据不检查引用，直接删除
			} else {
				SysDimensionEnum enumByMemberTreemodel = SysDimensionEnum.getEnumByMemberTreemodel(formId);
				if (DataModelTransEnum.userdefine.getFormID().equalsIgnoreCase(formId)) {
					QFilter filter = new QFilter("id", "in", idSet);
					DynamicObjectCollection query = QueryServiceHelper.query(formId, "id, dimension", filter.toArray());
					Map<Long, Set<Long>> userdefineDimensionIdsMap = new HashMap<>(16);
					for (DynamicObject dynamicObject : query) {
						long dimension = dynamicObject.getLong("dimension");
						long id = dynamicObject.getLong("id");
						Set<Long> longs = userdefineDimensionIdsMap.computeIfAbsent(dimension, t -> new HashSet<>(16));
						longs.add(id);
					}
					Set<Long> hasQuoteIds = null;
					for (Map.Entry<Long, Set<Long>> entry1 : userdefineDimensionIdsMap.entrySet()) {
						Long dimensionId = entry1.getKey();
						Set<Long> value = entry1.getValue();
						QFilter filter2 = new QFilter("id", "in", idSet);
						// This query selects by the full idSet, not just this dimension's members,
						// so each pass sees every member still left to delete.
						DynamicObjectCollection query2 = QueryServiceHelper.query(formId, "id, number, parent", filter2.toArray());
						Map<Long, DynamicObject> wantToDeleteMap = new HashMap<>(16);
						for (DynamicObject dynamicObject : query2) {
							wantToDeleteMap.put(dynamicObject.getLong("id"), dynamicObject);
						}

						// Check objects are cached per dimension id across every form id in
						// deleteParam, so the first member set built for a dimension is the one
						// checked later as well.
						CheckQuote checkQuote = checkQuoteMap.computeIfAbsent(dimensionId, t -> QuoteBuilder.build(subModelId, dimensionId, value));
						checkQuote.setCheckChild(true);
						hasQuoteIds = MemberQuote.get().checkQuote(checkQuote);
						QuoteCheckResult quoteCheckResult = MemberQuote.get().checkQuoteResult(checkQuote);
						String errorInfo = quoteCheckResult.getMsg();
						// A new iterator is passed each pass, so members removed for one dimension
						// stay removed when the next dimension is checked.
						removeMemberIdIfHasQuote(hasQuoteIds, wantToDeleteMap, idSet.iterator(), formId, toDeleteParentIds, errorInfo, syncErrorNumberMap);
					}
				} else {
					// 从数据模型中获取维度类型表单的，维度id
					if (enumByMemberTreemodel != null) {
						String number = enumByMemberTreemodel.getNumber();
						Dimension dimension = subModelCacheHelper.getDimension(number);
						Set<Long> hasQuoteIds = null;
						QFilter filter = new QFilter("id", "in", idSet);
						String selectFields = "id, number, parent";
						if (DataModelTransEnum.Entity.getFormID().equalsIgnoreCase(formId)) {
							selectFields += ", isouterorg, isinnerorg";
						}
						DynamicObjectCollection query = QueryServiceHelper.query(formId, selectFields, filter.toArray());
						Map<Long, DynamicObject> wantToDeleteMap = new HashMap<>(16);
						for (DynamicObject dynamicObject : query) {
							wantToDeleteMap.put(dynamicObject.getLong("id"), dynamicObject);
						}
						if (dimension != null) {
							CheckQuote checkQuote = checkQuoteMap.computeIfAbsent(dimension.getId(), t -> QuoteBuilder.build(subModelId, dimension.getId(), idSet));
							checkQuote.setCheckChild(true);
							hasQuoteIds = MemberQuote.get().checkQuote(checkQuote);
							QuoteCheckResult quoteCheckResult = MemberQuote.get().checkQuoteResult(checkQuote);
							// The quote check for this dimension is built from the whole idSet,
							// and reused if the same dimension id appears again for another form
							// id in this call.
							String errorInfo = quoteCheckResult.getMsg();
							// Passing the shared iterator removes quoted members from idSet
							// itself, so they are left out of the delete below.
							removeMemberIdIfHasQuote(hasQuoteIds, wantToDeleteMap, iterator, formId, toDeleteParentIds, errorInfo, syncErrorNumberMap);
							// 过滤掉往来组织
							if (DataModelTransEnum.Entity.getFormID().equalsIgnoreCase(formId)) {
								// A fresh iterator is needed here because the one passed to
								// removeMemberIdIfHasQuote has already been run to the end; the
								// same iterator would yield nothing.
								iterator = idSet.iterator();
								while (iterator.hasNext()) {
									Long next = iterator.next();
									DynamicObject dynamicObject = wantToDeleteMap.get(next);
									if (dynamicObject == null) {
										continue;
									}
									String baseDataNum = dynamicObject.getString("number");
									boolean isouterorg = dynamicObject.getBoolean("isouterorg");
									boolean isinnerorg = dynamicObject.getBoolean("isinnerorg");
									if (isouterorg || isinnerorg) {
										Map<String, String> map = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
										String errorInfoStr = map.get(baseDataNum);
										if (StringUtils.isBlank(errorInfoStr)) {
											map.put(baseDataNum, entityHasInnerOrOutOrgErrorInfo);
										} else {
											errorInfo = String.join(";", entityHasInnerOrOutOrgErrorInfo, errorInfoStr);
											map.put(baseDataNum, errorInfo);
										}
										iterator.remove();
									}
								}
							}
						}
					}
				}

			}

			// 删除
			String tableName = dataModelTransEnum.getTableName();

			// Main/sub relation rows are deleted before the member rows, and only for ids that
			// survived filtering.
			if (CollectionUtils.isNotEmpty(idSet)) {
				String subModelNumber = subModelCacheHelper.getModelobj().getNumber();
				if (CollectionUtils.isNotEmpty(idSet)) {
					// 查询主子体系数据集关系
					Set<Long> toDeleteMainSubModelBaseReleIds = queryDeleteMainSubModelBaseRele(subModelNumber, idSet);
					// 删除主子体系数据集关系
					deleteMainSubModelBaseRele(toDeleteMainSubModelBaseReleIds);
				}
				deleteSubModelData(dataModelTransEnum, idSet);
			}

			// 是否需要更新父成员的状态为叶子
			updateParentIsLeaf(toDeleteParentIds, formId, tableName);
		}
	}

	/**
	 * A parent is marked as a leaf only when no row of the form still points to it. This check
	 * runs after the delete, so only children that remain are counted.
	 */
	private void updateParentIsLeaf(Set<Long> toDeleteParentIds, String formId, String tableName) {
		if (CollectionUtils.isNotEmpty(toDeleteParentIds)) {
			DynamicObjectCollection parent = QueryServiceHelper.query(formId, "id, parent", new QFilter[]{new QFilter("parent", "in", toDeleteParentIds)});
			if (CollectionUtils.isEmpty(parent)) {
				updateMemberToLeaf(toDeleteParentIds, tableName);
			} else {
				// 更新父成员为叶子成员
				Set<Long> toUpdateParentIds = new HashSet<>(16);
				Set<Long> hasParentIds = new HashSet<>(16);
				for (DynamicObject dynamicObject : parent) {
					long parentId = dynamicObject.getLong("parent");
					hasParentIds.add(parentId);
				}
				for (Long toDeleteParentId : toDeleteParentIds) {
					if (hasParentIds.contains(toDeleteParentId)) {
						continue;
					}
					toUpdateParentIds.add(toDeleteParentId);
				}
				updateMemberToLeaf(toUpdateParentIds, tableName);
			}
		}
	}

	/**
	 * Removes quoted ids from the set behind the iterator and records their error under the member
	 * number. Unquoted members add their parent to toDeleteParentIds so the parent can be reset to
	 * leaf. If hasQuoteIds is empty nothing runs, so no parents are collected at all in that case.
	 */
	private void removeMemberIdIfHasQuote(Set<Long> hasQuoteIds, Map<Long, DynamicObject> wantToDeleteMap, Iterator<Long> iterator, String formId, Set<Long> toDeleteParentIds, String errorInfo, Map<String, Map<String, String>> syncErrorNumberMap) {
		if (CollectionUtils.isNotEmpty(hasQuoteIds)) {
			while (iterator.hasNext()) {
				Long id = iterator.next();
				DynamicObject dynamicObject = wantToDeleteMap.get(id);
				if (dynamicObject == null) {
					continue;
				}
				String baseDataNum = dynamicObject.getString("number");
				long parent = dynamicObject.getLong("parent");
				if (hasQuoteIds.contains(id)) {
					Map<String, String> map = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
					String errorInfoStr = map.get(baseDataNum);
					if (StringUtils.isBlank(errorInfoStr)) {
						map.put(baseDataNum, errorInfo);
					} else {
						// A new message is put in front of any error already stored, joined with
						// ";", for example "quote msg;earlier msg".
						errorInfo = String.join(";", errorInfo, errorInfoStr);
						map.put(baseDataNum, errorInfo);
					}
					iterator.remove();
				} else {
					toDeleteParentIds.add(parent);
				}
			}
		}
	}

	/**
	 * 查询需要删除的主子关系
	 * @param subModelNumber 子体系编码
	 * @param toDeleteReleDataIds 需要删除的关系数据ID
	 * @return 需要删除的主子关系分录ID
	 */
	private Set<Long> queryDeleteMainSubModelBaseRele(String subModelNumber, Set<Long> toDeleteReleDataIds) {

		Set<Long> toDeleteMainSubModelBaseReleIds = new HashSet<>(16);
		SqlBuilder sqlBuilder = new SqlBuilder();
		// The relation rows are limited to the sub-model number, so relations under other models
		// with the same data ids are left alone.
		sqlBuilder.append("select b.fentryid from t_eb_mainsubmodel a, t_eb_mainsubmodel_rele b where a.fid = b.fid and a.fnumber = ? and ", subModelNumber);
		sqlBuilder.appendIn(" b.freledataid ", toDeleteReleDataIds.toArray());
		DataSet dataSet = DB.queryDataSet("queryMainSubModelBase", DBRoute.of("epm"), sqlBuilder);
		while (dataSet != null && dataSet.hasNext()) {
			Row next = dataSet.next();
			Long fid = next.getLong("fentryid");
			toDeleteMainSubModelBaseReleIds.add(fid);
		}
		return toDeleteMainSubModelBaseReleIds;
	}
	/**
	 * 删除主子关系
	 * @param toDeleteMainSubModelBaseReleIds 需要删除的主子关系
	 */
	private void deleteMainSubModelBaseRele(Set<Long> toDeleteMainSubModelBaseReleIds) {
		if (CollectionUtils.isNotEmpty(toDeleteMainSubModelBaseReleIds)) {
			SqlBuilder deleteBuilder = new SqlBuilder();
			deleteBuilder.append("delete from t_eb_mainsubmodel_rele where ");
			deleteBuilder.appendIn(" fentryid ", toDeleteMainSubModelBaseReleIds.toArray());
			DB.execute(DBRoute.of("epm"), deleteBuilder);
		}
	}

	/**
	 * 将成员更新为叶子节点
	 */
	private void updateMemberToLeaf(Set<Long> ids, String tableName) {
		if(CollectionUtils.isEmpty(ids)) {
			return;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		// The table name is joined straight into the SQL text; only the ids are bound through
		// appendIn.
		sqlBuilder.append("update " + tableName+ " set fisleaf = '1' where ");
		sqlBuilder.appendIn(" fid ", ids.toArray());
		DB.execute(DBRoute.of("epm"), sqlBuilder);
	}

	/**
	 * 删除子体系环境下的基础数据
	 * @param enumByTableName 数据模型转换枚举
	 * @param idSet 要删除的id集合
	 */
	private void deleteSubModelData(DataModelTransEnum enumByTableName, Set<Long> idSet) {
		if (CollectionUtils.isEmpty(idSet)) {
			return;
		}
		QFilter filter = new QFilter("id", "in", idSet);
		// The delete goes through the form's delete service by id, not through direct SQL.
		DeleteServiceHelper.delete(enumByTableName.getFormID(), filter.toArray());
	}
}
