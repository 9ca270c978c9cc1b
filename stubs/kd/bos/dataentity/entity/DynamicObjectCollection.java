// Stand-in, not the real class: a list of data objects with an item type and a parent.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    DynamicObjectType type; // an entry's rows of a record: a type of the entry's key that knows them (DynamicObject)
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(Object deleteentity, Object dynamicObject) {
        this(deleteentity, dynamicObject, null);
    }

    public DynamicObjectCollection(Object dynamicObjectType, Object parent, Object rows) {
        this.type = dynamicObjectType instanceof DynamicObjectType ? (DynamicObjectType) dynamicObjectType
                : new DynamicObjectType(dynamicObjectType == null ? "" : kd.bos.runner.Store.entityName(dynamicObjectType));
        this.parent = parent;
        if (rows instanceof java.util.Collection) {
            addAll((java.util.Collection<DynamicObject>) rows);
        }
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        row.rows = this;
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null) {
            type = new DynamicObjectType("");
        }
        return type;
    }

    public int getRowCount() {
        return size();
    }

    public Object getParent() {
        return parent;
    }
}
