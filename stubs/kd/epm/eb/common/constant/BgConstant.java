// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.constant;

import java.math.BigDecimal;

public enum BgConstant {
    TRUE_STR;

    public static String[] COLOR;

    public static BigDecimal MAX_VALUE;

    public static BigDecimal MIN_VALUE;

    public static java.math.BigDecimal HUNDRED = new java.math.BigDecimal(100);
}
