package kd.epm.eb.formplugin.ruleexec.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dao.formula.MemberCondition;

public class RuleExecGenCaseRequest {

    public RuleExecGenCaseRequest() {
    }

    public RuleExecGenCaseRequest(Object longValue, Object longValue2, Object longValue3) {
    }

    public void setRanges(HashMap ranges) {
    }

    public void setCaseId(Long longValue) {
    }

    public Long getCaseId() {
        return null;
    }

    public Object getModelId() {
        return null;
    }

    public Long getBizModelId() {
        return null;
    }

    public Map<String, List<MemberCondition>> getRanges() {
        return null;
    }

    public void setRanges(Map maps) {
    }
}
