// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

public class CommonComponentUtils {

    public static String getCommonComponentIdString(String controlKey, String pageId) {
        return controlKey + "_" + pageId;
    }
}
