package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;

public class DataModelImportRequest {

    public DataModelImportRequest() {
    }

    public void setUrls(List urls) {
    }

    public void setImportType(String importType) {
    }

    public void setFromModelId(Long longValue) {
    }

    public void setToModelId(Long longValue) {
    }

    public void setDatasourceId(long datasourceId) {
    }

    public void setFileUrl(String fileUrl) {
    }

    public void setExist(boolean isExist) {
    }

    public void setFileName(Object object) {
    }

    public void setBreakImport(boolean flag) {
    }

    public void setSkipErrData(Boolean booleanValue) {
    }

    public void setSqlBatch(int sqlBatch) {
    }

    public void setUseSync(Boolean booleanValue) {
    }

    public void setTempFileNames(List tempFileNames) {
    }

    public void setModelNumberResetMap(Map modelNumberResetMap) {
    }

    public void setBeforeAfterResetNumberMap(Map beforeAfterNumberMap) {
    }

    public void setImportModelTypeEnum(ImportModelTypeEnum importModelTypeEnum) {
    }

    public void setTransportLogId(Long transportLogId) {
    }

    public String getFileUrl() {
        return null;
    }

    public Object getFromModelId() {
        return null;
    }

    public Object getToModelId() {
        return null;
    }

    public Object isExist() {
        return null;
    }

    public Object getImportType() {
        return null;
    }

    public ImportModelTypeEnum getImportModelTypeEnum() {
        return null;
    }

    public Object getDatasourceId() {
        return null;
    }

    public Object getFileName() {
        return null;
    }

    public Object isBreakImport() {
        return null;
    }

    public Object isSkipErrData() {
        return null;
    }

    public Object getSqlBatch() {
        return null;
    }

    public Object isUseSync() {
        return null;
    }

    public Long getTransportLogId() {
        return null;
    }

    public List<String> getTempFileNames() {
        return null;
    }

    public Map<String, String> getModelNumberResetMap() {
        return null;
    }

    public Map<String, String> getBeforeAfterResetNumberMap() {
        return null;
    }
}
