// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

public class InjectCssUtils {

    public static String getInjectCssString(Object injectCssMap) {
        return null;
    }
}
