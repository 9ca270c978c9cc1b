// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    public static void update(List updates) {
    }

    public static void save(DynamicObject[] dynamicObjects) {
    }

    public static void save(List toSaveMembers) {
    }
}
