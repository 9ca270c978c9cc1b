// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.task;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BgTaskPackServiceHelper {

    public static void distributionTaskProcess(Long modelId, Set subTaskIds, List distOrg, Map orgUnitMap, Object object, Map taskDispatchRecord) {
    }

    public static boolean delete(Long taskPackId) {
        return false;
    }
}
