/*
 * Holds three flags, one per optional column, that start false and change only through their
 * setters. After the call, the sender sees false for any flag that no handler set.
 */
package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * Asks the child which optional columns of the mapping entry are to be shown.
 */
public class EntryExpEvent extends PCPageEvent {

    private boolean showRefField;
    private boolean showBizFieldCol;
    private boolean showRangeCol;

    public boolean isShowRefField() {
        return showRefField;
    }

    /**
     * The parameter name differs from the field, but the value goes to showRefField;
     * setShowBizFieldCol does the same for showBizFieldCol.
     */
    public void setShowRefField(boolean useAssistField) {
        this.showRefField = useAssistField;
    }

    public boolean isShowBizFieldCol() {
        return showBizFieldCol;
    }

    public void setShowBizFieldCol(boolean usemMultBizField) {
        this.showBizFieldCol = usemMultBizField;
    }

    public boolean isShowRangeCol() {
        return showRangeCol;
    }

    public void setShowRangeCol(boolean showRangeCol) {
        this.showRangeCol = showRangeCol;
    }
}
