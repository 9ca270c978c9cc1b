// Stand-in, not the real class: only what this project calls, with plain defaults.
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
        return null;
    }

    public static Map<Object, DynamicObject> getUsrGrpObjById(ArrayList arrayList) {
        return null;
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
