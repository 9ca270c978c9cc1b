// Stand-in, not the real class: only what this project calls; the current language is zh_CN.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN;

    public static Object zh_TW;

    public static Lang get() {
        return zh_CN;
    }

    public static Object defaultLang() {
        return zh_CN;
    }

    public Locale getLocale() {
        return Locale.SIMPLIFIED_CHINESE;
    }

    public String getLangTag() {
        return name();
    }
}
