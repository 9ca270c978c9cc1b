package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements
		EntryGridBindDataListener, CellClickListener, TabSelectListener,
		BeforeF7SelectListener,RowClickEventListener,UploadListener,
		AttachmentDownloadListener,AttachmentOperaClickListener,SelectRowsEventListener, IApplyBill ,MainPage{

	/**
	 * Builds the row-dimension F7 filter. It takes members in the configured ranges, narrows them
	 * by bill type, keeps only leaves, optionally narrows them by dimension relations, then opens
	 * the F7.
	 */
	private void beforeFilterRowDimensionF7(Long datasetId, List<DimensionMemberRange> dimensionMemberRanges,
			BeforeF7SelectEvent arg, RowDimensionColumn column, EntryTemplateConfig entryTemplateConfig,boolean isBusPlanDetail) {
		// This stays empty when the dataset is missing or has no ranges, which yields an "in"
		// filter over an empty set.
		Set<String> allMemberNumbers = new HashSet<>(16);
		Long bussModelId = 0L;
		String dimensionNumber = getCurrentDimNumber(arg.getProperty().getName());
		if (dimensionNumber == null) {
			return;
		}
		Long viewId = null;
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(entryTemplateConfig.getDatasetId()) ;
		DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
		if (dataset != null) {
			DynamicObject bussRangeModel = dataset.getDynamicObject("businessmodel");
			bussModelId = bussRangeModel.getLong("id");
			Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(Long.valueOf(bussRangeModel.getLong("id")));
			viewId = viewIds.get(dimensionNumber);
			if (dimensionMemberRanges != null && !dimensionMemberRanges.isEmpty()) {
				for(DimensionMemberRange dimensionMemberRange:dimensionMemberRanges) {
					String memberNumber = dimensionMemberRange.getNumber();
					// The scope must be numeric; any other text throws NumberFormatException.
					int range = Integer.parseInt(dimensionMemberRange.getScope());
					List<Member> members = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber, range);
					if (members != null && !members.isEmpty()) {
						for (Member member : members) {
							allMemberNumbers.add(member.getNumber());
						}
					}
				}
			}

		}
		// A null result means no restriction. A non-null but empty set removes every candidate, so
		// the F7 then offers nothing.
		Set<String> qfDimMembNumberByType = getQfDimMembNumberByType(modelCacheHelper, dimensionNumber, viewId);
		if (qfDimMembNumberByType != null) {
			allMemberNumbers.retainAll(qfDimMembNumberByType);
		}
		// 仅保留叶子
		List<String> leafMembers = modelCacheHelper.getMembers(viewId, dimensionNumber).stream().filter(Member::isLeaf).map(BaseCache::getNumber)
				.collect(Collectors.toList());
		// Non-leaf members are dropped even when a configured range included them.
		allMemberNumbers = allMemberNumbers.stream().filter(leafMembers::contains).collect(Collectors.toSet());

		Long modelId = getModelId();
		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
				NewF7Utils.getDimension(modelId, dimensionNumber), ListSelectedRow.class.getName());
		f7Param.setBusModelId(bussModelId);
		if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
			f7Param.setDatasetId(datasetId);
		}

		if(IDUtils.isNotNull(viewId)) {
			f7Param.setViewId(viewId);
		}

		QFilter filter = new QFilter("number", "in", allMemberNumbers);
		// 这里也要根据关联维度过滤
		if(column.getEnableDimensionRelation() && !column.getDimensionRelationSchemas().isEmpty()) {
			Map<String, List<String>> rowDimisionAutoUpdateColumnKeys = entryTemplateConfig.getRowDimisionAutoUpdateColumnKeys();
			List<String> sourceKeys = new ArrayList<>(16);
			// The source keys are the columns whose auto-update list names this column, so their
			// current row values drive the relation filter.
			for (Map.Entry<String, List<String>> rowDim : rowDimisionAutoUpdateColumnKeys.entrySet()) {
				String key = rowDim.getKey();
				List<String> value = rowDim.getValue();
				if (value.contains(column.getKey()) && !sourceKeys.contains(key)) {
					sourceKeys.add(key);
				}
			}
			if(!sourceKeys.isEmpty()) {
				QFilter qFilter2 = new QFilter("relationid", "in", column.getDimensionRelationSchemas());
				// 启用
				qFilter2.and(new QFilter("status", "=", "1"));
				Map<Object, DynamicObject> querys = BusinessDataServiceHelper.loadFromCache("epm_dimmemberrelation",
						"dimension1,dimension2,dimension3,dimension4,dimension5,dimension6", new QFilter[] { qFilter2 });
				List<DynamicObject> datas = new ArrayList<>(querys.values());
				IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
				Set<Long> ids = new HashSet<>(16);
				for(String key:sourceKeys) {
					List<String> matchSourceKeys = new ArrayList<>(16);
					// split takes a regex, so the pipe is escaped. A key joined with "|" means
					// several source columns are matched together.
					if(key.contains("|")) {
						String[] arrs = key.split("\\|");
						matchSourceKeys.addAll(Arrays.asList(arrs));
					}else {
						matchSourceKeys.add(key);
					}
					if(!matchSourceKeys.isEmpty()) {
						Map<String,Long> matchKeyMapValue = new HashMap<>(16);
						for(String matchSourceKey:matchSourceKeys) {
							DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(matchSourceKey, arg.getRow());
							// An empty source cell becomes id 0 and still takes part in the
							// lookup.
							Long id = dynamicObject == null?0L:dynamicObject.getLong("id");
							matchKeyMapValue.put(matchSourceKey, id);
						}
						List<BaseColumn> columns = entryTemplateConfig.getEntryColumns().stream().filter(s->matchSourceKeys.contains(s.getKey())).collect(Collectors.toList());
						List<List<Long>> allArrays = new ArrayList<>(16);
						for(BaseColumn findcolumn:columns) {
							Long dimId = 0L;
							if(findcolumn instanceof DimensionColumn) {
								DimensionColumn colum = (DimensionColumn) findcolumn;
								dimId = colum.getDimensionId();
							}else if(findcolumn instanceof RelationDimensionColumn) {
								RelationDimensionColumn colum = (RelationDimensionColumn) findcolumn;
								dimId = colum.getDimensionId();
							}else if(findcolumn instanceof RowDimensionColumn) {
								RowDimensionColumn colum = (RowDimensionColumn) findcolumn;
								dimId = colum.getDimensionId();
							}
							// Columns that are not dimension-type keep dimId 0 and add no list, so
							// they take no part in the combinations.
							if(dimId != 0L) {
								Dimension dimension = modelCache.getDimension(dimId);
								Long value = matchKeyMapValue.get(findcolumn.getKey());

								Long _viewId = dimViewMap.get(dimension.getNumber());

								Member member = modelCache.getMember(dimension.getNumber(), _viewId, value);
								// Each source value adds the id list getParents returns for its
								// member, not only the selected id.
								List<Member> parentOrgList = modelCache.getParents(_viewId, member, true);
								List<Long> subArrays = new ArrayList<>(16);
								parentOrgList.forEach(s->subArrays.add(s.getId()));
								allArrays.add(subArrays);
							}

						}
						List<List<Long>> results = new ArrayList<>(16);
						// Build every combination that takes one id from each source column's
						// list; for example lists [1,2] and [3] give [1,3] and [2,3]. Relation ids
						// are then collected for each combination.
						ApplyBillPluginUitl.arrangeCombine(allArrays, new ArrayList<>(16), 0, results);
						if(!results.isEmpty()) {
							for(List<Long> result:results) {
								Set<Long> allRelationValue = getAllRelationValue(datas, result, matchSourceKeys, true);
								ids.addAll(allRelationValue);
							}
						}
					}
				}
				// With no relation ids, no relation filter is added and the F7 is limited only by
				// the configured ranges. A relation member that has leaves is replaced by those
				// leaves.
				if(!ids.isEmpty()) {
					String dimNumber = column.getDimNumber();
					List<String> arrNumbers = new ArrayList<>();
					for(Long id:ids) {
						Member member = modelCache.getMember(dimNumber, dimViewMap.get(dimNumber), id);
						if(member != null) {
							List<Member> leaf = member.getLeaf();
							if(leaf == null || leaf.isEmpty()) {
								arrNumbers.add(member.getNumber());
							}else {
								leaf.forEach(m->arrNumbers.add(m.getNumber()));
							}
						}
					}
					if(!arrNumbers.isEmpty()) {
						// This is ANDed with the range filter, so the relation can only narrow the
						// offered members.
						filter.and(new QFilter("number", "in", arrNumbers));
					}
				}
			}
		}

		// Business plan detail columns allow selecting one member only.
		if(isBusPlanDetail){
			f7Param.setMultiSelect(false);
		}

		// 自定义维度过滤
		f7Param.addCustomFilter(filter);
		//applybill 的模式则把选择的维度值带入过去，权限过滤使用
		Map<String, Set<Long>> members = getMembers(entryTemplateConfig,dimensionNumber, modelCacheHelper ,column);
		if(!members.isEmpty()) {
			f7Param.setCombPermMap(members);
		}
		NewF7Utils.openF7(arg, f7Param);
	}
	private Map<String,Set<Long>>  getMembers(EntryTemplateConfig entryTemplateConfig,String dimensionNumber, IModelCacheHelper modelCacheHelper  ,RowDimensionColumn column){
		Map<String,Set<Long>> combMembers = new HashMap<>(16);
		// 把column行维 上关联的行维取出来 在 bizentity中
		String entityKey = null;
		Set<String> refDimGroupNums = DimMembPermHelper.getRefDimGroupNums(getModelId(),dimensionNumber);
		List<String> dimgroups = new ArrayList<>(refDimGroupNums.size());
		modelCacheHelper.getDimensionList().forEach(dimension->{
			if(refDimGroupNums.contains(dimension.getNumber())){
				dimgroups.add(dimension.getNumber());
			}
		});
		if(!dimgroups.isEmpty()) {
			// Columns prefixed "h_" read the current entity's row; others read the business
			// entry's row.
			if (column.getKey().startsWith("h_")) {
				entityKey = this.getCurrentEntityKey();
			} else {
				entityKey = this.getCurrentBizEntityKey();
			}
			int rowIndex = (int) this.getModel().getEntryCurrentRowIndex(entityKey);
			// With no current row there is nothing to combine, so no permission map is sent.
			if (rowIndex < 0) {
				return combMembers;
			}
			DynamicObject rowObj = this.getModel().getEntryRowEntity(entityKey, rowIndex);
			if (rowObj == null) {
				return combMembers;
			}
			List<BaseColumn> columns = entryTemplateConfig.getEntryColumns().stream()
					.filter(s -> s instanceof RowDimensionColumn).collect(Collectors.toList());

			for (String refDimGroupNum : dimgroups) {
				Set<Long> members = new HashSet<>(16);
				// id is reset for each group. If several row columns share the group's dimension,
				// the last non-empty one wins.
				long id = 0L;
				for (BaseColumn baseColumn : columns) {
					RowDimensionColumn rowColumn = (RowDimensionColumn) baseColumn;
					if (!refDimGroupNum.equals(rowColumn.getDimNumber())) {
						continue;
					}
					String columnKey = rowColumn.getKey().toLowerCase();
					DynamicObject entityObj = rowObj.getDynamicObject(columnKey);
					if (entityObj == null) {
						continue;
					}
					id = entityObj.getLong("id");

				}
				// Groups with no value in the current row are left out of the map, and an empty
				// map means no combined permission filter is applied.
				if (id == 0L) {
					continue;
				}
				members.add(id);
				combMembers.put(refDimGroupNum, members);
			}
		}
		return combMembers;
	}
	public List<Object[]> getDataForSelectRows(String entityKey){
		EntryGrid entryGrid = getControl(entityKey);
		EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityKey);
		// Companion "_text" columns are excluded. Each row array holds the main columns followed
		// by the fixed entity keys.
		List<BaseColumn> main_columns = entryTemplateConfig.getEntryColumns().stream().filter(ee->!ee.getKey().endsWith("_text")).collect(Collectors.toList());
		BigDecimal unitData = getUnitData(entryTemplateConfig.getUnit());
		int valLength = main_columns.size()+ ApplyBillConstant.fixEntityTableKey.length;
		int[] selectRows = entryGrid.getSelectRows();

		Set<String> currencyColumnKeys = entryTemplateConfig.getCurrencyColumnKeys();
		List<Object[]> result = new ArrayList<>(16);
		getDataForSelectRows(entityKey,selectRows,valLength,main_columns,entryTemplateConfig,currencyColumnKeys,unitData,result);
		return result;
	}
	/**
	 * This is a hook; the base version adds nothing, so result stays empty.
	 */
	protected void getDataForSelectRows(String entityKey,int[] selectRows,int valLength ,List<BaseColumn> main_columns,EntryTemplateConfig entryTemplateConfig,Set<String> currencyColumnKeys,BigDecimal unitData,List<Object[]> result){

	}
	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		String entryName = entryGrid.getEntryKey();
		if(entryName.startsWith("entryentity")){
			Tab tab = getControl("tabap");
			String currentTab = tab.getCurrentTab();
			// Clicking a row in "entryentityN" selects tab "tabentryentityN" unless that tab is
			// already shown.
			if(!currentTab.endsWith(entryName)){
				String entityNameKey = entryName.replaceAll("entryentity","tabentryentity");
				tab.selectTab(entityNameKey);
			}
		}
	}

	protected void entryentityRowClickToRefreshBizEntry(int row,String entryname){
		Long schemeId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("schemeId"));
		// The panel is hidden for a closed scheme whether or not a row is selected.
		if (ReportSchemeService.getInstance().isSchemeClose(schemeId)){
			getView().setVisible(false,"flexpanelap7");
		}
		if(entryname.startsWith("entryentity") && row !=-1){
			//业务分录
			EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entryname);
			String busPlanDetailKey = entryTemplateConfig.getBusPlanDetailKey();
			DynamicObject dataentity = getModel().getEntryRowEntity(entryname, row);
			String subtotalstatuskey = entryTemplateConfig.getSubtotalKey();
			boolean subtotal = dataentity.getBoolean(subtotalstatuskey);
			// Subtotal rows do not refresh the business entry.
			if(subtotal){
				return;
			}
			refreshBizEntryDataAndPutCombineInfo(dataentity, entryname,dataentity.getBoolean(busPlanDetailKey));
		}else if(entryname.startsWith("entryentity") && row ==-1){
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("biz"+entryname);
			entryEntity.clear();
			getView().getPageCache().put("combinedimension"+entryname, null);
			this.getView().updateView("biz"+entryname);

			this.getModel().updateEntryCache(entryEntity);
			getView().updateView("biz"+entryname);
		}
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {

	}
	/**
	 * 根据行列获取行维数据过滤，默认不过滤
	 */
	protected Set<String> getCustomDimMembFilter(IModelCacheHelper modelCacheHelper, String dimNum, String columnKey, Long viewId, String entryKey, int rowIndex){
		// Null means no filter.
		return null;
	}
	/**
	 * 根据本单据的不同类型做不同处理
	 * @param modelCacheHelper
	 * @param currentDimNumber
	 * @param viewId
	 * @return
	 */
	protected Set<String> getQfDimMembNumberByType(IModelCacheHelper modelCacheHelper,String currentDimNumber,Long viewId){
		Set<String> qfNumbers = null;
		getBillType();

		// For collect bills, the entity dimension is limited to the org ids cached for the page.
		// Without that cache there is no limit.
		if(this.isCollectBill() && currentDimNumber.equals(SysDimensionEnum.Entity.getNumber())){
			String cache = (String)this.getPageCache().get("orgIdsForCollectBill");
			if(cache !=null ){
				qfNumbers = new HashSet<>(16);
				Set<Long> orgIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(cache);
				for(Long membId:orgIds){
					// Ids not found in the view are skipped.
					Member member = modelCacheHelper.getMember(currentDimNumber, viewId, membId);
					if(member != null){
						qfNumbers.add(member.getNumber());
					}
				}
			}
		}else if(this.isCollectAuditBill()){
			// For collect audit bills, only the account and entity dimensions are limited; for
			// other dimensions null is returned.
			String cacheStr = (String) getView().getFormShowParameter().getCustomParam("applyAuditParam");
			CentralAppShowInfo showInfo = (CentralAppShowInfo) SerializationUtils.fromJsonString(cacheStr, CentralAppShowInfo.class);

			Set<Long> membIds = null;
			if(currentDimNumber.equals(SysDimensionEnum.Account.getNumber())){
				membIds = showInfo.getAccountSet();
			}else if(currentDimNumber.equals(SysDimensionEnum.Entity.getNumber())){
				membIds = showInfo.getEntitySet();
			}
			if(membIds != null) {
				qfNumbers = new HashSet<>(16);
				for (Long membId : membIds) {
					Member member = modelCacheHelper.getMember(currentDimNumber, viewId, membId);
					if (member != null) {
						qfNumbers.add(member.getNumber());
					}
				}
			}
		}
		return qfNumbers;
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String backKey = closedCallBackEvent.getActionId();
		if(StringUtils.isEmpty(backKey)){
			return;
		}

		if(backKey.startsWith("dimMembSelect") && closedCallBackEvent.getReturnData() != null){
			ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
			if(rows.isEmpty()){
				return;
			}
			// The action id has the form "dimMembSelect<columnKey>_<row>". Splitting at the last
			// underscore lets the column key contain underscores, so "dimMembSelectrow_dim_3"
			// gives column "row_dim" and row 3.
			String dimColumnKeyInfo = backKey.replace("dimMembSelect","");
			//最后一个数字是 行号
			int i = dimColumnKeyInfo.lastIndexOf("_");
			String dimColumnKey = dimColumnKeyInfo.substring(0,i);
			String rowIndexStr = dimColumnKeyInfo.substring(i+1);
			int rowIndex = Integer.parseInt(rowIndexStr);

			// Only the first selected row is used.
			this.getModel().setValue(dimColumnKey,rows.get(0).getPrimaryKeyValue(),rowIndex);
			// The "_text" companion column is filled only for bills that are neither apply nor
			// apply-audit bills.
			if(!isApplyBill() && !isApplyAuditBill()){
				this.getModel().setValue(dimColumnKey+ "_text", getCellData(rows.get(0)),rowIndex);
			}
		}else if("btn_bizimport".equals(backKey)){
			Object returnData = closedCallBackEvent.getReturnData();
			// A null or empty import result is ignored.
			if(returnData == null || ((List)returnData).size() == 0){
				return;
			}
			bizImportBack((List<Map<String, Object>>) returnData);
		}else if(backKey.equalsIgnoreCase("btn_selappbill") && closedCallBackEvent.getReturnData() != null){
			// 选择申请单返回时不做处理
		} else if (StringUtils.equalsIgnoreCase("btn_datainit", backKey)) {
			Object returnData = closedCallBackEvent.getReturnData();
			handleDataInitClosedCallBack(returnData);
		} else if (backKey.equals("clearData")) {
			Object retData = closedCallBackEvent.getReturnData();
			if (retData != null) {
				// 拿到的删除行的数据map
				@SuppressWarnings("unchecked")
				Map<Long, List<Integer>> clearData =
						(Map<Long, List<Integer>>) SerializationUtils.deSerializeFromBase64(retData.toString());
				// An empty deletion map leaves all rows untouched.
				if (clearData.size() == 0) {
					return;
				}
				Map<String, Long> templateIds = getTemplateIds();
				Map<String, List<Integer>> toClearRow = getToClearRow(clearData, templateIds);
				clearRowData(toClearRow);
			}
		}else if(backKey.equals("btn_formatset")){
			refreshCurTab();
		}else if(StringUtils.equals(backKey,"eb_billrejectuserlist")){
			handleViewRejectAction(closedCallBackEvent);
		}else if(backKey.equals("openStatsForm")){
			openStatsForm(closedCallBackEvent.getReturnData());
		} else if (backKey.equals("btn_buttonap")) {
			if (closedCallBackEvent.getReturnData() != null){
				String value =  (String) closedCallBackEvent.getReturnData();
				// The current member show type number is prefixed to the returned value before it
				// is applied.
				value = getMemberShowTypeNumber() + value;
				updateMemberShow(value);
			}
		}
	}
	@Override
	public void dealMsg(CommandParam com) {
		String operation = com.getOperation();
		if("updatMemberShowType".equals(operation)){
			List<Object> param = com.getParam();
			// Only the first parameter is stored as the member show type.
			this.getView().getPageCache().put("memberShowType", param.get(0).toString());
		}
	}

	protected Long getDatasetId(String entityName){
		EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
		return entryTemplateConfig.getDatasetId();
	}
}
