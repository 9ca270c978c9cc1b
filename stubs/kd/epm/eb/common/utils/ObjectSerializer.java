// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class ObjectSerializer {

    public static DynamicObject decoded(String dimJson) {
        return null;
    }

    public static Object encoded(DynamicObject dimension) {
        return null;
    }
}
