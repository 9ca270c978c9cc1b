// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.taskflow;

import java.util.Map;
import java.util.Set;

public class TaskTransRelationServiceHelper {

    public static Map<Long, kd.epm.eb.common.taskflow.TaskTransRelation> getTaskTransRelationMap(Set<Long> set) {
        return null;
    }
}
