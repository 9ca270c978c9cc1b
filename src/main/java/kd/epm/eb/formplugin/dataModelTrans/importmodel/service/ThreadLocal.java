package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import kd.epm.eb.common.cache.IModelCacheHelper;

public class ThreadLocal<T> {

    public ThreadLocal() {
    }

    public IModelCacheHelper get() {
        return null;
    }

    public void set(IModelCacheHelper modelCacheHelper) {
    }

    public void remove() {
    }
}
