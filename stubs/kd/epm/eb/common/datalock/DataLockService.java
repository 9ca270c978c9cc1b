// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.datalock;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataLockService {

    public static DataLockService getInstance() {
        return new DataLockService();
    }

    public Map<String, Set<String>> getDataLockData(Long longValue, DataLockKey dataLockKey) {
        return null;
    }

    public void saveDataLock(long modelId, DataLockKey dataLockKey, List needSaveList) {
    }

    public void updatePeriods(Long modelId, List periods, List newPeriods) {
    }
}
