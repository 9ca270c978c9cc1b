package kd.epm.eb.formplugin.report.excel.entity;

import java.util.Map;

public class ImportExcelResult {

    public ImportExcelResult() {
    }

    public void setCode(String string) {
    }

    public void setData(Exception e1) {
    }

    public Object getData() {
        return null;
    }

    public void setData(Map returnDataMap) {
    }
}
