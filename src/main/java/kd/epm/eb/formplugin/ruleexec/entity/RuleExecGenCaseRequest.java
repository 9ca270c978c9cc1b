package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * Request to (re)build the rule list of a rule case from a member range; it is serialized into
 * the background job that does the work.
 */
public class RuleExecGenCaseRequest implements Serializable {

    /**
     * A fixed serialVersionUID keeps a request that a job serialized readable after compatible
     * field changes.
     */
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private Long dataSetId;
    private Long caseId;
    /**
     * Null until setRanges is called. MemberCondition must be Serializable for the request to
     * reach the job.
     */
    private Map<String, List<MemberCondition>> ranges;

    public RuleExecGenCaseRequest() {
    }

    /**
     * Only the ids are set here; caseId and ranges are set afterwards.
     */
    public RuleExecGenCaseRequest(Long modelId, Long bizModelId, Long dataSetId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.dataSetId = dataSetId;
    }

    public void setCaseId(Long caseId) {
        this.caseId = caseId;
    }

    public Long getCaseId() {
        return caseId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public Map<String, List<MemberCondition>> getRanges() {
        return ranges;
    }

    public void setRanges(Map<String, List<MemberCondition>> ranges) {
        this.ranges = ranges;
    }
}
