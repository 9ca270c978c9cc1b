// Stand-in, not the real class: only what this project calls, with plain defaults; queryDeleteEntityByRecordId gives,
// for each scheme assignment record (eb_templateorg) of the store among the ids, the entities of its "deleteentity" rows.
package kd.epm.eb.common.reportprocess.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SchemeRecordDeleteEntityHelper {

    public static Map<Long, Set<Long>> queryDeleteEntityByRecordId(List recordIdList) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (recordIdList == null || recordIdList.isEmpty()) {
            return result;
        }
        for (DynamicObject record : kd.bos.runner.Store.find("eb_templateorg", new QFilter("id", "in", recordIdList), null, 0)) {
            if (!(record.get("deleteentity") instanceof Iterable)) {
                continue;
            }
            for (Object row : (Iterable<?>) record.get("deleteentity")) {
                DynamicObject entity = ((DynamicObject) row).getDynamicObject("entity");
                if (entity != null) {
                    result.computeIfAbsent(record.getLong("id"), k -> new HashSet<>(16)).add(entity.getLong("id"));
                }
            }
        }
        return result;
    }
}
