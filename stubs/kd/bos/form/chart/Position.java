// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.chart;

public class Position {

    public static Object bottom;

    public static Object insideRight;

    public static Object right;

    public static Object top;
}
