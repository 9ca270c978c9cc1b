package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecuteAnalyseShowSetting;
import kd.epm.eb.common.execanalyse.ExpandRow;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 预算执行分析 : 查询-报表插件
 */
@SuppressWarnings("rawtypes")
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

	private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);
	
	private Map<String, List<ExpandRow>> expandRows;

	private final Map<String, Integer> rowCountMap = new HashMap<>(16);

	// 获取当前行的起始行（Inner use only）
	private int getCurStartRow(ExpandRow expandRow) {
		ExpandRow parent = expandRow.getParent();
		if (parent == null) {
			return expandRow.getRow();
		}
		int preRowIndex = expandRow.getRow() - 1;
		// The first child starts directly below its parent, so recurse to the parent's start row
		// and add 1.
		if (preRowIndex < 0) {
			return getCurStartRow(parent) + 1;
		}
		// Entries in rowCountMap are keyed "parentMember!index"; a missing entry falls back to
		// getRelRow. The start row is the row after the previous sibling's last row, e.g. if
		// sibling 2 ends at row 14, sibling 3 starts at 15.
		Integer preRow = rowCountMap.get(parent.getMember() + "!" + preRowIndex);
		if (preRow == null) {
			preRow = getRelRow(parent, preRowIndex);
		}
		return preRow + 1;
	}

	// 更新主行 id expand（Inner use only）
	private void updateMainExpandRows(ExpandRow filterRow, List<ExpandRow> expandRows, boolean expand) {
		if (filterRow == null) {
			return;
		}
		updateMainExpandRows(filterRow, expandRows, expand, filterRow.getSum());
	}

	// 更新主行 id expand（Inner use only）
	private void updateMainExpandRows(ExpandRow filterRow, List<ExpandRow> expandRows, boolean expand, int moveSize) {
		if (filterRow == null) {
			return;
		}
		ExpandRow rootRow = getRootRow(filterRow);
		int type = expand ? 1 : -1;
		for (ExpandRow expandRow : expandRows) {
			if (expandRow.getRow() <= rootRow.getRow()) {
				continue;
			}
			expandRow.setRow(expandRow.getRow() + type * moveSize);
		}
	}

	/**
	 * Follows getParent until it reaches a row without a parent; the chain must be finite or this
	 * recursion never ends.
	 */
	private ExpandRow getRootRow(ExpandRow filterRow) {
		if (filterRow.getParent() == null) {
			return filterRow;
		}
		return getRootRow(filterRow.getParent());
	}

	// 检查本次是否超过最大展示数量（Inner use only）
	@SuppressWarnings("UnusedReturnValue")
	private boolean checkReachMaxShowEntry(int needToShowSize, Boolean clearAll) {
		List<String> colKeyList = getDynamicKeyMapping().getColKeyList();
		int colSize = colKeyList.size();
		if (clearAll) {
			if (7000000 <= colSize * needToShowSize) {
				getView().showTipNotification(ResManager.loadResFormat("当次查询加载的单元格数量超过最大限制：%1，请调整选择的成员范围。",
						"ExecuteAnalyseReportPlugin_30", "epm-eb-formplugin", 7000000));
				return true;
			}
			return false;
		}
		int rowCount = getModel().getEntryRowCount("entryentity1");
		int afterAdd = colSize * (rowCount + needToShowSize);
		if (7000000 <= afterAdd) {
			getView().showTipNotification(
					ResManager.loadResFormat("当次查询加载的单元格数量超过最大限制：%1， 加载前（%2） 加载后（%3），请调整选择的成员范围。",
							"ExecuteAnalyseReportPlugin_31", "epm-eb-formplugin", 7000000,
							colSize * rowCount, afterAdd));
			return true;
		}
		return false;
	}

	// 【填充必要参数（新）】（Inner use only）
	private FillRowValueParameter fillParams(AnalyseQueryParameter queryParameter, int[] newEntryRows,
											 List<String> insertEntryValues, Map<String, Object[]> curShowDataMap,
											 LoadRowParameter loadRowParameter) {
		FillRowValueParameter fillRowValueParameter = new FillRowValueParameter();
		fillRowValueParameter.setModelCacheHelper(queryParameter.getModelCacheHelper());
		fillRowValueParameter.setAnalyseDataMap(curShowDataMap);
		fillRowValueParameter.setNewEntryRows(newEntryRows);
		fillRowValueParameter.setInsertEntryKeys(insertEntryValues);
		fillRowValueParameter.setQueryParam(queryParameter.getQueryParam());
		fillRowValueParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());
		fillRowValueParameter.setColKeys(getCurColKeyMap());
		fillRowValueParameter.setShowType(getShowType());
		fillRowValueParameter.setUnit(getUnit());

		ExecuteAnalyseShowSetting showSetting = getShowSetting();
		fillRowValueParameter.setMetricScale(showSetting.getMetricScale());
		fillRowValueParameter.setShowSqe(showSetting.isShowSqe());
		fillRowValueParameter.setColSettingMap(getSchemeColSettingMap());
		fillRowValueParameter.setDatasetId(queryParameter.getDatasetId());
		fillRowValueParameter.setMetricDisplay(queryParameter.getMetricDisplay());
		fillRowValueParameter.setDimProperties(getSchemeDimension().getDimProperties());
		if (loadRowParameter.getMemberList() != null) {
			fillRowValueParameter.setMainDimKey(queryParameter.getRowDimKeys().get(loadRowParameter.getDimIndex()));
			fillRowValueParameter.setMainMember(loadRowParameter.getMemberList().get(loadRowParameter.getDimIndex()));
		}
		// Load-more takes the main dimension and member from the page cache and overrides any
		// values set from the member list above.
		if (loadRowParameter.getLoadMore()) {
			fillRowValueParameter.setMainDimKey(getCache("preExpandDim", String.class));
			fillRowValueParameter.setMainMember(getCache("expandMember", String.class));
		}
		fillRowValueParameter.setExpand(loadRowParameter.getExpand());
		// Any failure while classifying columns or resolving adjust members is only logged, so the
		// parameter is still returned but these fields may be unset.
		try {
			AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
			// Columns are classified only when the caller did not supply a group; this also writes
			// the column keys back into queryParameter.
			if (analyseColTypeGroup == null) {
				queryParameter.setColKeys(getCurColKeyMap());
				queryParameter.setColKeyList(fillRowValueParameter.getColKeyList());
				AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
				analyseColTypeGroup = instance.classifyAnalyseColType(queryParameter);
			}
			fillRowValueParameter.setAnalyseColTypeGroup(analyseColTypeGroup);
			// 设置行维度字段
			fillRowValueParameter.setRowDimKeys(queryParameter.getRowDimKeys());
			// 设置调整方案
			fillRowValueParameter.setHasAdjustMemberMap(getHasAdjustMemberMap(queryParameter));
		} catch (Exception e) {
			log.error(CommonServiceHelper.getStackTraceStr(e));
		}
		return fillRowValueParameter;
	}

	// 【填充必要参数（刷新单位）】（Inner use only）
	private UpdateRowUnitParameter fillParams(AnalyseQueryParameter queryParameter,
											  Map<String, Object[]> curShowDataMap, int unit) {
		UpdateRowUnitParameter updateRowUnitParameter = new UpdateRowUnitParameter();
		updateRowUnitParameter.setModelCacheHelper(queryParameter.getModelCacheHelper());
		updateRowUnitParameter.setAnalyseDataMap(curShowDataMap);
		updateRowUnitParameter.setQueryParam(queryParameter.getQueryParam());
		updateRowUnitParameter.setColKeys(getCurColKeyMap());
		updateRowUnitParameter.setRowControlKeys(AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(getRowDimKeys(), updateRowUnitParameter.getColKeys()));
		updateRowUnitParameter.setUnit(unit);
		ExecuteAnalyseShowSetting showSetting = getShowSetting();
		updateRowUnitParameter.setMetricScale(showSetting.getMetricScale());
		updateRowUnitParameter.setShowSqe(showSetting.isShowSqe());
		updateRowUnitParameter.setColSettingMap(getSchemeColSettingMap());
		// Called for its effect on queryParameter, whose metric display is read on the next line.
		getMetricDisplay(queryParameter);
		updateRowUnitParameter.setMetricDisplay(queryParameter.getMetricDisplay());
		updateRowUnitParameter.setColKeyList(getDynamicKeyMapping().getColKeyList());
		updateRowUnitParameter.setDataSetId(getDataSetId());
		return updateRowUnitParameter;
	}

	// 获取加载的行 key 值（Inner use only）
	private String getExpandKey(AnalyseQueryParameter queryParameter, LoadRowParameter loadRowParameter) {
		// The key is each member followed by "!", then the dimension index, then the page index.
		// For example, members [A, B], index 1 and page 0 give "A!B!1!0". With no member list the
		// key is "all_!" plus the page index.
		StringBuilder expandKey = new StringBuilder();
		if (loadRowParameter.getMemberList() != null) {
			loadRowParameter.getMemberList().forEach(e -> expandKey.append(e).append("!"));
			expandKey.append(loadRowParameter.getDimIndex()).append("!");
		} else {
			expandKey.append("all_!");
		}
		expandKey.append(queryParameter.getPageIndex());
		return expandKey.toString();
	}

	// 获取下级成员（Inner use only）
	@SuppressWarnings("rawtypes")
	private List<String> getDirectSortMember(IModelCacheHelper modelCacheHelper, String dimKey, String memberNumber) {
		List<String> directSortMembers = new ArrayList<>(16);
		Long modelId = modelCacheHelper.getModelobj().getId();
		Long bizModelId = getBizModelId();
		Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey);
		List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(dimKey, viewId, memberNumber,
				RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
		// 获取权限
		Set<Long> readPermMemIds = DimMembPermHelper.getReadPermMembIds(dimKey, modelId, bizModelId, viewId,true);
		for (kd.epm.eb.common.cache.impl.Member member : members) {
			// 过滤掉无权限的成员
			if (readPermMemIds != null && !readPermMemIds.contains(member.getId())) {
				continue;
			}
			directSortMembers.add(member.getNumber());
		}
		if (directSortMembers.isEmpty()) {
			kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
			throw new KDBizException(ResManager.loadResFormat("当前“%1”成员“%2”没有下级成员或下级成员无权。", "ExecuteAnalyseReportPlugin_39",
					"epm-eb-formplugin", dimension.getName(), memberNumber));
		}
		return directSortMembers;
	}

	// 获取行维度字段（Inner use only）
	private List<String> getRowDimKeys() {
		SchemeDimension schemeDimension = getSchemeDimension();
		List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
		return rowDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
	}

	// 获取查询维度范围，返回成员number（Inner use only）
	private Map<String, List<String>> getQueryDimRange(List<String> errDimInput, AnalyseQueryParameter queryParameter) {
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		Collection<String> dimKeys = getDynamicKeyMapping().getPanelKeyMapping().values();
		Map<String, List<kd.epm.eb.common.cache.impl.Member>> queryRange = getQueryRange(false);
		Map<String, List<String>> dimMemberNumbersMap = new HashMap<>(16);
		for (String dimKey : dimKeys) {
			Map<String, String> maxMonthMap = new HashMap<>(16);
			List<String> dimMemberNums = new ArrayList<>(16);
			List<kd.epm.eb.common.cache.impl.Member> members = queryRange.get(dimKey);
			boolean isBPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey);
			if (CollectionUtils.isNotEmpty(members)) {
				for (kd.epm.eb.common.cache.impl.Member member : members) {
					dimMemberNums.add(member.getNumber());
					if (isBPeriod) {
						maxMonthMap.put(member.getNumber(), getMinOrMaxPeriodNumber(member, modelCacheHelper, false));
					}
				}
			}
			if (isBPeriod && !maxMonthMap.isEmpty() && queryParameter != null) {
				queryParameter.setMaxMonthMap(maxMonthMap);
			}
			if (dimMemberNums.isEmpty()) {
				errDimInput.add(dimKey);
				continue;
			}
			dimMemberNumbersMap.put(dimKey, dimMemberNums);
		}
		return dimMemberNumbersMap;
	}

	// 获取查询维度范围，返回成员id（Inner use only）
	private Map<String, List<Long>> getQueryDimRangeUseOfQueryExecuteRecord(int[] selectRows) {
		Map<String, List<Long>> dimMemberIdsMap = new HashMap<>(16);
		Map<String, List<kd.epm.eb.common.cache.impl.Member>> queryRange = getQueryRange(true);
		for (Map.Entry<String, List<kd.epm.eb.common.cache.impl.Member>> entry : queryRange.entrySet()) {
			String dimNumber = entry.getKey();
			List<kd.epm.eb.common.cache.impl.Member> value = entry.getValue();
			List<Long> memberIds = dimMemberIdsMap.computeIfAbsent(dimNumber, e -> new ArrayList<>(value.size()));
			for (kd.epm.eb.common.cache.impl.Member member : value) {
				memberIds.add(member.getId());
			}
		}
		rebuildRowDimensionRange(dimMemberIdsMap, selectRows);
		return dimMemberIdsMap;
	}

	// 获取查询及展示范围（Inner use only）
	@SuppressWarnings("rawtypes")
	private Map<String, List<kd.epm.eb.common.cache.impl.Member>> getQueryRange(boolean isExecuteQueryRecord) {
		// Init data
		Long modelId = getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
		Long bizModelId = modelCacheHelper.getBusModelByDataSet(getDataSetId());
		Collection<String> dimKeys = getDynamicKeyMapping().getPanelKeyMapping().values();
		// Init filter setting
		Map<String, List<MemberCondition>> schemeFilterMap = getSchemeFilterMap();
		// Get need query dim range
		Set<String> rowDims = getSchemeDimension().getRowDimensions().stream()
				.map(Dimension::getNumber).collect(Collectors.toSet());
		Map<String, List<kd.epm.eb.common.cache.impl.Member>> queryInfo = new HashMap<>(16);
		for (String dimKey : dimKeys) {
			// For execute-record queries the row dimensions are skipped here and rebuilt from the
			// selected rows afterwards.
			if (isExecuteQueryRecord && rowDims.contains(dimKey)) {
				continue;
			}
			List<MemberCondition> memberConditions = schemeFilterMap.get(dimKey);
			if (CollectionUtils.isEmpty(memberConditions)) {
				continue;
			}
			kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
			Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimKey);
			// Only preset dimensions treat selecting the root as "select all" and skip filtering;
			// for other dimensions the root is expanded like any other member.
			if (dimension.isPreset() && containsRootMember(memberConditions, dimKey, viewId, modelCacheHelper)) {
				// 全选，看作未选择
				continue;
			}
			List<kd.epm.eb.common.cache.impl.Member> dimMembers = getFinalFilterMembers(memberConditions, modelCacheHelper,
					memberPropCache, dimKey, bizModelId);
			if (!dimMembers.isEmpty()) {
				queryInfo.put(dimKey, dimMembers);
			}
		}
		return queryInfo;
	}

	// 获取最终过滤条件（Inner use only）
	@SuppressWarnings("rawtypes")
	private List<kd.epm.eb.common.cache.impl.Member> getFinalFilterMembers(List<MemberCondition> memberConditions,
                                               IModelCacheHelper modelCacheHelper,
                                               MemberPropCache memberPropCache, String dimNumber,
                                               Long bizModelId) {
		kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
		List<kd.epm.eb.common.cache.impl.Member> dimMembers = new ArrayList<>(16);
		List<kd.epm.eb.common.cache.impl.Member> propertyMembers = new ArrayList<>(16);
		for (MemberCondition e : memberConditions) {
			Long memberId = IDUtils.toLong(e.getId());
			// An empty range falls back to 10; a non-numeric range throws NumberFormatException
			// out of this method.
			int range = StringUtils.isEmpty(e.getRange()) ? 10 : Integer.parseInt(e.getRange());
			if (e.isProp()) {
				List<kd.epm.eb.common.cache.impl.Member> propertyMemberList = memberPropCache.getMembersByPropValues(dimension.getId(),
						viewId, memberId);
				if (CollectionUtils.isEmpty(propertyMemberList)) {
					continue;
				}
				for (kd.epm.eb.common.cache.impl.Member member : propertyMemberList) {
					List<kd.epm.eb.common.cache.impl.Member> rangeMembers = modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), range);
					if (CollectionUtils.isNotEmpty(rangeMembers)) {
						propertyMembers.addAll(rangeMembers);
					}
				}
				continue;
			}
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);
			if (member == null) {
				continue;
			}
			List<kd.epm.eb.common.cache.impl.Member> rangeMembers = modelCacheHelper.getMember(dimNumber, viewId, member.getNumber(), range);
			if (CollectionUtils.isNotEmpty(rangeMembers)) {
				dimMembers.addAll(rangeMembers);
			}
		}
		// 比对交集，取到最终数据
		List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = new ArrayList<>(16);
		// When both property and direct conditions yield members, only members present in both are
		// kept. If the two share none, the union is used instead, so a mismatch widens the result
		// rather than emptying it; duplicates are not removed on that path.
		if (!propertyMembers.isEmpty() && !dimMembers.isEmpty()) {
			Set<Long> propertyMemberIds = propertyMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
			List<kd.epm.eb.common.cache.impl.Member> intersect = dimMembers.stream().filter(e -> propertyMemberIds.contains(e.getId()))
					.collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(intersect)) {
				finalFilterMembers.addAll(intersect);
			} else {
				finalFilterMembers.addAll(propertyMembers);
				finalFilterMembers.addAll(dimMembers);
			}
		} else if (!propertyMembers.isEmpty()) {
			finalFilterMembers.addAll(propertyMembers);
		} else if (!dimMembers.isEmpty()) {
			finalFilterMembers.addAll(dimMembers);
		}
		// no view filter, all mems
		Set<String> viewDimMembers = getViewDimMembers(dimNumber, bizModelId);
		// The view filter only narrows; a null set from getViewDimMembers leaves every member in
		// place, and an empty result list is never touched.
		if (viewDimMembers != null && !finalFilterMembers.isEmpty()) {
			finalFilterMembers.removeIf(e -> !viewDimMembers.contains(e.getNumber()));
		}
		Set<Long> permMemberIds = DimMembPermHelper.getReadPermMembIds(dimNumber,
				modelCacheHelper.getModelobj().getId(), bizModelId, viewId, true);
		// no viewAssignPerm, no need .
		if (!finalFilterMembers.isEmpty() && permMemberIds != null) {
			finalFilterMembers.removeIf(e -> !permMemberIds.contains(e.getId()));
		}
		return finalFilterMembers;
	}

	// 是否为根节点（Inner use only）
	@SuppressWarnings("rawtypes")
	private boolean containsRootMember(List<MemberCondition> memberConditions, String dimKey,
                                       Long viewId, IModelCacheHelper modelCacheHelper) {
		// True when any condition resolves to the root member of the view, matched by number;
		// conditions with an unknown member or no root are skipped.
		for (MemberCondition dimMember : memberConditions) {
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewId, IDUtils.toLong(dimMember.getId()));
			kd.epm.eb.common.cache.impl.Member rootMember = modelCacheHelper.getRootMember(dimKey, viewId);
			if (member == null || rootMember == null) {
				continue;
			}
			if (rootMember.getNumber().equals(member.getNumber())) {
				return true;
			}
		}
		return false;
	}

}
