// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class RowDataStatus {

    public RowDataStatus() {
    }

    public RowDataStatus(boolean isDetail, Object rowIndex, boolean flag) {
    }

    public int getRowIndex() {
        return 0;
    }

    public boolean isDetail() {
        return false;
    }

    public boolean isNewEdit() {
        return false;
    }

    public Object setNewEdit(boolean newEdit) {
        return null;
    }

    public void setRowIndex(int value) {
    }
}
