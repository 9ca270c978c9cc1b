package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.List;

public class DataModelExportRequest {

    private List<DataModelExportParam> dataModelExportParamList = new java.util.ArrayList<>();

    private String selectModelNumber;

    private List exportModelIdList = new java.util.ArrayList<>();

    private Object exportType;

    private Boolean checkDataValiad;

    private Boolean breakOutput;

    private Boolean useMultiThread;

    private Boolean useEncry;

    private Long transportLogId;

    public DataModelExportRequest() {
    }

    public List<DataModelExportParam> getDataModelExportParamList() {
        return dataModelExportParamList;
    }

    public String getSelectModelNumber() {
        return selectModelNumber;
    }

    public void setExportModelIdList(List modelIdList) {
        this.exportModelIdList = modelIdList;
    }

    public void setExportType(Object object) {
        this.exportType = object;
    }

    public void setCheckDataValiad(Boolean booleanValue) {
        this.checkDataValiad = booleanValue;
    }

    public void setBreakOutput(Boolean booleanValue) {
        this.breakOutput = booleanValue;
    }

    public void setUseMultiThread(Boolean booleanValue) {
        this.useMultiThread = booleanValue;
    }

    public void setUseEncry(Boolean booleanValue) {
        this.useEncry = booleanValue;
    }

    public void setTransportLogId(Long transportLogId) {
        this.transportLogId = transportLogId;
    }

    public void setSelectModelNumber(String selectNumber) {
        this.selectModelNumber = selectNumber;
    }

    public Long getTransportLogId() {
        return transportLogId;
    }
}
