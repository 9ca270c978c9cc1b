/*
 * Exports a white list's entry rows to an xlsx workbook. It returns null without doing any work
 * when the view or the object is null. When there are no entries, it shows a tip on the view and
 * returns null. Otherwise it writes a header row and one row per entry into a single sheet, then
 * hands the workbook to ImportAndExportUtil.writeFile and returns its result. The useextbiz flag
 * picks the header: three columns, or six when auxiliary data is enabled.
 */
package kd.epm.eb.formplugin.mapping;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.epm.eb.business.utils.ImportAndExportUtil;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

class WhiteListExport {

    /**
     * The returned string comes straight from writeFile; an IOException there surfaces as a
     * KDException, not as a null return.
     */
    public String export(IFormView view,DynamicObject whitelist) {
        if (view == null || whitelist == null) {
            return null;
        }
        DynamicObjectCollection entries = whitelist.getDynamicObjectCollection("entryentity");
        if(entries == null || entries.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("暂无可导出的数据。", "WhiteSetListPlugin_16", "epm-eb-formplugin", new Object[0]));
            return null;
        }

        boolean useExtBiz = whitelist.getBoolean("useextbiz");
        XSSFWorkbook workBook = new XSSFWorkbook();
        // 创建工作表
        XSSFSheet sheet = workBook.createSheet();
        // 设置单元格样式
        XSSFCellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        // Header cells are centered, while data cells use the left-aligned style created just
        // above.
        XSSFCellStyle headerStyle = workBook.createCellStyle();
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        List<String> header = new ArrayList<>();
        header.add(ResManager.loadKDString("业务基础资料*", "WhiteListPlugin_42", "epm-eb-formplugin", new Object[0]));
        header.add(ResManager.loadKDString("业务基础资料编码*", "WhiteSetListPlugin_10", "epm-eb-formplugin", new Object[0]));
        header.add(ResManager.loadKDString("业务基础资料名称", "WhiteSetListPlugin_9", "epm-eb-formplugin", new Object[0]));
        if (useExtBiz) {
            header.add(ResManager.loadKDString("辅助业务基础资料", "DimMappingImportPlugin_27", "epm-eb-formplugin", new Object[0]));
            header.add(ResManager.loadKDString("辅助业务基础资料编码", "WhiteSetListPlugin_12", "epm-eb-formplugin", new Object[0]));
            header.add(ResManager.loadKDString("辅助业务基础资料名称", "WhiteSetListPlugin_11", "epm-eb-formplugin", new Object[0]));
        }
        XSSFRow row = sheet.createRow(0);
        for (int i = 0; i < header.size(); i++) {
            // POI measures column width in 1/256 of a character, so 5000 is about 19 characters
            // per column.
            sheet.setColumnWidth(i, 5000);
            XSSFCell cell = row.createCell(i, CellType.STRING);
            cell.setCellValue(header.get(i));
            cell.setCellStyle(headerStyle);
        }

        List<String[]> whiteLists= Lists.newArrayListWithExpectedSize(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            // The array always has six slots; with auxiliary data off, slots 3 to 5 stay null, yet
            // the write loop below still creates a cell for each of the six positions.
            String[] whiteSet = new String[6];
            whiteSet[0] = entry.getString("biztype");
            whiteSet[1] = entry.getString("biznumber");
            whiteSet[2] = entry.getString("bizname");

            if (useExtBiz) {
                whiteSet[3] = entry.getString("extbiztype");
                whiteSet[4] = entry.getString("extbiznumber");
                whiteSet[5] = entry.getString("extbizname");
            }
            whiteLists.add(whiteSet);
        }

        // 构建表内容
        int in = whiteLists.size();
        for (int i = 0; i < in; i++) {
            String[] whiteSet = whiteLists.get(i);
            // Data rows start at sheet row 1 because row 0 holds the header.
            row = sheet.createRow(i + 1);
            for (int j = 0; j < whiteSet.length; j++) {
                XSSFCell cell = row.createCell(j, CellType.STRING);
                cell.setCellStyle(style);
                cell.setCellValue(whiteSet[j]);
            }
        }
        try {
            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("控制白名单-导出数据", "WhiteSetListPlugin_15", "epm-eb-formplugin", new Object[0]));
        } catch (IOException ex) {
            // Any write failure is rethrown as a system-error KDException that keeps the original
            // exception as its cause.
            throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
        }
    }
}
