// Stand-in, not the real class: only what this project calls, with plain defaults; findProperty finds a field the store's records of it hold.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public class EntityType extends kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType {

    public void addProperty(BasedataProp basedataProp) {
    }

    public void addProperty(LongProp idProp) {
    }

    public void addProperty(TextProp textProp) {
    }

    public void registerSimpleProperty(TextProp textProp) {
    }

    public IDataEntityProperty findProperty(String propertyName) { // a field the store's records of the entity hold, as getProperty gives it
        return getName() == null ? null : new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(getName()).getProperty(propertyName);
    }

}
