// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

public class SplitDirection {

    public static Object left;

    public static Object down;

    public static Object right;

    public static Object up;
}
