// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.bizflow.util;

import java.util.Set;

public class BizFlowEventUtil {

    public static void activateEvent(Set rowIds) {
    }
}
