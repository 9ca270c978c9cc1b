// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class CellValueObj {

    public CellValueObj() {
    }

    public Object getCurrentVal() {
        return null;
    }

    public Object getPreModifVal() {
        return null;
    }

    public void setPreModifVal(Object oldValue) {
    }

    public void setCurrentVal(Object value) {
    }
}
