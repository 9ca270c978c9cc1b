package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * A business field value for the entry's business field column: for row {@code rowIndex}, or for
 * every row when the index is -1.
 */
public class UpBizFieldValEvent extends PCPageEvent {

    private String fieldVal;
    /**
     * -1 applies the value to every row. The constructor leaves it at -1, so call setRowIndex to
     * target a single row.
     */
    private int rowIndex = -1;

    public UpBizFieldValEvent() {
    }

    public UpBizFieldValEvent(String fieldVal) {
        this.fieldVal = fieldVal;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getFieldVal() {
        return fieldVal;
    }
}
