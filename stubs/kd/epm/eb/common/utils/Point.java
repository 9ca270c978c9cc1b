// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

public class Point {

    public Point() {
    }

    public int y;

    public int x;

    public Point(Object value, Object yStart) {
    }

    public static Point parse(String pointStr) {
        return null;
    }

    public String[] split(String string) {
        return null;
    }
}
