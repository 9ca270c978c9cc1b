// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceUtils {

    public static String getNumber(String string, DynamicObject dynamicObject) {
        return null;
    }

    public static List<String> getNumberStringList(String p0, List<DynamicObject> p1) {
        return null;
    }
}
