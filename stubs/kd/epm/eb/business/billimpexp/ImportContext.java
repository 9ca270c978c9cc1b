// Stand-in, not the real class: the state of one bill import (row index of each object, bills with errors, its
// logger: an error added marks the bill being read).
package kd.epm.eb.business.billimpexp;

import java.util.Map;

public class ImportContext {

    private Map<Long, Integer> rowIndexIdMap;

    private final java.util.Set<Integer> errorBillSeqs = new java.util.HashSet<>();

    private boolean currentBillHasError;

    private final ImportLogger importLogger = new ImportLogger();

    public ImportContext() {
    }

    public ImportContext(String fileUrl) {
    }

    public void setRowIndexIdMap(Map rowIndexIdMap) {
        this.rowIndexIdMap = rowIndexIdMap;
    }

    public Map<Long, Integer> getRowIndexIdMap() {
        return rowIndexIdMap;
    }

    public void setColGroup(BillColGroup billColGroup) {
    }

    public void setAllColGroupName(Map allColGroupName) {
    }

    public void setAllColInfo(Map allColInfo) {
    }

    public java.util.Set<Integer> getErrorBillSeqs() {
        return errorBillSeqs;
    }

    public ImportLogger getImportLogger() {
        return importLogger;
    }

    public void addErrorInfo(String colKey, String errorInfo, int rowIndex) {
        importLogger.addLog(colKey, errorInfo, rowIndex);
        currentBillHasError = true;
    }

    public void setCurrentBillHasError(boolean currentBillHasError) {
        this.currentBillHasError = currentBillHasError;
    }

    public boolean isCurrentBillHasError() {
        return currentBillHasError;
    }
}
