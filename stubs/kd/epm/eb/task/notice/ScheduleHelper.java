// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.task.notice;

import kd.bos.dataentity.entity.DynamicObject;

public class ScheduleHelper {

    public static void updatePlan(DynamicObject[] load) {
    }

    public static void createNotice(DynamicObject object, Object longValue, Object appId, boolean flag, Object object2, Object object3) {
    }
}
