// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.entity.memberF7;

public class F7PatternEnum {

    public static Object NORMAL;

    public static Object FLOAT;

    public static Object NORANGE;
}
