// Stand-in, not the real class: only what this project calls, with plain defaults; a grid state selects no rows.
package kd.bos.form.control;

import java.util.ArrayList;

public class AbstractGrid extends kd.bos.form.control.Control {

    public void addRowClickListener(Object analysisCanvasImgPlugin) {
    }

    public AbstractGrid.GridState getEntryState() {
        return null;
    }

    public void setCellStyle(ArrayList csList) {
    }

    public static class GridState {

        public Integer getCurrentPageIndex() {
            return null;
        }

        public int getPageRows() {
            return 0;
        }

        public Object getColumnQFilter() {
            return null;
        }

        public void setCurrentPageIndex(int value) {
        }

        public int getFocusRow() {
            return 0;
        }

        public String getFocusField() {
            return null;
        }

        public void setSelectAllRows(boolean flag) {
        }

        public int[] getFocusRows() {
            return null;
        }

        public int[] getSelectedRows() {
            return new int[0];
        }

        public Object get(String string) {
            return null;
        }

        public void setFocusRow(int i) {
        }
    }
}
