// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return null;
    }

    public static long getTimeStamp() {
        return 0L;
    }

    public static Date getCurrentSystemTime() {
        return null;
    }

    public static Date today() {
        return null;
    }
}
