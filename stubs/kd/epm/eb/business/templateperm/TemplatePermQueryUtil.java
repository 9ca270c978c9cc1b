// Stand-in, not the real class: only what this project calls, with plain defaults; getUsrObjById/getUsrGrpObjById give the
// bos_user/bos_usergroup records of the store by id; addToBaseDataMap keeps the picked records' ids, names and numbers;
// removeNotIncludeRecord drops the permission records of another model or of entities not picked, and keeps the users
// (groups), templates and entities of the others; getViewToViewGroupMap each view of the model (eb_dimensionview) with its group.
package kd.epm.eb.business.templateperm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.impl.Dimension;

public class TemplatePermQueryUtil {

    public static Map<Long, Long> getViewToViewGroupMap(Long modelId) {
        Map<Long, Long> groups = new java.util.HashMap<>(); // each view of the model (eb_dimensionview): its view group
        kd.bos.runner.Store.find("eb_dimensionview", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0).forEach(v -> groups.put(v.getLong("id"), v.getLong("viewgroup")));
        return groups;
    }

    public static Map<Object, DynamicObject> getUsrObjById(ArrayList arrayList) {
        Map<Object, DynamicObject> users = new java.util.LinkedHashMap<>();
        kd.bos.runner.Store.find("bos_user", new kd.bos.orm.query.QFilter("id", "in", arrayList), null, 0).forEach(u -> users.put(u.getPkValue(), u));
        return users;
    }

    public static Map<Object, DynamicObject> getUsrGrpObjById(ArrayList arrayList) {
        Map<Object, DynamicObject> groups = new java.util.LinkedHashMap<>();
        kd.bos.runner.Store.find("bos_usergroup", new kd.bos.orm.query.QFilter("id", "in", arrayList), null, 0).forEach(g -> groups.put(g.getPkValue(), g));
        return groups;
    }

    @SuppressWarnings("unchecked")
    public static void removeNotIncludeRecord(DynamicObjectCollection records, Map baseDataMap, Set selectedEntityIds, long modelId_filter, Object longValue) {
        records.removeIf(r -> modelId_filter != 0L && r.getLong("modelid") != modelId_filter
                || !selectedEntityIds.isEmpty() && r.getLong("entityid") != 0L && !selectedEntityIds.contains(r.getLong("entityid")));
        for (DynamicObject r : records) {
            put(baseDataMap, kd.bos.runner.Store.byId(r.getString("usertype"), r.getLong("userid")));
            put(baseDataMap, kd.bos.runner.Store.byId("eb_templateentity", r.getLong("templateid")));
            put(baseDataMap, kd.bos.runner.Store.byId("eb_applytemplate", r.getLong("applytemplate")));
            put(baseDataMap, kd.bos.runner.Store.byId("epm_entitymembertree", r.getLong("entityid")));
        }
    }

    @SuppressWarnings("unchecked")
    private static void put(Map baseDataMap, DynamicObject record) {
        if (record != null) {
            baseDataMap.put(record.getLong("id"), new kd.epm.eb.common.pojo.BasedataPojo(record.getLong("id"), record.getString("name"), record.getString("number")));
        }
    }

    public static Object getRowMeta() {
        return null;
    }

    @SuppressWarnings("unchecked")
    public static void addToBaseDataMap(DynamicObjectCollection selectUsers, Map baseDataMap, Set userIds) {
        for (DynamicObject row : selectUsers) {
            DynamicObject record = row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row;
            put(baseDataMap, record);
            userIds.add(record.getLong("id"));
        }
    }

    public static Long getViewGroupId(Long entityViewId) {
        return null;
    }

    public static Map getViewGroupToViewMap(long modelId) {
        return null;
    }

    public static void addAncestors(Set ancestors, Dimension dimension, List toQueryEntityIds, Map baseDataMap, Long memberId, Long viewId) {
    }
}
