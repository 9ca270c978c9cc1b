// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

public class RangeModel {

    public RangeModel() {
    }

    public RangeModel(Object adjustedStartX, Object adjustedEndX, Object y, Object y2) {
    }

    public RangeModel(Object area) {
    }

    public Object getXStart() {
        return null;
    }

    public Object getYStart() {
        return null;
    }

    public int getY_end() {
        return 0;
    }

    public int getY_start() {
        return 0;
    }

    public int getX_end() {
        return 0;
    }

    public int getX_start() {
        return 0;
    }

    public void setX_end(int value) {
    }

    public void setY_end(int value) {
    }

    public void setY_start(int value) {
    }

    public void setX_start(int value) {
    }
}
