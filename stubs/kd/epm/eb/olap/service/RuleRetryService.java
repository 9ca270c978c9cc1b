// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class RuleRetryService {

    public static RuleRetryService getInstance() {
        return null;
    }

    public void retryErrorCalc(QFilter qf, IModelCacheHelper modelCache) {
    }
}
