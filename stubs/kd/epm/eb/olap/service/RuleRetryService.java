// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.olap.service;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class RuleRetryService {

    public static RuleRetryService getInstance() {
        return new RuleRetryService();
    }

    public void retryErrorCalc(QFilter qf, IModelCacheHelper modelCache) {
    }
}
