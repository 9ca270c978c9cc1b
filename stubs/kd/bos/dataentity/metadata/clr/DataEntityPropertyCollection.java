// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public java.util.List<kd.bos.dataentity.metadata.ICollectionProperty> getCollectionProperties(boolean flag) {
        java.util.List<kd.bos.dataentity.metadata.ICollectionProperty> collectionProperties = new java.util.ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof kd.bos.dataentity.metadata.ICollectionProperty) {
                collectionProperties.add((kd.bos.dataentity.metadata.ICollectionProperty) property);
            }
        }
        return collectionProperties;
    }

    /**
     * Always false here, even for a name that get finds; the host's tells whether it holds that
     * name.
     */
    public boolean containsKey(String key) {

        return false;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property != null && name != null && name.equals(property.getName())) {
                return property;
            }
        }
        return null;
    }
}
