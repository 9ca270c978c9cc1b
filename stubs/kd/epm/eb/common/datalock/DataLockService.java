// Stand-in, not the real class: only what this project calls; the data locks are `eb_datalock` store records (model, year,
// currency, version: the members' numbers, an id given in the key is read as that member's number; entity, period: the
// period column). getDataLockData gives the locked period columns by entity number; saveDataLock stores or removes the lock
// of each entry.
package kd.epm.eb.common.datalock;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class DataLockService {

    public static DataLockService getInstance() {
        return new DataLockService();
    }

    public Map<String, Set<String>> getDataLockData(Long modelId, DataLockKey dataLockKey) {
        Map<String, Set<String>> locks = new LinkedHashMap<>();
        for (DynamicObject lock : Store.find("eb_datalock", filter(modelId, dataLockKey), "id", 0)) {
            locks.computeIfAbsent(lock.getString("entity"), k -> new HashSet<>()).add(lock.getString("period"));
        }
        return locks;
    }

    public void saveDataLock(long modelId, DataLockKey dataLockKey, List needSaveList) {
        for (Object o : needSaveList) {
            DataLockEntry entry = (DataLockEntry) o;
            QFilter filter = filter(modelId, dataLockKey).and("entity", "=", entry.getEntity()).and("period", "=", entry.getPeriod());
            Store.delete("eb_datalock", filter);
            if (entry.isEnable()) {
                DynamicObject lock = Store.newObject("eb_datalock");
                lock.set("model", modelId);
                lock.set("year", number("epm_yearmembertree", dataLockKey.getYear()));
                lock.set("currency", number("epm_currencymembertree", dataLockKey.getCurrency()));
                lock.set("version", number("epm_versionmembertree", dataLockKey.getVersion()));
                lock.set("entity", entry.getEntity());
                lock.set("period", entry.getPeriod());
                Store.save(lock);
            }
        }
    }

    public void updatePeriods(Long modelId, List periods, List newPeriods) {
    }

    private static QFilter filter(Long modelId, DataLockKey key) {
        return new QFilter("model", "=", modelId).and("year", "=", number("epm_yearmembertree", key.getYear()))
                .and("currency", "=", number("epm_currencymembertree", key.getCurrency()))
                .and("version", "=", number("epm_versionmembertree", key.getVersion()));
    }

    /** The member's number: the value itself, or the number of the member whose id it is. */
    private static String number(String entity, Object value) {
        String text = value == null ? "" : String.valueOf(value);
        if (text.matches("\\d+")) {
            DynamicObject member = Store.byId(entity, Long.valueOf(text));
            if (member != null) {
                return member.getString("number");
            }
        }
        return text;
    }
}
