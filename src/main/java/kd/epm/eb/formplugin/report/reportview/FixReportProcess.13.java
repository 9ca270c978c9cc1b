package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.TotalRowTitleFormtEnum;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport,
        ApproveBillEditSupport {

	protected ITemplateModel templateModel = null;

	private Log logger = LogFactory.getLog(FixReportProcess.class);

	/**
	 * 获取行维和其成员
	 * 
	 * @return
	 */
	public Map<String, String> getRowMemberMapByCell() {
		Map<String, String> dimMap = new LinkedHashMap<>(16);

		int col = this.getSpreadSelector().getStartCol();
		int row = this.getSpreadSelector().getStartRow();
		AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
		// A cell outside every area, or at a negative position relative to its area, gets an empty
		// map rather than null.
		if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
			return dimMap;
		}

		// 行维度
		Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
		Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager()
				.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
		if (rowMems != null) {
			dimMemberMap.putAll(rowMems);
		}
		// Null members map to an empty string, because Collectors.toMap rejects null values. The
		// map type it returns is unspecified, so callers should not rely on the row-dimension
		// order collected above.
		dimMap = dimMemberMap.entrySet().stream().collect(Collectors.toMap(key -> key.getKey(),
				value -> value.getValue() == null ? "" : value.getValue().getDimMemberNumber()));
		return dimMap;
	}

	/**
	 * 根据选中区域获取换行浮动维度
	 * 
	 * @return
	 */
	public List<String> getRowFloatDimByCell() {
		List<String> dimList = new ArrayList<>(16);
		Map<String, ECell> dimCellMap = getRowFloatDimCellByCell();
		if (dimCellMap == null || dimCellMap.size() == 0) {
			return dimList;
		}
		dimList = dimCellMap.keySet().stream().collect(Collectors.toList());
		return dimList;
	}

	/**
	 * 获取换行浮动维度及对应单元格信息
	 * 
	 * @return
	 */
	public Map<String, ECell> getRowFloatDimCellByCell() {
		int col = this.getSpreadSelector().getStartCol();
		int row = this.getSpreadSelector().getStartRow();
		return getRowFloatDimCellByCell(row, col);
	}

	/**
	 * 获取换行浮动维度及对应单元格信息
	 * 
	 * @param row
	 * @param col
	 */
	public Map<String, ECell> getRowFloatDimCellByCell(int row, int col) {
		Map<String, ECell> dimCellMap = new LinkedHashMap<>(16);
		AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
		if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
			return dimCellMap;
		}

		// 确定左侧表头行内成员为非空的列序号，认定该列为表头部分
		List<ECell> rowCells = areaInfo.getMultiAreaManager().getData().getDataSheet().getRow(areaInfo.getRelativerow());
		String dimNum = "";
		for (ECell rowCell : rowCells) {
			if (rowCell != null && rowCell.isFloatCell()) {
				dimNum = this.getDimByAreaInfo(areaInfo, rowCell.getRow(), rowCell.getCol());
				// If two float cells resolve to the same dimension, the later cell replaces the
				// earlier one, but the key keeps its first insertion position.
				dimCellMap.put(dimNum, rowCell);
			}
		}
		return dimCellMap;
	}

	public void resetDimPropertyName() {
		try {
			ITemplateModel templateModel = getTemplateModel();

			// Area ranges and multi-area managers are paired by index, so both lists must have the
			// same order and length.
			for (int i = 0; i < templateModel.getAreaRanges().size(); i++) {
				IMultiAreaSetting multiAreaSetting = (IMultiAreaSetting) templateModel.getAreaRanges().get(i);
				MultiAreaManager areaManager = (MultiAreaManager) this.getSpreadManager().getMultiAreaManager().get(i);
				// 获取新的维度特性
				Map<String, List<PropertyObj>> newPropertyMap = TemplateHelper.reloadHeadDimensionPropertys(
						templateModel.getModelId(), multiAreaSetting.getDimPropertys());

				// 设置多区域的PropertySet
				multiAreaSetting.setDimPropertys(newPropertyMap);

				List<List<ECell>> ecellLists = areaManager.getData().getDataSheet().getTable();
				if (ecellLists == null || ecellLists.size() == 0) {
					continue;
				}
				// 获取需要更新的维度成员  和对应单元格
				List<ECell> updateECells = DimPropertyHelper.getUpdatePropertyCells(ecellLists,
						templateModel.getModelId(), getMemberDisplayType());
				if (!updateECells.isEmpty()) {
					String[] startPointSplit = areaManager.getStartpoint().split(":");
					// The start point is an "r:c" offset added to the area origin. For example,
					// "2:3" with X_start 1 and Y_start 0 gives Point(3, 3). A malformed value
					// throws here, and the outer catch reports it.
					Point startPoint = new Point(areaManager.getAreaRange().getX_start() + Integer.parseInt(startPointSplit[0]),areaManager.getAreaRange().getY_start()+Integer.parseInt(startPointSplit[1]));
					updateECells = FixTemplateProcessHelper.getRealECells(updateECells, startPoint);
					ISpreadContainer spreadContainer = getspreadContainer();
					spreadContainer.updateCellValue2(updateECells);
				}
			}

			// The template model is cached only if every area was processed without an exception.
			cacheTemplateModel();
		} catch (Exception e) {
			getView().showTipNotification(
					ResManager.loadKDString("维度属性值更新失败。", "FixReportProcess_15", "epm-eb-formplugin", new Object[0]));
		}
	}

	public Map<String, String> getMemberMapByCell(int row, int col) {
		return ReportHelper.getMemberMapByCellFix(getSpreadManager(), row, col);
	}

	public void mulCustomF7(IFormView formView, String dimNumber, List<QFilter> qFilters, Set<Long> seletedIds,
			CloseCallBack closeCallBack, Set<String> filters, Long viewId, boolean isOnlyLeaf, boolean isQuickAddNew,
			boolean multiSelect) {
		Long modelId = getTemplateModel().getTemplateBaseInfo().getModelID();
		Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
		Long dataModelId = getTemplateModel().getTemplateBaseInfo().getBizModel();

		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
				ListSelectedRow.class.getName());
		f7Param.setDatasetId(dataSetId);
		// If the template has no business model, the dataset's model is used. This must happen
		// before setBusModelId below.
		if (IDUtils.isNull(dataModelId)) {
			dataModelId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(dataSetId);
		}
		f7Param.setMultiSelect(multiSelect);
		f7Param.setBusModelId(dataModelId);
		f7Param.setSelectIds(seletedIds);
		f7Param.setViewId(viewId);
		f7Param.setOnlySelLeaf(isOnlyLeaf);
		// This reads the view id back from f7Param, so it must come after setViewId.
		Set<Long> selectRangeIds = NewF7Utils.transMemberNumber(dimNumber, f7Param.getViewId(), filters, getModelCacheHelper());

		f7Param.setSelectRangeIds(selectRangeIds);

		if (qFilters != null) {
			f7Param.addCustomFilter(qFilters);
		}

		// backFloatF7Scopes may adjust f7Param, and it decides whether the selector opens at all.
		boolean isOpenF7 = backFloatF7Scopes(dimNumber, f7Param, seletedIds, isQuickAddNew);
		if (isOpenF7) {
			NewF7Utils.openF7(formView, f7Param, closeCallBack);
		}

	}

	@Override
	public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {
		List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(memberDisplayType, getModelCacheHelper());

		FixSpreadManager spreadManager = (FixSpreadManager) this.getSpreadManager();
		List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();

		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		List<ECell> eCells = new LinkedList<>();
		for (MultiAreaManager multiAreaManager : multiAreaManagers) {
			// Only areas whose floatonWhere is 0 get their row headers rewritten here.
			if (multiAreaManager.getFloatonWhere() != 0) {
				continue;
			}
			MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
			int rowStart = valueArea.getRow_start();
			int colStart = valueArea.getCol_start();

			List<String> rowDims = multiAreaManager.getRowpartitionDims();
			List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();
			Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
			String longName = "";

			int index = 0;
			for (int i = 0; i < rowDims.size(); i++) {
				String dimNumber = rowDims.get(i);
				Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(spreadManager.getDimemsionViews(),
						dimNumber, multiAreaManager.getAreaIndex()));

				// 找到当前dim所在的列位置
				int colPos = rowDimIndex.get(dimNumber);
				// The index restarts for each dimension and counts null rows as well, so index N
				// always maps to value-area row rowStart + N.
				index = 0;
				for (List<CellDimMember> oneRowDimMembers : rowDimMems) {

					if (oneRowDimMembers == null) {
						index++;
						continue;
					}

					CellDimMember cellDimMember = oneRowDimMembers.get(colPos);
					if (cellDimMember != null) {
						String memNumber = cellDimMember.getDimMemberNumber();

						String format = cellDimMember.getFormat();

						ECell c = new ECell();
						// For example, rowStart 5, index 2, colStart 1 and colPos 0 put the cell
						// at (7, 1).
						c.setRowAndCol(rowStart + index, colStart + colPos);

						Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
						// The display code falls back from showNumber to number, and to the raw
						// member number when the member is not in the cache.
						String showNumber = member == null ? memNumber
								: (member.getShowNumber() == null ? member.getNumber() : member.getShowNumber());

						// Export templates bypass all display formatting below. By default
						// isExportTemplate returns false.
						if (isExportTemplate()) {// 导出模板特殊处理
							setRowColMemberForExportTemplate(member, c, memNumber);
						} else if (StringUtils.isNotEmpty(format) && !(TotalRowTitleFormtEnum.REPORT.getIndex().equals(format))) {
							// 汇总行标题格式优先级顶级
							if (TotalRowTitleFormtEnum.NONE.getIndex().equals(format)) {
								c.setValue(cellDimMember.getPrefix() + cellDimMember.getSuffix());
							} else if (member != null) {
								String simpleName = StringUtils.isBlank(member.getSimpleName()) ? member.getName() : member.getSimpleName();
								if (TotalRowTitleFormtEnum.NAME.getIndex().equals(format)) {
									c.setValue(getCellValue(cellDimMember, member.getName()));
								} else if (TotalRowTitleFormtEnum.SIMPLE.getIndex().equals(format)) {
									c.setValue(getCellValue(cellDimMember, simpleName));
								} else if (TotalRowTitleFormtEnum.NAMENUMBER.getIndex().equals(format)) {
									c.setValue(getCellValue(cellDimMember, member.getName() + "(" + showNumber + ")"));
								} else if (TotalRowTitleFormtEnum.SIMPLENUMBER.getIndex().equals(format)) {
									c.setValue(getCellValue(cellDimMember, simpleName + "(" + showNumber + ")"));
								}
							}
						} else if (MemberDisplayTypeEnum.NUMBER.getIndex() == memberDisplayType) {
							// 维度成员编码取showNumber
							memNumber = TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)
									? this.getCellValue(cellDimMember, showNumber) : showNumber;
							c.setValue(memNumber);
						} else if (member != null) {
							String simpleName = StringUtils.isBlank(member.getSimpleName()) ? member.getName()
									: member.getSimpleName();
							if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == memberDisplayType
									|| MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == memberDisplayType) {
								String value = TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)
										? this.getCellValue(cellDimMember, member.getName() + ":" + showNumber)
										: member.getName() + ":" + showNumber;
								c.setValue(value);
								// 新增成员简写
							} else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == memberDisplayType) {
								String value = TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)
										? this.getCellValue(cellDimMember, simpleName + ":" + showNumber)
										: simpleName + ":" + showNumber;
								c.setValue(value);
							} else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == memberDisplayType) {
								String value = TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)
										? cellDimMember.getPrefix() + simpleName + cellDimMember.getSuffix()
										: simpleName;
								c.setValue(value);
							} else if (MemberDisplayTypeEnum.NAME.getIndex() == memberDisplayType
									|| MemberDisplayTypeEnum.LONGNAME.getIndex() == memberDisplayType) {
								String value = TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)
										? this.getCellValue(cellDimMember, member.getName()) : member.getName();
								c.setValue(value);
							} else if (MemberDisplayTypeEnum.LONGNUMBER.getIndex() == memberDisplayType) {
								// 维度成员编码取showNumber
								memNumber = TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)
										? this.getCellValue(cellDimMember, showNumber) : showNumber;
								c.setValue(memNumber);

							}
							// The dimnumber user object is set only for cells whose member is
							// found in the cache.
							c.setUserObject("dimnumber", dimNumber);

							String longNumber = member.getLongNumber();
							if (modelCacheHelper != null) {
								if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(longNumber)) {
									longName = member.getLongName(modelCacheHelper.getParentsByOrder(viewId, member, false));
								}
							}

							// Long display types may replace the value set above with the long
							// name or long number.
							setCellValueByLongDisplayType(memberDisplayType, c, longDisplayDimNums, longName, longNumber);
							// Long name types are wrapped in prefix and suffix again, after
							// setCellValueByLongDisplayType has set the value.
							if (MemberDisplayTypeEnum.LONGNAME.getIndex() == memberDisplayType
									|| MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == memberDisplayType) {
								c.setValue(getCellValue(cellDimMember, (String) c.getValue()));
							}
						}
						eCells.add(c);
					}
					index++;
				}
			}
		}

		if (eCells.size() > 0) {
			getspreadContainer().updateCellValue2(eCells);
			AreasStyle areasStyle = new AreasStyle();
			CellStyleInfo styleInfo = new CellStyleInfo();
			// "@" is the text format, so member codes such as "001" are not reinterpreted as
			// numbers by the spreadsheet.
			styleInfo.setFm("@");
			areasStyle.setStyle(styleInfo);
			List<CellArea> cellAreas = new LinkedList<>();
			// 将eCell的行和列传入CellArea
			eCells.forEach(e -> cellAreas.add(new CellArea(e.getRow(),e.getCol(),1,1)));
			areasStyle.setRange(cellAreas);
			getSpreadContainer().setCellStyle(Collections.singletonList(areasStyle));
		}
	}

	/**
	 * A null prefix or suffix is skipped. For example, prefix "[", value "A" and a null suffix
	 * give "[A".
	 */
	private String getCellValue(CellDimMember cellDimMember, String value) {
		String s = "";
		if (cellDimMember.getPrefix() != null) {
			s += cellDimMember.getPrefix();
		}
		s += value;

		if (cellDimMember.getSuffix() != null) {
			s += cellDimMember.getSuffix();
		}
		return s;
	}

	/**
	 * Subclasses that export templates override this together with
	 * setRowColMemberForExportTemplate.
	 */
	public boolean isExportTemplate() {
		return false;
	}

	//这里要根据导出不同的导出类型来单独设置
	public void setRowColMemberForExportTemplate(Member member, ECell c, String memNumber) {

	}

	/**
	 * 期间分解命令 平均分解
	 * 
	 * @param args
	 */
	@Override
	public void periodDistributionAverage(Object args) {
		// The superclass handler runs before the distribution checks and command.
		super.periodDistributionAverage(args);
		periodDistribution(PeriodDistributionCommand.TypeEnum.average);

	}

	/**
	 * 期间分解命令 比例分解
	 * 
	 * @param args
	 */
	@Override
	public void periodDistributionRate(Object args) {
		super.periodDistributionRate(args);
		periodDistribution(PeriodDistributionCommand.TypeEnum.rate);

	}

	/**
	 * 期间分解
	 * 
	 * @param average
	 */
	private void periodDistribution(PeriodDistributionCommand.TypeEnum average) {
		// A disabled task is rejected before the unsaved-changes check.
		if (BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(getPageCache().get("current_task")))) {
			this.getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "CommitCommand_3",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		// The command is not run while the report has unsaved edits. The user must save first.
		if (isModified()) {// 点按钮前先保存，改为提示方式
			this.getView().showErrorNotification(ResManager.loadKDString("请先保存，再执行期间分解。",
					"PeriodDistributionCommand_2", "epm-eb-formplugin", new Object[0]));
			return;
		}
		new PeriodDistributionCommand(average).execute(this);
	}

	public void insertFloatRows(Object param) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setShowTitle(true);
		// 先写成自己的弹窗标识
		formShowParameter.setFormId("eb_insertfloatrows");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(parentPlugin, "insertFloatRows"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 新建调整
	 * 
	 * @param param
	 */
	public void openAdjustmementPage(Object param) {
		try {
			showAdjustTrialPage(true, false);
		} catch (Exception exp) {
			// Locks held in dLockList are released before the failure is rethrown as a
			// KDException.
			ReportAdjustUtils.unlock(dLockList);
			logger.error("FixReportProcess.openAdjustmementPage error:", exp);
			throw new KDException(exp, BosErrorCode.systemError, new Object[]{exp.getMessage()});
		}
	}

	public void orderByAsc(Object param) {

		Map<String, Object> sortMap = getSortDimnumber(false);
		String sortInfo = getPageCache().get(getSortInfoKey());
		// Sorting proceeds only when both the "dimList" and "areaIndex" entries are present.
		if (sortMap != null && sortMap.size() == 2) {
			List<String> dimList = (List<String>) sortMap.get("dimList");
			String areaIndex = (String)sortMap.get("areaIndex");

			if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
				List<FixReportSortDiminfoDto> sortDtoList = new ArrayList<>(dimList.size());

				for (int i = 0; i < dimList.size(); i++) {
					// Each dimension keeps its position i, so the sort priority follows the order
					// of dimList.
					FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto("0","0", i, dimList.get(i), false);
					sortDtoList.add(temp);
				}

				if (StringUtils.isNotEmpty(sortInfo)) {
					// Only this area's entry is replaced, and sort info stored for other areas is
					// kept.
					Map<String,List<FixReportSortDiminfoDto>> map = SerializationUtils.fromJsonString(sortInfo, Map.class);
					map.put(areaIndex, sortDtoList);
					getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
				} else {
					Map<String,List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
					map.put(areaIndex, sortDtoList);
					getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
				}
				// The refresh runs only after new sort info has been written to the page cache.
				refreshBySortChange();
			}
		}
	}
}
