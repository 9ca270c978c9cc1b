// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.formula;

import java.util.Map;
import org.apache.poi.xssf.usermodel.XSSFRow;

public class SheetExpressionContext {

    public SheetExpressionContext() {
    }

    public void setMeasureIndex(Map indexes) {
    }

    public void setRow(XSSFRow row) {
    }

    public Map<String, Integer> getMeasureIndex() {
        return null;
    }

    public XSSFRow getRow() {
        return null;
    }
}
