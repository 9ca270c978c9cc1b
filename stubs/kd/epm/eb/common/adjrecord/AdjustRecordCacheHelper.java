// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.adjrecord;

import java.util.List;

public class AdjustRecordCacheHelper {

    public static void saveAdjustRecordCache(String cacheKey, List adjustSaveDtoList) {
    }

    public static List<AdjustSaveDto> getAdjustRecordCache(Object key) {
        return null;
    }

    public static void clearCache(Object cacheKey) {
    }
}
