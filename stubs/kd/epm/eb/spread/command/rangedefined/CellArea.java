// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.rangedefined;

public class CellArea {

    public CellArea() {
    }

    public CellArea(Object rect) {
    }

    public CellArea(Object row, Object col, Object rowCount, Object colCount) {
    }

    public void setCc(Object colCount) {
    }

    public int getCc() {
        return 0;
    }

    public void setRc(Object rowCount) {
    }

    public int getRc() {
        return 0;
    }

    public int getR() {
        return 0;
    }

    public int getC() {
        return 0;
    }
}
