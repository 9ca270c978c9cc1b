// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common;

public class MessageConstant {

    public static Object getSELECT_LAST() {
        return null;
    }

    public static Object getSELECT_FIRST() {
        return null;
    }
}
