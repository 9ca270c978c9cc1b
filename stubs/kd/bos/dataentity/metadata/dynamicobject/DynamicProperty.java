// Stand-in, not the real class: only what this project calls, with plain defaults; a property made with a name reads that
// field of a data entity (getValueFast).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty implements kd.bos.dataentity.metadata.IDataEntityProperty {

    private String name;
    Class<?> type; // the class of the values the store's records hold in the field (DynamicObjectType.getProperty)

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getAlias() {
        return null;
    }

    public Object getValueFast(Object dataEntity) {
        return name != null && dataEntity instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(name) : null;
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }

    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return type;
    }
}
