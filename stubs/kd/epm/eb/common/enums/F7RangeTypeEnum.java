// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public class F7RangeTypeEnum {

    public static Object CUSTOMIZE;

    public static Object MINI;

    public static Object DEFAULT;

    public static Object ALL;
}
