// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.decompose.service;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class DecomposeSchemeService {

    public static DecomposeSchemeService getInstance() {
        return new DecomposeSchemeService();
    }

    public List<DynamicObject> getIssueAdjusts(DynamicObject scheme, boolean flag) {
        return null;
    }

    public boolean buildChildAdjust(DynamicObject releaseScheme, List decomposeAdjusts, Map allDataMapping, Map allMemberMapping, DynamicObject scheme) {
        return false;
    }

    public void validHasStartingScheme(DynamicObject scheme) {
    }

    public void saveTaskByScheme(DynamicObject scheme) {
    }

    public DynamicObjectCollection getAdjusts(DynamicObject scheme, IModelCacheHelper modelCacheContext, List list) {
        return null;
    }

    public DynamicObject[] adjustToDecomposeTask(IModelCacheHelper modelCacheContext, DynamicObjectCollection childAdjusts, DynamicObject scheme) {
        return null;
    }
}
