// Stand-in, not the real class: only what this project calls, with plain defaults; getArray gives an array of
// the one object (a filter array as it is), getMapEntryList the map's entries in its order.
package kd.epm.eb.common.utils.base;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;

public class CollUtils {

    public static Object getArray(DynamicObject rulebatchDynamicObject) {
        return new DynamicObject[] {rulebatchDynamicObject};
    }

    public static Object getArray(QFilter qFilter) {
        return new QFilter[] {qFilter};
    }

    public static Object getArray(QFilter[] qFilters) {
        return qFilters;
    }

    public static List<RuleRangMemberPojo> getMergeList(Object ruleRangMemberPojoList, Object removeRuleRangMemberPojoList) {
        return null;
    }

    public static List<Map.Entry<Long, String>> getMapEntryList(Map businessmodelMap) {
        return new java.util.ArrayList<Map.Entry<Long, String>>(businessmodelMap.entrySet());
    }
}
