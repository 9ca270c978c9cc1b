// Stand-in, not the real class: only what this project calls; a tuple holds its three values.
package kd.epm.eb.common.ebcommon.common;

public class Tuple<T, T2, T3> {

    public T p1;

    public T2 p2;

    public T3 p3;

    public Tuple() {
    }

    public Tuple(T p1, T2 p2, T3 p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public static <T, T2, T3> Tuple<T, T2, T3> create(T p1, T2 p2, T3 p3) {
        return new Tuple<>(p1, p2, p3);
    }
}
