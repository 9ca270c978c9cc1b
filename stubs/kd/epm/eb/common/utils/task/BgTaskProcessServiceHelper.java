// Stand-in, not the real class: only what this project calls; getTaskStateEnum gives DONE when every report status of the
// set is completed, else UNDO.
package kd.epm.eb.common.utils.task;

import java.util.Set;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.TaskProcessStateEnum;

public class BgTaskProcessServiceHelper {

    public static TaskProcessStateEnum getTaskStateEnum(Set set) {
        return set != null && !set.isEmpty() && set.stream().allMatch(BgTaskStateEnum.COMPLETED.getNumber()::equals)
                ? TaskProcessStateEnum.DONE : TaskProcessStateEnum.UNDO;
    }
}
