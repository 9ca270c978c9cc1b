/*
 * Result handed back when a model transport form closes: a code and the ids of the models chosen
 * for export. The list starts empty, so getExportModelIdList is not null until it is set to null.
 */
package kd.epm.eb.formplugin.dataModelTrans.dto;

import java.util.List;

public class DataModelFormClosedResult {

    private Object code;

    private List<Long> exportModelIdList = new java.util.ArrayList<>();

    public DataModelFormClosedResult() {
    }

    public Object getCode() {
        return code;
    }

    public List<Long> getExportModelIdList() {
        return exportModelIdList;
    }

    public void setCode(Object code) {
        this.code = code;
    }

    public void setExportModelIdList(List<Long> exportModelIdList) {
        this.exportModelIdList = exportModelIdList;
    }

    public static class DataModelFormClosedResultCode {

        public static Object SUCCESS;
    }
}
