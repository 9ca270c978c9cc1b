// Stand-in, not the real class: only what this project calls, with plain defaults; the parents and children of an org
// from the org structure records in the store (each with its org and its long number, the ancestors' numbers joined by "!").
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtils {

    public static Collection<Map<String, Object>> queryOrgUnits(String entityNumber, QFBuilder builder) {
        return null;
    }

    public static Set<Long> getParentIds(String entity, Long orgId, boolean includeSelf, Object view) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "longnumber", new QFilter[] {new QFilter("org", "=", orgId)})) {
            List<String> numbers = Arrays.asList(row.getString("longnumber").split("!"));
            QueryServiceHelper.query(entity, "org.id", new QFilter[] {new QFilter("org.number", "in", numbers)}).forEach(o -> ids.add(o.getLong("org.id")));
        }
        if (!includeSelf) {
            ids.remove(orgId);
        }
        return ids;
    }

    public static List<Map<String, Object>> queryChildren(String entity, Object view, Long orgId, boolean includeSelf) {
        List<Map<String, Object>> children = new ArrayList<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "org.id,org.number,org.name,longnumber", null);
        String number = rows.stream().filter(r -> orgId.equals(r.getLong("org.id"))).map(r -> r.getString("org.number")).findFirst().orElse(null);
        for (DynamicObject row : rows) {
            if (number != null && Arrays.asList(row.getString("longnumber").split("!")).contains(number) && (includeSelf || !orgId.equals(row.getLong("org.id")))) {
                children.add(new java.util.HashMap<>(Map.of("org.id", row.getLong("org.id"), "org.number", row.getString("org.number"), "longnumber", row.getString("longnumber"))));
            }
        }
        return children;
    }
}
