// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.decompose;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtil {

    public static void init2Update(DynamicObject task) {
    }
}
