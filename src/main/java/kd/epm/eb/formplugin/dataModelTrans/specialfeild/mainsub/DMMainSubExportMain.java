/*
 * Exports a main/sub model to JSON and validates the result in one call. loadDataModelExport
 * copies the caller's LoadDataModelExportParam into a DataModelExportParam.
 * supplementBizmodelParam then attaches the model, business-model and dataset ids that
 * DMMainSubExportSpecialFilter turns into SQL filters, and partial exports get a narrowed filter
 * map. The parameters go to DMMainSubExportJsonService, and the JSON it builds is checked.
 * DataModelGlobalVar is cleared after every call, on success or failure.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.entity.ModelParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportMain;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelGlobalVar;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;

/**
 * 主子模型导出
 */
public class DMMainSubExportMain extends DataModelExportMain {

    private static final Log log = LogFactory.getLog(DMMainSubExportMain.class);


    /**
     * Main/sub model record passed to each DMMainSubExportJsonService this exporter creates; set
     * only by the constructor.
     */
    private MainSubModelPoJo modelEntity;


    public DMMainSubExportMain(MainSubModelPoJo modelEntity){
        this.modelEntity = modelEntity;
    }

    /**
     * 加载导出数据及校验结果
     * @param loadDataModelExportParam 导出参数
     * @return data：导出的json，result：校验结果
     */
    public Map<String, Object> loadDataModelExport(LoadDataModelExportParam loadDataModelExportParam){

        // targetModelCacheHelper and transType must be set: both are dereferenced inside the try,
        // so a missing one reaches the catch below instead of giving a clear message.
        IModelCacheHelper modelCacheHelper = loadDataModelExportParam.getTargetModelCacheHelper();
        Map<String, Set<Long>> filterMap = loadDataModelExportParam.getFilterMap();
        OutputTypeEnum transType = loadDataModelExportParam.getTransType();
        boolean isSubModelSync = loadDataModelExportParam.isSubModelSync();
        boolean isSyncSpecialFilter = loadDataModelExportParam.isSyncSpecialFilter();
        Date syncDate = loadDataModelExportParam.getSyncDate();

        try {
            Model model = modelCacheHelper.getModelobj();
            DataModelExportParam dmParam = new DataModelExportParam();
            dmParam.setModelid(model.getId());
            dmParam.setFilterMaps(filterMap);
            dmParam.setModelNumber(model.getNumber());
            dmParam.setCheckDataValiad(false);
            dmParam.setExportType(transType);
            dmParam.getMainSubExportParam().setSubModelSync(isSubModelSync);
            dmParam.getMainSubExportParam().setSyncSpecialFilter(isSyncSpecialFilter);
            dmParam.getMainSubExportParam().setSyncDate(syncDate);

            // Stores the ModelParam that DMMainSubExportSpecialFilter reads. When that is absent
            // and no sync flag is set, that filter excludes every row of a table.
            supplementBizmodelParam(dmParam, modelCacheHelper);

            DMMainSubExportJsonService dataTransObj = new DMMainSubExportJsonService(modelEntity);
            boolean isRedim = false;
            // Partial exports swap in the map from reDimFilter. The caller's view-member ids are
            // then put back over whatever it returned for that form, so they pass through
            // unchanged, as a null entry if the caller gave none.
            if(transType.isPartial()){
                Map<String, Set<Long>>  redimFilterMap = dataTransObj.reDimFilter(dmParam);
                redimFilterMap.put(DataModelTransEnum.viewmember.getFormID(), filterMap.get(DataModelTransEnum.viewmember.getFormID()));
                dmParam.setFilterMaps(redimFilterMap);
            }

            JSONObject json = dataTransObj.getJsonObject(dmParam, isRedim);
            // Validation runs on the finished JSON, and both go back to the caller under the keys
            // data and result; capacity 5 leaves room for the two entries.
            DataModelImportResult result = checkDataValiad(dmParam, json);
            Map<String, Object> resultMap = new HashMap<>(5);
            resultMap.put("data", json);
            resultMap.put("result", result);
            return resultMap;
        } catch (Exception e) {
            log.error(e);
            // Sync callers get the original exception to handle themselves. Other callers get a
            // KDBizException whose localized text carries only the request trace id, so the
            // details are found in the log line just above.
            if(isSubModelSync) {
                throw e;
            }else{
                throw new KDBizException(ResManager.loadResFormat(
                        "发生异常，请联系管理员，Trace ID：%1。",
                        "DMMainSubExportMain_01", "epm-eb-formplugin",
                        RequestContext.get().getTraceId()));
            }
        } finally {
            // Runs on success and failure alike, so values held in DataModelGlobalVar do not carry
            // into the next export.
            DataModelGlobalVar.clear();
        }
    }


    /**
     * 其他单据过滤主子模型，需要补充业务模型-数据集的参数
     * @param dmParam 导出参数
     * @param modelCacheHelper 模型缓存
     */
    private void supplementBizmodelParam(DataModelExportParam dmParam,IModelCacheHelper modelCacheHelper) {

        // Only export types that use the special filter need the ids. For other types, or when no
        // filter map or no business-model ids were given, ModelParam is left unset.
        boolean specialFilter = dmParam.getExportType().isSpecialFilter();
        if (!specialFilter) {
         return;
        }
        Map<String, Set<Long>> filterMaps = dmParam.getFilterMaps();
        if (filterMaps == null) {
           return;
        }
        Set<Long> bizmodelSet = filterMaps.get(DataModelTransEnum.bizmodel.getFormID());
        if (bizmodelSet == null || bizmodelSet.size()==0) {
            return;
        }

        Long modelId = modelCacheHelper.getModelobj().getId();
        ModelParam modelParam = new ModelParam();
        // The model set holds a single id, which suits the examine filter, since it reads only the
        // first model.
        modelParam.setModels(Collections.singleton(modelId.toString()));
        Set<Long> bizmodels = bizmodelSet;
        Set<Long> datasets = this.loadDatasetIdsByBizmodel(modelId, bizmodels);
        // Ids become strings because the special filter joins them straight into SQL IN lists; for
        // example, business models 101 and 102 become the text 101,102.
        modelParam.setBizmodels(bizmodels.stream().map(bizmodel -> bizmodel.toString()).collect(Collectors.toSet()));
        modelParam.setDatasets(datasets.stream().map(datasetId -> datasetId.toString()).collect(Collectors.toSet()));
        dmParam.setModelParam(modelParam);

    }

    /**
     * 根据业务模型查询数据集
     * @param modelId 模型id
     * @param bizmodels 业务模型id
     * @return 数据集id
     */
    private Set<Long> loadDatasetIdsByBizmodel(Long modelId, Set<Long> bizmodels) {

        // Finds this model's dataset records whose businessmodel is one of the given ids, reading
        // only their id field. No match gives an empty set, and the special filter then turns
        // dataset-based conditions into one that matches nothing.
        QFilter qFilter = new QFilter("businessmodel", "in", bizmodels);
        qFilter.and(new QFilter("model", "=", modelId));
        DynamicObjectCollection dynamicObjects  = QueryServiceHelper.query(DataModelTransEnum.dataset.getFormID(),
                "id", qFilter.toArray());
        return dynamicObjects.stream().map(dynamic -> dynamic.getLong("id")).collect(Collectors.toSet());

    }

    @Override
    protected void setImportParams(DataModelImportParam dmParam) {
        // Flags the import parameters as main/sub model imports.
        dmParam.getMainSubImportParam().setMainSubModel(true);
    }


    /**
     * Holder for the inputs that loadDataModelExport reads at its start. When isSyncSpecialFilter
     * is on, the special filter formats syncDate into its SQL, so the date must be set along with
     * the flag.
     */
    public static class LoadDataModelExportParam {
        private IModelCacheHelper targetModelCacheHelper;
        private Map<String, Set<Long>> filterMap;
        private OutputTypeEnum transType;
        private boolean isSubModelSync;
        private boolean isSyncSpecialFilter;
        private Date syncDate;
        private boolean isNeedLoadViewMember = false;

        public IModelCacheHelper getTargetModelCacheHelper() {
            return targetModelCacheHelper;
        }

        public void setTargetModelCacheHelper(IModelCacheHelper targetModelCacheHelper) {
            this.targetModelCacheHelper = targetModelCacheHelper;
        }

        public Map<String, Set<Long>> getFilterMap() {
            return filterMap;
        }

        public void setFilterMap(Map<String, Set<Long>> filterMap) {
            this.filterMap = filterMap;
        }

        public OutputTypeEnum getTransType() {
            return transType;
        }

        public void setTransType(OutputTypeEnum transType) {
            this.transType = transType;
        }

        public boolean isSubModelSync() {
            return isSubModelSync;
        }

        public void setSubModelSync(boolean subModelSync) {
            isSubModelSync = subModelSync;
        }

        public boolean isSyncSpecialFilter() {
            return isSyncSpecialFilter;
        }

        public void setSyncSpecialFilter(boolean syncSpecialFilter) {
            isSyncSpecialFilter = syncSpecialFilter;
        }

        public Date getSyncDate() {
            return syncDate;
        }

        public void setSyncDate(Date syncDate) {
            this.syncDate = syncDate;
        }

        public boolean isNeedLoadViewMember() {
            return isNeedLoadViewMember;
        }

        public void setNeedLoadViewMember(boolean needLoadViewMember) {
            isNeedLoadViewMember = needLoadViewMember;
        }
    }
}
