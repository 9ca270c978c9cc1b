/*
 * Builds the filter that decides which records a main-sub model export carries, runs that export
 * against the sub model's cache, and saves an imported model with main-sub settings. Unless the
 * whole model is exported, loadModelJson widens the caller's filter in three steps: it adds the
 * dataset ids of the chosen business models, adds intercompany links taken from the entity
 * dimension's serialized view map, and then arrangeParam expands each dataset into the member ids
 * of its system dimensions. The finished map goes to DMMainSubExportMain, whose "data" entry is
 * returned. importModel fills the main-sub section of the import parameters and hands them to
 * DMMainSubImportMain to save.
 */
package kd.epm.eb.formplugin.dataModelTrans.api;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelICUtil;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubExportMain;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubImportMain;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelImportUtil;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MainSubModelTransApi {

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance; the
     * class holds no other state, so callers share this one instance.
     */
    private static volatile MainSubModelTransApi API = null;

    public static MainSubModelTransApi getInstance() {
        if (API == null) {
            synchronized (MainSubModelTransApi.class) {
                if (API == null) {
                    API = new MainSubModelTransApi();
                }
            }
        }

        return API;
    }

    /**
     * Reads the entity entry of the model's upper-dimension map, a Base64-serialized map from view
     * key to member ids, and passes the numeric views to DataModelICUtil, which adds the matching
     * intercompany records into param; it does nothing when the model, the map or the entry is
     * missing or empty.
     */
    private void getIcByEntitys(Long modelId, MainSubModelPoJo modelEntity, Map<String, Set<Long>> param) {
        if(modelEntity != null && modelEntity.getUpDimensionMap()!= null){
            String entitySerialize = modelEntity.getUpDimensionMap().get(SysDimensionEnum.Entity.getNumber());
            if (!StringUtils.isEmpty(entitySerialize)) {
                Map<String, Set<Long>> serializes = SerializationUtils.deSerializeFromBase64(entitySerialize);
                Map<Long, Set<Long>> entityViewMemberIds = new HashMap<>(serializes.size());
                for (Map.Entry<String, Set<Long>> serialize : serializes.entrySet()) {
                    //过滤掉非数字的视图，比如HB_consol
                    if(!SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(serialize.getKey()) && StringUtils.isNumeric(serialize.getKey())){
                        // Only all-digit keys that differ from the entity number get here, so
                        // Long.valueOf cannot fail: "1024" becomes view 1024L, while a key like
                        // HB_consol is skipped.
                        entityViewMemberIds.put(Long.valueOf(serialize.getKey()), serialize.getValue());
                    }
                }
                DataModelICUtil.getInstance().addICInfos(modelId, entityViewMemberIds, true, param);
            }
        }
    }

    /**
     * Returns the sub-model export JSON, or null when the export result has no "data" entry.
     */
    public JSONObject loadModelJson(MainSubLoadModelJsonParam mainSubLoadModelJsonParam) {
        IModelCacheHelper mainModelCacheHelper = mainSubLoadModelJsonParam.getMainModelCacheHelper();
        IModelCacheHelper subModelCacheHelper = mainSubLoadModelJsonParam.getSubModelCacheHelper();
        Map<String, Set<Long>> param = mainSubLoadModelJsonParam.getParam();
        OutputTypeEnum transType = mainSubLoadModelJsonParam.getTransType();
        Long mainModelId = mainSubLoadModelJsonParam.getMainModelId();
        Date syncDate = mainSubLoadModelJsonParam.getSyncDate();
        MainSubModelPoJo modelEntity = mainSubLoadModelJsonParam.getModelEntity();

        // 如果没传 主模型缓存 初始化 就初始化为子模型缓存，防止空指针
        if (mainModelCacheHelper == null) {
            // arrangeParam reads dimensions and members from this helper, so without a main cache
            // they come from the sub model.
            mainModelCacheHelper = subModelCacheHelper;
        }

        Map<String, Set<Long>> arrangeParam = null;
        // ALL exports everything and a null filter has nothing to widen, so both skip the dataset,
        // IC and member expansion.
        if (OutputTypeEnum.ALL == transType || param == null) {
            arrangeParam = param;
        } else {
            //把实体数据集的关联值也带上
            Map<String, Set<Long>> paramTemp = new HashMap<>(16);
            // Working on a copy keeps the keys added below out of the caller's map.
            paramTemp.putAll(param);
            Set<Long> bizModelIdSet = param.get(DataModelTransEnum.bizmodel.getFormID());
            // Example: business models {5} in main model 1 may yield datasets {11, 12}, which are
            // merged into any ids already under "eb_dataset".
            Set<Long> datasetIds = queryDatasetNumberList(bizModelIdSet, mainModelId);
            paramTemp.computeIfAbsent("eb_dataset", t -> new HashSet<>(16)).addAll(datasetIds);
            // 带入公司间IC关联。
            getIcByEntitys(mainModelId, modelEntity, paramTemp);
            arrangeParam = arrangeParam(paramTemp, mainModelCacheHelper, syncDate);
        }

        DMMainSubExportMain.LoadDataModelExportParam loadDataModelExportParam = new DMMainSubExportMain.LoadDataModelExportParam();
        loadDataModelExportParam.setTargetModelCacheHelper(subModelCacheHelper);
        loadDataModelExportParam.setFilterMap(arrangeParam);
        loadDataModelExportParam.setTransType(transType);
        loadDataModelExportParam.setSubModelSync(mainSubLoadModelJsonParam.isSubModelSync());
        loadDataModelExportParam.setSyncSpecialFilter(mainSubLoadModelJsonParam.isSyncSpecialFilter());
        loadDataModelExportParam.setSyncDate(mainSubLoadModelJsonParam.getSyncDate());

        Map<String, Object> resultMap = new DMMainSubExportMain(modelEntity).loadDataModelExport(loadDataModelExportParam);

        return (JSONObject) resultMap.get("data");
    }

    /**
     * Returns the ids of the datasets in the main model that belong to any of the given business
     * models; the set is empty for an empty business-model set, an empty model id or no matching
     * rows.
     */
    private Set<Long> queryDatasetNumberList(Set<Long> bizModelIdSet, Long mainModelId) {
        Set<Long> result = new HashSet<>(16);
        if (CollectionUtils.isEmpty(bizModelIdSet) || IDUtils.isEmptyLong(mainModelId)) {
            return result;
        }

        QFilter filter = new QFilter("model", "=", mainModelId);
        filter.and("businessmodel.id", "in", bizModelIdSet);

        DynamicObjectCollection datasetList = QueryServiceHelper.query("eb_dataset", "id,number", filter.toArray());
        if (CollectionUtils.isEmpty(datasetList)) {
            return result;
        }
        for (DynamicObject dynamicObject : datasetList) {
            result.add(dynamicObject.getLong("id"));
        }
        return result;

    }

    /**
     * Returns an ordered copy of param that also holds, for each dataset id, the member ids of
     * that dataset's system dimensions under each dimension's member-tree key. Null entries,
     * Entity, Account, userdefine and InternalCompany, and any dimension unknown to
     * SysDimensionEnum add nothing, so a dataset with Entity, Account and one other system
     * dimension adds only that third dimension's members. A null param gives an empty map.
     */
    private Map<String, Set<Long>> arrangeParam(Map<String, Set<Long>> param, IModelCacheHelper modelCacheHelper, Date syncDate) {
        Map<String, Set<Long>> result = new LinkedHashMap<>(16);
        if (param != null) {
            result.putAll(param);
        }
        Set<Long> datasetIdSet = result.get(DataModelTransEnum.dataset.getFormID());
        if (CollectionUtils.isNotEmpty(datasetIdSet)) {
            for (Long datasetId : datasetIdSet) {
                //根据数据集加载相关维度 主要处理辅助维度
                List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);

                for (Dimension dimension : dimensionList) {
                    if (dimension == null) {
                        continue;
                    }
                    //维度存在某些移除的维度如实体，科目等 需要过滤
                    if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimension.getNumber())
                            || SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimension.getNumber())
                            || DataModelTransEnum.userdefine.getNumber().equalsIgnoreCase(dimension.getNumber()) || DataModelTransEnum.InternalCompany.getNumber().equalsIgnoreCase(dimension.getNumber())) {
                        continue;
                    }
                    //非系统维度跳过
                    SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
                    if (enumByNumber == null) {
                        continue;
                    }
                    // One set per key is shared across datasets, so datasets that use the same
                    // dimension merge their members without duplicates.
                    Set<Long> strings = result.computeIfAbsent(enumByNumber.getMemberTreemodel(), t -> new HashSet<>(16));
                    // Members are fetched by dimension number with a null view and no dataset id,
                    // so every dataset using the dimension adds the same ids, and the set absorbs
                    // the repeats.
                    List<Member> members = modelCacheHelper.getMembers(null, dimension.getNumber());
                    //处理变动视图
                    if (DataModelTransEnum.ChangeType.getNumber().equalsIgnoreCase(dimension.getNumber())) {
                        // ChangeType also adds its dataset's "ChangeType" view group: each view's
                        // members are cast to ViewMember and their vid values are collected under
                        // "eb_viewmember", in addition to the plain member ids added below.
                        Map<String, List<Long>> viewGroupViewsByDataSet = modelCacheHelper.getViewGroupViewsByDataSet(datasetId);
                        List<Long> viewIds = viewGroupViewsByDataSet.get("ChangeType");
                        if (CollectionUtils.isNotEmpty(viewIds)) {
                            Set<Long> ids = result.computeIfAbsent("eb_viewmember", v -> new HashSet<>(16));
                            for (Long viewId : viewIds) {
                                List<Member> memberList = modelCacheHelper.getMembers(viewId, "ChangeType");
                                ids.addAll(memberList.stream().map(member -> ((ViewMember) (Object) member).getVid()).collect(Collectors.toSet()));
                            }
                        }
                    }
                    for (Member member : members) {
                        strings.add(member.getId());
                    }
                }
            }

        }
        return result;
    }

    /**
     * Builds import parameters from the JSON and the target model details, marks them as a
     * main-sub import with its sync, admin, user, level, parent, IC and excluded-form settings,
     * saves them and returns them; the save result goes into resultArr[0], and a null array is
     * replaced by a local one-slot array so that store still succeeds.
     */
    public DataModelImportParam importModel(JSONObject json, DataModelImportResult[] resultArr, Long toModelId, String toModelNumber, String toModelName
            , Long toMainModelAdmin, Long datasourceId, String importType, boolean isSubSync, Date syncDate, Long executeUserId, int level, String description
            , String parentNumber,boolean isforceimport,Map<Long, Set<Long>> entityByIc,Set<String> excludeFormIds) {
        if (resultArr == null) {
            resultArr = new DataModelImportResult[1];
        }
        DataModelImportParam importParam = DataModelImportUtil.getImportParam(json.toString(), toModelNumber, toModelId, toModelName, datasourceId, importType);

        // 设置主子相关的数据
        importParam.getMainSubImportParam().setMainSubModel(true);
        importParam.getMainSubImportParam().setSubSync(isSubSync);
        importParam.getMainSubImportParam().setToMainSubModelAdmin(toMainModelAdmin);
        importParam.getMainSubImportParam().setSyncDate(syncDate);
        importParam.getMainSubImportParam().setExecuteUserId(executeUserId);
        importParam.getMainSubImportParam().setParentLevel(level);
        importParam.getMainSubImportParam().setDescription(description);
        importParam.getMainSubImportParam().setParentNumber(parentNumber);
        importParam.getMainSubImportParam().setEntityByIc(entityByIc);
        // A forced import turns breakImport off; a non-forced one turns it on.
        importParam.setBreakImport(!isforceimport);
        importParam.getMainSubImportParam().setExcludeImportFormIds(excludeFormIds);

        resultArr[0] = new DMMainSubImportMain().doSave(importParam);

        return importParam;
    }
}
