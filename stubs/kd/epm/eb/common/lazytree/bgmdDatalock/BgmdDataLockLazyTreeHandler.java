// Stand-in, not the real class: only what this project calls; fills an `entryentity` row of the lock page from a node:
// id, pid, number, name, isGroupNode and the lock flag of each month column (m_m01 ... m_m12) and of any other locked column.
package kd.epm.eb.common.lazytree.bgmdDatalock;

import kd.bos.dataentity.entity.DynamicObject;

public class BgmdDataLockLazyTreeHandler {

    public BgmdDataLockLazyTreeHandler() {
    }

    public void doFillEntryRow(DynamicObject currRow, BgmdEntityTree currentNode) {
        currRow.set("id", currentNode.getId());
        currRow.set("pid", currentNode.getParentId());
        currRow.set("number", currentNode.getNumber());
        currRow.set("name", currentNode.getName());
        currRow.set("isGroupNode", !currentNode.getChildren().isEmpty());
        for (int m = 1; m <= 12; m++) {
            String key = String.format("m_m%02d", m);
            currRow.set(key, Boolean.TRUE.equals(currentNode.getLocks().get(key)));
        }
        currentNode.getLocks().forEach(currRow::set);
    }

    public Object getEntryKey() {
        return "entryentity";
    }
}
