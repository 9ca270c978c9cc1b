// Stand-in, not the real class: only what this project calls, with plain defaults; a multi-language field (its name) whose
// texts are kept in a table of their own, the alias of its item type (DynamicObjectType.getProperties).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty implements kd.bos.dataentity.metadata.IDataEntityProperty {

    private String name;

    private String alias;

    public DynamicLocaleProperty() {
    }

    public DynamicLocaleProperty(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getItemType() {
        return alias == null ? null : new DynamicObjectType() {
            @Override
            public String getAlias() {
                return alias;
            }
        };
    }
}
