// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.afix.multisetting;

public class CellHyperLinkPOJO {

    public CellHyperLinkPOJO(Object r, Object c) {
    }

    public CellHyperLinkPOJO() {
    }

    public int getR() {
        return 0;
    }

    public int getC() {
        return 0;
    }

    public void setR(Object r) {
    }

    public void setC(Object c) {
    }
}
