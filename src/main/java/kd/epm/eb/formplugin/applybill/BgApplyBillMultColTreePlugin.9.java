package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.CellGroupStatusEnum;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SourceTextEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.formplugin.applybill.fileImport.BgStatisticsDataExportPlugin;

public class BgApplyBillMultColTreePlugin extends BgApplyBillBasePlugin {

	/**
	 * 找当前行的行维度  用于导出行维度成员号码
	 *
	 * @param rowDimColumnKeys 行维度列key
	 * @param rowData          一行
	 * @param columnIndex      模板列
	 */
	private Map<String, String> selectRowDimMembNum(List<String> rowDimColumnKeys, Object[] rowData, Map<String, Integer> columnIndex, Map<String, String> columnMapDimNum, IModelCacheHelper modelCacheHelper, Map<String, Long> dimViewMap) {
		Map<String, String> dimMembInfo = new HashMap<>(rowDimColumnKeys.size());
		for (String columnKey : rowDimColumnKeys) {
			// Keyed by column key, unlike getRowData, which keys by dimension number. Every listed
			// column must hold a Long member id that resolves to a member.
			Long membId = (Long) rowData[columnIndex.get(columnKey)];
			String dimNum = columnMapDimNum.get(columnKey);
			Member member = modelCacheHelper.getMember(dimNum, dimViewMap.get(dimNum), membId);
			dimMembInfo.put(columnKey, member.getNumber());
		}
		return dimMembInfo;
	}
//----------------------------多列树导出----------------

	@Override
	protected void mainEntryEntityExport() {
		Map<String, Long> templateIds = getTemplateIds();
		Map<Long, List<String>> enableCols = getEnableEditCols(templateIds);
		Map<String, String> entityUnitSet = getOrCacheEntityUnitSet(null);
		CentralAppShowInfo showInfo = getCentralAppShowInfo();
		Map<Long, String> defineDimensions = getUserSelCusDimOfExport();//当前导出的用户选择的自定义维度
		SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(getModelId(), getReportSchemeId(), getYearId(), getVersionId(), getDataTypeId());
		//子中央归集签报导出时要求显示主中央归集签报单据号
		List<String> billNumbers = new ArrayList<>(16);
		Map<String,Map<String,Map<String,String>>> RowDimMemberMap=new HashMap<>(templateIds.size());
		//进入单据查询到所属组织
		HashMap<String,String> centralOrgMap=new HashMap<>(16);
		getChildRowDim(templateIds, billNumbers,RowDimMemberMap,centralOrgMap);
		String billNumber = getBillNumber();
		// billNumbers holds at most the single main-bill number, so index 0 is the only candidate.
		if (!billNumbers.isEmpty()) {
			billNumber = billNumbers.get(0);
		}

		BgStatisticsDataExportPlugin.getInstance().colExport(showInfo, templateIds, getModelId(), getView(), billNumber, enableCols, entityUnitSet, defineDimensions, false, schemeAssignDimGroup,RowDimMemberMap,centralOrgMap, null);
	}
    //字：中央归集签报导出
	private void getChildRowDim(Map<String, Long> templateIds, List<String> billNumbers, Map<String,Map<String,Map<String,String>>> RowDimMemberMap, HashMap<String, String> centralOrgMap) {
		DynamicObject ebCentralAppBillId = QueryServiceHelper.queryOne("eb_centralappbill", "parentid,id",
				new QFilter[] {new QFilter("billno", "=", getBillNumber()) });
		//若是子中央归集签和结果导出时要求导出
		if (ebCentralAppBillId != null && ebCentralAppBillId.getLong("parentid") != 0) {
			DynamicObject ebCentralMainAppBill = QueryServiceHelper.queryOne("eb_centralappbill", "id,billno",
					new QFilter[] {new QFilter("id", "=", ebCentralAppBillId.getLong("parentid")) });
			if (ebCentralMainAppBill != null) {
				billNumbers.add(ebCentralMainAppBill.getString("billno"));
			}
		}
		// Row dimension data is collected for every bill, whether or not it is a child bill.
		getRowData(templateIds, RowDimMemberMap, centralOrgMap);
	}
	//获得子中央归集签报导出的行维度数据
	private void getRowData(Map<String, Long> templateIds, Map<String, Map<String, Map<String, String>>> RowDimMemberMap, HashMap<String,String> centralOrgMap) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		Map<String, DetailMembBillData> allSourceData = getAllSourceData();
		for(String entryKey : templateIds.keySet()) {
			Map<String, Map<String, String>> RowDimMap = new LinkedHashMap<>(templateIds.size());
			EntryTemplateConfig tempConfig = getTempConfig(entryKey);
			Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(tempConfig.getDatasetId());
			DetailMembBillData detailMembBillData = allSourceData.get(entryKey);
			if (detailMembBillData == null) {
				continue;
			}
			List<Object[]> allRowData = detailMembBillData.getAllRowData();
			List<BaseColumn> RowColumns = (List) tempConfig.getEntryColumns().stream().filter(e -> e instanceof RowDimensionColumn || e instanceof DimensionColumn || (Object) e instanceof RelationValueColumn).collect(Collectors.toList());
			List<BaseColumn> textColumns = (List) tempConfig.getEntryColumns().stream().filter(e -> e instanceof TextColumn && ((TextColumn) e).getSourceTextEnum() == SourceTextEnum.CentralOrg.getValue()).collect(Collectors.toList());
			Map<String, Integer> columnIndex = tempConfig.getColumnIndex();
			if (allRowData != null) {
				for (int i = 0; i < allRowData.size(); i++) {
					// Keyed by dimension number, not column key. Two columns on the same dimension
					// leave only the last member number read. A dimension whose cell is empty or
					// whose member is not found is absent from the map, not mapped to null.
					HashMap<String, String> rowMap = new HashMap<>(allRowData.size());
					Object[] entryDataObj = allRowData.get(i);
					for (BaseColumn rowColumn : RowColumns) {
						String dimNumber = null;
						String key = null;
						if(rowColumn instanceof DimensionColumn) {
							DimensionColumn rowDimensionColumn=(DimensionColumn)rowColumn;
							dimNumber = rowDimensionColumn.getDimNumber();
							key=rowDimensionColumn.getKey();
						}else if (rowColumn instanceof RowDimensionColumn) {
							RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) rowColumn;
							dimNumber = rowDimensionColumn.getDimNumber();
							key=rowDimensionColumn.getKey();
						}
						Object dimMemberId = entryDataObj[columnIndex.get(key)];
						if (dimMemberId == null) {
							continue;
						}
						Member member = modelCacheHelper.getMember(dimNumber, dimViewMap.get(dimNumber), (Long) dimMemberId);
						if (member == null) {
							continue;
						}
						rowMap.put(dimNumber, member.getNumber());
					}
					// Rows are keyed by the value in column 0 of the row data, taken as the row
					// id. Two rows with the same id keep only the later one, and centralOrgMap
					// uses the same key so both maps can be joined by row id.
					RowDimMap.put(String.valueOf(entryDataObj[0]), rowMap);
					//字中央归集单填写的所属组织
					for(BaseColumn textColumn : textColumns) {
						Integer integer = columnIndex.get(textColumn.getKey());
						if (integer == null) {
							continue;
						}
						Object centralOrg = entryDataObj[integer];
						if (centralOrg == null) {
							continue;
						}
						//行id-所属组织
						centralOrgMap.put(String.valueOf(entryDataObj[0]),String.valueOf(centralOrg));
					}
				}
				// An entry appears in RowDimMemberMap only when it has source data and its row
				// list is non-null. Entries without data get no key at all, not an empty map.
				RowDimMemberMap.put(entryKey, RowDimMap);
			}
		}
	}

	//获取当前导出的用户选择的自定义维度
	private Map<Long,String> getUserSelCusDimOfExport() {
		String parStr = getPageCache().get("userSelCusDimOfExport");
		if (StringUtils.isNotEmpty(parStr)) {
			Map<Long,String> defineDimensions = (Map<Long,String>) SerializationUtils.deSerializeFromBase64(parStr);
			// The selection is consumed once. Removing it keeps a later export from reusing it,
			// and an absent selection yields an empty map.
			getPageCache().remove("userSelCusDimOfExport");
			return defineDimensions;
		}
		return new HashMap<>(16);
	}

	@Override
	protected boolean needCheckSameShowType() {
		return false;
	}



	/**
	 * Every display mode goes through showMemberInfo, which picks the format from
	 * getMemberShowType.
	 */
	@Override
	protected void showMemberName() {
		showMemberInfo();
	}

	@Override
	protected void showMemberNumber() {
		showMemberInfo();
	}

	@Override
	protected void showMemberNameNumber() {

		showMemberInfo();
	}

	@Override
	protected void showMemberSimpName() {
		showMemberInfo();
	}

	@Override
	protected void showMemberSimpNameNumber() {
		showMemberInfo();
	}

	/**
	 * 显示基础成员 名称/简称/编码...
	 */
	protected void showMemberInfo() {
		String entityKey = getCurrentEntityKey();
		ApplyBillEntityNodeData applyBillEntityNodeData = getOrCacheBillEntityNodeData(entityKey, null);
		if (applyBillEntityNodeData == null) {
			return;
		}
		ApplyBillEntityData entityData = applyBillEntityNodeData.getCurrentNodeData();
		DynamicObjectCollection entity = getModel().getEntryEntity(entityKey);
		if (entity == null) {
			return;
		}
		List<String> curEntryDimKeys = getCurEntryDimKeys();
		// Property-change handling is off while the display texts are written, so these setValue
		// calls are not treated as user edits. It is switched back on once every row is done.
		setNeedDealPropchange(false);
		Map<String, BaseColumn> collect = getcollect(entityKey);
		IModelCacheHelper modelCache = getIModelCacheHelper();
		for (int i = 0; i < entity.size(); i++) {
			DynamicObject entry = (DynamicObject) entity.get(i);
			int finalI = i;
			// The cache row is found by the entry's id, not its position, because the model's row
			// order need not match the cached order.
			int currentRowIndexOfCacheEntry = entityData.getRowIndexByRowId(entry.getLong("id"));
			curEntryDimKeys.forEach(e -> {
				EntityCellBaseData currentCellData = entityData.getCellBaseData(currentRowIndexOfCacheEntry, e);
				BaseColumn baseColumn = collect.get(e);
				String dimNumber = getdimNumber(baseColumn);
				// The sign is "-" for an open group and "+" for a closed one. It is empty for any
				// other status or when the row has no cached cell.
				String sign = getMemberStatusSign(currentCellData);
				String value = null;
				if(currentCellData!=null) {
				    value = formatSign(sign, currentCellData);
				}else {
					DynamicObject dimDyn = entry.getDynamicObject(e);
					 value = formatSign(sign, dimDyn);
				}
				value = chackvalue(value, dimNumber, modelCache, currentCellData, sign);



				// Only the companion "<key>_text" field is written; the member id field is left as
				// it is.
				getModel().setValue(e + "_text", value, finalI);


			});


		}
		setNeedDealPropchange(true);
	}


	private String getdimNumber(BaseColumn baseColumn) {
		if (baseColumn instanceof DimensionColumn) {
			DimensionColumn aa = (DimensionColumn) baseColumn;
			String dimNumber = aa.getDimNumber();
			return dimNumber;
		}
		// An empty dimension number makes getDimensionColumn skip the member lookup, so the simple
		// name stays empty.
		return "";
	}

	private Map<String, BaseColumn> getcollect(String entityKey) {
		EntryTemplateConfig entryTemplat = (EntryTemplateConfig) templateInfo.getEntryTemplateConfig().get(entityKey);
		Map<String, BaseColumn> collect = (Map) entryTemplat.getEntryColumns().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e));
		return collect;
	}

	private String chackvalue(String value, String dimNumber, IModelCacheHelper modelCache, EntityCellBaseData currentCellData, String sign) {

		value = getDimensionColumn(dimNumber, modelCache, currentCellData, value, sign);
		return value;
	}

	/**
	 * 格式化名称简称号码
	 * @param sign 树节点状态标识 - + 或者空
	 */
	private String getDimensionColumn(String dimNumber, IModelCacheHelper modelCache, EntityCellBaseData currentCellData, String value, String sign) {

		if (currentCellData != null) {
			Map<String,Long> viewIds = getViewIds();//默认视图
			String name = currentCellData.getName();
			String number = currentCellData.getNumber();
			String simpleName = "";
			if (dimNumber.length()> 0) {
				Dimension dimension = modelCache.getDimension(dimNumber);
				// The member is looked up by number under the dimension's default view. A missing
				// member leaves the simple name empty.
				Member member = dimension.getMember(viewIds.get(dimNumber), number);
				if( member != null ) {
					simpleName = member.getSimpleName();
				}
			}
			value = getSimplname(value, simpleName, name, number, sign);
		}

		return value;

	}


	/**
	 * 获取用户选择显示方式 替换成员name
	 */
	private String getSimplname(String value, String simpleName, String name, String number, String sign) {
		MemberShowType memberShowType = getMemberShowType();
		// Only the two simple-name modes are rewritten here. For example, sign "+", number "A01",
		// name "Sales" and no simple name give "+A01#Sales". Every other mode keeps the text from
		// formatSign.
		switch (memberShowType) {
			case SIMPNAME:
				if (simpleName.length()==0) {
					value = sign +  name;
				} else {
					value = sign + simpleName;
				}
				break;
			case SIMPNAME_NUMBER:
				if (simpleName.length()==0) {
					value = sign +  number + "#" + name;
				} else {
					value = sign +  number + "#" + simpleName;
				}
				break;
			default:

		}
		return value;
	}

	private String getMemberStatusSign(EntityCellBaseData currentCellData) {
		String sign = "";
		if( currentCellData == null)
            return sign;
		CellGroupStatusEnum groupStatus = currentCellData.getGroupStatus();
		if( CellGroupStatusEnum.OPEN == groupStatus ) {
			sign = "-";
		}
		else if( CellGroupStatusEnum.CLOSE == groupStatus ) {
			sign = "+";
		}
		return sign;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		dealStatisticsInit();
	}

	private void dealStatisticsInit() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String obj = (String) formShowParameter.getCustomParam("memberShowType");
		if (obj == null) {
			return;
		}
		// An unknown show-type value is ignored. Nothing is cached and the texts are not
		// refreshed.
		MemberShowType memberShowType = MemberShowType.getEnumByValue(obj);
		if (memberShowType == null) {
			return;
		}
		getPageCache().put("memberShowType", obj);
		showMemberInfo();
	}

	/**
	 * 加载完数据
	 *
	 * @param e
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		dealStatisticsInit();
	}

	@Override
	protected void afterMainEntityTabChange(String entityKey) {
		super.afterMainEntityTabChange(entityKey);
		showMemberInfo();
	}
	/**
	 * 获取没有下级的成员列表
	 * <p>
	 * 如果选中节点有下级, 返回参数中members下级中所有非叶子成员
	 *
	 * @param cacheRowIndex 缓存行索引
	 * @param members       成员列表
	 * @return 没有下级的成员列表, 结构 map{序号, map{维度, 成员编码}}
	 */
	private Map<Integer, Map<String, String>> getNoDetailMembers(ApplyBillEntityData entityData, String baseEditKey, int cacheRowIndex, List<Member> members) {
		// The flag is set when any base-data column other than baseEditKey holds a non-leaf member
		// in this row.
		boolean isNoDetail = false;
		Set<String> baseDataKeys = entityData.getBaseDataKeys();
		for (String columnKey : baseDataKeys) {
			if (columnKey.equals(baseEditKey)) {
				continue;
			}
			EntityCellBaseData pCellData = entityData.getCellBaseData(cacheRowIndex, columnKey);
			// Every base-data key is expected to have cell data for this row.
			if (!pCellData.isLeaf()) {
				//有非叶子节点,则要创建多个
				isNoDetail = true;
				break;
			}
		}
		Map<String, String> otherMemberMap = new HashMap<>(baseDataKeys.size());
		for (String columnKey : baseDataKeys) {
			if (!columnKey.equals(baseEditKey)) {
				EntityCellBaseData pCellData = entityData.getCellBaseData(cacheRowIndex, columnKey);
				otherMemberMap.put(columnKey, pCellData.getNumber());
			}
		}
		Map<Integer, Map<String, String>> noDetailMembers = new HashMap<>(16);
		//全部都是叶子成员需要,则第一个维度可以依次穿透
		int i = 0;
		// With a non-leaf member elsewhere in the row, every child in members gets an entry.
		// Otherwise only non-leaf children do.
		if (isNoDetail) {
			for (Member child : members) {
				Map<String, String> noDetailMemberMap = new HashMap<>(16);
				noDetailMemberMap.putAll(otherMemberMap);
				noDetailMemberMap.put(baseEditKey, child.getNumber());
				noDetailMembers.put(i++, noDetailMemberMap);
			}
		} else {
			for (Member child : members) {
				if (!child.isLeaf()) {
					Map<String, String> noDetailMemberMap = new HashMap<>(16);
					noDetailMemberMap.putAll(otherMemberMap);
					noDetailMemberMap.put(baseEditKey, child.getNumber());
					noDetailMembers.put(i, noDetailMemberMap);
				}
				// The index advances for leaf children too, so the keys are the children's
				// positions in members and can have gaps. For example, [leaf, non-leaf, non-leaf]
				// gives keys 1 and 2.
				i++;
			}
		}
		return noDetailMembers;
	}

	/**
	 * 是否为父单据
	 *
	 * @return true:父
	 */
	private boolean isMainBill() {
		String formId = getView().getFormShowParameter().getFormId();
		// The split form always counts as the main bill. Otherwise the flag comes from
		// applyAuditParam in the show parameters, then from the page cache, and defaults to true
		// when neither holds it.
		if ("eb_bgapplybill_split".equals(formId)) {
			return true;
		} else {
			String cacheStr = (String) getView().getFormShowParameter().getCustomParam("applyAuditParam");
			if (StringUtils.isEmpty(cacheStr)) {
				cacheStr = getCacheOfPage().get("applyAuditParam");
			}
			if (StringUtils.isNotEmpty(cacheStr)) {
				CentralAppShowInfo centralAppShowInfo = (CentralAppShowInfo) SerializationUtils.fromJsonString(cacheStr, CentralAppShowInfo.class);
				return centralAppShowInfo.isMainBill();
			}
		}
		return true;
	}
}
