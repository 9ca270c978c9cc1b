// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper;

import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String string, String string2, String string3, Object object, String string4, int value) {
        return null;
    }

    public static DynamicObjectCollection query(Object memberTreemodel, Object string, Object qFilters) {
        return null;
    }

    public static DynamicObject queryOne(Object memberTreemodel, String string, Object object) {
        return null;
    }

    public static boolean exists(Object string, Object memberId) {
        return false;
    }

    public static DynamicObjectCollection query(Object string, Object string2, Object string3, Object object, Object object2) {
        return null;
    }

    public static List<Object> queryPrimaryKeys(String string, Object object, Object string2, int value) {
        return null;
    }

    public static DataSet queryDataSet(String string, Object object, String fields, Object qFilters, Object orderBy, int value) {
        return null;
    }

    public static DynamicObjectCollection query(Object formId, String selectFields, Object qFilters, Object object) {
        return null;
    }

    public static DataSet queryDataSet(Object name, Object baseDataKey, Object selectFields1, Object qFilters, Object string) {
        return null;
    }
}
