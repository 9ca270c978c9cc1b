// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

import java.util.Set;

public class BgControlWhiteUtils {

    public static void clearCacheByWhiteList(Set billNumberSet) {
    }
}
