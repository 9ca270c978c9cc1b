// Stand-in, not the real class: saves data objects into the in-memory store (kd.bos.runner.Store); update writes the fields an object holds into its stored record.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static Object[] save(Object object) {
        kd.bos.runner.Store.save(object);
        return object instanceof Object[] ? (Object[]) object : new Object[] {object};
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        kd.bos.runner.Store.save(dataEntities);
        return dataEntities;
    }

    public static void save(Object dynamicObjects, Object object) {
        kd.bos.runner.Store.save(dynamicObjects instanceof kd.bos.dataentity.metadata.IDataEntityType ? object : dynamicObjects); // (type, objects): the objects
    }

    public static void saveOperate(String string, DynamicObject[] applyBills) {
        kd.bos.runner.Store.save(applyBills);
    }

    public static void update(Object object) {
        if (object instanceof Object[] || object instanceof java.util.Collection) {
            for (Object o : object instanceof Object[] ? (Object[]) object : ((java.util.Collection<?>) object).toArray()) {
                update(o);
            }
            return;
        }
        DynamicObject stored = object instanceof DynamicObject ? kd.bos.runner.Store.byId(object, ((DynamicObject) object).getPkValue()) : null;
        if (stored != null && stored != object) { // the fields the object holds are written, the record's others kept
            stored.getValues().putAll(((DynamicObject) object).getValues());
        } else {
            kd.bos.runner.Store.save(object);
        }
    }
}
