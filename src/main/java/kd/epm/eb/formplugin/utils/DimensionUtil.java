/*
 * Helpers for dimension and base-data lookups in forms. They cover which multi-member F7 tree
 * forms expand to a second level, the next dseq under a parent, the dimension numbers of a
 * business model, and descendants of members taken from the model cache. They also find data sets
 * whose dimensions cover a requested set, and the descendants of a base-data record found by
 * walking its parent field. getBaseDataScopeNums works on rows shaped like those getAllBaseDataIds
 * loads: each row has id, number and the parent field.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度工具类
 */
public class DimensionUtil {


    /**
     * 静态方法，判断多成员F7树 是否要展开二级
     * @param membermodel
     * @return
     */
    public static boolean isExpand2SecondLevel4MultiMemberF7(String membermodel){
        boolean is=false ;
        // The check is an exact, case-sensitive match against five tree form ids, and any other id
        // returns false. Because equals is called on the argument, a null id throws
        // NullPointerException.
        if(membermodel.equals("epm_entitymembertree") //单据组织维度
                || membermodel.equals("epm_accountmembertree")  // 科目维度-多个科目
                || membermodel.equals("epm_changetypemembertree") //事项
                || membermodel.equals("epm_icmembertree") // 内部单位
                ||membermodel.equals("epm_userdefinedmembertree")){
            is=true;
        }
        return is ;
    }


    /**
     * 获取dseq
     *
     * @param id
     * @param entity
     * @return
     */
    public static int getDSeq(long id, String entity) {
        // Reads the dseq of every direct child of the given parent, sorted by dseq, and returns
        // the last value plus one. With children at 1, 2 and 5 the result is 6. With no children,
        // or a null result, it is 1.
        QFilter filter = new QFilter("parent", "=", id);
        DynamicObjectCollection dcs = QueryServiceHelper.query(DimensionUtil.class.getName(), entity, "dseq", new QFilter[]{filter}, "dseq");
        if (dcs != null) {
            if (dcs.size() == 0) {
                return 1;
            }
            return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
        }
        return 1;
    }

    /**
     * 获取业务模型下的维度（不强制包含科目）
     * @param bizModelId 业务模型ID
     * @return 维度
     */
    public static List<String> getDimensionByBizModel(long bizModelId){
        // Delegates with isForceAccount set to false, so Account is returned only when the model's
        // view entries include it.
        return getDimensionByBizModel(bizModelId, false);
    }

    /**
     * 获取业务模型下的维度
     * @param bizModelId 业务模型ID
     * @param isForceAccount 是否强制包含科目维度
     * @return
     */
    public static List<String> getDimensionByBizModel(long bizModelId, Boolean isForceAccount){
        List<String> dimensionList = new ArrayList<>(16);

        // An id of 0, or a model that cannot be loaded, yields an empty list rather than null.
        if(bizModelId==0){
            return dimensionList;
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        if(dynamicObject == null){
            return dimensionList;
        }

        DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("viewentry");
        // View entries are walked in stored order and each dimension number is kept once, so the
        // list holds numbers in first-appearance order without duplicates.
        for (DynamicObject object : dynamicObjects) {
            DynamicObject dimension = object.getDynamicObject("dimension");
            String dimNum = dimension.getString("number");
            if(!dimensionList.contains(dimNum)) {
                dimensionList.add(dimNum);
            }

        }
        // When isForceAccount is true, Account is appended at the end only if no entry already
        // named it. If Account is already present, isForceAccount is never read. Otherwise a null
        // flag throws when it is unboxed.
        if(!dimensionList.contains(SysDimensionEnum.Account.getNumber()) && isForceAccount){
            dimensionList.add(SysDimensionEnum.Account.getNumber());
        }
        return dimensionList;
    }

    /**
     * 获取某个维度下的某些成员的子集成员
     * @param modelId 模型id
     * @param dimension 维度
     * @param viewId 视图id
     * @param members 成员
     * @return 包含原成员的列表
     */
    public static List<String> getAllChildMemeber(long modelId, String dimension, Long viewId, List<String> members){
        // Null or empty input is returned as is, so a caller can get back null. Otherwise
        // descendants are collected without the leaf-only filter.
        if(members == null || members.size() == 0){
            return members;
        }
        return getAllChildMemeber(modelId, dimension, viewId, members, false);
    }

    /**
     * 获取某个维度下的某些成员的子集成员
     * @param modelId 模型id
     * @param dimension 维度
     * @param viewId 视图id
     * @param members 成员
     * @return 包含原成员的列表
     */
    public static List<String> getAllChildMemeber(long modelId, String dimension, Long viewId, List<String> members, Boolean isOlyLeaf){
        if(members == null || members.size() == 0){
            return members;
        }
        // Each member is looked up in the model's cache for the given view. Its sorted descendants
        // from getAllChildrenSort are mapped to numbers, optionally keeping only leaves, and
        // merged into one set, so members that share a subtree contribute each number once.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<String> resultSet = new HashSet<>(members.size());
        for (String relationMem : members) {
            Member curMem = modelCacheHelper.getMember(dimension, viewId, relationMem);
            List<Member> childMems = modelCacheHelper.getAllChildrenSort(curMem, true);
            List<String> curList;
            if(isOlyLeaf){
                curList = childMems.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toList());
            }else{
                curList = childMems.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            }

            resultSet.addAll(curList);
        }
        // The hash set drops the cache's sort order, so the order of the returned list is
        // unspecified.
        return new ArrayList<>(resultSet);
    }

    /**
     * 根据维度判断数据集环境
     * @param bizModle 业务模型id
     * @param dimension 维度
     * @return
     */
    public static Set<Long> getDataSetByDimsion(long bizModle, Set<String> dimension){
        // <数据集，<数据集维度,科目维度>>
        Set<Long> result = new HashSet<>(16);
        // The query returns one row per dimension entry of a data set, so a data set with three
        // dimensions appears in three rows that share its id.
        QFilter dimFilter = new QFilter("businessmodel.id", "=", bizModle);
        String dimFields = "id,entryentity.datasetdim.number as dimnum";
        DynamicObjectCollection dataSetDimDys = QueryServiceHelper.query("eb_dataset", dimFields, new QFilter[]{dimFilter});
        if(dataSetDimDys == null || dataSetDimDys.size() == 0){
            return result;
        }
        Map<Long,Set<String>> dataSetDimMap = new HashMap<>(16);
        for (DynamicObject dataSetDimDy : dataSetDimDys) {
            Long dataSetId = dataSetDimDy.getLong("id");
            String dimNum = dataSetDimDy.getString("dimnum");
            if(dataSetDimMap.containsKey(dataSetId)){
                dataSetDimMap.get(dataSetId).add(dimNum);
            }else{
                // Account is added once to each data set's dimensions, on its first row, so every
                // data set counts as having Account even when its entries do not list it.
                Set<String> dimSet = new HashSet<>(16);
                dimSet.add(dimNum);
                dimSet.add(SysDimensionEnum.Account.getNumber());
                dataSetDimMap.put(dataSetId, dimSet);
            }
        }
        for (Map.Entry<Long, Set<String>> entry : dataSetDimMap.entrySet()) {
            // A data set qualifies when its dimensions contain all of the requested ones, and a
            // null or empty request keeps every data set. For example, a data set listing A and B,
            // plus the added Account, matches {A, Account} but not {A, C}.
            if(dimension != null && dimension.size() != 0 && !entry.getValue().containsAll(dimension)){
                continue;
            }
            result.add(entry.getKey());
        }
        return result;
    }

    /**
     * 获取基础资料的下级成员编码集合
     * @param entityName 基础资料id
     * @param num 上级成员编码
     * @return
     */
    public static Set<String> getBaseDataScopeNums(String entityName, String num, List<DynamicObject> allBizDys){
        IDataEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);

        Set<String> result = new HashSet<>(16);
        String parentField = getParendField(entityType);
        // With no usable parent field, the number itself is the whole scope, even if allBizDys has
        // no row for it.
        if(StringUtils.isEmpty(parentField)){
            result.add(num);
        }else{
            // 获取当前节点，按上级关系查找所有下级
            List<DynamicObject> curNodeDys = allBizDys.stream().filter(dy -> dy.getString("number").equals(num)).collect(Collectors.toList());
            if(curNodeDys.size() == 0 ){
                return result;
            }
            // Maps each id to its parent id. When ids repeat, the first row's parent is kept
            // instead of throwing.
            Map<Long,Long> parentMap = allBizDys.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong(parentField), (first, second) -> first));

            DynamicObject curNodeDy = curNodeDys.get(0);
            // The result includes the starting node's own number, because getAllChilds seeds its
            // set with that id.
            Set<Long> childs = getAllChilds(curNodeDy.getLong("id"), parentMap);
            result = allBizDys.stream().filter(dy -> childs.contains(dy.getLong("id"))).map(dy -> dy.getString("number")).collect(Collectors.toSet());
        }
        return result;
    }

    /**
     * 获取所有的基础资料数据
     * @param entityName
     * @return
     */
    public static List<DynamicObject> getAllBaseDataIds(String entityName){
        List<DynamicObject> result = new ArrayList<>(16);
        // bos_org and bos_adminorg are read through their structure forms. An entity without a
        // parent field returns an empty list without any query.
        String formId = changeFormId(entityName);
        IDataEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        String parentField = getParendField(entityType);
        if(StringUtils.isEmpty(parentField)){
            return result;
        }
        String selectFields = getSelectFields(formId, parentField);
        // Only the two structure forms get a filter on view number. For any other form the filter
        // array is null and is passed to the query as is.
        QFilter[] filterArr = getBaseFilters(formId);
        DynamicObjectCollection allBizDys = QueryServiceHelper.query(formId, selectFields, filterArr);

        result.addAll(allBizDys);
        return result;
    }

    /**
     * Returns a one-element array that fixes the structure view for each of the two org structure
     * forms, and null for every other form.
     */
    private static QFilter[] getBaseFilters(String formId){
        List<QFilter> qFilterList = null;
        if("bos_org_structure".equals(formId)){ // 组织
            qFilterList = new ArrayList<>(16);
            qFilterList.add(new QFilter("view.number", "=", "15"));
            return qFilterList.toArray(new QFilter[0]);
        } else if("bos_adminorg_structure".equals(formId)){ //行政组织
            qFilterList = new ArrayList<>(16);
            qFilterList.add(new QFilter("view.number", "=", "01"));
            return qFilterList.toArray(new QFilter[0]);
        } else {
            return null;
        }

    }

    /**
     * 查询字段
     * @param formId
     * @param parentField
     * @return
     */
    private static String getSelectFields(String formId, String parentField){

        String selectFields = "";
        if("bos_org_structure".equals(formId) || "bos_adminorg_structure".equals(formId)){
            // Structure rows alias org.id and org.number to id and number, so getBaseDataScopeNums
            // reads both kinds of row with the same field names. The parent field keeps its own
            // name.
            selectFields = "org.id as id,org.number as number," + parentField;
        }else{
            selectFields = "id,number," + parentField;
        }

        return selectFields;

    }

    /**
     * 改变名称
     * @param formId
     * @return
     */
    private static String changeFormId(String formId){
        // Any form id other than these two is returned unchanged.
        if("bos_org".equals(formId)){
            return "bos_org_structure";
        }else if("bos_adminorg".equals(formId)){
            return "bos_adminorg_structure";
        }
        return formId;
    }

    /**
     * 获取所有的直属及间接的下级成员
     *
     * @param nodeId
     * @param parentMap
     * @return
     */
    private static Set<Long> getAllChilds(long nodeId, Map<Long, Long> parentMap) {
        // Runs a fixed-point loop: each pass adds every id whose parent is already in the set, and
        // the loop stops when a pass adds nothing. Example: with parents 2→1, 3→2 and 4→9 and
        // start 1, the passes give {1,2}, then {1,2,3}, then no change, so 4 is left out. A cycle
        // still ends, because the set can only grow up to the map's size.
        Set<Long> childs = new HashSet<>(16);
        childs.add(nodeId);
        while (true) {
            int befSize = childs.size();
            Set<Long> curIdSet = parentMap.entrySet().stream().filter(kv -> childs.contains(kv.getValue()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
            childs.addAll(curIdSet);
            if (befSize == childs.size()) {
                break;
            }
        }

        return childs;
    }

    /**
     * 获取父级字段名称
     * @param entityType
     * @return
     */
    private static String getParendField(IDataEntityType entityType){
        // Prefers parent over parentid, and accepts either one only when its alias is non-empty.
        // When neither qualifies the result is the empty string, which callers treat as meaning
        // the entity has no hierarchy.
        String field = "";
        if(entityType.getProperties().containsKey("parent") && !StringUtils.isEmpty(entityType.getProperties().get("parent").getAlias())){
            field = "parent";
        }else if(entityType.getProperties().containsKey("parentid")){
            if(!StringUtils.isEmpty(entityType.getProperties().get("parentid").getAlias())){
                field = "parentid";
            }
        }
        return field;
    }
}
