// Stand-in, not the real class: only what this project calls, with plain defaults; its state has no selected row.
package kd.bos.form.cardentry;

import kd.bos.form.control.AbstractGrid;

public class CardEntry extends kd.bos.form.control.Control {

    public void addHyperClickListener(Object analysisCanvasListPlugin) {
    }

    public AbstractGrid.GridState getEntryState() {
        return new AbstractGrid.GridState();
    }

    public void selectCard(int value) {
    }

    public void focusCell(Integer pageNo, String string) {
    }

    public void setChildVisible(boolean flag, int newEntryRow, String... unVisibleKeys) {
    }

    public Object getEntryKey() {
        return null;
    }

    public void addRowClickListener(Object gLDataIntegrationPlugin) {
    }

    public int[] getSelectRows() {
        return null;
    }

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener diffAnalyzePlugin) {
    }

    public void setChildEnable(Object object, int i, String[] strings) {
    }

    public void selectRows(int[] ints, int toFocusRow) {
    }

}
