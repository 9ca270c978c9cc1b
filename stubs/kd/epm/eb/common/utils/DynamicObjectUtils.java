// Stand-in, not the real class: only what this project calls; save and update write the objects into the in-memory store.
package kd.epm.eb.common.utils;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    public static void update(List updates) {
        kd.bos.runner.Store.save(updates);
    }

    public static void save(DynamicObject[] dynamicObjects) {
        kd.bos.runner.Store.save(dynamicObjects);
    }

    public static void save(List toSaveMembers) {
        kd.bos.runner.Store.save(toSaveMembers);
    }
}
