// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.dimension.userdefinedproperty;

public class PropertyValueEntry {

    public PropertyValueEntry() {
    }

    public PropertyValueEntry(Object id, Object name, Object number, int value) {
    }

    public String getNumber() {
        return null;
    }

    public void setName(Object name) {
    }

    public void setDseq(Object dseq) {
    }
}
