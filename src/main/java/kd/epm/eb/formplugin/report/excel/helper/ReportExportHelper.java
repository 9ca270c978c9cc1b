/*
 * Works out, for a report export, which member of each page dimension to use.
 * getDimMemberNumberMap loads and parses the template by id and asks getDimSelectMembersMap for
 * the members each page dimension selects. That method resolves template variables, expands scopes
 * and keeps only readable members, and caches the ids in the page cache. For each dimension a
 * member is then picked from the assigned organisation, the defaults, the permissions and any
 * dimension relations, with mergeRelation narrowing the candidates. The page cache keys
 * "CURRENT_PERIOD", "templateId" and "allDimSelectMemberIds" are written along the way. The sort
 * methods order page dimensions with the fixed pageDimList first.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 报表导出助手
 **/
public class ReportExportHelper {

    /**
     * The class holds no per-call state, so one shared instance is handed out by getInstance.
     */
    private ReportExportHelper(){}

    private static final ReportExportHelper INSTANCE = new ReportExportHelper();

    public static ReportExportHelper getInstance(){
        return INSTANCE;
    }


    /**
     * 维度顺序
     */
    public Map<String, String>  sortPageDimMap(Map<String, String> defaultPageDimMemberMap,List<IPageDimensionEntry> pagemembentry){
        // The result's insertion order is the display order, so it must be a LinkedHashMap.
        // Dimensions are added first in pageDimList order, then in template order, then any that
        // are left.
        Map<String, String> result = new LinkedHashMap<>(16);
        if(defaultPageDimMemberMap==null ||defaultPageDimMemberMap.size()==0){
            return result;
        }
        if (defaultPageDimMemberMap.size()==1){
            // A single-entry map is returned as the same object, not a copy.
            return defaultPageDimMemberMap;
        }
        for (String dimNum : pageDimList) {
            String s = defaultPageDimMemberMap.get(dimNum);
            if(!StringUtils.isBlank(s)){
               result.put(dimNum,s);
                // Removing the entry from the caller's map stops it from being added again by the
                // later passes. The caller's map is therefore emptied of every dimension placed
                // here.
                defaultPageDimMemberMap.remove(dimNum);
            }
        }
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            String dimNum = dimensionEntry.getDimension().getNumber();
            String s = defaultPageDimMemberMap.get(dimNum);
            if(StringUtils.isBlank(s)){
                continue;
            }
            result.put(dimNum,s);
            defaultPageDimMemberMap.remove(dimNum);
        }
        if(defaultPageDimMemberMap.size()>0){
            // Dimensions found neither in the fixed list nor among the template's page entries
            // keep the caller map's own iteration order.
            result.putAll(defaultPageDimMemberMap);
        }
        return result;
    }
    /**
     * 固定维度展示顺序
     */
    public static String[] pageDimList  = {SysDimensionEnum.Entity.getNumber(),SysDimensionEnum.Account.getNumber(),SysDimensionEnum.BudgetPeriod.getNumber(),SysDimensionEnum.ChangeType.getNumber(),SysDimensionEnum.InternalCompany.getNumber(),
            SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),SysDimensionEnum.Version.getNumber(),SysDimensionEnum.DataType.getNumber(),SysDimensionEnum.Metric.getNumber()};

    /**
     * 页面维度顺序
     */
    public List<IPageDimensionEntry> sortPageDimList( List<IPageDimensionEntry> pageDimensionEntryList){
        if(CollectionUtils.isEmpty(pageDimensionEntryList)){
            // A null or empty list is handed back as it is. A one-element list needs no
            // reordering.
            return pageDimensionEntryList;
        }
        if(pageDimensionEntryList.size()==1){
            return pageDimensionEntryList;
        }
        List<IPageDimensionEntry> result = new ArrayList<>(16);
        for (String s : pageDimList) {
            for (IPageDimensionEntry pageDimensionEntry : pageDimensionEntryList){
                if(StringUtils.equals(s,pageDimensionEntry.getDimension().getNumber())){
                    result.add(pageDimensionEntry);
                    // The matched entry is removed from the caller's list while it is being
                    // iterated. The break right after the removal ends that loop before the
                    // iterator advances, so no ConcurrentModificationException is raised.
                    pageDimensionEntryList.remove(pageDimensionEntry);
                    break;
                }
            }
        }
        if(CollectionUtils.isNotEmpty(pageDimensionEntryList)){
            // Entries whose dimension is not in pageDimList follow in their original relative
            // order.
            result.addAll(pageDimensionEntryList);
        }
        return result;
    }

    /**
     * Turns dimension number to member number pairs into dimension number to member id. Each
     * member is looked up in the view registered for its dimension. Pairs whose member is not
     * found are dropped, so the result can be smaller than the input.
     */
    public Map<String,Long> getDefaultDimMemberIdMap(Map<String,String> defaultDimMemberMap,IModelCacheHelper modelCacheHelper,Map<String,Long> dimemsionViews){
        Map<String,Long> defaultDimMember = new HashMap<>(16);
        if(defaultDimMemberMap==null){
            return defaultDimMember;
        }
        for (Map.Entry<String, String> entry : defaultDimMemberMap.entrySet()) {
            Long dimViewId = dimemsionViews.get(entry.getKey());
            Member member = modelCacheHelper.getMember(entry.getKey(), dimViewId, entry.getValue());
            if(member==null){
                continue;
            }
            defaultDimMember.put(entry.getKey(),member.getId());
        }
        return defaultDimMember;
    }



    /**
     * The result maps dimension number to member number. Problems are grouped into three kinds: no
     * read permission, not in the template range, and a relation conflict. When errorInfos is null
     * the problem is thrown as a KDBizException; otherwise it is added to errorInfos. A map
     * already held in allPageDimMemberMap for reportProcessId is returned at once. This method
     * only reads that map and never stores into it.
     */
    public Map<String, String> getDimMemberNumberMap(IFormView formView, Map<Long, Map<String, String>> allPageDimMemberMap, Map<String, Long> defaultDimensionNumberIdMap, Long modelId,
                                                        Long periodId, ProcessTypeEnum processTypeEnum, Long processId, Long reportProcessId,
                                                        Long templateId, Long orgId,String orgNumber, Long entityViewId ,Set<String> errorInfos) {
        //缓存当前期间
        formView.getPageCache().put("CURRENT_PERIOD",periodId+"");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, String> dimMemberNumberMap = allPageDimMemberMap.get(reportProcessId);

        if(dimMemberNumberMap!=null){
            return dimMemberNumberMap;
        }
        dimMemberNumberMap = new HashMap<>(16);
        ITemplateModel templateModel = this.getTemplateModel(templateId);
        if (templateModel==null|| CollectionUtils.isEmpty(templateModel.getPagemembentry())) {
            return dimMemberNumberMap;
        }
        Map<String, Long> dimemsionViews = templateModel.getDimensionView();
        // The entity view given by the caller overrides the template's own entity view in the map
        // returned by getDimensionView.
        dimemsionViews.put(SysDimensionEnum.Entity.getNumber(), entityViewId);
        // 业务模型
        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(datasetID);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        //所有存在选择成员的维度
        Map<String, List<Member>> getDimSelectMembersMap = getDimSelectMembersMap(formView,modelId,processTypeEnum,processId,
                modelCacheHelper,templateModel,IDUtils.toLong(templateId),dimemsionViews.get(SysDimensionEnum.Entity.getNumber()));
        formView.getPageCache().put("templateId", String.valueOf(templateId));
        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(formView,reportProcessId);
        List<Long> dimRelationList = ReportHelper.getDimRelation(formView,reportProcessId);
        Set<String> notInTemplateScopeAssignDimNum = new HashSet<>(16);
        Set<String> notPermAssignDimNum = new HashSet<>(16);
        Set<String> notInRelationAssignDimNum = new HashSet<>(16);
        // Relation checks further down apply only when at least one page dimension takes part in a
        // dimension relation.
        boolean pagedimInRelation = false;
        if(!dimRelationMap.isEmpty()) {
            for (IPageDimensionEntry dimensionEntry : pagemembentry) {
                IDimension dimension = dimensionEntry.getDimension();
                String number = dimension.getNumber();
                if (dimRelationMap.containsKey(number)) {
                    pagedimInRelation = true;
                    break;
                }
            }
        }
        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(datasetID);
        // Dimensions are handled in template order. The relation filtering below reads the members
        // already chosen for earlier dimensions, so an earlier choice narrows the candidates for
        // later ones.
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {

            IDimension dimension = dimensionEntry.getDimension();
            // 维度
            String number = dimension.getNumber();
            Dimension dimension1 = dimensionMap.get(number);
            Long viewId = dimemsionViews.get(number);
            // Error messages use the dimension's display name, or its number when the dataset has
            // no such dimension.
            String dimName = dimension1 ==null?number :dimension1.getName();
            // 选择成员
            List<Member> dimSelectMembers = getDimSelectMembersMap.get(number);
            if (SysDimensionEnum.Entity.getNumber().equals(number)){
                //判断组织有没有默认成员的权限，没有权限无法导出
                Set<Long> permMemIds = DimMembPermHelper.getPermMembIds(number, modelId,bizModelId, viewId, DimMembPermType.READ, true);
                // A null permission set is treated as no restriction. Otherwise the assigned
                // organisation must be readable.
                if (permMemIds!=null && !permMemIds.contains(orgId)){
                    notPermAssignDimNum.add(dimName);
                    continue;
                }
                // The entity always takes the assigned organisation number, even if the template's
                // own entity selection does not include it.
                dimMemberNumberMap.put(number,orgNumber);
                continue;
            }
            // A dimension missing from the selection map counts as empty here, because
            // switchMemberMap leaves out dimensions with no readable members. Such a dimension is
            // reported as outside the template.
            if (CollectionUtils.isEmpty(dimSelectMembers)){
                //模板无维度成员，则不在模板范围
                notInTemplateScopeAssignDimNum.add(dimName);
                continue;
            }
            if (SysDimensionEnum.Version.getNumber().equals(number) || SysDimensionEnum.DataType.getNumber().equals(number)){
                //判断当前用户有没有版本、数据、的权限，没有权限无法导出
                Set<Long> permMemIds = DimMembPermHelper.getPermMembIds(number, modelId,bizModelId, viewId, DimMembPermType.READ, true);
                if (permMemIds!=null && !permMemIds.contains(defaultDimensionNumberIdMap.get(number))){
                    notPermAssignDimNum.add(dimName);
                    continue;
                }
                // Version and data type must use their default member, so a default that the
                // template range does not include makes the export fail instead of falling back.
                if (dimSelectMembers.stream().noneMatch(t -> IDUtils.equals(t.getId(),defaultDimensionNumberIdMap.get(number) ))){
                    //模板维度范围不包含版本、数据默认成员，则不在模板范围
                    notInTemplateScopeAssignDimNum.add(dimName);
                    continue;
                }
            }

            Member defaultMember = null;
            if(SysDimensionEnum.BudgetPeriod.getNumber().equals(number)){
                //期间如果不在选择成员里，不使用默认期间
                Long period = defaultDimensionNumberIdMap.get(number);
                // If the default period id is null, or it is not among the selected members,
                // defaultMember stays null and a fallback member is chosen further down.
                boolean match = dimSelectMembers.stream().anyMatch(member -> member.getId().equals(period));
                if(match){
                    defaultMember = modelCacheHelper.getMember(number, viewId, defaultDimensionNumberIdMap.get(number));
                }
            }else{
                defaultMember = modelCacheHelper.getMember(number, viewId, defaultDimensionNumberIdMap.get(number));
            }
            String finalmember = defaultMember == null ? null :defaultMember.getNumber();
            if (pagedimInRelation && dimRelationMap.containsKey(number)) {
                //需要进行维度关系校验
                Set<Member> members = new HashSet<>(dimSelectMembers);
                //有任一一个维度不是明细层，则不按维度关系过滤
                boolean hasNotLeaf = false;
                // Members chosen earlier are checked only if their dimension also takes part in a
                // relation. A single non-leaf among them turns relation filtering off for this
                // dimension.
                for (Map.Entry<String, String> entry : dimMemberNumberMap.entrySet()) {
                    String dim = entry.getKey();
                    if(!dimRelationMap.containsKey(dim)){
                        continue;
                    }
                    Member currentMember = modelCacheHelper.getMember(dim, dimemsionViews.get(dim), entry.getValue());
                    if(currentMember == null){
                        continue;
                    }
                    if(!currentMember.isLeaf())  {
                        hasNotLeaf = true;
                        break;
                    }
                }
                if (!hasNotLeaf) {
                    Set<Member> mergeMembers = mergeRelation(modelCacheHelper, bizModelId, number, periodId, members, dimMemberNumberMap, dimRelationMap,dimRelationList);
                    // The id list is built only to test whether the default member survived the
                    // relation filter.
                    List<Long> mergeRelationMemberIds = mergeMembers.stream().map(BaseCache::getId).collect(Collectors.toList());
                    if (!mergeRelationMemberIds.contains(defaultDimensionNumberIdMap.get(number))){
                        //版本和数据 如果默认成员在被关系过滤后不存在，作为维度关系冲突
                        if (SysDimensionEnum.Version.getNumber().equals(number)||SysDimensionEnum.DataType.getNumber().equals(number)){
                            notInRelationAssignDimNum.add(dimName);
                            continue;
                        }
                        //默认成员被关系过滤，取过滤后排序第一的明细成员
                        List<Member> members1 = mergeMembers.stream().filter(Member::isLeaf).sorted(Comparator.comparing(Member::disableToInt).thenComparing(BaseCache::getSeq)).collect(Collectors.toList());
                        finalmember = null;
                        if (!members1.isEmpty()){
                            finalmember = members1.get(0).getNumber();
                        }
                    }
                }
                // This step looks at the unfiltered selection and applies only when the default
                // was missing or was a leaf. For example: the default leaf is filtered out and no
                // leaf remains, so the first non-leaf selected member in the same sort order is
                // used.
                if(finalmember==null&&(defaultMember == null|| defaultMember.isLeaf())){
                    //无可用明细成员时取排序第一的非明细成员
                    List<Member> members1 = members.stream().filter(e -> !e.isLeaf()).sorted(Comparator.comparing(Member::disableToInt).thenComparing(BaseCache::getSeq)).collect(Collectors.toList());
                    if (!members1.isEmpty()){
                        finalmember = members1.get(0).getNumber();
                    }
                }
            }
            if (finalmember==null){
                // dimSelectMembers was checked as non-empty above, so get(0) always exists. This
                // last fallback takes the first member in the order getMembers returned.
                Member member = dimSelectMembers.get(0);
                finalmember = member != null ? member.getNumber() : null;
            }
            dimMemberNumberMap.put(number,finalmember);
        }
        // Each later check overwrites errorInfo, so only one message is reported. A relation
        // conflict beats a template-range problem, which beats a permission problem, even when
        // several kinds occur together.
        String errorInfo = null;
        if (CollectionUtils.isNotEmpty(notPermAssignDimNum)){
            errorInfo = ResManager.loadResFormat("当前用户无“%1”的权限，无法导出。", "ReportExportHelper_01", "epm-eb-formplugin", new Object[]{String.join("、",notPermAssignDimNum)});
        }
        if (CollectionUtils.isNotEmpty(notInTemplateScopeAssignDimNum)){
            errorInfo = ResManager.loadResFormat("下达的“%1”在模板中不存在，无法导出。", "ReportExportHelper_02", "epm-eb-formplugin", new Object[]{String.join("、",notInTemplateScopeAssignDimNum)});
        }
        if (CollectionUtils.isNotEmpty(notInRelationAssignDimNum)){
            errorInfo = ResManager.loadResFormat("下达的“%1”存在维度成员关系冲突，无法导出。", "ReportExportHelper_03", "epm-eb-formplugin", new Object[]{String.join("、",notInRelationAssignDimNum)});
        }
        if (errorInfos == null){
            if (errorInfo!=null){
                throw new KDBizException(errorInfo);
            }
        }else {
            if (errorInfo != null){
                errorInfos.add(errorInfo);
            }
        }
        return dimMemberNumberMap;
    }

    /**
     * Returns dimension number to the selected members the user may read, in the entity view the
     * caller gives. The id lists are cached under a key made of template id, process id and entity
     * view id. A later call with the same key is answered from the page cache without resolving
     * variables again.
     */
    public Map<String, List<Member>> getDimSelectMembersMap(IFormView formView, Long modelId, ProcessTypeEnum processTypeEnum, Long processId,
                                                            IModelCacheHelper modelCacheHelper, ITemplateModel templateModel, Long templateId, Long entityViewId) {
        if (templateModel == null|| CollectionUtils.isEmpty(templateModel.getPagemembentry())) {
            return new HashMap<>(0);
        }

        Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
        dimemsionViews.put(SysDimensionEnum.Entity.getNumber(), entityViewId);
        //allDimSelectMemberIds表示所有模板的ID【模板ID_流程ID_组织视图ID，所有选择的成员】
        Map<String, Map<String, List<Long>>> allDimSelectMemberIds = new HashMap<>(16);
        String dimSelectMemberIdsCache = formView.getPageCache().get("allDimSelectMemberIds");
        String cacheKey = templateId + "_" + processId + "_" + entityViewId;

        // The page cache holds the selected member ids of every template seen on this page, keyed
        // by template id, process id (its variables) and entity view. The ids are turned back into
        // members on each call, so the stored data stays small and serializable.
        if (dimSelectMemberIdsCache != null) {
            // The whole map of cached selections is deserialised, so a new entry added below is
            // written back next to the existing ones instead of replacing them.
            allDimSelectMemberIds = (Map<String, Map<String, List<Long>>>)SerializationUtils.deSerializeFromBase64(dimSelectMemberIdsCache);
            Map<String, List<Long>> dimSelectMembers = allDimSelectMemberIds.get(cacheKey);
            if(dimSelectMembers!=null){
                return switchMemberMap(modelCacheHelper, dimSelectMembers, dimemsionViews);
            }
        }

        Map<String, List<Long>> dimSelectMembers = new HashMap<>(16);
        // 业务模型
        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        Long bizModel = modelCacheHelper.getBusModelByDataSet(datasetID);

        List<IPageDimensionEntry> pageDimensionEntryList = templateModel.getPagemembentry();
        // Variable values are read once per call for the template's variable base and then used to
        // resolve every variable member below.
        Map<String, Map<String, String>> varValus = ReportVarUtil.getVarValues(processTypeEnum.getNumber(), templateModel.getModelId(), processId, templateModel.getTemplateBaseInfo().getVarBase());
        for (IPageDimensionEntry pageDimensionEntry : pageDimensionEntryList) {
            IDimension dimension = pageDimensionEntry.getDimension();
            List<IDimensionMember> members = pageDimensionEntry.getMembers();
            String dimNumber = dimension.getNumber();
            // 获取维度成员
            Long viewId = dimemsionViews.get(dimNumber);
            // As elsewhere, a null permission set means every member in the scope is kept.
            Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId,bizModel, viewId, true);

            List<Long> allSelectMembers = new ArrayList<>(16);  //存放选择的成员
            for (IDimensionMember dimensionMember : members) {

                //处理变量维度成员
                if (TemplateVarUtil.checkIsVar(dimensionMember, dimNumber)) {
                    // A variable member has its number replaced in place on the template model's
                    // own member object, with the resolved real member number.
                    dimensionMember.setNumber( ReportVarUtil.getRealDimByVar(modelId, dimensionMember.getNumber(), dimNumber,
                            varValus));
                }

                List<Member> singleScopeMembers;
                // A member together with its scope is expanded into the matching cache members,
                // for example the member and its descendants. Overlapping scopes can add the same
                // id twice, because the list is never de-duplicated.
                singleScopeMembers = modelCacheHelper.getMember(dimNumber, viewId, dimensionMember.getNumber(), dimensionMember.getScope());

                if (singleScopeMembers != null && singleScopeMembers.size() > 0) {
                    for (Member singleScopeMember : singleScopeMembers) {
                        if(permMemIds != null && !permMemIds.contains(singleScopeMember.getId())){
                            continue;
                        }
                        allSelectMembers.add(singleScopeMember.getId());
                    }
                }
            }
            // An empty list is stored as well, so the cache records that the dimension yielded
            // nothing readable. switchMemberMap then leaves that dimension out.
            dimSelectMembers.put(dimNumber, allSelectMembers);

        }
        //保存所有选择的成员id，key为模板id_流程id_组织视图id
        allDimSelectMemberIds.put(cacheKey, dimSelectMembers);
        formView.getPageCache().put("allDimSelectMemberIds", SerializationUtils.serializeToBase64(allDimSelectMemberIds));
        return switchMemberMap(modelCacheHelper, dimSelectMembers, dimemsionViews);

    }

    /**
     * Turns cached id lists back into Member objects through each dimension's getMembers in the
     * given view. Dimensions that are unknown to the model cache, or whose id lists are empty, are
     * left out of the result.
     */
    private Map<String, List<Member>> switchMemberMap(IModelCacheHelper modelCacheHelper, Map<String, List<Long>> dimSelectMemberIds, Map<String, Long> dimemsionViews) {
        Map<String, List<Member>> getDimSelectMembersMap = new HashMap<>(16);
        for (Map.Entry<String, List<Long>> entry : dimSelectMemberIds.entrySet()) {
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            Long viewId = dimemsionViews.get(entry.getKey());
            List<Long> memberIds = entry.getValue();
            if (dimension==null || CollectionUtils.isEmpty(memberIds)) {
                continue;
            }
            List<Member> members = dimension.getMembers(memberIds, viewId);
            getDimSelectMembersMap.put(entry.getKey(), members);
        }
        return getDimSelectMembersMap;
    }

    public ITemplateModel getTemplateModel(Long templateId) {
        // The template is loaded as an "eb_templateentity" record by id and then parsed into a
        // template model.
        DynamicObject templateDynamicObject = BusinessDataServiceHelper.loadSingle(templateId, BusinessDataServiceHelper.newDynamicObject("eb_templateentity").getDynamicObjectType());
        return getTemplateModel(templateDynamicObject);
    }

    private ITemplateModel getTemplateModel(DynamicObject templateDynamicObject) {
        // 获取模型
        return TemplateHelper.parseTemplateModel(templateDynamicObject);
    }

    /**
     * For a dimension in the relation map, non-leaf members are always kept. Leaf members are kept
     * only if their number is in the relation result worked out from the members already chosen.
     * Example: members {A leaf, B leaf, P parent} with relation result {A} gives {A, P}, and an
     * empty relation result gives {P}. For other dimensions the same set is returned unchanged.
     * Filtering creates a new set and leaves the argument untouched.
     */
    public Set<Member> mergeRelation(IModelCacheHelper modelCache, Long bizModelId, String dimNumber, Long periodId, Set<Member> members, Map<String, String> dimMemberNumberMap, Map<String, Set<String>> dimRelationMap, List<Long> dimRelationList) {
        if (!dimRelationMap.isEmpty()  && dimRelationMap.containsKey(dimNumber)) {
            //处理维度关系第一步，确定关联关系下的成员范围
            Set<String> dimRelMemSet = DimensionRelationUtils.getRelationMemNum(modelCache, bizModelId, dimNumber, periodId, dimMemberNumberMap, dimRelationMap, dimRelationList);
            if (CollectionUtils.isNotEmpty(dimRelMemSet)) {
                members = members.stream().filter(e -> dimRelMemSet.contains(e.getNumber()) || !e.isLeaf()).collect(Collectors.toSet());
            }else{
                members = members.stream().filter(e -> !e.isLeaf()).collect(Collectors.toSet());
            }
        }
        return members;
    }

}
