// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataupload;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class DataReleaseUtils {

    public static Map<Long, DynamicObject> getAllDataMapping(long modelId, long bizModelId) {
        return null;
    }

    public static Map<Long, DynamicObject> getAllMemberMapping(long modelId) {
        return null;
    }
}
