// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.ArrayList;
import java.util.List;

public class ElementPojo {

    public void setClassStringList(ArrayList arrayList) {
    }

    public void setParentElementPojo(ElementPojo zeroElementPojo) {
    }

    public void setUniqueKeyString(String string) {
    }

    public ElementPojo setValueString(Object groupName) {
        return null;
    }

    public void setClassStringList(List classStringList) {
    }

    public void setAttributeMap(Object stringMap) {
    }

    public List getElementPojoList() {
        return null;
    }

    public void setStylePojo(Object object) {
    }

    public ElementPojo setElementPojoList(Object object) {
        return null;
    }
}
