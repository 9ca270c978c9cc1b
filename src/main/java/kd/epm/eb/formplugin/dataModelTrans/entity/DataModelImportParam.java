package kd.epm.eb.formplugin.dataModelTrans.entity;

import com.alibaba.fastjson.JSONObject;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubLoadModelJsonParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;

public class DataModelImportParam {

    public DataModelImportParam() {
    }

    public DataModelImportParam(Object exist, Object importType, Object importModelTypeEnum) {
    }

    public String getImportType() {
        return null;
    }

    public Long getToModelID() {
        return null;
    }

    public ImportModelTypeEnum getImportModelTypeEnum() {
        return null;
    }

    public boolean isExist() {
        return false;
    }

    public String getFileName() {
        return null;
    }

    public boolean isUseSync() {
        return false;
    }

    public Object getFromModelID() {
        return null;
    }

    public boolean isOnlyCheckDataValiad() {
        return false;
    }

    public String getFileUrl() {
        return null;
    }

    public JSONObject getJsonAllObject() {
        return null;
    }

    public int getSqlBatch() {
        return 0;
    }

    public boolean isBreakImport() {
        return false;
    }

    public void setOnlyCheckDataValiad(boolean flag) {
    }

    public void setFileName(Object object) {
    }

    public MainSubLoadModelJsonParam getMainSubImportParam() {
        return null;
    }

    public Object getDatasourceId() {
        return null;
    }

    public void setFileUrl(Object fileUrl) {
    }

    public void setFromModelID(Object longValue) {
    }

    public void setToModelID(Object longValue) {
    }

    public String getToModelNumber() {
        return null;
    }

    public void setDatasourceId(Object datasourceId) {
    }

    public void setExist(Object exist) {
    }

    public void setBreakImport(Object breakImport) {
    }

    public void setSkipErrData(Object skipErrData) {
    }

    public void setSqlBatch(Object sqlBatch) {
    }

    public void setUseSync(Object useSync) {
    }

    public void setJsonAllObject(Object object) {
    }

    public void setToModelNumber(Object resetNumber) {
    }
}
