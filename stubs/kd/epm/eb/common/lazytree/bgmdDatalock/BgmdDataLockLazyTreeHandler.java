// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.lazytree.bgmdDatalock;

import kd.bos.dataentity.entity.DynamicObject;

public class BgmdDataLockLazyTreeHandler {

    public BgmdDataLockLazyTreeHandler() {
    }

    public void doFillEntryRow(DynamicObject currRow, BgmdEntityTree currentNode) {
    }

    public Object getEntryKey() {
        return null;
    }
}
