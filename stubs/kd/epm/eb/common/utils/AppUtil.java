// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class AppUtil {

    public static boolean isEpmAppId(String bizAppId) {
        return false;
    }

    public static Map<Object, DynamicObject> getAllCloud() {
        return null;
    }

    public static Map<Object, DynamicObject> getAllAppId() {
        return null;
    }
}
