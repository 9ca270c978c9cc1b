// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

public class ThreadUtils {

    public static String getPluginAlgoKeyString() {
        return null;
    }
}
