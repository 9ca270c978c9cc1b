// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.style;

public class HorizontalAlignEnum {

    public static Object Center;

    public static Object LEFT;

    public static Object find(int value) {
        return null;
    }
}
