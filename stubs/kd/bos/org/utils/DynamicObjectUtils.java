// Stand-in, not the real class: only what this project calls; copy puts the values of the first object's properties
// (but the ignored keys) into the second, an entry's rows as new rows of the same values.
package kd.bos.org.utils;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    public static void copy(DynamicObject record, DynamicObject dynamicObject) {
        copy(record, dynamicObject, null);
    }

    public static void copy(DynamicObject scheme, Object scheme_copy, Set ignoreKeys) {
        DynamicObject target = (DynamicObject) scheme_copy;
        scheme.getValues().forEach((key, value) -> {
            if (ignoreKeys != null && ignoreKeys.contains(key)) {
                return;
            }
            if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                rows.clear();
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                    rows.addNew().getValues().putAll(row.getValues());
                }
            } else {
                target.set(key, value);
            }
        });
    }
}
