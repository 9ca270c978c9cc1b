// Stand-in, not the real class: only what this project calls; getModel(id) gives the store's epm_model record (getModel(ids) a
// map of their BizModels by id), getBizModel(id) the BizModel of that record, updateDataSourceState flags the data sources that models use, the rest are plain defaults.
package kd.epm.eb.common.utils;

import kd.epm.eb.common.model.BizModel;

public class ModelUtils {

    /** Sets each epm_datasource's quote flag: true when an epm_model uses it, else false. */
    public static void updateDataSourceState() {
        java.util.Set<Long> used = new java.util.HashSet<>();
        kd.bos.runner.Store.find("epm_model", null, null, 0).stream().map(m -> m.get("datasource")).filter(java.util.Objects::nonNull)
                .forEach(ds -> used.add(IDUtils.toLong(ds instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) ds).getPkValue() : ds)));
        java.util.List<kd.bos.dataentity.entity.DynamicObject> sources = kd.bos.runner.Store.find("epm_datasource", null, null, 0);
        sources.forEach(s -> s.set("quote", used.contains(IDUtils.toLong(s.getPkValue()))));
        kd.bos.runner.Store.save(sources);
    }

    public static BizModel getBizModel(Long modelId) {
        return new BizModel(kd.bos.runner.Store.byId("epm_model", modelId));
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
