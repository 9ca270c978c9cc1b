// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// getDataSetIdByBizModelId gives the ids of the store's eb_dataset records whose businessmodel is that id;
// loadDatasets the store's eb_dataset record of that id (of ids: their records), getDataSetIdByBusModelIds the ids of those of
// these business models, getBusModelIdByDataset a data set's businessmodel id, queryDatasetIds the ids of a model's; queryBizmodelByDatasetId(Long) its businessmodel id and
// listDimensionByDatasetId_Exec(Long, or long) the epm_dimension records of its model but Account (a dataset keeps no dimension list here).
// listDimensionByDatasetId(Long) all the epm_dimension records of its model, listDimensionByAccountId those of the
// account's (epm_accountmembertree) dataset; listAccountByDatasetId the model cache's members of the accounts whose dataset is one of the ids; getDatasets(model, dimension) the model's data sets (each holds every dimension of its model).
package kd.epm.eb.common.utils;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.model.Dimension;

public class DatasetServiceHelper {

    public static List<Dataset> getDatasetsForDelete(DynamicObject dy, String dimNumber) {
        return null;
    }

    public static List<Dataset> getDatasets(DynamicObject dy, Object dimNumber) {
        return kd.bos.runner.Store.find("eb_dataset", new kd.bos.orm.query.QFilter("model", "=", dy.getLong("id")), "id", 0).stream()
                .map(d -> new Dataset(d.getLong("id"), d.getString("number"))).collect(java.util.stream.Collectors.toList());
    }

    public List<kd.epm.eb.common.cache.impl.Dataset> getDataSetObjByBizModelId(Long bizModelId) {
        return null;
    }

    public static DatasetServiceHelper getInstance() {

        return new DatasetServiceHelper();
    }

    public static List<Long> getDatasetByDimFilter(Long busModelId, Set allDimIdSet) {
        return null;
    }

    public List<Dimension> listDimensionBybizmodelId(long bizModel) {
        return null;
    }

    public static Long[] queryDatasetIds(Object modelId) {
        return kd.bos.runner.Store.find("eb_dataset", null, "id", 0).stream().filter(d -> String.valueOf(modelId).equals(String.valueOf(d.getLong("model"))))
                .map(d -> d.getLong("id")).toArray(Long[]::new);
    }

    public static List<Dataset> getAllDatasets(Object modelId) {
        return null;
    }

    public static Long getViewIdByBusModelIdOfDim(Long bizModelId, Object number) {
        return null;
    }

    public static Long getBusModelIdByDataset(Object datasetId) {
        DynamicObject dataset = kd.bos.runner.Store.byId("eb_dataset", datasetId);
        return dataset == null ? null : dataset.getLong("businessmodel");
    }

    public static List<Dataset> getAllDatasets(Long modelId, String dimNumber) {
        return null;
    }

    public static List<Dataset> getDatasetsByViewId(Object modelId, Long viewId) {
        return null;
    }

    public static List<Long> getDataSetIdByBusModelIds(Object busModelIds) {
        java.util.Collection<?> ids = (java.util.Collection<?>) busModelIds;
        return kd.bos.runner.Store.find("eb_dataset", null, "id", 0).stream().filter(d -> ids.stream().anyMatch(id -> String.valueOf(id).equals(String.valueOf(d.getLong("businessmodel")))))
                .map(d -> d.getLong("id")).collect(java.util.stream.Collectors.toList());
    }

    public static DynamicObject loadDatasets(Object datasetId) {
        return kd.bos.runner.Store.byId("eb_dataset", datasetId);
    }

    public static DynamicObject[] loadDatasets(Long[] ids) {
        return java.util.Arrays.stream(ids).map(id -> kd.bos.runner.Store.byId("eb_dataset", id)).filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static List<Dimension> getRefDim1(Object datasetId, List dimensions) {
        return null;
    }

    public static DynamicObject getBusModelObjByDataset(Long dataSetIdLong) {
        return null;
    }

    public Long queryBizmodelByDatasetId(Long datasetId) {
        DynamicObject dataset = kd.bos.runner.Store.byId("eb_dataset", datasetId);
        return dataset == null ? null : dataset.getLong("businessmodel");
    }

    public Long getBizModelIdByDataSetId(Long dataSetId) {
        return null;
    }

    public List<kd.epm.eb.common.cache.impl.Member> listAccountByDatasetId(List srcDatasetIds) {
        List<kd.epm.eb.common.cache.impl.Member> accounts = new java.util.ArrayList<>();
        for (DynamicObject a : kd.bos.runner.Store.find("epm_accountmembertree", null, "id", 0)) {
            if (srcDatasetIds.contains(a.getLong("dataset"))) {
                accounts.add(kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(a.getLong("model")).getMember("Account", null, a.getLong("id")));
            }
        }
        return accounts;
    }

    public List<Dimension> listDimensionByDatasetId_Exec(Long busModelId) {
        DynamicObject dataset = kd.bos.runner.Store.byId("eb_dataset", busModelId);
        List<Dimension> dimensions = new java.util.ArrayList<>();
        if (dataset != null) {
            for (DynamicObject dim : kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model", "=", dataset.getLong("model")), "dseq", -1)) {
                if (!"Account".equals(dim.getString("number"))) {
                    Dimension d = Dimension.loadFromDynamicobject(dim);
                    d.setMemberModel(dim.getString("membermodel"));
                    dimensions.add(d);
                }
            }
        }
        return dimensions;
    }

    public List<Dimension> listDimensionByDatasetId_Exec(long dataset) {
        return listDimensionByDatasetId_Exec(Long.valueOf(dataset));
    }

    public Long queryBizmodelByDatasetId(long dataset) {
        return null;
    }

    public List<Dimension> listDimensionByDatasetId(Long datasetIdLong) {
        DynamicObject dataset = kd.bos.runner.Store.byId("eb_dataset", datasetIdLong);
        List<Dimension> dimensions = new java.util.ArrayList<>();
        if (dataset != null) {
            for (DynamicObject dim : kd.bos.runner.Store.find("epm_dimension", new kd.bos.orm.query.QFilter("model", "=", dataset.getLong("model")), "dseq", -1)) {
                dimensions.add(Dimension.loadFromDynamicobject(dim));
            }
        }
        return dimensions;
    }

    public Object listDimensionByDatasetId(long datasetId) {
        return null;
    }

    public List<Dimension> listDimensionByAccountId(Long accountId, Long modelIdLong) {
        DynamicObject account = kd.bos.runner.Store.byId("epm_accountmembertree", accountId);
        return listDimensionByDatasetId(account == null ? null : account.getLong("dataset"));
    }

    public Set<Long> queryDataSetsByDimId(Long id) {
        return null;
    }

    public List<Long> getDataSetIdByBizModelId(Object bizRangeId) {
        List<Long> ids = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject d : kd.bos.runner.Store.find("eb_dataset", null, "id", 0)) {
            if (String.valueOf(bizRangeId).equals(String.valueOf(d.getLong("businessmodel")))) {
                ids.add(d.getLong("id"));
            }
        }
        return ids;
    }

    public Dataset getDataSet(Object dataSetId) {
        return null;
    }

    public Dataset queryDataSetByAccountId(Long id) {
        return null;
    }

    public List<Dimension> listDimensionByAccountId(long accountId, Long modelId) {
        return listDimensionByAccountId(Long.valueOf(accountId), modelId);
    }
}
