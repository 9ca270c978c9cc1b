// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(Object deleteentity, Object dynamicObject) {
    }

    public DynamicObjectCollection(Object dynamicObjectType, Object object, Object object2) {
    }

    public DynamicObject addNew() {
        return null;
    }

    public DynamicObjectType getDynamicObjectType() {
        return null;
    }

    public int getRowCount() {
        return 0;
    }

    public Object getParent() {
        return null;
    }
}
