// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.style;

import java.util.ArrayList;

public class CellStyleInfo {

    public CellStyleInfo() {
    }

    public void setBkc(String string) {
    }

    public Object getBkc() {
        return null;
    }

    public void setF(String string) {
    }

    public CellStyleInfo ofVa(Object object) {
        return this;
    }

    public CellStyleInfo ofBkc(String string) {
        return this;
    }

    public void setHa(Object object) {
    }

    public void setVa(Object object) {
    }

    public void setBlc(ArrayList arrayList) {
    }

    public void setTi(Integer key) {
    }

    public void setFm(Object formatter) {
    }

    public void setBls(Object object) {
    }

    public void setFrc(String string) {
    }

    public void setL(boolean flag) {
    }

    public CellStyleInfo ofHa(Object object) {
        return this;
    }
}
