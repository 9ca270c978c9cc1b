// Stand-in, not the real class: queries the in-memory store (kd.bos.runner.Store) and returns flat rows (queryDataSet: as a DataSet).
package kd.bos.servicehelper;

import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Reads flat rows from the runner's in-memory store. The five-argument query tells its two layouts
 * apart by which argument holds filters, or by whether the last argument is an Integer top.
 * queryDataSet turns multi-language text into plain strings before wrapping each row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, Object filters, String orderBy, int top) {
        return kd.bos.runner.Store.query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(Object memberTreemodel, Object selectFields, Object qFilters) {
        return kd.bos.runner.Store.query(memberTreemodel, (String) selectFields, qFilters, null, 0);
    }

    public static DynamicObject queryOne(Object memberTreemodel, String selectFields, Object filters) {
        DynamicObjectCollection rows = kd.bos.runner.Store.query(memberTreemodel, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(Object entityName, Object memberId) {
        if (kd.bos.runner.Store.filters(memberId).isEmpty()) {
            return kd.bos.runner.Store.byId(entityName, memberId) != null;
        }
        return !kd.bos.runner.Store.find(entityName, memberId, null, 1).isEmpty();
    }

    public static DynamicObjectCollection query(Object algoKeyOrEntity, Object entityOrFields, Object fieldsOrFilters, Object filtersOrOrderBy, Object orderByOrTop) {
        if (kd.bos.runner.Store.filters(filtersOrOrderBy).isEmpty() && !kd.bos.runner.Store.filters(fieldsOrFilters).isEmpty() || orderByOrTop instanceof Integer) {
            return kd.bos.runner.Store.query(algoKeyOrEntity, (String) entityOrFields, fieldsOrFilters, (String) filtersOrOrderBy, orderByOrTop == null ? 0 : (Integer) orderByOrTop);
        }
        return kd.bos.runner.Store.query(entityOrFields, (String) fieldsOrFilters, filtersOrOrderBy, (String) orderByOrTop, 0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, Object filters, Object orderBy, int top) {
        List<Object> ids = new java.util.ArrayList<>();
        kd.bos.runner.Store.find(entityName, filters, (String) orderBy, top).forEach(o -> ids.add(o.getPkValue()));
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, Object entityName, String fields, Object qFilters, Object orderBy, int top) {
        DataSet rows = new DataSet();
        for (kd.bos.dataentity.entity.DynamicObject o : kd.bos.runner.Store.query(entityName, fields, qFilters, (String) orderBy, top)) {
            java.util.LinkedHashMap<String, Object> row = new java.util.LinkedHashMap<>(o.getValues());
            row.replaceAll((k, v) -> v instanceof kd.bos.dataentity.entity.ILocaleString ? v.toString() : v); // a multi-language text as its text
            rows.add(new kd.bos.algo.Row(row));
        }
        return rows;
    }

    public static DynamicObjectCollection query(Object formId, String selectFields, Object qFilters, Object orderBy) {
        return kd.bos.runner.Store.query(formId, selectFields, qFilters, (String) orderBy, 0);
    }

    public static DataSet queryDataSet(Object name, Object baseDataKey, Object selectFields, Object qFilters, Object orderBy) {
        return queryDataSet(String.valueOf(name), baseDataKey, (String) selectFields, qFilters, orderBy, 0);
    }
}
