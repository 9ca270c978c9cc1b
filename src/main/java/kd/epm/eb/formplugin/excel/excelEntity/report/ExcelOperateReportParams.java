/*
 * Groups the payload types of sheet operations in nested classes. ExcelSetCellStyle carries the
 * int fields r, c, rc, cc, index, count and styleIndex plus the isrow switch. ExcelCellArea
 * carries one cell position with a CellStyleInfo and a dst value. ExcelRowCols carries row and
 * column index lists with a copy-style switch and a width. Each nested class has a no-argument
 * constructor, so it can be created empty.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.List;
import kd.epm.eb.spread.command.style.CellStyleInfo;

/**
 * The sheet operations the report container records for the Excel add-in (sent back as JSON, so
 * each field is read through its getter).
 */
public class ExcelOperateReportParams {


    public static class ExcelSetCellStyle {

        private int r;

        private int c;

        private int rc;

        private int cc;

        private int index;

        private int count;

        /**
         * A boolean read through getIsrow rather than isIsrow; under JavaBeans naming a getX
         * method also counts as a boolean getter, so the property name stays isrow.
         */
        private boolean isrow;

        private int styleIndex;

        public ExcelSetCellStyle() {
        }

        public int getR() {
            return r;
        }

        public void setR(int r) {
            this.r = r;
        }

        public int getC() {
            return c;
        }

        public void setC(int c) {
            this.c = c;
        }

        public int getRc() {
            return rc;
        }

        public void setRc(int rc) {
            this.rc = rc;
        }

        public int getCc() {
            return cc;
        }

        public void setCc(int cc) {
            this.cc = cc;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public boolean getIsrow() {
            return isrow;
        }

        public void setIsrow(boolean isrow) {
            this.isrow = isrow;
        }

        public int getStyleIndex() {
            return styleIndex;
        }

        public void setStyleIndex(int styleIndex) {
            this.styleIndex = styleIndex;
        }

        /**
         * r and c have getters but no setters, so only the two-argument constructor fixes them;
         * the no-argument one leaves both at 0.
         */
        public static class ExcelCellArea {

            private int r;

            private int c;

            private CellStyleInfo style;

            private int dst;

            public ExcelCellArea() {
            }

            public ExcelCellArea(int r, int c) {
                this.r = r;
                this.c = c;
            }

            public int getR() {
                return r;
            }

            public int getC() {
                return c;
            }

            public CellStyleInfo getStyle() {
                return style;
            }

            public void setStyle(CellStyleInfo style) {
                this.style = style;
            }

            public int getDst() {
                return dst;
            }

            public void setDst(int dst) {
                this.dst = dst;
            }
        }
    }

    public static class ExcelRowCols {

        /**
         * Both index lists are stored as passed and stay null until set, so readers must handle a
         * missing list.
         */
        private List<Integer> rowindexs;

        private List<Integer> colindexs;

        private boolean copyStyle;

        /**
         * width is a primitive int and reads 0 when never set.
         */
        private int width;

        public ExcelRowCols() {
        }

        public List<Integer> getRowindexs() {
            return rowindexs;
        }

        public void setRowindexs(List<Integer> rowindexs) {
            this.rowindexs = rowindexs;
        }

        public List<Integer> getColindexs() {
            return colindexs;
        }

        public void setColindexs(List<Integer> colindexs) {
            this.colindexs = colindexs;
        }

        public boolean isCopyStyle() {
            return copyStyle;
        }

        public void setCopyStyle(boolean copyStyle) {
            this.copyStyle = copyStyle;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }
}
