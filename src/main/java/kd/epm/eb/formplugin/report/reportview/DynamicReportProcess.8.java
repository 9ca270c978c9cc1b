package kd.epm.eb.formplugin.report.reportview;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <h1> 动态表 </h1>
 *
 */
public class DynamicReportProcess extends AbstractReportPlugin implements
		BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport, ApproveBillEditSupport {
	// 日志
	private static Log log = LogFactory.getLog(DynamicReportProcess.class);
	private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);


	/**
	 * 更新查询结果，累计数量与单元格
	 *
	 * @param result
	 * @param allResult
	 */
	private void updateResult(Map<String, Object> result, Map<String, Object> allResult) {
		// Any missing input (null result, count, cells or allResult) leaves allResult untouched.
		if (result == null) {
			return;
		}
		Integer count = (Integer) result.get("count");
		if (count == null) {
			return;
		}

		List<ECell> cells = (List<ECell>) result.get("cells");
		if (cells == null) {
			return;
		}

		if (allResult == null) {
			return;
		}
		Integer count1 = (Integer) result.get("count");
		// A zero count still updates the total but warns that the user lacks query rights on
		// lower-level members.
		if(count1.intValue() == 0){
			// 本次结果数量为0时，提示无下级成员的数据查询权限
			this.getView().showTipNotification(ResManager.loadKDString("无下级成员的数据查询权限。",
					"DynamicReportProcess_16", "epm-eb-formplugin"));
		}

		// 累计数量
		int allCount = allResult.get("count") == null ? 0 : (int) allResult.get("count");
		List<ECell> allCells = allResult.get("cells") == null ? new LinkedList<ECell>() : (List<ECell>) allResult.get("cells");
		// Adds this call's count to the running total, treating a missing total as 0. Cells are
		// appended in place to any existing list, and the "cells" key is written only when this
		// call brought cells.
		allResult.put("count", allCount + count);

		// 处理单元格
		if (cells.size() > 0) {
			allCells.addAll(cells);
			allResult.put("cells", allCells);
		}
	}


	/**
	 * 根据错误成员组合，获取有错误的单元格位置
	 *
	 * @param noPassMemberGroup
	 * @return
	 */
	protected List<CellArea> getNeedUpdateCellArea(ExamineCheckMemGroup noPassMemberGroup) {
		IEbSpreadManager ebSpreadManager = getSpreadManager();
		Set<String> matchRowDimGroupMap = new HashSet<>(16);
		Set<String> matchColDimGroupMap = new HashSet<>(16);
		Set<Map<String, String>> noPassRowColDimGroup = new HashSet<>(16);
		// 获取所有维度组合
		getMatchRowDimGroupMap(noPassMemberGroup, ebSpreadManager, matchRowDimGroupMap, matchColDimGroupMap, noPassRowColDimGroup);
		// 获取具有匹配维度组合的有效行、列
		List<Integer> matchRows = new ArrayList<>(10);
		List<Integer> matchCols = new ArrayList<>(10);
		findMatchRowCols(ebSpreadManager, matchRowDimGroupMap, matchColDimGroupMap, matchRows, matchCols);
		// 没有匹配的行或列
		if (matchCols.size() < 1 || matchRows.size() < 1) {
			return new ArrayList<>(0);
		}
		// 判断行列是否满足维度组合，并进行标记
		List<CellArea> needUpdateCellArea = new ArrayList<>(matchRows.size() * matchCols.size());
		for (Integer matchRow : matchRows) {
			for (Integer matchCol : matchCols) {
				// When checkExamineMatchCell returns true, the cell is skipped and never marked.
				if (checkExamineMatchCell(ebSpreadManager.getRowpartitionDimMemsByRow(matchRow), ebSpreadManager.getColpartitionDimMemsByCol(matchCol), noPassRowColDimGroup)) {
					continue;
				}
				// The list is capped at 100 single-cell areas. The 101st match shows the tip and
				// returns the first 100 instead of adding more.
				if (needUpdateCellArea.size() > 99) {
					this.getView().showTipNotification(ResManager.loadKDString("仅支持前100个进行标记。了解更多详情，请查看检查报告。",
							"DynamicReportProcess_39", "epm-eb-formplugin"), 5000);
					return needUpdateCellArea;
				}
				needUpdateCellArea.add(new CellArea(matchRow, matchCol, 1, 1));
			}
		}
		return needUpdateCellArea;
	}

	private void findMatchRowCols(IEbSpreadManager ebSpreadManager, Set<String> matchRowDimGroup,
								  Set<String> matchColDimGroup, List<Integer> matchRows, List<Integer> matchCols) {
		// Only the first sheet is scanned. Rows and columns run from the value-area start up to,
		// but not including, the real maximum.
		ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
		int maxCol = sheet.getRealMaxCols(), maxRow;
		int startCol = sheet.getValueAreaColStart(), startCow;
		// 获取匹配行
		maxRow = sheet.getRealMaxRows();
		startCow = sheet.getValueAreaRowStart();
		for (int row = startCow; row < maxRow; row++) {
			StringBuilder rowDimKeyGroup = new StringBuilder();
			Map<String, CellDimMember> rowPartitionDimMem = ebSpreadManager.getRowpartitionDimMemsByRow(row);
			if (rowPartitionDimMem != null && rowPartitionDimMem.size() > 0) {
				for (Map.Entry<String, CellDimMember> entry : rowPartitionDimMem.entrySet()) {
					CellDimMember cellDimMember = entry.getValue();
					if (cellDimMember != null) {
						rowDimKeyGroup.append(cellDimMember.getDimMemberNumber()).append(",");
					}
				}
			}
			if (rowDimKeyGroup.length() > 0) {
				rowDimKeyGroup.deleteCharAt(rowDimKeyGroup.length() - 1);
			}
			// Row keys must be built exactly like the ones in getMatchRowDimGroupMap: member
			// numbers joined by commas with no trailing comma, e.g. "A,B". The order here follows
			// the map's iteration order, while the stored keys follow getRowpartitionDims, so a
			// row matches only if both orders agree.
			if (matchRowDimGroup.contains(rowDimKeyGroup.toString())) {
				matchRows.add(row);
			}
		}
		// 获取匹配列
		for (int col = startCol; col < maxCol; col++) {
			StringBuilder colDimKeyGroup = new StringBuilder();
			Map<String, CellDimMember> colPartitionDimMem = ebSpreadManager.getColpartitionDimMemsByCol(col);
			if (colPartitionDimMem != null && colPartitionDimMem.size() > 0) {
				for (Map.Entry<String, CellDimMember> entry : colPartitionDimMem.entrySet()) {
					CellDimMember cellDimMember = entry.getValue();
					if (cellDimMember != null) {
						colDimKeyGroup.append(cellDimMember.getDimMemberNumber()).append(",");
					}
				}
			}
			if (colDimKeyGroup.length() > 0) {
				colDimKeyGroup.deleteCharAt(colDimKeyGroup.length() - 1);
			}
			// Column keys follow the same comma-joined format as the row keys, e.g. "X,Y". A
			// column with no partition members yields "", which never matches because empty keys
			// are never stored.
			if (matchColDimGroup.contains(colDimKeyGroup.toString())) {
				matchCols.add(col);
			}
		}
	}

	/**
	 * 获取错误维度组合信息
	 *
	 * @param noPassMemberGroup
	 * @param ebSpreadManager          spread报表
	 * @param matchRowDimGroupMap      匹配行维度组合信息
	 * @param matchColDimGroupMap      匹配列维度组合信息
	 * @param noPassRowColDimGroupList 不满足维度组合信息的行与列的维度组合信息
	 */
	private void getMatchRowDimGroupMap(ExamineCheckMemGroup noPassMemberGroup, IEbSpreadManager ebSpreadManager,
										Set<String> matchRowDimGroupMap, Set<String> matchColDimGroupMap,
										Set<Map<String, String>> noPassRowColDimGroupList) {
		List<String[]> memberKeyList = noPassMemberGroup.getMemberKeys();
		Map<String, Integer> dimIndex = noPassMemberGroup.getDimIndex();
		List<String> rowDims = ebSpreadManager.getRowpartitionDims();
		List<String> colDims = ebSpreadManager.getColpartitionDims();
		// 获取页签维度
		Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
		Map<String, String> reportPageViewMember = new HashMap<>(pageViewDims.size());
		for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
			reportPageViewMember.put(entry.getKey(), entry.getValue().getNumber());
		}
		for (String[] memberKeys : memberKeyList) {
			// 排除页签成员不一致的组合
			boolean isMatchPageViewDiMem = true;
			for (Map.Entry<String, String> entry : reportPageViewMember.entrySet()) {
				String dimNum = entry.getKey();
				String memNum = entry.getValue();
				// A combination is kept only if it carries the report's current member for every
				// page-view dimension. One mismatch drops it.
				if (!memberKeys[dimIndex.get(dimNum)].equals(memNum)) {
					isMatchPageViewDiMem = false;
					break;
				}
			}
			if (isMatchPageViewDiMem) {
				// 同时记录行、列两个方向的维度成员，供逐个单元格判断是否命中错误组合
				Map<String, String> rowColDimMap = new HashMap<>(16);
				StringBuilder rowDimStr = new StringBuilder();
				for (String rowColDim : rowDims) {
					Integer index = dimIndex.get(rowColDim);
					rowDimStr.append(memberKeys[index]).append(",");
					rowColDimMap.put(rowColDim, memberKeys[index]);
				}
				// With no row partition dimensions no row key is stored, so no row matches and the
				// caller returns an empty list.
				if (rowDimStr.length() > 0) {
					rowDimStr.deleteCharAt(rowDimStr.length() - 1);
					matchRowDimGroupMap.add(rowDimStr.toString());
				}
				StringBuilder colDimStr = new StringBuilder();
				for (String rowColDim : colDims) {
					Integer index = dimIndex.get(rowColDim);
					colDimStr.append(memberKeys[index]).append(",");
					rowColDimMap.put(rowColDim, memberKeys[index]);
				}
				// This map holds both row and column dimensions, so a cell can be checked against
				// the full combination, not just its row or column key.
				noPassRowColDimGroupList.add(rowColDimMap);

				if (colDimStr.length() > 0) {
					colDimStr.deleteCharAt(colDimStr.length() - 1);
					matchColDimGroupMap.add(colDimStr.toString());
				}
			}
		}
	}

	public void exportSpread() {
		// 刷新所有行后获取表格数据，回调导出
		refreshAllRows();
		// "doExportSpread" is the callback name and must match the method below.
		this.getSpreadContainer().getSpreadJson("doExportSpread");
	}

	public void doExportSpread(Object param) {
		if (param instanceof Map) {
			BgTemplate bgTemplate = this.getTemplateModel() != null ? this.getTemplateModel().getTemplateBaseInfo() : getTemplateBaseInfo();
			if (bgTemplate == null) {
				logger.error("doExportSpread bgTemplate is null.");
				return;
			}

			Map map = (Map) param;
			// The spread JSON is captured before any edits so the sheet can be rebuilt from it
			// after export.
			String spreadserial = map.get("data") + "";

			// 读取缓存的隐藏行、列
			String hidedRowsStr = this.getPageCache().get("hidedRows");
			String hidedColsStr = this.getPageCache().get("hidedCols");
			// Null means no hidden rows were cached.
			List<Integer> hidedRows = kd.bos.util.StringUtils.isNotEmpty(hidedRowsStr) ? Lists.newArrayList((Set<Integer>) SerializationUtils.fromJsonString(hidedRowsStr, Set.class)) : null;
			List<Integer> hidedCols = kd.bos.util.StringUtils.isNotEmpty(hidedColsStr) ? Lists.newArrayList((Set<Integer>) SerializationUtils.fromJsonString(hidedColsStr, Set.class)) : null;

			// 显示列
			this.getSpreadContainer().setColumnsVisible(hidedCols, true);
			// 导出Excel前删除隐藏的行、列
			this.getSpreadContainer().deleteRowCol(hidedRows, hidedCols);
			// 增加页签维度的显示
			Map<String, PageViewDimMember> pageViewMems = getSpreadManager().getPageViewDims();
			int pageViewDimSize = pageViewMems != null ? pageViewMems.size() : 0;
			if (pageViewDimSize > 0) {
				// 在报表最前面插入2行，第0行为维度名称，第1行为维度成员名称
				List<Integer> rowIndexes = new LinkedList<>();
				for (int i = 0; i < 2; i++) {
					// Inserting twice at index 0 pushes the existing content down by two rows.
					rowIndexes.add(0);
				}
				this.getSpreadContainer().insertRowCol(rowIndexes, null, false);
				this.getSpreadContainer().appendRowCols(0, pageViewDimSize);
				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(bgTemplate.getModelID());
				List<ECell> cells = new LinkedList<>();

				int colindex = 0;
				for (Map.Entry<String, PageViewDimMember> entry : pageViewMems.entrySet()) {
					Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
					Member member = null;
					if (dimension != null && (member = dimension.getStructOfMember(entry.getValue().getNumber())) != null) {
						cells.add(new ECell(0, colindex, dimension.getName()));
						cells.add(new ECell(1, colindex, member.getName()));
						// The column only advances for dimensions whose member resolves, so
						// written page-view columns stay contiguous with no gaps.
						colindex++;
					}
				}
				// 写入报表第0~1行
				this.getSpreadContainer().updateCellValue2(cells);
			}

			// All-null frozen info clears frozen panes before export.
			SheetFrozenInfo sheetFrozenInfo=new SheetFrozenInfo(null,null,null,null);
			// 设置冻结信息
			this.getSpreadContainer().frozenSheet(sheetFrozenInfo);
			this.getSpreadContainer().exportExcelFile(bgTemplate.getName());
			// 导出后用原数据重建表格
			this.getSpreadContainer().rebuildSpread(spreadserial);
			// 查询报表重新应用分组
			if (isReportQueryProcess()) {
				applyGroupNodes();
			}
		}
	}

	/**
	 * 缓存模板过滤条件
	 *
	 * @param filterMemberMap
	 */
	@Override
	public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
		List<String> filterDims = this.getTemplateModel().getFilterDims();
		if (CollectionUtils.isNotEmpty(filterDims) && CollectionUtils.isNotEmpty(filterMemberMap)) {
			Optional<Map<String, List<MemberCondition>>> templateFilter = filterMemberMap.stream().filter(x -> x.containsKey("templateFilter")).findFirst();
			if (templateFilter.isPresent()) {
				// The cache key is scoped by current_report_id. Only the first map containing
				// "templateFilter" is stored, and only when the template defines filter
				// dimensions.
				this.getPageCache().put(this.getPageCache().get("current_report_id") + "filterMemberCache",
						ObjectSerialUtil.toByteSerialized(templateFilter.get()));
			}
		}
	}

	/**
	 * 获取缓存的过滤条件，只保留模板过滤、默认实体与过滤维度的条件
	 * @return
	 */
	public List<Map<String, List<MemberCondition>>> getFilterMemberMap() {
		String filterMemberCacheStr = this.getPageCache().get(this.getPageCache().get("current_report_id") + "filterMemberCache");
		if (StringUtils.isEmpty(filterMemberCacheStr)) {
			return new ArrayList<>(16);
		} else {
			List<String> filterDims = this.getTemplateModel().getFilterDims();
			// Without template filter dimensions the cached filter is ignored and an empty list is
			// returned.
			if(CollectionUtils.isEmpty(filterDims)){
				return new ArrayList<>(16);
			}

			Object result = ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr);
			if(result instanceof HashMap){
				Map<String,List<MemberCondition>> map = (Map) result;
				List<String> needRemove = new ArrayList<>(16);
				for(String s: map.keySet()){
					// 保留在filterDims的信息，去除多余的信息
					if(s.equals("templateFilter") || s.equals(SysDimensionEnum.Entity.getNumber()+ "$default") || filterDims.contains(s)){
						continue;
					}
					needRemove.add(s);
				}
				if(CollectionUtils.isNotEmpty(needRemove)) {
					for(String s: needRemove){
						map.remove(s);
					}
				}
				return Collections.singletonList(map);
			}else{
				// A deserialized result that is not a HashMap is returned without key filtering.
				return Collections.singletonList((Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr));
			}
		}
	}


	/**
	 * 执行过滤条件后，处理隐藏行和隐藏列
	 *
	 * @param filterMemberList 过滤条件
	 */
	@Override
	public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
		if (CollectionUtils.isEmpty(filterMemberList)) {
			// With no filter conditions, the cached hidden rows and columns are dropped instead of
			// recalculated.
			this.getPageCache().remove("hiddenRowAndColInfo");
			return;
		}
		Map<String, Set<Integer>> hiddenRowAndCol = ReportDimFilterUtils.handleDynamicReportProcessFilterHidden(getSpreadManager(), filterMemberList, this.getspreadContainer(), getCurrentEntityNumber(), getTemplateModel().getFilterDims());
		// 缓存过滤隐藏的行列
		this.getPageCache().put("hiddenRowAndColInfo", SerializationUtils.toJsonString(hiddenRowAndCol));
	}

	/**
	 * 动态表合并中央过滤与个人过滤
	 * @return
	 */
	@Override
	public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized(){
		//中央过滤条件
		List<Map<String, List<MemberCondition>>> centralizedFilter = getReportFilter();
		log.info("centralizedFilter:{}", JSONUtils.toString(centralizedFilter));
		if (CollectionUtils.isEmpty(centralizedFilter)){
			centralizedFilter = new ArrayList<>(16);
		}
		//个人过滤条件
		List<Map<String, List<MemberCondition>>> personFilter = this.getFilterMemberMap();
		// The central filters come first and the personal filters are appended to the same list.
		centralizedFilter.addAll(personFilter);
		return centralizedFilter;
	}

	/**
	 * 获取报表中央过滤条件
	 * @return
	 */
	public List<Map<String, List<MemberCondition>>> getReportFilter() {
		// 根据审批单信息获取中央维度范围
		return ApproveUtils.getInstance().getCentralDimRange(getApproveBillInfo());
	}

	protected String getReportProcessId4ApproveLock() {
		return ReportHelper.getReportProcessId4ApproveLock(getPageCache(), getApproveBillId(), getSpreadManager());
	}

	/**
	 * 刷新单元格数据
	 *
	 * @param olapQuerySync
	 */
	protected void refreshOlapData(OlapQuerySync olapQuerySync) {
		olapQuerySync.refreshCellData(false);
	}

	/**
	 * 切换到调整记录界面
	 */
	protected void switchAdjustRecordPanel() {
		// Runs only when an adjustment page model is cached for this process. The base page JSON
		// is read from the parent plugin's page cache.
		if (this.getPageCache().get("adjPageModel_" + this.getProcessId()) != null) {
			AbstractFormPlugin plugin = null;
			String json = null;
			if (parentPlugin instanceof BgTaskExecutePlugin) {
				plugin = (BgTaskExecutePlugin) parentPlugin;
				json = plugin.getView().getPageCache().get("basePageJson_" + this.getProcessId());
			} else if (parentPlugin instanceof ReportPreparationListPlugin) {
				plugin = (ReportPreparationListPlugin) parentPlugin;
				json = plugin.getView().getPageCache().get("basePageJson_" + this.getProcessId());
			}

			if (plugin != null && json != null) {
				@SuppressWarnings("unchecked")
				Map<String, String> pageJson = (Map<String, String>) JSONUtils.parse(json, HashMap.class);
				try {
					// Failures are logged and not rethrown, so the current view stays open.
					AdjustRecordHelper.showAllRecords(plugin, this, pageJson);
				} catch (Exception e) {
					log.error("error", e);
				}
			}
		}
	}

	/**
	 * 校验维度成员关系，不在有效组合范围内时抛出异常
	 *
	 * @param view
	 * @param modelCache
	 * @param dimMemberMap
	 * @param ebSpreadManager
	 */
	public void checkDimsRelation(IFormView view, IModelCacheHelper modelCache, Map<String, String> dimMemberMap, IEbSpreadManager ebSpreadManager) {
		Long reportProcessId = ebSpreadManager.getReportProcessId();
		// The period comes from the page cache entry "CURRENT_PERIOD".
		Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));
		Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
		List<Long> dimRelationList = ReportHelper.getDimRelation(view, reportProcessId);

		Long bizModelId = ebSpreadManager.getBusModelid();
		boolean isInvalid = !DimensionRelationUtils.isValidRelation(modelCache, bizModelId, periodId, dimMemberMap, dimRelationMap, dimRelationList);
		// Throws a KDBizException, which stops the approval adjustment when the member combination
		// is outside the valid relation range.
		if (isInvalid) {
			throw new KDBizException(ResManager.loadKDString("不允许审批调整。审批调整仅限于维度成员关系定义的有效维度组合范围内。", "Fn_22", "epm-eb-formplugin"));
		}
	}

}
