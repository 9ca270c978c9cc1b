// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

public class BgControlLogUtils {

    public static int getVersionConstrastGptSize() {
        return 0;
    }

    public static boolean isNeedLog() {
        return false;
    }

    public static boolean isQueryAllOrg() {
        return false;
    }
}
