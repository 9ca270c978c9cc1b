// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dimension.property;

import java.util.List;

public class PropertyObj {

    public PropertyObj() {
    }

    public PropertyObj(Object object, String string, String string2) {
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public boolean isAddMustInput() {
        return false;
    }

    public List<PropertyMemObj> getPropertyValueEntries() {
        return null;
    }

    public Long getId() {
        return null;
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
