// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class MemberServiceHelper {

    public static Map<Object, DynamicObject> queryByIds(String srcdimnumber2, Set s) {
        return null;
    }
}
