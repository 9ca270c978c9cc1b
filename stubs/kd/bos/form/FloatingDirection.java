// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

public class FloatingDirection {

    public static Object RightCenter;

    public static Object BottomLeft;
}
