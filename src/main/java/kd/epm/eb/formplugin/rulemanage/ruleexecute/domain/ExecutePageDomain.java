package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import java.util.List;

public class ExecutePageDomain {

    public long getModelId() {
        return 0L;
    }

    public List<ExecuteVo> getExecuteVoList() {
        return null;
    }
}
