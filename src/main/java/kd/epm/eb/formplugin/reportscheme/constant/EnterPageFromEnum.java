package kd.epm.eb.formplugin.reportscheme.constant;

/**
 * How the report preparation page was entered: from an approval, from an approval message, or
 * normally; the code is kept in the page cache.
 */
public enum EnterPageFromEnum {
    APPROVE, MSGAPPROVE, NORMAL;

    public String getCode() {
        // Locale.ROOT keeps the code independent of the default locale, e.g. MSGAPPROVE gives
        // "msgapprove".
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
