/*
 * Base form plugin for importing one uploaded Excel file and collecting the rows that failed into
 * a separate error workbook that can be downloaded. Clicking the OK button runs importData: it
 * checks that there is exactly one attachment with an Excel extension, opens it from the temp file
 * cache, resets the error workbook and hands the stream to importFileData. Subclasses override
 * importFileData, downLoadTemplate, getTitleRow and showAddBtn. During parsing, subclasses call
 * recordErrorInfo. It writes into a sheet named like the source sheet: the reason goes in column
 * 0, a row label in column 1, and a copy of the source cells from column 2 on. downLoadFailFile
 * then writes that workbook and sends the client a download action.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Desc: 导入
 *
 */
public class BgApplyBillImportBasePlugin extends AbstractFormPlugin {

    /**
     * Error workbook shared by every recording method. preImportFileData replaces it for each
     * import, so errors from an earlier import are not carried over.
     */
    protected XSSFWorkbook errorBook = null;
    /**
     * Red, left-aligned style for error-reason cells. It is created from errorBook, so it is
     * rebuilt whenever errorBook is replaced.
     */
    protected CellStyle cellStyle = null;

    private static final Log log = LogFactory.getLog(BgApplyBillImportBasePlugin.class);
    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the cases handled in click.
        this.addClickListeners("btndownload", "btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The "newandcover" control is shown only when a subclass's showAddBtn returns true.
        super.afterCreateNewData(e);
        // 根据不同单据类型,弹出框不显示新增更新，默认覆盖
        getView().setVisible(showAddBtn(),"newandcover");
    }


    /**
     * 是否显示 新增更新 选择按钮, 默认不显示
     */
    protected boolean showAddBtn() {
        return false;
    }

    /**
     * 是否新增修改
     */
    protected boolean isAddAndUpdate() {
        // Option "3" of the radio group is the add-and-update mode. Any other value, including
        // null, means false.
        String importType = (String)this.getValue("radiogroupfield", null);
        return "3".equals(importType);
    }

    /**
     * 获取分录维度设置信息
     */
    protected SchemeAssignDimGroup getReportSchemeAssignGroup(){
        Object schemeAssignDimGroup = this.getView().getFormShowParameter().getCustomParam("schemeAssignDimGroup");
        if (schemeAssignDimGroup != null){
            // The parameter is a Base64-serialized SchemeAssignDimGroup. Without it, an empty
            // group is returned instead of null.
            return SerializationUtils.deSerializeFromBase64(String.valueOf(schemeAssignDimGroup));
        }
        return new SchemeAssignDimGroup();
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btndownload":
                downLoadTemplate();
                break;
            case "btnok":
                importData();
                break;
            default:
                break;
        }
    }

    /**
     * 下载模板
     */
    protected void downLoadTemplate() {}

    /**
     * 导入数据
     */
    private void importData() {
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();

        // Both zero and several attachments are rejected with a tip, and nothing is imported.
        if (attachments.size() != 1) {
            //请上传一个导入文件。
            getView().showTipNotification(ResManager.loadKDString("请上传一个导入文件。", "BgApplyBillImportBasePlugin_0", "epm-eb-formplugin"));
            return;
        }

        InputStream inputStream = getUploadFileInputStream(attachments.get(0));
        if (inputStream == null) {
            //获取文件流失败，请联系管理员。
            throw new KDBizException(ResManager.loadKDString("获取文件流失败，请联系管理员。", "BgApplyBillImportBasePlugin_1", "epm-eb-formplugin"));
        }
        // The error workbook is reset only after the stream is obtained, so an invalid upload
        // leaves the previous workbook untouched.
        preImportFileData();

        //获取到文件数据流后，导入文件数据
        try {
            importFileData(inputStream);
            // The stream is closed here after importFileData returns.
            inputStream.close();
        } catch (Exception ex) {
           log.error(ex);
            // Every failure, including a business exception from a subclass, is rethrown as a
            // business exception carrying the same message.
            throw new KDBizException(ex.getMessage());
        }
    }


    protected void preImportFileData() {
        errorBook = new XSSFWorkbook();
        initErrorBookStyle();
        initCellStyle();
    }

    /**
     * 设置错误excel样式
     */
    protected void initErrorBookStyle() {
        // The style is configured but not stored on any field.
        XSSFCellStyle style = errorBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
    }

    protected void initCellStyle() {
        // 红色 居左 并居于单元格中部
        cellStyle = errorBook.createCellStyle();
        XSSFFont font = errorBook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    }


    /**
     * 获取文件流
     */
    private InputStream getUploadFileInputStream(Map<String, Object> attachment) {
        //校验文件格式
        checkFileType(attachment.get("name").toString());
        // The attachment URL is used as the key to read the uploaded file back from the temp file
        // cache.
        String url = attachment.get("url").toString();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        return tempFileCache.getInputStream(url);
    }

    /**
     * 校验上传文件格式
     */
    private void checkFileType(String name) {
        // Adding 1 turns "no dot" (-1) into 0. For example, "data.xlsx" gives index 5 and type
        // "xlsx". Names without a dot, or with a trailing dot ("data."), fall through to the
        // format-failure exception.
        int index = name.lastIndexOf(".") + 1;
        if (index != 0 && index < name.length()) {
            String type = name.substring(index);
            // The comparison is case-sensitive, so an upper-case extension such as "XLSX" is
            // rejected.
            if ("xlsx".equals(type) || "xls".equals(type)) {
                return;
            }
            //请上传Excel格式的文档。
            throw new KDBizException(ResManager.loadKDString("请上传Excel格式的文档。", "BgApplyBillImportBasePlugin_9", "epm-eb-formplugin"));
        }
        //获取文件格式失败。
        throw new KDBizException(ResManager.loadKDString("获取文件格式失败。", "BgApplyBillImportBasePlugin_8", "epm-eb-formplugin"));
    }

    protected void importFileData(InputStream inputStream) {
    }

    protected void downLoadFailFile(String fileName, Boolean showErr) {
        // 下载导入失败excel
        String url = null;
        try {
            // An IOException here is rethrown as a system-level KDException.
            url = ImportAndExportUtil.writeFile(errorBook, fileName);
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
        if (StringUtils.isNotEmpty(url)) {
            IClientViewProxy iClientViewProxy = getView().getService(IClientViewProxy.class);
            // The download action is pushed only when a URL was produced.
            iClientViewProxy.addAction("download", url);
        }
        if (showErr) {
            //导入失败，请查看错误日志。
            getView().showTipNotification(ResManager.loadKDString("导入失败，请查看错误日志。", "BgApplyBillImportBasePlugin_2", "epm-eb-formplugin"));
        }
    }

    protected void addTitleRows(XSSFSheet sheet, int startTitleNum, int endTitleNum) {
        // A single title row goes through the single-row path. A range goes through the range path
        // with an empty message, which also merges the reason column and copies the source merges.
        if (startTitleNum == endTitleNum) {
            addTitleRows(sheet, startTitleNum);
        } else {
            recordErrorInfo(sheet, startTitleNum, endTitleNum, "", false);
        }
    }

    private void addTitleRows(XSSFSheet sheet, int rowIndex) {
        XSSFRow row = sheet.getRow(rowIndex);
        recordErrorInfo(sheet, row, "");
    }

    /**
     * Records rows startRow..endRow of the source sheet as one error block. When isUpdate is true
     * and the last error row's column 1 equals endRow written as a double (5 becomes "5.0"),
     * errMsg is appended to that row's reason after ";" and nothing new is added.
     */
    protected void recordErrorInfo(XSSFSheet sheet, int startRow, int endRow, String errMsg, boolean isUpdate) {
        String sheetName = sheet.getSheetName();
        // Called before lastRowNum is read, because creating the sheet also writes the header and
        // title rows.
        XSSFSheet errSheet = getErrBookSheet(sheet);
        int lastRowNum = errSheet.getLastRowNum();
        XSSFRow row = errSheet.getRow(lastRowNum);
        if (isUpdate && this.existValueInRow(row, 1) && getCellValue(row.getCell(1), 1).equals(String.valueOf((double) endRow))) {
            XSSFCell cell = row.getCell(0);
            cell.setCellValue(getCellValue(cell, 0) + ";" + errMsg);
            return;
        }
        for (int i = startRow; i <= endRow; i++) {
            row = sheet.getRow(i);
            recordErrorInfo(sheet, row, errMsg);
        }
        errSheet = errorBook.getSheet(sheetName);
        int newLastRowNum = errSheet.getLastRowNum();

        // 合并新增各行的错误原因列单元格
        CellRangeAddress titleRegion = new CellRangeAddress(lastRowNum + 1, newLastRowNum, 0, 0);
        errSheet.addMergedRegion(titleRegion);

        // 复制原Sheet中这些行的合并区域
        List<CellRangeAddress> copyRowRegions = getSheetRegions(sheet, startRow, endRow, lastRowNum + 1);
        copyRowRegions.forEach(errSheet::addMergedRegion);
    }

    /**
     * True when the row is non-empty and colIndex lies between its first and last cell numbers.
     * Whether that cell holds a value is not checked.
     */
    protected boolean existValueInRow(XSSFRow row, int colIndex) {
        if (isRowEmpty(row)) return false;
        short firstCellNum = row.getFirstCellNum();
        short lastCellNum = row.getLastCellNum();

        return colIndex >= firstCellNum && colIndex <= lastCellNum;
    }

    /**
     * 获取原sheet中startRow至endRow之间的合并区域，并平移到错误sheet中以row开始的位置
     */
    private List<CellRangeAddress> getSheetRegions(XSSFSheet sheet, int startRow, int endRow, int row) {
        List<CellRangeAddress> regions = new ArrayList<>(16);
        // 原sheet的合并区域
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        if (mergedRegions != null) {
            mergedRegions.forEach(e -> {
                // Only merged regions lying entirely within startRow..endRow are copied. Regions
                // that cross the boundary are skipped.
                if (e.getFirstRow() >= startRow && e.getLastRow() <= endRow) {
                    // Rows are shifted by (row - startRow), and columns by 2 to clear the reason
                    // and row-label columns. For example, a region on rows 3-4, columns 0-1 with
                    // startRow 3 and row 10 becomes rows 10-11, columns 2-3.
                    CellRangeAddress region = new CellRangeAddress(e.getFirstRow() - startRow + row,
                            e.getLastRow() - startRow + row,
                            e.getFirstColumn() + 2,
                            e.getLastColumn() + 2);
                    regions.add(region);
                }
            });
        }
        return regions;
    }

    protected void recordErrorInfo(XSSFSheet sheet, XSSFRow row, String errMsg) {
        // 记录错误
        XSSFSheet errSheet = getErrBookSheet(sheet);
        int lastRowNum = errSheet.getLastRowNum();
        // POI rows are 0-based, so 1 is added to give the row number the user sees in Excel.
        int rowNum = row.getRowNum() + 1;

        // 记录第几行出错
        String rowStr = ResManager.loadResFormat("第%1行", "BgApplyBillDataImportPlugin_27", "epm-eb-formplugin", rowNum);
        // The error sheet always has at least the header row 0, so lastRow exists. The header's
        // "错误行" label never matches a row label.
        XSSFRow lastRow = errSheet.getRow(lastRowNum);
        XSSFCell lastRowCell = lastRow.getCell(1);
        // The cell type is saved because getCellValue below converts the cell to STRING. It is
        // restored at the end of the method.
        CellType cellType = null;
        if (lastRowCell != null) {
            cellType = lastRowCell.getCellType();
        }
        // 相同的行只记录一次
        if (rowStr.equals(getCellValue(lastRow.getCell(1), 1))) {
            // A second error on the same source row is appended to the existing reason after ";",
            // for example "A;B", instead of adding a new line.
            XSSFCell errInfoCell = lastRow.getCell(0);
            String errInfo = getCellValue(errInfoCell, 0);
            errInfo += ";" + errMsg;
            errInfoCell.setCellValue(errInfo);
        } else {
            // 错误原因
            XSSFRow errRow = errSheet.createRow(lastRowNum + 1);
            XSSFCell cell = errRow.createCell(0, CellType.STRING);
            cell.setCellStyle(this.getCellStyle());
            cell.setCellValue(errMsg);

            // 错误行的行号
            cell = errRow.createCell(1, CellType.STRING);
            cell.setCellValue(rowStr);
            // 复制原表这一行数据
            copyRowCells(errRow, row);
        }
        if (lastRowCell != null) {
            lastRowCell.setCellType(cellType);
        }
    }

    /**
     * 拷贝row单元格到行
     */
    private void copyRowCells(XSSFRow errRow, XSSFRow row) {
        short lastCellNum = row.getLastCellNum();
        // Blank rows copy nothing, leaving only the reason and row-label cells.
        if (this.isRowEmpty(row)) return;
        for (short i = 0; i < lastCellNum; i++) {
            XSSFCell cell = row.getCell(i);
            // Source column i lands in column i + 2, after the reason and row-label columns. Every
            // copied value is written as text.
            XSSFCell errCell = errRow.createCell(i + 2, CellType.STRING);

            // 样式拷贝
            if (cell != null && cell.getCellStyle() != null) {
                // A cell style belongs to one workbook, so the source style is cloned into a new
                // style owned by errorBook rather than reused.
                XSSFCellStyle cellStyle = errorBook.createCellStyle();
                cellStyle.cloneStyleFrom(cell.getCellStyle());
                errCell.setCellStyle(cellStyle);
            }
            errCell.setCellValue(getCellValue(cell, i));
        }
    }

    /**
     * 当前行是否为空
     */
    protected boolean isRowEmpty(XSSFRow row) {
        boolean isEmpty = false;
        // A null row, or one with no cells, is empty. Otherwise the row is empty only if every
        // cell from the first to the last cell reads as an empty string. The first non-blank cell
        // stops the scan.
        if ((row == null) || ((row.getLastCellNum() == 0 || row.getLastCellNum() == -1) && row.getPhysicalNumberOfCells() == 0)) {
            isEmpty = true;
        } else {
            short firstCellNum = row.getFirstCellNum();
            short lastCellNum = row.getLastCellNum();
            for (int i = firstCellNum; i < lastCellNum; i++) {
                XSSFCell cell = row.getCell(i);
                if (!StringUtils.isEmpty(getCellValue(cell, i))) {
                    isEmpty = false;
                    break;
                } else {
                    isEmpty = true;
                }
            }
        }
        return isEmpty;
    }

    protected String getCellValue(XSSFCell cell, int colIndex) {
        String cellValue = "";
        if (cell == null) return cellValue;
        CellType cellType = cell.getCellType();
        // Converts the cell itself to STRING so that any value can be read as text. This changes
        // the cell in its workbook, not just the returned value.
        if (CellType.STRING != cellType) cell.setCellType(CellType.STRING);
        cellValue = cell.getStringCellValue();
        return cellValue;
    }

    /**
     * 获取错误文件Sheet,并设置标题行
     */
    protected XSSFSheet getErrBookSheet(XSSFSheet sheet) {
        // Creates the workbook lazily so that recording also works when preImportFileData was not
        // run.
        if (errorBook == null) {
            errorBook = new XSSFWorkbook();
            initErrorBookStyle();
            initCellStyle();
        }

        String sheetName = sheet.getSheetName();
        XSSFSheet errSheet = errorBook.getSheet(sheetName);
        if (errSheet == null) {
            // One error sheet per source sheet name. The header and title rows are written only
            // when the sheet is first created.
            errSheet = errorBook.createSheet(sheetName);

            // 创建错误列
            createHeaderInfo(errSheet);

            // The pair holds the 0-based first (p1) and last (p2) title rows. Null means there are
            // no title rows to copy. Because the sheet was created just above, the nested
            // recording calls find it and do not repeat this setup.
            Pair<Integer, Integer> titleRow = getTitleRow();
            if (titleRow != null) {
                // 复制标题行
                addTitleRows(sheet, titleRow.p1, titleRow.p2);
            }
        }
        return errSheet;
    }

    /**
     * Hook for subclasses. By default there are no title rows.
     */
    protected Pair<Integer, Integer> getTitleRow() {
        return null;
    }

    /**
     * 创建错误列
     */
    protected void createHeaderInfo(XSSFSheet sheet) {
        // 设置列宽
        setSheetWidth(sheet);

        // Row 0 is the header. Every recorded error line is placed below it.
        XSSFRow row = sheet.createRow(0);
        // 创建错误原因列
        XSSFCell cell = row.createCell(0, CellType.STRING);
        cell.setCellStyle(this.getCellStyle());
        cell.setCellValue(ResManager.loadKDString("错误原因", "BgApplyBillImportBasePlugin_5", "epm-eb-formplugin"));

        // 创建错误行
        cell = row.createCell(1, CellType.STRING);
        cell.setCellValue(ResManager.loadKDString("错误行", "BgApplyBillImportBasePlugin_6", "epm-eb-formplugin"));

        // 创建回显数据列
        cell = row.createCell(2, CellType.STRING);
        // Column 2 labels the start of the copied source data. Source columns continue to its
        // right.
        cell.setCellValue(ResManager.loadKDString("源数据", "BgApplyBillImportBasePlugin_7", "epm-eb-formplugin"));
    }

    /**
     * 设置Sheet宽度
     */
    private void setSheetWidth(XSSFSheet sheet) {
        // 默认列宽
        sheet.setDefaultColumnWidth(30);

        // 设置错误原因列宽
        sheet.setColumnWidth(0, 4000);

        // 设置错误行列宽
        sheet.setColumnWidth(1, 2000);
    }

    /**
     * 获取单元格样式
     */
    protected CellStyle getCellStyle() {
        // initCellStyle needs errorBook to exist. Callers reach this after getErrBookSheet has
        // created it.
        if (cellStyle == null) this.initCellStyle();
        return cellStyle;
    }

    /**
     * 获取当前操作体系
     */
    @Override
    public Long getModelId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object modelId = formShowParameter.getCustomParam("model");
        // The "model" custom parameter is required, and its absence stops the form with a business
        // exception.
        if (modelId == null) {
            //获取体系失败。
            throw new KDBizException(ResManager.loadKDString("获取体系失败。", "EbCustomShareF7Plugin_3", "epm-eb-budget"));
        }
        return IDUtils.toLong(modelId);
    }

    protected XSSFWorkbook getWorkBook(InputStream inputStream) {
        XSSFWorkbook workbook = null;
        try {
            // XSSFWorkbook reads the OOXML .xlsx format. Any parse or read failure is reported as
            // a business exception, and the original cause is dropped.
            workbook = new XSSFWorkbook(inputStream);
        } catch (Exception ex) {
            //未获取到导入文件。
            throw new KDBizException(ResManager.loadKDString("未获取到导入文件。", "BgApplyBillImportBasePlugin_10", "epm-eb-formplugin"));
        }
        return workbook;
    }
}
