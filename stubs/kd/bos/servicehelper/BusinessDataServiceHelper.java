// Stand-in, not the real class: loads, creates and saves data objects in the in-memory store (kd.bos.runner.Store); a load
// gives copies of the stored records (their entries' rows copied too), so that only a save writes.
package kd.bos.servicehelper;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Loads, creates and saves records against the runner's in-memory store, handing back copies so
 * that changes reach the store only through save. The overloads sort their loose arguments by
 * type: a QFilter, a QFilter array or a collection counts as filters, anything else as a primary
 * key. loadFromCache returns a map keyed by primary key, in load order.
 */
public class BusinessDataServiceHelper {

    /**
     * An empty body here, whereas the platform's removeCache clears the cached data of that entity
     * type.
     */
    public static void removeCache(Object dataEntityType) {
    }

    public static DynamicObject newDynamicObject(Object entityName) {
        return kd.bos.runner.Store.newObject(entityName);
    }

    public static DynamicObject loadSingle(Object memberModel, String fieldsOrEntity, Object filtersOrFields) {
        if (isFilter(filtersOrFields)) {
            DynamicObject[] found = load(memberModel, fieldsOrEntity, filtersOrFields);
            return found.length == 0 ? null : found[0];
        }
        return copy(kd.bos.runner.Store.byId(fieldsOrEntity, memberModel));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object metadata, String selectProperties, Object filters) {
        return toMap(load(metadata, selectProperties, filters));
    }

    public static void save(Object dataEntityType, Object[] dataEntities) {
        kd.bos.runner.Store.save(dataEntities);
    }

    /**
     * selectFields is ignored, so every field is copied, whereas the platform loads only the
     * properties named.
     */
    public static DynamicObject[] load(Object entityName, Object selectFields, Object filters) {
        return copies(kd.bos.runner.Store.find(entityName, filters, null, 0));
    }

    public static <T> T load(Object pkIds, Object dynamicObjectType) {
        java.util.List<DynamicObject> found = new java.util.ArrayList<>();
        for (Object pk : pkIds instanceof Object[] ? java.util.Arrays.asList((Object[]) pkIds) : (java.util.Collection<?>) pkIds) {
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

    public static DynamicObject loadSingleFromCache(Object _selectNodeId, Object fieldsOrEntity, Object filtersOrFields) {
        return loadSingle(_selectNodeId, String.valueOf(fieldsOrEntity), filtersOrFields);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object entityName, String selectFields, Object filters, Object orderBy) {
        return toMap(load(String.valueOf(entityName), selectFields, filters, orderBy));
    }

    public static DynamicObject[] load(String entityName, Object selectFields, Object qFilters, Object orderBy) {
        return copies(kd.bos.runner.Store.find(entityName, qFilters, (String) orderBy, 0));
    }

    public static DynamicObject[] load(Object entityName, String selectFields, Object qFilters, String orderBy, int top) {
        return copies(kd.bos.runner.Store.find(entityName, qFilters, orderBy, top));
    }

    public static DynamicObject loadSingleFromCache(Object billId, Object dynamicObjectType) { // (id, entity name) or (entity name, filters), as loadSingle
        return loadSingle(billId, dynamicObjectType);
    }

    public static DynamicObject loadSingle(Object modelId, String... entityNameAndFields) {
        return copy(kd.bos.runner.Store.byId(entityNameAndFields[0], modelId));
    }

    public static DynamicObject loadSingleFromCache(Object modelId, String... entityNameAndFields) {
        return copy(kd.bos.runner.Store.byId(entityNameAndFields[0], modelId));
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

    private static Map<Object, DynamicObject> toMap(DynamicObject[] records) {
        Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject o : records) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

}
