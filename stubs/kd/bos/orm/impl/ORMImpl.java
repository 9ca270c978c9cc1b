// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.orm.impl;

import kd.bos.dataentity.entity.DynamicObject;

public class ORMImpl {

    public ORMImpl() {
    }

    public DynamicObject newDynamicObject(String entityName) {
        return kd.bos.runner.Store.newObject(entityName); // a new object of that entity (an entry's row: "<entity>.<entry>")
    }
}
