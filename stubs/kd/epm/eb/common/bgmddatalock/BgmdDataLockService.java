// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.bgmddatalock;

import java.util.Map;
import kd.epm.eb.common.lazytree.bgmdDatalock.BgmdEntityTree;

public class BgmdDataLockService {

    public static BgmdDataLockService getInstance() {
        return new BgmdDataLockService();
    }

    public void saveDataLock(long modelId, long businessModelId, DataLockPageUserSelect dataLockPageUserSelect, BgmdEntityTree treeRoot, String usage) {
    }

    public Map<String, Integer> getDataLockData(long modelId, long businessModelId, DataLockPageUserSelect dataLockPageUserSelect) {
        return null;
    }

    public IBgmdDataLockCache getDataLockCache(long modelId, Long value) {
        return null;
    }

    public IBgmdDataLockCache getDataLockCache(long modelId, long busModelId) {
        return null;
    }
}
