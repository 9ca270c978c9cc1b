// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.chart;

public class AxisType {

    public static Object value;

    public static Object category;
}
