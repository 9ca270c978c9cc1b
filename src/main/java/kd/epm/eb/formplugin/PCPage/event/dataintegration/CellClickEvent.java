/*
 * The three-argument constructor sets the clicked cell's row index, column key and ref flag
 * together. Neither constructor sets currentNumbVal, so it stays null until setCurrentNumbVal is
 * called.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * A member cell of the mapping entry was clicked; the child page opens the member F7 for it.
 */
public class CellClickEvent extends PCPageEvent {

    /**
     * An int that starts at 0 under the no-argument constructor, so an unset index reads as the
     * first row.
     */
    private int currentRowIndex;
    private String colKey;
    private boolean isRef;
    private String currentNumbVal;

    public CellClickEvent() {
    }

    public CellClickEvent(int currentRowIndex, String colKey, boolean isRef) {
        this.currentRowIndex = currentRowIndex;
        this.colKey = colKey;
        this.isRef = isRef;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public void setCurrentRowIndex(int currentRowIndex) {
        this.currentRowIndex = currentRowIndex;
    }

    public String getColKey() {
        return colKey;
    }

    public void setColKey(String colKey) {
        this.colKey = colKey;
    }

    public boolean isRef() {
        return isRef;
    }

    /**
     * Writes the isRef field that isRef() reads.
     */
    public void setRef(boolean ref) {
        isRef = ref;
    }

    public String getCurrentNumbVal() {
        return currentNumbVal;
    }

    public void setCurrentNumbVal(String numberVal) {
        this.currentNumbVal = numberVal;
    }
}
