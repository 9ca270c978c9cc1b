// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

public class VarRange {

    public VarRange() {
    }

    public String getNum() {
        return null;
    }

    public Object getLabel() {
        return null;
    }

    public Object getS() {
        return null;
    }

    public Object getE() {
        return null;
    }

    public void setLabel(String varLabel) {
    }

    public void setName(String varName) {
    }

    public void setNum(String varNumber) {
    }

    public void setS(long value) {
    }

    public void setE(long value) {
    }
}
