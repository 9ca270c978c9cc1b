// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the id, number and name it is made with,
// its values (property value entries) and whether a new member must have one; serializable, as a float paste row carries it.
package kd.epm.eb.common.dimension.property;

import java.util.List;

public class PropertyObj implements java.io.Serializable {

    public PropertyObj() {
    }

    private Object id;
    private String number;
    private String name;
    private boolean addMustInput;
    private List<PropertyMemObj> propertyValueEntries = new java.util.ArrayList<>();

    public PropertyObj(Object id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isAddMustInput() {
        return addMustInput;
    }

    public List<PropertyMemObj> getPropertyValueEntries() {
        return propertyValueEntries;
    }

    public Long getId() {
        return id == null ? null : Long.valueOf(id.toString());
    }

    public void setPropertyValueEntries(List propertyMemObjs) {
        this.propertyValueEntries = propertyMemObjs;
    }

    public Object getDseq() {
        return null;
    }

    public void setAddMustInput(boolean addMustInput) {
        this.addMustInput = addMustInput;
    }

    public void setName(Object name) {
    }
}
