/*
 * Builds and renders a dynamic analysis-canvas report in a spreadsheet control. initSpreadManager
 * creates a one-sheet book, lays out the report from the template model, and records hidden and
 * page dimensions, formula holders and indented cells. beforeResolveStyles locks cells, fills and
 * locks the row and column dimension header area, runs style controllers whose autofit and size
 * results are kept in fields, and writes dimension or property names into the header title cells.
 * invokeSpreadJson then sends the book to the container as compressed JSON and applies outline,
 * freeze, sizing and metric visibility from that saved state. afterResolveStyles adds enum
 * drop-down lists.
 */
package kd.epm.eb.formplugin.analysiscanvas.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.PageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RollCellLockController;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.ColDimCenterController;
import kd.epm.eb.spread.command.stylecontroller.styleset.EnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetRowColWidthController;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections.CollectionUtils;

public class DynamicReportHelper extends AbstractReportHelper {
    
	/**
	 * Row indexes to auto-fit, copied from the style context in setCellStyles; null until that
	 * method runs, so invokeSpreadJson checks for null before using it.
	 */
	private List<Integer> autofitrows;
    
    /**
     * Column indexes to auto-fit, filled by setCellStyles and used by invokeSpreadJson.
     */
    private List<Integer> autofircols;
    
    /**
     * Fixed column widths from the style controllers. handleMetricDimRowVisiable also searches
     * them for a zero-width entry on the metric column.
     */
    private List<SpreadStyleControlContext.RowColsWidth> colswidth;
    
    /**
     * Row height entries. They reuse the RowColsWidth type, so getWidth() holds the height that
     * invokeSpreadJson passes to setRowsHeight.
     */
    private List<SpreadStyleControlContext.RowColsWidth> rowsheigth;
    
    /**
     * The context from the latest setCellStyles run, kept so afterResolveStyles can read the enum
     * cells it collected.
     */
    private SpreadStyleControlContext styleControlContext;
    
    public DynamicReportHelper(CustomItem customItem, ReportModel reportModel, ITemplateModel templateModel, IModelCacheHelper modelCache, IFormView view) {
        super(customItem, reportModel, templateModel, modelCache, view);
    }
   
    @Override
    protected void beforeResolveStyles() {
       
        // Only the first sheet is used; initSpreadManager creates exactly one.
        ISheet sheet = this.getSpreadManager().getEbook().getSheet(0);
        
        // A negative value-area start means there is no data area to lock or style, so every
        // styling step below is skipped.
        if (sheet.getValueAreaRowStart() < 0 || sheet.getValueAreaColStart() < 0) {
            return;
        }
        this.resolveSpreadLock();
        this.rowColDimensionSpecialColor();
        this.setCellStyles();

        // The row and column dimension numbers are used to fetch their properties in one query.
        // setTitleDimName needs them to label header columns that are bound to a property rather
        // than a dimension.
        Map<String, List<String>> rowColDimMemsMap = TemplateHelper.getRowColDimMemsMap(this.templateModel);
        List<String> rowColDims = new ArrayList<>(rowColDimMemsMap.keySet());
        Map<String, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(this.templateModel.getModelId(), rowColDims);
        this.setTitleDimName(propertyMap);

    }
    @Override
    protected void invokeSpreadJson() {

        ISpreadContainer spreadContainer = this.getSpreadContainer();
        //计算后的解析
        IEBook ieBook = this.getSpreadManager().getEbook();
        // The book is resent only when the value area starts below row 0. With a start of 0 or
        // less the container keeps its current content, but the outline, freeze and sizing steps
        // below still run.
        if(ieBook.getSheet(0).getValueAreaRowStart()>0) {
            byte[] gzipBytes;
            try {
                // The JSON is gzip-compressed and Base64-encoded, then sent with a literal
                // "base64" prefix. An IOException from compression is rethrown as a KDBizException
                // carrying the same message.
                String spreadjson =ieBook.toJsonWithRealRowCol();
                gzipBytes = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
                spreadjson = null;
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            spreadContainer.rebuildSpread("base64"+new String(gzipBytes));
            gzipBytes =null;
        }

        // cellIndetCol stays -1 unless dealCellsIndent found indented cells. When it did, that
        // column becomes the outline column, with indent 20 and the manager's map of parent rows.
        if (this.cellIndetCol >= 0) {
            Map<Integer, Boolean> indentParents = this.getSpreadManager().getIndentParents();
            this.getSpreadContainer().setOutlineColumn(this.cellIndetCol, Boolean.FALSE, 20, indentParents);
        }

        int startcol = this.getSpreadManager().getEbook().getSheet(0).getValueAreaColStart();
        int startrow = this.getSpreadManager().getEbook().getSheet(0).getValueAreaRowStart();
        // Freezing at the value-area start pins the row and column header areas while the data
        // scrolls. For example, a start of (3, 2) freezes rows 0–2 and columns 0–1.
        this.getSpreadContainer().frozenSheet(new SheetFrozenInfo(startrow, null, startcol, null));

        if (this.autofircols != null && this.autofircols.size() > 0) {
            this.getSpreadContainer().setColsAutoFit(this.autofircols);
        }
        if (this.autofitrows != null && this.autofitrows.size() > 0) {
            this.getSpreadContainer().setRowsAutoFit(this.autofitrows);
        }
        if (this.colswidth != null && this.colswidth.size() > 0) {
            this.colswidth.forEach(item -> this.getSpreadContainer().setColumnsWidth(item.getRowcols(), item.getWidth()));
        }
        if (this.rowsheigth != null && this.rowsheigth.size() > 0) {
            this.rowsheigth.forEach(item -> this.getSpreadContainer().setRowsHeight(item.getRowcols(), item.getWidth()));
        }

        // Runs last, so metric visibility overrides any auto-fit or size set above for the same
        // column or row.
        this.handleMetricDimRowVisiable();
    }

    /**
     * Shows or hides the metric header. A column is used when metrics sit in rows, a row when they
     * sit in columns. A null metric-in-row flag counts as false. When the metric is shown and its
     * stored size is 0, the column or row is auto-fitted so it does not stay collapsed. The size
     * entry matches only if its index list equals the one-element metric list exactly.
     */
    private void handleMetricDimRowVisiable() {
        List<Integer> metricColIndex = this.getHideMetricColIndex();
        List<Integer> metricRowIndex = this.getHideMetricRowIndex();
        boolean isHideMetric = this.getTemplateModel().getIsHideMetric();
        // 没有按钮，仅通过数据模型控制隐藏状态
        boolean metricInRow = Boolean.TRUE.equals(this.getTemplateModel().getAreaRangeEntry().isMetricInRow());
        if (CollectionUtils.isNotEmpty(metricColIndex) && metricInRow) {
            if (!isHideMetric) {
                Optional<SpreadStyleControlContext.RowColsWidth> first = this.colswidth.stream()
                        .filter(x -> x.getRowcols().equals(metricColIndex)).findFirst();
                SpreadStyleControlContext.RowColsWidth rowColsWidth = first.orElse(null);
                if (rowColsWidth != null && rowColsWidth.getWidth() == 0) {
                    this.getSpreadContainer().setColsAutoFit(metricColIndex);
                }
            }
            this.getSpreadContainer().setColumnsVisible(metricColIndex, !isHideMetric);
        }
        if (CollectionUtils.isNotEmpty(metricRowIndex) && !metricInRow) {
            if (!isHideMetric) {
                Optional<SpreadStyleControlContext.RowColsWidth> first = this.rowsheigth.stream()
                        .filter(x -> x.getRowcols().equals(metricRowIndex)).findFirst();
                SpreadStyleControlContext.RowColsWidth rowColsWidth = first.orElse(null);
                if (rowColsWidth != null && rowColsWidth.getWidth() == 0) {
                    this.getSpreadContainer().setRowsAutoFit(metricRowIndex);
                }
            }
            this.getSpreadContainer().setRowsVisible(metricRowIndex, !isHideMetric);
        }
    }

    //横向平铺指标所在列
    protected List<Integer> getHideMetricColIndex(){
        // Returns a one-element list with the metric column, or null when the manager has no
        // metric column; callers test it with CollectionUtils.isNotEmpty.
        Integer metricColIndex = this.getSpreadManager().getMetricColIndex();
        if (metricColIndex != null) {
            List<Integer> indexList = new ArrayList<>(1);
            indexList.add(metricColIndex);
            return indexList;
        }
        return null;
    }
    //纵向平铺指标所在行
    protected List<Integer> getHideMetricRowIndex(){
        // Same contract as getHideMetricColIndex, for the metric row.
        Integer metricRowIndex = this.getSpreadManager().getMetricRowIndex();
        if (metricRowIndex != null) {
            List<Integer> indexList = new ArrayList<>(1);
            indexList.add(metricRowIndex);
            return indexList;
        }
        return null;
    }
    @Override
    protected void afterResolveStyles() {

        //枚举平铺模型时，设置枚举值下拉
        if(this.styleControlContext!=null && this.styleControlContext.getEnumCells().size()>0) {
            //平铺情况下，直接限制可见选项
            this.getSpreadContainer().setFListCells(this.styleControlContext.getEnumCells(), true, true);
        }
    }

    @Override
    protected void resolveSpreadLock(){
        // The page-cache value is parsed as a boolean, so an absent or non-"true" value means
        // normal mode.
        boolean designMode =Boolean.parseBoolean(this.getView().getPageCache().get("designMode"));
        if(designMode) {
            //设计状态锁定所有数据区
            this.lockAllData();
            return;
        }
        //定义锁定区域样式处理
        List<ISpreadLockControl> spreadStyleControls = new ArrayList<>(16);
        // Controllers run in the order added by resolveSpreadLockController. Any of them can set
        // the stop flag on the shared context, and then the rest are skipped.
        this.resolveSpreadLockController(spreadStyleControls);
        SpreadLockContext controlContext = this.getSpreadContext();
        if (controlContext != null && controlContext.getEbSpreadManager() != null) {
            for (ISpreadLockControl style : spreadStyleControls) {
                style.control(controlContext);
                if (controlContext.isStopcommand()) {
                    break;
                }
            }
        }
    }
    /**
     * Returns a new context on each call, so lockAllData and resolveSpreadLock do not share state.
     */
    protected SpreadLockContext getSpreadContext() {
        return new SpreadLockContext(this.getSpreadManager(), this.getTemplateModel());
    }
    @Override
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls){
        // Order matters because a controller can stop the chain: page-view non-leaf checks run
        // first, then non-leaf, roll and data-lock cells.
        spreadLockControls.add(new PageViewDimNoLeafController(this.getView()));
        spreadLockControls.add(new NoLeafCellLockController());
        spreadLockControls.add(new RollCellLockController());
        spreadLockControls.add(new DataLockCellLockController());
    }

    @Override
    protected void lockAllData(){
        // Locks the whole data area, passing null as the first argument and a light fill color,
        // for design mode.
        this.getSpreadContext().lockAllData(null, "#FFF8E1");
    }

    //填充维度区域颜色
    protected void rowColDimensionSpecialColor(){
        // Paints two overlapping blocks and locks every cell in them: the column header band (from
        // the dimension start row up to the value start row, across all columns) and the row
        // header band (from the dimension start row to the last row, left of the value start
        // column). For example, dimension start (0,0), value start (2,1) and size 5×4 give rows
        // 0–1 × cols 0–3, then rows 0–4 × col 0. The corner cells are set twice with the same
        // values.
        ISheet sheet = this.getSpreadManager().getEbook().getSheet(0);
        CellStyleInfo cellStyleInfo = this.getRowColDimensionAreaColor();
        int maxcol = this.getSpreadManager().getEbook().getSheet(0).getRealMaxCols();
        int maxrow = this.getSpreadManager().getEbook().getSheet(0).getRealMaxRows();
        int startcol = this.getSpreadManager().getEbook().getSheet(0).getValueAreaColStart();
        int startrow = this.getSpreadManager().getEbook().getSheet(0).getValueAreaRowStart();

        int dimStartcol  = this.getSpreadManager().getEbook().getSheet(0).getDimColStart();
        int dimStartrow  = this.getSpreadManager().getEbook().getSheet(0).getDimRowStart();


        //列维度区域
        for (int row = dimStartrow; row < startrow; row++) {
            for (int col = dimStartcol; col < maxcol; col++) {
                // The cast assumes the sheet holds StyleCell instances. initSpreadManager turns
                // style-cell mode on before building.
                StyleCell styleCell = (StyleCell) sheet.getECell(row, col);
                styleCell.setLocked(true);
                styleCell.setBackColor(cellStyleInfo.getBkc());
            }
        }

        //从行维度，设置背景
        for (int row = dimStartrow; row < maxrow; row++) {
            for (int col = dimStartcol; col < startcol; col++) {
                StyleCell styleCell = (StyleCell) sheet.getECell(row, col);
                styleCell.setLocked(true);
                styleCell.setBackColor(cellStyleInfo.getBkc());
            }
        }
    }

    //行列维度背景色
    protected CellStyleInfo getRowColDimensionAreaColor(){
        // Only the background color is read by rowColDimensionSpecialColor; the font set here is
        // not applied there.
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setBkc("#F3F3F5");
        cellStyleInfo.setF("10pt Microsoft YaHei");
        return cellStyleInfo;
    }

    @Override
    protected void setCellStyles() {
        // Each controller writes into the same context. Afterwards the auto-fit and size lists are
        // copied into fields, because invokeSpreadJson runs later and reads them there.
        List<ISpreadStyleControl> spreadStyleControls = new ArrayList<>();
        this.resolveSpreadStyleController(spreadStyleControls);
        SpreadStyleControlContext spreadStyleControlContext = this.getSpreadStyleControlContext();
        this.styleControlContext = spreadStyleControlContext;
        spreadStyleControls.forEach(stylecontrol -> {
            stylecontrol.control(spreadStyleControlContext);
        });

        this.autofitrows = spreadStyleControlContext.getAutofitrows();
        this.autofircols = spreadStyleControlContext.getAutofitcols();
        this.colswidth = spreadStyleControlContext.getColsWidths();
        this.rowsheigth = spreadStyleControlContext.getRowsheigths();
    }

    protected SpreadStyleControlContext getSpreadStyleControlContext(){
        SpreadStyleControlContext spreadStyleControlContext = new SpreadStyleControlContext(this.getSpreadManager());
        // A new context is created on every call. afterResolveStyles reads the context that
        // setCellStyles kept, so it sees what setCellStyles produced.
        spreadStyleControlContext.setTemplateModel(this.getTemplateModel());
        return spreadStyleControlContext;
    }
    @Override
    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls){
        // Clears the list first, so a pre-filled list ends up holding exactly these four
        // controllers, in this order.
        spreadStyleControls.clear();
        spreadStyleControls.add(new SheetMetricDimStyleController());
        spreadStyleControls.add(new SheetRowColWidthController());
        //居中
        spreadStyleControls.add(new ColDimCenterController());
        spreadStyleControls.add(new EnumMetricCellController());
    }

	/**
	 * Fills the title row of each row-header column. The dimension number is read from the cell
	 * just below the column header rows (dimStartrow + rows). With two column partition dimensions
	 * and dimStartrow 0, row 2 is read and the title at row 0 spans two rows.
	 */
	protected void setTitleDimName(Map<String, List<PropertyObj>> propertyMap) {

        ISheet sheet = this.getSpreadManager().getEbook().getSheet(0);

        int startcol = this.getSpreadManager().getEbook().getSheet(0).getValueAreaColStart();
        int rows = this.getSpreadManager().getColpartitionDims().size();
        int dimStartcol = this.getSpreadManager().getEbook().getSheet(0).getDimColStart();
        int dimStartrow = this.getSpreadManager().getEbook().getSheet(0).getDimRowStart();

        IModelCacheHelper helper = ModelCacheContext.getOrCreate(this.getTemplateModel().getModelId());

        // Declared outside the loop, so a property column with no dimension number of its own uses
        // the dimension of the nearest dimension column to its left. Before any is found it is
        // empty, and the property lookup finds nothing.
        String dimNum = "";
        for (int col = dimStartcol; col < startcol; col++) {
            StyleCell styleCell = (StyleCell) sheet.getECell(dimStartrow, col);

            Object dimNumber = sheet.getECell(rows + dimStartrow, col).getUserObject("dimnumber");
            if (dimNumber != null) {
                dimNum = dimNumber.toString();
                // The dimension name comes from the model cache for the template's model, and the
                // number is stored under both "dimnumber" and "number".
                styleCell.setValue(helper.getDimension(dimNum).getName());
                styleCell.setChangeVal(true);
                styleCell.setUserObject("dimnumber", dimNumber);
                styleCell.setUserObject("number", dimNumber);
                styleCell.setSpanInfo(new ESpanInfo(rows, 1));
            } else {
                // 绑定了属性
                String typename = "";
                if (propertyMap != null && propertyMap.containsKey(dimNum)) {
                    Object typeNumObj = sheet.getECell(rows + dimStartrow, col).getUserObject("typenum");
                    if (typeNumObj != null) {
                        String typenum = typeNumObj.toString();
                        PropertyObj propertyObj = propertyMap.get(dimNum).stream().filter(temProperty -> temProperty.getNumber().equals(typenum)).findFirst().orElse(null);
                        if (propertyObj != null) {
                            typename = propertyObj.getName();
                            DimPropertyHelper.setPropertyCellUserObject(styleCell,dimNum,"",typenum,typename,"");
                        }
                    }
                }
                // If no matching property was found, the title is set to an empty string but still
                // spans the header rows.
                styleCell.setValue(typename);
                styleCell.setChangeVal(true);
                styleCell.setSpanInfo(new ESpanInfo(rows, 1));
            }
        }
    }

    @Override
    public void cacheSpreadManager() {
        // Stores the serialized manager in the page cache under a key built from the suffix, so
        // one page can hold several reports apart.
        this.formView.getPageCache().put("spreadManagerCacheKey" + this.pageCacheKeySuffix,
                EbSpreadManagerSerializerUtil.toJson(this.spreadManager));
    }

    @Override
    protected List<ToolBarItemsEnum> getHideToolBarItems() {
        return null;
    }
    @Override
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return super.getHideContextMenuItems();
    }
    @Override
    public void initSpreadManager(String itemId, ReportModel reportModel, ITemplateModel templateModel, IModelCacheHelper modelCache, Map<String, String> filterDim) {
        // setCacheVar runs before the book is built; the style-cell flag is set before
        // buildReportManager so cells are created as StyleCell.
        this.spreadManager = new EbSpreadManager();
        this.setCacheVar();
        IEBook ieBook = new EBook(new String[]{"Sheet1"});
        this.spreadManager.setEbook(ieBook);
        ieBook.getSheet(0).setStyleCell(true);

        spreadManager.buildReportManager(templateModel);

        //添加隐藏指标、维度
        initHideDim(spreadManager, templateModel, modelCache);

        //添加页面维度
        initPageDim(reportModel, spreadManager, modelCache, filterDim);

        //添加横列平铺前的数据格的公式容器
        initFormulaMap(templateModel, spreadManager);
        //设置前导格区域的缩进
        dealCellsIndent(spreadManager);
    }

    /**
     * -1 means no indented column. Otherwise it holds the column that invokeSpreadJson turns into
     * the outline column.
     */
    private int cellIndetCol = -1;
    /**
     * Applies each indent level (the map key) as the text indent of its cells. The column is taken
     * from the first cell of the first non-empty level in map order. For example, level 2 with
     * cells in column 1 indents those cells by 2 and sets cellIndetCol to 1.
     */
    private void dealCellsIndent(IEbSpreadManager ebSpreadManager) {
        Map<Integer, List<ECell>> indentcells = ebSpreadManager.getIndentcells();
        if (indentcells == null || indentcells.size() <= 0) {
            return;
        } else {
            // A one-slot array, because the lambda below cannot assign to a local variable.
            final Integer[] indentCols = new Integer[1];
            indentcells.forEach((key, cells) -> {
                int indent = key.intValue();
                if (cells != null && cells.size() > 0) {
                    if (indentCols[0] == null) {
                        indentCols[0] = cells.get(0).getCol();
                    }
                    cells.forEach(cell -> {
                        if (cell != null) {
                            ((StyleCell) cell).setTextIndent(indent);
                        }
                    });
                }
            });
            this.cellIndetCol = indentCols[0].intValue();
        }
    }
}
