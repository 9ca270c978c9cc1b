// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.easupgrade.sync;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataSyncImpl {

    public BaseDataSyncImpl() {
    }

    public DynamicObject createSrcDsObject(Long easDbId, String selectedRefcube) {
        return null;
    }

    public void start(Long easDbId, String upgradeTable) {
    }
}
