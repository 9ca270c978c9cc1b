package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationItem;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationMember;
import kd.epm.eb.common.dimension.multidimrelation.dto.MultiDimRelationScheme;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener,
         BeforeF7SelectListener, RowClickEventListener,
		UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {
	/**
	 * Nesting counter: setNeedDealPropchange(false) increments it and (true) decrements it, and
	 * property changes are handled only while it is 0, so every false call needs a matching true
	 * call, or handling stays off.
	 */
	protected int noDeedDealPropChangeCount=0 ;//不需要处理数据更改事件嵌套计数器
	/**
	 * Same pairing rule as the counter above, applied to row property changes.
	 */
	protected int needDealRowPropChange=0 ;//不需要处理行更改事件嵌套计数器
	
	/**
	 * Any non-null value means an aggregate update is running; only null versus non-null is
	 * checked.
	 */
	protected String isAggDataUpdate=null; //数据联动更新标志
	
	protected String isSplitDataUpdate=null;//拆分分配数据更新标志
	
	protected void clearEntryData() {
		BgApplyENtryInfo eNtryInfo = getEntryInfoFromFormParam();
		// Every entry configured in the template is emptied before the change cache is cleared.
		for (String entityKey : eNtryInfo.getEntryTemplateConfig().keySet()) {
			this.getModel().deleteEntryData(entityKey);
		}
		cleanChangeCache();
	}
	

	private void dealColumnAutoUpdate(PropertyChangedArgs e) {
		// 处理参照列触发的参照列赋值事件
		handleMonitorColumnChange(e);

	}

	private void handleMonitorColumnChange(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();

		IDataEntityProperty property = e.getProperty();
		String name = property.getName();

		// Only the first entry of the change set is used, so a batch change drives the linked
		// columns with the first row's value.
		handleMonitorColumnChange(name, changeSet[0].getRowIndex(), changeSet[0].getNewValue());
	}

	protected void handleMonitorColumnChange(String key, int rowIndex, Object newValue) {
		// 处理属性为参照值是以下事件的逻辑
		BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();

		String monitorColumnKeyListStr = this.getPageCache().get("monitorColumnKeyList");

		if (monitorColumnKeyListStr != null) {

			Set<String> monitorColumnKeyList = SerializationUtils.fromJsonString(monitorColumnKeyListStr,
					HashSet.class);

			// Only monitored columns trigger updates, and "updateColumnKeyMap" is read only after
			// that check passes.
			if (monitorColumnKeyList.contains(key)) {
				// 取得监听列对应的更新列
				Map<String, List<String>> updateColumnKeyMap = SerializationUtils
						.fromJsonString(this.getPageCache().get("updateColumnKeyMap"), Map.class);
				// Duplicate target keys are dropped so each update column is set once per change.
				List<String> updateKeyList = updateColumnKeyMap.get(key).stream().distinct()
						.collect(Collectors.toList());
				for (String updateKey : updateKeyList) {

					setNeedUpdatedColumnValue(entryTemplateConfig, updateKey, rowIndex, newValue, false, key);

				}
			}

		}

	}

	
	/**
	 * 根据自己行数据中所配置的多维关联维度和字段值，取得匹配的多维关联关系数据
	 */
	private List<MultiDimRelationItem> getMultiDimRelationItems(MultiDimRelationScheme multiDimRelationScheme,
			int rowIndex, String extendName) {
		List<MultiDimRelationItem> resultRelationItems = new ArrayList<>(16);
		if (multiDimRelationScheme == null) {
			return resultRelationItems;
		}
		List<MultiDimRelationItem> dimRelationItems = multiDimRelationScheme.getDimRelationItems();
		List<MultiDimRelationItem> resultOneToOneRelationItems = new ArrayList<>(16); // 有且仅有一个维度匹配，其他维度匹配成员为根，即属性匹配
		List<MultiDimRelationItem> resultMultiToOneRelationItems = new ArrayList<>(16); // 存在多个维度匹配，且匹配成员为非根，即公式匹配

		for (MultiDimRelationItem dimRelationItem : dimRelationItems) {
			List<MultiDimRelationMember> relationDimMemberList = dimRelationItem.getRelationDimMemberList();

			// flag counts exact member matches, flag2 counts rows with a value where the
			// configured member is 0 (root), flag1 counts empty values where the member is 0, and
			// isEmpty counts empty values.
			int flag = 0, flag1 = 0, flag2 = 0, isEmpty = 0;

			for (MultiDimRelationMember multiDimRelationMember : relationDimMemberList) {
				String dimColumnKey = multiDimRelationMember.getDimColumnKey();
				// A member without a column key ends the whole search with an empty result,
				// including items already matched.
				if (StringUtils.isEmpty(dimColumnKey)) {
					return resultRelationItems;
				}
				Object value = this.getModel().getValue(multiDimRelationMember.getDimColumnKey(), rowIndex);

				Long dimMemberId = multiDimRelationMember.getDimMemberId();

				if (value == null) {
					isEmpty++;
				}

				// 参照列
				if (value instanceof DynamicObject) {
					DynamicObject valueObj = (DynamicObject) value;

					long id = valueObj.getLong("id");
					if (dimMemberId.longValue() == id) {
						flag = flag + 1;
					} else if (dimMemberId.longValue() == 0) {
						flag2++;
					}

				} else if (value == null && dimMemberId.longValue() == 0) { // 数值列
					flag1 = flag1 + 1;
				}
			}

			// Items whose related columns are all empty in this row are ignored.
			if (isEmpty == relationDimMemberList.size()) {
				continue;
			}

			// One exact match plus one root member counts as an attribute match.
			if (flag == 1 && (flag1 == 1 || flag2 == 1)) {
				resultOneToOneRelationItems.add(dimRelationItem);
			}

			else if (flag == relationDimMemberList.size()) {
				// When all members match exactly: with 5 dimensions in the scheme and 3 members, 4
				// > 3 makes it an attribute match; with 4 members, 4 > 4 is false, so it becomes a
				// formula match.
				int dimCount = multiDimRelationScheme.getDimNumberIdMap().size();

				if ((dimCount - 1) > relationDimMemberList.size()) {
					resultOneToOneRelationItems.add(dimRelationItem);
				} else {
					resultMultiToOneRelationItems.add(dimRelationItem);
				}
			}

		}

		// Formula matches take precedence, and the two lists are never merged.
		if (CollectionUtils.isNotEmpty(resultMultiToOneRelationItems)) {
			resultRelationItems = resultMultiToOneRelationItems;
		}

		else if (CollectionUtils.isNotEmpty(resultOneToOneRelationItems)) {
			resultRelationItems = resultOneToOneRelationItems;
		}

		return resultRelationItems;

	}

	/**
	 * Returns the first item whose main member is a leaf, or null if there is none.
	 */
	private MultiDimRelationItem getDetailRefMembInfo(List<MultiDimRelationItem> multiDimRelationItems) {
		for (MultiDimRelationItem relationItem : multiDimRelationItems) {
			if (relationItem.getMainDimMember().isLeaf()) {
				return relationItem;
			}
		}
		return null;
	}

	private void updateFixValue(Map<String, EntryTemplateConfig> entryTemplateConfig, String updateKey, int rowIndex,
			Object newValue, boolean setFixValueEmpty) {
		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
			String mapkey = entry.getKey();
			List<BaseColumn> list = entry.getValue().getEntryColumns();
			for (BaseColumn column : list) {
				String key = column.getKey();
				// 触发的事件即为当前监听的key
				if (key.equals(updateKey)) {
					ColumnEnum type = column.getType();
					int value = type.getValue();
					// 判断当前列是否为参照列
					if (value == 4) {

						// A null or empty new value clears the column and every FixedValue column.
						// Entries whose key starts with "biz" are cleared on every row; other
						// entries use setValue without a row index.
						if (newValue == null || "".equals(newValue)) {

							int entryRowCount = this.getModel().getEntryRowCount(mapkey);
							// break leaves only this entry's column loop, and the next entry is
							// still processed.
							if (entryRowCount < 1) {
								break;
							}
							// 根据事件key设置参照列值为空，后续参照列设置为空，触发参照列事件，参照列根据逻辑来删除关联的指定值。

							if (mapkey.startsWith("biz")) {
								for (int i = 0; i < entryRowCount; i++) {
									this.getModel().setValue(updateKey, null, i);
								}
							} else {
								this.getModel().setValue(updateKey, null);
							}
							for (BaseColumn baseColumn : list) {
								if (ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()) {
									if (mapkey.startsWith("biz")) {
										for (int i = 0; i < entryRowCount; i++) {
											this.getModel().setValue(baseColumn.getKey(), null, i);
										}
									} else {
										this.getModel().setValue(baseColumn.getKey(), null);
									}

								}
							}
						}

						else {
							int entryRowCount = this.getModel().getEntryRowCount(mapkey);
							if (entryRowCount < 1) {
								break;
							}
							// A non-empty value clears columns only when setFixValueEmpty is set.
							// For non-"biz" entries the update column is cleared at rowIndex, but
							// the FixedValue columns are cleared without an index.
							if (setFixValueEmpty) {
								if (mapkey.startsWith("biz")) {
									for (int i = 0; i < entryRowCount; i++) {
										this.getModel().setValue(updateKey, null, i);
									}
								} else {
									this.getModel().setValue(updateKey, null, rowIndex);
								}

								for (BaseColumn baseColumn : list) {
									if (ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()) {
										if (mapkey.startsWith("biz")) {
											for (int i = 0; i < entryRowCount; i++) {
												this.getModel().setValue(baseColumn.getKey(), null, i);

											}
										} else {
											this.getModel().setValue(baseColumn.getKey(), null);

										}

									}
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Unsaved rows have id 0.
	 */
	protected boolean isNewRow(DynamicObject rowObj) {
		long id = rowObj.getLong("id");
		return id == 0;
	}

	private void dealModifColumnCellChange(PropertyChangedArgs e) {
		// Adjustment tracking is skipped on apply bills and while an aggregate update is running.
		if (isApplyBill() || this.isAggDataUpdate()) {
			return;
		}
		String itemKey = e.getProperty().getName();

		// Only columns whose key starts with "h_" are tracked as adjustment columns.
		if (!itemKey.startsWith("h_")) {
			return;
		}

		String entityKey = e.getProperty().getParent().getName();

		int rowIndex = e.getChangeSet()[0].getRowIndex();

		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();

		/**
		 * 判断修改前后数据是否一样：以单据呈现的数据作为修改前的值
		 */
		oldValue = dealperenOldValue(e);

		DynamicObject rowObj = this.getModel().getEntryRowEntity(entityKey, rowIndex);
		EntryTemplateConfig tempConfig = getTempConfig(entityKey);
		Set<String> modifKeys = tempConfig.getModifKeys();

		// Saved rows are always recorded; new rows are recorded only if a subclass overrides
		// dealNewRowColChanged.
		if (modifKeys.contains(itemKey) && (this.dealNewRowColChanged() || !isNewRow(rowObj))) {
			Long currentRowId = rowObj.getLong("id");

			List<BaseColumn> entryColumns = tempConfig.getEntryColumns();

			BaseColumn column = entryColumns.stream().filter(col -> col.getKey().equals(itemKey)).findFirst()
					.orElse(null);

			if (column != null) {
				int scale = column.getScale();
				// The old value is rounded to the column scale before comparing, so display
				// rounding does not count as a change. For example, with scale 2, old 1.005
				// becomes 1.01 under HALF_UP, and a new value of 1.01 is then ignored.
				if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
					BigDecimal old = (BigDecimal) oldValue;

					BigDecimal roundedOldValue = old.setScale(scale, RoundingMode.HALF_UP);
					if (roundedOldValue.compareTo((BigDecimal) newValue) == 0) {
						return;
					}
				}
			}
			dealModifColumnCellChange(entityKey, newValue, oldValue, currentRowId, itemKey, rowIndex);
			afterModifColumnCellChange(entityKey, newValue, oldValue, currentRowId, itemKey, rowIndex);

		} else if (modifKeys.contains(itemKey) && isNewRow(rowObj)) {
			BgApplyBillUtils.getInstance().setOneAdjustedColumnColor(this.getView(), entityKey, rowIndex, itemKey);
		}
	}

	/**
	 * For the focused percentage column, the old value comes from the cached
	 * "perendatachangebeforvalue" list keyed by name + "_" + rowIndex. The template is looked up
	 * by getCurrentEntityKey(), not by the entity that owns the property.
	 */
	private Object dealperenOldValue(PropertyChangedArgs e) {
		String name = e.getProperty().getName();

		int rowIndex = e.getChangeSet()[0].getRowIndex();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		String focusFieldKey = this.getPageCache().get("focusFieldKey");
		if (focusFieldKey != null && focusFieldKey.equals(name)) {
			Map<String, EntryTemplateConfig> entityTemplateConfig = getEntryInfoFromFormParam()
					.getEntryTemplateConfig();
			EntryTemplateConfig templateConfig = entityTemplateConfig.get(getCurrentEntityKey());
			if (templateConfig == null) {
				return oldValue;
			}
			List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
			Optional<BaseColumn> first = entryColumns.stream().filter(v -> v.getKey().equals(name)).findFirst();
			if (first.isPresent()) {
				BaseColumn column = first.get();
				boolean ispercentage = false;

				if (column instanceof NumberColumn) {
					NumberColumn numberColumn = (NumberColumn) column;
					ispercentage = numberColumn.isIspercentage();
				} else if (column instanceof DimensionDataColumn) {
					DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
					ispercentage = dimensionDataColumn.isViewPercentageSign();
				}

				if (ispercentage) {
					String perendatachangebeforvalue = this.getPageCache().get("perendatachangebeforvalue");
					if (perendatachangebeforvalue == null) {
						return oldValue;
					}
					HashMap<String, ArrayList> arrayMap = SerializationUtils.fromJsonString(perendatachangebeforvalue,
							HashMap.class);
					ArrayList<String> arrayList = arrayMap.get(name + "_" + rowIndex);
					if (arrayList == null) {
						return oldValue;
					}
					// The second-to-last cached string is used as the value before this change.
					return new BigDecimal(arrayList.get(arrayList.size() - 2));
				}
			}
			return oldValue;
		}
		return oldValue;
	}

	/**
	 * 是否处理新建行维度修改
	 */
	protected boolean dealNewRowColChanged() {
		return false;
	}

	/**
	 * 调整列变更处理，默认记录初始数据
	 */
	protected void dealModifColumnCellChange(String entityKey, Object newValue, Object oldValue, Long currentRowId,
			String columnKey, int rowIndex) {
		this.recordColumnInitData(entityKey, currentRowId, oldValue, columnKey);
	}

	/**
	 * 记录调整列的初始数据
	 */
	protected void recordColumnInitData(String entryKey, Long currentRowId, Object oldValue, String columnKey) {
		// The cached map is deserialized, modified, and written back as a whole.
		Map<String, Map<Long, Map<String, Object>>> changeAuditData = this.getOrCacheColumnInitData(null);
		Map<Long, Map<String, Object>> data = changeAuditData.computeIfAbsent(entryKey, key -> new HashMap<>(16));
		Map<String, Object> initData = data.computeIfAbsent(currentRowId, key -> new HashMap<>(16));
		// 最早调整值为初始数据
		if (!initData.containsKey(columnKey)) {
			initData.put(columnKey, oldValue);
			this.getOrCacheColumnInitData(changeAuditData);
		}
	}

	protected EntryTemplateConfig getTempConfig(String entryKey) {
		EntryTemplateConfig templateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entryKey);
		return templateConfig;
	}

	/**
	 * auditData为空时从页面缓存读取调整数据，否则将其写入页面缓存
	 */
	@Override
	public Map<String, Map<Long, Map<String, Object>>> getOrCacheColumnInitData(
			Map<String, Map<Long, Map<String, Object>>> auditData) {
		// Passing null reads from the cache; a missing cache yields a new empty map that is not
		// stored. A non-null argument is serialized into the cache and returned as is.
		if (auditData == null) {
			String cacheStr = this.getPageCache().get("ChangeAuditData");
			if (cacheStr == null) {
				auditData = new HashMap<>(16);
			} else {
				auditData = (Map) SerializationUtils.deSerializeFromBase64(cacheStr);
			}
		} else {
			this.getPageCache().put("ChangeAuditData", SerializationUtils.serializeToBase64(auditData));
		}
		return auditData;
	}

	protected void beforeFinishSaveData(BillSaveEventArgs saveEventArgs) {
		this.updateNewRowChangeRecord(saveEventArgs);
	}

	/**
	 * 更新新增明细行的变更记录
	 */
	protected void updateNewRowChangeRecord(BillSaveEventArgs saveEventArgs) {
		Map<String, List<AuditRecordObj>> allChangeRecord = saveEventArgs.getAllChangeRecord();
		if (notEmpty(allChangeRecord)) {
			IModelCacheHelper modelCacheHelper = getModelCacheHelper();
			allChangeRecord.forEach((entryKey, records) -> {
				// Only records that are both new and detail records are passed on for update.
				List<AuditRecordObj> newRowRecords = records.stream()
						.filter(record -> record.isNew() && record.isDetail()).collect(Collectors.toList());
				ApplyBillPluginUitl.updateNewRowChangeRecord(newRowRecords, getTempConfig(entryKey), modelCacheHelper);
			});
		}
	}
	
	protected boolean needDealPropchange() {
		if(noDeedDealPropChangeCount==0) {
			return true;
		}
		return false;
	}
	
	protected boolean needDealRowPropChange() {
		if(needDealRowPropChange==0) {
			return true;
		}
		return false;
	}
		
	protected boolean isSplitDataUpdate() {
		if(isSplitDataUpdate!=null) {
			return true;
		}
		return false;
	}
	protected void setSplitDataUpdate(boolean yes) {
		if(yes) {
			isSplitDataUpdate="true";
		}else {
			isSplitDataUpdate=null;
		}
	}
	protected boolean isAggDataUpdate() {
		if(isAggDataUpdate!=null) {
			return true;
		}
		return false;
	}
	protected void setIsAggDataUpdate(boolean yes) {
		if(yes) {
			isAggDataUpdate="true";
		}else {
			isAggDataUpdate=null;
		}
	}
	
	protected void setNeedDealPropchange(boolean needDeal) {
		if(needDeal){
			noDeedDealPropChangeCount--;
		}
		else{
			noDeedDealPropChangeCount++;
		}
	}
	
	protected void setNeedDealRowPropchange(boolean needDeal) {
		if(needDeal){
			needDealRowPropChange--;
		}
		else{
			needDealRowPropChange++;
		}
	}
	
	
	
}
