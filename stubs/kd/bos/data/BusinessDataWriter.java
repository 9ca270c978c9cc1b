// Stand-in, not the real class: only what this project calls; save writes the objects into the runner's store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataWriter {

    public static void save(Object dataEntityType, DynamicObject[] memTree) {
        kd.bos.runner.Store.save(memTree);
    }

    public static void save(Object dataEntityType, Object[] objects) {
        kd.bos.runner.Store.save(objects);
    }
}
