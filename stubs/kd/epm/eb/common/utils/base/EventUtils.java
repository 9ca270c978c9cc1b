// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.pojo.EventPojo;

public class EventUtils {

    public static String getEventFunctionString(EventPojo eventPojo) {
        return null;
    }
}
