/*
 * Imports one uploaded .xlsx workbook as a stream, sheet by sheet. The constructor buffers the
 * upload, reads it once to count and name the sheets against the per-file limit and the shared
 * running total, then reads it again to set up a SAX parser, its ExcelXlsxReader handler and a
 * sheet iterator. execute() checks the sheet layout for single-template imports, streams each
 * non-helper sheet through the parser into an ImportSheetManager, and finally builds the error
 * workbook. The limits, counters and error collector come from the shared ImportBaseManager. The
 * iterator is consumed once, so a second execute() on the same instance imports no sheets.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.helper.ExcelXlsxReader;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ImportStreamHelper;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * @Classname ImportExcelManager
 * @Description 导入excel
 */
public class ImportExcelManager {
    private final static Log log= LogFactory.getLog(ImportExcelManager.class);

    private final ImportBaseManager importBaseManager;

    /**
     * Stays null when the buffered file is empty or build failed; doImport then does nothing.
     */
    private XSSFReader.SheetIterator sheetIterator;

    private int sheetCount= 0;

    /**
     * Filled by readSheetInfo in workbook order and includes helper sheets, so its size always
     * equals sheetCount.
     */
    private final List<String> sheetNames= new ArrayList<>(16);

    private ExcelXlsxReader excelXlsxReader;

    private XMLReader parser;

    private final ImportExcelFileInfo importExcelFileInfo;

    /**
     * These helper sheets are skipped during import; the hidden data-validation name is also
     * matched as a prefix in ignoreSheet and checkByImportType.
     */
    private static final Set<String> ignoreSheetNames= Sets.newHashSet(
            ExportTemplateHelper.dataValidSourceSheetName,
            ExportTemplateHelper.floatTemplateImportDescSheetName,
            ExportTemplateHelper.hiddenDataValidDataSourceSheetName
            );


    public ImportExcelManager(ImportExcelFileInfo importExcelFileInfo,ImportBaseManager importBaseManager) {
        this.importBaseManager=importBaseManager;
        this.importExcelFileInfo =importExcelFileInfo;
        // build() records failures in the error manager instead of throwing, so a bad file still
        // yields an instance on which execute() reports errors.
        build();
    }

    private void readSheetInfo(InputStream inputStream) throws Exception {
        // Sets POI's global, static byte-array limit to 100*1024*1024*16 = 1,677,721,600 bytes
        // (1600 MiB), which still fits in an int; it affects every POI use in the JVM.
        IOUtils.setByteArrayMaxOverride(100 * 1024 * 1024 * 16);

        OPCPackage pkg = OPCPackage.open(inputStream);
        XSSFReader xssfReader = new XSSFReader(pkg);
        XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
        while (sheets.hasNext()){
            // Each sheet stream is opened only to advance the iterator and read its name, and is
            // closed at once.
            try(InputStream sheet = sheets.next()){
                sheetCount++;
                sheetNames.add(sheets.getSheetName());
            }
        }

        // The count includes helper sheets. The KDBizException thrown here is caught in build,
        // which keeps its message.
        if(sheetCount>importBaseManager.getMaxSheetCount()){
            String errorInfo= ResManager.loadResFormat("每个Excel最大允许导入%1个Sheet页签，%2存在%3个Sheet页签。",
                    "ImportExcelManager_01", "epm-eb-formplugin",new Object[]{importBaseManager.getMaxSheetCount(),importExcelFileInfo.getFileName(),sheetCount});
            throw new KDBizException(errorInfo);
        }

        // 设置导入文件的总Sheet数量
        int totalSheetCount= importBaseManager.getTotalSheetCount();
        // The total adds up across every workbook that shares this ImportBaseManager.
        totalSheetCount+=sheetCount;
        importBaseManager.setTotalSheetCount(totalSheetCount);
    }

    private void  build(){
        try {
            // The upload is buffered so that two independent streams can be opened over the same
            // bytes: one for counting sheets and one for parsing.
            try (ByteArrayOutputStream outputStream = ImportStreamHelper.cacheInputStream(importExcelFileInfo.getInputStream())) {
                // An empty or missing buffer leaves parser and sheetIterator null; doImport then
                // imports nothing.
                if (outputStream != null && outputStream.size()!=0) {
                    try(InputStream inputStream = ImportStreamHelper.getInputStream(outputStream)){
                        readSheetInfo(inputStream);
                    }

                    try(InputStream inputStream = ImportStreamHelper.getInputStream(outputStream)) {
                        OPCPackage pkg = OPCPackage.open(inputStream);
                        XSSFReader xssfReader = new XSSFReader(pkg);
                        ExcelXlsxReader excelXlsxReader = new ExcelXlsxReader();
                        // The handler gets the styles table and shared strings table from the same
                        // package whose sheets it will parse.
                        excelXlsxReader.setStylesTable(xssfReader.getStylesTable());
                        excelXlsxReader.setSst(xssfReader.getSharedStringsTable());
                        XSSFReader.SheetIterator sheetIterator = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
                        XMLReader parser = XMLReaderFactory.createXMLReader();
                        parser.setContentHandler(excelXlsxReader);
                        this.parser = parser;
                        this.sheetIterator = sheetIterator;
                        this.excelXlsxReader = excelXlsxReader;
                    }
                }
            }
        }catch (Exception e){
            log.error("build ImportExcelManager error.");
            log.error(e);
            String errorInfo=ResManager.loadKDString("上传的文件格式不正确，请上传excel文件。","BgmReportImportDataPlugin_51", "epm-eb-formplugin", new Object[0]);
            // Any other exception is reported as a wrong file format; a KDBizException, such as
            // the sheet-count limit, keeps its own message.
            if(e instanceof KDBizException){
                errorInfo=e.getMessage();
            }
            importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
        }
    }



    /**
     * 检查模板类型
     * @return
     */
    private boolean  checkByImportType(){
        // Only IMPORT_SINGLE is checked; every other import type passes.
        if(importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE){
            boolean flag=false;
            boolean hasEnumDataValidSheet=false;

            // With three distinct ignored names, more than four sheets fails at once.
            if(sheetNames.size()>1+ignoreSheetNames.size()){
                String errorInfo=ResManager.loadKDString("导入模板中含有多个页签，不允许导入。", "BgmReportImportDataPlugin_06", "epm-eb-formplugin", new Object[0] );
                importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                return false;
            }

            // The data-validation source sheet must match its name exactly, while enum sheets only
            // need the hidden prefix.
            for(String sheetName:sheetNames){
                if(StringUtils.equals(sheetName, ExportTemplateHelper.dataValidSourceSheetName)){
                    flag=true;
                }
                if(sheetName.startsWith(ExportTemplateHelper.hiddenDataValidDataSourceSheetName)){
                    hasEnumDataValidSheet=true;
                }
            }

            // Examples: one data sheet plus a hidden-prefix sheet allows 2, so a third sheet
            // fails. With the source sheet and an enum sheet the limit is 4; with the source sheet
            // alone it is 3.
            int maxSheetSize=1;
            if(flag){
                //含有数据有效性下拉数据源sheet页（含枚举数据）：4 含有数据有效性下拉数据源sheet页（无枚举数据）：3  什么也没有：1
                if(hasEnumDataValidSheet){
                    maxSheetSize=4;
                }else{
                    maxSheetSize=3;
                }
                if(sheetCount>maxSheetSize){
                    String errorInfo=ResManager.loadKDString("导入模板中含有多个页签，不允许导入。", "BgmReportImportDataPlugin_06", "epm-eb-formplugin", new Object[0] );
                    importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                    return false;
                }
            }else{
                //单个Sheet模板+枚举数据sheet页 : 2；什么也没有：1
                if(hasEnumDataValidSheet){
                    maxSheetSize=2;
                }
                if(sheetCount>maxSheetSize){
                    String errorInfo=ResManager.loadKDString("导入模板中含有多个页签，不允许导入。", "BgmReportImportDataPlugin_07", "epm-eb-formplugin", new Object[0] );
                    importBaseManager.getImportErrorManager().addErrorInfo(errorInfo);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验&初始化
     * @return
     */
    private boolean beforeImport(){
        boolean  checkPass=checkByImportType();
        if(!checkPass){
            return false;
        }
        return true;
    }


    public void execute() {
        boolean checkPass=beforeImport();
        if(checkPass){
            // afterImport runs even when the check fails, so the error workbook still reports why.
            doImport();
        }
        afterImport();
    }

    /**
     * 判断是否需要忽略
     * @param sheetName
     * @return
     */
    private boolean ignoreSheet(String sheetName){
        // The hidden data-validation name is in the set and is also a prefix, so it and any name
        // starting with it are skipped.
        return ignoreSheetNames.contains(sheetName) ||
                sheetName.startsWith(ExportTemplateHelper.hiddenDataValidDataSourceSheetName);
    }


    private void  doImport() {
        if(sheetIterator == null){
            return;
        }
        try{
            while(sheetIterator.hasNext()){
                InputStream sheet = sheetIterator.next();
                String sheetName=sheetIterator.getSheetName();
                if(ignoreSheet(sheetName)){
                    continue;
                }
                // One handler parses every sheet, so its position, text flag and cell counter are
                // reset, and the cell limit is reapplied before each sheet.
                excelXlsxReader.setCurCol(0);
                excelXlsxReader.setCurRow(0);
                excelXlsxReader.setTElement(false);
                excelXlsxReader.setTotalCellSize(0);
                excelXlsxReader.setMaxReadCellCount(importBaseManager.getMaxCellCount());

                InputSource sheetSource = new InputSource(sheet);
                // Disallowing DOCTYPE declarations turns off DTD processing for the sheet XML, so
                // external entities in it are not resolved.
                parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

                // A KDBizException raised during parsing becomes a sheet error, and whatever rows
                // were collected are still passed on below; IOException or SAXException leave the
                // loop for the outer catch.
                try{
                    parser.parse(sheetSource);
                }catch (KDBizException e){
                    importBaseManager.getImportErrorManager().addSheetErrorInfo(importBaseManager.getCurrentWorkBookIndex(),e.getMessage(),sheetName);
                }

                ImportSheetManager importSheetManager=new ImportSheetManager(sheetName,excelXlsxReader.getCurrentSheetTableData(),importBaseManager);
                importSheetManager.setFileName(importExcelFileInfo.getFileName());
                //导入Sheet
                importSheetManager.execute();
                // The handler's row data is cleared after the sheet manager has run, so the next
                // sheet starts empty.
                excelXlsxReader.getCurrentSheetTableData().clear();
                sheet.close();

                // The global index counts only imported sheets, across every workbook that shares
                // the base manager.
                int globalSheetIndex=importBaseManager.getGlobalSheetIndex();
                importBaseManager.setGlobalSheetIndex(++globalSheetIndex);
            }

        } catch (IOException | SAXException e) {
            // After an I/O or parse error, the remaining sheets of this file are skipped, and the
            // error is only logged, not added to the error manager.
            log.error(e);
        }
    }


    private void afterImport() {
        // The error workbook is built under this file's name at the current workbook index.
        importBaseManager.getImportErrorManager().buildErrorWorkBook(importExcelFileInfo.getFileName(),importBaseManager.getCurrentWorkBookIndex());
    }
}
