// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

public class LanguageUtils {

    public static kd.bos.lang.Lang getLang(Object zh_CN) {
        return null;
    }

    public static Object getLocaleValue(Object object, String string, String string2) {
        return null;
    }

    public static String getLocaleValue(Object displayName) {
        return null;
    }
}
