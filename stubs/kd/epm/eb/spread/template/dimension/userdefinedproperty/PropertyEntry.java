// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.dimension.userdefinedproperty;

public class PropertyEntry {

    public PropertyEntry() {
    }

    public PropertyEntry(Object longValue, Object string, Object string2, Object string3) {
    }

    public String getNumber() {
        return null;
    }

    public void setName(Object name) {
    }

    public void setDseq(Object intValue) {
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
