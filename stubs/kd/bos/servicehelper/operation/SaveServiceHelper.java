// Stand-in, not the real class: saves data objects into the in-memory store (kd.bos.runner.Store); update writes the fields an object holds into its stored record.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static Object[] save(Object dataEntities) {
        kd.bos.runner.Store.save(dataEntities);
        return dataEntities instanceof Object[] ? (Object[]) dataEntities : new Object[] {dataEntities};
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        kd.bos.runner.Store.save(dataEntities);
        return dataEntities;
    }

    public static void save(Object dynamicObjects, Object objectsOrOption) {
        kd.bos.runner.Store.save(dynamicObjects instanceof kd.bos.dataentity.metadata.IDataEntityType ? objectsOrOption : dynamicObjects); // (type, objects): the objects
    }

    public static void saveOperate(String entityName, DynamicObject[] applyBills) {
        kd.bos.runner.Store.save(applyBills);
    }

    public static void update(Object dataEntities) {
        if (dataEntities instanceof Object[] || dataEntities instanceof java.util.Collection) {
            for (Object o : dataEntities instanceof Object[] ? (Object[]) dataEntities : ((java.util.Collection<?>) dataEntities).toArray()) {
                update(o);
            }
            return;
        }
        DynamicObject stored = dataEntities instanceof DynamicObject ? kd.bos.runner.Store.byId(dataEntities, ((DynamicObject) dataEntities).getPkValue()) : null;
        if (stored != null && stored != dataEntities) { // the fields the object holds are written, the record's others kept
            stored.getValues().putAll(((DynamicObject) dataEntities).getValues());
        } else {
            kd.bos.runner.Store.save(dataEntities);
        }
    }
}
