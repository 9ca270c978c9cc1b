// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.taskflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.form.IFormView;
import kd.epm.eb.business.bizflow.pojo.event.NodeUpdateEvent;
import kd.epm.eb.common.taskflow.graph.TaskFlowGraph;

public class TaskFlowServiceHelper {

    public static void executeTaskFlowNodeUpdate(Set executeSubTaskIds, Long modelId, Long yearId, Long versionId, Long dataTypeId) {
    }

    public static void executeTaskFlowNodeUpdate(ArrayList arrayList, Long modelId, Object periodId, Object versionId, Object dataTypeId) {
    }

    public static boolean isTaskFlow(IFormView view) {
        return false;
    }

    public static Map<Long, Set<Long>> getLockedOrgIds(Set set) {
        return null;
    }

    public static Map<Long, TaskFlowGraph> getTaskFlowGraphs(List ids) {
        return null;
    }

    public static int saveTaskFlowGraph(Collection collection) {
        return 0;
    }

    public static Set<String> getExistTaskFlowNumbers(Long modelId) {
        return null;
    }

    public static TaskFlowGraph getTaskFlowGraph(long taskFlowId) {
        return null;
    }

    public static void startTaskFlow(TaskFlowGraph taskFlow) {
    }

    public static void executeTaskFlowNodeUpdate(NodeUpdateEvent nodeUpdateEvent) {
    }

    public static TaskFlowGraph getTaskFlowGraph(Long longValue) {
        return null;
    }
}
