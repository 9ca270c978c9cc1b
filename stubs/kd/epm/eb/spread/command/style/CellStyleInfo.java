// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.style;

import java.util.ArrayList;

/**
 * Setters keep nothing, getBkc returns null, and the of methods return this unchanged.
 */
public class CellStyleInfo {

    public CellStyleInfo() {
    }

    public void setBkc(String backColor) {
    }

    public Object getBkc() {
        return null;
    }

    public void setF(String font) {
    }

    public CellStyleInfo ofVa(Object verticalAlign) {
        return this;
    }

    public CellStyleInfo ofBkc(String backColor) {
        return this;
    }

    public void setHa(Object horizontalAlign) {
    }

    public void setVa(Object verticalAlign) {
    }

    public void setBlc(ArrayList borderColors) {
    }

    public void setTi(Integer key) {
    }

    public void setFm(Object formatter) {
    }

    public void setBls(Object borderStyles) {
    }

    public void setFrc(String foreColor) {
    }

    public void setL(boolean flag) {
    }

    public CellStyleInfo ofHa(Object horizontalAlign) {
        return this;
    }
}
