package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.formula.ExpressionContextNoPage;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.Iexpression;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin
		implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener,
		RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener,
		SelectRowsEventListener, IApplyBill , MainPage {
	
	protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);
	protected void rowDimensionChangeBizPlanTabs(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first entry of the change set is examined; any further rows in a batch change
		// are ignored here.
		ChangeData changeData = e.getChangeSet()[0];
		String entityname = changeData.getDataEntity().getDataEntityType().getName();
		// Only main entries (keys starting with "entryentity") drive the business-plan tabs; other
		// entities return at once.
		if(StringUtils.isEmpty(entityname) || !entityname.startsWith("entryentity")){
			return;
		}
		Object newValue = changeData.getNewValue();
		// The row refreshed is the entity's current row, not a row index taken from the change
		// data.
		int rowIndex = this.getModel().getEntryCurrentRowIndex(entityname);

		BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
		EntryTemplateConfig entityEntryTemplateConfig=entryTemplateConfig.get(entityname);
		List<String> dimKeysList = entityEntryTemplateConfig.getDimKeysList();
		String busPlanDetailKey = entityEntryTemplateConfig.getBusPlanDetailKey();
		if(dimKeysList.contains(name) || name.equals(busPlanDetailKey)){
			this.refreshBizPlanTabs(rowIndex,entityname);
		}
        return;
    }


	/**
	 * 保存前获取模型实时数据
	 */
	private void refreshOlapDataBeforeSave() {
		boolean loadBizDataFromOlap = isLoadBizDataFromOlap();
		if (!loadBizDataFromOlap) {
			return;
		}

		BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {

			EntryTemplateConfig entryConfig = entry.getValue();
			String entityKey = entry.getKey();
			if (!entityKey.startsWith("bizentryentity")) {
				continue;
			}
			BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
			Map<String, SimpleDynamicObject> stringSimpleDynamicObjectMap = bizEntryCacheData
					.getBizEntryDynamicObjCol(entityKey);
			if (stringSimpleDynamicObjectMap == null) {
				continue;
			}
			Collection<SimpleDynamicObject> values = stringSimpleDynamicObjectMap.values();
			this.replaceBizMeasureFromOlapBeforeSave(entryConfig, values, false);
			// The page cache keeps a JSON copy, so the replaced values must be serialized back
			// before the summary fields are recalculated, or they are lost.
			this.getView().getPageCache().put("bizEntryCache", SerializationUtils.toJsonString(bizEntryCacheData));
			reCalcSummaryFieldEveryRow(entityKey);
		}

		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
			EntryTemplateConfig entryConfig = entry.getValue();
			String entityKey = entry.getKey();
			if (!entityKey.startsWith("entryentity")) {
				continue;
			}
			DynamicObjectCollection dynamicObjectCollection= getModel().getEntryEntity(entityKey);
			this.replaceMainMeasureFromOlapBeforeSave(entryConfig, dynamicObjectCollection);
		}


	}

	/**
	 * Groups the cached business rows by the value of their plan-tab field, then for each tab
	 * fills every pulled measure column from one OLAP query and reruns the column formulas. Rows
	 * with a null or empty tab value are never touched.
	 */
	private void replaceBizMeasureFromOlapBeforeSave(EntryTemplateConfig entryConfig,
													 Collection<SimpleDynamicObject> allentityData,
													 boolean needUpUnit) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(entryConfig.getDatasetId());

		String bizPlanTabKey = entryConfig.getBizPlanTabKey();

		Map<String, List<SimpleDynamicObject>> tabkeyMapDatas = new HashMap<>(16);
		for (SimpleDynamicObject data : allentityData) {
			Object planTabkeyValue = data.getValue(bizPlanTabKey);
			if (planTabkeyValue == null || planTabkeyValue.toString().equals("")) {
				continue;
			}
			List<SimpleDynamicObject> simpleDynamicObjects = tabkeyMapDatas.computeIfAbsent(planTabkeyValue.toString(), s -> new ArrayList<>(16));
			simpleDynamicObjects.add(data);
		}

		for (Map.Entry<String, List<SimpleDynamicObject>> map : tabkeyMapDatas.entrySet()) {
			String tabkey = map.getKey();
			List<SimpleDynamicObject> entityData = map.getValue();
			if(entityData == null || entityData.isEmpty()){
				return;
			}
			List<BaseColumn> measureCols = new ArrayList<>(16);
			List<BaseColumn> dimensionCols = new ArrayList<>(16);
			List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
			// Columns ending in "_text" are left out, so only value columns are classified as
			// dimensions or pulled measures.
			List<BaseColumn> columns = entryColumns.stream().filter(ee -> tabkey.equals(ee.getBizPlanTabKey()) && !ee.getKey().endsWith("_text")).collect(Collectors.toList());
			for (BaseColumn column : columns) {
				if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
					dimensionCols.add(column);
				} else if ((column.getType() == ColumnEnum.Measure || column.getType() == ColumnEnum.DimensionData) && column.getIspullfrommodel()) {
					measureCols.add(column);
				}
			}
			Iterator<SimpleDynamicObject> iterator = entityData.iterator();
			while (iterator.hasNext()) {
				SimpleDynamicObject rowData = iterator.next();
				boolean ismatch = true;
				for (BaseColumn dimensionCol : dimensionCols) {
					Object value = rowData.getValue(dimensionCol.getKey());
					if (value == null) {
						ismatch = false;
						break;
					}
				}
				if (!ismatch) {
					// Removing a row only drops it from this tab's working list; the row stays in
					// the cache with its previous measure values.
					iterator.remove();
				}
			}

			// Keyed by measure column key; each value maps dimension number to member number for
			// that column.
			Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, entryConfig.getDatasetId(), modelCacheHelper, true);
			Map<String, String> rowDimNumberMapDimKey = new HashMap<>(16);
			// Maps dimension number to column key. If two columns resolve to the same dimension
			// number, the later column wins.
			dimensionCols.forEach(e -> {
				String s = rowDimNumberMapDimKey.put(BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(e, modelCacheHelper), e.getKey());
			});

			Map<String, Map<String, String>> bizHideDimMembersFromTempConfig = BgApplyBillUtils.getInstance().getBizHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);
			Map<String, String> hideDimMembers = bizHideDimMembersFromTempConfig.get(tabkey);

			Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);
			Map<String, SimpleDynamicObject> rowMap = new HashMap<>(16);
			int i = 0;
			for (SimpleDynamicObject data : entityData) {
				rowMap.put(String.valueOf(i), data);
				Map<String, String> rowMemMap = new HashMap<>(16);
				rowDimNumberMapDimKey.forEach((key, value1) -> {
					Object memberId = data.getValue(value1);
					// Cached business rows hold base data as a map with an "id" entry. A member
					// not found in the dataset view is left out of the row's members.
					if(memberId instanceof Map){
						Map<String,Object> mmap=(Map<String,Object>)memberId;
						if(mmap!=null){
							Object id = mmap.get("id");
							Member member = modelCacheHelper.getMember(key, dimViewMap.get(key), IDUtils.toLong(id));
							if (member != null) {
								rowMemMap.put(key, member.getNumber());
							}
						}
					}
				});
				allRowDimMembers.put(i, rowMemMap);
				i++;
			}

			// The union of all member numbers per dimension lets one OLAP query cover every cell,
			// instead of one query per cell.
			Map<String, Set<String>> dimGroups = new HashMap<>(16);
			BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
			allRowDimMembers.values().forEach(e -> {
				BgApplyBillUtils.getInstance().mergeMap(e, dimGroups);
			});
			allColDimMembers.values().forEach(e -> {
				BgApplyBillUtils.getInstance().mergeMap(e, dimGroups);
			});

			List<Dimension> dimensionList = modelCacheHelper.getDimensionList(entryConfig.getDatasetId());

			// A tab with no pulled measure columns or no remaining rows is skipped; other tabs
			// still run.
			if (allColDimMembers.size() == 0 || allRowDimMembers.size() == 0) {
				continue;
			}

			// Defaults are derived from the first column map and the first row map only, so all
			// columns and rows are taken to cover the same dimensions.
			Map<String, String> defaultMembers = BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList, hideDimMembers, allColDimMembers.values().iterator().next(), allRowDimMembers.values().iterator().next());
			BgApplyBillUtils.getInstance().mergeMap(defaultMembers, dimGroups);
			Map<MembersKey, Object> membersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, getModelId(), entryConfig.getDatasetId(), dimGroups, true, entryConfig.getTemplateID());
			Map<String, BaseColumn> columnMap = entryConfig.selectColumnMap();
			allRowDimMembers.forEach((rowIndex, rowDimMembNums) -> {
				SimpleDynamicObject data = rowMap.get(String.valueOf(rowIndex));
				Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
				// Later puts override earlier ones: hidden members, then row members, then column
				// members, then defaults. For example, a row member for a dimension that also has
				// a default is replaced by the default.
				dimGroup.putAll(rowDimMembNums);
				allColDimMembers.forEach((key, value1) -> {
					Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
					dimGroup_tmp.putAll(value1);
					dimGroup_tmp.putAll(defaultMembers);
					MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimGroup_tmp, dimensionList);
					Object cellValue = membersKeyObjectMap.get(membersKey);
					// A cell absent from the query result gets the column's default value instead
					// of staying null.
					if (cellValue == null) {
						BaseColumn column = columnMap.get(key);
						cellValue = setDefaultData(cellValue, column);
					}
					data.setValue(key, cellValue);
				});
			});
			log.info("rowCount:"+getBillNumber()+":"+entryConfig.getNumber()+":"+entityData.size());
			Map<String, String> toCalculateColumn = new HashMap<>(16);
			// Formulas come from calculated and number columns, and from dimension-data columns
			// only when their formula is switched on.
			for (BaseColumn column : columns) {
				String key = column.getKey();
				ColumnEnum type = column.getType();
				String formula = null;
				switch (type) {
				case Cal:
					CalculateColumn calculateColumn = (CalculateColumn) column;
					formula = calculateColumn.getFormula();
					break;
				case NumberC:
					NumberColumn numberColumn = (NumberColumn) column;
					formula = numberColumn.getFormula();
					break;
				case DimensionData:
					DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
					if (dimensionDataColumn.getOpenCalFormula()) {
						formula = dimensionDataColumn.getFormula();
					}
					break;
				default:
					break;
				}
				if (!StringUtils.isEmpty(formula)) {
					toCalculateColumn.put(key, formula);
				}
			}
			if (!toCalculateColumn.isEmpty()) {
				ExpressionContextNoPage context = new ExpressionContextNoPage();
				if(needUpUnit) {
					context.setUnitData(getUnitData(entryConfig.getUnit()));
					context.setCurrencyColumnKeys(entryConfig.getCurrencyColumnKeys());
				}
				entryConfig.getColumnIndex();
				for (Map.Entry<String, String> calInfo : toCalculateColumn.entrySet()) {
					String columnKey = calInfo.getKey();
					String formula = calInfo.getValue();
					try {
						Iexpression exp = ExpressionParseHelper.parse(formula, toCalculateColumn);
						exp.setContext(context);
						for (SimpleDynamicObject rowData : entityData) {

							context.setColumnIndex(rowData.getColumnIndex());
							context.setRowData(rowData.getValues().toArray());
							BigDecimal calculate = exp.calculate();
							if (null != calculate) {
								calculate = deleNumberProces(calculate, 10);
								// Unit division applies only to currency columns when needUpUnit
								// is set. refreshOlapDataBeforeSave passes false, so on that path
								// results stay unscaled.
								if(needUpUnit && entryConfig.getCurrencyColumnKeys().contains(columnKey)) {
									calculate = calculate.divide(context.getUnitData());
								}
							}
							rowData.setValue(columnKey, calculate);
						}
					} catch (Exception e) {
						log.error(e);
						throw new KDBizException(e, new ErrorCode("updateCalculateData", e.getMessage()));

					}
				}
			}
		}
	}
	/**
	 * Same matching as the business-plan version, but for a main entry: hidden members come from
	 * the whole template rather than per tab, and values are written through the form model after
	 * unit conversion.
	 */
	private void replaceMainMeasureFromOlapBeforeSave(EntryTemplateConfig entryConfig, DynamicObjectCollection entityData) {
		if(entityData == null || entityData.isEmpty()){
			return;
		}
		List<BaseColumn> measureCols = new ArrayList<>(16);
		List<BaseColumn> dimensionCols = new ArrayList<>(16);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(entryConfig.getDatasetId());

		List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
		List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
		for (BaseColumn column : columns) {
			if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RelationDimension || column.getType() == ColumnEnum.RowDimension) {
				dimensionCols.add(column);
			} else if ((column.getType() == ColumnEnum.Measure || column.getType() == ColumnEnum.DimensionData) && column.getIspullfrommodel()) {
				measureCols.add(column);
			}
		}
		Iterator<DynamicObject> iterator = entityData.iterator();
		while (iterator.hasNext()) {
			DynamicObject rowData = iterator.next();
			boolean ismatch = true;
			for (BaseColumn dimensionCol : dimensionCols) {
				Object value = rowData.get(dimensionCol.getKey());
				if (value == null) {
					ismatch = false;
					break;
				}
			}
			if (!ismatch) {
				// Rows lacking any dimension value are removed before row indexes are assigned, so
				// the indexes count only the remaining rows.
				iterator.remove();
			}
		}

		Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, entryConfig.getDatasetId(), modelCacheHelper, true);
		Map<String, String> rowDimNumberMapDimKey = new HashMap<>(16);
		dimensionCols.forEach(e -> {
			String s = rowDimNumberMapDimKey.put(BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(e, modelCacheHelper), e.getKey());
		});


		Map<Integer, Map<String, String>> allRowDimMembers = new HashMap<>(16);
		Map<String, DynamicObject> rowMap = new HashMap<>(16);
		int i = 0;
		for (DynamicObject data : entityData) {
			rowMap.put(String.valueOf(i), data);
			Map<String, String> rowMemMap = new HashMap<>(16);
			rowDimNumberMapDimKey.forEach((key, value1) -> {
				Object memberId = data.get(value1);
				// Main entry rows hold base data as a DynamicObject, not a map.
				if(memberId instanceof DynamicObject && memberId!=null){
					Member member = modelCacheHelper.getMember(key, dimViewMap.get(key),IDUtils.toLong(((DynamicObject) memberId).get("id")));
					if (member != null) {
						rowMemMap.put(key, member.getNumber());
					}
				}
			});
			allRowDimMembers.put(i, rowMemMap);
			i++;
		}

		Map<String, String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);

		Map<String, Set<String>> dimGroups = new HashMap<>(16);
		BgApplyBillUtils.getInstance().mergeMap(hideDimMembers, dimGroups);
		allRowDimMembers.values().forEach(e -> {
			BgApplyBillUtils.getInstance().mergeMap(e, dimGroups);
		});
		allColDimMembers.values().forEach(e -> {
			BgApplyBillUtils.getInstance().mergeMap(e, dimGroups);
		});

		List<Dimension> dimensionList = modelCacheHelper.getDimensionList(entryConfig.getDatasetId());

		// Nothing is pulled when there are no pulled measure columns or no rows left after
		// filtering.
		if (allColDimMembers.size() == 0 || allRowDimMembers.size() == 0) {
			return;
		}

		Map<String, String> defaultMembers = BgApplyBillUtils.getInstance().getDefaultAddDimMembers(dimensionList, hideDimMembers,
				allColDimMembers.values().iterator().next(), allRowDimMembers.values().iterator().next());
		BgApplyBillUtils.getInstance().mergeMap(defaultMembers, dimGroups);
		Map<MembersKey, Object> membersKeyObjectMap = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper, getModelId(), entryConfig.getDatasetId(), dimGroups, true,
				entryConfig.getTemplateID());
		Map<String, BaseColumn> columnMap = entryConfig.selectColumnMap();
		// The unit factor is read once and applied to every cell, including defaults, before
		// setValue.
		BigDecimal unitData = getUnitData(entryConfig.getUnit());
		allRowDimMembers.forEach((rowIndex, rowDimMembNums) -> {
			DynamicObject data = rowMap.get(String.valueOf(rowIndex));
			Map<String, String> dimGroup = new HashMap<>(hideDimMembers);
			dimGroup.putAll(rowDimMembNums);
			allColDimMembers.forEach((key, value1) -> {
				Map<String, String> dimGroup_tmp = new HashMap<>(dimGroup);
				dimGroup_tmp.putAll(value1);
				dimGroup_tmp.putAll(defaultMembers);
				MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimGroup_tmp, dimensionList);
				Object cellValue = membersKeyObjectMap.get(membersKey);
				if (cellValue == null) {
					BaseColumn column = columnMap.get(key);
					cellValue = setDefaultData(cellValue, column);
				}
				cellValue = changeValByUnit(cellValue, unitData, false);
				this.getModel().setValue(key, cellValue, rowIndex);
			});
		});

	}
}
