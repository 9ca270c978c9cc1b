// Stand-in, not the real class: queries the in-memory store (kd.bos.runner.Store) and returns flat rows (queryDataSet: as a DataSet).
package kd.bos.servicehelper;

import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String string, String string2, String string3, Object object, String string4, int value) {
        return kd.bos.runner.Store.query(string2, string3, object, string4, value);
    }

    public static DynamicObjectCollection query(Object memberTreemodel, Object string, Object qFilters) {
        return kd.bos.runner.Store.query(memberTreemodel, (String) string, qFilters, null, 0);
    }

    public static DynamicObject queryOne(Object memberTreemodel, String string, Object object) {
        DynamicObjectCollection rows = kd.bos.runner.Store.query(memberTreemodel, string, object, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(Object string, Object memberId) {
        if (kd.bos.runner.Store.filters(memberId).isEmpty()) {
            return kd.bos.runner.Store.byId(string, memberId) != null;
        }
        return !kd.bos.runner.Store.find(string, memberId, null, 1).isEmpty();
    }

    public static DynamicObjectCollection query(Object string, Object string2, Object string3, Object object, Object object2) {
        if (kd.bos.runner.Store.filters(object).isEmpty() && !kd.bos.runner.Store.filters(string3).isEmpty() || object2 instanceof Integer) {
            return kd.bos.runner.Store.query(string, (String) string2, string3, (String) object, object2 == null ? 0 : (Integer) object2);
        }
        return kd.bos.runner.Store.query(string2, (String) string3, object, (String) object2, 0);
    }

    public static List<Object> queryPrimaryKeys(String string, Object object, Object string2, int value) {
        List<Object> ids = new java.util.ArrayList<>();
        kd.bos.runner.Store.find(string, object, (String) string2, value).forEach(o -> ids.add(o.getPkValue()));
        return ids;
    }

    public static DataSet queryDataSet(String string, Object object, String fields, Object qFilters, Object orderBy, int value) {
        DataSet rows = new DataSet();
        for (kd.bos.dataentity.entity.DynamicObject o : kd.bos.runner.Store.query(object, fields, qFilters, (String) orderBy, value)) {
            java.util.LinkedHashMap<String, Object> row = new java.util.LinkedHashMap<>(o.getValues());
            row.replaceAll((k, v) -> v instanceof kd.bos.dataentity.entity.ILocaleString ? v.toString() : v); // a multi-language text as its text
            rows.add(new kd.bos.algo.Row(row));
        }
        return rows;
    }

    public static DynamicObjectCollection query(Object formId, String selectFields, Object qFilters, Object object) {
        return kd.bos.runner.Store.query(formId, selectFields, qFilters, (String) object, 0);
    }

    public static DataSet queryDataSet(Object name, Object baseDataKey, Object selectFields1, Object qFilters, Object string) {
        return queryDataSet(String.valueOf(name), baseDataKey, (String) selectFields1, qFilters, string, 0);
    }
}
