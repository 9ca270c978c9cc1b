// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.serialization;

public class DynamicObjectSerializationBinder {

    public DynamicObjectSerializationBinder() {
    }

    public DynamicObjectSerializationBinder(Object dynamicObjectType) {
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
    }

    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
    }
}
