// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; the lock flags of a
// selection (model, business model, period, version, data type, audit trail) are `eb_bgmddatalock` store records (entity =
// the member number, periodkey = the period column, status 1 locked): saveDataLock writes the tree's flags, getDataLockData
// reads them as "<member number>|<period column>" -> status.
package kd.epm.eb.common.bgmddatalock;

import java.util.Map;
import kd.epm.eb.common.lazytree.bgmdDatalock.BgmdEntityTree;

public class BgmdDataLockService {

    public static BgmdDataLockService getInstance() {
        return new BgmdDataLockService();
    }

    private static kd.bos.orm.query.QFilter selection(long modelId, long businessModelId, DataLockPageUserSelect s) {
        return new kd.bos.orm.query.QFilter("model", "=", modelId).and("businessmodel", "=", businessModelId)
                .and("period", "=", s.getPeriod()).and("version", "=", s.getVersion())
                .and("datatype", "=", s.getDataType()).and("audittrail", "=", s.getAuditTrail());
    }

    public void saveDataLock(long modelId, long businessModelId, DataLockPageUserSelect dataLockPageUserSelect, BgmdEntityTree treeRoot, String usage) {
        kd.bos.runner.Store.delete("eb_bgmddatalock", selection(modelId, businessModelId, dataLockPageUserSelect));
        java.util.Deque<BgmdEntityTree> next = new java.util.ArrayDeque<>();
        next.push(treeRoot);
        while (!next.isEmpty()) {
            BgmdEntityTree node = next.pop();
            node.getChildren().forEach(next::push);
            node.getLocks().forEach((key, locked) -> {
                if (Boolean.TRUE.equals(locked)) {
                    kd.bos.dataentity.entity.DynamicObject lock = kd.bos.runner.Store.newObject("eb_bgmddatalock");
                    lock.set("model", modelId);
                    lock.set("businessmodel", businessModelId);
                    lock.set("period", dataLockPageUserSelect.getPeriod());
                    lock.set("version", dataLockPageUserSelect.getVersion());
                    lock.set("datatype", dataLockPageUserSelect.getDataType());
                    lock.set("audittrail", dataLockPageUserSelect.getAuditTrail());
                    lock.set("entity", node.getNumber());
                    lock.set("periodkey", key);
                    lock.set("status", 1);
                    kd.bos.runner.Store.save(lock);
                }
            });
        }
    }

    public Map<String, Integer> getDataLockData(long modelId, long businessModelId, DataLockPageUserSelect dataLockPageUserSelect) {
        Map<String, Integer> data = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject lock : kd.bos.runner.Store.find("eb_bgmddatalock", selection(modelId, businessModelId, dataLockPageUserSelect), null, 0)) {
            data.put(lock.getString("entity") + "|" + lock.getString("periodkey"), lock.getInt("status"));
        }
        return data;
    }

    public IBgmdDataLockCache getDataLockCache(long modelId, Long value) {
        return null;
    }

    public IBgmdDataLockCache getDataLockCache(long modelId, long busModelId) {
        return null;
    }
}
