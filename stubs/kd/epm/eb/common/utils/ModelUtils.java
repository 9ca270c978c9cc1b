// Stand-in, not the real class: only what this project calls; getModel(id) gives the store's epm_model record (getModel(ids) a
// map of their BizModels by id), the rest are plain defaults.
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
        if (set instanceof java.util.Collection) { // the models of these ids, by id
            java.util.Map<Long, BizModel> models = new java.util.LinkedHashMap<>();
            ((java.util.Collection<?>) set).forEach(id -> models.put(IDUtils.toLong(id), new BizModel(kd.bos.runner.Store.byId("epm_model", id))));
            return (T) models;
        }
        return (T) kd.bos.runner.Store.byId("epm_model", set);
    }
}
