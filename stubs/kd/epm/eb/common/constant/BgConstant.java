// Stand-in, not the real class: only what this project calls, with plain defaults; COLOR holds the three state colours
// (not started, completed, other).
package kd.epm.eb.common.constant;

import java.math.BigDecimal;

public enum BgConstant {
    TRUE_STR;

    public static String[] COLOR = {"red", "green", "orange"};

    public static BigDecimal MAX_VALUE;

    public static BigDecimal MIN_VALUE;

    public static java.math.BigDecimal HUNDRED = new java.math.BigDecimal(100);
}
