package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.CellValueObj;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityPathNode;
import kd.epm.eb.common.applybill.ParentRowSplitInfo;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applybill.RowInfo;
import kd.epm.eb.common.applybill.SplitRowData;
import kd.epm.eb.common.applybill.SplitStatus;
import kd.epm.eb.common.applybill.SplitedDataInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnStyle;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;

/**
 * @Description 分解表
 *
 */
public class BgApplySplitBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener, HyperLinkClickListener{

	/**
	 * For each split column, the change to apply is subData (only on currentColKey) minus what the
	 * radio-selected parent row had already moved. For example, subData 100 with 30 already moved
	 * gives 70, and a pending value of 500 becomes 430. Columns whose change nets to zero are left
	 * untouched and are not recorded.
	 */
	private void updatePreSplitRowData(String mainEntityKey, int preSplitRowIndexOnCache, String currentColKey,
			BigDecimal subData, ParentRowSplitInfo parentRowSplitInfo, DynamicObject rowObj, int indexOnPage, Long preSplitRowId,SplitRowData splitRowData) {
		EntryTemplateConfig tempConfig = getTempConfig(mainEntityKey);
		//原始行
		Object[] rowData = getRowSourceData(mainEntityKey, preSplitRowIndexOnCache);
		Set<String> splitColKeys =  tempConfig.getSplitColumnMap().keySet();

		//更新的列key集合
		Set<String> toUpSubDataKeys = new HashSet<>(16);

		//原始维度值还是拆分维度
		String preSplitDim = splitRowData.getPreSplitDim(null);//由于递归更新，这里有可能是拆分出来的维度
		for(String col : splitColKeys) {
			BigDecimal toSubData = getZero();
			if(col.equals(currentColKey)) {
				toSubData = toSubData.add(subData);
			}
			//扣去当前行下已经修改的待分解数，当前现在radio框选中的父行对应的行
			if(parentRowSplitInfo != null) {
				BigDecimal toDelVal = parentRowSplitInfo.getTotalModifiedData().get(col);
				if(toDelVal != null) {
					toSubData  = toSubData.subtract(toDelVal);
				}

			}
			if(toSubData.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}

			String preSplitColKey = tempConfig.getSplitSubKeyMap().get(col);
			BigDecimal preSplitRowSubData = rowObj.getBigDecimal(preSplitColKey);
			//① 原始行，历史待分解列-原始行，待分解列对应的列的值
			BigDecimal nowPreSplitRowSubData = preSplitRowSubData.subtract(toSubData);
			getModel().setValue(preSplitColKey, nowPreSplitRowSubData, indexOnPage);

			//更新agg数据
			int colIndex = tempConfig.getColumnIndex().get(col);
			rowData[colIndex] = nowPreSplitRowSubData;

			//② 将拆分出来的行，历史待分解列-拆分出来的行，待分解列对应的列
			BigDecimal splitData = rowObj.getBigDecimal(col);
			// This uses the pending value read before the update on line 85, not the new one.
			getModel().setValue(col, splitData.subtract(preSplitRowSubData), indexOnPage);

			toUpSubDataKeys.add(col);

			//面板数据修改不一样,导入直接传  SplitedDataInfo
			if(preSplitDim == null) {
				//保存对选中行的增减值，其中预算子值对应的负数，预算主值对应的是正数，保存时取正数，就可以做到将列之间的数据转移的效果
				addChangedValToModifyRow(splitRowData.getSplitedData(), tempConfig, col,
						toSubData, getZero());
			}else {
				addChangedValToModifyRow(splitRowData, tempConfig, preSplitRowId, preSplitDim, col, toSubData, getZero());
			}
		}

		// The split-entry row is refreshed only for the original dimension, and only for the
		// columns that actually changed.
		if(preSplitDim == null) {
			//先将下拉列表中原始行对应的拆分行中的数据带回拆分行原本对应的页面行
			updatePreSplitEntryRow(toUpSubDataKeys, preSplitRowId, mainEntityKey);
		}
	}

	/**
	 * This takes the parent row's recorded totals back out of three places: the cached aggregate
	 * row, the page cells, and the entity column data. It then refreshes the other affected rows.
	 */
	private void revokeParentRowSplitData(String mainEntityKey, ParentRowSplitInfo parentRowSplitInfo,
			EntryTemplateConfig tempConfig, DynamicObject rowObj, int index,
			ApplyBillEntityData entityData) {
		
		Object[] rowData = getRowSourceData(mainEntityKey, parentRowSplitInfo.getRowIndexOnCache());
		
		Set<String> splitColKeys =  tempConfig.getSplitSubKeyMap().keySet();
		
		for(String colKey : splitColKeys) {
			BigDecimal toDelVal = parentRowSplitInfo.getTotalModifiedData().get(colKey);
			if(toDelVal == null) {
				continue;
			}
			String preSplitCol = tempConfig.getSplitSubKeyMap().get(colKey);

			int colIndex = tempConfig.getColumnIndex().get(colKey);
			// The cached cell must already hold a BigDecimal; a null cell throws.
			rowData[colIndex] = ((BigDecimal)rowData[colIndex]).subtract(toDelVal);

			//更新拆分行对应的agg数据
			BigDecimal currVal = rowObj.getBigDecimal(colKey);
			BigDecimal newVal = currVal.subtract(toDelVal);
			getModel().setValue(colKey, newVal,index);

			// From here on, newVal is the pending-column value, and that is what gets written to
			// the entity data.
			currVal = rowObj.getBigDecimal(preSplitCol);
			newVal = currVal.subtract(toDelVal);
			getModel().setValue(preSplitCol, newVal,index);

			//更新filed字段值
			entityData.getOtherDataOfColumn(colKey).set(parentRowSplitInfo.getRowIndexOnCache(), newVal);
		}
		
		//刷新当前实体的其他的行数据
		List<RowInfo> udpatedRowIndexs = updateAggDataToForm(mainEntityKey, splitColKeys, null, index,false);

		List<Integer> rowIndexs = udpatedRowIndexs.stream().map(rowInfo->rowInfo.getIndexOnPage()).collect(Collectors.toList());
		
		updateRowsRelationValues(rowIndexs,tempConfig);
	}

	/***
	 * 找到被修改的父行
	 ***/
	private ParentRowSplitInfo findModifiedParentRow(Long rowId, int rowIndexOnCache,
			Map<Long, SplitedDataInfo> splitedDataInfoMap, Set<String> splitCols) {

		ParentRowSplitInfo result = null;

		SplitedDataInfo splitedDataInfo = splitedDataInfoMap.get(rowId);
		if(splitedDataInfo != null) {
			Map<String, BigDecimal> totalModifiedData = new HashMap<String, BigDecimal>();

			for(String colKey : splitCols) {
				CellValueObj savedVal = splitedDataInfo.getHadSaveData().get(colKey);
				CellValueObj noSaveVal = splitedDataInfo.getNotSaveData().get(colKey);

				BigDecimal toDelVal = getZero();

				// A column with neither a saved nor an unsaved value is skipped, and no
				// placeholder is created for it.
				if(savedVal == null && noSaveVal == null) {
					continue;
				}else {
					if(savedVal != null && savedVal.getCurrentVal() != null) {
						toDelVal = toDelVal.add((BigDecimal)savedVal.getCurrentVal());
					}
					if(noSaveVal != null && noSaveVal.getCurrentVal() != null) {
						toDelVal = toDelVal.add((BigDecimal)noSaveVal.getCurrentVal());
					}else {
						//非修改场景，这个对象是第一次创建
						noSaveVal = new CellValueObj();
						splitedDataInfo.getNotSaveData().put(colKey, noSaveVal);//后续判断列的状态
					}
					// The unsaved value becomes the negated saved value, so the two sum to zero
					// once the total is taken out. For example, saved 40 plus unsaved 10 gives a
					// total of 50, and unsaved is reset to -40.
					if(toDelVal.compareTo(BigDecimal.ZERO) != 0) {
						//取反
						if(savedVal !=null && savedVal.getCurrentVal() != null) {
							noSaveVal.setCurrentVal(getZero().subtract((BigDecimal)savedVal.getCurrentVal()));
						}else {
							noSaveVal.setCurrentVal(getZero());
						}
						totalModifiedData.put(colKey, toDelVal);
					}
				}
			}
			if(!totalModifiedData.isEmpty()) {
				result = new ParentRowSplitInfo();
				result.setTotalModifiedData(totalModifiedData);
				result.setRowIndexOnCache(rowIndexOnCache);
				result.setRowId(rowId);
			}
		}
		return result;
	}

	/****
	 * 选中行的原始行对应的拆分行的值更新列表中对应的拆分行上
	 */
	private void updatePreSplitEntryRow(Set<String> toUpSubDataKeys, Long rowId,
			String mainEntryKey) {
		String splitEntryKey = getSplitEntryKey(mainEntryKey);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(splitEntryKey);
		
		// Only the first row with a matching id is updated. Null rows are skipped, and if nothing
		// matches, nothing changes.
		for(int index = 0 ; index < entryEntity.size() ; index++) {
			DynamicObject rowObj = entryEntity.get(index);
			if(rowObj == null) continue;
			
			if(rowId.equals(rowObj.getLong("id"))) {
				updatePreSplitEntryRow(rowObj,toUpSubDataKeys,mainEntryKey,index);
				break;
			}
		}
	}
	
	/****
	 * 选中行的原始行对应的拆分行的值更新列表中对应的拆分行上
	 */
	private void updatePreSplitEntryRow(DynamicObject rowObj, Set<String> toUpSubDataKeys, String mainEntryKey, int index) {

		//下拉列表中原始数据行对应的拆分行
		String splitEntryKey = getSplitEntryKey(mainEntryKey);
		EntryTemplateConfig splitEntryConfig = getSplitEntryConfig(splitEntryKey);

		//下拉列表中原始数据行
		EntryTemplateConfig templateConfig = getTempConfig(mainEntryKey);
		Map<String, Object> allSplitSubData = selectRowSplitSubData(rowObj, templateConfig, splitEntryConfig, mainEntryKey);

		for(String splitCol : toUpSubDataKeys) {
			Object val = allSplitSubData.get(splitCol);
			// Split-entry column keys replace every "h_" in the main-entry key with "s_".
			String splitColNew = splitCol.replace("h_", "s_");
			//原始行对应的拆分行 的值
			getModel().setValue(splitEntryConfig.getSplitSubKeyMap().get(splitColNew), val, index);//等于原行中的拆分号的值，同步主值
		}

		// The entry suffix selects the status column. For example, "splitentryentity2" gives
		// "s_splitstatus2".
		String seq = splitEntryKey.replace("splitentryentity", "");
		if(rowIsFinishSplit(templateConfig , allSplitSubData)) {
			getModel().setValue("s_splitstatus" + seq, SplitStatus.SPLITEND.getName(), index);
		}else {
			getModel().setValue("s_splitstatus" + seq, SplitStatus.SPLITING.getName(), index);
		}
		
	}

	/**
	 * Returns an empty map when the row has no status or no cached data. rowIsFinishSplit then
	 * treats such a row as finished.
	 */
	private Map<String, Object> selectRowSplitSubData(DynamicObject rowObj, EntryTemplateConfig mainEntryConfig,EntryTemplateConfig splitEntryConfig, String entryKey) {
		String rowDimMembIdStr = ApplyBillAggHelper.getInstance().getRowDimMembIdStr(rowObj, splitEntryConfig.getDimKeysList());
		
		DetailMembBillData sourceData = getSourceData(entryKey);

		RowDataStatus rowDataStatus = sourceData.getDetailRowStatus().get(rowDimMembIdStr);
		Object[] rowData = null;
		Map<String,Object> selectSplitSubData = new HashMap<String, Object>(16);
		if(rowDataStatus != null && (rowData = (Object[])sourceData.getAllRowData().get(rowDataStatus.getRowIndex())) != null){
			for(String key  : mainEntryConfig.getSplitSubKeyMap().keySet()){
				Object subData = rowData[mainEntryConfig.getColumnIndex().get(key)];
				selectSplitSubData.put(key, subData);
			}
		}
		return selectSplitSubData;
	}

	/**
	 * A row is finished only when no pending value is a non-zero BigDecimal or Integer. Nulls and
	 * other types count as zero, and 0.00 equals zero because compareTo is used.
	 */
	private boolean rowIsFinishSplit(EntryTemplateConfig templateConfig, Map<String, Object> splitSubDatas) {
		boolean end = true;
		for(String key : templateConfig.getSplitSubKeyMap().keySet()){
			Object subData = splitSubDatas.get(key);
			if(subData != null) {
				if(subData instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal)subData) != 0){
					end = false;
					break;
				}else if(subData instanceof Integer && !subData.equals(0)){
					end = false;
					break;
				}
			}
		}
		return end;
	}

	private Object[] getRowSourceData(String entityKey,int rowIndexOnCache) {
		EntryTemplateConfig tempConfig = getTempConfig(entityKey);
		ApplyBillEntityData currentNodeData = getCurrentNodeData(entityKey);

		String rowDimMembIdStr = ApplyBillAggHelper.getInstance().getRowDimMembIdStr(currentNodeData, rowIndexOnCache, tempConfig.getDimKeysList());

		DetailMembBillData sourceData = getSourceData(entityKey);

		// The row must have a status entry; a missing one throws on getRowIndex.
		RowDataStatus rowDataStatus = sourceData.getDetailRowStatus().get(rowDimMembIdStr);

		Object[] rowData = (Object[])sourceData.getAllRowData().get(rowDataStatus.getRowIndex());

		return rowData;
	}



	/**
	 * Left empty, so the inherited path display is not drawn on this form.
	 */
	@Override
	protected void updateAllEntryNodePathShow() {}

	@Override
	protected void updatePathShow(String entityKey, List<EntityPathNode> allNode) {}

	/**
	 * The panel is rebuilt from scratch on every call, and a null splitRowId leaves it empty. For
	 * example, "entryentity3" maps to panel "path3".
	 */
	private void updateSplitDimPathShow(String mainEntryKey, Long splitRowId) {
		//清空PATH
		String seq = mainEntryKey.replace("entryentity", "");
		String pathPanalKey = "path"+ seq;
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey(pathPanalKey);
		flexPanelAp.setId(pathPanalKey);
		if(splitRowId != null) {
			EntryTemplateConfig tempConfig = getTempConfig(mainEntryKey);
			SplitRowData splitRowData = getOrCacheSplitRowInfo(null,mainEntryKey).get(splitRowId);

			List<String> splitDimColList =  splitRowData.getNotDetailDimColumn();

			Map<String,BaseColumn> columnMap = tempConfig.selectColumnMap();

			String currentFocusColKey = splitRowData.getCurrentFocusSplitDim();
			String currentSplitColKey = splitRowData.getCurrentSplitDim();

			for(String colKey:splitDimColList) {
				LabelAp labelAp = new LabelAp();
				String labelId = "splitdim_" + colKey;
				BaseColumn column = columnMap.get(colKey);
				labelAp.setKey(labelId);
				labelAp.setName(new LocaleString(column.getTitle()));

				flexPanelAp.getItems().add(labelAp);

				// The focused dimension is shown larger and not clickable; the others are
				// clickable links.
				if(colKey.equals(currentFocusColKey)) {
					labelAp.setFontSize(14);
				}else {
					labelAp.setClickable(true);
					labelAp.setForeColor("blue");
				}

				// Labels stop at the current split dimension, so no ">>" follows the last one.
				if(colKey.equals(currentSplitColKey)){
					break;
				}

				LabelAp labelSignAp = new LabelAp();
				labelSignAp.setName(new LocaleString(">>"));
				labelSignAp.setKey(labelAp.getKey()+"_sign");

				flexPanelAp.getItems().add(labelSignAp);
			}
		}

		getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String key = e.getKey();
		
		// These are the labels created in updateSplitDimPathShow. They need a Label control with
		// this listener attached to receive clicks.
		if(key!=null && key.startsWith("splitdim_")) {
			Label label = new Label();
			label.setView(this.getView());
			label.setModel(this.getModel());
			label.setKey(key);
			label.addClickListener(this);
			e.setControl(label);
		}
	}

	private String getMainEntryKey(String splitEntryKey) {
		return splitEntryKey.replace("splitentryentity", "entryentity");
	}

	private String getCurrentSplitEntryKey() {
		String currentEntityKey = getCurrentEntityKey();
		return getSplitEntryKey(currentEntityKey);
	}

	private String getSplitEntryKey(String MainEntryKey) {
		// This replaces every occurrence of the text. For example, "entryentity1" gives
		// "splitentryentity1", and getMainEntryKey reverses it.
		return MainEntryKey.replace("entryentity", "splitentryentity");
	}

	private boolean isSplitEntry(String entryKey) {
		return entryKey.startsWith("splitentryentity");
	}

	@Override
	protected void addCustomColumn(ColumnsContext columnsContext) {
		super.addCustomColumn(columnsContext);
	}

	/***
	 * 创建实体对象,对应扩展属性和扩展列<br>
	 */
	@Override
	protected void addCustomEntry(BgApplyENtryInfo bgApplyENtryInfo, LoadCustomControlMetasArgs e) {
		super.addCustomEntry(bgApplyENtryInfo, e);

		Map<String, EntryTemplateConfig> splitEntry = new HashMap<>(16);
		bgApplyENtryInfo.setSplitEntryConfig(splitEntry);

		//拆分表没有扩展列，直接使用已有扩展
		bgApplyENtryInfo.getEntryTemplateConfig().forEach((entryKey,tempConfig) -> {
			if(isMainEntry(entryKey)) {
				String index = entryKey.replace("entryentity", "");
				//扩列不要字段
				List<BaseColumn> columns = tempConfig.selectEntryColumnsNoDimText();
				//过滤掉 不需要 设置 并且不隐藏的 列
				columns.removeIf(BaseColumn::isIgnoreDB);
				
				if(tempConfig.getBusPlanDetailKey()!=null) {
					columns.forEach(column->{
						if(column.getKey().equals(tempConfig.getBusPlanDetailKey())) {
							column.setBaseVisible(false);
						}
					});
				}
				// The config is copied through a JSON round trip so that the main entry's config
				// is not modified.
				String jsonStr = SerializationUtils.toJsonString(tempConfig);

				for(BaseColumn column : columns) {
					String newKey = column.getKey().replace("h_", "s_");
					// replaceAll treats each key as a regex and rewrites every match anywhere in
					// the JSON text, not only in key fields.
					jsonStr = jsonStr.replaceAll(column.getKey(),  newKey);
				}

				EntryTemplateConfig newTemplateConfig = (EntryTemplateConfig)SerializationUtils.fromJsonString(jsonStr, EntryTemplateConfig.class);

				//删除文本列
				newTemplateConfig.getEntryColumns().removeIf(column -> column.getKey().endsWith("_text") || column.getKey().contains("splitstatus") || column.getKey().contains("splitdata"));

				//取消必填.是否必填 拆分戴单不参与校验
				newTemplateConfig.getEntryColumns().forEach(column -> column.setIsmustinput(false));

				//去除维度值选择范围
				newTemplateConfig.getEntryColumns().forEach(column -> {
					if(column instanceof DimensionColumn) {
						((DimensionColumn) column).getDimensionMemberRanges().clear();
					}
				});
				
				// This must run after the removal above, or the new pending columns would be
				// dropped too.
				addSubSplitColumn(newTemplateConfig,index,"s_");

				TextColumn splitDimColumn = new TextColumn();
				splitDimColumn.setKey("s_splitdims"+index);
				splitDimColumn.setTitle(ResManager.loadKDString("待分解维度", "BgApplySplitBillPlugin_1", "epm-eb-formplugin", new Object[0]));

				ColumnStyle columnStyle = new ColumnStyle();
				columnStyle.setHyperlink(true);
				splitDimColumn.setStyle(columnStyle);
				newTemplateConfig.getEntryColumns().add(splitDimColumn);


				TextColumn splitStatusColumn = new TextColumn();
				splitStatusColumn.setKey("s_splitstatus"+index);
				splitStatusColumn.setTitle(ResManager.loadKDString("分解状态", "BgApplySplitBillPlugin_2", "epm-eb-formplugin", new Object[0]));

				newTemplateConfig.getEntryColumns().add(splitStatusColumn);

				//此处的key与原来保持对应
				String newEntryKey = "splitentryentity" + index;
				splitEntry.put(newEntryKey, newTemplateConfig);

				//往页面传递Ap对象
				createColApToFormParam(newEntryKey, newTemplateConfig, e);
			}
		});
	}

	@Override
	protected EntryAp createEntryAp(String entityNumber, EntryTemplateConfig templateConfig) {
		EntryAp entryAp = super.createEntryAp(entityNumber, templateConfig);
		if(isSplitEntry(entityNumber)) {
			// Split entries get ordering and filtering set to 0.
			entryAp.setOrderAndFilter(0);
		}
		return entryAp;
	}

	/***
	 * 设置用于控制导入模板key
	 * 导入模板不需要有关联的拆分状态和子分解数
	 */
	@Override
	protected void setColumnStatus(BillFieldStatus fieldStatus) {
		super.setColumnStatus(fieldStatus);

		Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();

		Map<String, EntryTemplateConfig> splitEntryConfig = getEntryInfoFromFormParam().getSplitEntryConfig();

		// On main entries the dimension text columns are disabled. On split entries the columns
		// being split are hidden.
		entryTemplateConfig.forEach((entryKey,templateConfig)-> {
			if(isMainEntry(entryKey)) {
				//维度 需要禁用
				templateConfig.getRefDimKeyMap().keySet().forEach(key -> {
					fieldStatus.addColumnDisableKeys(new String[] {
							getDimColTextKey(key)
					});
				});
			}
		});

		splitEntryConfig.forEach((entryKey,templateConfig)-> {
			// 被拆分列
			templateConfig.getSplitColumnMap().keySet().forEach(auditKey -> {
				fieldStatus.addHideKeys(new String[] {
						auditKey
				});
			});
		});
	}

	/********
	 * 向拆分表添加新的列，表示对应原始列的拆分数<br>
	 * @param templateConfig
	 */
	public void addSubSplitColumn(EntryTemplateConfig templateConfig,String entrySeq,String preKey) {
		//拆分列与拆分子列
		Map<String, String> splitColumnMap = templateConfig.getSplitColumnMap();
		Map<String,String> splitSubKeyMap = new HashMap<>(splitColumnMap.size());

		int count = 1;

		for(Map.Entry<String, String> entry : splitColumnMap.entrySet()) {
			// The split column's value must name an existing column, or getTitle throws.
			BaseColumn column = templateConfig.selectColumnMap().get(entry.getValue());

			NumberColumn numberColumn = new NumberColumn();
			numberColumn.setKey(preKey + "splitdata" + entrySeq + "_" + count);
			numberColumn.setTitle(ResManager.loadResFormat("待分解数(%1)", "BgApplySplitBillPlugin_3", "epm-eb-formplugin", new Object[]{column.getTitle()}));
			//不存储到内存中，仅仅动态计算需要
			numberColumn.setIgnoreDB(true);
			numberColumn.setEnable(false);
			count++;

			templateConfig.getEntryColumns().add(numberColumn);
			splitSubKeyMap.put(entry.getKey(), numberColumn.getKey());
		}
		templateConfig.setSplitSubKeyMap(splitSubKeyMap);
	}

	@Override
	public void dealPropertyChanged(PropertyChangedArgs e) {
		//原始行对应的待分解列
		updateNewRowShow(e);

		//在设置成 m_dim_xxxx的列 同步值 ....
		dealDimColumnChange4CollectBill(e);
		
		//处理维度变更
		dealDimTextColumnChange(e);

		cacheNewCellDimMemb(e);
	}

}
