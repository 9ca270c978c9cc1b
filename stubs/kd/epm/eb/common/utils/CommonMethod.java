// Stand-in, not the real class: only what this project calls; getIModelCacheHelper gives the cache of the model of the plug-in's getModelId().
package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

public interface CommonMethod {

    Long getModelId();

    default IModelCacheHelper getIModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }
}
