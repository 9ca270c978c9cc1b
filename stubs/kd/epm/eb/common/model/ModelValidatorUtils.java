// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.model;

import kd.bos.dataentity.entity.DynamicObject;

public class ModelValidatorUtils {

    public static String exitsName(DynamicObject model) {
        return null;
    }
}
