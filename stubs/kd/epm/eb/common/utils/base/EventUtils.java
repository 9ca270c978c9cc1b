// Stand-in, not the real class: only what this project calls; getEventFunctionString gives the front end's call of the
// event's method with the event as JSON (what an element's onclick runs: it sends the event to the page's control).
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.pojo.EventPojo;

public class EventUtils {

    public static String getEventFunctionString(EventPojo eventPojo) {
        return eventPojo.getMethodNameString() + "(" + JsonUtils.getWithoutNullJsonString(eventPojo) + ")";
    }
}
