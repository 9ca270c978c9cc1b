package kd.epm.eb.formplugin.applytemplate.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ApplyTemplateCfgPlugin extends ApplyTemplateCfgBasePlugin implements BeforeF7SelectListener, TabSelectListener,
		CellClickListener, RowClickEventListener {

	private IModelCacheHelper modelCacheHelper;

	/**
	 * @Description 将被引用列的key和标题构造成Map
	 */
	private HashMap<String, String> gethcolumnkeyMap() {
		ColumnList columnList = getColumnListFromParam();
		columnList.getColumns();
		List<BaseColumn> collectList = this.getReferencedColumnsInMain();
		// Collectors.toMap throws on a duplicate column key and on a null title.
		HashMap<String, String> hcolumnkeyMap = (HashMap<String, String>) collectList.stream()
				.collect(Collectors.toMap(BaseColumn::getKey, BaseColumn::getTitle));
		return hcolumnkeyMap;
	}

	/**
	 * @Description 将业务表Key和Number构造成Map
	 */
	private HashMap<String, String> getBusinessPlanSheetMap() {
		ColumnList columnList = getColumnListFromParam();
		List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
		// Throws if two tables share a tab key or a tab number is null.
		HashMap<String, String> businessPlanSheetMap = (HashMap<String, String>) bizTableConfigList.stream()
				.collect(Collectors.toMap(BizTableConfig::getTabKey, BizTableConfig::getTabNumber));
		return businessPlanSheetMap;
	}

	/**
	 * 导入事件
	 */
	private void handleImportClick() {
		List<ApplyTemplateDimCfgEntity> dimCfgList = this.getDimCfgList();
		// Import needs at least one dimension configured with the business-plan use type.
		List<ApplyTemplateDimCfgEntity> collect = dimCfgList.stream().filter(t -> StringUtils.equals(t.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue())).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(collect)) {
			getView().showTipNotification(ResManager.loadKDString("请选择关联的业务计划维度。", "ApplyTemplateCfgPlugin_6", "epm-eb-formplugin"));
			return;
		}

		HashMap<String, List<BizTableConfig>> relationship = this.getRelationship();
		Map<String, String> hcolumnkeyMap = this.gethcolumnkeyMap();
		Map<String, Object> customParams = new HashMap<>(16);
		// Lists and maps go to the import page as Base64 strings. The action id passed below
		// routes its result back into closedCallBack.
		customParams.put("dimCfgList", SerializationUtils.serializeToBase64(dimCfgList));
		customParams.put("model", this.getModelId());
		customParams.put("viewIds", SerializationUtils.serializeToBase64(this.getViewIds()));
		customParams.put("busModelId", this.getBusModelId());
		customParams.put("hcolumnkeyMap", SerializationUtils.serializeToBase64(hcolumnkeyMap));
		customParams.put("relationship", SerializationUtils.serializeToBase64(relationship));
		String plugin = ApplyTemplateDimRangeImportPlugin.class.getName();
		String caption = ResManager.loadKDString("申报模板维度成员范围导入", "ApplyTemplateCfgPlugin_other_03", "epm-eb-formplugin");
		BgApplyBillUtils.getInstance()
				.showImportBasePage(getView(), this, caption, plugin, "eb_apptemplate_cfgimport", customParams, new SchemeAssignDimGroup());
	}

	/**
	 * 只有指标列才有指标key（即hcolumnkey），所以这里分组是将指标列进行分组
	 */
	private HashMap<String, List<BizTableConfig>> getRelationship() {
		ColumnList columnList = getColumnListFromParam();
		Collection<BaseColumn> columns = columnList.getColumns();
		List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();

		// The filter and the grouping must list the same five column types: the grouping's last
		// branch casts to NumberColumn, so any other type that passed the filter would throw
		// ClassCastException.
		Map<String, List<BaseColumn>> groupedByHcolumnkey = columns.stream().filter(column -> {
			if (column instanceof MeasureColumn) {
				return ((MeasureColumn) column).getHcolumnkey() != null;
			} else if ((Object) column instanceof RelationValueColumn) {
				return ((RelationValueColumn) (Object) column).getHcolumnkey() != null;
			} else if (column instanceof CalculateColumn) {
				return ((CalculateColumn) column).getHcolumnkey() != null;
			} else if (column instanceof DimensionDataColumn) {
				return ((DimensionDataColumn) column).getHcolumnkey() != null;
			} else if (column instanceof NumberColumn) {
				return ((NumberColumn) column).getHcolumnkey() != null;
			} else {
				return false;
			}
		}).collect(Collectors.groupingBy(column -> {
			if (column instanceof MeasureColumn) {
				return ((MeasureColumn) column).getHcolumnkey();
			} else if ((Object) column instanceof RelationValueColumn) {
				return ((RelationValueColumn) (Object) column).getHcolumnkey();
			} else if (column instanceof CalculateColumn) {
				return ((CalculateColumn) column).getHcolumnkey();
			} else if (column instanceof DimensionDataColumn) {
				return ((DimensionDataColumn) column).getHcolumnkey();
			} else {
				return ((NumberColumn) column).getHcolumnkey();
			}
		}));

		HashMap<String, List<BizTableConfig>> mainBudgetInfoMapList = new HashMap<>(16);
		for (Map.Entry<String, List<BaseColumn>> listEntry : groupedByHcolumnkey.entrySet()) {
			List<BaseColumn> listEntryValue = listEntry.getValue();
			List<String> bizTableKeyList = new ArrayList<>(16);
			for (BaseColumn baseColumn : listEntryValue) {
				String bizPlanTabKey = baseColumn.getBizPlanTabKey();
				if (StringUtils.isNotEmpty(bizPlanTabKey)) {
					bizTableKeyList.add(bizPlanTabKey);
				}
			}
			// Keeps the tables whose tab key appears on any column in this group. Columns without
			// a tab key are skipped, and a group with no match maps to an empty list.
			List<BizTableConfig> tableConfigList = bizTableConfigList.stream().filter(bizTableConfig -> {
				return bizTableKeyList.contains(bizTableConfig.getTabKey());
			}).collect(Collectors.toList());

			mainBudgetInfoMapList.put(listEntry.getKey(), tableConfigList);
		}
		return mainBudgetInfoMapList;
	}

	/**
	 * 回调事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		// A null return means the child page closed without data, so nothing is changed.
		if (returnData == null) {
			return;
		}
		if (StringUtils.equals(actionId, "eb_apptemplate_cfgimport")) {
			Map<String, Object> retData = (Map<String, Object>) returnData;
			Boolean importStatus = (Boolean) retData.get("status");
			List<List<Map<String, String>>> entityList
					= (List<List<Map<String, String>>>) retData.get("retData");

			// An import that returned no rows ends here without a notification.
			if (entityList.size() == 0) {
				return;
			}
			// 每个导入行按维度顺序排列；维度成员与已有行一致时只更新状态，否则新增一行
			List<String> dimRows = entityList.get(0).stream()
					.filter(e -> StringUtils.isNotEmpty(e.get("dimNumber")))
					.map(e -> e.get("dimNumber")).collect(Collectors.toList());
			// Without any dimension numbers no row key can be built, so nothing is merged.
			if (dimRows.size() == 0) {
				return;
			}

			// 获取实体
			DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity_businessplan");
			Map<String, Integer> dimRangeMap = new HashMap<>(16);
			if (entity.size() != 0) {
				for (int i = 0; i < entity.size(); i++) {
					DynamicObject entry = entity.get(i);
					// Key format: each dimension's member numbers are joined with "," and
					// dimensions with ";", in the order of the first import row's dimNumbers. For
					// example, members a1,a2 and b1 give "a1,a2;b1".
					String dimRange = dimRows.stream().map(k -> {
						DynamicObjectCollection dynamicObject = entry.getDynamicObjectCollection("entryentity_businessplan_" + k + "_name");
						List<String> nameStrList = new ArrayList<>(16);
						for (DynamicObject object : dynamicObject) {
							nameStrList.add(object.getString("fbasedataid.number"));
						}
						return StringUtils.join(nameStrList, ",");
					}).collect(Collectors.joining(";"));
					// If two entry rows produce the same key, the later row index wins.
					dimRangeMap.put(dimRange, i);
				}
			}
			for (List<Map<String, String>> list : entityList) {
				// The column list and the number-to-key map are rebuilt for every import row.
				ColumnList columnList = getColumnListFromParam();
				List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
				// 构造Map，key为businessPlanSheetNumber，value为businessPlanKey
				Map<String, String> bizTableNumberMap = bizTableConfigList.stream().collect(Collectors.toMap(BizTableConfig::getTabNumber,
						BizTableConfig::getTabKey));

				// Built the same way as the existing-row keys, so a match needs the same dimension
				// order and the same member order within each dimension.
				String dimRange = list.stream()
						.filter(e -> StringUtils.isNotEmpty(e.get("memberNum")))
						.map(e -> e.get("memberNum")).collect(Collectors.joining(";"));
				Integer index = dimRangeMap.get(dimRange);
				if (index != null) {
					// 若维度成员在列表中存在该行，只需要填写下对应的启用状态
					StringBuilder status = new StringBuilder();
					// Statuses from all entries are concatenated, so setStatus acts only when
					// exactly one entry carries the enable or disable text.
					list.forEach(e -> {
						String statusTmp = e.get("status");
						if (StringUtils.isNotEmpty(statusTmp)) {
							status.append(statusTmp);
						}
					});
					if (status.length() != 0) {
						// status被更改
						this.setStatus(status.toString(), index);
					}
					continue;
				}

				// 若维度成员不存在，则需要新增一行
				int newEntryRow = this.getModel().createNewEntryRow("entryentity_businessplan");
				for (Map<String, String> map : list) {
					// 科目
					String mainBudgetInfo = map.get("mainbudgetinfo");
					// 业务表多个以“,”分隔
					String businessPlanNumStr = map.get("businessplansheet");
					// 维度ID
					String dimId = map.get("dimId");
					// 维度编码
					String dimNumber = map.get("dimNumber");
					// 维度成员
					String memberNum = map.get("memberNum");
					String[] memberNumArray = StringUtils.split(memberNum, ",");
					// 启用状态
					String status = map.get("status");

					if (StringUtils.isNotEmpty(mainBudgetInfo)) {
						// 填值
						this.getModel().setValue(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey(), mainBudgetInfo, newEntryRow);
					}

					// 填值
					if (StringUtils.isNotEmpty(businessPlanNumStr)) {
						// "T1,T2" yields the keys of both tables. A number with no matching table
						// maps to null.
						String[] businessPlanArray = businessPlanNumStr.split(",");
						Set<String> businessPlanKeys = new HashSet<>(10);
						for (String businessPlan : businessPlanArray) {
							String businessPlanKey = bizTableNumberMap.get(businessPlan);
							businessPlanKeys.add(businessPlanKey);
						}
						if (businessPlanKeys.size() > 0) {
							String businessPlanKeyString = StringUtils.join(businessPlanKeys, ",");
							if (businessPlanKeyString != null) {
								this.getModel().setValue(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey(), businessPlanKeyString, newEntryRow);
							}
						}
					}

					if (StringUtils.isNotEmpty(dimId)) {
						String baseEntityId = this.getBaseEntityId(Long.parseLong(dimId));
						// 组装过滤条件
						QFilter filter = new QFilter("model", "=", this.getModelId());
						// Member numbers come from memberNum split on ",". Only members of the
						// current model are matched.
						filter.and("number", "in", memberNumArray);
						if (StringUtils.isNotEmpty(baseEntityId)) {
							Map<Object, DynamicObject> dynamicObjectMap =
									BusinessDataServiceHelper.loadFromCache(baseEntityId, "id", filter.toArray());
							if (dynamicObjectMap != null) {
								Set<Object> keys = dynamicObjectMap.keySet();
								// Only the ids returned by the cache load are used. The keys must
								// be Long, or toArray throws ArrayStoreException.
								Long[] idArray = keys.toArray(new Long[]{});
								// 维度成员的实体
								String colKey = "entryentity_businessplan_" + dimNumber + "_name";
								// 填值
								this.getModel().setValue(colKey, idArray, newEntryRow);
							}
						}
					}
					// status被更改
					this.setStatus(status, newEntryRow);
				}
			}
			// False means some rows failed. The rows that did come back have already been applied
			// above.
			if (importStatus) {
				getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ApplyTemplateCfgPlugin_other_04", "epm-eb-formplugin"));
			} else {
				getView().showTipNotification(ResManager.loadKDString("部分导入成功，请查看错误信息。", "ApplyTemplateCfgPlugin_other_05", "epm-eb-formplugin"));
			}
		} else {

			// Any other action id is treated as a column key of the business-plan entry. Callbacks
			// for unknown keys are ignored.
			DynamicProperty property = this.getModel().getEntryEntity("entryentity_businessplan").getDynamicObjectType().getProperty(actionId);
			if (property != null) {
				int focusRowIndex = this.getFocusRowIndex();
				if (returnData instanceof ListSelectedRowCollection) {
					ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;

					// An empty selection clears the column on the focus row.
					if (selectedRows.size() == 0) {
						// 清空数据
						this.getModel().setValue(actionId, null, focusRowIndex);
						return;
					}
					int totalRow = this.getModel().getEntryRowCount("entryentity_businessplan");
					EntryGrid entryGrid = this.getControl("entryentity_businessplan");
					List<Control> items = entryGrid.getItems();
					// Status, modifier and modify-date columns and the edited column itself are
					// excluded, so copying into a new row does not overwrite them.
					Set<String> entryKeys = items.stream().filter((item) -> {
						return !item.getKey().endsWith("_status") && !item.getKey().endsWith("_modifier") && !item.getKey().contains("_modifydate") && !item.getKey().equals(actionId);
					}).map(Control::getKey).collect(Collectors.toSet());

					List<Long> newIds = new ArrayList<>();
					// Keeps the original focus row as the source of the copied column values.
					int oldRowIndex = focusRowIndex;
					for (ListSelectedRow selectedRow : selectedRows) {
						if (focusRowIndex >= totalRow) {
							this.getModel().beginInit();
							this.getModel().createNewEntryRow("entryentity_businessplan");
							this.getModel().setValue("entryentity_businessplan_status", Boolean.valueOf(true), focusRowIndex);
							// 新行沿用原焦点行的其他列值
							for (String entryKey : entryKeys) {
								this.getModel().setValue(entryKey, this.getModel().getValue(entryKey, oldRowIndex), focusRowIndex);
							}
							this.getModel().endInit();
						}
						Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
						newIds.add(Long.parseLong(primaryKeyValue.toString()));
					}
					Object value = this.getModel().getValue(actionId, focusRowIndex);
					HashSet<Long> oldIds = new HashSet<>(16);
					if (value instanceof DynamicObjectCollection) {
						DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) value;
						dynamicObjects.forEach((e) -> {
							oldIds.add(e.getLong("fbasedataid.id"));
						});
					}

					// If the new selection still holds every old id, no member is removed and no
					// reference check is needed.
					if (newIds.containsAll(oldIds)) {
						this.getModel().setValue(actionId, newIds.toArray(), focusRowIndex);
						this.getView().updateView("entryentity_businessplan");
					} else {
						// Holds the ids in the old selection that the new selection drops, that
						// is, the members being removed.
						Set<Long> intersection = new HashSet<>(oldIds);
						intersection.removeAll(newIds);
						List<Map<String, Long>> quotedCombinations = this.getQuotedDimensionCombinations(focusRowIndex);
						Set<Long> values = new HashSet<>(16);
						for (Map<String, Long> map : quotedCombinations) {
							for (Long ids : map.values()) {
								values.add(ids);
							}
						}
						List<Long> commonElements = new ArrayList<>(values);
						// 取被移除成员与已被单据引用成员的交集
						commonElements.retainAll(intersection);
						// If any removed member is quoted by a bill, the column keeps its old
						// value and only a tip naming those members is shown.
						if (commonElements.size() > 0) {
							IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
							Set<Member> members = new HashSet<>(16);
							Member member;
							Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(this.getDataSetId());
							for (Map<String, Long> map : quotedCombinations) {
								for (Map.Entry<String, Long> entry : map.entrySet()) {
									if (commonElements.contains(entry.getValue())) {
										// Members are resolved by dimension number, using that
										// dimension's view from the current data set.
										member = modelCacheHelper.getMember(entry.getKey(), dimViewMap.get(entry.getKey()), entry.getValue());
										members.add(member);
									}
								}
							}
							List<String> memberNames = members.stream().map(Member::getName).collect(Collectors.toList());
							this.getView().showTipNotification(ResManager.loadResFormat("维度成员范围“%1”被单据引用，不可被修改。", "ApplyTemplateCfgPlugin_26", "epm-eb-formplugin", new Object[]{StringUtils.join(memberNames, ",")}));
						} else {
							this.getModel().setValue(actionId, newIds.toArray(), focusRowIndex);
							this.getView().updateView("entryentity_businessplan");
						}
					}
				}
			}

		}
	}

	/**
	 * 设置状态
	 */
	private void setStatus(String status, int rowIndex) {
		// Any other text, including null, leaves the row's status as it is.
		if (StringUtils.equals(status, StatusEnum.ENABLE.getDesc())) {
			// 启用
			String colKey = "entryentity_businessplan_status";
			this.getModel().setValue(colKey, Boolean.valueOf(StatusEnum.ENABLE.getValue()), rowIndex);
		} else if (StringUtils.equals(status, StatusEnum.DISABLE.getDesc())) {
			// 禁用
			String colKey = "entryentity_businessplan_status";
			this.getModel().setValue(colKey, Boolean.valueOf(StatusEnum.DISABLE.getValue()), rowIndex);
		}
	}

	/**
	 * 获取当前操作的行
	 */
	private int getFocusRowIndex() {
		EntryGrid entryGrid = this.getView().getControl("entryentity_businessplan");
		// This is the row the grid reports as focused when the callback runs, which may differ
		// from the row that opened the selector.
		return entryGrid.getEntryState().getFocusRow();
	}
}
