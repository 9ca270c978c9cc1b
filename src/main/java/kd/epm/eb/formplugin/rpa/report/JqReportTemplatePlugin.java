/*
 * Renders one sheet of an Excel workbook in a read-only spread and highlights cells for a linked
 * page. When new data is created, the form reads the sheet mapping named by the show parameter and
 * loads the workbook attached to its integration record. It copies the sheet whose name matches
 * the mapping into the spread: values, merged regions, row heights, column widths and simplified
 * styles, and then locks the sheet. Cell clicks and incoming commands exchange row and column
 * lists through page caches and `CommandParam` messages. Cells that were highlighted are recorded
 * in the page cache so the next highlight or a "clearStyle" command can reset them to white.
 */
package kd.epm.eb.formplugin.rpa.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.business.rpa.CellMappingService;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaIntegrationAttachmentDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.model.CellMapping;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellBase;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Spread plugin that also receives page commands through `SubPage.dealMsg`; every piece of state
 * it keeps between requests lives in the page cache.
 */
public class JqReportTemplatePlugin extends AbstractSpreadPlugin implements SubPage {

    /**
     * Key for the row count in the JSON returned by getRowColSpan; COLSPAN is its column
     * counterpart.
     */
    private static final String ROWSPAN = "rowSpan";
    private static final String COLSPAN = "colSpan";
    /**
     * Spread key returned by getSpreadKey.
     */
    private static final String JQREPORT = "jqreport";
    /**
     * Page cache key holding the workbook sheet name that matched the mapping.
     */
    private static final String JQSHEETNAME = "jqsheetname";
    /**
     * Page cache flag that is set on the first click; until it exists, lightCell sends nothing.
     */
    private static final String JQREPORT_CELLLIGHT_1 = "jqreport_light_1";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The blank spread is rebuilt, its toolbar closed and the menu trimmed before
        // buildSpreadJson, because that method writes spans, values and styles into this
        // container.
        super.afterCreateNewData(e);
        getspreadContainer().rebuildSpread(getInitSpreadJson());
        getspreadContainer().closeToolbar();
        setItemHide();
        buildSpreadJson();
    }

    /**
     * 右键 菜单
     */
    private void setItemHide() {
        // Only the clear-contents entry is hidden; null is passed as the second argument.
        ArrayList<ContextMenuItemsEnum> hideItems = Lists.newArrayList(ContextMenuItemsEnum.CLEARCONTENTS);
        getspreadContainer().hideContextMenuItems(hideItems, null);
    }

    /**
     * cell 单击
     *
     * @param selector
     */
    @Override
    public void cellClick(SpreadSelector selector) {
        super.cellClick(selector);
        // Expands the inclusive selection bounds into explicit index lists; for example, rows 2 to
        // 4 become [2, 3, 4].
        List<Integer> selRows = new ArrayList<>(16);
        List<Integer> selCols = new ArrayList<>(16);
        for (int i = selector.getStartRow(); i <= selector.getEndRow(); i++) {
            selRows.add(i);
        }
        for (int i = selector.getStartCol(); i <= selector.getEndCol(); i++) {
            selCols.add(i);
        }
        // Caching runs before lightCell, and each of the two skips its own first call through a
        // separate flag.
        setJqCacheData(selRows, selCols);
        //调度引擎列点高亮
        lightCell(selRows, selCols);
    }

    @Override
    public void dealMsg(CommandParam command) {
        // Operations other than "clearStyle" and "lightCell" are ignored.
        if ("clearStyle".equals(command.getOperation())) {
            blackPreLight();
        } else if ("lightCell".equals(command.getOperation())) {
            handCellLight(command);
        }
    }

    /**
     * 调度引擎 点亮cell
     *
     * @param command
     */
    private void handCellLight(CommandParam command) {
        //黑掉上一次高亮
        blackPreLight();
        // The sender must put the row list at index 0 and the column list at index 1; both casts
        // are unchecked.
        List<Object> param = command.getParam();
        List<Integer> selRows = (List<Integer>) param.get(0);
        List<Integer> selCols = (List<Integer>) param.get(1);

        List<Integer> mappingRows = new ArrayList<>();
        List<Integer> mappingCols = new ArrayList<>();
        //调度引擎列 对应的数据
        JSONObject dataCacheMap = getEbDataCacheMap();
        List<CellArea> cellAreaList = new ArrayList<>(selRows.size() * selCols.size());
        //行号#列号
        for (Integer selRow : selRows) {
            for (Integer selCol : selCols) {
                // For example, selecting row 3, column 5 looks up "3#5"; a mapping with jqCell
                // "10#2" adds the 1x1 area at row 10, column 2.
                String key = selRow + "#" + selCol;
                if (dataCacheMap.containsKey(key)) {
                    CellMapping cellMapping = dataCacheMap.getObject(key, CellMapping.class);
                    String[] split = cellMapping.getJqCell().split("#");
                    int mappingRow = Integer.parseInt(split[0]);
                    mappingRows.add(mappingRow);
                    int mappingCol = Integer.parseInt(split[1]);
                    mappingCols.add(mappingCol);
                    cellAreaList.add(new CellArea(mappingRow, mappingCol, 1, 1));
                }
            }
        }
        //点亮
        if (CollectionUtils.isNotEmpty(cellAreaList)) {
            CellStyleInfo cellStyleInfo = new CellStyleInfo();
            cellStyleInfo.setBkc("#00ff00");
            AreasStyle areasStyle = new AreasStyle(cellAreaList, cellStyleInfo);
            getspreadContainer().setCellStyle(Collections.singletonList(areasStyle));
        }
        // Rows and columns are stored as separate lists, and blackPreLight resets their cross
        // product. Lit cells (1,1) and (2,2) are therefore reset as (1,1), (1,2), (2,1) and (2,2).
        getPageCache().put("light_rows", JSONObject.toJSONString(mappingRows));
        getPageCache().put("light_cols", JSONObject.toJSONString(mappingCols));
    }

    /**
     * 调度引擎model 的列点亮
     *
     * @param selRows
     * @param selCols
     */
    private void lightCell(List<Integer> selRows, List<Integer> selCols) {
        //黑掉上一次高亮
        blackPreLight();
        // Clears this page's previous highlight before the check, so even the swallowed first
        // click resets cells.
        String first = getPageCache().get(JQREPORT_CELLLIGHT_1);
        //第一次点击列，解决 主子页面加载顺序问题所作的处理
        if (null == first) {
            // An empty string marks the flag; only null counts as unset.
            getPageCache().put(JQREPORT_CELLLIGHT_1, "");
            return;
        }
        // Sends the raw selected rows and columns with operation "lightCell".
        CommandParam com = new CommandParam("eb_rpa_template_jq", "eb_rpa_cellmapping", "lightCell", new Object[]{selRows, selCols});
        sendMsg(getView(), com);
    }

    /**
     * 上一次进行了点亮，进行取消
     */
    private void blackPreLight() {
        // Returns when nothing has been lit yet. The cached lists are not removed afterwards, so
        // later calls whiten the same cells until handCellLight overwrites them.
        String lightRow = getPageCache().get("light_rows");
        String lightCol = getPageCache().get("light_cols");
        if (StringUtils.isEmpty(lightRow) || StringUtils.isEmpty(lightCol)) {
            return;
        }
        List<Integer> mappingRows = JSON.parseArray(lightRow, Integer.class);
        List<Integer> mappingCols = JSON.parseArray(lightCol, Integer.class);
        // Every row is paired with every column, giving rows times columns 1x1 areas painted
        // white.
        List<CellArea> cellAreaList = new ArrayList<>(mappingRows.size() * mappingCols.size());
        //行号#列号
        for (Integer mappingRow : mappingRows) {
            for (Integer mappingCol : mappingCols) {
                cellAreaList.add(new CellArea(mappingRow, mappingCol, 1, 1));
            }
        }
        //取消高亮
        if (CollectionUtils.isNotEmpty(cellAreaList)) {
            CellStyleInfo cellStyleInfo = new CellStyleInfo();
            cellStyleInfo.setBkc("#ffffff");
            AreasStyle areasStyle = new AreasStyle(cellAreaList, cellStyleInfo);
            getspreadContainer().setCellStyle(Collections.singletonList(areasStyle));
        }
    }

    /**
     * 得到调度引擎 列，对应的 模板映射数据
     *
     * @return
     */
    private JSONObject getEbDataCacheMap() {
        // Reads the mapping data from the parent page's cache, so this form must be opened with a
        // parent view.
        IFormView parentView = getView().getParentView();
        String s = parentView.getPageCache().get("eb_cache_data");
        // A missing or empty cache yields an empty object, which makes every containsKey check in
        // handCellLight false.
        if (StringUtils.isEmpty(s)) {
            return new JSONObject();
        }
        return JSON.parseObject(s);
    }

    /**
     * 缓存选中的单元格
     *
     * @param selRows
     * @param selCols
     */
    private void setJqCacheData(List<Integer> selRows, List<Integer> selCols) {
        // Uses its own first-call flag, separate from JQREPORT_CELLLIGHT_1.
        String first = getPageCache().get("jq_report_cell_data_1");
        //第一次点击列，解决 主子页面加载顺序问题所作的处理
        if (null == first) {
            getPageCache().put("jq_report_cell_data_1", "");
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("selRows", selRows);
        dataMap.put("selCols", selCols);
        // Overwrites the stored selection on each click as {"selRows": [...], "selCols": [...]}.
        getPageCache().put("jq_report_cell_data", JSONObject.toJSONString(dataMap));
    }

    /**
     * 将excel 转为 model
     */
    private void buildSpreadJson() {
        // The mapping id comes from the custom show parameter; the mapping supplies the sheet name
        // and the id of its integration record, whose attachment URL gives the workbook.
        DynamicObject sheetMapping = RpaIntegrationSheetDao.getInstance().loadSingle(this.getSheetMappingId());
        String sheetName = sheetMapping.getString("sheetname");
        long rpaIntegrationId = sheetMapping.getLong("rpainte.id");
        String url = RpaIntegrationAttachmentDao.getInstance().getExcelFileUrl(rpaIntegrationId);
        RpaConstants.FileType workbookType = CellMappingService.getWorkbookType(url);
        // 读取Excel
        Workbook wb = CellMappingService.getWorkbook(url, workbookType);
        int sheetCount = wb.getNumberOfSheets();
        String innerSheetName = null;
        // Exact, case-sensitive search. The name is reset to null on each mismatch, so it stays
        // null when no sheet matches.
        for (int i = 0; i < sheetCount; i++) {
            innerSheetName = wb.getSheetName(i);
            if (sheetName.equals(innerSheetName)) {
                break;
            } else {
                innerSheetName = null;
            }
        }
        //JQ-Report系统的页签名称与Excel映射配置的不匹配，请更正后再重新映射。
        if (null == innerSheetName) {
            // When no sheet matches, a "hideBtn" command with no parameters is sent, and the
            // spread keeps the blank layout from getInitSpreadJson.
            CommandParam com1 = new CommandParam("eb_rpa_template_jq", "eb_rpa_cellmapping", "hideBtn", new Object[0]);
            sendMsg(getView(), com1);
            return;
        }
        getPageCache().put(JQSHEETNAME, innerSheetName);
        Object sheet;
        // The concrete workbook class is chosen from the file type: XLS uses HSSF and every other
        // type uses XSSF.
        if (workbookType == RpaConstants.FileType.XLS) {
            sheet = ((HSSFWorkbook) wb).getSheet(innerSheetName);
        } else {
            sheet = ((XSSFWorkbook) wb).getSheet(innerSheetName);
        }
        //合并单元格信息
        List<CellRangeAddress> mergedRegions = ((Sheet) sheet).getMergedRegions();
        //行数
        int totalRowNum = ((Sheet) sheet).getLastRowNum();

        //新建以为数据
        IEbSpreadManager spreadManager = new EbSpreadManager();
        // A separate one-sheet book mirrors every cell value written to the container;
        // cacheSpreadManager runs last, after all values are set.
        IEBook ieBook = new EBook(new String[]{"Sheet1"});
        spreadManager.setEbook(ieBook);
        //将excel cell的信息带过来
        ieBook.getSheet(0).setStyleCell(true);
        setEbSpreadManager(spreadManager);
        ISpreadContainer spreadContainer = getspreadContainer();
        //合并单元格信息
        List<CellArea> spanCells = new ArrayList<>(256);
        //单元格内容
        List<ECell> cellList = new ArrayList<>(256);
        //行高
        Map<Integer, List<Integer>> rowHeightMap = new HashMap<>(256);
        //列宽
        Map<Integer, List<Integer>> colWidthMap = new HashMap<>(256);
        //单元格样式
        List<AreasStyle> areasStyleList = new ArrayList<>(256);
        // Row heights are gathered before the null-row check, but getRowHeight skips missing rows
        // on its own.
        for (int i = 0; i <= totalRowNum; i++) {
            //获取行高，是按照行进行的设置，目前只考虑了一行中，单元格都为同样的行高，未考虑同一行的不同单元格的不同行高
            getRowHeight((Sheet) sheet, i, rowHeightMap);
            Row row = ((Sheet) sheet).getRow(i);
            //跳过空行
            if (row == null) {
                continue;
            }
            // POI returns the last cell index plus one, or -1 for a row without cells. With `<=`,
            // the final pass lands one past the last cell, where getCell returns null.
            short lastCellNum = row.getLastCellNum();
            for (int j = 0; j <= lastCellNum; j++) {
                //第一行的时候获取列宽，列宽是按照每一列进行设置的
                if (i == 0) {
                    getColWidth((Sheet) sheet, j, colWidthMap);
                }
                CellBase cell = (CellBase) row.getCell(j);
                if (cell == null) {
                    continue;
                }
                //合并单元格信息
                JSONObject rowColSpan = getRowColSpan(cell, mergedRegions);
                if (rowColSpan != null) {
                    spanCells.add(new CellArea(i, j, rowColSpan.getInteger(ROWSPAN), rowColSpan.getInteger(COLSPAN)));
                }
                //获取单元格样式
                CellStyleInfo cellStyleInfo = getCellStyle(cell);
                // Each cell gets its own 1x1 style entry, so every cell produces one AreasStyle.
                addCellStyle(i, j, cellStyleInfo, areasStyleList);
                //获取单元格内容
                CellType cellType = cell.getCellType();
                Object newValue = null;
                // Only string and numeric cells carry values; formula, boolean, blank and error
                // cells are written as null.
                if (CellType.STRING.equals(cellType)) {
                    newValue = cell.getStringCellValue();
                } else if (CellType.NUMERIC.equals(cellType)) {
                    newValue = getNumericCellValue(cell);
                }
                cellList.add(new ECell(i, j, newValue));
                //新建以为数据
                spreadManager.getEbook().getSheet(0).getECell(i, j).setValue(newValue);
            }
        }
        //设置合并单元格信息
        spreadContainer.setSpan(spanCells);
        //设置单元格内容
        spreadContainer.updateCellValue2(cellList);
        //设置行高
        setRowHeight(rowHeightMap);
        //设置列宽
        setColWidth(colWidthMap);
        //设置样式
        getspreadContainer().setCellStyle(areasStyleList);
        //锁定格式
        getspreadContainer().lockSheets(Lists.newArrayList(spreadManager.getEbook().getSheet(0).getSheetName()));
        cacheSpreadManager();
    }

    /**
     * 设置列宽
     *
     * @param colWidthMap
     */
    private void setColWidth(Map<Integer, List<Integer>> colWidthMap) {
        for (Map.Entry<Integer, List<Integer>> map : colWidthMap.entrySet()) {
            getspreadContainer().setColumnsWidth(map.getValue(), map.getKey());
        }
    }

    /**
     * 设置行高
     *
     * @param rowHeight
     */
    private void setRowHeight(Map<Integer, List<Integer>> rowHeight) {
        for (Map.Entry<Integer, List<Integer>> map : rowHeight.entrySet()) {
            getspreadContainer().setRowsHeight(map.getValue(), map.getKey());
        }
    }

    /**
     * 获取单元格内容 数值型
     *
     * @param cell
     * @return
     */
    private Object getNumericCellValue(CellBase cell) {
        // Four built-in format indices are treated as dates; every other numeric cell returns its
        // raw double.
        short format = cell.getCellStyle().getDataFormat();
        if (format == 14 || format == 31 || format == 57 || format == 58) {
            // 读取日期格式
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            double value = cell.getNumericCellValue();
            // The serial number becomes a Date and is formatted as yyyy-MM-dd, for example
            // "2008-10-08"; each branch below starts from this string.
            Date date = DateUtil.getJavaDate(value);
            // 转为字符串
            String cellValue = sdf.format(date);
            // Localized patterns are used only when the request language tag is exactly "zh-CN";
            // otherwise formats 31, 57 and 58 also return the yyyy-MM-dd string.
            boolean iszh = "zh-CN".equals(RequestContext.get().getLang().getLangTag());
            //format == 14  直接返回 yyyy-MM-dd
            if (format == 14) {
                return cellValue;
            }
            //format == 31  示例：2008年10月8日
            if (format == 31) {
                // Splitting "2008-10-08" gives "2008", "10" and "08"; the zero padding is kept
                // when the parts are placed into the localized pattern.
                String[] split = cellValue.split("-");
                if (split.length >= 3) {
                    if (iszh) {
                        return String.format(ResManager.loadKDString("%1$s年%2$s月%3$s日", "RpaIntegrationCellEditPlugin_16", "epm-eb-formplugin", new Object[0]), split[0], split[1],
                                split[2]);
                    }
                } else {
                    return cell.getNumericCellValue();
                }
                return cellValue;
            }
            //format == 57  年月
            if (format == 57) {
                String[] split = cellValue.split("-");
                if (split.length >= 2) {
                    if (iszh) {
                        return String.format(ResManager.loadKDString("%1$s年%2$s月", "RpaIntegrationCellEditPlugin_15", "epm-eb-formplugin", new Object[0]), split[0], split[1]);
                    }
                } else {
                    return cell.getNumericCellValue();
                }
                return cellValue;
            }
            //format == 58  示例：12月01日
            String[] split = cellValue.split("-");
            if (split.length >= 3) {
                if (iszh) {
                    return String.format(ResManager.loadKDString("%1$s月%2$s日", "RpaIntegrationCellEditPlugin_14", "epm-eb-formplugin", new Object[0]), split[1], split[2]);
                }
            } else {
                return cell.getNumericCellValue();
            }
            return cellValue;
        } else {
            return cell.getNumericCellValue();
        }
    }

    /**
     * 获取列宽
     *
     * @param sheet
     * @param colWidthMap
     * @param j
     */
    private void getColWidth(Sheet sheet, int j, Map<Integer, List<Integer>> colWidthMap) {
        // POI gives the width in 1/256ths of a character. It is divided by 35 and truncated, so
        // 2560 becomes 73.
        int columnWidth = sheet.getColumnWidth(j);
        //excel列宽换算为model列宽
        double colWidthD = columnWidth / 35.0;
        //相同列宽的列放到一个list
        colWidthMap.computeIfAbsent((int) colWidthD, k -> new ArrayList<Integer>()).add(j);
    }

    /**
     * 获取行高
     *
     * @param sheet
     * @param rowHeightMap
     * @param i
     */
    private void getRowHeight(Sheet sheet, int i, Map<Integer, List<Integer>> rowHeightMap) {
        Row row = sheet.getRow(i);
        if (row == null) {
            return;
        }
        // POI gives the height in twips (1/20 point). It is divided by 10 and reduced by 5, so 300
        // (15pt) becomes 25.
        short height = row.getHeight();
        //excel行高换算为model行高
        double heightReal = (height / 10.0) - 5.0;
        //相同行高的行放到一个list
        rowHeightMap.computeIfAbsent((int) heightReal, list -> new ArrayList<>()).add(i);
    }

    /**
     * 单元格单独 设置样式
     *
     * @param i
     * @param j
     * @param cellStyleInfo
     * @param areasStyleList
     */
    private void addCellStyle(int i, int j, CellStyleInfo cellStyleInfo, List<AreasStyle> areasStyleList) {
        // Each style covers exactly one cell, at row i and column j.
        CellArea cellArea = new CellArea(i, j, 1, 1);
        AreasStyle areasStyle = new AreasStyle(Lists.newArrayList(cellArea), cellStyleInfo);
        areasStyleList.add(areasStyle);
    }

    /**
     * 获取样式
     * 如背景色，字体，水平，字号等
     *
     * @param cell
     * @return
     */
    private CellStyleInfo getCellStyle(CellBase cell) {
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        CellStyle cellStyle = cell.getCellStyle();
        HorizontalAlignment alignment = cellStyle.getAlignment();
        VerticalAlignment verticalAlignment = cellStyle.getVerticalAlignment();
        // POI alignment codes are shifted down by one (LEFT, code 1, becomes 0); vertical
        // alignment is passed by enum ordinal.
        cellStyleInfo.setHa(HorizontalAlignEnum.find(alignment.getCode() - 1));
        cellStyleInfo.setVa(VerticalAlignEnum.find(verticalAlignment.ordinal()));
        //边框
        BorderStyle borderBottom = cellStyle.getBorderBottom();
        BorderStyle borderLeft = cellStyle.getBorderLeft();
        BorderStyle borderTop = cellStyle.getBorderTop();
        BorderStyle borderRight = cellStyle.getBorderRight();
        //边框大小
        if (!(BorderStyle.NONE.equals(borderBottom) && BorderStyle.NONE.equals(borderLeft) && BorderStyle.NONE.equals(borderTop) && BorderStyle.NONE.equals(borderRight))) {
            //边框颜色
            cellStyleInfo.setBlc(Lists.newArrayList("black"));
            cellStyleInfo.setBls(Lists.newArrayList("thin"));
        }
        String backgroundColor = null;
        int fontIndex = cellStyle.getFontIndexAsInt();
        if (cell instanceof HSSFCell) {
            HSSFCellStyle hsscellStyle = ((HSSFCell) cell).getCellStyle();
            // For HSSF, the background colour's hex string is used, falling back to the foreground
            // fill colour when it is null.
            backgroundColor = hsscellStyle.getFillBackgroundColorColor().getHexString();
            if (backgroundColor == null) {
                backgroundColor = hsscellStyle.getFillForegroundColorColor() == null ? null : hsscellStyle.getFillForegroundColorColor().getHexString();
            }
            //由单元格字体获取字号
            fontIndex = hsscellStyle.getFont(((HSSFCell) cell).getSheet().getWorkbook()).getFontHeightInPoints();
            cellStyleInfo.setF(fontIndex + "pt Arial");
        } else if (cell instanceof XSSFCell) {
            XSSFCellStyle xsscellStyle = ((XSSFCell) cell).getCellStyle();
            backgroundColor = xsscellStyle.getFillBackgroundColorColor() == null ? null : xsscellStyle.getFillBackgroundColorColor().getARGBHex();
            if (backgroundColor == null) {
                backgroundColor = xsscellStyle.getFillForegroundColorColor() == null ? null : xsscellStyle.getFillForegroundColorColor().getARGBHex();
            }
            // XSSF font height is in twips, so dividing by 20 gives points; for example, 220 gives
            // "11pt" plus the font's own name.
            fontIndex = xsscellStyle.getFont().getFontHeight() / 20;
            cellStyleInfo.setF(fontIndex + "pt " + xsscellStyle.getFont().getFontName());
        }
        // Any fill except null, "0:0:0" or "FFFFFFFF" becomes one uniform grey; the original
        // colour is not carried over.
        if (!"0:0:0".equals(backgroundColor) && backgroundColor != null && !"FFFFFFFF".equals(backgroundColor)) {
            cellStyleInfo.setBkc("#BFBFBF");
        }
        return cellStyleInfo;
    }

    /**
     * 单个 元素跨行 跨列
     *
     * @param cell
     * @param mergedRegions
     * @return
     */
    private JSONObject getRowColSpan(Cell cell, List<CellRangeAddress> mergedRegions) {
        JSONObject rowColSpan = null;
        for (CellRangeAddress cellRangeAddress : mergedRegions) {
            // Returns the first remaining region that contains the cell, or null when none does,
            // as for later cells of an already-matched region.
            if (cellRangeAddress.isInRange(cell)) {
                rowColSpan = new JSONObject();
                rowColSpan.put(ROWSPAN, cellRangeAddress.getLastRow() - cellRangeAddress.getFirstRow() + 1);
                rowColSpan.put(COLSPAN, cellRangeAddress.getLastColumn() - cellRangeAddress.getFirstColumn() + 1);
                // Removal is followed immediately by a return, so the loop never advances over the
                // modified list.
                mergedRegions.remove(cellRangeAddress);
                return rowColSpan;
            }
        }
        return rowColSpan;
    }

    private String getInitSpreadJson() {
        // Blank layout of one sheet with 200 rows and 100 columns and an empty data table.
        return "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"null\":{\"name\":\"null\",\"rowCount\":\"200\",\"columnCount\":\"100\",\"data\": {\"dataTable\": {}}}}}";
    }

    private Long getSheetMappingId() {
        // Reads "sheetMappingId" from the show parameters and casts it to Long.
        return (Long) this.getView().getFormShowParameter().getCustomParam("sheetMappingId");
    }

    @Override
    public String getSpreadKey() {
        // Ties this plugin to the spread control keyed "jqreport".
        return JQREPORT;
    }

}
