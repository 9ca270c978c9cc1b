package kd.epm.eb.formplugin.excel.formula;

import java.util.Map;

public class ExcelFormula {

    public ExcelFormula() {
    }

    public Map<String, Object> getV(Map param) {
        return null;
    }

    public Map<String, Object> setV(Map params) {
        return null;
    }
}
