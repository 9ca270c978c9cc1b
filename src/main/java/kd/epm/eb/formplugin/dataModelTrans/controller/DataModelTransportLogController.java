package kd.epm.eb.formplugin.dataModelTrans.controller;

public class DataModelTransportLogController {

    public static DataModelTransportLogController getInstance() {
        return null;
    }

    public Long createLog(String modelNumber, String modelName, Object code) {
        return null;
    }

    public void updateProgress(Long transportLogId, int i) {
    }

    public void updateLog(Long longValue, String string, Object errorMessage, Object object, int value) {
    }
}
