// Stand-in, not the real class: only what this project calls, with plain defaults; a cell range keeps its start and end
// column (x) and row (y), from 0; its text is "A1:C3".
package kd.epm.eb.common.utils;

public class RangeModel {

    private int xStart;
    private int xEnd;
    private int yStart;
    private int yEnd;

    public RangeModel() {
    }

    public RangeModel(Object adjustedStartX, Object adjustedEndX, Object y, Object y2) {
        this.xStart = Integer.parseInt(String.valueOf(adjustedStartX));
        this.xEnd = Integer.parseInt(String.valueOf(adjustedEndX));
        this.yStart = Integer.parseInt(String.valueOf(y));
        this.yEnd = Integer.parseInt(String.valueOf(y2));
    }

    public RangeModel(Object area) {
        String[] ends = String.valueOf(area).split(":");
        Point start = ExcelUtils.pos2Point(ends[0]);
        Point end = ExcelUtils.pos2Point(ends[ends.length - 1]);
        this.xStart = start.x;
        this.yStart = start.y;
        this.xEnd = end.x;
        this.yEnd = end.y;
    }

    public Object getXStart() {
        return xStart;
    }

    public Object getYStart() {
        return yStart;
    }

    public int getY_end() {
        return yEnd;
    }

    public int getY_start() {
        return yStart;
    }

    public int getX_end() {
        return xEnd;
    }

    public int getX_start() {
        return xStart;
    }

    public void setX_end(int value) {
        this.xEnd = value;
    }

    public void setY_end(int value) {
        this.yEnd = value;
    }

    public void setY_start(int value) {
        this.yStart = value;
    }

    public void setX_start(int value) {
        this.xStart = value;
    }

    @Override
    public String toString() {
        return ExcelUtils.xy2Pos(xStart, yStart) + ":" + ExcelUtils.xy2Pos(xEnd, yEnd);
    }
}
