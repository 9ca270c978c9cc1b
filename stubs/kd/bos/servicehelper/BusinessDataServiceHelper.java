// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {

    public static void removeCache(Object dataEntityType) {
    }

    public static DynamicObject newDynamicObject(Object object) {
        return null;
    }

    public static DynamicObject loadSingle(Object memberModel, String string, Object object) {
        return null;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object metadata, String selectProperties, Object object) {
        return null;
    }

    public static void save(Object dataEntityType, Object[] objects) {
    }

    public static DynamicObject[] load(Object string, Object object, Object object2) {
        return null;
    }

    public static <T> T load(Object object, Object dynamicObjectType) {
        return null;
    }

    public static DynamicObject loadSingle(Object primaryKeyValue, Object dynamicObjectType) {
        return null;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object pkIds, Object dynamicObjectType) {
        return null;
    }

    public static DynamicObject loadSingleFromCache(Object _selectNodeId, Object object, Object string) {
        return null;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object string, String string2, Object filters, Object object) {
        return null;
    }

    public static DynamicObject[] load(String string, Object string2, Object qFilters, Object object) {
        return null;
    }

    public static DynamicObject[] load(Object string, String string2, Object qFilters, String string3, int value) {
        return null;
    }

    public static DynamicObject loadSingleFromCache(Object billId, Object string) {
        return null;
    }

    public static DynamicObject loadSingle(Object modelId, String... strings) {
        return null;
    }

    public static DynamicObject loadSingleFromCache(Object modelId, String... strings) {
        return null;
    }
}
