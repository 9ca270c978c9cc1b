// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.billimpexp;

import java.util.Map;

public class ImportContext {

    public ImportContext() {
    }

    public ImportContext(String fileUrl) {
    }

    public void setRowIndexIdMap(Map rowIndexIdMap) {
    }

    public void setColGroup(BillColGroup billColGroup) {
    }

    public void setAllColGroupName(Map allColGroupName) {
    }

    public void setAllColInfo(Map allColInfo) {
    }

    public Object getErrorBillSeqs() {
        return null;
    }

    public ImportLogger getImportLogger() {
        return null;
    }

    public void addErrorInfo(String colKey, String errorInfo, int rowIndex) {
    }

    public void setCurrentBillHasError(boolean flag) {
    }

    public boolean isCurrentBillHasError() {
        return false;
    }
}
