// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common;

public class Tuple<T, T2, T3> {

    public Object p2;

    public Object p1;

    public Object p3;

    public static Object create(Object object, Object string, Object object2) {
        return null;
    }
}
