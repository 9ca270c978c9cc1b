// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    public DynamicObjectType() {
    }

    public DynamicObjectType(String string) {
    }

    public DataEntityPropertyCollection getProperties() {
        return null;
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
        return null;
    }
}
