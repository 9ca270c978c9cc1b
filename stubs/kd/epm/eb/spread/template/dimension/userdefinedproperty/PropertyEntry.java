// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.dimension.userdefinedproperty;

public class PropertyEntry {

    public PropertyEntry() {
    }

    public PropertyEntry(Object id, Object name, Object number, Object refDimNumber) {
    }

    public String getNumber() {
        return null;
    }

    public void setName(Object name) {
    }

    public void setDseq(Object dseq) {
    }

    public Long getId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Object getDseq() {
        return null;
    }

    public String getRefDimNumber() {
        return null;
    }
}
