// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.org.utils;

import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    public static void copy(DynamicObject record, DynamicObject dynamicObject) {
    }

    public static void copy(DynamicObject scheme, Object scheme_copy, Set ignoreKeys) {
    }
}
