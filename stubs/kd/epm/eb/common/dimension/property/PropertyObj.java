// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the id, number and name it is made with.
package kd.epm.eb.common.dimension.property;

import java.util.List;

public class PropertyObj {

    public PropertyObj() {
    }

    private Object id;
    private String number;
    private String name;

    public PropertyObj(Object object, String string, String string2) {
        this.id = object;
        this.number = string;
        this.name = string2;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isAddMustInput() {
        return false;
    }

    public List<PropertyMemObj> getPropertyValueEntries() {
        return null;
    }

    public Long getId() {
        return id == null ? null : Long.valueOf(id.toString());
    }

    public void setPropertyValueEntries(List propertyMemObjs) {
    }

    public Object getDseq() {
        return null;
    }

    public void setAddMustInput(boolean flag) {
    }

    public void setName(Object name) {
    }
}
