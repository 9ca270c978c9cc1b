package kd.epm.eb.formplugin.excel.formula;

import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class ThreadLocal<T> {

    public ThreadLocal() {
    }

    public Map<Long, IModelCacheHelper> get() {
        return null;
    }

    public void set(Map cacheHelperMap) {
    }

    public void remove() {
    }
}
