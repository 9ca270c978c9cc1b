// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.constant;

public class MessageConstant {

    public static Object getMEMBER_NOINPUT() {
        return null;
    }

    public static Object getMODEL_NOTEXISTS() {
        return null;
    }
}
