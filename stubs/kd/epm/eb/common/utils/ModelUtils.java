// Stand-in, not the real class: only what this project calls; getModel(id) gives the store's epm_model record, the rest are plain defaults.
package kd.epm.eb.common.utils;

import kd.epm.eb.common.model.BizModel;

public class ModelUtils {

    public static void updateDataSourceState() {
    }

    public static BizModel getBizModel(Long modelId) {
        return null;
    }

    public static String getDetailedPeriod(Object modelid) {
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getModel(Object set) {
        return set instanceof java.util.Collection ? null : (T) kd.bos.runner.Store.byId("epm_model", set);
    }
}
