// Stand-in, not the real class: only what this project calls; now() and getCurrentSystemTime() give the clock's time.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    public static long getTimeStamp() {
        return 0L;
    }

    public static Date getCurrentSystemTime() {
        return new Date();
    }

    public static Date today() {
        return null;
    }
}
