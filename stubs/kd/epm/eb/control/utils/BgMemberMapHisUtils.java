// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BgMemberMapHisUtils {

    public static boolean importHistory(Long mappingId, String businessData, DynamicObjectCollection history, int[] rows) {
        return false;
    }
}
