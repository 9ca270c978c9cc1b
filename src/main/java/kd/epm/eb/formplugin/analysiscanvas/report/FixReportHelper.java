/*
 * Prepares a fixed-layout report sheet. It rebuilds the spreadsheet from the template's serialized
 * spread, removes the dimension header rows and columns of each multi-area region, and restyles
 * floating regions. After that, the lock controllers and then the style controllers run.
 * initSpreadManager builds the FixSpreadManager whose multi-area managers, formula map and
 * out-of-area hyperlinks the later steps read and shift, and cacheSpreadManager stores it as JSON
 * in the page cache. Template area settings and the manager's multi-area managers are paired by
 * list index, so both lists must be in the same order.
 */
package kd.epm.eb.formplugin.analysiscanvas.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixMetricCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixPageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixEnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixSheetMetricDimStyleController;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Fixed-template report helper; the view, spread container, template model, spread manager and
 * page-cache suffix used here come from the superclass.
 */
public class FixReportHelper extends AbstractReportHelper {

    public FixReportHelper(CustomItem customItem, ReportModel reportModel, ITemplateModel templateModel,
                           IModelCacheHelper modelCache, IFormView formView) {
        super(customItem, reportModel, templateModel, modelCache, formView);
    }

    /**
     * Left empty: fixed reports need no step before styles are resolved.
     */
    @Override
    protected void beforeResolveStyles() {
    }

    @Override
    protected void invokeSpreadJson() {
        // The sheet is rebuilt from the template first, because invokeDeleteRowCol then removes
        // rows and columns from this rebuilt spread by absolute index.
        getSpreadContainer().rebuildSpread(templateModel.getSpreadSerial());
        invokeDeleteRowCol();
    }

    @Override
    protected void afterResolveStyles() {
        // With no multi-area managers there are no regions to lock or style; otherwise locks are
        // resolved before the style controllers run.
        if(CollectionUtils.isEmpty(getSpreadManager().getMultiAreaManager())){
            return;
        }

        resolveSpreadLock();
        setCellStyles();

    }

    @Override
    public void cacheSpreadManager() {
        // The key joins a fixed prefix with this helper's page-cache suffix, so helpers with
        // different suffixes keep separate serialized managers.
        formView.getPageCache().put("spreadManagerCacheKey" + pageCacheKeySuffix, FixSpreadManagerSerializerUtil.toJson(this.spreadManager));
    }

    @Override
    public void initSpreadManager(String itemId, ReportModel reportModel, ITemplateModel templateModel, IModelCacheHelper modelCache, Map<String, String> filterDim) {
        // A new manager is built on each call; setCacheVar runs before buildReportManager fills it
        // from the template, and the later hide, page, formula and hyperlink steps all receive the
        // built manager.
        spreadManager = new FixSpreadManager();
        setCacheVar();
        spreadManager.buildReportManager(templateModel);
        initHideDim(spreadManager, templateModel, modelCache);
        // 过滤页维度值的展现
        initPageDim(reportModel, spreadManager, modelCache, filterDim);
        // 加载公式
        initFormulaMap(templateModel, spreadManager);
        // 加载区域外超链接
        initOutAreaHyperLink(templateModel, spreadManager);
    }

    /**
     * 如果必要，进行动态删除行或列的操作
     */
    protected void invokeDeleteRowCol() {
        // A null or empty area list means there is nothing to trim, so the method returns at once.
        List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
        if (areaSettings == null || areaSettings.size() == 0) {
            return;
        }
        // Walks the settings from last to first and takes the area manager at the same index, so
        // the i-th setting must describe the i-th manager.
        for (int i = areaSettings.size()-1; i>=0; i--) {
            IMultiAreaSetting areaSetting = areaSettings.get(i);
            MultiAreaManager areaManager = (MultiAreaManager) getSpreadManager().getMultiAreaManager().get(i);
            Map<String, List<PropertyObj>> propertyMap = areaManager.getDimPropertys();
            // dataPoint is the absolute top-left of the data cells: x is the column and y the row,
            // since setFloatCellF7Style adds y to row offsets and x to column offsets.
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaManager.getAreaRange().toString(), areaSetting.getStartPosition());
            // Trimming can move the data start left (floatOnWhere 0 with reserved columns), so the
            // returned point replaces the old one before the floating styles are placed.
            dataPoint = this.deleteRowColDimArea(areaManager, areaSetting, dataPoint, propertyMap);
            // Only areas with floating settings get the floating background and F7 cell setup.
            if (areaSetting.getFloatInfos() != null && areaSetting.getFloatInfos().size() > 0) {
                setFloatAreaStyle(areaManager, dataPoint, areaSetting, propertyMap);
                setFloatCellF7Style(areaManager, dataPoint);
            }
        }
    }

    /**
     * 设置浮动单元格为f7样式
     */
    private void setFloatCellF7Style(MultiAreaManager areaManager, Point dataPoint ) {
        // One pass over the area's data sheet sorts the cells. Float cells become F7 list cells,
        // split by the quick-add-new flag, plus unlocked 1x1 text areas and, when they hold a
        // value, value updates. Other non-property cells are reset.
        List<ECell> floatcells = new ArrayList<>(16);
        List<ECell> floatF7cells = new ArrayList<>(16);
        List<ECell> floatF7cells_quickAddNew = new ArrayList<>(16);
        List<CellArea> floatF7Areas = new ArrayList<>(16);
        List<CellArea> fixMemberAreas = new ArrayList<>(16);
        areaManager.getData().getDataSheet().iteratorECells(cell -> {
            if(cell !=null) {
                // Sheet positions are relative to the data start; for example, a cell at row 0,
                // column 2 with dataPoint (x=3, y=5) lands at absolute row 5, column 5.
                int absRow = cell.getRow() + dataPoint.y;
                int absCol = cell.getCol() + dataPoint.x;
                // Property cells are left untouched by this pass.
                if (TemplateHelper.checkPropertyCell(cell)) {

                } else if (cell.isFloatCell()) {
                    ECell absCell = new ECell(absRow, absCol, cell.getValue());
                    if (cell.getValue() != null) {
                        floatcells.add(absCell);
                    }
                    // Only the exact string "true" marks quick-add-new; any other value, including
                    // null, puts the cell in the plain F7 list.
                    if ("true".equals(cell.getUserObject("isQuickAddNew"))) {
                        floatF7cells_quickAddNew.add(absCell);
                    } else {
                        floatF7cells.add(absCell);
                    }
                    // Every float cell gets an area whether or not it has a value, so empty float
                    // cells are still unlocked and styled.
                    floatF7Areas.add(new CellArea(absRow, absCol, 1, 1));
                } else {
                    fixMemberAreas.add(new CellArea(absRow, absCol, 1, 1));
                }
            }
        });
        if(floatF7cells.size()>0){
            getSpreadContainer().setFListCells(floatF7cells,true,false,false);
        }
        if(floatF7cells_quickAddNew.size()>0){
            getSpreadContainer().setFListCells(floatF7cells_quickAddNew,true,false,true);
        }
        if(fixMemberAreas.size()>0){
            getSpreadContainer().resetCell(fixMemberAreas);
        }
        // Called even when the list is empty; only float cells that hold a value are written back.
        getSpreadContainer().updateCellValue2(floatcells);
        getSpreadContainer().unlockCells(floatF7Areas);
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setRange(floatF7Areas);
        CellStyleInfo floatcellstyle = new CellStyleInfo();
        floatcellstyle.setBkc("");
        // The background is cleared and "@", the text number format, makes the cells show entered
        // input as text.
        floatcellstyle.setFm("@");
        areasStyle.setStyle(floatcellstyle);
        getSpreadContainer().setCellStyle(Lists.newArrayList(areasStyle));
    }

    private void setFloatAreaStyle(MultiAreaManager areaManager, Point dataPoint, IMultiAreaSetting areaSetting,
                                   Map<String, List<PropertyObj>> propertyMap) {
        // floatOnWhere 0 leaves deleterowpartition false and 1 leaves deletecolpartition false;
        // any other value makes both true, so floatarea stays null and no style is set.
        boolean deleterowpartition = areaManager.getFloatonWhere() == 0 ? false : true;
        boolean deletecolpartition = areaManager.getFloatonWhere() == 1 ? false : true;
        int coldims = areaManager.getColpartitionDims().size();
        int rowdims = areaManager.getRowpartitionDims().size();
        // The dimension counts include the property rows or columns that propertyMap attaches to
        // the partition dimensions.
        if(propertyMap!=null){
            coldims += FixTemplateProcessHelper.getPropertyCount(propertyMap,areaSetting.getColdims());
            rowdims += FixTemplateProcessHelper.getPropertyCount(propertyMap,areaSetting.getRowdims());
        }
        CellArea floatarea = null;
        if (!deleterowpartition) {
            // For floatOnWhere 0 the area starts at the data point and runs down to the area end,
            // rowdims columns wide; for example, y=5 and Y_end=12 give 8 rows.
            floatarea = new CellArea(dataPoint.y, dataPoint.x, areaManager.getAreaRange().getY_end() - dataPoint.y + 1, rowdims);
        }
        if (!deletecolpartition) {
            floatarea = new CellArea(dataPoint.y, dataPoint.x, areaManager.getAreaRange().getX_end() - dataPoint.x + 1, coldims);
        }
        if(floatarea != null) {
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(Lists.newArrayList(floatarea));
            CellStyleInfo cellStyle = new CellStyleInfo();
            cellStyle.setBkc("");
            areasStyle.setStyle(cellStyle);
            getSpreadContainer().setCellStyle(Lists.newArrayList(areasStyle));
        }
    }

    private Point deleteRowColDimArea(MultiAreaManager areaManager, IMultiAreaSetting areaSetting, Point dataPoint,
                                      Map<String, List<PropertyObj>> propertyMap) {
        // isFloat covers floatOnWhere 0 and 1, but only 0 has its own trimming branch below; 1
        // goes straight to the trailing row and column deletion.
        boolean isFloat = (areaSetting.getFloatOnWhere() == 0 || areaSetting.getFloatOnWhere() == 1);
        // coldims counts the header rows taken by column dimensions and rowdims the header columns
        // taken by row dimensions, each widened by their properties; for example, two row
        // dimensions with one property give rowdims 3.
        int coldims = areaSetting.getColdims().size();
        int rowdims = areaSetting.getRowdims().size();
        int colPropertyCount = 0;
        int rowPropertyCount = 0;
        if(propertyMap!=null){
            coldims += FixTemplateProcessHelper.getPropertyCount(propertyMap,areaSetting.getColdims());
            rowdims += FixTemplateProcessHelper.getPropertyCount(propertyMap,areaSetting.getRowdims());
        }
        CellArea cellArea = new CellArea(areaSetting.getAreaRange());

        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(),getSpreadManager(),getSpreadContainer(),getTemplateModel());
        // An overlap type of "row" blocks deleting whole sheet rows and "col" blocks whole
        // columns, so only the trailing deletes for the other direction run.
        String overlapType = autoFloatHelper.checkRowColOverlap();
        boolean canDeleteRow = !"row".equals(overlapType);
        boolean canDeleteCol = !"col".equals(overlapType);

        Point newDataPoint = dataPoint;
        if (!isFloat) {
            //处理行
            getSpreadContainer().fieldDeleteRowCol(cellArea, dataPoint.x, rowdims,false);
            //处理列
            getSpreadContainer().fieldDeleteRowCol(cellArea, dataPoint.y, coldims,true);
            //更新范围,清除数据值
            areaManager.getAreaRange().setX_end(areaManager.getAreaRange().getX_end()-rowdims);
            // The area range and the working cellArea both shrink by the header counts, so the
            // trailing indexes computed below start just past the trimmed area.
            areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end()-coldims);
            cellArea.setCc(cellArea.getCc()-rowdims);
            cellArea.setRc(cellArea.getRc()-coldims);
            // The leading rowdims columns and coldims rows are removed from the area's data sheet
            // one at a time at index 0; the size check stops deletes on an already empty sheet.
            for (int i =0;i<rowdims;i++){
                if(areaManager.getData().getDataSheet().getMaxColumnCount()>0){
                    areaManager.getData().getDataSheet().delColumn(0);
                }
            }
            for (int i =0;i<coldims;i++){
                if(areaManager.getData().getDataSheet().getMaxRowCount()>0){
                    areaManager.getData().getDataSheet().delRow(0);
                }
            }

        }
        else if(areaSetting.getFloatOnWhere()==0){
            // startpoint is read as "a:b"; its first part must be at least rowdims for enough
            // columns to be reserved before the floating data to drop the row headers.
            String[] startPointSplit = areaManager.getStartpoint().split(":");
            boolean hasReservedFloatCols = Integer.parseInt(startPointSplit[0])>=rowdims?true:false;
            //有预留的浮动列区间
            if(hasReservedFloatCols){
                //处理列
                getSpreadContainer().fieldDeleteRowCol(cellArea, dataPoint.y, coldims,true);
                //更新范围,清除数据值
                CellArea cellArea_header = new CellArea(cellArea.getR(),cellArea.getC()+rowdims,dataPoint.y - cellArea.getR(),cellArea.getCc()-rowdims);
                // The area is split into a header block (the top rows, right of the row-dimension
                // columns) and a data block (from the data row down, full width). In the data
                // block, deletion starts rowdims further left; for example, dataPoint.x 6 with
                // rowdims 2 uses column 4.
                CellArea cellArea_data = new CellArea(dataPoint.y,cellArea.getC(),cellArea.getRc()-cellArea_header.getRc(),cellArea.getCc());
                getSpreadContainer().fieldDeleteRowCol(cellArea_header, dataPoint.x, rowdims,false);
                getSpreadContainer().fieldDeleteRowCol(cellArea_data, dataPoint.x-rowdims, rowdims,false);
                areaManager.getAreaRange().setX_end(areaManager.getAreaRange().getX_end()-rowdims);
                areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end()-coldims);
                for (int i =0;i<coldims;i++){
                    if(areaManager.getData().getDataSheet().getMaxRowCount()>0){
                        areaManager.getData().getDataSheet().delRow(0);
                    }
                }
                cellArea.setRc(cellArea.getRc()-coldims);
                // The start point and the returned data point both move left by rowdims; for
                // example, start point "4:2" with rowdims 2 becomes "2:2".
                areaManager.setStartpoint((Integer.parseInt(startPointSplit[0])-rowdims)+":"+startPointSplit[1]);
                newDataPoint = new Point(dataPoint.x-rowdims,dataPoint.y);
            }
            else {
                //处理列
                getSpreadContainer().fieldDeleteRowCol(cellArea, dataPoint.y, coldims,true);
                //更新范围,清除数据值
                areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end()-coldims);
                for (int i =0;i<coldims;i++){
                    if(areaManager.getData().getDataSheet().getMaxRowCount()>0){
                        areaManager.getData().getDataSheet().delRow(0);
                    }
                }
                cellArea.setRc(cellArea.getRc()-coldims);
            }

        }

        // Row indexes run from Y_end + coldims down to Y_end + 1, using the already shrunk Y_end;
        // for example, Y_end 18 and coldims 2 give rows 20 then 19, highest first.
        List<Integer> rowIndexes = new ArrayList<>(coldims);
        if (canDeleteRow) {
            for (int i = coldims; i > 0; i--) {
                rowIndexes.add(i + areaManager.getAreaRange().getY_end());
            }
            getSpreadContainer().deleteRowCol(rowIndexes, null);
            //更新下方区域的行号
            List<MultiAreaManager> bottomAreas = autoFloatHelper.getListOfBottomAreas(areaManager);
            // Areas below move up by the number of deleted rows so their ranges still match the
            // sheet.
            if (bottomAreas != null) {
                for (MultiAreaManager m : bottomAreas) {
                    m.getAreaRange().setY_start(m.getAreaRange().getY_start() - rowIndexes.size());
                    m.getAreaRange().setY_end(m.getAreaRange().getY_end() - rowIndexes.size());
                }
            }
        }
        //删除多余的列，并更新右侧区域的列号
        List<Integer> colIndexes = new ArrayList<>(16);
        if (canDeleteCol) {
            for (int i = rowdims; i > 0; i--) {
                // Columns follow the same pattern: rowdims indexes right after the shrunk X_end,
                // highest first, after which the areas to the right move left by that count.
                colIndexes.add(i + areaManager.getAreaRange().getX_end());
            }
            getSpreadContainer().deleteRowCol(null, colIndexes);
            List<MultiAreaManager> rightAreas = autoFloatHelper.getListOfRightAreas(areaManager);
            if (rightAreas != null) {
                for (MultiAreaManager m : rightAreas) {
                    m.getAreaRange().setX_start(m.getAreaRange().getX_start() - colIndexes.size());
                    m.getAreaRange().setX_end(m.getAreaRange().getX_end() - colIndexes.size());
                }
            }
        }
        //更新全局公式和超链接的位置信息
        TemplateFormulaUtil.getInstance().updateFormulaMap(getSpreadManager().getFormulaMap(), rowIndexes, colIndexes);
        TemplateFormulaUtil.getInstance().updateFormulaMap(getSpreadManager().getOutAreaHyperLink(), rowIndexes, colIndexes);
        // The result differs from the input only after the floatOnWhere 0 branch with reserved
        // columns.
        return newDataPoint;
    }


    /**
     * 平台右键菜单隐藏
     */
    @Override
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        List<ContextMenuItemsEnum> contextMenuItems = super.getHideContextMenuItems();
        return contextMenuItems;
    }

    @Override
    protected List<ToolBarItemsEnum> getHideToolBarItems() {
        return null;
    }

    /**
     * 定义单元格的锁定
     */
    @Override
    protected void resolveSpreadLock() {
        // Boolean.parseBoolean gives false for a missing cache entry, so only an explicit "true"
        // design mode locks every data cell and skips the controllers.
        boolean designMode = Boolean.parseBoolean(getView().getPageCache().get("designMode"));
        if (designMode) {
            lockAllData();
            return;
        }
        /*设置锁定区域*/
        List<ISpreadLockControl> spreadStyleControls = new ArrayList<>(16);
        resolveSpreadLockController(spreadStyleControls);
        FixSpreadLockContext controlContext = getFixSpreadContext();
        // Without a context or spread manager there is nothing to lock, and no styles are sent.
        if (controlContext == null || controlContext.getEbSpreadManager() == null) {
            return;
        }
        // Controllers run in the order they were added, and the loop ends as soon as one sets the
        // context's stop flag, so the remaining controllers are skipped.
        for (ISpreadLockControl style : spreadStyleControls) {
            style.controlfix(controlContext);
            if (controlContext.isStopcommand()) {
                break;
            }
        }
        if (controlContext.getAreasStyles().size() > 0) {
            getSpreadContainer().setCellStyle(controlContext.getAreasStyles());
        }
    }

    /**
     * Each call builds a new lock context from the current spread manager and template, and styles
     * are collected per context.
     */
    protected FixSpreadLockContext getFixSpreadContext(){
        return new FixSpreadLockContext(this.getSpreadManager(), this.getTemplateModel());
    }

    @Override
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        // Order matters because any controller can stop the ones after it in resolveSpreadLock;
        // the page-view non-leaf controller runs first.
        spreadLockControls.add(new FixPageViewDimNoLeafController(this.getView()));
        spreadLockControls.add(new FixNoLeafCellLockController());
        spreadLockControls.add(new FixRollCellLockController());
        spreadLockControls.add(new FixDataLockCellLockController());
        spreadLockControls.add(new FixMetricCellLockController());
    }

    @Override
    protected void lockAllData() {
        FixSpreadLockContext fixSpreadContext = getFixSpreadContext();
        // A fresh context locks all data with the given colour string, and the area styles it
        // collects are applied straight away.
        fixSpreadContext.lockAllData(null, "#FFF8E1");
        getSpreadContainer().setCellStyle(fixSpreadContext.getAreasStyles());
    }

    @Override
    protected void setCellStyles() {
        // Unlike locking, every style controller runs; their area styles and enum cells collect in
        // one context and are sent to the spread only when non-empty.
        List<ISpreadStyleControl> spreadStyleControls = new ArrayList<>(16);
        resolveSpreadStyleController(spreadStyleControls);
        FixSpreadStyleControlContext spreadStyleControlContext = getFixSpreadStyleControlContext();
        spreadStyleControls.forEach(stylecontrol -> stylecontrol.controlFix(spreadStyleControlContext));
        if (spreadStyleControlContext.getAreasStyles().size() > 0) {
            getSpreadContainer().setCellStyle(spreadStyleControlContext.getAreasStyles());
        }
        if(spreadStyleControlContext.getEnumCells().size() > 0){
            // Enum metric cells collected by the controllers are set up as list cells on the
            // spread.
            getSpreadContainer().setFListCells(spreadStyleControlContext.getEnumCells(), true, true);
        }
    }

    protected FixSpreadStyleControlContext getFixSpreadStyleControlContext() {
        return new FixSpreadStyleControlContext(this.getSpreadManager(), this.getTemplateModel());
    }

    @Override
    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
        // Sheet metric dimension styling is added before the enum metric cell controller, and
        // setCellStyles runs them in this order.
        spreadStyleControls.add(new FixSheetMetricDimStyleController());
        spreadStyleControls.add(new FixEnumMetricCellController());
    }
}
