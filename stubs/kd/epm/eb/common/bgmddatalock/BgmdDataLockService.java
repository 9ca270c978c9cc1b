// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; the locks of a
// selection (model, business model, year = the page's period, version, data type, audit trail) are `bgmd_datalock` store rows,
// one per entity (its member number) with its locked month columns in `periodinteger` (bit m-1 set for column m_mNN):
// saveDataLock writes the tree's flags, getDataLockData reads them as "<member number>|<month column>" -> 1; getDataLockCache
// gives the rows of a model and business model, in the range of a check map (dimension number -> member numbers) when a row
// with a locked month meets, in each dimension the map names, the map's numbers of that dimension (a dimension not named does
// not narrow): its version, data type, audit trail, entity, and under BudgetPeriod its year, each locked month (bit m-1: the
// m-th of the leaf members below the year, in their order; a leaf year is itself) and the members between them.
package kd.epm.eb.common.bgmddatalock;

import java.util.Map;
import kd.epm.eb.common.lazytree.bgmdDatalock.BgmdEntityTree;

public class BgmdDataLockService {

    public static BgmdDataLockService getInstance() {
        return new BgmdDataLockService();
    }

    private static kd.bos.orm.query.QFilter selection(long modelId, long businessModelId, DataLockPageUserSelect s) {
        return new kd.bos.orm.query.QFilter("model", "=", modelId).and("businessmodel", "=", businessModelId)
                .and("year", "=", s.getPeriod()).and("version", "=", s.getVersion())
                .and("datatype", "=", s.getDataType()).and("audittrail", "=", s.getAuditTrail());
    }

    public void saveDataLock(long modelId, long businessModelId, DataLockPageUserSelect dataLockPageUserSelect, BgmdEntityTree treeRoot, String usage) {
        kd.bos.runner.Store.delete("bgmd_datalock", selection(modelId, businessModelId, dataLockPageUserSelect));
        java.util.Deque<BgmdEntityTree> next = new java.util.ArrayDeque<>();
        next.push(treeRoot);
        while (!next.isEmpty()) {
            BgmdEntityTree node = next.pop();
            node.getChildren().forEach(next::push);
            int months = 0;
            for (Map.Entry<String, Boolean> lock : node.getLocks().entrySet()) {
                if (Boolean.TRUE.equals(lock.getValue()) && lock.getKey().matches("m_m\\d\\d")) {
                    months |= 1 << (Integer.parseInt(lock.getKey().substring(3)) - 1);
                }
            }
            if (months != 0) {
                kd.bos.dataentity.entity.DynamicObject lock = kd.bos.runner.Store.newObject("bgmd_datalock");
                lock.set("model", modelId);
                lock.set("businessmodel", businessModelId);
                lock.set("year", dataLockPageUserSelect.getPeriod());
                lock.set("version", dataLockPageUserSelect.getVersion());
                lock.set("datatype", dataLockPageUserSelect.getDataType());
                lock.set("audittrail", dataLockPageUserSelect.getAuditTrail());
                lock.set("entity", node.getNumber());
                lock.set("periodinteger", months);
                kd.bos.runner.Store.save(lock);
            }
        }
    }

    public Map<String, Integer> getDataLockData(long modelId, long businessModelId, DataLockPageUserSelect dataLockPageUserSelect) {
        Map<String, Integer> data = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject lock : kd.bos.runner.Store.find("bgmd_datalock", selection(modelId, businessModelId, dataLockPageUserSelect), null, 0)) {
            for (int m = 1; m <= 12; m++) {
                if ((lock.getInt("periodinteger") & 1 << (m - 1)) != 0) {
                    data.put(lock.getString("entity") + "|" + String.format("m_m%02d", m), 1);
                }
            }
        }
        return data;
    }

    public IBgmdDataLockCache getDataLockCache(long modelId, Long value) {
        return getDataLockCache(modelId, value == null ? 0L : value.longValue());
    }

    public IBgmdDataLockCache getDataLockCache(long modelId, long busModelId) {
        kd.epm.eb.common.cache.IModelCacheHelper modelCache = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId);
        java.util.List<Map<String, java.util.Set<String>>> rows = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject lock : kd.bos.runner.Store.find("bgmd_datalock",
                new kd.bos.orm.query.QFilter("model", "=", modelId).and("businessmodel", "=", busModelId), null, 0)) {
            if (lock.getInt("periodinteger") == 0) {
                continue;
            }
            Map<String, java.util.Set<String>> row = new java.util.HashMap<>();
            row.put("BudgetPeriod", periods(modelCache, lock));
            row.put("Version", java.util.Collections.singleton(number(modelCache, "Version", lock.get("version"))));
            row.put("DataType", java.util.Collections.singleton(number(modelCache, "DataType", lock.get("datatype"))));
            row.put("AuditTrail", java.util.Collections.singleton(number(modelCache, "AuditTrail", lock.get("audittrail"))));
            row.put("Entity", java.util.Collections.singleton(lock.getString("entity")));
            rows.add(row);
        }
        return checkMap -> rows.stream().anyMatch(row -> row.entrySet().stream()
                .allMatch(dim -> !checkMap.containsKey(dim.getKey()) || !java.util.Collections.disjoint((java.util.Collection<?>) checkMap.get(dim.getKey()), dim.getValue())));
    }

    /** The numbers a row covers under BudgetPeriod: its year, each month whose bit is set and the members between them. */
    private static java.util.Set<String> periods(kd.epm.eb.common.cache.IModelCacheHelper modelCache, kd.bos.dataentity.entity.DynamicObject lock) {
        java.util.Set<String> numbers = new java.util.HashSet<>();
        Object yearId = lock.get("year");
        kd.epm.eb.common.cache.impl.Member year = yearId == null ? null : modelCache.getMember("BudgetPeriod", null, kd.epm.eb.common.utils.IDUtils.toLong(yearId));
        if (year != null) {
            numbers.add(year.getNumber());
            java.util.List<kd.epm.eb.common.cache.impl.Member> months = year.getLeaf();
            for (int m = 1; m <= months.size(); m++) {
                if ((lock.getInt("periodinteger") & 1 << (m - 1)) != 0) {
                    for (kd.epm.eb.common.cache.impl.Member p = months.get(m - 1); p != year; p = p.getParent()) {
                        numbers.add(p.getNumber());
                    }
                }
            }
        }
        return numbers;
    }

    /** The number of the dimension's member with this id, or null. */
    private static String number(kd.epm.eb.common.cache.IModelCacheHelper modelCache, String dimNumber, Object memberId) {
        kd.epm.eb.common.cache.impl.Member member = memberId == null ? null : modelCache.getMember(dimNumber, null, kd.epm.eb.common.utils.IDUtils.toLong(memberId));
        return member == null ? null : member.getNumber();
    }
}
