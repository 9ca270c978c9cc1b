// Stand-in, not the real class: the mutex locks (an object's operation) are records of the runner's store
// (runner_mutex: entity, object id, operation): require takes a lock no one holds (false when it is held), release frees it.
package kd.bos.form.operate;

import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class MutexHelper {

    private static final String MUTEX = "runner_mutex";

    public static void release(Object entity, String operation, Object dimensionId) {
        Store.delete(MUTEX, held(entity, dimensionId, operation));
    }

    public static boolean require(String entity, Object objectId, String operation, StringBuilder stringBuilder) {
        if (!Store.find(MUTEX, held(entity, objectId, operation), null, 0).isEmpty()) {
            return false;
        }
        kd.bos.dataentity.entity.DynamicObject lock = Store.newObject(MUTEX);
        lock.set("entity", String.valueOf(entity));
        lock.set("objectid", String.valueOf(objectId));
        lock.set("operation", operation);
        Store.save(new Object[] {lock});
        return true;
    }

    private static QFilter[] held(Object entity, Object id, String operation) {
        return new QFilter[] {new QFilter("entity", "=", String.valueOf(entity)), new QFilter("objectid", "=", String.valueOf(id)),
                new QFilter("operation", "=", operation)};
    }
}
