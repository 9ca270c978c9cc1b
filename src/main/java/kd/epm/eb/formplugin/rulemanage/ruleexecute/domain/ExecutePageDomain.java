package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import java.util.List;

/**
 * What the rule-execution page submits: the model and the rows to execute.
 */
public class ExecutePageDomain {

    /**
     * A primitive, so it reads 0 when the submitted JSON has no model.
     */
    private long modelId;

    /**
     * Null until set; the rows are kept in the order they were submitted.
     */
    private List<ExecuteVo> executeVoList;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public List<ExecuteVo> getExecuteVoList() {
        return executeVoList;
    }

    public void setExecuteVoList(List<ExecuteVo> executeVoList) {
        this.executeVoList = executeVoList;
    }
}
