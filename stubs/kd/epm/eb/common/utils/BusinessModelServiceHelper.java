// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// checkExistDim: the model of the cache has a dimension of that number (business models are not kept apart);
// getViewIds(Object) and getViewIds(Long, boolean) an empty dimension-to-view map (views are not kept); queryDataSetIds the store's data sets of a business model;
// getBusModelsByModelId (by id) and getBusModelIdsByModelId the store's business models of a model; getRefBaseViewBizModelIdsByDimId those with no view of
// their own for the dimension (viewentry);
// getBusModelIdsByViewId the business models whose viewentry rows hold the view; queryDimId the dimension ids of the data sets' models, queryDimIdByBizModelId those of the business models' data sets;
// getBusinessModel the store's business model record of that id; getViewId the view its viewentry gives a dimension (0: none).
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class BusinessModelServiceHelper {

    public static BusinessModelServiceHelper getInstance() {
        return new BusinessModelServiceHelper();
    }

    public static Map<Long, Set<Long>> getRefDimsByBCRIds(Set selectedBCRIds) {
        return null;
    }

    public static boolean checkExistDim(Object iModelCacheHelper, Long busModelId, String dimNumber) {
        return iModelCacheHelper instanceof kd.epm.eb.common.cache.IModelCacheHelper
                && ((kd.epm.eb.common.cache.IModelCacheHelper) iModelCacheHelper).getDimension(dimNumber) != null;
    }

    public static Map<String, Long> getViewIds(Long bizCtrlId, boolean flag) {
        return getViewIds(bizCtrlId);
    }

    public static List<kd.epm.eb.common.cache.impl.Dimension> getRefDim(Object busModelId, List dimensions) {
        return null;
    }

    public static Map<String, Long> getViewIds(Object bizCtrlRangeId) {
        return new java.util.HashMap<>(); // dimension number -> view: views are not kept (see ModelCacheContext)
    }

    public static Map<String, Long> getEditViewIds(Long bizModelId) {
        return null;
    }

    public Map<Long, Long> getViewIds(Long busmodelid, Set dimSet) {
        return null;
    }

    public Set<Long> queryDimId(List srcDataSets) {
        Set<Object> models = new java.util.HashSet<>(); // a data set has the dimensions of its model (as the model cache gives them)
        for (Object id : srcDataSets) {
            kd.bos.dataentity.entity.DynamicObject dataset = kd.bos.runner.Store.byId("eb_dataset", id);
            if (dataset != null) {
                models.add(dataset.getLong("model"));
            }
        }
        return kd.bos.runner.Store.find("epm_dimension", null, "id", 0).stream().filter(d -> models.contains(d.getLong("model")))
                .map(d -> d.getLong("id")).collect(java.util.stream.Collectors.toSet());
    }

    public Long getViewId(Long bizRangeId, String number, Long modelId) {
        return getViewId(bizRangeId == null ? 0L : bizRangeId.longValue(), number, modelId);
    }

    /** The view the business model's viewentry row gives the dimension of that number; 0 (no view) without one. */
    public Long getViewId(long bizRangeId, String number, Long modelId) {
        DynamicObject bizModel = kd.bos.runner.Store.byId("eb_businessmodel", bizRangeId);
        if (bizModel != null && bizModel.getDynamicObjectCollection("viewentry") != null) {
            for (DynamicObject row : bizModel.getDynamicObjectCollection("viewentry")) {
                DynamicObject dim = kd.bos.runner.Store.byId("epm_dimension", row.getLong("dimension"));
                if (dim != null && String.valueOf(number).equals(dim.getString("number"))) {
                    return row.getLong("view");
                }
            }
        }
        return 0L;
    }

    /** The ids of the store's eb_dataset records of the business model. */
    public List<Long> queryDataSetIds(Object busModelId) {
        return kd.bos.runner.Store.find("eb_dataset", null, "id", 0).stream().filter(d -> String.valueOf(busModelId).equals(String.valueOf(d.getLong("businessmodel"))))
                .map(d -> d.getLong("id")).collect(java.util.stream.Collectors.toList());
    }

    public Map<Object, DynamicObject> getBusModelsByModelId(Long modelId) {
        Map<Object, DynamicObject> busModels = new java.util.LinkedHashMap<>();
        kd.bos.runner.Store.find("eb_businessmodel", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0).forEach(b -> busModels.put(b.getPkValue(), b));
        return busModels;
    }

    public DynamicObject getDefaultBusModel(Long modelId, String selectFields) {
        return null;
    }

    public DynamicObject getBusinessModel(Long bussModelId) {
        return bussModelId == null ? null : kd.bos.runner.Store.byId("eb_businessmodel", bussModelId);
    }

    public List<Long> getRefBaseViewBizModelIdsByDimId(long modelId, Object id) {
        return getBusModelsByModelId(modelId).values().stream().filter(b -> b.getDynamicObjectCollection("viewentry").stream() // no view of its own for the dimension
                .noneMatch(row -> String.valueOf(id).equals(String.valueOf(row.getLong("dimension"))) && row.getLong("view") != 0L)).map(b -> b.getLong("id"))
                .collect(java.util.stream.Collectors.toList());
    }

    public java.util.Set<Long> getBusModelIdsByViewId(Long viewId) {
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>(); // the business models whose view entry holds the view
        for (DynamicObject bizModel : kd.bos.runner.Store.find("eb_businessmodel", null, null, 0)) {
            if (viewId != null && bizModel.getDynamicObjectCollection("viewentry").stream().anyMatch(row -> viewId.equals(row.getLong("view")))) {
                ids.add(bizModel.getLong("id"));
            }
        }
        return ids;
    }

    public List<Long> getBusModelIdsByModelId(Long modelId) {
        return getBusModelsByModelId(modelId).keySet().stream().map(id -> ((Number) id).longValue()).collect(java.util.stream.Collectors.toList());
    }

    public DynamicObject getBusinessModel(long bizCtrlRangeIdLong) {
        return getBusinessModel(Long.valueOf(bizCtrlRangeIdLong));
    }

    public <T> T queryDimIdByBizModelId(Long... longValues) {
        Set<Long> dims = new java.util.HashSet<>(); // the dimensions of the business models' data sets
        for (Long bizModelId : longValues) {
            dims.addAll(queryDimId(queryDataSetIds(bizModelId)));
        }
        return (T) dims;
    }
}
