// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    default String getName() {
        return null;
    }

    default LocaleString getDisplayName() {
        return null;
    }

    default IDataEntityType getParent() {
        return null;
    }

    default String getAlias() {
        return null;
    }

    default Object getOrdinal() {
        return null;
    }

    default Class<?> getPropertyType() {
        return null;
    }

    default Object getValue(DynamicObject dataEntity) {
        return null;
    }

    default void setValueFast(DynamicObject dataEntity, String value) {
    }

    default void setValueFast(DynamicObject dataEntity, Boolean value) {
    }
}
