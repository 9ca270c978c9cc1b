// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.ArrayList;
import java.util.List;

public class ElementPojo {

    public ElementPojo setClassStringList(ArrayList arrayList) {
        return this;
    }

    public ElementPojo setParentElementPojo(ElementPojo zeroElementPojo) {
        return this;
    }

    public ElementPojo setUniqueKeyString(String string) {
        return this;
    }

    public ElementPojo setValueString(Object groupName) {
        return null;
    }

    public ElementPojo setClassStringList(List classStringList) {
        return this;
    }

    public ElementPojo setAttributeMap(Object stringMap) {
        return this;
    }

    public List getElementPojoList() {
        return null;
    }

    public ElementPojo setStylePojo(Object object) {
        return this;
    }

    public ElementPojo setElementPojoList(Object object) {
        return null;
    }
}
