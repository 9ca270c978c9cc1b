// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

public class CompareData {

    public String getFieldKey() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public Object getColor() {
        return null;
    }
}
