// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.utils.excel;

import java.util.List;
import java.util.Map;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

public class BgExcelWriter {

    public static BgExcelWriter getInstance() {
        return new BgExcelWriter();
    }

    public Workbook getWorkbook() {
        return null;
    }

    public String getDownloadUrl(String fileName) {
        return null;
    }

    public void setStarPosition(int value, int value2) {
    }

    public void setStyles(Object object) {
    }

    public void createRow(List newHeadLine) {
    }

    public void autoSetColumnWidth(int colSize) {
    }

    public void setComment(int value, int value2, Object object) {
    }

    public void createRow(CellStyle style, Object[] objects) {
    }

    public void createRow(Object[] objects) {
    }

    public void setDropDownBox(String[] statusOpt, int value, int value2, int value3, int value4) {
    }

    public void createRow() {
    }

    public void createRow(String string, Object object, Object object2, Object object3, Object object4, Object object5) {
    }

    public void createRow(Iterable iterable) {
    }

    public void createRow(CellStyle cellStyle, List dataLine) {
    }

    public void createRow(Object object, Object string, Object string2) {
    }

    public void createRow(Object string, String string2, String string3, String string4, String string5, String string6, Object object) {
    }

    public void replaceFinalData(Map finalDataMap) {
    }

    public void createSheet(Object object) {
    }

    public BgExcelWriter readTemplate(Workbook workbook) {
        return null;
    }

    public BgExcelWriter readTemplateByClasspath(Object object) {
        return null;
    }

    public Object createRow(String... orgNumbers) {
        return null;
    }
}
