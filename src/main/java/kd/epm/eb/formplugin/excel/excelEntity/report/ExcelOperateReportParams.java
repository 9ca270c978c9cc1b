package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.List;
import kd.epm.eb.spread.command.style.CellStyleInfo;

public class ExcelOperateReportParams {


    public static class ExcelSetCellStyle {

        public ExcelSetCellStyle() {
        }

        public void setC(Object object) {
        }

        public void setCc(Object cc) {
        }

        public void setR(Object object) {
        }

        public void setRc(Object rc) {
        }

        public void setIndex(int index) {
        }

        public void setCount(int count) {
        }

        public void setIsrow(boolean isrow) {
        }

        public void setStyleIndex(int styleIndex) {
        }

        public static class ExcelCellArea {

            public ExcelCellArea() {
            }

            public ExcelCellArea(Object object, Object object2) {
            }

            public void setStyle(CellStyleInfo style) {
            }

            public void setDst(int value) {
            }
        }
    }

    public static class ExcelRowCols {

        public ExcelRowCols() {
        }

        public void setColindexs(List colindexs) {
        }

        public void setRowindexs(List rowindexs) {
        }

        public void setCopyStyle(boolean copyStyle) {
        }

        public void setWidth(int width) {
        }
    }
}
