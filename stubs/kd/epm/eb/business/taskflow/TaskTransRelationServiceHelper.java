// Stand-in, not the real class: only what this project calls; the transfer relations (eb_tasktransrel) of the ids from the
// runner's store.
package kd.epm.eb.business.taskflow;

import java.util.Map;
import java.util.Set;

public class TaskTransRelationServiceHelper {

    public static Map<Long, kd.epm.eb.common.taskflow.TaskTransRelation> getTaskTransRelationMap(Set<Long> set) {
        Map<Long, kd.epm.eb.common.taskflow.TaskTransRelation> relations = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject relation : kd.bos.runner.Store.find("eb_tasktransrel", new kd.bos.orm.query.QFilter("id", "in", set), null, 0)) {
            relations.put(relation.getLong("id"), new kd.epm.eb.common.taskflow.TaskTransRelation(relation.getString("name")));
        }
        return relations;
    }
}
