// Stand-in, not the real class: a data object type that has a name (the entity's number) and makes instances.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType, java.io.Serializable {

    private String name;

    public String getName() {
        return name;
    }


    public DynamicObjectType() {
    }

    public DynamicObjectType(String string) {
        this.name = string;
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection();
    }

    public DynamicProperty getProperty(String key) {
        return null;
    }

    public ISimpleProperty getPrimaryKey() {
        return null;
    }

    public Object getDisplayName() {
        return null;
    }

    public void registerSimpleProperty(DynamicSimpleProperty pk) {
    }

    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }

    public String getAlias() {
        return null;
    }
}
