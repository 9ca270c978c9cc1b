// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.spread;

public class LookUpDataArgs {

    public LookUpDataArgs() {
    }

    public int getR() {
        return 0;
    }

    public int getC() {
        return 0;
    }

    public int getCountEnd() {
        return 0;
    }

    public String getValue() {
        return null;
    }

    public void setValue(String value) {
    }

    public void setC(Object startcol) {
    }

    public void setR(Object startrow) {
    }

    public Object getLeft() {
        return null;
    }

    public Object getRight() {
        return null;
    }

    public int getCountStart() {
        return 0;
    }
}
