// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.bgmddatalock.v2;

import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class DataLockService {

    public static DataLockService getInstance() {
        return new DataLockService();
    }

    public void updateOrCreateLockRule(Object dataLockCaseIdLong, Map lockScopeMap, Object businessModelIdLong, IModelCacheHelper modelCache) {
    }

    public void clearCache(Object modelIdLong, Object businessModelIdLong) {
    }

    public void dropLockRule(Object caseId, Object longValue, IModelCacheHelper modelCache) {
    }

    public IDataLockChecker getCheckerByBizModel(Long modelId, Long bizModelId) {
        return null;
    }
}
