// Stand-in, not the real class: only what this project calls, with plain defaults; clone copies a data object and its
// entries' rows and its texts (the records it refers to are not copied), without the ids when asked to clear the primary keys.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    /**
     * Always null here, not the class's data entity type.
     */
    public static kd.bos.dataentity.metadata.IDataEntityType getDataEntityType(Class entityClass) {
        return null;
    }

    public static Object clone(Object entryRowEntity, boolean flag, boolean clearPrimaryKeys) {
        DynamicObject o = (DynamicObject) entryRowEntity;
        DynamicObject copy = new DynamicObject(o.getDynamicObjectType());
        o.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = v instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection
                        ? new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection() : new DynamicObjectCollection(from.getDynamicObjectType(), copy);
                copy.getValues().put(k, rows);
                from.forEach(row -> rows.addNew().getValues().putAll(((DynamicObject) clone(row, flag, clearPrimaryKeys)).getValues()));
            } else if (!(clearPrimaryKeys && "id".equals(k))) {
                copy.getValues().put(k, v instanceof kd.bos.dataentity.entity.OrmLocaleValue ? new kd.bos.dataentity.entity.OrmLocaleValue(v.toString())
                        : v instanceof kd.bos.dataentity.entity.LocaleString ? new kd.bos.dataentity.entity.LocaleString(v) : v);
            }
        });
        return copy;
    }
}
