package kd.epm.eb.formplugin.applybill;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.AggTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.CellGroupStatusEnum;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.RowDimMembGroup;
import kd.epm.eb.common.applybill.RowIndexInfo;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applybill.RowStatus;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.split.NewRowInfo;
import kd.epm.eb.common.split.NewRowStatusEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;

/**
 * 预算申请分解-附加表单插件
 */
public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener, HyperLinkClickListener{

	private Map<String, Long> currentSplitRowId;

	/**
	 * 是否显示新增行
	 *
	 * @param e
	 */
	private void updateNewRowShow(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		if (!"shownewrow".equals(propName)) {
			return;
		}
		boolean showNewRow = (Boolean) e.getChangeSet()[0].getNewValue();
		IDataModel dataModel = getModel();
		Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
		//设置按钮显示
		changeNewRowItemShow(getCurrentEntityKey());
		if (allNewRowInfo.isEmpty()) {
			return;
		}
		List<Integer> newRowIndexOnPage = new ArrayList<>(16);
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		List<String> updateEntryKeys = new LinkedList<>();
		// 清空单元格变更事件
		this.setNeedDealPropchange(false);
		this.getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entryKey, tempConfig) -> {
			if (!isMainEntry(entryKey)) {
				return;
			}
			// The list is shared by every entry in the loop, so it is emptied per entry.
			newRowIndexOnPage.clear();
			Long currentSplitRowId = getCurrentSplitRowId(entryKey);
			// Entries with no current split row are left alone and are not re-cached.
			if (currentSplitRowId == null || currentSplitRowId.equals(0L)) {
				return;
			}
			updateEntryKeys.add(entryKey);
			DetailMembBillData sourceData = this.getSourceData(entryKey);
			DynamicObjectCollection entryRowDatas = dataModel.getEntryEntity(entryKey);
			ApplyBillEntityData currentNodeData = this.getCurrentNodeData(entryKey);
			if (showNewRow) {
				//当前展现的维度
				String currentSplitDimCol = this.getCurrentSplitDimCol(entryKey);
				//选出拆分行分解的位置
				LinkedHashMap<Long, Integer> levelOneSplitMap = selectNewRowInsertIndexOnPage(entryRowDatas, entryKey);
				//拆分行分解的新增行
				Map<Long, Set<Long>> newRowMapSplitRow = new HashMap<>(16);
				String tempNumber = tempConfig.getNumber();
				allNewRowInfo.forEach((newRowId, refSplitRowInfo) -> {
					//已删除的不显示
					if(refSplitRowInfo.getStatus() != NewRowStatusEnum.DELETED && tempNumber.equals(refSplitRowInfo.getTemplateNumber()) &&  levelOneSplitMap.containsKey(refSplitRowInfo.getRefLevelOneSplitRowId())) {
						Set<Long> rowIds = newRowMapSplitRow.computeIfAbsent(refSplitRowInfo.getRefLevelOneSplitRowId(), key -> new HashSet<>(16));
						rowIds.add(newRowId);
					}
				});
				if (newRowMapSplitRow.size() > 0) {
					//选出缓存中insert的位置
					Map<Long, RowStatus> insertIndexsOnCache = selectNewRowInsertIndexOnCache(currentNodeData, levelOneSplitMap.keySet(), currentSplitDimCol);
					List<RowIndexInfo> indexInfoList = new ArrayList<>(16);
					int offsetOnCache = 0;
					for (Map.Entry<Long, Integer> entrySet : levelOneSplitMap.entrySet()) {
						Long splitRowId = entrySet.getKey();
						int indexOnPage = entrySet.getValue();
						RowStatus rowStatus = insertIndexsOnCache.get(splitRowId);
						if (rowStatus != null) {
							// Insert points were computed from the cache before any insertion, so
							// every row already added for an earlier split row pushes later points
							// down. For example, with block ends at 5 and 9, adding 2 rows at 5
							// moves the second insert to 11.
							int insertIndexOnCache = rowStatus.getIndex() + offsetOnCache;
							Set<Long> newRowIds = newRowMapSplitRow.get(splitRowId);
							if (newRowIds != null && newRowIds.size() > 0) {
								int newRowCount = initNewRowToCache(insertIndexOnCache, newRowIds, sourceData.getAllRowData(),
										currentNodeData,tempConfig,modelCacheHelper,currentSplitDimCol);
								/*
								 * 当折叠时，不处理打开的行
								 */
								if (!rowStatus.isClose()) {
									int[] allInsertIndexOnCache = new int[newRowCount];
									for (int i = 0; i < newRowCount; i++) {
										allInsertIndexOnCache[i] = i + insertIndexOnCache;
									}
									// The page index is one less than the block end, which is the
									// last row already shown under that split row.
									RowIndexInfo rowIndexInfo = new RowIndexInfo(indexOnPage - 1, insertIndexOnCache, allInsertIndexOnCache);
									indexInfoList.add(rowIndexInfo);
								}
								// The offset grows even for a collapsed split row, because its new
								// rows still went into the cache.
								offsetOnCache += newRowCount;
							}
						}
					}

					if (indexInfoList.size() > 0) {
						//获取分解行分解的下标
						//分解行添加新增行
						openChildRowFromCache1(dataModel, currentNodeData, indexInfoList, entryKey,
								tempConfig.getColumnIndex(), currentSplitDimCol);
					}
				}

			} else {
				//获取显示的新增行的下标
				int index = 0;
				for (DynamicObject row : entryRowDatas) {
					Long rowId = row.getLong("id");
					if (allNewRowInfo.containsKey(rowId)) {
						newRowIndexOnPage.add(index);
					}
					index++;
				}
				if (newRowIndexOnPage.size() > 0) {
					// All page indexes are gathered first and deleted in one call, so they refer
					// to the page before any deletion.
					dataModel.deleteEntryRows(entryKey, CommonServiceHelper.changeIntArrays(newRowIndexOnPage));
				}
				index = 0;
				//缓存里面包含+往前偏移一位
				Iterator<Long> iterator = currentNodeData.getRowIds().iterator();
				while (iterator.hasNext()) {
					Long rowId = iterator.next();
					if (allNewRowInfo.containsKey(rowId)) {
						// The index only advances for kept rows, since removing one shifts the
						// following rows down. For rows [a,n,b] with n new, n is removed at 1 and
						// b then sits at 1.
						currentNodeData.removeRow(index, false);
						iterator.remove();
					} else {
						index++;
					}
				}

			}
		});
		// 清空单元格变更事件
		this.setNeedDealPropchange(false);
		for (String entryKey : updateEntryKeys) {
			cacheBillEntryNodeData(entryKey);
		}
	}

	/**
	 * 选出拆分行的新增行insert的下标
	 * @param entryRowDatas
	 * @param entryKey
	 * @return
	 */
	private LinkedHashMap<Long, Integer> selectNewRowInsertIndexOnPage(DynamicObjectCollection entryRowDatas, String entryKey) {
		String levelColKey = this.getLevelColKey(entryKey);
		LinkedHashMap<Long, Integer> levelOneSplitMap = new LinkedHashMap<>();
		int index = 0;
		Long preSplitRowId = null;
		for (DynamicObject rowObj : entryRowDatas) {
			int level = rowObj.getInt(levelColKey);
			if (level == 1) {
				if (preSplitRowId != null){
					levelOneSplitMap.put(preSplitRowId, index);
				}
				preSplitRowId = rowObj.getLong("id");
			}
			index++;
		}
		if (preSplitRowId != null) {
			levelOneSplitMap.put(preSplitRowId, index);
		}
		return levelOneSplitMap;
	}

	/**
	 * 新增行insert的下标
	 * @param currentNodeData 当前节点缓存
	 * @param lOneSplitRowIds 一级分解行集合
	 * @param currentSplitDimCol 当前分解维度
	 * @return
	 */
	private Map<Long, RowStatus> selectNewRowInsertIndexOnCache(ApplyBillEntityData currentNodeData, Set<Long> lOneSplitRowIds, String currentSplitDimCol) {
		Long preSplitRowId = null;
		int index = 0;
		boolean preSplitRowIsClose = false;
		Map<Long, RowStatus> insertIndexOnCache = new HashMap<>(16);
		for (Long rowId : currentNodeData.getRowIds()) {
			if (lOneSplitRowIds.contains(rowId)) {
				if (preSplitRowId != null){
					insertIndexOnCache.put(preSplitRowId, new RowStatus(index, preSplitRowIsClose));
				}
				//查看当前行分解的是否展开
				EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(index, currentSplitDimCol);
				preSplitRowIsClose = cellBaseData.getGroupStatus() == CellGroupStatusEnum.CLOSE;
				preSplitRowId = rowId;
			}
			index++;
		}
		if (preSplitRowId != null) {
			insertIndexOnCache.put(preSplitRowId, new RowStatus(index, preSplitRowIsClose));
		}
		return insertIndexOnCache;
	}

	/**
	 * 分解行成员变更事件-校验更新缓存
	 *
	 * @param e
	 */
	private void cacheNewCellDimMemb(PropertyChangedArgs e) {
		String itemKey = e.getProperty().getName();
		// Set while this class writes an old value back, so the change event that the write raises
		// is ignored here.
		if (onCleanRepDim != null) {
			return;
		}
		if (e.getProperty() instanceof BasedataProp && itemKey.startsWith("h_")) {
			String entityKey = e.getProperty().getParent().getName();
			EntryTemplateConfig entryTemplateConfig = this.getTempConfig(entityKey);
			if (entryTemplateConfig.getDimKeysList().contains(itemKey)) {
				int rowIndex = e.getChangeSet()[0].getRowIndex();
				DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
				DynamicObject rowObj = e.getChangeSet()[0].getDataEntity();
				Long rowId = rowObj.getLong("id");
				Map<Long, NewRowInfo> allNewRowInfo = this.getOrCacheAllNewRowInfo(null);
				NewRowInfo newRowInfo = allNewRowInfo.get(rowId);
				if (newRowInfo != null) {
					// A saved new row may not have a member cleared; the old value is restored
					// instead.
					if (newRowInfo.getStatus() == NewRowStatusEnum.EDIT && newValue == null) {
						this.getView().showTipNotification(ResManager.loadKDString("\u65b0\u589e\u884c\u5df2\u4fdd\u5b58\uff0c\u65e0\u6cd5\u4fee\u6539\u6210\u5458\u3002",
								"BgApplySplitBillPlugin_36", "epm-eb-formplugin", new Object[0]));
						onCleanRepDim = "true";
						this.getModel().setValue(itemKey, e.getChangeSet()[0].getOldValue(), rowIndex);
						onCleanRepDim = null;
						return;
					}
					ApplyBillEntityData currentNodeData = this.getCurrentNodeData(entityKey);
					int indexOnCache = currentNodeData.getRowIndexByRowId(rowId);
					this.checkNewRowAndAddSourceData(currentNodeData, entryTemplateConfig, indexOnCache, rowIndex, itemKey,
							newValue, entityKey);
				}
			}
		}
	}

	/**
	 * Empty override, so the base lock update does nothing on this form.
	 */
	@Override
	protected void updateLock(String key, Object value, int rowIndex) {
	}

	/**
	 * 新增行锁定修改项
	 *
	 * @param indexOnPage
	 * @param templateConfig
	 * @param isLock
	 */
	private void lockModifyColKeys(int indexOnPage, EntryTemplateConfig templateConfig, boolean isLock) {
		String[] modifyKeys = CommonServiceHelper.changeStringArrays(templateConfig.getModifKeys());
		this.getView().setEnable(!isLock, indexOnPage, modifyKeys);
	}

	/**
	 * 添加新维度缓存信息
	 *
	 * @param rowObj
	 * @param currentNodeData
	 * @param indexOnCache
	 * @param dimKeyList
	 */
	private void addNewDimCellInfo(DynamicObject rowObj, ApplyBillEntityData currentNodeData, int indexOnCache,
			List<String> dimKeyList) {
		for (String dimKey : dimKeyList) {
			DynamicObject membObj = rowObj.getDynamicObject(dimKey);
			EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(indexOnCache, dimKey);
			// An empty member clears the cached cell to an empty number and name and id 0.
			if (membObj == null) {
				cellBaseData.setNumber("");
				cellBaseData.setName("");
				cellBaseData.setId(0L);
			} else {
				cellBaseData.setName(membObj.getString("name"));
				cellBaseData.setNumber(membObj.getString("number"));
				cellBaseData.setId(membObj.getLong("id"));
			}
		}
	}

	/**
	 * 分解行维度值对比
	 *
	 * @param entrykey
	 * @param currentSplitCol
	 * @param dimKeyList
	 * @param rowIndex
	 * @param currentDimKey
	 * @return
	 */
	@Override
	protected boolean compareDimensionValue(String entrykey, String currentSplitCol, List<BaseColumn> dimKeyList,
											int rowIndex, String currentDimKey) {
		// Always true, so dimension values of split rows are never compared.
		return true;
	}

	/**
	 * 处理新增行的逻辑-分解行只变更值
	 *
	 * @param currentNodeData
	 * @param entryTemplateConfig
	 * @param indexOnCache
	 * @param indexOnPage
	 * @param currentDimKey
	 * @param newValue
	 */
	private void checkNewRowAndAddSourceData(ApplyBillEntityData currentNodeData,
											 EntryTemplateConfig entryTemplateConfig, int indexOnCache, int indexOnPage, String currentDimKey,
											 DynamicObject newValue, String entryKey) {
		RowDimMembGroup dimMembGroup = getOrCacheDimMembGroup(null);
		if (dimMembGroup != null) {
			//当前维度不是拆分行维度，不做处理
			if (!currentDimKey.equals(dimMembGroup.getCurrentDimCol())) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			StringBuilder sbIds = new StringBuilder();
			StringBuilder sbName = new StringBuilder();
			boolean newIsAllSet = true;
			//用于存放父行的维度及成员id
			DynamicObject currentRowObj = getModel().getEntryRowEntity(entryKey, indexOnPage);
			Map<String, Long> rowDimMembIds = new HashMap<>(16);
			for (String dimKey : entryTemplateConfig.getDimKeysList()) {
				DynamicObject membObj = currentRowObj.getDynamicObject(dimKey);
				if (membObj != null) {
					rowDimMembIds.put(dimKey, membObj.getLong("id"));
					sbIds.append(membObj.getString("id")).append(',');
					sbName.append(membObj.getString("name")).append(',');
				} else {
					// Any empty dimension marks the new combination incomplete and leaves the
					// modify columns locked.
					newIsAllSet = false;
				}
			}
			if (sbName.length() > 0) {
				sbName.deleteCharAt(sbName.length() - 1);
			}
			boolean oldIsALlSet = true;
			Map<String, Long> dimMembIds = dimMembGroup.getDimMembIds();
			for (String dimCol : entryTemplateConfig.getDimKeysList()) {
				Long membId = dimMembIds.get(dimCol);
				if (membId == null || membId.equals(0L)) {
					oldIsALlSet = false;
					break;
				} else {
					sb.append(membId).append(',');
				}
			}
			Long rowId = currentNodeData.getRowIbByIndex(indexOnCache);
			Map<Long, NewRowInfo> allNewRowInfo = getOrCacheAllNewRowInfo(null);
			NewRowInfo newRowInfo = allNewRowInfo.get(rowId);
			// Keys are member ids joined by commas in the order of getDimKeysList, for example
			// "11,22,33". The old key only counts when every id is non-zero, and the loop stops
			// early otherwise.
			String oldMembIdStr = sb.length() == 0 ? "" : sb.deleteCharAt(sb.length() - 1).toString();
			String newMembIdStr = newValue != null ? sbIds.deleteCharAt(sbIds.length() - 1).toString() : "";
			if (newIsAllSet) {
				// 校验维度组合是否已经存在于数据源中
				DetailMembBillData sourceData = this.getSourceData(entryKey);
				// A combination already in the source is rejected, and the split column goes back
				// to the group's member.
				if (sourceData.getDetailRowStatus().containsKey(newMembIdStr)) {
					this.getView().showTipNotification(ResManager.loadResFormat("\u5f53\u524d\u7ef4\u5ea6\u7ec4\u5408[%1]\u5df2\u5b58\u5728\u3002",
							"BgApplySplitBillPlugin_24", "epm-eb-formplugin", new Object[]{sbName.toString()}));
					onCleanRepDim = "true";
					this.getModel().setValue(currentDimKey, dimMembIds.get(currentDimKey), indexOnPage);
					onCleanRepDim = null;
					return;
				}
				// 校验当前维度组合是否为当前修改数据的分解行的下级
				Map<String, Set<String>> rowDimMembLongNums = getRowDimMembLongNums(entryTemplateConfig, rowDimMembIds);
				Long refParentRowId = newRowInfo.getRefLevelOneSplitRowId();
				int rowIndexOnCache = currentNodeData.getRowIndexByRowId(refParentRowId);
				for (String key : entryTemplateConfig.getDimKeysList()) {
					EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowIndexOnCache, key);
					Set<String> parentNums = rowDimMembLongNums.get(key);
					// The level-one split row's member number must be in the set returned for each
					// dimension. A missing cell or a missing set also rejects the edit.
					if (cellBaseData == null || parentNums == null || !parentNums.contains(cellBaseData.getNumber())) {
						this.getView().showTipNotification(ResManager.loadResFormat("\u7ef4\u5ea6\u7ec4\u5408\u201c%1\u201d\u4e0d\u662f\u5f53\u524d\u5206\u89e3\u884c\u7684\u4e0b\u7ea7\u3002",
								"BgApplySplitBillPlugin_25", "epm-eb-formplugin", new Object[]{sbName.toString()}));
						onCleanRepDim = "true";
						this.getModel().setValue(currentDimKey, dimMembIds.get(currentDimKey), indexOnPage);
						onCleanRepDim = null;
						return;
					}
				}
			}
			// 维度信息缓存
			addNewDimCellInfo(currentRowObj, currentNodeData, indexOnCache, entryTemplateConfig.getDimKeysList());
			// 变更数据源内容
			if (newIsAllSet || oldIsALlSet) {
				DetailMembBillData sourceData = this.getSourceData(entryKey);
				RowDataStatus rowDataStatus = null;
				//源来的已经有维度数据，删除
				if (oldIsALlSet) {
					// Removing the old key returns its status, so the same data row can be moved
					// to the new key.
					rowDataStatus = sourceData.getDetailRowStatus().remove(oldMembIdStr);
					// 源数据回刷到实例数据的父数据行
					if (newRowInfo != null) {
						addBackValToParentRow(entryTemplateConfig, entryKey, sourceData, rowId,
								newRowInfo.getRefLevelOneSplitRowId());
					}
				}
				if (newIsAllSet) {
					Object[] rows = null;
					//源中已存在维度值并删除，则将详细数据取出
					if (rowDataStatus != null) {
						rows = sourceData.getAllRowData().get(rowDataStatus.getRowIndex());
						// The data row keeps its index and is re-keyed under the new combination.
						rowDataStatus = new RowDataStatus(true, rowDataStatus.getRowIndex(), true);
						sourceData.getDetailRowStatus().put(newMembIdStr, rowDataStatus);
					} else {
						//向源中添加行数据
						rows = new Object[sourceData.getAllRowData().get(0).length];
						addNewRow(rows, currentNodeData.getRowIbByIndex(indexOnCache), true, sourceData, newMembIdStr);
					}
					//数据加载到rows
					IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
					modelCacheHelper.getViewsByDataSet(entryTemplateConfig.getDatasetId());
					for (String key : currentNodeData.getBaseDataKeys()) {
						Integer columnIndex = entryTemplateConfig.getColumnIndex().get(key);
						EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(indexOnCache, key);
						// Base data columns store member ids in the source row.
						rows[columnIndex] = cellBaseData.getId();
					}
					// 新增行其他列数据置为默认值
					Map<String, BaseColumn> columnMap = entryTemplateConfig.selectColumnMap();
					// Change handling is off while defaults are written, so these writes do not
					// run the cell logic again.
					this.setNeedDealPropchange(false);
					for (String key : currentNodeData.getOtherDataKeys()) {
						BaseColumn column = columnMap.get(key);
						if (column != null && !column.isIgnoreDB()) {
							Integer columnIndex = entryTemplateConfig.getColumnIndex().get(key);
							Object defaultData = this.setDefaultData(null, column);
							rows[columnIndex] = defaultData;
							this.getModel().setValue(key, defaultData, indexOnPage);
						}
					}
					/**
					 * 从intersetion里面加载数据
					 */
					Map<Integer, Map<String, Object>> allOlapData = BgApplyBillUtils.getInstance().updateMeasureValue(
							this.getModelCacheHelper(), entryTemplateConfig, this.getModel(),
							Collections.singleton(indexOnPage), getUnitData(entryTemplateConfig.getUnit()));
					Map<String, Object> olapData = allOlapData.get(indexOnPage);
					if (olapData != null) {
						for (Map.Entry<String, Object> olapDataEntry : olapData.entrySet()) {
							Integer columnIndex = entryTemplateConfig.getColumnIndex().get(olapDataEntry.getKey());
							rows[columnIndex] = olapDataEntry.getValue();
						}
					}

					this.setNeedDealPropchange(true);
				}
				//源数据是由维度值，且去维度值不满足维度值
				if (oldIsALlSet && !newIsAllSet && rowDataStatus != null) {
					// Removing a data row shifts the later rows, so the stored row indexes are
					// adjusted.
					Object data = sourceData.getAllRowData().remove(rowDataStatus.getRowIndex());
					if (data != null) {
						// 更新membid缓存索引
						updateMembIdsMapIndex(sourceData, Collections.singletonList(rowDataStatus.getRowIndex()));
					}
					this.setNeedDealPropchange(false);
					Map<String, BaseColumn> columnMap = entryTemplateConfig.selectColumnMap();
					// 清除度量值
					for (String key : currentNodeData.getOtherDataKeys()) {
						BaseColumn column = columnMap.get(key);
						if (column != null && !column.isIgnoreDB()) {
							Object defaultData = this.setDefaultData(null, column);
							this.getModel().setValue(key, defaultData, indexOnPage);
						}
					}
					this.setNeedDealPropchange(true);
				}
				this.setNeedDealPropchange(false);
				// 获取所有汇总行数据
				List<RowInfo> udpatedRowIndexs = this.updateAggDataToForm(entryKey, entryTemplateConfig.getAggKeys(),
						null, indexOnPage, AggTypeEnum.LEVELALL);
				// 刷新一级分解行的汇总数据
				if (newRowInfo != null) {
					updateLevelOneSplitRow(entryTemplateConfig, sourceData, newRowInfo.getRefLevelOneSplitRowId(),
							entryKey);
				}
				List<Integer> rowIndexs = udpatedRowIndexs.stream().map(RowInfo::getIndexOnPage)
						.collect(Collectors.toList());
				// The edited row itself is refreshed along with the summary rows.
				rowIndexs.add(indexOnPage);
				// 刷新相关行的关联值
				updateRowsRelationValues(rowIndexs, entryTemplateConfig);
				this.setNeedDealPropchange(true);
				// 更新缓存
				this.cacheSourceData(entryKey);
			}
			if (newRowInfo != null) {
				// An incomplete combination keeps its member ids on the new-row info; a complete
				// one clears them.
				if (!newIsAllSet) {
					newRowInfo.setRowDimMembIds(rowDimMembIds);
				} else {
					newRowInfo.setRowDimMembIds(null);
				}
			}
			// Modify columns stay locked until every dimension has a member.
			this.lockModifyColKeys(indexOnPage, entryTemplateConfig, !newIsAllSet);
			this.cacheBillEntryNodeData(entryKey);
			// Passing the map stores the changed new-row info.
			this.getOrCacheAllNewRowInfo(allNewRowInfo);
			return;
		}
	}

	private String onCleanRepDim = null;

}
