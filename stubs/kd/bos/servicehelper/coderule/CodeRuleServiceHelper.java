// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    public static String[] getBatchNumber(String string, DynamicObject bgDecomposeDy, Object object, int value) {
        return null;
    }
}
