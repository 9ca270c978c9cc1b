package kd.epm.eb.formplugin.sonmodel.sync.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.DataModelFormCommon;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubLoadModelJsonParam;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubModelTransApi;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelICUtil;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelViewUtil;
import kd.epm.eb.formplugin.sonmodel.sync.entity.BgmdMainSubModelLog;
import kd.epm.eb.formplugin.sonmodel.sync.enums.MainSubModelSyncTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Syncs model data from a main model to sub models: builds the id sets to export, loads their
 * JSON, patches templates and records per-template relation errors.
 */
public class BgmdMainSubModelSyncService {

    private static final Log log = LogFactory.getLog(BgmdMainSubModelSyncService.class);

    /**
     * 模板中缺少数据集的维度时，以该维度的None成员补充到视点维度中。
     * @param toSyncJson JSONObject
     * @param mainModelCacheHelper mainModelCacheHelper
     */
    private void completionNoneMemberForTemplate(JSONObject toSyncJson, IModelCacheHelper mainModelCacheHelper) {
        if (toSyncJson == null || mainModelCacheHelper == null) {
            log.info("completionNoneMemberForTemplate param is null.");
            return;
        }

        JSONObject templateJsonObj = toSyncJson.getJSONObject(DataModelTransEnum.templateentity.getFormID());
        if (templateJsonObj == null) {
            return;
        }
        JSONArray jsonArray = templateJsonObj.getJSONArray(DataModelTransEnum.templateentity.getTableName());
        if (jsonArray == null) {
            return;
        }
        int index = 0;
        Map<Long, List<Dimension>> datasetDimensionListMap = new HashMap<>(16);
        for (Object o : jsonArray) {
            // 跳过第一行
            if (index++ == 0) {
                continue;
            }
            JSONObject object = (JSONObject) o;
            String fdata = object.getString("FDATA");
            Long fdataset = object.getLong("FDATASETID");
            // Rows without template data or a dataset id are left untouched, since the dataset's
            // dimensions cannot be known.
            if (StringUtils.isBlank(fdata) || IDUtils.isEmptyLong(fdataset)) {
                continue;
            }
            // Dimension lists are cached per dataset id, so templates sharing a dataset query the
            // cache helper only once.
            List<Dimension> dims = datasetDimensionListMap.computeIfAbsent(fdataset, t -> mainModelCacheHelper.getDimensionList(fdataset));
            Map<String, Long> viewIds = mainModelCacheHelper.getViewsByDataSet(fdataset);
            String ftemplatetype = object.getString("FTEMPLATETYPE");
            ITemplateModel templateModel = null;
            if (BgTemplateTypeEnum.EBFIX.getNumber().equals(ftemplatetype)) {
                templateModel = FixtemplateSerializerUtil.read(fdata);
            } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(ftemplatetype)) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(fdata);
            }
            // Template types other than EBFIX and DYNAMIC are not parsed and stay unchanged.
            if (templateModel == null) {
                continue;
            }
            List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
            List<String> rowcolDims = templateModel.getRowcolDims();
            List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();

            // 模板存在哪些维度
            Set<String> inTemplateDimNumbers = new HashSet<>(16);
            if (CollectionUtils.isNotEmpty(pagemembentry)) {
                for (IPageDimensionEntry iPageDimensionEntry : pagemembentry) {
                    if (iPageDimensionEntry == null) {
                        continue;
                    }
                    IDimension dimension = iPageDimensionEntry.getDimension();
                    if (dimension != null) {
                        inTemplateDimNumbers.add(dimension.getNumber());
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(rowcolDims)) {
                for (String rowcolDim : rowcolDims) {
                    if (rowcolDim == null) {
                        continue;
                    }
                    inTemplateDimNumbers.add(rowcolDim);
                }
            }
            if (CollectionUtils.isNotEmpty(viewpointmembentry)) {
                for (IViewPointDimensionEntry iViewPointDimensionEntry : viewpointmembentry) {
                    if (iViewPointDimensionEntry == null) {
                        continue;
                    }
                    IDimension dimension = iViewPointDimensionEntry.getDimension();
                    if (dimension != null) {
                        inTemplateDimNumbers.add(dimension.getNumber());
                    }
                }
            }


            boolean flag = false;
            // Every dataset dimension not used on page, row/column or viewpoint is added as a
            // viewpoint entry; for example a dataset with 5 dimensions and a template using 3 gets
            // 2 new entries.
            for (Dimension newDim : dims) {
                if (newDim == null) {
                    continue;
                }
                if (inTemplateDimNumbers.contains(newDim.getNumber())) {
                    continue;
                }
                IViewPointDimensionEntry viewPointDimensionEntry = new DefaultViewPointDimensionEntry();
                IDimension dimension = new DefaultDimension();
                dimension.setId(newDim.getId());
                dimension.setNumber(newDim.getNumber());
                dimension.setShortNumber(newDim.getShortNumber());
                dimension.setName(newDim.getName());
                dimension.setDSeq(newDim.getSeq());
                IDimensionMember dimensionMember = new DefaultDimMember();
                // The filler member number is the dimension's short number plus "None", looked up
                // in the view the dataset binds to that dimension; with no bound view the lookup
                // gets a null view id.
                Member member = mainModelCacheHelper.getMember(dimension.getNumber(), viewIds.get(dimension.getNumber()), newDim.getShortNumber() + "None");
                // If no None member is found the entry is still added, with an empty member, so
                // the dimension still appears in the viewpoint list.
                if (member != null) {
                    dimensionMember.setId(member.getId());
                    dimensionMember.setNumber(member.getNumber());
                    dimensionMember.setName(member.getName());
                }
                viewPointDimensionEntry.setDimension(dimension);
                viewPointDimensionEntry.setMember(dimensionMember);
                // This appends to the list returned by the model, so it relies on
                // getViewpointmembentry returning a live, non-null, mutable list even when the
                // template had no viewpoint entries.
                templateModel.getViewpointmembentry().add(viewPointDimensionEntry);
                flag = true;
            }

            // FDATA is rewritten only when at least one dimension was added, using the same
            // serializer family that parsed it, so unchanged templates keep their original text.
            if (flag) {
                String newFData = null;
                if (BgTemplateTypeEnum.EBFIX.getNumber().equals(ftemplatetype)) {
                    newFData = FixtemplateSerializerUtil.toJson(templateModel);
                } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(ftemplatetype)) {
                    newFData = TemplateModelJSONUtil.toJSONString(templateModel);
                }
                if (newFData != null) {
                    object.put("FDATA", newFData);
                }
            }

        }


    }

    /**
     * Returns ids of templates whose related records (keyed by form id) appear in the error map,
     * and records a joined error text under the template number in the map for the given form.
     */
    private Set<Long> getRemoveHasErrorRelationData(Map<Long, Map<String, Set<Long>>> templateRelationParam,
        Map<String, Map<String, String>> syncErrorNumberMap, DataModelTransEnum dataModelTransEnum) {
        Set<Long> toRemoveTemplateIds = new HashSet<>(16);
        if (templateRelationParam == null || templateRelationParam.size() <= 0) {
            return toRemoveTemplateIds;
        }
        // Created eagerly, so the form id gets an entry in the error map even when no template
        // ends up with an error.
        Map<String, String> templateErrorMap = syncErrorNumberMap.computeIfAbsent(dataModelTransEnum.getFormID(), t -> new HashMap<>(16));
        QFilter filter1 = new QFilter("id", "in", templateRelationParam.keySet());
        DynamicObjectCollection query1 = QueryServiceHelper.query(dataModelTransEnum.getFormID(), "id, number", filter1.toArray());
        Map<Long, String> templateIdNumberMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : query1) {
            templateIdNumberMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
        }
        for (Map.Entry<Long, Map<String, Set<Long>>> entry : templateRelationParam.entrySet()) {
            Long templateId = entry.getKey();
            String templateNumber = templateIdNumberMap.get(templateId);
            List<String> errorDescList = new ArrayList<>(16);
            Map<String, Set<Long>> value = entry.getValue();
            for (Map.Entry<String, Set<Long>> stringSetEntry : value.entrySet()) {
                String formId = stringSetEntry.getKey();
                Map<String, String> errorNumberMap = syncErrorNumberMap.get(formId);
                // Forms with no recorded errors are skipped without querying.
                if (errorNumberMap == null) {
                    continue;
                }
                Set<Long> relationIds = stringSetEntry.getValue();
                QFilter filter = new QFilter("id", "in", relationIds);
                DynamicObjectCollection query = QueryServiceHelper.query(formId, "number", filter.toArray());
                for (DynamicObject dynamicObject : query) {
                    String number = dynamicObject.getString("number");
                    // Errors are matched by record number, not id, because the error map is keyed
                    // by number.
                    String errorInfo = errorNumberMap.get(number);
                    if (errorInfo == null) {
                        continue;
                    }
                    toRemoveTemplateIds.add(templateId);
                    // Example: relation numbers A and B failing with "x" and "y" give the text
                    // "A:x;B:y" for that template.
                    errorDescList.add(number + ":" + errorInfo);
                }
            }
            if (CollectionUtils.isNotEmpty(errorDescList)) {
                templateErrorMap.put(templateNumber, String.join(";", errorDescList));
            }
        }
        return toRemoveTemplateIds;
    }

    /**
     * 下载json文件
     */
    private void downLoadJsonFile(JSONObject jsonObject, String logFileName, IFormView formView) {
        if (formView == null) {
            return;
        }

        // Unboxed directly, so the form must always hold a non-null value for this field.
        Boolean isDownLoadJsonFile = (Boolean) formView.getModel().getValue("isdownloadjsonfile");
        if (isDownLoadJsonFile) {
            DynamicObject mainmodel = (DynamicObject) formView.getModel().getValue("mainmodel");
            String mainModelNumber = mainmodel.getString("shownumber");
            // The file name is prefixed with the main model's show number and "!".
            DataModelFormCommon.downLoadJsonFile(jsonObject, mainModelNumber + "!" + logFileName, formView);
        }
    }

    private BgmdMainSubModelLog createExceptionErrorInfo(String exceptionInfo, Long mainModelId, Long subModelId, Date newSyncDate, Long executeUserId) {
        // Status "1" is used for exception logs; the three empty strings leave the record fields
        // blank.
        BgmdMainSubModelLog exceptionLog = new BgmdMainSubModelLog(createGlobalId(), mainModelId, subModelId, "", "", "", newSyncDate, "1", executeUserId);
        exceptionLog.setSyncfailedreason(exceptionInfo);
        return exceptionLog;
    }


    /**
     * Returns null when nothing is to be synced; callers must handle a null result.
     */
    private JSONObject loadToSyncJson(Map<String, Set<Long>> toSyncParam, Map<String, Set<Long>> param, IModelCacheHelper mainModelCacheHelper, OutputTypeEnum transTypeEnum) {
        JSONObject toSyncJson = null;
        Long mainModelId = mainModelCacheHelper.getModelobj().getId();
        if (toSyncParam.size() > 0) {
            // For partial exports, datasets of the selected business models are added so their
            // data sets travel with them.
            if (transTypeEnum != OutputTypeEnum.ALL && param != null) {
                Set<Long> bizModelIdSet = param.get(DataModelTransEnum.bizmodel.getFormID());
                // 补充业务模型下的数据集
                Set<Long> datasetIds = queryDatasetNumberList(bizModelIdSet, mainModelId);
                toSyncParam.computeIfAbsent("eb_dataset", t -> new HashSet<>(16)).addAll(datasetIds);
            }

            MainSubLoadModelJsonParam mainSubLoadModelJsonParam = new MainSubLoadModelJsonParam();
            mainSubLoadModelJsonParam.setParam(toSyncParam);
            mainSubLoadModelJsonParam.setMainModelCacheHelper(mainModelCacheHelper);
            // The main model helper is passed as the sub model helper too, so the JSON is loaded
            // purely from main model data.
            mainSubLoadModelJsonParam.setSubModelCacheHelper(mainModelCacheHelper);
            mainSubLoadModelJsonParam.setTransType(OutputTypeEnum.PARTIAL);
            mainSubLoadModelJsonParam.setSubModelSync(false);
            mainSubLoadModelJsonParam.setSyncSpecialFilter(false);
            mainSubLoadModelJsonParam.setSyncDate(null);
            mainSubLoadModelJsonParam.setMainModelId(null);
            toSyncJson = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
        }

        return toSyncJson;
    }

    /**
     * 汇总各同步类型的参数，收集业务规则、审核流程、模板的关联数据，并补充视图、视图成员及IC映射组织。
     */
    private Map<String, Set<Long>> getSyncRelationDataParam(Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam, ModelSyncParam modelSyncParam,
        Long mainModelId, Map<String, Map<Long, Map<String, Set<Long>>>> relationDataMap, Map<Long, Set<Long>> entityByIc) {
        // Returns an empty map, not null, when there is nothing to sync; relationDataMap and
        // entityByIc are left untouched in that case.
        if (syncParam == null || syncParam.size() == 0) {
            return new HashMap<>(16);
        }
        Map<String, Set<Long>> toSyncParam = new LinkedHashMap<>(16);
        // computeIfAbsent also inserts empty maps for missing sync types into the caller's
        // syncParam.
        Map<String, Set<Long>> addParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_ADD, t -> new LinkedHashMap<>(16));
        Map<String, Set<Long>> emptyParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY, t -> new LinkedHashMap<>(16));
        Map<String, Set<Long>> modifyParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY, t -> new LinkedHashMap<>(16));
        Map<String, Set<Long>> addEditParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY_ADD, t -> new LinkedHashMap<>(16));
        Map<Long, Set<String>> icEntityViewIdMap = new HashMap<>(16);
        if (modelSyncParam.isSyncBizRule()) {
            // A fresh merged copy is built for each pass so each relation query sees all four sync
            // types together; the query may add related ids to it before they are merged into the
            // result.
            Map<String, Set<Long>> param1 = new LinkedHashMap<>(16);
            mergeParam(addParam, param1);
            mergeParam(emptyParam, param1);
            mergeParam(addEditParam, param1);
            mergeParam(modifyParam, param1);
            Map<Long, Map<String, Set<Long>>> bizRuleRelationData = getBizRuleRelationData(param1, icEntityViewIdMap, mainModelId);
            mergeParam(param1, toSyncParam);

            relationDataMap.put(DataModelTransEnum.bizruleset.getFormID(), bizRuleRelationData);
        }
        if (modelSyncParam.isSyncExamine()) {
            Map<String, Set<Long>> param1 = new LinkedHashMap<>(16);
            mergeParam(addParam, param1);
            mergeParam(emptyParam, param1);
            mergeParam(addEditParam, param1);
            mergeParam(modifyParam, param1);
            Map<Long, Map<String, Set<Long>>> examineRelationData = getExamineRelationData(param1, icEntityViewIdMap, mainModelId);
            mergeParam(param1, toSyncParam);
            relationDataMap.put(DataModelTransEnum.examine.getFormID(), examineRelationData);

        }
        {
            Map<String, Set<Long>> param1 = new LinkedHashMap<>(16);
            mergeParam(addParam, param1);
            mergeParam(emptyParam, param1);
            mergeParam(addEditParam, param1);
            mergeParam(modifyParam, param1);
            Map<Long, Map<String, Set<Long>>> templateRelationData = getTemplateRelationData(param1, icEntityViewIdMap, mainModelId);
            mergeParam(param1, toSyncParam);
            relationDataMap.put(DataModelTransEnum.templateentity.getFormID(), templateRelationData);
        }

        //---------------------------------------视图以及视图成员使用默认值来处理
        DataModelViewUtil.getInstance().getViewAndDataSetDefaultIds(mainModelId, toSyncParam);

        //添加视图成员对应的视图及维度成员
        Set<Long> viewMemberIds = toSyncParam.get(DataModelTransEnum.viewmember.getFormID());
        if (CollectionUtils.isNotEmpty(viewMemberIds)) {
            Map<Long, Set<Long>> viewEntityIdMap = new HashMap<>(16);
            QFilter filter = new QFilter("id", "in", viewMemberIds);
            DynamicObjectCollection query = QueryServiceHelper.query(DataModelTransEnum.viewmember.getFormID(), "id, memberid, dimension.number, view",
                filter.toArray());
            String formId = "";
            for (DynamicObject dynamicObject : query) {
                long memberid = dynamicObject.getLong("memberid");
                String dimensionNum = dynamicObject.getString("dimension.number");
                long view = dynamicObject.getLong("view");

                Set<Long> longs1 = toSyncParam.computeIfAbsent(DataModelTransEnum.dimensionview.getFormID(), t -> new HashSet<>(16));
                longs1.add(view);
                // Non-system dimensions are stored under the user-defined member form; system
                // dimensions use their own member tree form.
                SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimensionNum);
                if (enumByNumber == null) {
                    formId = DataModelTransEnum.userdefine.getFormID();
                } else {
                    formId = enumByNumber.getMemberTreemodel();
                }
                Set<Long> longs = toSyncParam.computeIfAbsent(formId, t -> new HashSet<>(16));
                longs.add(memberid);
                // View member ids are collected per view for entity members only.
                if (DataModelTransEnum.Entity.getFormID().equalsIgnoreCase(formId)) {
                    Set<Long> longs2 = viewEntityIdMap.computeIfAbsent(view, t -> new HashSet<>(16));
                    long id = dynamicObject.getLong("id");
                    longs2.add(id);
                }
            }
        }
        //---------------------------------------

        //------------------------------------------修改的视图，补充其保存的选择成员
        Set<Long> modifyViewIds = modifyParam.get(DataModelTransEnum.dimensionview.getFormID());
        if (CollectionUtils.isNotEmpty(modifyViewIds)) {
            DynamicObjectCollection query = QueryServiceHelper.query("eb_membersaveselect", "memberid,dimension.number",
                new QFilter("view", "in", modifyViewIds).toArray());
            for (DynamicObject dynamicObject : query) {
                String dimensionNumber = dynamicObject.getString("dimension.number");
                long memberId = dynamicObject.getLong("memberid");
                SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimensionNumber);
                String formId;
                if (enumByNumber == null) {
                    formId = DataModelTransEnum.userdefine.getFormID();
                } else {
                    formId = enumByNumber.getMemberTreemodel();
                }
                Set<Long> memberIds = toSyncParam.computeIfAbsent(formId, v -> new HashSet<>(16));
                memberIds.add(memberId);
            }
        }
        //------------------------------------------

        //--------------------IC映射的组织
        if (icEntityViewIdMap.size() > 0) {
            Map<Long, Set<Long>> entityByICs = DataModelICUtil.getInstance().getEntityByICs(mainModelId, icEntityViewIdMap);
            entityByIc.putAll(entityByICs);

            // The mapping for the base IC view is also stored under key 0.
            Long baseIcViewId = DataModelICUtil.getInstance().getOneBaseViewId(mainModelId, "IC_E001");
            Set<Long> longs = entityByIc.get(baseIcViewId);
            if (CollectionUtils.isNotEmpty(longs)) {
                entityByIc.put(0L, longs);
            }
            //同步IC映射涉及的视图及组织
            Set<Long> dimensionViewIds = toSyncParam.computeIfAbsent(DataModelTransEnum.dimensionview.getFormID(), t -> new HashSet<>(16));
            dimensionViewIds.addAll(entityByICs.keySet());
            Set<Long> entityIds = toSyncParam.computeIfAbsent(DataModelTransEnum.Entity.getFormID(), t -> new HashSet<>(16));
            Set<Long> ids = new HashSet<>(16);
            for (Map.Entry<Long, Set<Long>> entry : entityByICs.entrySet()) {
                ids.addAll(entry.getValue());
            }
            entityIds.addAll(ids);

            //IC映射的成员一并加入视图成员
            Set<Long> viewIds = toSyncParam.computeIfAbsent(DataModelTransEnum.viewmember.getFormID(), t -> new HashSet<>(16));
            // Entity ids from the IC mapping are added to the view member set as well as the
            // entity set.
            viewIds.addAll(ids);
        }

        //--------------------------------------
        return toSyncParam;
    }

    /**
     * Despite the name, this returns dataset ids; it returns an empty set when no business models
     * or no main model id is given.
     */
    private Set<Long> queryDatasetNumberList(Set<Long> bizModelIdSet, Long mainModelId) {
        Set<Long> result = new HashSet<>(16);
        if (CollectionUtils.isEmpty(bizModelIdSet) || IDUtils.isEmptyLong(mainModelId)) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", mainModelId);
        filter.and("businessmodel.id", "in", bizModelIdSet);
        DynamicObjectCollection datasetList =
            QueryServiceHelper.query("eb_dataset", "id,number", filter.toArray());
        if (CollectionUtils.isEmpty(datasetList)) {
            return result;
        }
        for (DynamicObject dynamicObject : datasetList) {
            result.add(dynamicObject.getLong("id"));
        }
        return result;
    }
}
