// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataEntityType extends kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType {

    public String getNumberProperty() {
        return null;
    }

    public String getNameProperty() {
        return null;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return null;
    }

    public String getName() {
        return null;
    }
}
