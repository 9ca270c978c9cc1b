// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.combinoffset;

import java.util.Collection;
import java.util.List;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.BgData;

public class OffsetHelper {

    public static List<BgData> getBgDataFromOffsetEntryObjects(Collection offsetEntryObjects, IModelCacheHelper modelCacheHelper) {
        return null;
    }

    public static void mergeBgdatasAndSaveToOlap(List bgdatas, IModelCacheHelper modelCacheHelper, String numberStr) {
    }

    public static List<String> getAssistDims(Long modelId, Long busmodel) {
        return null;
    }
}
