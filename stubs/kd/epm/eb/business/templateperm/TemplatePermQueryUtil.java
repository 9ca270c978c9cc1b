// Stand-in, not the real class: only what this project calls, with plain defaults; getUsrObjById/getUsrGrpObjById give the
// bos_user/bos_usergroup records of the store by id.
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
        return null;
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

    public static void removeNotIncludeRecord(DynamicObjectCollection records, Map baseDataMap, Set selectedEntityIds, long modelId_filter, Object longValue) {
    }

    public static Object getRowMeta() {
        return null;
    }

    public static void addToBaseDataMap(DynamicObjectCollection selectUsers, Map baseDataMap, Set userIds) {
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
