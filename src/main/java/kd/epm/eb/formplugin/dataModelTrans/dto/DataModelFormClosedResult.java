package kd.epm.eb.formplugin.dataModelTrans.dto;

import java.util.List;

public class DataModelFormClosedResult {

    public DataModelFormClosedResult() {
    }

    public Object getCode() {
        return null;
    }

    public List<Long> getExportModelIdList() {
        return null;
    }

    public void setCode(Object object) {
    }

    public void setExportModelIdList(List exportModelIdList) {
    }

    public static class DataModelFormClosedResultCode {

        public static Object SUCCESS;
    }
}
