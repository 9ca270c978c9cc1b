// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.params;

/**
 * Only BG046 and BG023 are constants here; the other codes are null fields.
 */
public enum ParamEnum {
    BG046, BG023;

    public static Object BG034;

    public static Object BG011;

    public static Object BG018;

    public static Object BG007;

    public static Object BG008;

    public static Object P007;

    public static Object P008;

    public static Object BG012;

    public static Object BG013;

    public static Object BG010;

    public static Object BG065;

    public static Object BG009;

    public static Object BG025;

    public static Object BG026;

    public static Object BG027;

    public static Object BG039;

    public static Object BG040;

    public static Object BG044;

    public static Object BG022;

    public String getMethod() {
        return null;
    }
}
