/*
 * Builds entity and template trees and permission-filtered report-task lists for a report scheme's
 * preparation list. The tree-id methods start from the ids the scheme holds and, for users who are
 * not model managers, intersect them with the user's entity read permission or budget-template
 * permission. The task methods fetch report processes, then keep a template-entity pair only when
 * canAddReportProcess accepts it: the template has entity ranges, the user's template permission
 * covers the entity, and the entity is a raw range value or a member expanded from one. Expansions
 * are memoised per call in a string-keyed map shared across tasks.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.business.tree.EbTreeNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表催报列表辅助类
 */
public class ReportPreparationListHelper {

    private final static Log log = LogFactory.getLog(ReportPreparationListHelper.class);

    /**
     * 缓存相关接口
     */
    public IModelCacheHelper getModelCacheHelper(Long modelId) {
        // Returns null rather than a cache for a model id that IDUtils.isEmptyLong rejects, so
        // callers such as getEntityRootNode and parseEntityRangeIdSet must handle a null helper.
        if(IDUtils.isEmptyLong(modelId)){
            return null;
        }
        return ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * 获取报表方案下的实体树Id列表
     *
     * @param modelId     当前模型Id
     * @param schemeId    报表方案Id
     * @param dataSetId   业务模型Id
     * @param entityViewId 实体视图
     * @return 实体Id列表
     */
    public Set<Long> getEntityTreeIdSet(Long modelId, Long schemeId, Long dataSetId, Long entityViewId) {

        // entityViewId is not checked here. The early result is the immutable
        // Collections.emptySet, while the normal path returns the set from getEntityPermInScheme,
        // which retainAll below changes in place.
        if (IDUtils.isEmptyLong(modelId)
                || IDUtils.isEmptyLong(schemeId)
                || IDUtils.isEmptyLong(dataSetId)) {
            return Collections.emptySet();
        }
        // 取方案下的实体
        TemplateEntityPermHelper templateEntityPermHelper = getTemplateEntityPermHelper();
        EntityDimPermHelper entityDimPermHelper = new EntityDimPermHelper();
        Set<Long> entityPermInScheme = templateEntityPermHelper.getEntityPermInScheme(schemeId,
                getModelCacheHelper(modelId), entityViewId);
        // Model managers see every entity in the scheme; only other users get the extra permission
        // intersection.
        boolean modelManager = ModelServiceHelper.isModelManager(modelId);
        if(!modelManager){
            // 对于有实体数据权限设置的 需要取交集
            Set<Long> hasPermOrgIdSet = entityDimPermHelper.getHasPermOrgIdSet(modelId, dataSetId, entityViewId);
            // A null result means no entity read permission is configured, so every scheme entity
            // is kept; an empty non-null set would instead remove them all through retainAll.
            if (hasPermOrgIdSet == null)  {
                // 对于无设置实体权限控制的 不用处理
                log.info("entity dim has not set perm.");
            }else {
                // 维度权限不为空，则需要进行比对
                entityPermInScheme.retainAll(hasPermOrgIdSet);
            }
        }
        return entityPermInScheme;
    }

    /**
     * 获取模板id树
     * @param modelId     当前模型Id
     * @param schemeId    报表方案Id
     * @return 模板Id列表
     */
    public Set<Long> getTemplateTreeIdSet(Long modelId, Long schemeId) {
        if (IDUtils.isEmptyLong(modelId)
                || IDUtils.isEmptyLong(schemeId)) {
            return Collections.emptySet();
        }

        TemplateEntityPermHelper templateEntityPermHelper = getTemplateEntityPermHelper();
        // 取方案下的模板
        Set<Long> templatePermInScheme = templateEntityPermHelper.getTemplatePermInScheme(schemeId);
        // Model managers keep every template in the scheme; for other users the scheme's view id
        // is resolved first because the template permission query is scoped to that view.
        boolean modelManager = ModelServiceHelper.isModelManager(modelId);
        if(!modelManager){
            // 模板权限处理
            Long schemeViewId = TemplatePermServiceHelper.getSchemeViewId(schemeId);
            Set<Long> hasPermTemplateIdSet = TemplatePermServiceHelper.getUserHasPermTemplateIds(modelId, TemplateTypeEnum.BUDGET, null, null, schemeViewId);
            templatePermInScheme.retainAll(hasPermTemplateIdSet);
        }
        return templatePermInScheme;
    }


    /**
     * 解析实体下的指定范围Id集合
     * @param modelCacheHelper  缓存接口
     * @param entityViewId      实体视图
     * @param entityId          当前实体Id
     * @param entityRange       实体指定范围
     * @return 返回值范围Id列表
     */
    public Set<Long> parseEntityRangeIdSet(IModelCacheHelper modelCacheHelper, Long entityViewId, Long entityId, Integer entityRange){

        // Every early exit returns the immutable empty set.
        Set<Long> result = Collections.emptySet();

        if(modelCacheHelper == null){
            return result;
        }

        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
        if(member == null){
            return result;
        }

        // The member is first found by id, then its number is used to fetch the members covered by
        // entityRange; entityRange is unboxed here, so it must be non-null.
        List<Member> member1 = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, member.getNumber(), entityRange.intValue());
        return member1.stream().map(BaseCache::getId).collect(Collectors.toSet());
    }

    /**
     * 获取实体的顶级节点
     */
    public TreeNode getEntityRootNode(IModelCacheHelper modelCacheHelper, Long viewId) {
        EbTreeNode rootNode = new EbTreeNode();

        // Without a model cache the root is a placeholder with a localized label and empty id and
        // parent id.
        if (modelCacheHelper == null) {
            rootNode.setText(ResManager.loadKDString("组织", "ReportPreparationListPlugin_38", "epm-eb-formplugin", new Object[0]));
            rootNode.setId("");
            rootNode.setParentid("");
            return rootNode;
        }
        Member rootEntityMember = modelCacheHelper.getRootMember(SysDimensionEnum.Entity.getNumber(), viewId);
        rootNode.setText(rootEntityMember.getName());
        rootNode.setParentid("");
        // The tree node id is the root member's id converted to a string.
        rootNode.setId(rootEntityMember.getId() + "");
        return rootNode;
    }

    /**
     * 报表催报报表列表--模板树根节点
     * @param modelId                                    当前模型Id
     * @return                                           模板树根节点
     */
    public TreeNode getTemplateRootNode(Long modelId) {
        EbTreeNode rootNode = new EbTreeNode();
        rootNode.setText(ResManager.loadKDString("模板分类", "ReportPreparationListPlugin_3", "epm-eb-formplugin", new Object[0]));
        rootNode.setId("");
        rootNode.setParentid("");
        // With no model, the default localized root is returned without querying.
        if(IDUtils.isEmptyLong(modelId)){
            return rootNode;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        // Only top-level catalogs of the model, those with parent id 0, are queried; when several
        // exist, the first row's name is used.
        filter.and("parent.id", "=", 0);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog", "id, parent.id, name", filter.toArray());
        if (CollectionUtils.isEmpty(query)) {
            return rootNode;
        }
        DynamicObject dynamicObject = query.get(0);
        rootNode.setText(dynamicObject.getString("name"));
        // The id stays empty even when a catalog is found, so this root never carries a catalog
        // id.
        rootNode.setId("");
        rootNode.setParentid("");
        return rootNode;
    }

    /**
     * 判断实体、模板的关系是否存在于设置的实体指定范围内
     * @param templateEntityRangeMap 指定范围
     * @param templateId             当前模板Id
     * @param entityId               当前实体Id
     * @param modelCache             模型缓存
     * @param entityViewId           实体视图
     * @param entityRangeCache       实体指定缓存 null代表无需缓存
     * @param userTemplatePermDetails 模板权限集合
     * @return                      判断是否存在于指定范围内
     */
    public boolean canAddReportProcess(Map<Long, Set<Map<String, Object>>> templateEntityRangeMap, Long templateId, Long entityId, IModelCacheHelper modelCache, Long entityViewId , Map<String, Set<Long>> entityRangeCache, TemplateUserQueryResult userTemplatePermDetails) {
        // Each range entry is a map whose "range" value is either a plain org id or
        // "orgId#rangeValue", as parsed by parseOrgMemberByRange.
        Set<Map<String, Object>> dispatchEntityMap = templateEntityRangeMap.get(templateId);
        if (CollectionUtils.isEmpty(dispatchEntityMap)) {
            // 当前模板下没设置实体指定范围，则不存在。
            return false;
        }
        // Raw range values are collected so an entity named directly can be accepted without
        // expansion; contains uses Object equality, so it only matches a stored value that is
        // itself a Long equal to entityId.
        Set<Object> dispatchEntityId = dispatchEntityMap.stream().map(x -> x.get("range")).collect(Collectors.toSet());
        // 取出当前模板下用户有权限的实体
        if (!hasTemplateEntityPerm(entityId, templateId, userTemplatePermDetails)) {
            // 无该实体的模板权限，则任务不存在
            return false;
        }
        // The permission check above runs before any range expansion, so a denied pair costs no
        // member lookup. A null cache is replaced by a local map, so expansions are then reused
        // only within this call.
        if (entityRangeCache == null) {
            entityRangeCache = new HashMap<>(16);
        }
        // Example: with ranges {"1001"} and entityId 1002, the direct check misses, 1001 is
        // expanded, and the result is true only if 1002 is among the expanded members.
        if(!dispatchEntityId.contains(entityId)){
            boolean inDispatchEntityRange = false;
            // 校验是否在指定的实体范围内
            for (Map<String, Object> entityRangeObj : dispatchEntityMap) {
                // 取其在实体视图下的组织范围
                Set<Long> memIdSet = parseOrgMemberByRange(entityRangeCache, modelCache, entityViewId, entityRangeObj);
                // The first range whose expansion contains the entity ends the loop.
                if(memIdSet.contains(entityId)){
                    inDispatchEntityRange = true;
                    break;
                }
            }
            // 判断是否在分配实体范围内
            return inDispatchEntityRange;
        }

        // 对于具备该实体权限，则任务一定存在。
        return true;
    }


    /**
     *  判断当前用户是否具备该模板-该实体对应的权限
     * @param entityId                以催报组织为维度
     * @param templateId              以模板为维度
     * @param userTemplatePermDetails 用户的权限数据
     * @return  判断用户是否展示该模板-实体 true-为显示 false-不显示
     */
    private boolean hasTemplateEntityPerm(long entityId, long templateId, TemplateUserQueryResult userTemplatePermDetails) {
        // The Long ids are unboxed into long parameters on entry, so callers must pass non-null
        // ids. A null permission result, or one flagged with full permission, passes every pair;
        // only a restricted user is checked against the template-to-entity map.
        if (userTemplatePermDetails != null && !userTemplatePermDetails.isHasAllPerm()){
            // 用户不具备全部权限时，按模板-实体的权限判断
            Map<Long, Set<Long>> templateEntityMap = userTemplatePermDetails.getTemplateEntityMap();
            // A missing map or an empty entity set for the template denies the pair.
            if(templateEntityMap == null){
                return false;
            }
            // A set holding only 0 grants the template for all entities. For example, template 1
            // with {0} passes any entity, while template 2 with {5} passes only entity 5.
            Set<Long> entityIds = templateEntityMap.get(templateId);
            if (CollectionUtils.isEmpty(entityIds)) {
                return false;
            } else if (entityIds.size() == 1 && entityIds.contains(0L)) {
                // 配置权限时 为了区分选中"全部" 例如模板A 配置了 [全部]
                return true;
            } else {
                // 模板B 配置了 [s00] 则s00为true，其余的为false;
                return entityIds.contains(entityId);
            }
        }
        // 如果用户有全部权限，则直接进行下面校验
        return true;
    }

    /**
     * 根据组织指定范围获取组织Id集合
     * @param entityRangeCache  组织指定范围缓存
     * @param modelCache        缓存
     * @param entityViewId      组织视图
     * @param entityRangeObj    Map格式 包含range、record、deleteentity
     * @return                  Set集合
     */
    private Set<Long> parseOrgMemberByRange(Map<String, Set<Long>> entityRangeCache, IModelCacheHelper modelCache, long entityViewId, Map<String, Object> entityRangeObj) {
        // The range value is read with toString, so an entry without "range" throws a
        // NullPointerException.
        String entityRange = entityRangeObj.get("range").toString();
        String cacheKey = entityRange;
        // When a "record" value exists it is appended, so "1001" with record 7 is cached under
        // "1001#7". "deleteentity" is not part of the key.
        if(entityRangeObj.containsKey("record")){
            cacheKey = entityRange + "#" + entityRangeObj.get("record");
        }
        // computeIfAbsent stores the computed set, so the deletion filtering below runs once per
        // key and later lookups reuse the trimmed set.
        return entityRangeCache.computeIfAbsent(cacheKey, t -> {
            // RangeEnum.ONLY is the default, used for a plain id or when the text after '#'
            // matches no RangeEnum value.
            int range = RangeEnum.ONLY.getIndex();
            String[] split = entityRange.split("#");
            long orgId ;
            // For "1001#x" the id is 1001 and the trimmed x is looked up with
            // RangeEnum.getRangeByVal; text after a second '#' is ignored, and a non-numeric id
            // makes Long.parseLong throw NumberFormatException.
            if (split.length > 1) {
                orgId = Long.parseLong(split[0]);
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(split[1].trim());
                if (rangeEnum != null) {
                    range = rangeEnum.getIndex();
                }
            } else {
                orgId = Long.parseLong(entityRange);
            }

            List<Member> memberList = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), Long.valueOf(entityViewId), Long.valueOf(orgId), range);
            // A null member list becomes empty, so an unknown org yields an empty set rather than
            // an exception.
            if (memberList == null) {
                memberList = new ArrayList<>(0);
            }
            Set<Long> memberIdSet = memberList.stream().map(BaseCache::getId).collect(Collectors.toSet());
            // 如果有删除的情况
            if(entityRangeObj.containsKey("deleteentity")){
                Object deleteEntity = entityRangeObj.get("deleteentity");
                // Deleted entities are removed only when the value is a Set; any other type is
                // ignored, and because the cast is unchecked, elements that are not Long never
                // match.
                if(deleteEntity instanceof Set){
                    Set<Long> delIdSet = (Set<Long>) deleteEntity;
                    memberIdSet.removeAll(delIdSet);
                }
            }
            return memberIdSet;
        });
    }

    /**
     * Lazily created by getTemplateEntityPermHelper and replaceable through the setter; the scheme
     * entity, template and range-map lookups in this class all go through it.
     */
    private TemplateEntityPermHelper templateEntityPermHelper = null;

    /**
     * 获取模板实体权限管理辅助类实例
     * @return 返回模板实体权限管理辅助类实例
     */
    public TemplateEntityPermHelper getTemplateEntityPermHelper() {
        // Created only on first use; a helper given through setTemplateEntityPermHelper is kept,
        // and setting null makes the next call create a fresh one.
        if (templateEntityPermHelper == null) {
            templateEntityPermHelper = new TemplateEntityPermHelper();
        }
        return templateEntityPermHelper;
    }

    /**
     * 模板实体权限管理辅助类实例 设置值
     * @param templateEntityPermHelper 模板实体权限管理辅助类实例
     */
    public void setTemplateEntityPermHelper(TemplateEntityPermHelper templateEntityPermHelper) {
        this.templateEntityPermHelper = templateEntityPermHelper;
    }

    /**
     * 获取组织下所有的填报数据
     * 需要过滤用户组织、模板权限
     * @param modelId           当前模型Id
     * @param periodId          期间
     * @param dataTypeId        数据类型
     * @param versionId         版本Id
     * @param modelCacheHelper  模型缓存实例
     * @param orgViewId         组织视图
     * @param schemeId          方案
     * @param currentEntityId   当前实体Id
     * @param templateIds       当前有权限的模板Id列表
     * @return  返回当前组织下的上报任务列表
     */
    public List<ReportProcess> getCurrentEntityAllReportProcess(Long modelId, Long periodId, Long dataTypeId,
                                                                Long versionId, IModelCacheHelper modelCacheHelper,
                                                                Long orgViewId, Long schemeId, Long currentEntityId, Set<Long> templateIds) {
        // Wraps the single entity id in a set so both public variants share the private filter.
        Set<Long> entityIds = new HashSet<>(16);
        entityIds.add(currentEntityId);
        return getCurrentEntityAllReportProcess(modelId, periodId, dataTypeId, versionId, modelCacheHelper, orgViewId, schemeId, entityIds, templateIds);
    }

    /**
     * 获取模板下所有的填报数据
     * 需要过滤用户组织、模板权限
     * @param modelId           当前模型Id
     * @param periodId          期间
     * @param dataTypeId        数据类型
     * @param versionId         版本Id
     * @param modelCacheHelper  模型缓存实例
     * @param orgViewId         组织视图
     * @param schemeId          方案
     * @param currentTemplateId 当前模板Id
     * @param entityIds         当前有权限的组织Id列表
     * @return  返回当前模板下的上报任务列表
     */
    public List<ReportProcess> getCurrentTemplateAllReportProcess(Long modelId, Long periodId, Long dataTypeId,
                                                                Long versionId, IModelCacheHelper modelCacheHelper,
                                                                Long orgViewId, Long schemeId, Long currentTemplateId, Set<Long> entityIds) {
        // Same delegation, with the template fixed and the entity set supplied by the caller.
        Set<Long> templateIds = new HashSet<>(16);
        templateIds.add(currentTemplateId);
        return getCurrentEntityAllReportProcess(modelId, periodId, dataTypeId, versionId, modelCacheHelper, orgViewId, schemeId, entityIds, templateIds);
    }

    private List<ReportProcess> getCurrentEntityAllReportProcess(Long modelId, Long periodId, Long dataTypeId,
                                                                 Long versionId, IModelCacheHelper modelCacheHelper,
                                                                 Long orgViewId, Long schemeId, Set<Long> entityIds, Set<Long> templateIds){
        // 获取当前组织、模板下全部的数据
        List<ReportProcess> result = new ArrayList<>(16);
        // Empty template or entity input returns an empty mutable list without querying.
        if(CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(entityIds)){
            return result;
        }
        // Tasks for the given entities and templates are fetched first and then filtered row by
        // row against ranges and permissions.
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId,
                periodId, dataTypeId, versionId, entityIds, templateIds);
        // 获取实体指定范围
        Map<Long, Set<Map<String, Object>>> templateEntityRangeMap = getTemplateEntityPermHelper().getTemplateEntityRangeMap(schemeId);
        // 取当前用户有权限的模板-实体
        TemplateUserQueryResult userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateIds, entityIds, orgViewId);
        // One range cache is shared by every task in this call, so each range key is expanded once
        // however many tasks reference it.
        Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
        for (ReportProcess reportProcess : reportProcessList) {
            Long entityId = reportProcess.getEntityId();
            Long templateId = reportProcess.getTemplateId();

            boolean b = canAddReportProcess(templateEntityRangeMap, templateId, entityId, modelCacheHelper, orgViewId, entityRangeCache, userTemplatePermDetails);
            if(b){
                result.add(reportProcess);
            }
        }
        return result;
    }

    /**
     * 根据当前报表方案 找到具备组织地填报报表权限的数据，然后进行排除
     * @param modelId           当前模型Id
     * @param periodId          当前期间Id
     * @param dataTypeId        数据查询类型
     * @param versionId         当前版本Id
     * @param modelCacheHelper  缓存实例
     * @param orgViewId         组织维度Id
     * @param schemeId          当前报表方案Id
     * @param entityIds         组织Id列表
     * @param templateIds       模板Id列表
     * @return                  返回不参与提交校验的组织Id列表
     */
    public Set<Long> commitOrgIsAllHaveRpt(Long modelId, Long periodId, Long dataTypeId, Long versionId, IModelCacheHelper modelCacheHelper, Long orgViewId, Long schemeId, Set<Long> entityIds, Set<Long> templateIds) {
        // Collects entities to exclude from the submit check: those with no task under
        // RPTFILTERSTATUS and those none of whose tasks passes canAddReportProcess.
        Set<Long> result = new HashSet<>(16);
        if(CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(entityIds)){
            return result;
        }
        // 实体指定范围
        Map<Long, Set<Map<String, Object>>> templateEntityRangeMap = getTemplateEntityPermHelper().getTemplateEntityRangeMap(schemeId);
        // 模板权限
        TemplateUserQueryResult userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateIds, entityIds, orgViewId);

        // 查找组织当前具有权限的模板
        Map<Long, Set<Long>> entityTemplateMap = ReportProcessAggService.getInstance()
                .getReportProcessMap(modelId, periodId, dataTypeId, versionId, entityIds, templateIds,
                        ReportSubmitRangeController.RPTFILTERSTATUS);

        Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
        for (Long entityId : entityIds) {
            // Entities absent from the aggregated map count as having no task.
            Set<Long> templateIdsFromRpt = entityTemplateMap.get(entityId);
            if(CollectionUtils.isEmpty(templateIdsFromRpt)){
                // 没有模板，则不能进行提交
                result.add(entityId);
                continue;
            }
            // Example: entity 5 with tasks on templates 10 and 20 stays out of the result if
            // either pair passes; only when both fail is 5 added.
            boolean flag = false;
            // 判断是否至少填报一张表，对于做任务分配的需要进行过滤
            for (Long templateId : templateIdsFromRpt) {
                boolean b = canAddReportProcess(templateEntityRangeMap, templateId, entityId, modelCacheHelper, orgViewId, entityRangeCache, userTemplatePermDetails);
                if(b){
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                result.add(entityId);
            }
        }
        return result;
    }

    /**
     * 获取当前用户具备可查、可填权限的模板、实体的对应关系
     * @param modelId           当前模型Id
     * @param periodId          当前期间Id
     * @param dataTypeId        数据查询类型
     * @param versionId         当前版本Id
     * @param modelCacheHelper  缓存实例
     * @param orgViewId         组织维度Id
     * @param schemeId          当前报表方案Id
     * @param entityIds         组织Id列表
     * @param templateIds       模板Id列表
     * @param rptFilterStatus   任务过滤状态
     * @return                  返回组织Id与模板Id集合的对应关系
     */
    public Map<Long, Set<Long>> getCurrentUserReportProcessMap(Long modelId, Long periodId, Long dataTypeId, Long versionId, IModelCacheHelper modelCacheHelper, Long orgViewId, Long schemeId, Set<Long> entityIds, Set<Long> templateIds, Set<String> rptFilterStatus) {
        // Maps each entity to the templates whose tasks pass canAddReportProcess; an entity with
        // no passing task gets no key. The caller's rptFilterStatus is handed to the aggregation
        // query.
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if(CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(entityIds)){
            return result;
        }
        // 实体指定范围
        Map<Long, Set<Map<String, Object>>> templateEntityRangeMap = getTemplateEntityPermHelper().getTemplateEntityRangeMap(schemeId);
        // 模板权限
        TemplateUserQueryResult userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateIds, entityIds, orgViewId);

        // 查找组织当前具有权限的模板
        Map<Long, Set<Long>> entityTemplateMap = ReportProcessAggService.getInstance()
                .getReportProcessMap(modelId, periodId, dataTypeId, versionId, entityIds, templateIds,
                        rptFilterStatus);

        Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
        for (Long entityId : entityIds) {
            Set<Long> templateIdsFromRpt = entityTemplateMap.get(entityId);
            if(CollectionUtils.isEmpty(templateIdsFromRpt)){
                // 没有模板
                continue;
            }
            for (Long templateId : templateIdsFromRpt) {
                boolean b = canAddReportProcess(templateEntityRangeMap, templateId, entityId, modelCacheHelper, orgViewId, entityRangeCache, userTemplatePermDetails);
                if(b){
                    // The template set is created lazily on the entity's first passing template.
                    Set<Long> longs = result.computeIfAbsent(entityId, t -> new HashSet<>(16));
                    longs.add(templateId);
                }
            }
        }
        return result;
    }

    /**
     * 获取当前用户具备可查、可填权限的模板、实体的对应关系
     * @param modelId           当前模型Id
     * @param periodId          当前期间Id
     * @param dataTypeId        数据查询类型
     * @param versionId         当前版本Id
     * @param modelCacheHelper  缓存实例
     * @param orgViewId         组织维度Id
     * @param schemeId          当前报表方案Id
     * @param entityIds         组织Id列表
     * @param templateIds       模板Id列表
     * @param filterStatus      任务过滤状态
     * @return                  返回组织Id与上报任务集合的对应关系
     */
    public Map<Long, Set<ReportProcess>> getCurrentUserReportProcessListMap(Long modelId, Long periodId, Long dataTypeId, Long versionId, IModelCacheHelper modelCacheHelper, Long orgViewId, Long schemeId, Set<Long> entityIds, Set<Long> templateIds, Set<String> filterStatus) {
        // The LinkedHashMap keeps entities in the iteration order of entityIds, and each
        // LinkedHashSet keeps tasks in their sorted template order.
        Map<Long, Set<ReportProcess>> result = new LinkedHashMap<>(16);
        if(CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(entityIds)){
            return result;
        }
        // 实体指定范围
        Map<Long, Set<Map<String, Object>>> templateEntityRangeMap = getTemplateEntityPermHelper().getTemplateEntityRangeMap(schemeId);
        // 模板权限
        TemplateUserQueryResult userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateIds, entityIds, orgViewId);

        // 查找组织当前具有权限的模板
        Map<Long, List<ReportProcess>> entityTemplateMap = ReportProcessAggService.getInstance()
                .getReportProcessListMap(modelId, periodId, dataTypeId, versionId, entityIds, templateIds);

        // Unlike getCurrentUserReportProcessMap, no status filter goes to the query; filterStatus
        // is applied per task below.
        Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
        for (Long entityId : entityIds) {
            List<ReportProcess> reportProcesses = entityTemplateMap.get(entityId);
            if(CollectionUtils.isEmpty(reportProcesses)){
                // 没有模板
                continue;
            }

            // 根据方案模板顺序进行任务排序
            List<Long> orderList = new ArrayList<>(templateIds);
            // The order list is rebuilt for every entity from templateIds, so it follows that
            // set's iteration order; the sort reorders the fetched task list in place.
            sortReportProcessByTemplate(orderList, reportProcesses);

            for (ReportProcess reportProcess : reportProcesses) {
                Long templateId = reportProcess.getTemplateId();
                boolean b = canAddReportProcess(templateEntityRangeMap, templateId, entityId, modelCacheHelper, orgViewId, entityRangeCache, userTemplatePermDetails);
                if(b){
                    // The entity key is created once any task passes permission, before the status
                    // test, so an entity whose passing tasks all have excluded statuses maps to an
                    // empty set; filterStatus must be non-null once any task passes.
                    Set<ReportProcess> reportProcessesList = result.computeIfAbsent(entityId, t -> new LinkedHashSet<>(16));
                    if(filterStatus.contains(reportProcess.getStatus())){
                        reportProcessesList.add(reportProcess);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sorts tasks in place by the position of their template id in orderList, sending ids not in
     * the list to the end; List.sort is stable, so ties keep their input order. Example: orderList
     * [30, 10] with tasks on templates 10, 99, 30 gives 30, 10, 99.
     */
    public void sortReportProcessByTemplate(List<Long> orderList, List<ReportProcess> reportProcesses){
        reportProcesses.sort((o1, o2) -> {
            // indexOf scans the list on each comparison, so cost grows with the list size times
            // the number of comparisons.
            int index1 = orderList.indexOf(o1.getTemplateId());
            int index2 = orderList.indexOf(o2.getTemplateId());

            // Missing ids map to Integer.MAX_VALUE, and Integer.compare avoids the overflow that
            // subtracting such values would cause.
            if (index1 == -1) {
                index1 = Integer.MAX_VALUE;
            }
            if (index2 == -1) {
                index2 = Integer.MAX_VALUE;
            }
            return Integer.compare(index1, index2);
        });
    }
}
