// Stand-in, not the real class: only what this project calls, with plain defaults; the task flows (eb_bgmtaskflow) are read
// from the in-memory store by id, a saved graph is a copy of its record under a new id, and the numbers are the model's flows'.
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

    public static void executeTaskFlowNodeUpdate(ArrayList subTaskIds, Long modelId, Object periodId, Object versionId, Object dataTypeId) {
    }

    public static boolean isTaskFlow(IFormView view) {
        return false;
    }

    public static Map<Long, Set<Long>> getLockedOrgIds(Set processIds) {
        return new java.util.HashMap<>();
    }

    public static Map<Long, TaskFlowGraph> getTaskFlowGraphs(List ids) {
        Map<Long, TaskFlowGraph> graphs = new java.util.LinkedHashMap<>();
        for (Object id : ids) {
            TaskFlowGraph graph = getTaskFlowGraph(Long.valueOf(id.toString()));
            if (graph != null) {
                graphs.put(graph.getId(), graph);
            }
        }
        return graphs;
    }

    /** Saves each graph as a new flow: a copy of its record with the graph's number, name and status. */
    public static int saveTaskFlowGraph(Collection collection) {
        int saved = 0;
        for (Object obj : collection) {
            TaskFlowGraph graph = (TaskFlowGraph) obj;
            kd.bos.dataentity.entity.DynamicObject copy = kd.bos.runner.Store.newObject("eb_bgmtaskflow");
            graph.getRecord().getValues().forEach((key, value) -> {
                if (!"id".equals(key)) {
                    copy.set(key, value);
                }
            });
            copy.set("number", graph.getNumber());
            copy.set("name", graph.getName());
            copy.set("status", graph.getStatus() ? "1" : "0");
            kd.bos.runner.Store.save(new kd.bos.dataentity.entity.DynamicObject[] {copy});
            saved++;
        }
        return saved;
    }

    public static Set<String> getExistTaskFlowNumbers(Long modelId) {
        Set<String> numbers = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject flow : kd.bos.runner.Store.find("eb_bgmtaskflow", null, null, 0)) {
            kd.bos.dataentity.entity.DynamicObject model = flow.getDynamicObject("model");
            if (model != null && modelId != null && model.getLong("id").longValue() == modelId) {
                numbers.add(flow.getString("number"));
            }
        }
        return numbers;
    }

    public static TaskFlowGraph getTaskFlowGraph(long taskFlowId) {
        kd.bos.dataentity.entity.DynamicObject flow = kd.bos.runner.Store.byId("eb_bgmtaskflow", taskFlowId);
        return flow == null ? null : new TaskFlowGraph(flow);
    }

    public static void startTaskFlow(TaskFlowGraph taskFlow) {
    }

    public static void executeTaskFlowNodeUpdate(NodeUpdateEvent nodeUpdateEvent) {
    }

    public static TaskFlowGraph getTaskFlowGraph(Long taskFlowId) {
        return taskFlowId == null ? null : getTaskFlowGraph(taskFlowId.longValue());
    }
}
