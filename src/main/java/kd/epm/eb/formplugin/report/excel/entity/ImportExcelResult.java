package kd.epm.eb.formplugin.report.excel.entity;

import java.util.Map;

/**
 * What an import returns: a code and either the result map or the exception that stopped it.
 */
public class ImportExcelResult {

    private String code;

    private Object data;

    public ImportExcelResult() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Callers tell the outcome apart by the type of data. A literal null argument does not
     * compile, because both overloads match it.
     */
    public void setData(Exception e1) {
        this.data = e1;
    }

    public Object getData() {
        return data;
    }

    public void setData(Map returnDataMap) {
        this.data = returnDataMap;
    }
}
