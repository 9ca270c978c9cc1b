// Stand-in, not the real class: only what this project calls, with plain defaults; a point keeps its x (column) and y (row).
package kd.epm.eb.common.utils;

public class Point {

    public Point() {
    }

    public int y;

    public int x;

    public Point(Object value, Object yStart) {
        this.x = Integer.parseInt(String.valueOf(value));
        this.y = Integer.parseInt(String.valueOf(yStart));
    }

    public static Point parse(String pointStr) {
        return null;
    }

    public String[] split(String separator) {
        return null;
    }
}
