// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty implements kd.bos.dataentity.metadata.IDataEntityProperty {

    public String getAlias() {
        return null;
    }

    public Object getValueFast(Object dataEntity) {
        return null;
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Class<?> getPropertyType() {
        return null;
    }
}
