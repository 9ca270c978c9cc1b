// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.message.service.pa.util;

public class StringUtil {

    public static boolean isNotEmpty(String row) {
        return false;
    }
}
