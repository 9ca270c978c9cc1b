// Stand-in, not the real class: only what this project calls; fills an `entryentity` row of the data lock page from a node:
// id, pid, number, name, isGroupNode and the lock flag of each of its period columns.
package kd.epm.eb.common.lazytree.datalock;

import kd.bos.dataentity.entity.DynamicObject;

public class DataLockLazyTreeHandler {

    public DataLockLazyTreeHandler() {
    }

    public void doFillEntryRow(DynamicObject currRow, EntityTree currentNode) {
        currRow.set("id", currentNode.getId());
        currRow.set("pid", currentNode.getParentId());
        currRow.set("number", currentNode.getNumber());
        currRow.set("name", currentNode.getName());
        currRow.set("isGroupNode", !currentNode.isLeaf());
        if (currentNode.getPeriodEnables() != null) {
            currentNode.getPeriodEnables().forEach(p -> currRow.set(p.getPeriodNumber(), p.isEnable()));
        }
    }

    public Object getEntryKey() {
        return "entryentity";
    }
}
