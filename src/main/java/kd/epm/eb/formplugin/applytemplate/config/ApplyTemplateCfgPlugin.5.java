package kd.epm.eb.formplugin.applytemplate.config;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.StatusEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin for the apply template configuration. It adds, enables, disables and deletes rows of
 * the business plan entry. Deleting a row is refused while bill data in the template's table still
 * falls inside that row's member range.
 */
public class ApplyTemplateCfgPlugin extends ApplyTemplateCfgBasePlugin implements BeforeF7SelectListener, TabSelectListener,CellClickListener, RowClickEventListener{

	/**
	 * 获取主实体编码
	 * @param dimId
	 * @return
	 */
	private String getBaseEntityId(Long dimId) {
		// Returns the base entity of the first dimension, relation or row dimension column whose
		// dimension id equals dimId. Returns "" when dimId is null or nothing matches.
		List<BaseColumn> baseColumns = this.getBaseColumns(this.getColumnListFromParam());
		for (BaseColumn baseColumn : baseColumns) {
			if (baseColumn instanceof DimensionColumn) {
				DimensionColumn dimensionColumn = (DimensionColumn) baseColumn;
				String baseEntityId = dimensionColumn.getBaseEntityId();
				long dimensionId = dimensionColumn.getDimensionId();
				if (dimId != null && dimId.equals(dimensionId)) {
					return baseEntityId;
				}

			}else if (baseColumn instanceof RelationDimensionColumn) {
				RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) baseColumn;
				String baseEntityId = relationDimensionColumn.getBaseEntityId();
				long dimensionId = relationDimensionColumn.getDimensionId();
				if (dimId != null && dimId.equals(dimensionId)) {
					return baseEntityId;
				}
			} else if (baseColumn instanceof RowDimensionColumn) {
				RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
				String baseEntityId = rowDimensionColumn.getBaseEntityId();
				long dimensionId = rowDimensionColumn.getDimensionId();
				if (dimId != null && dimId.equals(dimensionId)) {
					return baseEntityId;
				}
			}
		}
		return "";
	}

	/**
	 * 处理业务计划中的禁用按钮点击事件，将所选行的状态设置为禁用。
	 * @param args 操作事件参数，包含当前表单的上下文信息。
	 * @throws KDBizException 如果未选择要禁用的行，则抛出此异常。
	 */
	private void handleDisableClick(BeforeDoOperationEventArgs args) {
		EntryGrid entryGrid = this.getControl("entryentity_businessplan");
		int[] selectRows = entryGrid.getSelectRows();
		// An empty selection aborts the operation with a business exception before any row
		// changes.
		if (selectRows == null || selectRows.length == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择要禁用的行。", "ApplyTemplateCfgPlugin_7", "epm-eb-formplugin", new Object[0]));
		}

		String statusKey = BussPlanEntryPresetFieldsEnum.STATUS.getKey();
		String businessPlanEntryColKey = getBusinessPlanEntryColKey(statusKey);
		for (int selectRow : selectRows) {
			// The status cell is boolean: false marks the row disabled and true marks it enabled.
			this.getModel().setValue(businessPlanEntryColKey, false, selectRow);
		}
	}


	/**
	 * 处理业务计划中的启用按钮点击事件，将所选行的状态设置为启用。
	 *
	 * @param args 操作事件参数，包含当前表单的上下文信息。
	 * @throws KDBizException 如果未选择要启用的行，则抛出此异常。
	 */
	private void handleEnableClick(BeforeDoOperationEventArgs args) {
		EntryGrid entryGrid = this.getControl("entryentity_businessplan");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择要启用的行。", "ApplyTemplateCfgPlugin_9", "epm-eb-formplugin", new Object[0]));
		}
		String statusKey = BussPlanEntryPresetFieldsEnum.STATUS.getKey();
		String businessPlanEntryColKey = getBusinessPlanEntryColKey(statusKey);
		for (int selectRow : selectRows) {
			this.getModel().setValue(businessPlanEntryColKey,true, selectRow);
		}
	}

	/**
	 * 处理删除行点击事件。
	 * <p>
	 * 该方法用于处理用户点击删除按钮的操作，根据选中的行索引判断维度组合是否被引用，若被引用则弹出提示，否则删除相应的行数据。
	 * </p>
	 *
	 * @param args 操作事件参数，包含当前操作的上下文信息。
	 */
	private void handleDelRowClick(BeforeDoOperationEventArgs args) {
		EntryGrid entryGrid = this.getControl("entryentity_businessplan");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择要删除的行。", "ApplyTemplateCfgPlugin_10", "epm-eb-formplugin", new Object[0]));
		}
		List<String> isQuoteRow = new ArrayList<>(16);
		for (int selectRow : selectRows) {
			boolean isQuote = dimensionCombinationIsQuote(selectRow);
			if(isQuote) {
				// Shown to the user as 1-based row numbers, so selected indexes 0 and 2 appear as
				// "1,3".
				isQuoteRow.add(selectRow + 1 + "");
			}
		}
		// Deletion is all-or-nothing. If any selected row is referenced, no row is removed and the
		// user only gets the list of referenced rows.
		if (CollectionUtils.isNotEmpty(isQuoteRow)) {
			String tips = String.join(",",isQuoteRow);
			this.getView().showTipNotification(ResManager.loadResFormat("第%1行维度成员范围已被单据引用，不允许删除。", "ApplyTemplateCfgPlugin_11", "epm-eb-formplugin", new Object[]{tips}));
		} else {
			this.getModel().deleteEntryRows("entryentity_businessplan", selectRows);
		}
	}

	/**
	 * 判断维度组合是否已被引用
	 * @param rowIndex
	 * @return
	 */
	private boolean dimensionCombinationIsQuote(int rowIndex) {

		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity_businessplan", rowIndex);
		DynamicProperty property = entryRowEntity.getDynamicObjectType().getProperty("entryentity_businessplan_modifier");
		// A row without a modifier field, or with an empty modifier, is treated as not referenced
		// and can be deleted.
		if (property == null) {
			return false;
		}
		DynamicObject modifier = entryRowEntity.getDynamicObject("entryentity_businessplan_modifier");
		if (modifier == null) {
			return false;
		}
		// This reads the whole template table on every call. Deleting several rows therefore runs
		// one query per selected row.
		List<Map<String, String>> billDimCombinationList = getBillDimCombination();
		List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
		List<String> dimCfgKeyList = new ArrayList<>(16);
		for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgList) {
			// Only dimensions configured with the business plan use type are compared. Other
			// dimensions stored on the bill rows are ignored.
			if (StringUtils.equals(applyTemplateDimCfgEntity.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue())) {
				dimCfgKeyList.add(applyTemplateDimCfgEntity.getDimnum());
			}
		}
		List<Map<String, Long>> returnList = new ArrayList<>(16);
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(getDataSetId());
		// 查看该行是否被引用
		for (Map<String, String> map : billDimCombinationList) {
			boolean flag = true;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String dimNumber = entry.getKey();
				String billValue = entry.getValue();
				if (!dimCfgKeyList.contains(dimNumber)) {
					continue;
				}
				DynamicObjectCollection dynamicObjectCollection = entryRowEntity.getDynamicObjectCollection("entryentity_businessplan_" + dimNumber + "_name");

				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					boolean foundMatch = true;
					Map<String, Long> dimNumberValueMap = new HashMap<>(16);
					if (dynamicObject != null) {
						// A row member matches a bill value when the ids are equal, or when the
						// member is not a leaf and the bill value is among its descendants. The
						// first member that fails ends the scan of that dimension only. The
						// remaining bill dimensions and bill rows are still checked.
						String value = dynamicObject.getLong("fbasedataid.id") + "";
						Member member = modelCacheHelper.getMember(dimNumber, dimViewMap.get(dimNumber), dynamicObject.getLong("fbasedataid.id"));
						if(!StringUtils.equals(billValue, value)) {
							// 若不相等,判断member是否为父成员并且子成员中有billValue
							if(!member.isLeaf()) {
								// 查询所有子成员
								List<Long> memberIds = new ArrayList<>(16);
								this.getMemberAllChildren(member, memberIds);
								// Bill values are numeric member ids. getBillDimCombination has
								// already dropped empty values and "0", and a value that does not
								// parse throws NumberFormatException.
								if (!memberIds.contains(Long.parseLong(billValue))) {
									foundMatch = false;
								}
							} else {
								foundMatch = false;
							}
						}
					} else {
						foundMatch = false;
					}
					if (!foundMatch) {
						break;
					} else {
						dimNumberValueMap.put(dimNumber, dynamicObject.getLong("fbasedataid.id"));
						returnList.add(dimNumberValueMap);
					}
				}
			}
		}

		// One matched member in any bill row is enough to report the row as referenced.
		if (returnList == null || returnList.size() <= 0) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * 获取被引用的维度组合
	 * @param rowIndex
	 * @return
	 */
	private List<Map<String, Long>> getQuotedDimensionCombinations(int rowIndex) {
		List<Map<String, Long>> returnList = new ArrayList<>(16);
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity_businessplan", rowIndex);
		DynamicProperty property = entryRowEntity.getDynamicObjectType().getProperty("entryentity_businessplan_modifier");
		if (property == null) {
			return returnList;
		}
		DynamicObject modifier = entryRowEntity.getDynamicObject("entryentity_businessplan_modifier");
		if (modifier == null) {
			return returnList;
		}
		List<Map<String, String>> billDimCombinationList = getBillDimCombination();
		List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
		List<String> dimCfgKeyList = new ArrayList<>(16);
		for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgList) {
			if (StringUtils.equals(applyTemplateDimCfgEntity.getUsetype(), DimUseTypeEnum.BUSINESS_PLAN.getValue())) {
				dimCfgKeyList.add(applyTemplateDimCfgEntity.getDimnum());
			}
		}
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		Map<String, Long> currentDimViewMap = modelCacheHelper.getViewsByDataSet(getDataSetId());
		// 查看该行是否被引用
		for (Map<String, String> map : billDimCombinationList) {
			boolean flag = true;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String dimNumber = entry.getKey();
				String billValue = entry.getValue();
				if (!dimCfgKeyList.contains(dimNumber)) {
					continue;
				}
				DynamicObjectCollection dynamicObjectCollection = entryRowEntity.getDynamicObjectCollection("entryentity_businessplan_" + dimNumber + "_name");

				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					boolean foundMatch = true;
					Map<String, Long> dimNumberValueMap = new HashMap<>(16);
					if (dynamicObject != null) {
						String value = dynamicObject.getLong("fbasedataid.id") + "";
						Member member = modelCacheHelper.getMember(dimNumber, currentDimViewMap.get(dimNumber), dynamicObject.getLong("fbasedataid.id"));
						if(!StringUtils.equals(billValue, value)) {
							// 若不相等,判断member是否为父成员并且子成员中有billValue
							if(!member.isLeaf()) {
								// 查询所有子成员
								List<Long> memberIds = new ArrayList<>(16);
								this.getMemberAllChildren(member, memberIds);
								if (!memberIds.contains(Long.parseLong(billValue))) {
									foundMatch = false;
								}
							} else {
								foundMatch = false;
							}
						}
					} else {
						foundMatch = false;
					}
					if (!foundMatch) {
						break;
					} else {
						// Each matched member adds its own single-entry map of dimension number to
						// member id. The same member can therefore appear once per matching bill
						// row.
						dimNumberValueMap.put(dimNumber, dynamicObject.getLong("fbasedataid.id"));
						returnList.add(dimNumberValueMap);
					}
				}
			}
		}

		return returnList;
	}


	/**
	 * 获取单据维度组合
	 * @return
	 */
	private List<Map<String, String>> getBillDimCombination() {
		// map为维度组合
		List<Map<String, String>> result = new ArrayList<>(16);
		// 获取模板维度映射
		Map<String, String> dimKeyMap = getDimKeyList();
		List<String> dimKeyList = new ArrayList<>(16);
		dimKeyList.addAll(dimKeyMap.keySet());
		// 获取字段
		String fieldStr = String.join(",", dimKeyList);
		// 获取动态表
		String sql = "select " + fieldStr + " from "  + getTemplateTableName();
		// try-with-resources closes the DataSet even when reading a row throws.
		try (DataSet ds = DB.queryDataSet("epm", DBRoute.of("epm"), sql)) {
			while (ds != null && ds.hasNext()) {
				Row next = ds.next();
				Map<String, String> map = new HashMap<>(16);
				for (String colKey : dimKeyList) {
					String value = next.getString(colKey);
					String dimNumber = dimKeyMap.get(colKey);
					// 维度成员存在,且不为0,保存维度编码和维度值
					if (!StringUtils.isEmpty(value) && !StringUtils.equals("0", value)) {
						map.put(dimNumber, value);
					}
				}
				if (map.size() > 0) {
					result.add(map);
				}
			}
		}
		return result;
	}


	private Map<String, String> getDimKeyList() {
		List<BaseColumn> baseColumns = this.getBaseColumns(this.getColumnListFromParam());
		Map<String, String> dimColMap = new HashMap<>(16);
		for (BaseColumn baseColumn : baseColumns) {
			if (baseColumn instanceof DimensionColumn) {
				DimensionColumn dimensionColumn = (DimensionColumn) baseColumn;
				String dimNumber = dimensionColumn.getDimNumber();
				// Table columns are named "f" plus the column key, so a column keyed "entity" is
				// read from "fentity". The map runs from column name to dimension number.
				dimColMap.put("f" + baseColumn.getKey(), dimNumber);
			} else if (baseColumn instanceof RelationDimensionColumn) {
				RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) baseColumn;
				long dimensionId = relationDimensionColumn.getDimensionId();
				// A relation column only carries the dimension id, so its number is loaded from
				// epm_dimension. Columns whose dimension cannot be loaded are left out of the
				// query.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension");
				if(dynamicObject == null) {
					continue;
				}
				String dimNumber = dynamicObject.getString("number");
				dimColMap.put("f" + baseColumn.getKey(), dimNumber);
			} else if (baseColumn instanceof RowDimensionColumn) {
				RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
				String dimNumber = rowDimensionColumn.getDimNumber();
				dimColMap.put("f" + baseColumn.getKey(), dimNumber);
			}
		}
		return dimColMap;
	}

	/**
	 * 获取动态实体表名
	 * @return
	 */
	private String getTemplateTableName() {
		// The table name comes from the "table" entry of the template's main entity info, or is ""
		// when that entry is absent.
		Map<String, Object> mainEntityInfo = BgApplyBillUtils.getInstance().getMainEntityInfoByTemplate(getTemplateId(), null, null);
		Object table = mainEntityInfo.get("table");
		if (table != null) {
			return table.toString();
		} else {
			return "";
		}
	}

	private void handleAddRowClick(BeforeDoOperationEventArgs args) {
		Map<String, List<Long>> cacheSelectedPanelDimIds = this.getCacheSelectedPanelDimIds();

		// Adding a row requires dimensions selected in the panel cache, and the business plan use
		// type must have at least one of them.
		if (cacheSelectedPanelDimIds == null || cacheSelectedPanelDimIds.size()==0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择关联的业务计划维度。","ApplyTemplateCfgPlugin_12", "epm-eb-formplugin", new Object[0]));
			return;
		}

		List<Long> dims = cacheSelectedPanelDimIds.get(DimUseTypeEnum.BUSINESS_PLAN.getValue());
		if (CollectionUtils.isNotEmpty(dims)) {

			int newEntryRow = this.getModel().createNewEntryRow("entryentity_businessplan");
			// New rows always start enabled.
			this.getModel().setValue(BussPlanEntryPresetFieldsEnum.STATUS.getColKey(), Boolean.valueOf(StatusEnum.ENABLE.getValue()), newEntryRow);

			List<BaseColumn> summaryColumns = this.getReferencedColumnsInMain();
			//若总页签只被引用一次，直接赋值
			if(summaryColumns.size() == 1) {

				this.getModel().setValue(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey(), summaryColumns.get(0).getKey(), newEntryRow);

			}


		}else {

			this.getView().showTipNotification(ResManager.loadKDString("请选择关联的业务计划维度。","ApplyTemplateCfgPlugin_13", "epm-eb-formplugin", new Object[0]));

		}

	}




}
