// Stand-in, not the real class: a template's dimension member, keeping id, name, number, scope, long number and its
// property values.
package kd.epm.eb.spread.template.dimension;

public class DefaultDimMember implements IDimensionMember, java.io.Serializable {

    private Long id;
    private String name;
    private String number;
    private int scope;
    private String longNumber;
    private Object type;
    private Object use;
    private Object simpleName;
    private Object showNumber;

    public DefaultDimMember() {
    }

    public DefaultDimMember(Object id, Object name, Object number, Object scope) {
        setId(id);
        setName(name);
        setNumber(number);
        setScope(scope);
    }

    public String getType() {
        return type == null ? null : String.valueOf(type);
    }

    public String getNumber() {
        return number;
    }

    private final java.util.List<kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry> propertyValueEntries = new java.util.ArrayList<>();

    public java.util.List<kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry> getPropertyValueEntries() {
        return propertyValueEntries;
    }

    public void setUse(Object use) {
        this.use = use;
    }

    public void setSimpleName(Object simpleName) {
        this.simpleName = simpleName;
    }

    public void setShowNumber(Object showNumber) {
        this.showNumber = showNumber;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getScope() {
        return scope;
    }

    public String getUse() {
        return use == null ? null : String.valueOf(use);
    }

    public Object getSimpleName() {
        return simpleName;
    }

    public Object getShowNumber() {
        return showNumber;
    }

    public void setType(Object index) {
        this.type = index;
    }

    public void setId(Object id) {
        this.id = id == null || String.valueOf(id).isEmpty() ? null : Long.valueOf(String.valueOf(id));
    }

    public void setName(Object name) {
        this.name = name == null ? null : String.valueOf(name);
    }

    public void setNumber(Object number) {
        this.number = number == null ? null : String.valueOf(number);
    }

    public void setScope(Object scope) {
        this.scope = scope == null ? 0 : Integer.parseInt(String.valueOf(scope));
    }

    public Object getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
