// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.task;

import java.util.Set;
import kd.epm.eb.common.enums.TaskProcessStateEnum;

public class BgTaskProcessServiceHelper {

    public static TaskProcessStateEnum getTaskStateEnum(Set set) {
        return null;
    }
}
