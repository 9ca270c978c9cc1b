// Stand-in, not the real class: only what this project calls, with plain defaults; the empty/blank/equals tests work.
package kd.bos.fs.util;

public class StringUtils {

    public static boolean isEmpty(String formID) {
        return formID == null || String.valueOf(formID).isEmpty();
    }
}
