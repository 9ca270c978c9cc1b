// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.api;

import java.util.Map;

public class AgentExecution {

    public String getBusinessKey() {
        return null;
    }

    public WorkflowElement<?> getCurrentFlowElement() {
        return null;
    }

    public Map<String, Object> getCurrentWFPluginParams() {
        return null;
    }

    public Object getVariable(String number) {
        return null;
    }
}
