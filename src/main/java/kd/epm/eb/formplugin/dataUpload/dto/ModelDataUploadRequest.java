/*
 * Carries the parameters of one model data upload: the model id, a lock flag, the scheme numbers,
 * text-keyed period and organisation maps, the transport log id and the login IP. It does no
 * validation, and each setter replaces its field with the value given.
 */
package kd.epm.eb.formplugin.dataUpload.dto;

import java.util.List;
import java.util.Map;

public class ModelDataUploadRequest {

    private Long modelId;

    /**
     * A boxed Boolean, so it stays null until setLock is called; callers that unbox getLock must
     * allow for that.
     */
    private Boolean lock;

    /**
     * Starts as an empty list, so getSchemeNumbers gives an empty list rather than null unless
     * setSchemeNumbers stores null.
     */
    private List<String> schemeNumbers = new java.util.ArrayList<>();

    private Map<String, String> periodMap;

    private Map<String, String> orgMap;

    private Long transportLogId;

    private String loginIp;

    public ModelDataUploadRequest() {
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setLock(Boolean lock) {
        this.lock = lock;
    }

    public void setSchemeNumbers(List<String> schemeNumberList) {
        this.schemeNumbers = schemeNumberList;
    }

    public void setPeriodMap(Map<String, String> periodMap) {
        this.periodMap = periodMap;
    }

    public void setOrgMap(Map<String, String> orgMap) {
        this.orgMap = orgMap;
    }

    public void setTransportLogId(Long transportLogId) {
        this.transportLogId = transportLogId;
    }

    public void setLoginIp(String loginIp) {
        this.loginIp = loginIp;
    }

    public List<String> getSchemeNumbers() {
        return schemeNumbers;
    }

    public Long getModelId() {
        return modelId;
    }

    public Map<String, String> getOrgMap() {
        return orgMap;
    }

    public Map<String, String> getPeriodMap() {
        return periodMap;
    }

    public String getLoginIp() {
        return loginIp;
    }

    public Boolean getLock() {
        return lock;
    }

    public Long getTransportLogId() {
        return transportLogId;
    }
}
