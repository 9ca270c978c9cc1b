// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.dimension;

public class DefaultDimMember implements IDimensionMember {

    public DefaultDimMember() {
    }

    public DefaultDimMember(Object id, Object name, Object number, Object scope) {
    }

    public String getType() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public java.util.List<kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry> getPropertyValueEntries() {
        return null;
    }

    public void setUse(Object object) {
    }

    public void setSimpleName(Object object) {
    }

    public void setShowNumber(Object object) {
    }

    public Long getId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public int getScope() {
        return 0;
    }

    public String getUse() {
        return null;
    }

    public Object getSimpleName() {
        return null;
    }

    public Object getShowNumber() {
        return null;
    }

    public void setType(Object index) {
    }

    public void setId(Object id) {
    }

    public void setName(Object name) {
    }

    public Object getLongNumber() {
        return null;
    }
}
