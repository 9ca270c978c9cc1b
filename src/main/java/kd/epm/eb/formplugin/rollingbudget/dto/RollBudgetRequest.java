/*
 * Carries the inputs of one rolling-budget run: the model id, scheme numbers, paired source and
 * target audit-trail member numbers, an init type, an optional transport log id, the client login
 * IP and a has-data flag. RollBudgetTask fills it from the job's parameter map and hands it to
 * RollBudgetService, so each field is only as checked as that task makes it.
 */
package kd.epm.eb.formplugin.rollingbudget.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 滚动预算参数
 */
public class RollBudgetRequest implements Serializable {

    /*体系id*/
    private Long modelId;
    /*方案*/
    private List<String> schemeNumbers;
    /*任务id*/
    private Long transportLogId;
    /*源版本*/
    private List<String> srcAuditTrailNumbers;
    /*目标列表*/
    private List<String> tarAuditTrailNumbers;
    /*初始化类型*/
    private String initType;
    /**
     * 登录客户端ip
     */
    private String loginIp;


    /**
     * Left null unless set; RollBudgetTask always sets it to true or false, using false when the
     * job parameter is missing.
     */
    private Boolean hasData;


    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<String> getSchemeNumbers() {
        return schemeNumbers;
    }

    public void setSchemeNumbers(List<String> schemeNumbers) {
        this.schemeNumbers = schemeNumbers;
    }

    public Long getTransportLogId() {
        return transportLogId;
    }

    public List<String> getSrcAuditTrailNumbers() {
        return srcAuditTrailNumbers;
    }

    public void setSrcAuditTrailNumbers(List<String> srcAuditTrailNumbers) {
        this.srcAuditTrailNumbers = srcAuditTrailNumbers;
    }

    public List<String> getTarAuditTrailNumbers() {
        return tarAuditTrailNumbers;
    }

    public void setTarAuditTrailNumbers(List<String> tarAuditTrailNumbers) {
        this.tarAuditTrailNumbers = tarAuditTrailNumbers;
    }

    public String getInitType() {
        return initType;
    }

    public void setInitType(String initType) {
        this.initType = initType;
    }

    public void setTransportLogId(Long transportLogId) {
        this.transportLogId = transportLogId;
    }

    public String getLoginIp() {
        return loginIp;
    }

    public void setLoginIp(String loginIp) {
        this.loginIp = loginIp;
    }
    public Boolean getHasData() {
        return hasData;
    }

    public void setHasData(Boolean hasData) {
        this.hasData = hasData;
    }



}
