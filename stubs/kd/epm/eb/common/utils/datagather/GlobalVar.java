// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.datagather;

public class GlobalVar {

    public static ThreadLocal<Integer> splitSize = new ThreadLocal<>();

    public static ThreadLocal<Integer> fetch = new ThreadLocal<>();
}
