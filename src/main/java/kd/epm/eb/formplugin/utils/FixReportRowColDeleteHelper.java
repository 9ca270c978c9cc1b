/*
 * Strips the dimension header rows and columns out of each area of a multi-area fixed template so
 * that only the data cells remain, then restyles the floating cells. invokeDeleteRowCol is the
 * entry point: it can blank hyperlink cells, works out whether sorted areas that share rows or
 * columns may lose them together, and then walks the areas from last to first through
 * deleteRowColDimArea. That method trims the spread control when resolveSpread is set, shrinks the
 * area manager's range and data sheet, shifts neighbouring areas, and rewrites the stored formula
 * indexes. Float styling then uses the data point it returns.
 */
package kd.epm.eb.formplugin.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AutoFloatHelper;

public class FixReportRowColDeleteHelper {

	private static Log log = LogFactory.getLog(FixReportRowColDeleteHelper.class);
	
	
	/**
	 * Logs and returns if any of the four collaborators is null, and does nothing when the
	 * template has no area settings. resolveSpread decides whether the visible spread is changed,
	 * while the managers' ranges and sheets are trimmed in either case.
	 */
	public static void invokeDeleteRowCol(ITemplateModel templateModel,IEbSpreadManager spreadManager,ISpreadContainer spreadContainer,IFormView formView,boolean resolveSpread) {
		if(templateModel == null || spreadManager == null || spreadContainer == null || formView == null){
			log.info("template is null {} or spreadManager is null:{},spreadContainer is null:{},formView is null:{}",templateModel==null,spreadManager==null, spreadContainer==null,formView==null);
			return;
		}
		
		List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
		if(areaSettings == null || areaSettings.size()==0){
			return;
		}

		if(resolveSpread) {
			//隐藏多区域（领域）模板下的链接字段
			hiddenTemplateHyperLink(areaSettings,spreadContainer);
		}

		//检查多模版的行列重合
		boolean deleteRow = false,deleteCol =false;
		// With one area no shared check runs, so both flags stay false and each deletion depends
		// only on deleteRowColDimArea's own overlap check.
		if(areaSettings.size()>1) {
			//通过领域表的定位进行领域的排列,判断各模板是否在同一行或同一列
			FixTemplateProcessHelper.sortAreas(areaSettings);
			// Only "col" or "row" switches a flag on, so at most one of the two flags is true.
			String overlapType = FixTemplateProcessHelper.checkRowColOverlapOnAreas(templateModel.getAreaRanges());
			if("col".equals(overlapType)) {
				deleteCol = true;
			}else if("row".equals(overlapType)){
				deleteRow = true;
			}
			
			if(deleteCol || deleteRow) {
				// The flag survives only if every adjacent pair in sorted order matches by
				// isOnSameLine. One mismatch clears it and ends the scan. For example, with B2:D6,
				// F2:H6 and J3:L7 the row flag is lost at the second pair.
				for(int i=0;i < areaSettings.size()-1;i++) {
					if(deleteRow) {
						deleteRow = isOnSameLine(areaSettings.get(i),areaSettings.get(i+1),true);
						if(!deleteRow) {
							break;
						}
					}
					
					if(deleteCol) {
						deleteCol = isOnSameLine(areaSettings.get(i),areaSettings.get(i+1),false);
						if(!deleteCol) {
							break;
						}
					}
				}
			}
		}
		
		//从后往前删
		for(int i = areaSettings.size() - 1;i >= 0;i--) {
			IMultiAreaSetting areaSetting = areaSettings.get(i);
			// The area is keyed by the text before the first colon of its range. A setting with no
			// matching manager is skipped entirely, including its float styling.
			String areaIndex = areaSetting.getAreaRange().split(":")[0];
			
			Optional<MultiAreaManager> first = spreadManager.getMultiAreaManager().stream().filter(a -> areaIndex.equals(a.getAreaIndex())).findFirst();
			if(first.isPresent()) {
				MultiAreaManager areaManager = first.get();
				if(areaManager == null) {
					continue;
				}
				Map<String,List<PropertyObj>> propertyMap = areaManager.getDimPropertys();
				Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaManager.getAreaRange().toString(), areaSetting.getStartPosition());
				// Because the loop runs backwards, index 0 is handled last. It is the only area
				// that receives the shared flags, and it does so after every other area has been
				// trimmed.
				if(i == 0) {
					dataPoint = deleteRowColDimArea(templateModel,areaManager,areaSettings,i,dataPoint,propertyMap,deleteRow, deleteCol,formView,spreadManager,spreadContainer,resolveSpread);
				}else {
					dataPoint = deleteRowColDimArea(templateModel,areaManager,areaSettings,i,dataPoint,propertyMap,false,false,formView,spreadManager,spreadContainer,resolveSpread);
				}
				
				// Styling uses the point returned by the deletion, which has moved left by the row
				// dimension count when a float-row area had columns to spare.
				if(areaSetting.getFloatInfos()!=null && areaSetting.getFloatInfos().size()>0) {
					//设置浮动区域的单元格样式
					setFloatAreaStyle(areaManager,dataPoint,areaSetting,propertyMap,spreadContainer,resolveSpread,templateModel.getModelId());
					
					//设置浮动F7的单元格样式
					setFloatCellF7Style(areaManager,dataPoint,spreadContainer,resolveSpread,templateModel.getModelId());
				}
			}
		}
	}

	/**
	 * 设置浮动F7的单元格样式
	 */
	public static void setFloatCellF7Style(MultiAreaManager areaManager, Point dataPoint,ISpreadContainer spreadContainer,boolean resolveSpread,Long modelId) {
		// Nothing runs without resolveSpread. Past this guard the resolveSpread-or-Excel tests
		// below are therefore always true, so each call fires whenever its list is non-empty.
		if(!resolveSpread) {
			return;
		}
		List<ECell> floatcells = new ArrayList<ECell>(16),floatF7cells = new ArrayList<ECell>(16),floatF7cells_quickAddNew = new ArrayList<ECell>(16);

		List<CellArea> floatF7Areas = new ArrayList<CellArea>(16),fixMemberAreas=new ArrayList<CellArea>(16);
		
		// Sheet cells are relative to the area's data sheet, so dataPoint is added to turn them
		// into absolute spread coordinates. Cells that checkPropertyCell accepts are left
		// untouched.
		areaManager.getData().getDataSheet().iteratorECells(cell->{
			if(cell != null) {
				int absRow = cell.getRow()+dataPoint.y;
				int absCol = cell.getCol()+dataPoint.x;
				if(!TemplateHelper.checkPropertyCell(cell)) {
					//浮动F7
					if(cell.isFloatCell()) {
						ECell absCell = new ECell(absRow,absCol,cell.getValue());
						if(cell.getValue()!=null) {
							floatcells.add(absCell);
						}
						
						// A cell whose "isQuickAddNew" user object is the string "true" gets the
						// variant with quick add enabled (the last flag). Every other floating
						// cell gets the plain variant.
						if("true".equals(cell.getUserObject("isQuickAddNew"))) {
							floatF7cells_quickAddNew.add(absCell);
						}else{
							floatF7cells.add(absCell);
						}
						floatF7Areas.add(new CellArea(absRow, absCol, 1, 1));
					}else {
						// Non-floating member cells are collected so resetCell can clear any
						// earlier float list settings.
						fixMemberAreas.add(new CellArea(absRow, absCol, 1, 1));
					}
				}
			}
		});
		
		//表格控件设置单元格是否浮动(添加浮动列)
		boolean isExcelSpread = spreadContainer instanceof ExcelSpreadContainer;
		if((resolveSpread || isExcelSpread)&& floatF7cells.size() > 0){
			spreadContainer.setFListCells(floatF7cells,true,false,false);
		}
		if((resolveSpread || isExcelSpread)&& floatF7cells_quickAddNew.size()>0) {
			spreadContainer.setFListCells(floatF7cells_quickAddNew,true,false,true);
		}
		if((resolveSpread || isExcelSpread)&& fixMemberAreas.size()>0){
			spreadContainer.resetCell(fixMemberAreas);
		}
		
		//设置浮动f7单元格样式
		AreasStyle areasStyle = new AreasStyle();
		areasStyle.setRange(floatF7Areas);
		CellStyleInfo floatcellstyle = new CellStyleInfo();
		// The background is cleared unless the model's report colour type is "1", which keeps the
		// configured colour.
		if (!"1".equals(CommonUtils.getReportColorType(modelId))){
			floatcellstyle.setBkc("");
		}
		// The floating cells are formatted as text and unlocked below, so users can type into
		// them.
		floatcellstyle.setFm("@");	//默认文本
		areasStyle.setStyle(floatcellstyle);

		//绑定浮动列
		if(resolveSpread || isExcelSpread) {
			spreadContainer.updateCellValue2(floatcells);
			spreadContainer.unlockCells(floatF7Areas);
			spreadContainer.setCellStyle(Lists.newArrayList(areasStyle));
		}
	}
	
	/**
	 * 设置浮动区域的单元格样式
	 * */
	private static void setFloatAreaStyle(MultiAreaManager areaManager,Point dataPoint,IMultiAreaSetting areaSetting,Map<String,List<PropertyObj>> propertyMap,ISpreadContainer spreadContainer,boolean resolveSpread,Long modelId) {
		if(!resolveSpread) {
			return;
		}
		// floatonWhere 0 means floating rows and 1 means floating columns. Any other value leaves
		// both flags true, so floatarea stays null and no style is applied.
		boolean deleterowpartition = areaManager.getFloatonWhere() != 0;
		boolean deletecolpartition = areaManager.getFloatonWhere() != 1;
		
		//新增浮动后,模板行列维度数目不一致,所以计算浮动区域行列维度时,应该结合浮动区域来算
		int coldims = areaManager.getColpartitionDims().size();
		int rowdims = areaManager.getRowpartitionDims().size();
		// Property columns and rows added to the dimensions widen the header band, so they are
		// counted on top of the partition dimensions.
		if(propertyMap!=null) {
			//新增列属性会影响有效列维度节点，做加法
			coldims += FixTemplateProcessHelper.getPropertyCount(propertyMap,areaSetting.getColdims());
			
			//新增行属性会影响有效行维度节点，做加法
			rowdims += FixTemplateProcessHelper.getPropertyCount(propertyMap,areaSetting.getRowdims());
		}
		
		CellArea floatarea = null;
		//浮动行
		if(!deleterowpartition) {
			// For floating rows the area starts at the data point and runs down to the range's
			// last row, with rowdims as its column count.
			floatarea = new CellArea(dataPoint.y,dataPoint.x,areaManager.getAreaRange().getY_end()-dataPoint.y+1,rowdims);
		}
		
		//浮动列
		if(!deletecolpartition) {
			// For floating columns the area is built from X_end minus dataPoint.x plus 1 and
			// coldims, in the same constructor positions used for the row case.
			floatarea = new CellArea(dataPoint.y,dataPoint.x,areaManager.getAreaRange().getX_end()-dataPoint.x+1,coldims);
		}
		
		//设置浮动单元格区域的单元格样式
		if(floatarea!=null) {
			AreasStyle areasStyle = new AreasStyle();
			areasStyle.setRange(Lists.newArrayList(floatarea));
			CellStyleInfo cellStyle = new CellStyleInfo();
			if (!"1".equals(CommonUtils.getReportColorType(modelId))){
				cellStyle.setBkc("");
			}
			areasStyle.setStyle(cellStyle);
			if(resolveSpread) {
				spreadContainer.setCellStyle(Lists.newArrayList(areasStyle));
			}
		}
	}



	
	
	/**
	 * 删除某个领域的维度行列
	 * */
	protected static Point deleteRowColDimArea(ITemplateModel templateModel,MultiAreaManager areaManager,List<IMultiAreaSetting> areaSettings,int index,Point dataPoint,Map<String,List<PropertyObj>> propertyMap,boolean deleteRow,boolean deleteCol,IFormView formView,IEbSpreadManager spreadManager,ISpreadContainer spreadContainer,boolean resolveSpread) {

		// Row dimensions occupy columns and column dimensions occupy rows. So rowdims counts the
		// columns to remove and coldims counts the rows. Both include property counts from
		// propertyMap, except that coldims skips them for floating areas.
		IMultiAreaSetting areaSetting = areaSettings.get(index);
		
		boolean isFloat = areaSetting.getFloatOnWhere() == 0 || areaSetting.getFloatOnWhere() == 1;
		int coldims = areaSetting.getColdims().size(),rowdims = areaSetting.getRowdims().size();
		if(propertyMap!=null) {
			if(!isFloat) {
				//新增列属性会影响有效列维度节点，做加法
				coldims += FixTemplateProcessHelper.getPropertyCount(propertyMap,areaSetting.getColdims());
			}			
			//新增行属性会影响有效行维度节点，做加法
			rowdims += FixTemplateProcessHelper.getPropertyCount(propertyMap,areaSetting.getRowdims());
		}
		
		//配置的原始领域
		CellArea cellArea = new CellArea(areaSetting.getAreaRange());
		
		AutoFloatHelper autoFloatHelper = new AutoFloatHelper(formView, spreadManager, spreadContainer, templateModel);
		//领域间有行或列重合时,只有上面判定为同一行或同一列才能删除
		String overlapType = autoFloatHelper.checkRowColOverlap();
		// A caller-forced flag wins. Otherwise rows may be deleted unless the area overlaps
		// another area on rows, and columns unless it overlaps on columns.
		boolean canDeleteRow = deleteRow?deleteRow:!"row".equals(overlapType);
		boolean canDeleteCol = deleteCol?deleteCol:!"col".equals(overlapType);
		
		Point newDataPoint = dataPoint;//下一个领域的起始点
		// Fixed areas lose both header bands. The spread control, the manager's range, the
		// CellArea copy and the data sheet must all shrink by the same counts to stay aligned.
		if(!isFloat) {
			if(resolveSpread){
				//字段删除行列(删除模板的列),删除列
				spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.x, rowdims, false);
				//字段删除行列(删除模板的行),删除行
				spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.y, coldims, true);
			}
			
			//重新计算领域范围
			areaManager.getAreaRange().setX_end(areaManager.getAreaRange().getX_end()-rowdims);
			areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end()-coldims);
			
			cellArea.setCc(cellArea.getCc() - rowdims);
			cellArea.setRc(cellArea.getRc() - coldims);
			
			//从左至右删除无用的列(就是删除无用的列)
			for(int i = 0;i < rowdims;i++){
				// Column 0 is deleted repeatedly because each deletion shifts the next header
				// column to index 0. The count check stops at an empty sheet.
				if(areaManager.getData().getDataSheet().getMaxColumnCount() > 0){
					areaManager.getData().getDataSheet().delColumn(0);
				}
			}
			
			//从上往下删除无用的行(就是删除无用的行)
			for(int i = 0;i < coldims;i++){
				if(areaManager.getData().getDataSheet().getMaxRowCount() > 0){
					areaManager.getData().getDataSheet().delRow(0);
				}
			}
		}else if(areaSetting.getFloatOnWhere() == 0){
			//浮动行,需要定位该浮动区域位于哪一列,判断起始点左侧是否留有行维度所占的列
			String[] startPointSplit = areaManager.getStartpoint().split(":");
			// The first part of the start point is compared with rowdims to see whether the float
			// region has enough columns on its left to hold the row dimension headers.
			boolean isLeal_last = Integer.parseInt(startPointSplit[0]) >= rowdims;
			
			if(isLeal_last){
				//删除列标题
				if(resolveSpread){
					spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.y, coldims,true);
				}
				
				//删除引入行,同时删除模板的列
				CellArea cellArea_header = new CellArea(cellArea.getR(),cellArea.getC()+rowdims,dataPoint.y - cellArea.getR(),cellArea.getCc()-rowdims);
				CellArea cellArea_data = new CellArea(dataPoint.y,cellArea.getC(),cellArea.getRc()-cellArea_header.getRc(),cellArea.getCc());
				if(resolveSpread){
					spreadContainer.fieldDeleteRowCol(cellArea_header, dataPoint.x, rowdims, false);
					spreadContainer.fieldDeleteRowCol(cellArea_data, dataPoint.x-rowdims, rowdims, false);
				}
				
				//重新计算领域范围
				areaManager.getAreaRange().setX_end(areaManager.getAreaRange().getX_end()-rowdims);
				areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end()-coldims);
				
				//从上往下删除无用的行
				for(int i = 0;i < coldims;i++){
					if(areaManager.getData().getDataSheet().getMaxRowCount() > 0){
						areaManager.getData().getDataSheet().delRow(0);
					}
				}
				cellArea.setRc(cellArea.getRc()-coldims);
				// The stored start point moves left by rowdims so that it matches the shifted
				// columns.
				areaManager.setStartpoint(Integer.parseInt(startPointSplit[0])-rowdims+":"+startPointSplit[1]);
				
				//下一个领域的起始点要左移
				newDataPoint = new Point(dataPoint.x-rowdims,dataPoint.y);
				
			}else{
				//不尝试删除列
				canDeleteCol = false;
				
				//只删除模板的行
				if(resolveSpread){
					spreadContainer.fieldDeleteRowCol(cellArea, dataPoint.y, coldims,true);
				}
				
				areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end()-coldims);
				
				for(int i = 0;i < coldims;i++){
					if(areaManager.getData().getDataSheet().getMaxRowCount() > 0){
						areaManager.getData().getDataSheet().delRow(0);
					}
				}
				
				//重新计算领域范围
				cellArea.setRc(cellArea.getRc()-coldims);
			}
		}
		
		//删除行列
		List<Integer> rowIndexes = new ArrayList<Integer>(coldims);
		//删除行列(删除固定模板的行)
		if(canDeleteRow){
			// Indexes are listed in descending order just past the shrunk range end. For example,
			// Y_end 10 trimmed by 2 to 8 gives rows 10 and 9. Floating-column areas keep their
			// Y_end, so their indexes come after it.
			for(int i = coldims;i > 0;i--){
				rowIndexes.add(i+areaManager.getAreaRange().getY_end());
			}
			
			if(resolveSpread){
				spreadContainer.deleteRowCol(rowIndexes, null);
			}
	
			// 修改底部区域的位置:因为改变了行数,需要修改底部区域的位置(向上移动)
			List<MultiAreaManager> bottomAreas = autoFloatHelper.getListOfBottomAreas(areaManager);
			// Areas below move up by the number of deleted rows so that their ranges keep pointing
			// at the same cells.
			if(bottomAreas != null){
				for(MultiAreaManager m : bottomAreas){
					m.getAreaRange().setY_start(m.getAreaRange().getY_start()-rowIndexes.size());
					m.getAreaRange().setY_end(m.getAreaRange().getY_end()-rowIndexes.size());
				}
			}
		}
		
		List<Integer> colIndexes = new ArrayList<Integer>(16);
		//删除行列(能且有必要删除固定模板的列)
		if(canDeleteCol){
			//删除列
			for(int i = rowdims;i > 0;i--){
				// Built the same way as the row list: rowdims indexes counting down to X_end plus
				// 1. Areas to the right then move left by that many columns.
				colIndexes.add(i+areaManager.getAreaRange().getX_end());
			}
			if(resolveSpread){
				//删除行列(删除固定模板的列)
				spreadContainer.deleteRowCol(null, colIndexes);
			}
			
			// 修改右侧区域的位置:因为改变了列数,需要修改右侧区域的位置(向左移动)
			List<MultiAreaManager> rightAreas = autoFloatHelper.getListOfRightAreas(areaManager);
			if(rightAreas != null){
				for(MultiAreaManager m : rightAreas){
					m.getAreaRange().setX_start(m.getAreaRange().getX_start()-colIndexes.size());
					m.getAreaRange().setX_end(m.getAreaRange().getX_end()-colIndexes.size());
				}
			}
		}
		
		areaManager.getData().getDataSheet().iteratorECells(f-> {
		});
		
		//修改公式存储中的位置信息(更新公式存储信息中的行列索引为正确的行列,是模板索引罢了)
		TemplateFormulaUtil.getInstance().updateFormulaMap(spreadManager.getFormulaMap(),rowIndexes,colIndexes);//数据公式

		//清除公式结果(系统计算的)
		String sourceFrom = formView.getPageCache().get("sourceFrom");
		// Calculated formula results are cleared unless the page cache marks the source as
		// "excel".
		if(!"excel".equals(sourceFrom)) {
			TemplateFormulaUtil.getInstance().clearAllFormulas(spreadContainer,spreadManager.getOutAreaHyperLink(),false);
		}
			
		//修改公式存储中的位置信息(更新公式存储信息中的行列索引为正确的行列,是模板索引罢了)
		TemplateFormulaUtil.getInstance().updateFormulaMap(spreadManager.getOutAreaHyperLink(),rowIndexes,colIndexes);//跨表公式

		// Only the float-row branch with spare left columns returns a moved point. Every other
		// path returns the incoming dataPoint.
		return newDataPoint;
	}
	
	/**
	 * 判断两区域是否在同一行或者列，用于删除列时的判定
	 * */
	public static boolean isOnSameLine(IMultiAreaSetting a1,IMultiAreaSetting a2,boolean isRow) {
		// Returns false when either setting is null. Otherwise the two settings must match in
		// dimension count for the checked axis and in float type before their spans are compared.
		if(a1!=null && a2!=null) {
			int rowDims1 = a1.getRowdims().size();
			int colDims1 = a1.getColdims().size();
			int rowDims2 = a2.getRowdims().size();
			int colDims2 = a2.getColdims().size();
			
			//检查行列维度数字是否一致
			if((isRow && rowDims1!=rowDims2) || (!isRow && colDims1!=colDims2)) {
				return false;
			}
			//检查浮动类型是否一致
			if(a1.getFloatOnWhere()!=a2.getFloatOnWhere()) {
				return false;
			}
			
			String[] range1 = a1.getAreaRange().split(":");
			String[] range2 = a2.getAreaRange().split(":");
			
			Point startPoint1 = ExcelUtils.pos2Point(range1[0]);
			Point startPoint2 = ExcelUtils.pos2Point(range2[0]);
			
			Point endPoint1 = ExcelUtils.pos2Point(range1[1]);
			Point endPoint2 = ExcelUtils.pos2Point(range2[1]);
			
			//判断同一列的话,横坐标一致,同一行的话,纵坐标一致，检查首尾坐标
			if(isRow) {
				if(startPoint1.y == startPoint2.y && endPoint1.y == endPoint2.y) {
					return true;
				}
			}else {
				if(startPoint1.x == startPoint2.x && endPoint1.x == endPoint2.x) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	/**
	 * 隐藏服务端单元格hyperlink属性配置
	 */
	public static void hiddenTemplateHyperLink(List<IMultiAreaSetting> areaRanges,ISpreadContainer spreadContainer){
		if(CollectionUtils.isEmpty(areaRanges) || spreadContainer == null) {
			return;
		}
		//隐藏多区域（领域）模板下的链接字段
		List<ECell> eCells = new ArrayList<>(16);
		for(IMultiAreaSetting areaRange:areaRanges){
			// Hyperlink positions are stored relative to the area, so the absolute start point is
			// added to locate each cell in the area sheet.
			Point absolutePosPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange.getAreaRange(), areaRange.getStartPosition());
			Map<String,Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaRange.getCellHyperLinkMap();
			if (cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0) {
				ISheet areaSheet = areaRange.getAreaSheet();
				for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
					Set<CellHyperLinkPOJO> value = entry.getValue();
					if(CollectionUtils.isNotEmpty(value)){
						for (CellHyperLinkPOJO pojo : value) {
							ECell eCell = areaSheet.getECell(pojo.getR()+absolutePosPoint.y, pojo.getC()+absolutePosPoint.x);
							eCell.setValue(null);
							eCells.add(eCell);
						}
					}
				}
			}
		}

		// Cleared cells are collected across all areas and pushed to the control in one update.
		if(CollectionUtils.isNotEmpty(eCells)){
			spreadContainer.updateCellValue2(eCells);
		}
	}
}
