/*
 * Builds a one-sheet Excel workbook from a list of check report records and hands it to the
 * browser as a download. exportResultData lays out five columns, with a header row and then one
 * wrapped-text row per report. For each report it maps the numeric result code to a localized
 * verdict and assembles a multi-line description from template, check name, number, an optional
 * explanation, the range and the formula values. setCellValue writes every cell as text in one
 * shared style. writeFile serializes the workbook in memory, stores it in the temporary file cache
 * and returns a URL that the form view is told to download.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExamineResultExportUtil {
    /**
     * Breaks lines inside the wrapped description cell; falls back to a newline character when the
     * system property is absent.
     */
    private static final String lineSeparator = System.getProperty("line.separator", "\n");

    /**
     * The list must not be null, since its size is read directly; an empty list still produces a
     * file with only the header row. An IOException while writing is rethrown as a business
     * exception with a localized message.
     */
    public static void exportResultData(List<ExamineCheckReportV2> examineCheckReportV2s, IFormView formView) {
        // 创建一个 Excel
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        // Column widths are in 1/256ths of a character width, so 1280 gives about 5 characters for
        // the index, 2560 gives 10, 38400 gives 150 for the long description, 10240 gives 40 and
        // 5120 gives 20.
        sheet.setColumnWidth(0, 1280);
        sheet.setColumnWidth(1, 2560);
        sheet.setColumnWidth(2, 38400);
        sheet.setColumnWidth(3, 10240);
        sheet.setColumnWidth(4, 5120);
        workbook.setSheetName(0, ResManager.loadKDString("勾稽检查结果", "ExamineResultPlugin_0", "epm-eb-formplugin"));
        // 设置表头
        Row row = sheet.createRow(0);
        // One style is shared by every cell, header included, so all text wraps within the fixed
        // column widths.
        CellStyle cellStyle = workbook.createCellStyle();
        // 设置自动换行
        cellStyle.setWrapText(true);

        setCellValue(sheet, row, cellStyle, 0, ResManager.loadKDString("序号", "ExamineResultPlugin_1", "epm-eb-formplugin"));
        setCellValue(sheet, row, cellStyle, 1, ResManager.loadKDString("校验影响", "ExamineResultPlugin_2", "epm-eb-formplugin"));
        setCellValue(sheet, row, cellStyle, 2, ResManager.loadKDString("检查过程信息", "ExamineResultPlugin_3", "epm-eb-formplugin"));
        setCellValue(sheet, row, cellStyle, 3, ResManager.loadKDString("批注信息", "ExamineResultPlugin_4", "epm-eb-formplugin"));
        setCellValue(sheet, row, cellStyle, 4, ResManager.loadKDString("批注时间", "ExamineResultPlugin_10", "epm-eb-formplugin"));

        // 循环写入数据
        for (int i = 0; i < examineCheckReportV2s.size(); i++) {
            // Data rows start at index 1 under the header; the 45-point height leaves room for the
            // wrapped multi-line description.
            Row rowData = sheet.createRow(i + 1);
            rowData.setHeightInPoints(45);
            ExamineCheckReportV2 reportV2 = examineCheckReportV2s.get(i);
            // The sequence number is 1-based: the third report (i = 2) goes to row index 3 and
            // shows the number 3.
            setCellValue(sheet, rowData, cellStyle, 0, (i + 1));
            String result = "";
            // Result codes map to verdicts: 50 means submission is not allowed, 45 and 60 require
            // an annotation, and 40 is only a hint. Every other code, including unknown ones, is
            // shown as passed.
            if (50 == reportV2.getResult()) {
                result = ResManager.loadKDString("不允许提交", "ExamineResultPlugin_5", "epm-eb-formplugin");
            } else if (45 == reportV2.getResult() || 60 == reportV2.getResult()) {
                result = ResManager.loadKDString("要求批注", "ExamineResultPlugin_6", "epm-eb-formplugin");
            } else if (40 == reportV2.getResult()) {
                result = ResManager.loadKDString("仅提示", "ExamineResultPlugin_7", "epm-eb-formplugin");
            } else {
                result = ResManager.loadKDString("通过", "ExamineResultPlugin_8", "epm-eb-formplugin");
            }

            setCellValue(sheet, rowData, cellStyle, 1, result);
            // Rebuilds the formula text from the display panel items. Each non-null item is
            // re-parsed into an ExprPanel; member items contribute their value and all others
            // their display string. The pieces are concatenated with no separator, and a null
            // panel list gives an empty formula.
            String formula = reportV2.getShowPanel() == null ? "" : reportV2.getShowPanel().stream()
                    .filter(Objects::nonNull)
                    .map(showPanelItem -> {
                        ExprPanel panel = JSONObject.parseObject(showPanelItem.toJSONString(), ExprPanel.class);
                        if (ExprPanelTypeEnum.Member == panel.getType()) {
                            return panel.getValue();
                        } else {
                            return panel.getShowString();
                        }
                    })
                    .collect(Collectors.joining());

            // The separator appended to the range makes the formula part start on a new line of
            // the wrapped cell.
            String v2 = ResManager.loadResFormat("检查范围：%1公式：%2，左式= %3，右式= %4，比较符号 %5，差额= %6", "ExamineResultPlugin_9", "epm-eb-formplugin",
                    reportV2.getDimRange() + lineSeparator,
                    formula, reportV2.getLeftValue(), reportV2.getRightValue(),
                    reportV2.getSymbol(), reportV2.getDifference());
            StringBuilder valueStringBuilder = new StringBuilder();
            // Template name, check name and number are joined with no separator between them. Next
            // comes an explanation line, only when one exists, and last the range, formula and
            // values line.
            valueStringBuilder.append(reportV2.getTemplateName());
            valueStringBuilder.append(reportV2.getExamineName());
            valueStringBuilder.append(reportV2.getExamineNumber());
            if (StringUtils.isNotEmpty(reportV2.getExamineExplain())) {
                valueStringBuilder.append(lineSeparator);
                String tipString = ResManager.loadKDString("提示说明：", "ExamineCrossI18N_13", "epm-eb-formplugin");
                valueStringBuilder.append(tipString);
                valueStringBuilder.append(reportV2.getExamineExplain());
            }
            valueStringBuilder.append(lineSeparator);
            valueStringBuilder.append(v2);
            setCellValue(sheet, rowData, cellStyle, 2, valueStringBuilder.toString());
            // Null annotation fields become empty cells through setCellValue.
            setCellValue(sheet, rowData, cellStyle, 3, reportV2.getAnnotationRemark());
            setCellValue(sheet, rowData, cellStyle, 4, reportV2.getAnnotationTime());
        }
        try {
            String url = writeFile(workbook, ResManager.loadKDString("勾稽检查结果", "ExamineResultPlugin_0", "epm-eb-formplugin"));
            // An empty URL from the cache means no download action is sent to the client.
            if (StringUtils.isNotEmpty(url)) {
                IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
                proxy.addAction("download", url);
            }
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("导出文件报错。", "ExamineResultPlugin_15", "epm-eb-formplugin"));
        }
    }

    /**
     * Every value is stored as a string through toString, so numbers such as the row index are
     * written as text, and null becomes an empty string.
     */
    private static void setCellValue(Sheet sheet, Row row, CellStyle cellStyle, int colIndex, Object value) {
        // 创建新单元格
        Cell cell = row.createCell(colIndex);
        // 设置单元格样式
        cell.setCellStyle(cellStyle);
        // 设置单元格值
        cell.setCellValue(value == null ? "" : value.toString());
    }

    /**
     * Buffers the whole workbook in memory and copies it into a byte array before saving it under
     * the given name with an .xlsx suffix. Both streams are closed in finally even when writing or
     * saving fails.
     */
    private static String writeFile(Workbook workbook, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream ins = null;
        try {
            outStream = new ByteArrayOutputStream();
            workbook.write(outStream);
            outStream.flush();
            ins = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", ins, 10000);
        } finally {
            if (outStream != null)
                outStream.close();
            if (ins != null)
                ins.close();
        }
    }
}
