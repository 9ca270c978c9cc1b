package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.List;

public class DataModelExportRequest {

    public DataModelExportRequest() {
    }

    public List<DataModelExportParam> getDataModelExportParamList() {
        return null;
    }

    public String getSelectModelNumber() {
        return null;
    }

    public void setExportModelIdList(List modelIdList) {
    }

    public void setExportType(Object object) {
    }

    public void setCheckDataValiad(Boolean booleanValue) {
    }

    public void setBreakOutput(Boolean booleanValue) {
    }

    public void setUseMultiThread(Boolean booleanValue) {
    }

    public void setUseEncry(Boolean booleanValue) {
    }

    public void setTransportLogId(Long transportLogId) {
    }

    public void setSelectModelNumber(String selectNumber) {
    }

    public Long getTransportLogId() {
        return null;
    }
}
