// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.task.util;

public class DateCheckUtil {

    public static boolean isLegalDate(int length, String date, String pattern) {
        return false;
    }
}
