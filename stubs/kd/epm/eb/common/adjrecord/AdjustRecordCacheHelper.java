// Stand-in, not the real class: the adjustments a report page keeps unsaved, by cache key (page id # process id), in memory.
package kd.epm.eb.common.adjrecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdjustRecordCacheHelper {

    private static final Map<String, List<AdjustSaveDto>> CACHE = new ConcurrentHashMap<>();

    public static void saveAdjustRecordCache(String cacheKey, List adjustSaveDtoList) {
        CACHE.put(cacheKey, new ArrayList<AdjustSaveDto>(adjustSaveDtoList));
    }

    public static List<AdjustSaveDto> getAdjustRecordCache(Object key) {
        return new ArrayList<>(CACHE.getOrDefault(String.valueOf(key), new ArrayList<>()));
    }

    public static void clearCache(Object cacheKey) {
        CACHE.remove(String.valueOf(cacheKey));
    }
}
