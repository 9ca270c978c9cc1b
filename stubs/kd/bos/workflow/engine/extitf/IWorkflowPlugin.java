// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.engine.extitf;

import java.util.List;
import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {

    default void notify(AgentExecution agentExecution) {
    }

    default List<Long> calcUserIds(AgentExecution execution) {
        return null;
    }

    default boolean hasTrueCondition(AgentExecution execution) {
        return false;
    }
}
