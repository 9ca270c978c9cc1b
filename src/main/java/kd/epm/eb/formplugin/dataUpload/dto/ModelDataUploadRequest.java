package kd.epm.eb.formplugin.dataUpload.dto;

import java.util.List;
import java.util.Map;

public class ModelDataUploadRequest {

    public ModelDataUploadRequest() {
    }

    public void setModelId(Long modelId) {
    }

    public void setLock(Boolean lock) {
    }

    public void setSchemeNumbers(List schemeNumberList) {
    }

    public void setPeriodMap(Map periodMap) {
    }

    public void setOrgMap(Map orgMap) {
    }

    public void setTransportLogId(Long transportLogId) {
    }

    public void setLoginIp(String string) {
    }

    public List<String> getSchemeNumbers() {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public Map<String, String> getOrgMap() {
        return null;
    }

    public Map<String, String> getPeriodMap() {
        return null;
    }

    public Object getLoginIp() {
        return null;
    }

    public Object getLock() {
        return null;
    }

    public Object getTransportLogId() {
        return null;
    }
}
