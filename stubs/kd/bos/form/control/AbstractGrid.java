// Stand-in, not the real class: only what this project calls, with plain defaults; a grid state selects no rows unless
// made for the rows selected in a grid (its focus row the first of them, page 1).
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

        private int[] selectedRows = new int[0];
        private int focusRow;
        private Integer currentPageIndex;

        public GridState() {
        }

        /** The state of a grid with these rows selected: the first of them focused, on page 1. */
        public GridState(int[] selectedRows) {
            this.selectedRows = selectedRows.clone();
            this.focusRow = selectedRows.length == 0 ? -1 : selectedRows[0];
            this.currentPageIndex = 1;
        }

        public Integer getCurrentPageIndex() {
            return currentPageIndex;
        }

        private int pageRows;

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }

        public Object getColumnQFilter() {
            return null;
        }

        public void setCurrentPageIndex(int value) {
            currentPageIndex = value;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public String getFocusField() {
            return null;
        }

        public void setSelectAllRows(boolean selectAllRows) {
        }

        public int[] getFocusRows() {
            return focusRow < 0 ? new int[0] : new int[] {focusRow};
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public Object get(String key) {
            return null;
        }

        public void setFocusRow(int i) {
            focusRow = i;
        }
    }
}
