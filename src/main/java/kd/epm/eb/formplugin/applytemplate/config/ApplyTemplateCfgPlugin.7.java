package kd.epm.eb.formplugin.applytemplate.config;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.applyTemplate.constants.AuditTrailUseEnum;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateColCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ApplyTemplateCfgPlugin extends ApplyTemplateCfgBasePlugin implements BeforeF7SelectListener
		,TabSelectListener, CellClickListener, RowClickEventListener {

	/**
	 * 选择列下拉框赋值
	 */
	private void setComboList() {
		// The column combo is cleared first so that a previously selected key never outlives a
		// rebuilt item list.
		String value = "combofield";
		getModel().setValue(value, null);
		String colCfgMapStr = this.getPageCache().get("cache_col_cfg_key");

		// The cache holds, per form type code, a list of column settings keyed by "colkey" and
		// "edittype".
		Map<String, List<HashMap<String,String>>> result = SerializationUtils.fromJsonString(colCfgMapStr, HashMap.class);

		FormTypeEnum formTypeEnum = getCurrentTabType();

		List<HashMap<String,String>> tabResult = new ArrayList<>(16);

		// With no current tab type, tabResult stays empty and the combo gets no items.
		if (formTypeEnum != null) {
			tabResult = result.get(formTypeEnum.getCode());
		}

		Set<String> entityCloums = new HashSet<>(16);

		List<String> collect = getColumnListFromParam().getColumns()
				.stream()
				.filter(e->e instanceof DimensionDataColumn)
				.map(BaseColumn::getKey)
				.collect(Collectors.toList());

		// Only columns that are writable and are dimension data columns in the column list become
		// combo items.
		for (HashMap<String,String> hashMap : tabResult) {
			// 可写 并且 是维度成员列
			if ("write".equals(hashMap.get("edittype")) && collect.contains(String.valueOf(hashMap.get("colkey")))) {
				entityCloums.add(hashMap.get("colkey"));
			}
		}

		List<ComboItem> comboList = new ArrayList<>(16);

		List<BaseColumn> baseColumns = getBaseColumns(getColumnListFromParam());
		// Items follow the order of getBaseColumns, not the order of the cached settings, and show
		// "group-title" when a group title exists.
		baseColumns.stream().forEach(e->{
			boolean contains = entityCloums.contains(e.getKey());
			if (contains) {
				comboList.add(
						new ComboItem(new LocaleString(
								StringUtils.isNotEmpty(e.getGrouptitle()) ? e.getGrouptitle() + "-" + e.getTitle() : e.getTitle()), e.getKey()));
			}
		});

		ComboEdit comboEdit = this.getView().getControl(value);

		comboEdit.setComboItems(comboList);

		String currentColKey = this.getPageCache().get("currentColKey");
		String currentColSelectedValue = this.getPageCache().get("currentColSelectedValue");

		// A separate copy is needed because currentColKey may be reassigned below and the lambda
		// needs an effectively final value.
		String finalCurrentColKey = currentColKey;
		boolean finalC = comboList.stream().anyMatch(e -> e.getValue().equals(finalCurrentColKey));

		// The selection is restored only when a column was selected before and the new list is not
		// empty; otherwise the combo stays cleared.
		if (StringUtils.isNotEmpty(currentColKey) && comboList.size() > 0) {
			if ("true".equals(currentColSelectedValue)) {
				// A key that is no longer offered falls back to the first item, and the cache is
				// updated to that key.
				if (!finalC) { // 如果当前列的值不在下拉框中, 默认选下拉框的第一个
					currentColKey = comboList.get(0).getValue();
				}
				this.getPageCache().put("currentColKey", currentColKey);
				this.getPageCache().put("currentColSelectedValue", String.valueOf(true));
				getModel().setValue(value, currentColKey);
			}

		}

	}


	/**
	 * 选择列改变时显示审计追踪面板，回显审计追踪选项
	 * <p>
	 * @param args 属性改变触发事件的改变数据
	 */
	private void handleXsQueryClick(PropertyChangedArgs args) {
		IDataEntityProperty property = args.getProperty();
		ChangeData[] changeSet = args.getChangeSet();
		// Only the first entry of the change set is read.
		Object newValue = changeSet[0].getNewValue();

		FormTypeEnum formTypeEnum = getCurrentTabType();
		// The apply tab has no audit trail panel handling, so nothing is done there.
		if (formTypeEnum != null && formTypeEnum.getCode().equals(FormTypeEnum.APPLY.getCode())) {
			return;
		}
		if ("combofield".equals(property.getName())) {
			// Clearing the combo leaves the panel and cache untouched.
			if (newValue == null || "".equals(String.valueOf(newValue))) {
				return;
			}

			Long leafMemberId = null;
			Long nonLeafMemberId = null;
			Long splitProportionMemberId = null;
			this.getView().setVisible(true, "audittrailpanel");

			List<ApplyTemplateColCfgEntity> cacheColCfgByFormType = this.getCacheColCfgByFormType(getCurrentTabType());
			Optional<ApplyTemplateColCfgEntity> first = cacheColCfgByFormType.stream()
					.filter(e -> e.getColkey().equals(String.valueOf(newValue))).findFirst();
			if (first.isPresent()) {
				ApplyTemplateColCfgEntity applyTemplateColCfgEntity = first.get();
				List<ApplyTemplateAtCfgEntity> atCfgEntities = applyTemplateColCfgEntity.getAtCfgEntities();
				// If several entries share the same use, the last one wins.
				for (ApplyTemplateAtCfgEntity atCfgEntity : atCfgEntities) {
					if (atCfgEntity.getAuditTrailUse().equals(AuditTrailUseEnum.ADJUST_LEAF.getCode())) {
						leafMemberId = atCfgEntity.getAuditTrailMemId();
					}
					if (atCfgEntity.getAuditTrailUse().equals(AuditTrailUseEnum.ADJUST_NON_LEAF.getCode())) {
						nonLeafMemberId = atCfgEntity.getAuditTrailMemId();
					}
					if (atCfgEntity.getAuditTrailUse().equals(AuditTrailUseEnum.SPLIT_PROPORTION.getCode())) {
						splitProportionMemberId = atCfgEntity.getAuditTrailMemId();
						// Only the split proportion entry also drives setAuditTrailEnable.
						setAuditTrailEnable(atCfgEntity.getAuditTrailMemId());
					}
				}
			}

			// 设置当前选项的审计追踪成员
			ColumnList columnListFromParam = getColumnListFromParam();
			Collection<BaseColumn> columns = columnListFromParam.getColumns();
			Optional<BaseColumn> firstkey = columns.stream()
					.filter(e -> e.getKey().equals(newValue))
					.findFirst();
			// The audit trail id is cleared first, so non-dimension columns end up with no value.
			getModel().setValue("audittrailid", null);

			if (firstkey.isPresent()) {
				BaseColumn baseColumn = firstkey.get();
				// 选择列属于维度列时, 回显该列的审计追踪成员
				if (baseColumn instanceof DimensionDataColumn) {
					// 列上的数据映射表
					List<DataMapDimension> auditTrailMaps = getAuditTrailMaps(String.valueOf(newValue));
					QFilter filter = new QFilter("model", "=", this.getModelId());
					filter.and("number", "=", SysDimensionEnum.AuditTrail.getNumber());
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_dimension", filter.toArray());
					long currentAuditTrailId = dynamicObject.getLong("id"); // 审计追踪维度id

					// 获取当前列审计追踪维度成员
					// 审计追踪成员id
					Long currentAuditMemId = 0L;
					String name = "";
					Member currentColAuditTrailMember = getAuditTrailFromCol(auditTrailMaps, currentAuditTrailId);
					if (currentColAuditTrailMember != null) {
						currentAuditMemId = currentColAuditTrailMember.getId();
						name = currentColAuditTrailMember.getName();
					}

					this.setCurrentColAuditTrailValue(currentAuditMemId, name);
					// 赋值审计追踪成员
					getModel().setValue("audittrailid", currentAuditMemId);
				}
			}

			// 设置当前选的列
			this.getPageCache().put("currentColKey", String.valueOf(newValue));
			this.getPageCache().put("currentColSelectedValue", String.valueOf(true));

			this.setAuditTrailValue(leafMemberId,nonLeafMemberId,splitProportionMemberId);
		}


	}

	/**
	 * 业务计划分录的业务计划表或主预算信息改变时校验引用，修改时间改变时校验重复行
	 */
	private  void handleBusinessPlanSheet(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		String name = property.getName();
		int rowIndex = changeSet[0].getRowIndex();
		// 业务对象的业务计划中的业务计划表下拉框
		if (name.startsWith("entryentity_businessplan")
				&& name.equals(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey())
				&& newValue instanceof String){
			checkReference(rowIndex, newValue.toString());
		}
		if (name.startsWith("entryentity_businessplan")
				&& name.equals(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey())) {
			Object businessPlanSheet = getModel().getValue(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey(), rowIndex);
			if (businessPlanSheet instanceof String) {
				checkReference(rowIndex, businessPlanSheet.toString());
			}
		}
		// 修改时间发生改变时校验重复行
		if (name.startsWith("entryentity_businessplan") && !name.endsWith("_code")
				&& !name.endsWith("_range")
				&& !name.endsWith("_modifier")
				&& name.endsWith("_modifydate")) {
			// Editing the modify date rechecks duplicate rows across the entry.
			checkDuplicateRows(false);
		}
	}

	/**
	 * 表预算信息需要选择的引用的业务或计划表的范围发生更改，业务计划表需要判断是否在范围内
	 * <p>
	 * @param rowIndex 第几行 index
	 * @param businessPlanSheetStr 当前行业务计划表
	 */
	private void checkReference(Integer rowIndex, String businessPlanSheetStr) {
		String mainBudgetInfo = (String) this.getModel().getValue(BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey(), rowIndex);
		HashMap<String, List<BizTableConfig>> relationship = this.getRelationship();
		// A main budget info with no entry in the relationship map skips the check entirely.
		List<BizTableConfig> bizTableConfigByMainBudgetInfo = relationship.get(mainBudgetInfo);

		HashMap<String, String> hcolumnkeyMap = this.gethcolumnkeyMap();
		ColumnList columnList = this.getColumnListFromParam();
		List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
		// Tab keys must be unique, because toMap throws on a duplicate key.
		Map<String, String> bizTableMap = bizTableConfigList.stream().collect(Collectors.toMap(BizTableConfig::getTabKey, BizTableConfig::getTabName));

		// The sheet value is a comma separated list of tab keys, e.g. "t1,t3". With allowed keys
		// {t1,t2}, t3 triggers the error and the whole field for that row is cleared.
		String[] businessPlanSheetArray = StringUtils.split(businessPlanSheetStr, ",");
		if (businessPlanSheetArray != null && bizTableConfigByMainBudgetInfo != null) {
			Set<String> tableKeySet = new HashSet<>(16);
			bizTableConfigByMainBudgetInfo.forEach(cfg -> tableKeySet.add(cfg.getTabKey()));
			for (int i = 0; i < businessPlanSheetArray.length; i++) {
				if(!tableKeySet.contains(businessPlanSheetArray[i])) {
					// "第%1行主表预算信息\"%2\"未被业务计划表\"%3\"引用汇总，不可选择。"
					this.getView().showErrorNotification(ResManager.loadResFormat("第%1行主表预算信息“%2”未被业务计划表“%3”引用汇总，不可选择。",
							"ApplyTemplateCfgPlugin_25", "epm-eb-formplugin",
							new Object[]{rowIndex+1, hcolumnkeyMap.get(mainBudgetInfo), bizTableMap.get(businessPlanSheetArray[i])}));
					this.getModel().setValue(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey(), null, rowIndex);
				}
			}
		}
	}

	/**
	 * 当主预算信息发生改变时更改业务计划表下拉框
	 */
	private void handleMainBudgetInfoPropChange(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		int rowIndex = changeSet[0].getRowIndex();
		String name = property.getName();
		if (BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey().equals(name)) {
			// 需要更改下拉框
			this.setBusinessPlanComboItems(newValue.toString());
			// 根据主预算信息的hcolumnKey获取所有选择过的预算表
			ColumnList columnList = this.getColumnListFromParam();
			Collection<BaseColumn> columns = columnList.getColumns();
			// Only the five column types below that carry a non-null hcolumnkey are grouped; the
			// groups map each main budget info key to its columns.
			Map<String, List<BaseColumn>> groupedByHcolumnkey = columns.stream()
					.filter(column -> {
						if (column instanceof MeasureColumn) {
							return ((MeasureColumn)column).getHcolumnkey() != null;
						} else if (((Object) column) instanceof RelationValueColumn) {
							return ((RelationValueColumn) (Object) column).getHcolumnkey() != null;
						} else if (column instanceof CalculateColumn) {
							return ((CalculateColumn)column).getHcolumnkey() != null;
						} else if (column instanceof DimensionDataColumn) {
							return ((DimensionDataColumn)column).getHcolumnkey() != null;
						} else if (column instanceof NumberColumn) {
							return ((NumberColumn)column).getHcolumnkey() != null;
						}
						return false;
					})
					.collect(Collectors.groupingBy(column -> {
						if (column instanceof MeasureColumn) {
							return ((MeasureColumn)column).getHcolumnkey();
						} else if (((Object) column) instanceof RelationValueColumn) {
							return ((RelationValueColumn) (Object) column).getHcolumnkey();
						} else if (column instanceof CalculateColumn) {
							return ((CalculateColumn)column).getHcolumnkey();
						} else if (column instanceof DimensionDataColumn) {
							return ((DimensionDataColumn)column).getHcolumnkey();
						} else {
							// The filter above admits only these five types, so any column
							// reaching this branch is a NumberColumn.
							return ((NumberColumn)column).getHcolumnkey();
						}
					}));

			List<BaseColumn> baseColumns = groupedByHcolumnkey.get(newValue.toString());
			// The sheet is filled in only when exactly one column refers to this main budget info;
			// with none or several, it is left as it is.
			if (baseColumns != null && baseColumns.size() == 1) {
				// 获取选择过的单一表
				String bizPlanTabKey = baseColumns.get(0).getBizPlanTabKey();
				if (bizPlanTabKey != null) {
					getModel().setValue(BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey(), bizPlanTabKey, rowIndex);
				}
			}
		}
	}

	/**
	 * 预算表单的列属性发生更改时
	 */
	private void handleSummaryColPropChange(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		int rowIndex = changeSet[0].getRowIndex();
		String name = property.getName();
		FormTypeEnum currentTabType = this.getCurrentTabType();
		Map<String, List<ApplyTemplateColCfgEntity>> cacheColCfg = getCacheColCfg();
		List<ApplyTemplateColCfgEntity> applyTemplateColCfgEntities = cacheColCfg.get(FormTypeEnum.APPLY.getCode());
		// The enum row index is one higher than the model row index of the summary display row.
		// Only checking the box on the apply tab is validated, and the status column is exempt.
		if (rowIndex == ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1 && newValue instanceof Boolean
				&& (boolean)newValue && FormTypeEnum.APPLY == currentTabType &&
				!BussPlanEntryPresetFieldsEnum.STATUS.getColKey().equals(name)) {
			// 【合计行显示】被勾选且不是状态列时, 校验该列是否聚合
			String aggregate = null;
			if (applyTemplateColCfgEntities != null) {
				Optional<ApplyTemplateColCfgEntity> colCfgOptional = applyTemplateColCfgEntities.stream().filter(colCfg -> name.equals(colCfg.getColkey())).findFirst();
				aggregate = (String) colCfgOptional.map(ApplyTemplateColCfgEntity::getAggregate).orElse(null);
			}
			// A column with no cached settings counts as not aggregated, so the box is unticked
			// again.
			if (aggregate == null || !ColCfgPropEnum.AGGREGATE.getValue().equals(aggregate)) {
				// 未选择聚合时清除勾选并提示
				this.getModel().setValue(name, false, ColCfgPropEnum.SUMMARYDISPLAY.getRowIndex() - 1);
				// "必须先选择【是否聚合】才能选择【合计行显示】。"
				this.getView().showErrorNotification(
						ResManager.loadKDString("必须先选择【是否聚合】才能选择【合计行显示】。", "ApplyTemplateCfgPlugin_23",
								"epm-eb-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 业务计划分录属性改变时更新修改时间与修改人
	 */
	private void updateDimRangeModifyDate(PropertyChangedArgs e) {
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String name = e.getProperty().getName();
		// Modify date and modifier are stamped only when isTabSelected() is false.
		if (name.startsWith("entryentity_businessplan_") && !isTabSelected()) {
			this.getModel().setValue(BussPlanEntryPresetFieldsEnum.MODIFY_DATE.getColKey(), getCurrentDate(), rowIndex);
			this.getModel().setValue(BussPlanEntryPresetFieldsEnum.MODIFIER.getColKey(), getUserId(), rowIndex);
		}
	}


	private String getCurrentDate() {
		return DateTimeUtils.formatFromStr(TimeServiceHelper.now() + "");
	}

	/**
	 * 审计追踪成员改变时更新当前选择列缓存中的审计追踪配置
	 */
	private void handleAuditTrailProportionChange(PropertyChangedArgs e) {
		Object newValue = e.getChangeSet()[0].getNewValue();
		String propName = e.getProperty().getName();
		if (!StringUtils.equals(propName, "split_audittrail")
				&& !StringUtils.equals(propName, "non_leaf_audittrail")
				&& !StringUtils.equals(propName, "leaf_audittrail")) {
			return;
		}
		// Clearing a member field, or any value that is not a member object, leaves the cached
		// setting unchanged.
		if (!(newValue instanceof DynamicObject)) {
			return;
		}

		String currentColKey = this.getPageCache().get("currentColKey");
		String currentColSelectedValue = this.getPageCache().get("currentColSelectedValue");
		// Edits are applied only while a column is selected from the combo, and they go to that
		// column's settings.
		if (!StringUtils.equals("true", currentColSelectedValue)) {
			return;
		}

		DynamicObject auditObj = (DynamicObject) newValue;
		long id = auditObj.getLong("id");
		String number = auditObj.getString("number");

		List<ApplyTemplateColCfgEntity> cacheColCfgByFormType = this.getCacheColCfgByFormType(getCurrentTabType());
		for (ApplyTemplateColCfgEntity entity : cacheColCfgByFormType) {
			List<ApplyTemplateAtCfgEntity> atCfgEntities = entity.getAtCfgEntities();
			if (CollectionUtils.isEmpty(atCfgEntities)) {
				continue;
			}
			if (!StringUtils.equals(currentColKey, entity.getColkey())) {
				continue;
			}
			// Per column, only the first entry with the matching use is updated.
			for (ApplyTemplateAtCfgEntity atCfgEntity : atCfgEntities) {
				if (StringUtils.equals(propName, "split_audittrail")) {
					if (StringUtils.equals(AuditTrailUseEnum.SPLIT_PROPORTION.getCode(), atCfgEntity.getAuditTrailUse())) {
						atCfgEntity.setAuditTrailMemId(id);
						atCfgEntity.setAuditTrailMemNum(number);
						break;
					}
				} else if (StringUtils.equals(propName, "leaf_audittrail")) {
					if (StringUtils.equals(AuditTrailUseEnum.ADJUST_LEAF.getCode(), atCfgEntity.getAuditTrailUse())) {
						atCfgEntity.setAuditTrailMemId(id);
						atCfgEntity.setAuditTrailMemNum(number);
						break;
					}
				} else if (StringUtils.equals(propName, "non_leaf_audittrail")){
					if (StringUtils.equals(AuditTrailUseEnum.ADJUST_NON_LEAF.getCode(), atCfgEntity.getAuditTrailUse())) {
						atCfgEntity.setAuditTrailMemId(id);
						atCfgEntity.setAuditTrailMemNum(number);
						break;
					}
				}
			}
		}
		// The whole list for the current tab is written back to the page cache so the change
		// persists across requests.
		this.cacheColCfgMap(getCurrentTabType(), cacheColCfgByFormType);
	}

}
