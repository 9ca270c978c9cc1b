package kd.epm.eb.formplugin.applybill;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.ApplyBillPathNodeHelper;
import kd.epm.eb.common.applybill.CellGroupStatusEnum;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityPathNode;
import kd.epm.eb.common.applybill.ViewDataWayEnum;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;

public class BgApplyBillMultColTreePlugin extends BgApplyBillBasePlugin {

	/**
	 * Builds the cells to recolour for an examine check: entry key -> row index -> set of measure
	 * column keys. Entries that yield no matched cell are left out of the result.
	 */
	@Override
	/**
	 * @description 获取需要单元格变色的成员:<单元格元数据-单元格位置-是否变色>
	 **/
	protected Map<String,Map<Integer,Set<String>>> obtainDimensionMember(BgApplyENtryInfo templateIndex,
			ExamineCheckMemGroup examineCheckMemGroup) {
		getBillType();
		Map<String, EntryTemplateConfig> entryTemplateConfig = templateIndex.getEntryTemplateConfig();
		Long bizCtrlRangeId = getBizCtrlRangeId();
		Map<String, Long> viewMap = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
		Map<String,Map<Integer,Set<String>>> changeColorMap = new HashMap<>(16);
		for (Map.Entry<String,EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
			EntryTemplateConfig entryConfig = entry.getValue();
			String entityKey = entry.getKey();
			EntryGrid control = (EntryGrid) getView().getControl(entityKey);
			DynamicObject[] entryData = control.getEntryData().getDataEntitys();
			//分页录入没有数据
			if (entityKey.startsWith("bizentryentity") || entryData == null || entryData.length == 0) {
				continue;
			}
			List<BaseColumn> measureCols = new ArrayList<BaseColumn>(16);
			List<BaseColumn> dimensionCols = new ArrayList<BaseColumn>(16);
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
			List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
			// The "_text" columns only show names; leaving them out keeps each dimension and
			// measure column from being counted twice.
			List<BaseColumn> columns = entryColumns.stream().filter(col -> !col.getKey().endsWith("_text")).collect(Collectors.toList());
			for(BaseColumn column : columns){
				if(column.getType() == ColumnEnum.RowDimension || column.getType() == ColumnEnum.RelationDimension){
					dimensionCols.add(column);
				}else if(column.getType() == ColumnEnum.DimensionData){
					measureCols.add(column);
				}
			}
			entryConfig.getColumnIndex();
			Map<String, Map<String, String>> allColDimMembers = BgApplyBillUtils.getInstance().getAllColDimMembers(measureCols, Long.valueOf(entryConfig.getDatasetId()), modelCacheHelper, true);
			Map<Integer,Map<String,String>> allRowDimMembers = new HashMap<Integer,Map<String,String>>(16);
			for(int i = 0; i < entryData.length; i++){
				DynamicObject rowObj = (DynamicObject)getModel().getEntryRowEntity(entityKey,i);
				Map<String,String> rowMemMap = new HashMap<>(16);
				for (BaseColumn column : dimensionCols) {
					String dimNumber = null;
					if (column instanceof RowDimensionColumn) {
						RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) column;
						dimNumber = rowDimensionColumn.getDimNumber();
					}
					Object dimValue = rowObj.get(column.getKey());
					long memberId = (Long) ((DynamicObject) dimValue).getPkValue();
					Member member = modelCacheHelper.getMember(dimNumber, viewMap.get(dimNumber), memberId);
					if(member != null){
						rowMemMap.put(dimNumber, member.getNumber());
					}
				}
				allRowDimMembers.put(i,rowMemMap);
			}
			Map<String,String> hideDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, entryConfig);
			Map<String, Set<String>> dimGroups = new HashMap<>(16);
			BgApplyBillUtils.getInstance().mergeMap(hideDimMembers,dimGroups);
			allRowDimMembers.values().forEach(memberMap -> BgApplyBillUtils.getInstance().mergeMap(memberMap,dimGroups));
			allColDimMembers.values().forEach(memberMap -> BgApplyBillUtils.getInstance().mergeMap(memberMap,dimGroups));
			Set<String> dimNumberSet = new HashSet<>(Arrays.asList(examineCheckMemGroup.getDimNums()));
			// Cells are coloured only when every dimension found in this entry (hidden, row and
			// column members) is among the examine group's dimensions. One extra dimension drops
			// the whole entry.
			boolean isContains = dimNumberSet.containsAll(dimGroups.keySet());
			if(isContains){
				HashMap<Integer,Set<String>> colorMap = new HashMap<>(16);
				for (String[] memberKey : examineCheckMemGroup.getMemberKeys()) {
					Integer index = null;
					String key = null;
					Set<String> memberSet = new HashSet<>(Arrays.asList(memberKey));
					// The first row whose member numbers all appear in the key wins, and later
					// matching rows are ignored. A row with no resolved members matches every key,
					// because containsAll on an empty collection is true.
					for(Map.Entry<Integer,Map<String,String>> mapEntry : allRowDimMembers.entrySet()){
						if (memberSet.containsAll(mapEntry.getValue().values())) {
							index = mapEntry.getKey();
							break;
						}
					}
					if(index != null){
						for(Map.Entry<String,Map<String,String>> colMapEntry : allColDimMembers.entrySet()){
							if (memberSet.containsAll(colMapEntry.getValue().values())) {
								key = colMapEntry.getKey();
								break;
							}
						}
						// A key that matches a row but no measure column adds nothing.
						if (key == null) {
							continue;
						}
						colorMap.computeIfAbsent(index, idx -> new HashSet<>(16)).add(key);
					}
				}
				if(!colorMap.isEmpty()) {
					changeColorMap.put(entityKey,colorMap); // 只有非空才记录
				}
			}
		}
		return changeColorMap;
	}

	/**
	 * @description 是否处理维度成员单元格点击
	 **/
	protected boolean dealDeffDimCellClick(){
		return true;
	}

	/**
	 * Reject-status "_text" columns are not dimension text columns, even though they share the
	 * suffix.
	 */
	protected boolean isDimTextCol(String columnKey) {
		return columnKey.endsWith("_text") && !columnKey.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS) ;
	}

	/**
	 * The last path node is the current level. With isUp the clicked cell becomes a new path
	 * level. Otherwise the current level is only renamed, or a level is added when the last node
	 * is an init node.
	 */
	protected void upNodePathShow4CellClick(int currentIndex, int preIndex, String columnKey, String entityKey, boolean isUp) {
		ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(entityKey, null);
		long rowId = (long)getModel().getEntryRowEntity(entityKey,currentIndex).getLong("id");
		ApplyBillEntityData currentNodeData = entityNodeData.getCurrentNodeData();

		int rowIndexOnCache = currentNodeData.getRowIndexByRowId(rowId);
		EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowIndexOnCache, columnKey);
		List<EntityPathNode> nodes = entityNodeData.getNodes();  // 级次目录
		EntityPathNode lastNode = nodes.get(nodes.size() - 1); // 当前级次目录
		boolean firstNode = nodes.size() == 1;

		// On the first row, when the current level is an init node and the path already has more
		// than one level, a drill-down click changes nothing.
		if (currentIndex == 0 && lastNode.isInitNode() && nodes.size() > 1 && !isUp) {   // 首行且已有多级路径时不做下钻处理
			return;
		}

		if (isUp) {
			if(lastNode.isInitNode()){
				if(preIndex != 0  && !firstNode){
					EntityCellBaseData preBaseData = currentNodeData.getCellBaseData(currentIndex, lastNode.getRefDimColumnKey()); //上一级数据
					ApplyBillPathNodeHelper.addNewPathNode(false, lastNode.getPreNodeFocusRowId(), preBaseData.getName(), lastNode.getRefDimColumnKey(), nodes);
				}
			}else {
				if(preIndex != 0 && !firstNode){
					EntityCellBaseData preBaseData = currentNodeData.getCellBaseData(currentIndex, lastNode.getRefDimColumnKey()); //上一级数据
					lastNode.setNodeText(preBaseData.getName());
					lastNode.setPreNodeFocusRowId(rowId);
				}else {
					// With a preIndex of 0 or a single-level path, the last level is dropped
					// before the new one is added below.
					nodes.remove(nodes.size() - 1);//清除最后一级路径
				}
			}
			ApplyBillPathNodeHelper.addNewPathNode(isUp, rowId, cellBaseData.getName(), columnKey, nodes);
		}else {
			if(lastNode.isInitNode()){
				ApplyBillPathNodeHelper.addNewPathNode(isUp, rowId, cellBaseData.getName(), columnKey, nodes);
			}else {
				lastNode.setNodeText(cellBaseData.getName());
			}
		}
		updatePathShow(entityKey, nodes);
	}

	/**
	 * Drills into the clicked cell. The entry is rebuilt as a single level-1 row at index 0 and
	 * its children are expanded under it. A missing row, or a cell that is missing or a leaf,
	 * leaves everything unchanged.
	 */
	private void createNewNode(int rowIndex, String columnKey, String entityKey, boolean isOpenAll){
		//先将之前分录数据采集, 需要判断该单元格是否可以下钻
		ApplyBillEntityNodeData entityData = getOrCacheBillEntityNodeData(entityKey, null);
		ApplyBillEntityData currentNodeData = entityData.getCurrentNodeData();
		IDataModel dataModel = getModel();
		DynamicObject rowObj = (DynamicObject) dataModel.getEntryRowEntity(entityKey, rowIndex);
		if (rowObj == null) {
			return;
		}
		Long rowId = rowObj.getLong("id");
		int currentRowIndexOfCacheEntry = currentNodeData.getRowIndexByRowId(rowObj.getLong("id")); //行id和cachedata中的index是对应的
		EntityCellBaseData clickCellData = currentNodeData.getCellBaseData(currentRowIndexOfCacheEntry, columnKey);
		if (clickCellData == null || clickCellData.isLeaf()) {
			return;
		}
		// Edited values must be collected before deleteEntryData clears the grid, or they are lost
		// from the node being left.
		updateAllEntryModifiedData(entityKey, currentNodeData, null);
		int rowIndexOnCacheData = currentNodeData.getRowIndexByRowId(rowId);
		// Newly added rows are set aside before the grid is cleared and put back by
		// backNewRowAfterChangeNode at the end.
		List<DynamicObject> newRowObjs = cacheNewRowB4ChangeNode(entityKey);
		dataModel.deleteEntryData(entityKey);
		ApplyBillEntityData newNodeData = new ApplyBillEntityData();
		//插入单元格基础元数据
		for (String baseDataKey : currentNodeData.getBaseDataKeys()) {
			EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowIndexOnCacheData, baseDataKey);
			EntityCellBaseData cellBaseDataNew = cellBaseData.clone();
			cellBaseDataNew.setLevel(1);
			// The "+" prefix and the CLOSE status mark a cell that can still be expanded.
			if (!cellBaseDataNew.isLeaf()) {  //下钻到非叶子节点，添加+号
				cellBaseDataNew.setOpened(false);
				cellBaseDataNew.setGroupStatus(CellGroupStatusEnum.CLOSE);
				rowObj.set(baseDataKey + "_text", "+"+cellBaseDataNew.getName());
			}else {
				rowObj.set(baseDataKey + "_text", cellBaseDataNew.getName());
			}

			newNodeData.addCellBaseData(0, baseDataKey, cellBaseDataNew);
		}
		//插入单元格非基础元数据
		for (String otherDataKey : currentNodeData.getOtherDataKeys()) {
			newNodeData.addCellOtherData(0, otherDataKey, currentNodeData.getCellOtherData(rowIndexOnCacheData, otherDataKey));
		}
		newNodeData.addRowId(0, rowId);
		newNodeData.getRowChanged().add(0, false);
		//插入行实体数据
		rowObj.set(getLevelColKey(getEntrySeqByMainEntryKey(entityKey)), 1);
		dataModel.createNewEntryRow(entityKey, rowObj);
		entityData.addNodeData(newNodeData);
		// The new root row is index 0, and the row index the user clicked is passed as preIndex.
		upNodePathShow4CellClick(0, rowIndex, columnKey, entityKey, true);
		entityData.getCurrentNode().setOpenAll(isOpenAll);
		// Property-change handling is switched off while child rows are filled in, so that
		// programmatic values are not handled as user edits.
		setNeedDealPropchange(false);
		openChildRow(0,columnKey,entityKey,isOpenAll);
		setNeedDealPropchange(true);
		getOrCacheBillEntityNodeData(entityKey, entityData);
		backNewRowAfterChangeNode(newRowObjs, entityKey);
	}



	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// A "viewData" result is applied only when the dialog returned data.
		if ("viewData".equals(actionId) && returnData != null) {
			updateEntityByViewData(returnData);
		}else if("openCusDimSelForm".equals(actionId)) {
			Object retData = closedCallBackEvent.getReturnData();
			// Export runs for any Map result, even an empty one. Any other result, including null,
			// neither merges nor exports.
			if (retData instanceof Map) {
				String customDimJson = this.getPageCache().get("userSelCusDimOfExport");
				Map<Long, String> customDim = null;
				if(StringUtils.isNotEmpty(customDimJson)) {
					customDim = (Map<Long, String>)SerializationUtils.deSerializeFromBase64(customDimJson);
				}else {
					customDim = new HashMap<>(16);
				}
				Map<String, Object> retDataMap = (Map<String, Object>) retData;
				if(retDataMap.size() != 0) {
					mergeCustomDimMap(customDim, retDataMap);
					this.getPageCache().put("userSelCusDimOfExport", SerializationUtils.serializeToBase64(customDim));
				}
				mainEntryEntityExport();// 导出
			}
		}
	}
	/**
	 * Page-cache keys are stored as Long, and only the first value of each list is kept. For
	 * example, {"12": ["A", "B"]} puts 12L -> "A". A null or empty list leaves the existing entry
	 * for that key as it is.
	 */
	private void mergeCustomDimMap(Map<Long, String> customDim, Map<String, Object> retDataMap) {
		retDataMap.forEach((key, value) ->{
			List<String> retValue = (List<String>) value;
			if(retValue != null && retValue.size() >0) {
				customDim.put(ConvertUtils.toLong(key), retValue.get(0)); 
			}
		});
	}
	/**
	 * The returned JSON carries "viewDimColumn" and "viewWay". The ALLDETAIL way opens every child
	 * level.
	 */
	private void updateEntityByViewData(Object returnData) {
		Map<String, String> viewDataWay = (Map) SerializationUtils.fromJsonString((String)returnData, Map.class);
		String currentEntityKey = getCurrentEntityKey();
		ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(currentEntityKey, null);
		String currentDimColumnKey = entityNodeData.getCurrentDimColumnKey();
		int currentRowIndex = (Integer)getModel().getEntryCurrentRowIndex(currentEntityKey);
		String selectDimColumn = (String)viewDataWay.get("viewDimColumn");
		String viewWay = (String)viewDataWay.get("viewWay");
		boolean isOpenAll = ViewDataWayEnum.ALLDETAIL.getNumber().equals(viewWay);
		// Choosing the column the current level was built on, while row 0 (the level's root row)
		// has focus, re-expands the current level. Any other choice drills into a new level.
		if (StringUtils.equals(currentDimColumnKey, selectDimColumn) && currentRowIndex == 0) {
			EntityPathNode currentNode = entityNodeData.getCurrentNode();
			if (currentNode.isInitNode()) {
				ApplyBillPathNodeHelper.addNewPathNode(false, currentNode.getPreNodeFocusRowId(), currentNode.getNodeText(), currentDimColumnKey, entityNodeData.getNodes());
			}
			if (!isOpenAll) {
				backToNode(currentNode.getNodeKey(), true);
			} else {
				IDataModel dataModel = getModel();
				List<DynamicObject> newRowObjs = cacheNewRowB4ChangeNode(currentEntityKey);
				// Row 0 is read before the entry is cleared so the root row can be re-added on its
				// own.
				DynamicObject rowObj = (DynamicObject) dataModel.getEntryRowEntity(currentEntityKey, 0);
				dataModel.deleteEntryData(currentEntityKey);
				dataModel.createNewEntryRow(currentEntityKey, rowObj);
				setNeedDealPropchange(false);
				openChildRow(0, currentDimColumnKey, currentEntityKey, true);
				dataModel.updateEntryCache(dataModel.getEntryEntity(currentEntityKey));// 刷新分录缓存
				setNeedDealPropchange(true);
				getOrCacheBillEntityNodeData(currentEntityKey, entityNodeData);
				backNewRowAfterChangeNode(newRowObjs, currentEntityKey);
				updatePathShow(currentEntityKey, entityNodeData.getNodes());
			}
		} else {
			createNewNode(currentRowIndex, selectDimColumn, currentEntityKey, isOpenAll);
		}
	}

	/**
	 * The path control key comes from the entry key's suffix. For example, "entryentity2" gives
	 * seq "2" and control "path2".
	 */
	protected void updatePathShow(String entityKey, List<EntityPathNode> allNode) {
		String seq = entityKey.replace("entryentity", "");
		String pathContrlKey = "path" + seq;
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey(pathContrlKey); //路径控件key
		flexPanelAp.setId(pathContrlKey);
		for (int i = 0; i< allNode.size(); i++) {
			EntityPathNode pathNode = allNode.get(i);
			LabelAp labelAp = new LabelAp();
			labelAp.setKey(pathNode.getNodeKey());
			labelAp.setName(new LocaleString(pathNode.getNodeText()));
			flexPanelAp.getItems().add(labelAp);
			// Only earlier levels can be clicked to go back. Each one is followed by a ">>"
			// separator label whose key is the node key plus "_sign".
			if (i == allNode.size() - 1) {  //当前节点
				labelAp.setClickable(false);
			} else {
				labelAp.setClickable(true);
				labelAp.setForeColor("blue");
				LabelAp labelSignAp = new LabelAp();
				labelSignAp.setKey(pathNode.getNodeKey() + "_sign");
				labelSignAp.setName(new LocaleString(">>"));
				flexPanelAp.getItems().add(labelSignAp);
			}
		}
		getView().updateControlMetadata(flexPanelAp.getKey(),flexPanelAp.createControl());
	}
}
