// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance. A lock
// case's rules are `bgmd_datalockrule` store records (case, bizmodel, period: the scope's key, and per dimension of the scope
// its member numbers, sorted and joined by commas): updateOrCreateLockRule stores them, dropLockRule removes them.
package kd.epm.eb.common.bgmddatalock.v2;

import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class DataLockService {

    public static DataLockService getInstance() {
        return new DataLockService();
    }

    public void updateOrCreateLockRule(Object dataLockCaseIdLong, Map lockScopeMap, Object businessModelIdLong, IModelCacheHelper modelCache) {
        dropLockRule(dataLockCaseIdLong, businessModelIdLong, modelCache);
        for (Object e : lockScopeMap.entrySet()) {
            Map.Entry<?, ?> scope = (Map.Entry<?, ?>) e;
            kd.bos.dataentity.entity.DynamicObject rule = kd.bos.runner.Store.newObject("bgmd_datalockrule");
            rule.set("case", dataLockCaseIdLong);
            rule.set("bizmodel", businessModelIdLong);
            rule.set("period", String.valueOf(scope.getKey()));
            ((Map<?, ?>) scope.getValue()).forEach((dim, members) -> rule.set(String.valueOf(dim),
                    ((java.util.Collection<?>) members).stream().map(String::valueOf).sorted().collect(java.util.stream.Collectors.joining(","))));
            kd.bos.runner.Store.save(rule);
        }
    }

    public void clearCache(Object modelIdLong, Object businessModelIdLong) {
    }

    public void dropLockRule(Object caseId, Object longValue, IModelCacheHelper modelCache) {
        kd.bos.runner.Store.delete("bgmd_datalockrule", new kd.bos.orm.query.QFilter("case", "=", caseId).and("bizmodel", "=", longValue));
    }

    public IDataLockChecker getCheckerByBizModel(Long modelId, Long bizModelId) {
        return null;
    }
}
