package kd.epm.eb.formplugin.applytemplate.config;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateTableCfgService;
import kd.epm.eb.common.applyTemplate.constants.AuditTrailUseEnum;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ApplyTemplateCfgPlugin extends ApplyTemplateCfgBasePlugin implements BeforeF7SelectListener, TabSelectListener, CellClickListener, RowClickEventListener {


	/**
	 * 根据审计维度成员是否为末级设置审计控件的可编辑性
	 */
	private void setAuditTrailEnable(Long currentAuditMemId) {
		Member member = this.getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), null, currentAuditMemId);
		// A member that is missing from the cache is treated like a non-leaf member. The leaf
		// branch only disables the split field and does not change the enabled state of the leaf
		// and non-leaf fields.
		if (member != null && member.isLeaf()) {
			getView().setEnable(false, "split_audittrail");
		} else {
			//控件置为可编辑
			getView().setEnable(true, "leaf_audittrail", "non_leaf_audittrail", "split_audittrail");
		}
	}


	/**
	 * 判断列是否需要处理审计维度配置
	 *
	 * @param colKey 列Key
	 * @return
	 */
	private boolean colIfNeedHandleAuditTrail(String colKey) {
		List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
		for (BaseColumn baseColumn : baseColumns) {
			// Only calculate, measure and dimension-data columns carry audit trail configuration.
			// Any other column type returns false even when its key matches.
			if (baseColumn instanceof CalculateColumn ||
					baseColumn instanceof MeasureColumn ||
					baseColumn instanceof DimensionDataColumn) {
				if (StringUtils.equals(colKey, baseColumn.getKey())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 在编辑可编辑行的表格后，缓存编辑后的列值
	 *
	 * @param colName
	 */
	private void cacheCurrentColCfg(String colName, int rowIndex, boolean isCheck) {
		//审计维度配置
		List<ApplyTemplateAtCfgEntity> atCfgEntities = new ArrayList<>(16);

		//1.填充末级审计维度配置
		Object leafAuditTrial = this.getModel().getValue("leaf_audittrail");
		Object nonLeafAuditTrail = this.getModel().getValue("non_leaf_audittrail");
		ApplyTemplateAtCfgEntity applyTemplateAtCfgEntity1 = new ApplyTemplateAtCfgEntity();
		if (leafAuditTrial instanceof DynamicObject) {
			DynamicObject auditObj = (DynamicObject) leafAuditTrial;
			long auditTrailId = auditObj.getLong("id");
			String number = auditObj.getString("number");
			applyTemplateAtCfgEntity1.setAuditTrailMemId(auditTrailId);
			applyTemplateAtCfgEntity1.setAuditTrailMemNum(number);
		}
		applyTemplateAtCfgEntity1.setAuditTrailUse(AuditTrailUseEnum.ADJUST_LEAF.getCode());
		atCfgEntities.add(applyTemplateAtCfgEntity1);

		//2.填充非末级审计维度配置
		ApplyTemplateAtCfgEntity applyTemplateAtCfgEntity2 = new ApplyTemplateAtCfgEntity();
		if (nonLeafAuditTrail instanceof DynamicObject) {
			DynamicObject auditObj = (DynamicObject) nonLeafAuditTrail;
			long auditTrailId = auditObj.getLong("id");
			String number = auditObj.getString("number");
			applyTemplateAtCfgEntity2.setAuditTrailMemId(auditTrailId);
			applyTemplateAtCfgEntity2.setAuditTrailMemNum(number);
		}
		applyTemplateAtCfgEntity2.setAuditTrailUse(AuditTrailUseEnum.ADJUST_NON_LEAF.getCode());
		atCfgEntities.add(applyTemplateAtCfgEntity2);

		//获取当前页签类型
		FormTypeEnum currentTabType = getCurrentTabType();
		// Without a matching tab nothing is written back to the cache, so the leaf and non-leaf
		// audit trail entries built above are discarded.
		if (currentTabType == null) {
			return;
		}


		//3.填充拆分比例审计维度配置
		Object splitAuditTrail = this.getModel().getValue("split_audittrail");
		ApplyTemplateAtCfgEntity applyTemplateAtCfgEntity = new ApplyTemplateAtCfgEntity();
		applyTemplateAtCfgEntity.setAuditTrailUse(AuditTrailUseEnum.SPLIT_PROPORTION.getCode());
		if (splitAuditTrail instanceof DynamicObject) {
			DynamicObject auditObj = (DynamicObject) splitAuditTrail;
			long auditTrailId = auditObj.getLong("id");
			String number = auditObj.getString("number");
			applyTemplateAtCfgEntity.setAuditTrailMemId(auditTrailId);
			applyTemplateAtCfgEntity.setAuditTrailMemNum(number);
		}
		atCfgEntities.add(applyTemplateAtCfgEntity);

		boolean needAuditTrail = colIfNeedHandleAuditTrail(colName);

		//填充主体配置
		List<ApplyTemplateColCfgEntity> cacheColCfgByFormType = getCacheColCfgByFormType(currentTabType);
		for (ApplyTemplateColCfgEntity applyTemplateColCfgEntity : cacheColCfgByFormType) {
			if (!StringUtils.equals(colName, applyTemplateColCfgEntity.getColkey())) {
				continue;
			}
			Object editTypeObj = this.getModel().getValue(ColCfgPresetFieldsEnum.EDIT_TYPE.getKey(), rowIndex);
			if (isCheck) {
				if (editTypeObj != null) {
					String editTypeStr = editTypeObj.toString();
					String valueByDesc = ColCfgPropEnum.getValueByDesc(editTypeStr);
					//申请页签下，页面缓存标记为无审计维度成员时不设置值
					if(FormTypeEnum.APPLY == currentTabType){
						// On the apply tab, a page cache flag of "true" nulls the value for every
						// row this call handles, so aggregate, summary display or edit type is
						// stored as null.
						String notAuditTrailMember = (String) this.getPageCache().get("notAuditTrailMember");
						if("true".equals(notAuditTrailMember)){
							valueByDesc = null;
						}
					}
					// Rows are numbered from 1 in ColCfgPropEnum and from 0 in the model, so an
					// enum row index of N matches model row N-1.
					if (rowIndex == (ColCfgPropEnum.AGGREGATE.getRowIndex() - 1)) {
						applyTemplateColCfgEntity.setAggregate(valueByDesc);
					} else if (rowIndex == (ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1)) {
						//仅申请类型才有此设置
						if(FormTypeEnum.APPLY == currentTabType){

							//汇总设置只有汇总时才可以填
							String aggregate = applyTemplateColCfgEntity.getAggregate();
							// Summary display is stored only when the aggregate already held by
							// this entity equals the aggregate value, so the aggregate row must be
							// set first. Otherwise the summary display value is dropped.
							if(ColCfgPropEnum.AGGREGATE.getValue().equals(aggregate)){
								applyTemplateColCfgEntity.setSummarydisplay(valueByDesc);
							}
						}

					} else {
						applyTemplateColCfgEntity.setEdittype(valueByDesc);
						// Audit trail entries are attached only for writable calculate, measure or
						// dimension-data columns. A writable column of another type keeps whatever
						// entries it had, and any non-writable edit type clears them.
						if (ColCfgPropEnum.WRITE.getValue().equals(valueByDesc)) {
							if (needAuditTrail) {
								applyTemplateColCfgEntity.setAtCfgEntities(atCfgEntities);
							}
						} else {
							applyTemplateColCfgEntity.clearAtCfgEntities();
						}
					}
				} else {
					// A checked row with no edit type value clears the audit trail entries,
					// whichever row was clicked.
					applyTemplateColCfgEntity.clearAtCfgEntities();
				}
			} else {
				// Unchecking resets only the aggregate and summary display rows. The edit type and
				// audit trail entries are left unchanged.
				if (rowIndex == (ColCfgPropEnum.AGGREGATE.getRowIndex() - 1)) {
					applyTemplateColCfgEntity.setAggregate(null);
				}
				if (rowIndex == (ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1)) {
					applyTemplateColCfgEntity.setSummarydisplay(null);
				}
			}
			// Only the first column configuration whose key matches is updated.
			break;
		}

		//缓存配置
		cacheColCfgMap(currentTabType, cacheColCfgByFormType);
	}

	/**
	 * 获取当前页签类型
	 *
	 * @return
	 */
	private FormTypeEnum getCurrentTabType() {
		// Returns null when the selected tab code matches no FormTypeEnum entry.
		Tab control = getControl("tab_billtype");
		String currentTab = control.getCurrentTab();
		for (FormTypeEnum value : FormTypeEnum.values()) {
			if (StringUtils.equals(value.getTabCode(), currentTab)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * 获取审计日志映射维度信息
	 *
	 * @param dimColKey 维度列key
	 * @return
	 */
	private List<DataMapDimension> getAuditTrailMaps(String dimColKey) {
		ColumnList columnListFromParam = getColumnListFromParam();
		List<BaseColumn> baseColumns = getBaseColumns(columnListFromParam);
		for (BaseColumn baseColumn : baseColumns) {
			if (StringUtils.equals(dimColKey, baseColumn.getKey())) {

				if (baseColumn instanceof MeasureColumn) {
					MeasureColumn measureColumn = (MeasureColumn) baseColumn;
					return measureColumn.getDataMapDimensions();
				} else if (baseColumn instanceof CalculateColumn) {
					CalculateColumn calculateColumn = (CalculateColumn) baseColumn;
					return calculateColumn.getDataMapDimensions();
				} else if (baseColumn instanceof DimensionDataColumn) {
					DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) baseColumn;
					return dimensionDataColumn.getDataMapDimensions();
				}
				// The search stops at the first column with a matching key. If that column is not
				// one of the three mapped types, the result is an empty list.
				break;
			}
		}
		return new ArrayList<>(0);
	}

	/**
	 * 获取审计维度信息
	 *
	 * @param dataMapDimensions
	 * @param auditTrailId
	 * @return
	 */
	private Member getAuditTrailFromCol(List<DataMapDimension> dataMapDimensions, long auditTrailId) {
		for (DataMapDimension dataMapDimension : dataMapDimensions) {
			long dimensionId = dataMapDimension.getDimensionId();
			long dimensionRememberId = dataMapDimension.getDimensionRememberId();
			// The argument is compared with the mapped dimension id. The member is looked up by
			// the remembered member id of the first match, and null means no mapping exists for
			// that dimension.
			if (auditTrailId == dimensionId) {
				return this.getIModelCacheHelper().getMember(SysDimensionEnum.AuditTrail.getNumber(), null, dimensionRememberId);
			}
		}
		return null;
	}

	/**
	 * 缓存已经选择好的维度
	 *
	 * @param dimId
	 * @param useTypeEnum
	 */
	private void cacheSelectedPanelDimId(Long dimId, DimUseTypeEnum useTypeEnum) {
		Map<String, Set<Long>> cacheDimsMap = new HashMap<>(16);
		String cacheSelectedPanelDimIds = (String) this.getPageCache().get("cache_dim_cfg_key");
		if (StringUtils.isNotEmpty(cacheSelectedPanelDimIds)) {
			// The JSON holds lists per use type. Converting them to sets keeps a dimension id from
			// being stored twice under the same use type.
			Map<String, List<Long>> cacheDimsMapTemp = SerializationUtils.fromJsonString(cacheSelectedPanelDimIds, Map.class);
			for (Map.Entry<String, List<Long>> mapEntry : cacheDimsMapTemp.entrySet()) {
				String key = mapEntry.getKey();
				List<Long> value = mapEntry.getValue();
				cacheDimsMap.put(key, new HashSet<>(value));
			}
			// The entry for the use type is created on first use. Both branches then add the id in
			// the same way.
			Set<Long> dimIds = cacheDimsMap.computeIfAbsent(useTypeEnum.getValue(), t -> new HashSet<>(16));
			dimIds.add(dimId);
		} else {
			Set<Long> dimIds = cacheDimsMap.computeIfAbsent(useTypeEnum.getValue(), t -> new HashSet<>(16));
			dimIds.add(dimId);
		}
		this.getPageCache().put("cache_dim_cfg_key", SerializationUtils.toJsonString(cacheDimsMap));
	}

	private void removeSelectedPanelDimId(Long dimId, DimUseTypeEnum useTypeEnum) {
		String cacheSelectedPanelDimIds = (String) this.getPageCache().get("cache_dim_cfg_key");
		if (StringUtils.isNotEmpty(cacheSelectedPanelDimIds)) {
			Map<String, List<Long>> cacheDimsMap = SerializationUtils.fromJsonString(cacheSelectedPanelDimIds, Map.class);
			List<Long> dimIds = cacheDimsMap.get(useTypeEnum.getValue());
			// When the cache is absent, or the list for this use type is empty, nothing is written
			// back.
			if (CollectionUtils.isNotEmpty(dimIds)) {
				dimIds.remove(dimId);
				cacheDimsMap.put(useTypeEnum.getValue(), dimIds);
				this.getPageCache().put("cache_dim_cfg_key", SerializationUtils.toJsonString(cacheDimsMap));
			}

		}
	}


	/**
	 * 缓存已经选择好的维度
	 *
	 * @param dimId
	 */
	private void cacheSelectedDataInitPanelDimId(Long dimId) {
		Set<Long> cacheDims = new HashSet<>(16);
		cacheDims.add(dimId);
		String cacheSelectedPanelDimIds = (String) this.getPageCache().get("cache_data_init_dim_cfg_key");
		if (StringUtils.isNotEmpty(cacheSelectedPanelDimIds)) {
			// The stored set is merged with the new id, so adding an id that is already cached
			// leaves the set unchanged.
			Set<Long> cacheDimsMapTemp = SerializationUtils.fromJsonString(cacheSelectedPanelDimIds, Set.class);
			cacheDims.addAll(cacheDimsMapTemp);
		}
		this.getPageCache().put("cache_data_init_dim_cfg_key", SerializationUtils.toJsonString(cacheDims));
	}

	private void removeSelectedDataInitPanelDimId(Long dimId) {
		String cacheSelectedPanelDimIds = (String) this.getPageCache().get("cache_data_init_dim_cfg_key");
		if (StringUtils.isNotEmpty(cacheSelectedPanelDimIds)) {
			Set<Long> cacheDimsMap = SerializationUtils.fromJsonString(cacheSelectedPanelDimIds, Set.class);
			if (CollectionUtils.isNotEmpty(cacheDimsMap)) {
				cacheDimsMap.remove(dimId);
				this.getPageCache().put("cache_data_init_dim_cfg_key", SerializationUtils.toJsonString(cacheDimsMap));
			}
		}
	}


	/**
	 * Returns the keys "dimCfg", "colCfg" and "tableCfg". Column configuration is read from the
	 * database rather than from the page cache.
	 */
	private Map<String, Object> queryTemplateCfg() {
		Map<String, Object> result = new HashMap<>(16);

		List<ApplyTemplateDimCfgEntity> dimCfgListByTemplateId = ApplyTemplateDimCfgService.getInstance().getDimCfgListByTemplateId(this.getTemplateId());
		//从数据库读取列配置
		List<ApplyTemplateColCfgEntity> colCfgListByTemplateId = ApplyTemplateColCfgService.getInstance().getColCfgListByTemplateIdFromDB(this.getTemplateId());
		//查询表配置
		ApplyTemplateTableCfgEntity tableCfgByTemplateId = ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(this.getTemplateId());

		result.put("dimCfg", dimCfgListByTemplateId);
		result.put("colCfg", colCfgListByTemplateId);
		result.put("tableCfg", tableCfgByTemplateId);
		return result;
	}


	@Override
	public Long getModelId() {
		// As a side effect, this writes the parsed id into the "model" field on every call. It
		// returns 0 when the "modelId" parameter is absent or empty.
		Object modelIdObj = getView().getFormShowParameter().getCustomParam("modelId");
		if (modelIdObj != null && StringUtils.isNotEmpty(modelIdObj.toString())) {
			Long modelId = IDUtils.toLong(modelIdObj.toString());
			this.getModel().setValue("model", modelId);
			return IDUtils.toLong(modelId.toString());
		}
		return 0L;
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		cellClickEvent.getFieldKey();
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		int clickEventRow = evt.getRow();
		// The main budget info cell is cast to String. A null cell leaves the business plan combo
		// unchanged.
		Object mainBudgetInfoObject = this.getModel().getValue(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey(), clickEventRow);
		if(mainBudgetInfoObject != null) {
			String mainBudgetInfo =  (String) mainBudgetInfoObject;
			setBusinessPlanComboItems(mainBudgetInfo);
		}
	}

	/**
	 * Every configured business table is listed, but only those related to the given main budget
	 * info stay visible. With no relation for that key, every item is hidden. An empty argument
	 * leaves the combo unchanged.
	 */
	private void setBusinessPlanComboItems(String mainBudgetInfo) {
		if(StringUtils.isNotEmpty(mainBudgetInfo)) {
			//从列表信息中查询关联关系，设置下拉框的可见性
			HashMap<String, List<BizTableConfig>> relationship = getRelationship();
			List<BizTableConfig> businessPlanList = relationship.get(mainBudgetInfo);

			ColumnList columnList = getColumnListFromParam();
			List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();

			Set<String> tableKeySet = new HashSet<>(16);
			if(businessPlanList != null){
				businessPlanList.forEach(e -> {
					tableKeySet.add(e.getTabKey());
				});
			}

			List<ComboItem> businessPlanSheetItems = new ArrayList<>(10);
			for(BizTableConfig bizTableConfig : bizTableConfigList){
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(bizTableConfig.getTabName()));
				comboItem.setValue(bizTableConfig.getTabKey());
				if (tableKeySet != null && !tableKeySet.contains(bizTableConfig.getTabKey())) {
					comboItem.setItemVisible(false);
				}
				businessPlanSheetItems.add(comboItem);
			}
			ComboEdit comboEdit = this.getControl(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey());
			comboEdit.setComboItems(businessPlanSheetItems);
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {

	}


	private Set<Long> getCacheSelectedDataInitPanelDimIds() {
		String cacheSelectedPanelDimIdsStr = (String) this.getPageCache().get("cache_data_init_dim_cfg_key");
		if (StringUtils.isEmpty(cacheSelectedPanelDimIdsStr)) {
			// A missing or empty cache entry yields an empty set, never null.
			return new HashSet<>(0);
		}
		return SerializationUtils.fromJsonString(cacheSelectedPanelDimIdsStr, Set.class);
	}


}
