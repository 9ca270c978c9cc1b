// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.Date;

public class WorkdayUtils {

    public static Object calcDeadByWork(Object object, Date date, Object intValue) {
        return null;
    }
}
