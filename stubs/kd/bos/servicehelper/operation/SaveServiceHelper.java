// Stand-in, not the real class: saves data objects into the in-memory store (kd.bos.runner.Store).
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
        kd.bos.runner.Store.save(dynamicObjects);
    }

    public static void saveOperate(String string, DynamicObject[] applyBills) {
        kd.bos.runner.Store.save(applyBills);
    }

    public static void update(Object object) {
        kd.bos.runner.Store.save(object);
    }
}
