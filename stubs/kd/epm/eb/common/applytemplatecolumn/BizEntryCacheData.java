// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class BizEntryCacheData {

    public BizEntryCacheData() {
    }

    public Map<String, SimpleDynamicObject> getBizEntryDynamicObjCol(String entityNumber) {
        return null;
    }

    public Map<String, Map<String, SimpleDynamicObject>> getBizEntryCache() {
        return null;
    }

    public void addBizEntryRowToCache(String bizEntityName, String detailId, DynamicObject bizentry) {
    }
}
