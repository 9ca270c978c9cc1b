// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.forecast;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class PredictParamTargetService {

    public static PredictParamTargetService getInstance() {
        return new PredictParamTargetService();
    }

    public Set<Long> matchParamTarget(Long modelId, Long dataSetId, IModelCacheHelper modelCache, List dimensionList, List validDimNumList) {
        return null;
    }

    public DynamicObject query(Long targetId) {
        return null;
    }

    public Long save(Long targetId, Long modelId, Long datasetId, String membersJson, String viewJson) {
        return null;
    }

    public void delete(Long targetId) {
    }

    public DynamicObjectCollection queryByModel(Long modelId) {
        return null;
    }

    public DynamicObject queryMemory(Long... modelIds) {
        return null;
    }
}
