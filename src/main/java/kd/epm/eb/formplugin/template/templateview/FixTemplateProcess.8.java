package kd.epm.eb.formplugin.template.templateview;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport  {

	private String actionType;
	
	/**
	 * 选中区域右侧 、 下侧插入行列。
	 * @param selectedArea 选中的区域
	 * @param templateModel 模板模型
	 */
	public void appendRowsAndCols4SelectedArea(String selectedArea, ITemplateModel templateModel) {
		if (templateModel == null ||
			templateModel.getAreaRanges() == null) return;
		List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
		if (areaRanges == null) return;
		areaRanges.forEach(area -> {
			if (area.getAreaRange().equals(selectedArea)) {
				String[] areaRange = area.getAreaRange().split(":");
				// The number of rows to insert is the count of column dimensions plus their
				// properties, and the number of columns is the count of row dimensions plus their
				// properties. This matches the header layout.
				int rowCount = area.getColdims().size();// 区域行数 = 行维度个数 + 属性个数
				int colCount = area.getRowdims().size();// 区域列数 = 列维度个数 + 属性个数
				Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
				if (propertyMap != null) {
					rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
					colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
				}
				Point startPoint = ExcelUtils.pos2Point(areaRange[0]);
				Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
				Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
				
				// 检查选中区域与其他分区的行列重叠情况
				List<IMultiAreaSetting> otherRanges = new ArrayList<>(areaRanges);
				otherRanges.removeIf(e -> e.getAreaRange().equals(selectedArea));
				String overlapType = FixTemplateProcessHelper.checkRowColOverlap(selectedArea, otherRanges);
				
				List<Integer> rowindexs = new ArrayList<>(16);
				List<Integer> colindexs = new ArrayList<>(16);
				// New rows go below the area only when it does not share rows with another area,
				// and new columns go to the right only when it does not share columns. This keeps
				// an insert from cutting through a neighbouring area. The overlap type can be
				// "row", "col" or "rowcol".
				if(!"row".equals(overlapType) && !"rowcol".equals(overlapType)) {
					for (int i = 0; i < rowCount; i++) {
						rowindexs.add(endPoint.y + i + 1);
					}
				}
				if(!"col".equals(overlapType) && !"rowcol".equals(overlapType)) {
					for (int i = 0; i < colCount; i++) {
						colindexs.add(endPoint.x + i + 1);
					}
				}
				
				// Insert row/column under area
				if (rowindexs.size() > 0 || colindexs.size() > 0) {
					getspreadContainer().insertRowCol(rowindexs, colindexs, false);
				}
				
				// Revise formulas under area
				CellArea cellArea = new CellArea(startPoint.y, dataPoint.x, endPoint.y - startPoint.y + 1, endPoint.x - dataPoint.x + 1);
				// Formulas are revised after the physical insert: first the columns from the data
				// column onward, then the rows over an area widened by colCount. The rows must
				// come second so the widening already accounts for the new columns.
				getspreadContainer().fieldInsertRowCol(cellArea, dataPoint.x, colCount, dataPoint.x, false);
				
				cellArea = new CellArea(dataPoint.y, startPoint.x, endPoint.y - dataPoint.y + 1, endPoint.x - startPoint.x + 1 + colCount);
				getspreadContainer().fieldInsertRowCol(cellArea, dataPoint.y, rowCount, dataPoint.y, true);
				
				// Extend the current area
				String oldAreaRange = area.getAreaRange();
				// The area range is extended by rowCount and colCount even when no rows or columns
				// were inserted because of overlap.
				String expendedArea = FixTemplateProcessHelper.getExpendedAreaRange(area.getAreaRange(), rowCount, colCount);
				area.setAreaRange(expendedArea);
				// The property cache is re-keyed only when the range text actually changed. The
				// comparison ignores case, since cell references may differ only in letter case.
				if(!oldAreaRange.equalsIgnoreCase(expendedArea)){
					// 浮动设置时不重置属性缓存
					if(!"eb_floatsetting".equals(actionType)){
						resetAreaPropertyCache(oldAreaRange, expendedArea);
					}
				}
				
				// 参考原行列号对其它分区进行位置变动的重定位
				if(rowindexs.size() > 0 || colindexs.size() > 0){
					// The other areas are shifted using the row and column numbers from before the
					// insert. The current area is excluded by its new range, because its range
					// string was already replaced.
					otherRanges = new ArrayList<>(areaRanges);
					otherRanges.removeIf(e -> e.getAreaRange().equals(expendedArea));
					FixTemplateProcessHelper.rePositionAreaRanges(rowindexs, colindexs, otherRanges, false);
				}
				
				// highlight current extended area
				String[] expendedAreaRange = expendedArea.split(":");
				Point extendedEndPoint = ExcelUtils.pos2Point(expendedAreaRange[1]);
				// The selection covers the whole extended area, from the original start to the new
				// end cell.
				getspreadContainer().setSelections(new CellArea(startPoint.y, startPoint.x, extendedEndPoint.y - startPoint.y + 1, extendedEndPoint.x - startPoint.x + 1));
				
			}
		});
	}
	

	/**
	 * 单元格的点击F7事件
	 * 
	 * @param row
	 *            行坐标
	 * @param col
	 *            列坐标
	 */
	public void spreadF7Click(int row, int col) {
		
		SpreadSelector spreadSelector = new SpreadSelector(row, col, row, col);
		// The clicked cell is stored in the page cache before any early return, so the close
		// callback can find the target cell even if the dialog never opens.
		getPageCache().put("spreadF7Click", ObjectSerialUtil.toByteSerialized(spreadSelector));

		IDimension dimension = getDimensionOnRowCol(row, col);
		if (dimension == null)
			return;
		// Cells under a float setting never open the member picker.
		if(FixTemplateProcessHelper.hasFloatSettingOnRowCol(row, col, getTemplateModel().getAreaRanges()))
			return;
		
		QFilter qFilter = new QFilter("dimension", "=", dimension.getId());
		// 科目按体系过滤
		if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
			// Account members are limited to the template's dataset. Other dimensions are filtered
			// only by the dimension id.
			qFilter = qFilter.and(new QFilter("dataset", "=", getTemplateModel().getTemplateBaseInfo().getDatasetID()));
		}
		getPageCache().put("cache_spreadf7_dimension", SerializationUtils.toJsonString(dimension));
		
		long modelId = getModelId();
		BasedataEdit eb_singletreef7 = new BasedataEdit();
		eb_singletreef7.addBeforeF7SelectListener(this);// 注册beforeF7Select监听事件
		eb_singletreef7.setEntryKey(dimension.getMemberModel());// 要关联的业务对象标识
		eb_singletreef7.setKey("spreadf7");// 关联的标识
		eb_singletreef7.setView(getView());
		getView().createControlIndex(Lists.newArrayList(new Control[]{eb_singletreef7}));
		eb_singletreef7.getQFilters();
		// The event is built by hand and passed straight to beforeF7Select, rather than raised by
		// a real field, so the member picker can be opened from a spreadsheet cell.
		BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(eb_singletreef7, 0, null);
		ListShowParameter formShowParameter = ShowFormHelper.createShowListForm(dimension.getMemberModel(), true);
		formShowParameter.setShowApproved(true);
		formShowParameter.setShowUsed(true);
		formShowParameter.setCustomParam("dimId", dimension.getId());
		formShowParameter.setCustomParam("isMul", true);
		
		// 设置默认选择项
		IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(row, col, getTemplateModel().getAreaRanges());
		if(area != null){
			formShowParameter.setCustomParam("dimNumber", dimension.getNumber());              // 选中维度编码
			formShowParameter.setCustomParam("partition", area.getAreaRangeStart());           // 所在分区
			formShowParameter.setCustomParam("canSwitchView", "false");                        // 禁用视图切换
		}
		
		ECell ecell = FixTemplateProcessHelper.getECellOnRowCol(row, col, getTemplateModel().getAreaRanges());
		ListSelectedRowCollection listSelectedRowCollection = formShowParameter.getListSelectedRowCollection();
		// The current cell member is preselected only when nothing is already selected. A period
		// variable is looked up by model, number and dimension. A normal member is resolved
		// through the view of the partition the cell is in.
		if(ecell != null && listSelectedRowCollection.size() == 0){
			// 单元格维度成员编码
			String number = (String)ecell.getUserObject("number");
			if(StringUtils.isNotEmpty(number)) {
				// 配置参数值，为变量时
				if(TemplateVarCommonUtil.checkIsVar(number, dimension.getNumber())){
					DynamicObject periodVar =
							QueryServiceHelper.queryOne("eb_periodvariable", "id",
									new QFilter("model","=",modelId)
											.and("number", "=", number)
											.and("dimension.number", "=", dimension.getNumber()).toArray());
					if(periodVar != null)
						listSelectedRowCollection.add(new ListSelectedRow(periodVar.getLong("id")));
				}else if(area != null){
					Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(),getTemplateModel().getTemplateBaseInfo().getDatasetID(),dimension.getNumber(), area.getAreaRangeStart());
					Member member = ModelCacheContext.getOrCreate(modelId).getMember(dimension.getNumber(), viewId, number);
					if(member != null)
						listSelectedRowCollection.add(new ListSelectedRow(member.getId()));					
				}
			}
			
		}
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		List<QFilter> qFilters1 = formShowParameter.getListFilterParameter().getQFilters();
		QFilter qfModel = new QFilter("model", "=", modelId);
		qFilters1.add(qfModel);
		if(qFilter != null) {
			qFilters1.add(qFilter);
		}
		beforeF7SelectEvent.setFormShowParameter(formShowParameter);
		this.beforeF7Select(beforeF7SelectEvent);
		formShowParameter.setCustomParam("isNeedVar", "isNeedVar");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "cellF7"));
		getView().showForm(formShowParameter);
	}

	/**
	 * 单元格弹出值选择框
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		ITemplateModel templateModel = this.getTemplateModel();
		long dataSetId = templateModel.getTemplateBaseInfo().getDatasetID();
		ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		String dimNumber = (String)customParams.get("dimNumber");
		String partition = (String)customParams.get("partition");
		// The cache key joins the dimension number and the partition. When either one is missing,
		// the string "null" becomes part of the key. A cached view id wins over the one from the
		// template model.
		String sign = dimNumber + partition;
		// 视图ID
		Long viewId = 0L;
		if(sign != null && getPageCache().get(sign+ "viewId") != null){
			viewId = Long.parseLong(getPageCache().get(sign+ "viewId"));
		}else{			
			viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(),dataSetId,dimNumber, partition);
		}
		
		Set<Long> selected = Sets.newLinkedHashSet();
		ListSelectedRowCollection selRows = formShowParameter.getListSelectedRowCollection();
		if(selRows != null && !selRows.isEmpty()) {
			for(ListSelectedRow row : selRows) {
				selected.add(IDUtils.toLong(row.getPrimaryKeyValue()));
			}
		}
		
		Long modelId = templateModel.getTemplateBaseInfo().getModelID();
		Long busModelId = templateModel.getTemplateBaseInfo().getBizModel();
		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
		f7Param.setBusModelId(busModelId);
		f7Param.setDatasetId(dataSetId);
		f7Param.setViewId(viewId);
		// Permission checks are turned off here and variables are shown, so variable members can
		// be picked for template cells.
		f7Param.setVerifyPermission(false);
		f7Param.setSelectIds(selected);
		f7Param.setHideDecompose(false);
		f7Param.setHideBudgetOccupation(true);
		f7Param.setShowVariable(true);
		f7Param.setCutTree(false);
		f7Param.setCanSelectBudgetPeriodRoot(false);
		
		NewF7Utils.openF7(e, f7Param);
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		String result = "";
		if ("spreadf7".equalsIgnoreCase(controlKey)) {
			// Only the spreadsheet F7 key maps to a dimension. Any other key, or a missing cache
			// entry, gives an empty string.
			if(StringUtils.isEmpty(getPageCache().get("cache_spreadf7_dimension"))) return "";
			IDimension dimension = (IDimension) SerializationUtils.fromJsonString(getPageCache().get("cache_spreadf7_dimension"), DefaultDimension.class);
			result = dimension.getNumber();
		} 
		return result;
	}
	
	/**
	 * 设置区域的某个行或列为维度成员
	 * @param r 行坐标（0开始）
	 * @param c 列坐标（0开始）
	 * @param members 多选的维度成员
	 */
	private Map<String, List<ECell>> updateTemplateModelDimMembers(int r, int c, List<IDimensionMember> members) {
		Map<String, List<ECell>> result = new HashMap<>(16);
		IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, this.getTemplateModel().getAreaRanges());
		// An empty map means no area contains the cell.
		if(area == null) return result;
		// 单元格收集
		List<ECell> dimCells = new ArrayList<>(16);
		List<ECell> propertyCells = new ArrayList<>(16);
		// 取值工具
		Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
		ISheet eSheet = area.getAreaSheet();
		area.getRowdims();
		area.getColdims();
		String[] areaRange = area.getAreaRange().split(":");
		Point endPoint = ExcelUtils.pos2Point(areaRange[1]);		// 分区范围
		Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());	// 分区起始 	
		int areaRowIndex = r - dataPoint.y;		// 选中行在分区中的下标
		int areaColIndex = c - dataPoint.x;		// 选中列在分区中的下标
		int maxRowIndexInSheet = endPoint.y - dataPoint.y;	// 行维度的行宽
		int maxColIndexInSheet = endPoint.x - dataPoint.x;	// 列维度的列宽
		int rowCount = area.getColdims().size();// 区域行数 = 行维度个数 + 属性个数
		int colCount = area.getRowdims().size();// 区域列数 = 列维度个数 + 属性个数
		if (propertyMap != null) {
			rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
			colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
		}
		// A click counts as a row-header cell when its row offset from the data start is inside
		// the header band. Example: with 2 column dimensions and 1 property, rowCount is 3, so
		// offsets 0 to 2 are header rows. Row headers are checked first, so a cell in both bands
		// is treated as a row header.
		boolean isRowPartition = areaRowIndex < rowCount;
		boolean isColPartition = areaColIndex < colCount;
		String dimNum = "";
		Map<String, Integer> propPosMap = null;
		if(isRowPartition){
			// In the row band, the dimension comes from the column headers at the row offset.
			// Otherwise it comes from the row headers at the column offset.
			dimNum = searchDimNum(area.getColHeaders(), areaRowIndex);
			propPosMap = DimPropertyHelper.getPropPosMap(area.getColHeaders(), dimNum);
		}else{
			dimNum = searchDimNum(area.getRowHeaders(), areaColIndex);
			propPosMap = DimPropertyHelper.getPropPosMap(area.getRowHeaders(), dimNum);
		}
		if(StringUtils.isEmpty(dimNum)){				
			log.info("searchDimNum return null: r=" + r + ", c=" + c + ", areaRowIndex=" + areaRowIndex + ", rowCount=" + rowCount + ", areaColIndex=" + areaColIndex + ", colCount=" + colCount + ", area.getColHeaders()=" + area.getColHeaders() +", area.getRowHeaders()=" + area.getRowHeaders());
			this.getView().showErrorNotification(ResManager.loadKDString("未匹配到维度，请重新选择。", "FixTemplateProcess_58", "epm-eb-formplugin", new Object[0]));
			return result;
		}	
		List<String> memberNums = new ArrayList<>(16);
		if (members != null) {
			memberNums = members.stream().map(member -> {
				return member.getNumber();
			}).collect(Collectors.toList());
		}
		Map<String, List<PropertyObj>> memEntitys = getMembersProperties(memberNums, dimNum);
		if(isRowPartition){
			// 行维度
			if(members != null && !members.isEmpty()){
				// Members are written left to right along the selected row; the loop stops at the
				// area's right edge, so surplus members are dropped. Example: the area ends 3
				// columns after the data start and the click is at column index 2, so only 2
				// members are written.
				for (int i = 0; i < members.size() && areaRowIndex <= maxRowIndexInSheet && areaColIndex + i <= maxColIndexInSheet; i++) {
					ECell cell = eSheet.getECell(areaRowIndex, areaColIndex + i);
					// 对浮动单元格的设置进行过滤
					if(!cell.isFloatCell()){
						cell.setValue(members.get(i).getNumber());
						cell.setUserObject("name", members.get(i).getName());
						cell.setUserObject("number", members.get(i).getNumber());
						cell.setUserObject("dimnumber", dimNum);
						if (members.get(i) instanceof DefaultDimMember) {
							cell.setUserObject("use", ((DefaultDimMember) members.get(i)).getUse());
							cell.setUserObject("simplename", ((DefaultDimMember) members.get(i)).getSimpleName());
							if (StringUtils.isNotEmpty(((DefaultDimMember) members.get(i)).getShowNumber())) {
								cell.setUserObject("shnum", ((DefaultDimMember) members.get(i)).getShowNumber());
							}
						}
						List<ECell> propertyCellList = setCellProperty(areaRowIndex, areaColIndex + i, dimNum, members.get(i), propertyMap, propPosMap, memEntitys.get(members.get(i).getNumber()), isRowPartition, eSheet);
						dimCells.add(cell);
						propertyCells.addAll(propertyCellList);	
					}else{
						// A float cell keeps its content, and the member at that index is replaced
						// with null in the caller's list, so the caller can see which selections
						// were not applied.
						members.set(i, null);
					}
				}			
			}else{
				// 维度成员为null，则为清空单元格
				eSheet.setECellToNULL(areaRowIndex, areaColIndex);
				dimCells.add(eSheet.getECell(areaRowIndex, areaColIndex));
				List<ECell> propertyCellList = setCellProperty(areaRowIndex, areaColIndex, dimNum, null, propertyMap, propPosMap, null, isRowPartition, eSheet);
				propertyCells.addAll(propertyCellList);
			}
		} else if(isColPartition) {
			if(members != null && !members.isEmpty()){
				// In a column header, members are written top to bottom down the selected column
				// and stop at the area's bottom edge, in the same way as the row case.
				for (int i = 0; i < members.size() && areaRowIndex + i <= maxRowIndexInSheet && areaColIndex <= maxColIndexInSheet; i++) {
					ECell cell = eSheet.getECell(areaRowIndex + i, areaColIndex);
					// 对浮动单元格的设置进行过滤
					if(!cell.isFloatCell()){
						cell.setValue(members.get(i).getNumber());
						cell.setUserObject("name", members.get(i).getName());
						cell.setUserObject("number", members.get(i).getNumber());
						cell.setUserObject("dimnumber", dimNum);
						if (members.get(i) instanceof DefaultDimMember) {
							cell.setUserObject("use", ((DefaultDimMember) members.get(i)).getUse());
							cell.setUserObject("simplename", ((DefaultDimMember) members.get(i)).getSimpleName());
							if (StringUtils.isNotEmpty(((DefaultDimMember) members.get(i)).getShowNumber())) {
								cell.setUserObject("shnum", ((DefaultDimMember) members.get(i)).getShowNumber());
							}
						}
						List<ECell> propertyCellList = setCellProperty(areaRowIndex + i, areaColIndex, dimNum, members.get(i), propertyMap, propPosMap, memEntitys.get(members.get(i).getNumber()), isRowPartition, eSheet);
						dimCells.add(cell);
						propertyCells.addAll(propertyCellList);
					}else{
						members.set(i, null);
					}
				}						
			}else{
				// 维度成员为null，则为清空单元格
				eSheet.setECellToNULL(areaRowIndex, areaColIndex);
				dimCells.add(eSheet.getECell(areaRowIndex, areaColIndex));
				List<ECell> propertyCellList = setCellProperty(areaRowIndex, areaColIndex, dimNum, null, propertyMap, propPosMap, null, isRowPartition, eSheet);
				propertyCells.addAll(propertyCellList);
			}
		}
		// The map gets the "dim" and "property" entries only when at least one dim cell was
		// touched. If every target was a float cell, the result is empty.
		if(dimCells.size() > 0){
			result.put("dim", dimCells);
			result.put("property", propertyCells);
		}
		return result;
	}
	
}
