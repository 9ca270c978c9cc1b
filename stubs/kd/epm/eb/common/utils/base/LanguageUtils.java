// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

public class LanguageUtils {

    public static kd.bos.lang.Lang getLang(Object lang) {
        return null;
    }

    public static Object getLocaleValue(Object defaultValue, String resourceId, String systemType) {
        return null;
    }

    public static String getLocaleValue(Object displayName) {
        return null;
    }
}
