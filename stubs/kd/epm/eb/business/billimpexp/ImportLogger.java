// Stand-in, not the real class: the errors of one bill import (row, column, text); writeLog2Sheet writes each row's
// errors into the cell after the row's last one.
package kd.epm.eb.business.billimpexp;

import org.apache.poi.ss.usermodel.Sheet;

public class ImportLogger {

    private final java.util.List<Object> logInfos = new java.util.ArrayList<>();

    private final java.util.Map<Integer, StringBuilder> rowInfos = new java.util.TreeMap<>();

    public java.util.List<Object> getLogInfos() {
        return logInfos;
    }

    public void addLog(String colKey, String errorInfo, int rowIndex) {
        logInfos.add((rowIndex + 1) + (colKey == null ? "" : " " + colKey) + ": " + errorInfo);
        rowInfos.computeIfAbsent(Math.max(rowIndex, 0), k -> new StringBuilder()).append(errorInfo).append('\n');
    }

    public void writeLog2Sheet(Sheet sheet) {
        rowInfos.forEach((rowIndex, info) -> {
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
            row.createCell(Math.max(row.getLastCellNum(), 0)).setCellValue(info.toString().trim());
        });
    }
}
