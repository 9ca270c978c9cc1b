/*
 * Exports stored version-difference reports for one or more report processes into an Excel
 * workbook and sends the file to the client as a download. export splits the report ids into
 * batches of batchSize. For each batch, innerExport loads report headers, difference main records,
 * detail rows, user-defined dimension members and template views in bulk queries, and
 * innerOneExport then writes one sheet per report. One workbook, the set of used sheet names and
 * the list of reports lacking difference data are carried across all batches. Cell styles, show
 * columns and metric data types are cached on the instance, so one instance serves one export.
 */
package kd.epm.eb.formplugin.versionconstrast;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versionconstrast.VersionConstrastData;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.spread.report.excel.util.FileUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 版本差异报告导出帮助类
 */
public class VersionConstrastExportHelper implements VersionConstrastConstants {

    private final static Log log = LogFactory.getLog(VersionConstrastExportHelper.class);

    //批量导出，分批次执行
    private int batchSize = 100;

    /**
     * Export type codes compared against exportType. The switch in innerOneExport handles EXCEL
     * alone, so any other code yields no workbook and no download.
     */
    public final static String EXCEL = "0";
    public final static String WORD = "1";
    public final static String PDF = "2";

    private String exportType = null;               //导出类型
    private boolean isBatch = false;               //是否批量导出
    private boolean isShowGpt = false;              //导出gpt解读信息
    private String orgViewId = null;               //组织视图id

    /**
     * orgViewId is kept as a string from StringUtils.toNoEmptyString and passed to
     * buildViewGroupViewsMap for every template. isBatch decides whether the downloaded file is
     * named after the first sheet or after the generic title.
     */
    public VersionConstrastExportHelper(@NotNull String exportType, boolean isBatch, boolean isShowGpt, Object orgViewId) {
        this.exportType = exportType;
        this.isBatch = isBatch;
        this.isShowGpt = isShowGpt;
        this.orgViewId = StringUtils.toNoEmptyString(orgViewId);
    }

    //导出字段
    private List<String> showColumns = null;

    /**
     * Loaded from VersionConstrastHelper on first use and then shared by every sheet.
     * innerOneExportExcel removes "member" from this same list, so that change persists for every
     * later sheet.
     */
    private List<String> getShowColumns(AbstractFormPlugin formPlugin) {
        if (showColumns == null) {
            showColumns = new VersionConstrastHelper().getShowColumns(formPlugin);
        }
        return showColumns;
    }

    //指标/单元格数据类型
    Map<String, String> metricDataTypes = null;

    /**
     * Filled once, on the first call, through queryDecimalnums and returned unchanged afterwards,
     * whatever cacheHelper later calls pass. The decimalnums map filled alongside it is local and
     * not kept.
     */
    public Map<String, String> getMetricDataTypes(IModelCacheHelper cacheHelper) {
        if (metricDataTypes == null) {
            Map<String, Integer> decimalnums = new HashMap<>(10);
            metricDataTypes = new HashMap<>(10);
            new VersionConstrastHelper().queryDecimalnums(cacheHelper, metricDataTypes, decimalnums);
        }
        return metricDataTypes;
    }

    /**
     * Wraps a single id in a list for the batch path; an id that IDUtils.isNull rejects returns
     * null before any query runs.
     */
    public String export(AbstractFormPlugin formPlugin, Long reportId) {
        if (IDUtils.isNull(reportId)) {
            return null;
        }
        List<Long> reportIds = new ArrayList<>(1);
        reportIds.add(reportId);
        return export(formPlugin, reportIds);
    }

    /**
     * Returns null on every path; the result reaches the user only as an error dialog and a client
     * download action. Missing plugin, ids or export type stop before anything is queried.
     */
    public String export(AbstractFormPlugin formPlugin, List<Long> reportIds) {
        if (formPlugin == null || reportIds == null || reportIds.isEmpty() || StringUtils.isEmpty(exportType)) {
            return null;
        }
        List<Long> runIds = new ArrayList<>();
        // A queue copy, so popping ids does not empty the caller's list; pop takes from the head,
        // which keeps the caller's order.
        LinkedList<Long> allReportIds = new LinkedList<>(reportIds);
        String filename = ResManager.loadKDString("版本差异报告导出", "VersionConstrastExportHelper_0",
                "epm-eb-formplugin", new Object[0]);
        Object exportObj = null;
        List<String> errorDetail = new ArrayList<>(16);
        Set<String> sheetNames = new HashSet<>();
        // Batches hold at most batchSize ids, so 250 ids run as 100, 100 and 50. The workbook
        // returned by each innerExport is fed into the next call so all sheets land in one file.
        while (!allReportIds.isEmpty()) {
            runIds.clear();
            // runIds is reused and cleared each round; innerExport is done with it before the next
            // clear.
            while (!allReportIds.isEmpty() && runIds.size() < batchSize) {
                runIds.add(allReportIds.pop());
            }
            exportObj = innerExport(formPlugin, exportObj, runIds, errorDetail, sheetNames);
        }

        // Reports without a main record or detail rows are collected over all batches and shown
        // together once, with their count in the message.
        if (errorDetail != null && !errorDetail.isEmpty()) {
            String messgae = ResManager.loadResFormat("%1张报表没有版本差异报告，无法导出。",
                    "VersionConstrastExportHelper_7", "epm-eb-formplugin", new Object[]{errorDetail.size()});
            CommonServiceHelper.showErrorInfoFormWithTitle(formPlugin.getView(), errorDetail, filename, messgae, true, false);
        }

        // A workbook exists only if at least one sheet was written; otherwise no file, download or
        // success log is produced.
        if (exportObj != null && EXCEL.equals(exportType)) {
            XSSFWorkbook workBook = (XSSFWorkbook) exportObj;
            // Single-report exports take the name of their sheet, built from template and entity
            // names; batch exports keep the generic title.
            if (!isBatch && workBook.getSheetAt(0) != null) {
                filename = workBook.getSheetAt(0).getSheetName();
            }
            String url = null;
            try {
                // If writing fails, the exception is logged and passed to dealExceptionNoShowForm;
                // url stays null and no download action is sent.
                url = ImportAndExportUtil.writeFile(workBook, filename);
            } catch (IOException ex) {
                log.error("writeFile", ex);
                CommonServiceHelper.dealExceptionNoShowForm(formPlugin.getView(), "writeFile", ex);
            }
            if (StringUtils.isNotEmpty(url)) {
                ((IClientViewProxy) formPlugin.getView().getService(IClientViewProxy.class)).addAction("download", url);
            }
            // The success log is written only when the caller is the module's own
            // AbstractFormPlugin subtype, which provides writeLog.
            if (formPlugin instanceof kd.epm.eb.formplugin.AbstractFormPlugin) {
                ((kd.epm.eb.formplugin.AbstractFormPlugin) formPlugin).writeLog("export", new MultiLangEnumBridge("导出成功",
                        "DimMemberMappingListPlugin_35", "epm-eb-formplugin"), null);
            }
        }
        return null;
    }

    /**
     * Loads everything one batch needs with bulk queries keyed by report id, then writes the
     * reports in runIds order. Ids with no report process record are logged and skipped in
     * innerOneExport.
     */
    private Object innerExport(@NotNull IFormPlugin formPlugin, Object exportObj,
                               @NotNull List<Long> runIds, @NotNull List<String> errorDetail,
                               @NotNull Set<String> sheetNames) {
        if (runIds.isEmpty()) {
            return exportObj;
        }
        //报表
        QFilter filter = new QFilter("id", "in", runIds);
        // Report process records supply template and entity names for sheet titles and error
        // lines, plus the dataset and model ids for dimension lookup.
        DynamicObjectCollection dobjs = QueryServiceHelper.query("eb_reportprocess",
                "id,template.number,template.id,template.name,entity.number,entity.name,template.dataset.id,model.id",
                filter.toArray());
        // Without any matching report process nothing can be named or written, so the workbook
        // passes through unchanged.
        if (dobjs == null || dobjs.isEmpty()) {
            return exportObj;
        }
        // Keyed by report process id; innerOneExport looks each id of runIds up here.
        Map<Long, DynamicObject> reportMap = new HashMap<>(runIds.size());
        for (DynamicObject obj : dobjs) {
            reportMap.put(obj.getLong("id"), obj);
        }

        //版本差异报告-主体
        filter = new QFilter("report.id", "in", runIds);
        // Main difference records keyed by report id; if several exist for one report, the last
        // one returned wins.
        dobjs = QueryServiceHelper.query("bgm_versioncontrast",
                "id,report.id,unit,curversion.name,curdatatype.name,targetversion.name,targetdatatype.name,gptresult,sorttype",
                filter.toArray());
        Map<Long, DynamicObject> vcmainMap = new HashMap<>(runIds.size());
        if (dobjs != null) {
            for (DynamicObject obj : dobjs) {
                vcmainMap.put(obj.getLong("report.id"), obj);
            }
        }

        //版本差异报告-详细内容
        filter = new QFilter("verconstrast.report.id", "in", runIds);
        String fields = new VersionConstrastHelper().getReportFields();
        // Detail rows come ordered by dynamicrow, main record id and rowseq, and are grouped per
        // report in that order. This order is what the sheet shows unless sorttype is 1.
        dobjs = QueryServiceHelper.query("bgm_versioncontrastreport", fields,
                filter.toArray(), "dynamicrow,verconstrast.id,rowseq");
        Map<Long, List<DynamicObject>> vcreprtMap = new HashMap<>(runIds.size());
        if (dobjs != null) {
            for (DynamicObject obj : dobjs) {
                vcreprtMap.computeIfAbsent(obj.getLong("verconstrast.report.id"),
                        f -> new ArrayList<>(16)).add(obj);
            }
        }

        //版本差异报告-维度自定义成员
        Map<Long, Map<Long, Long>> vcuserdefinedMap = new HashMap<>(16);
        // Reuses the detail filter to read each detail row's user-defined members as detail row
        // id, then dimension id, then member id. A dimension listed twice for one row keeps the
        // last member read.
        dobjs = QueryServiceHelper.query("bgm_versioncontrastreport",
                "id,userdefined.fbasedata_id,userdefined.fbasedataid,userdefined.fbasedataid.dimension.id",
                filter.toArray());
        if (dobjs != null) {
            for (DynamicObject obj : dobjs) {
                vcuserdefinedMap.computeIfAbsent(obj.getLong("id"), f -> new HashMap<>(10))
                        .put(obj.getLong("userdefined.fbasedataid.dimension.id"),
                                obj.getLong("userdefined.fbasedataid"));
            }
        }
        dobjs = null;

        //视图
        Map<Long, Map<String, List<Long>>> templateViews = new HashMap<>(16);
        Set<Long> templateIds = new HashSet<>(10);
        for (DynamicObject report : reportMap.values()) {
            templateIds.add(report.getLong("template.id"));
        }
        if (!templateIds.isEmpty()) {
            filter = new QFilter("id", "in", templateIds);
            dobjs = QueryServiceHelper.query("eb_templateentity",
                    "id,data,dataset.id,model.id", filter.toArray());
            if (dobjs != null) {
                for (DynamicObject template : dobjs) {
                    String data = template.getString("data");
                    IModelCacheHelper cachehelper = ModelCacheContext.getOrCreate(template.getLong("model.id"));
                    // Templates without saved data get no entry, and getMember then receives null
                    // as their view map.
                    if (!StringUtils.isEmpty(data)) {
                        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
                        templateViews.put(template.getLong("id"), new VersionConstrastHelper().buildViewGroupViewsMap(
                                templateModel, template.getLong("dataset.id"), cachehelper, orgViewId));
                    }
                }
            }
        }

        // Each report runs in its own try, so one failing report is logged with its id and the
        // rest of the batch continues.
        for (Long reportId : runIds) {
            try {
                exportObj = innerOneExport(formPlugin, exportObj, reportId, reportMap, vcmainMap, vcreprtMap,
                        vcuserdefinedMap, errorDetail, sheetNames, templateViews);
            } catch (Throwable ex) {
                log.error("innerOneExport-error:" + reportId, ex);
            }
        }
        return exportObj;
    }

    /**
     * Looks up the preloaded records for one report and hands them to the writer chosen by
     * exportType; a report id missing from reportMap is only logged.
     */
    private Object innerOneExport(@NotNull IFormPlugin formPlugin, Object exportObj, Long reportId,
                                  @NotNull Map<Long, DynamicObject> reportMap,
                                  @NotNull Map<Long, DynamicObject> vcmainMap,
                                  @NotNull Map<Long, List<DynamicObject>> vcreprtMap,
                                  @NotNull Map<Long, Map<Long, Long>> vcuserdefinedMap,
                                  @NotNull List<String> errorDetail,
                                  @NotNull Set<String> sheetNames,
                                  Map<Long, Map<String, List<Long>>> templateViews) {

        DynamicObject report = reportMap.get(reportId);
        if (report == null) {
            log.info("innerOneExport-report-null:" + reportId);
            return exportObj;
        }

        List<DynamicObject> vcreports = vcreprtMap.get(reportId);
        DynamicObject vcmain = vcmainMap.get(reportId);
        // The error line is numbered from the current list size, so numbering keeps running across
        // batches: the third report found without data gets number 3.
        if (vcmain == null || vcreports == null || vcreports.isEmpty()) {
            errorDetail.add(ResManager.loadResFormat("%1、%2（%3）的%4（%5）报表",
                    "VersionConstrastExportHelper_8", "epm-eb-formplugin",
                    new Object[]{errorDetail.size() + 1, report.getString("entity.name"),
                            report.getString("entity.number"), report.getString("template.name"),
                            report.getString("template.number")}));
            return exportObj;
        }
        // The returned object becomes the shared workbook for every later report.
        switch (exportType) {
            case EXCEL:
                exportObj = innerOneExportExcel(formPlugin, exportObj, report, vcmain, vcreports, vcuserdefinedMap, sheetNames, templateViews);
                break;
            default:
                break;
        }

        return exportObj;
    }

    /**
     * These styles are created on the workbook passed on first use and then cached on the
     * instance. export passes the same workbook to every call, so the cached styles stay bound to
     * it.
     */
    private XSSFCellStyle textStyle = null;

    private XSSFCellStyle getTextStyle(@NotNull XSSFWorkbook workBook) {
        if (textStyle == null) {
            textStyle = workBook.createCellStyle();
            textStyle.setAlignment(HorizontalAlignment.LEFT);
            textStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            setBorder(textStyle);
            // Format "@" marks the cell as text, so Excel keeps the value as typed instead of
            // converting it.
            textStyle.setDataFormat(workBook.getCreationHelper().createDataFormat().getFormat("@"));
        }
        return textStyle;
    }

    private XSSFCellStyle headerStyle = null;

    private XSSFCellStyle getHeaderStyle(@NotNull XSSFWorkbook workBook) {
        if (headerStyle == null) {
            headerStyle = workBook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            XSSFColor color = workBook.getCreationHelper().createExtendedColor();
            // setARGBHex takes the hex digits without the leading '#', which substring(1) strips.
            color.setARGBHex("#F2F2F2".substring(1));
            headerStyle.setFillForegroundColor(color);
            headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            headerStyle.setDataFormat(workBook.getCreationHelper().createDataFormat().getFormat("@"));

            setBorder(headerStyle);
        }
        return headerStyle;
    }

    private XSSFCellStyle dateStyle = null;

    private XSSFCellStyle getDateStyle(@NotNull XSSFWorkbook workBook) {
        if (dateStyle == null) {
            dateStyle = workBook.createCellStyle();
            dateStyle.setAlignment(HorizontalAlignment.LEFT);
            dateStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            setBorder(dateStyle);
            // Date metric values show as year-month-day in these cells.
            dateStyle.setDataFormat(workBook.getCreationHelper().createDataFormat().getFormat("yyyy-MM-dd"));
        }
        return dateStyle;
    }

    private Map<String, XSSFCellStyle> numberStyles = new HashMap<>(16);

    /**
     * One style is kept per distinct format string, so cells sharing a format share a style. An
     * empty format falls back to two decimals with thousands separators, for example 1234.5 shown
     * as 1,234.50.
     */
    private XSSFCellStyle getNumberStyles(@NotNull XSSFWorkbook workBook, String format) {
        if (StringUtils.isEmpty(format)) {
            log.info("getNumberStyles-format-null");
            format = "#,##0.00";
        }
        XSSFCellStyle style = numberStyles.get(format);
        if (style == null) {
            style = workBook.createCellStyle();
            style.setAlignment(HorizontalAlignment.RIGHT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            setBorder(style);
            style.setDataFormat(workBook.getCreationHelper().createDataFormat().getFormat(format));
            numberStyles.put(format, style);
        }
        return style;
    }

    private void setBorder(@NotNull XSSFCellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }

    /**
     * Writes one sheet: an optional interpretation row, a unit row, three header rows, then one
     * row per detail record. Columns are the dataset dimensions without Version and DataType,
     * followed by the remaining show columns.
     */
    private Object innerOneExportExcel(@NotNull IFormPlugin formPlugin, Object exportObj, @NotNull DynamicObject report,
                                       @NotNull DynamicObject vcmain, @NotNull List<DynamicObject> vcreports,
                                       @NotNull Map<Long, Map<Long, Long>> vcuserdefinedMap,
                                       @NotNull Set<String> sheetNames, Map<Long, Map<String, List<Long>>> templateViews) {

        XSSFWorkbook workBook = (XSSFWorkbook) exportObj;
        // The first written report creates the workbook; later reports add sheets to it.
        if (workBook == null) {
            workBook = new XSSFWorkbook();
            exportObj = workBook;
        }

        XSSFCellStyle style = getTextStyle(workBook);
        XSSFCellStyle headerStyle = getHeaderStyle(workBook);
        XSSFCellStyle dateStyle = getDateStyle(workBook);

        String baseSheetName = ResManager.loadResFormat("%1-%2-版本差异报告",
                "VersionConstrastExportHelper_2", "epm-eb-formplugin",
                new Object[]{report.getString("template.name"), report.getString("entity.name")});

        // Characters FileUtil treats as special are replaced with '-' before the name is used.
        baseSheetName = FileUtil.filterSpecialCharacter(baseSheetName, "-");
        String sheetName = baseSheetName;
        int index = 1;
        String sheetidx;
        // Duplicate names are tried with " (1)", " (2)" and so on until unused; sheetNames is
        // made once in export and shared across all batches of runIds.
        while (sheetNames.contains(sheetName)) {
            sheetidx = " (" + index++ + ")";
            // The base is cut so name plus suffix stay within 30 characters. With suffix " (1)", a
            // 40-character base keeps its first 26 characters, giving 30 in all; a 10-character
            // base is kept whole.
            sheetName = baseSheetName.substring(0, Math.min(baseSheetName.length(), 30 - sheetidx.length())) + sheetidx;
        }
        XSSFSheet sheet = workBook.createSheet(sheetName);
        // Recorded so later reports, including those in later batches, pick another name.
        sheetNames.add(sheetName);

        Long datasetId = report.getLong("template.dataset.id");
        IModelCacheHelper cachehelper = ModelCacheContext.getOrCreate(report.getLong("model.id"));
        List<Dimension> dimensions = cachehelper.getDimensionList(datasetId);
        dimensions = new ArrayList<>(dimensions);                                           //复制一份，避免影响缓存

        // Version and DataType are dropped from the columns because the two compared versions and
        // data types appear in the header rows instead.
        Iterator<Dimension> it = dimensions.iterator();
        while (it.hasNext()) {
            Dimension d = it.next();
            if (SysDimensionEnum.Version.getNumber().equals(d.getNumber())
                    || SysDimensionEnum.DataType.getNumber().equals(d.getNumber())) {
                it.remove();
            }
        }

        List<String> showColumns = getShowColumns((AbstractFormPlugin) formPlugin);
        int dimsize = dimensions.size();
        // Without interpretation text, row 0 stays empty, the unit is in row 1, headers fill rows
        // 2 to 4 and data starts at row 5. With it, row 0 holds the text and everything else moves
        // down one row.
        int startRowIndex = 2;
        int unitRow = 1;
        // Interpretation text is written only when requested and present, converted to plain text
        // and merged across row 0.
        if (isShowGpt && StringUtils.isNotEmpty(vcmain.getString("gptresult"))) {
            startRowIndex = 3;
            unitRow = 2;
            XSSFRow gptrow = sheet.createRow(0);
            for (int c = 0; c <= dimsize + showColumns.size() - 2; c++) {
                gptrow.createCell(c);
            }
            gptrow.getCell(0).setCellValue(VersionConstractGptHelper.convertToText(vcmain.getString("gptresult")));
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, dimsize + showColumns.size() - 2));
        }

        // The unit is stored as an index string for DataUnitEnum, and an empty value means YUAN,
        // which the unit line shows as "--". A non-numeric value makes parseInt throw, and
        // innerExport logs the failure for this report.
        DataUnitEnum unit = DataUnitEnum.YUAN;
        if (StringUtils.isNotEmpty(vcmain.getString("unit"))) {
            unit = DataUnitEnum.getEnumByIndex(Integer.parseInt(vcmain.getString("unit")));
        }
        sheet.createRow(unitRow).createCell(0).setCellValue(ResManager.loadResFormat("单位：%1",
                "VersionConstrastExportHelper_3", "epm-eb-formplugin",
                new Object[]{DataUnitEnum.YUAN == unit ? "--" : unit.getName()}));

        // Removed from the shared list, so every column index below counts only the remaining show
        // columns. Later sheets already see the list without it.
        showColumns.remove("member");

        XSSFRow head1 = sheet.createRow(startRowIndex);
        XSSFRow head2 = sheet.createRow(startRowIndex + 1);
        XSSFRow head3 = sheet.createRow(startRowIndex + 2);
        // Every cell of the three header rows is created with the header style, including cells
        // that the merges below will cover.
        for (int r = startRowIndex; r <= startRowIndex + 2; r++) {
            for (int c = 0; c <= dimsize + showColumns.size() - 1; c++) {
                sheet.getRow(r).createCell(c).setCellStyle(headerStyle);
            }
        }

        // The block over all dimension columns spans the first two header rows and holds the
        // dimension-group caption; the third row carries each dimension's name.
        sheet.addMergedRegion(new CellRangeAddress(startRowIndex, startRowIndex + 1, 0, dimensions.size() - 1));

        // The value and note of one side share a caption, so their cells are merged in header rows
        // one and two when both columns are shown. With 5 dimensions and curvalue, curnote at
        // indexes 0 and 1, columns 5 and 6 are merged.
        int index1 = showColumns.indexOf("curvalue");
        int index2 = showColumns.indexOf("curnote");
        if (index1 >= 0 && index2 >= 0) {
            sheet.addMergedRegion(new CellRangeAddress(startRowIndex, startRowIndex,
                    dimensions.size() + index1, dimensions.size() + index2));
        }
        if (index1 >= 0 && index2 >= 0) {
            sheet.addMergedRegion(new CellRangeAddress(startRowIndex + 1, startRowIndex + 1,
                    dimensions.size() + index1, dimensions.size() + index2));
        }

        // The same merge is done for the target side's value and note columns.
        index1 = showColumns.indexOf("targetvalue");
        index2 = showColumns.indexOf("targetnote");
        if (index1 >= 0 && index2 >= 0) {
            sheet.addMergedRegion(new CellRangeAddress(startRowIndex, startRowIndex,
                    dimensions.size() + index1, dimensions.size() + index2));
        }
        if (index1 >= 0 && index2 >= 0) {
            sheet.addMergedRegion(new CellRangeAddress(startRowIndex + 1, startRowIndex + 1,
                    dimensions.size() + index1, dimensions.size() + index2));
        }

        // Difference and difference rate have a single caption each, so their column is merged
        // down all three header rows.
        index1 = showColumns.indexOf("diffvalue");
        if (index1 > 0) {
            sheet.addMergedRegion(new CellRangeAddress(startRowIndex, startRowIndex + 2,
                    dimensions.size() + index1, dimensions.size() + index1));
        }
        index1 = showColumns.indexOf("diffrate");
        if (index1 > 0) {
            sheet.addMergedRegion(new CellRangeAddress(startRowIndex, startRowIndex + 2,
                    dimensions.size() + index1, dimensions.size() + index1));
        }

        head1.getCell(0).setCellValue(ResManager.loadKDString("维度组合信息",
                "VersionConstrastExportHelper_4", "epm-eb-formplugin", new Object[0]));

        // Value and note cells get the same caption, so the merged area shows it whichever cell
        // comes first. The third row tells value from note.
        for (int c = 0; c < showColumns.size(); c++) {
            String column = showColumns.get(c);
            if ("curvalue".equals(column) || "curnote".equals(column)) {
                head1.getCell(dimsize + c).setCellValue(
                        ResManager.loadResFormat("当前：%1",
                                "VersionConstrastExportHelper_5", "epm-eb-formplugin",
                                new Object[]{vcmain.getString("curversion.name")}));
                head2.getCell(dimsize + c).setCellValue(vcmain.getString("curdatatype.name"));
                if ("curvalue".equals(column)) {
                    head3.getCell(dimsize + c).setCellValue(ResManager.loadKDString("值",
                            "VersionConstrastPlugin_5", "epm-eb-formplugin", new Object[0]));
                } else {
                    head3.getCell(dimsize + c).setCellValue(ResManager.loadKDString("批注",
                            "VersionConstrastPlugin_6", "epm-eb-formplugin", new Object[0]));
                }
            } else if ("targetvalue".equals(column) || "targetnote".equals(column)) {
                head1.getCell(dimsize + c).setCellValue(vcmain.getString("targetversion.name"));
                head2.getCell(dimsize + c).setCellValue(vcmain.getString("targetdatatype.name"));
                if ("targetvalue".equals(column)) {
                    head3.getCell(dimsize + c).setCellValue(ResManager.loadKDString("值",
                            "VersionConstrastPlugin_5", "epm-eb-formplugin", new Object[0]));
                } else {
                    head3.getCell(dimsize + c).setCellValue(ResManager.loadKDString("批注",
                            "VersionConstrastPlugin_6", "epm-eb-formplugin", new Object[0]));
                }
            } else if ("diffvalue".equals(column)) {
                head1.getCell(dimsize + c).setCellValue(ResManager.loadKDString("差异",
                        "VersionConstrastPlugin_7", "epm-eb-formplugin", new Object[0]));
            } else if ("diffrate".equals(column)) {
                head1.getCell(dimsize + c).setCellValue(ResManager.loadKDString("差异率",
                        "VersionConstrastPlugin_8", "epm-eb-formplugin", new Object[0]));
            }
        }
        // Dimension names go in the third header row, under the merged dimension-group caption.
        for (int d = 0; d < dimensions.size(); d++) {
            head3.getCell(d).setCellValue(dimensions.get(d).getName());
        }

        VersionConstrastHelper helper = new VersionConstrastHelper();
        // One data object is rebuilt from each detail row and used to find that row's metric data
        // type and number format.
        VersionConstrastData data = new VersionConstrastData();

        // With sorttype 1, floating rows go first and the rest are ordered by colseq; otherwise
        // the query order is kept.
        if (vcreports != null && "1".equals(vcmain.getString("sorttype"))) {
            vcreports.sort((f1, f2) -> {
                if (f1.getBoolean("dynamicrow")) {                  //浮动行排最前面
                    return -1;
                } else if (f2.getBoolean("dynamicrow")) {
                    return 1;
                } else {
                    return Integer.compare(f1.getInt("colseq"), f2.getInt("colseq"));
                }
            });
        }

        // Data starts right below the third header row.
        int rowindex = startRowIndex + 3;
        for (DynamicObject vcreport : vcreports) {
            XSSFRow row = sheet.createRow(rowindex++);
            // A floating row summarises extra rows in the target. Its diffvalue is the row count
            // put into the sentence, and the row gets two merged blocks: one over the dimension
            // columns, one over the value columns.
            if (vcreport.getBoolean("dynamicrow")) {
                // A centred copy, made so the shared text style keeps its left alignment for
                // normal rows.
                XSSFCellStyle floatstyle = style.copy();
                floatstyle.setAlignment(HorizontalAlignment.CENTER);
                for (int d = 0; d <= dimsize + showColumns.size() - 1; d++) {
                    row.createCell(d).setCellStyle(floatstyle);
                }
                row.getCell(0).setCellValue(ResManager.loadKDString("差异的浮动行",
                        "VersionConstrastHelper_3", "epm-eb-formplugin", new Object[0]));
                String tips = ResManager.loadResFormat("%1%2比%3%4多%5行内容。",
                        "VersionConstrastHelper_4", "epm-eb-formplugin",
                        new Object[]{
                                vcmain.getString("targetversion.name"), vcmain.getString("targetdatatype.name"),
                                vcmain.getString("curversion.name"), vcmain.getString("curdatatype.name"),
                                vcreport.getString("diffvalue")
                        });
                row.getCell(dimsize).setCellValue(tips);

                sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), 0, dimensions.size() - 1));
                sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(),
                        dimensions.size(), dimensions.size() + showColumns.size() - 1));

            } else {
                // Each dimension cell shows a member name. User-defined dimensions take the member
                // from vcuserdefinedMap; others read the field named after the dimension number in
                // lower case plus ".id", so a dimension numbered Entity reads entity.id.
                for (int d = 0; d < dimsize; d++) {
                    Dimension dim = dimensions.get(d);
                    row.createCell(d).setCellStyle(style);
                    Long memberid = null;
                    Map<Long, Long> userdefineds = vcuserdefinedMap.get(vcreport.getLong("id"));
                    if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                        memberid = userdefineds == null ? null : userdefineds.get(dim.getId());
                    } else {
                        memberid = vcreport.getLong(dim.getNumber().toLowerCase() + ".id");
                    }
                    // With no member id, or a member getMember cannot resolve, the cell stays
                    // empty but styled.
                    if (IDUtils.isNotNull(memberid)) {
                        Member m = new VersionConstrastHelper().getMember(dim.getNumber(), memberid, templateViews.get(report.getLong("template.id")), cachehelper);
                        if (m != null) {
                            row.getCell(d).setCellValue(m.getName());
                        }
                    }
                }
                // The metric data type decides how every value cell in this row is written.
                data.build(vcreport);
                helper.setMetricDataType(cachehelper, getMetricDataTypes(cachehelper), data);
                boolean isNumber = MetricDataTypeEnum.isNumber(data.getMetricDataType().getIndex());
                boolean isDate = MetricDataTypeEnum.isDate(data.getMetricDataType().getIndex());

                for (int c = 0; c < showColumns.size(); c++) {
                    String column = showColumns.get(c);
                    // Detail fields are named like the show columns, in lower case.
                    String value = vcreport.getString(showColumns.get(c).toLowerCase());
                    // Notes are always written as text, cut to fit an Excel cell.
                    if ("targetnote".equalsIgnoreCase(column) || "curnote".equalsIgnoreCase(column)) {
                        row.createCell(dimsize + c).setCellValue(checkExcelLength(value));
                        row.getCell(dimsize + c).setCellStyle(style);
                    } else {
                        // Numeric metrics use one style per number format, with a separate format
                        // for the rate column. A null converted value leaves the cell blank. A
                        // conversion that throws is logged, and the raw string is written instead.
                        if (isNumber) {
                            boolean isRate = "diffrate".equalsIgnoreCase(column);
                            row.createCell(dimsize + c).setCellStyle(getNumberStyles(workBook, helper.getNumberFormat(data, isRate)));
                            try {
                                BigDecimal v = helper.getNumberValue(data, value, isRate);
                                if (v != null) {
                                    row.getCell(dimsize + c).setCellValue(v.doubleValue());
                                }
                            } catch (Throwable ex) {
                                log.error(ex);
                                row.getCell(dimsize + c).setCellValue(value);
                            }
                        } else {
                            // For date and text metrics, the difference and rate columns get no
                            // value.
                            if (isDate) {
                                row.createCell(dimsize + c).setCellValue(
                                        "diffvalue".equals(column) || "diffrate".equals(column) ?
                                                null : helper.getDateValue(value));
                                row.getCell(dimsize + c).setCellStyle(dateStyle);
                            } else {
                                row.createCell(dimsize + c).setCellValue(
                                        "diffvalue".equals(column) || "diffrate".equals(column) ?
                                                null : checkExcelLength(value));
                                row.getCell(dimsize + c).setCellStyle(style);
                            }
                        }
                    }
                }

            }

        }

        return workBook;
    }

    /**
     * Excel caps a cell at 32767 characters, so text of 32700 characters or more is cut to its
     * first 32700. A 40000-character note keeps 32700 characters, and null passes through.
     */
    private String checkExcelLength(String string) {
        if (string != null && string.length() >= 32700) {
            return string.substring(0, 32700);
        }
        return string;
    }

    /**
     * 按调用的表单收集选中行的报表id并导出
     */
    public void exportBatch(AbstractFormPlugin listPlugin, IDataModel dataModel) {
        // Each supported page keeps the report process id in a different grid and field. Empty ids
        // are logged and skipped, and any other page type adds nothing.
        List<Long> reportIds = new ArrayList<>();
        // Report preparation list: selected rows of billlist_entity, with the id taken from
        // process.id.
        if (listPlugin instanceof ReportPreparationListPlugin) {
            EntryGrid control = (EntryGrid) listPlugin.getView().getControl("billlist_entity");
            int[] selectRows = control.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    DynamicObject entryRowEntity = dataModel.getEntryRowEntity("billlist_entity", selectRow);
                    long reportProcessId = entryRowEntity.getLong("process.id");
                    if (IDUtils.isEmptyLong(reportProcessId)) {
                        log.info("reportid-is-null");
                    } else {
                        reportIds.add(reportProcessId);
                    }
                }
            }

        } else if (listPlugin instanceof ReportQueryListPagePlugin) {
            // Report query list: selected rows of the report list control, with the id taken from
            // repid; rows without data are logged.
            ReportList reportList = (ReportList) listPlugin.getView().getControl("reportlistap");
            int[] selectedRows = reportList.getEntryState().getSelectedRows();
            if (selectedRows != null && selectedRows.length > 0) {
                for (int rowIndex : selectedRows) {
                    DynamicObject rowData = reportList.getReportModel().getRowData(rowIndex);
                    if (rowData == null) {
                        log.error("rowdata-is-null");
                    } else {
                        Long repid = rowData.getLong("repid");
                        if (IDUtils.isNotNull(repid)) {
                            reportIds.add(repid);
                        } else {
                            log.info("reportid-is-null");
                        }
                    }
                }
            }
        } else if (listPlugin instanceof BgTaskExecutePlugin) {
            // Task execution page: selected rows of entryentity, with the id taken from
            // reportprocess.id.
            EntryGrid entryGrid = (EntryGrid) listPlugin.getView().getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length > 0) {
                for (int rowIndex : rows) {
                    DynamicObject entryRowEntity = dataModel.getEntryRowEntity("entryentity", rowIndex);
                    if (entryRowEntity == null) {
                        log.error("rowdata-is-null");
                    } else {
                        Long repid = entryRowEntity.getLong("reportprocess.id");
                        if (IDUtils.isNotNull(repid)) {
                            reportIds.add(repid);
                        } else {
                            log.info("reportid-is-null");
                        }
                    }
                }
            }
        } else if (listPlugin instanceof ApproveBillEditPlugin) {
            // Approval bill: reads the selection in its embedded template report view. A
            // bgm_rptpreparation view uses billlist_entity and process.id, any other view uses
            // entryentity and reportprocess.id, and without that view nothing is collected.
            ApproveBillEditPlugin editPlugin = (ApproveBillEditPlugin) listPlugin;
            IFormView tplReportView = editPlugin.getTplReportView();
            if (tplReportView != null) {
                String formId = tplReportView.getEntityId();
                String entityKey;
                String reportField;
                if ("bgm_rptpreparation".equals(formId)) {
                    entityKey = "billlist_entity";
                    reportField = "process.id";
                } else {
                    entityKey = "entryentity";
                    reportField = "reportprocess.id";
                }
                EntryGrid control = (EntryGrid) tplReportView.getControl(entityKey);
                int[] selectRows = control.getSelectRows();
                if (selectRows != null && selectRows.length > 0) {
                    for (int rowIndex : selectRows) {
                        DynamicObject entryRowEntity = tplReportView.getModel().getEntryRowEntity(entityKey, rowIndex);
                        Long reportId = entryRowEntity.getLong(reportField);
                        if (IDUtils.isNotNull(reportId)) {
                            reportIds.add(reportId);
                        } else {
                            log.info("reportid-is-null");
                        }
                    }
                }
            }
        }

        // An empty selection only shows a tip; otherwise all ids go through export together and
        // end up in one workbook.
        if (reportIds.isEmpty()) {
            listPlugin.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要导出的行。",
                            "VersionConstrastExportHelper_6", "epm-eb-formplugin", new Object[0]));
        } else {
            export(listPlugin, reportIds);
        }
    }

    /**
     * True when the view was opened with a custom parameter named exportflag, whatever its value;
     * a null view or show parameter gives false.
     */
    public static boolean isExport(IFormView view) {
        return view != null && view.getFormShowParameter() != null
                && view.getFormShowParameter().getCustomParam("exportflag") != null;
    }

}
