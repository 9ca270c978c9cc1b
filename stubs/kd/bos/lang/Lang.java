// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN;

    public static Object zh_TW;

    public static Lang get() {
        return null;
    }

    public static Object defaultLang() {
        return null;
    }

    public Locale getLocale() {
        return null;
    }

    public String getLangTag() {
        return null;
    }
}
