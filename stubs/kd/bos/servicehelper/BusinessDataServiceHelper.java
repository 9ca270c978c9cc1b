// Stand-in, not the real class: loads, creates and saves data objects in the in-memory store (kd.bos.runner.Store); a load
// gives copies of the stored records (their entries' rows copied too), so that only a save writes.
package kd.bos.servicehelper;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {

    public static void removeCache(Object dataEntityType) {
    }

    public static DynamicObject newDynamicObject(Object object) {
        return kd.bos.runner.Store.newObject(object);
    }

    public static DynamicObject loadSingle(Object memberModel, String string, Object object) {
        if (isFilter(object)) {
            DynamicObject[] found = load(memberModel, string, object);
            return found.length == 0 ? null : found[0];
        }
        return copy(kd.bos.runner.Store.byId(string, memberModel));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object metadata, String selectProperties, Object object) {
        return toMap(load(metadata, selectProperties, object));
    }

    public static void save(Object dataEntityType, Object[] objects) {
        kd.bos.runner.Store.save(objects);
    }

    public static DynamicObject[] load(Object string, Object object, Object object2) {
        return copies(kd.bos.runner.Store.find(string, object2, null, 0));
    }

    public static <T> T load(Object object, Object dynamicObjectType) {
        java.util.List<DynamicObject> found = new java.util.ArrayList<>();
        for (Object pk : object instanceof Object[] ? java.util.Arrays.asList((Object[]) object) : (java.util.Collection<?>) object) {
            DynamicObject o = kd.bos.runner.Store.byId(dynamicObjectType, pk);
            if (o != null) {
                found.add(copy(o));
            }
        }
        return (T) found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object primaryKeyValue, Object dynamicObjectType) {
        if (isFilter(dynamicObjectType) || dynamicObjectType instanceof Object[] && java.util.Arrays.stream((Object[]) dynamicObjectType)
                .allMatch(f -> f instanceof kd.bos.orm.query.QFilter)) { // (entity name, filters): the first record they match
            java.util.List<DynamicObject> found = kd.bos.runner.Store.find(primaryKeyValue, dynamicObjectType, null, 1);
            return found.isEmpty() ? null : copy(found.get(0));
        }
        return copy(kd.bos.runner.Store.byId(dynamicObjectType, primaryKeyValue));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object pkIds, Object dynamicObjectType) {
        if (pkIds instanceof String) { // (entity name, filters)
            return toMap(copies(kd.bos.runner.Store.find(pkIds, dynamicObjectType, null, 0)));
        }
        return toMap(load(pkIds, dynamicObjectType));
    }

    public static DynamicObject loadSingleFromCache(Object _selectNodeId, Object object, Object string) {
        return loadSingle(_selectNodeId, String.valueOf(object), string);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object string, String string2, Object filters, Object object) {
        return toMap(load(String.valueOf(string), string2, filters, object));
    }

    public static DynamicObject[] load(String string, Object string2, Object qFilters, Object object) {
        return copies(kd.bos.runner.Store.find(string, qFilters, (String) object, 0));
    }

    public static DynamicObject[] load(Object string, String string2, Object qFilters, String string3, int value) {
        return copies(kd.bos.runner.Store.find(string, qFilters, string3, value));
    }

    public static DynamicObject loadSingleFromCache(Object billId, Object string) { // (id, entity name) or (entity name, filters), as loadSingle
        return loadSingle(billId, string);
    }

    public static DynamicObject loadSingle(Object modelId, String... strings) {
        return copy(kd.bos.runner.Store.byId(strings[0], modelId));
    }

    public static DynamicObject loadSingleFromCache(Object modelId, String... strings) {
        return copy(kd.bos.runner.Store.byId(strings[0], modelId));
    }

    private static DynamicObject[] copies(java.util.List<DynamicObject> found) {
        return found.stream().map(BusinessDataServiceHelper::copy).toArray(DynamicObject[]::new);
    }

    /** A copy of a stored record and of its entries' rows; the records it refers to stay the store's. */
    private static DynamicObject copy(DynamicObject o) {
        return o == null ? null : (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(o, true, false);
    }

    private static boolean isFilter(Object o) {
        return o instanceof kd.bos.orm.query.QFilter || o instanceof kd.bos.orm.query.QFilter[] || o instanceof java.util.Collection;
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

}
