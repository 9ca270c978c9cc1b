// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.chart;

public class XAlign {

    public static Object right;
}
