package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbExecutecase;
import kd.epm.eb.common.orm.EbExecutecaseRule;
import kd.epm.eb.common.pojo.MutexPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleUtils {

    /**
     * 设置规则互斥锁
     *
     * @param ruleIdAndNumberMap key id,value number
     */
    public static List<MutexPojo> setRuleMutexPojoList(Map<Long, String> ruleIdAndNumberMap) {
        RequestContext requestContext = RequestContext.get();
        List<MutexPojo> mutexPojoList = ruleIdAndNumberMap.entrySet().stream().map(item -> {
            MutexPojo mutexPojo = new MutexPojo();
            mutexPojo.setOriginKeyString(ObjUtils.getString(item.getKey()));
            mutexPojo.setKeyString(LockUtils.getPrefixKeyString("RULE_MUTEX_KEY_STRING", mutexPojo.getOriginKeyString()));
            mutexPojo.setUserIdLong(requestContext.getCurrUserId());
            mutexPojo.setUserNameString(requestContext.getUserName());
            mutexPojo.setParamString(item.getValue());
            return mutexPojo;
        }).collect(Collectors.toList());
        return LockUtils.setMutexList(mutexPojoList);
    }

    /**
     * 释放规则互斥锁
     *
     * @param ruleIdLongList key ruleIdList
     */
    public static void removeRuleMutexPojoList(Long modelIdLong, List<Long> ruleIdLongList) {
        if (ObjUtils.nullOrZero(modelIdLong) || CollectionUtils.isEmpty(ruleIdLongList)) return;
        LockUtils.removeMutexPojoList(ObjUtils.getString(modelIdLong), LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING", ruleIdLongList));
    }

    /**
     * 根据业务规则id生成对应的执行方案
     *
     * @param ruleIdLongCollection 业务规则id集合
     * @return 执行方案对象 EbExecutecase
     */
    public static EbExecutecase createExecuteCase(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空", "RuleManagePlugin3_31", "epm-eb-formplugin", new Object[0]));
        }
        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("fmodel").whereEqual("fid", firstRuleIdLong).getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("找不到ID为%1的规则。", "RuleManagePlugin3_34", "epm-eb-formplugin", firstRuleIdLong));
        }
        // 查询ruleIdLongCollection对应的规则
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fmodel", "fbizctrlrangeid", "fusescope").whereIn("fid", ruleIdLongCollection).toRowList();
        // This re-checks the input collection, not the query result, so an empty query result is
        // not caught here; it surfaces at get(0) below as an index error.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空", "RuleManagePlugin3_31", "epm-eb-formplugin", new Object[0]));
        }
        Set<Long> ruleIdLongSet = ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet());
        // 找到第一个业务规则所在的规则拓扑图
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(ebBizruleset.getBizctrlrangeidLong());
        // Nodes are re-keyed by id string so the graph can be passed to RelationGraphUtils and
        // matched against the string form of the input ids. Self loops are disallowed, so putEdge
        // throws if the source graph has an edge from a node to itself.
        MutableGraph<String> mutableGraph = GraphBuilder.directed().allowsSelfLoops(false).build();
        for (GraphNode graphNode : graph.nodes()) {
            mutableGraph.addNode(ObjUtils.getString(graphNode.getNodeId()));
        }
        for (EndpointPair<GraphNode> edge : graph.edges()) {
            mutableGraph.putEdge(ObjUtils.getString(edge.nodeU().getNodeId()), ObjUtils.getString(edge.nodeV().getNodeId()));
        }
        // 获取规则列表可达节点id列表，即下游节点
        Set<String> reachableNodeSet = ruleIdLongSet.stream().map(item -> Graphs.reachableNodes(mutableGraph, ObjUtils.getString(item))).
                flatMap(Set::stream).collect(Collectors.toSet());
        // 诱导子图
        MutableGraph<String> subGraph = Graphs.inducedSubgraph(mutableGraph, reachableNodeSet);
        RelationGraphNodePojoTree relationGraphNodePojoTree = RelationGraphUtils.getRelationGraphNodePojoTree(subGraph);
        List<String> ruldIdStringList = ruleIdLongCollection.stream().map(ObjUtils::getString).collect(Collectors.toList());
        // Sort order: depth in the relation tree first, then the position in the caller's list,
        // then the tree's own order. Ties within one depth keep the caller's order, and rules
        // reached only as downstream nodes get Integer.MAX_VALUE and fall after the caller's rules
        // of the same depth. For input [7, 3], where 3 and 9 both sit at depth 2, the order is 3,
        // then 9.
        Comparator<RelationGraphNodePojoTree> relationGraphNodePojoTreeComparator = Comparator.comparing(RelationGraphNodePojoTree::getDeepInteger).thenComparing(item -> {
            int indexInt = ruldIdStringList.indexOf(item.getCurrentString());
            if (indexInt < 0) return Integer.MAX_VALUE;
            return indexInt + 1;
        }).thenComparing((Function<RelationGraphNodePojoTree, Integer>) RelationGraphNodePojoTree::getOrderInteger);
        // The synthetic root is dropped so that only real rule ids reach ObjUtils.getLong.
        List<Long> sortedNodeIdLongList = RelationGraphUtils.getItemRelationGraphNodePojoTreeList(relationGraphNodePojoTree).stream().
                filter(item -> !"DEFAULT_ROOT_NODE_ID_STRING".equals(item.getCurrentString())).
                sorted(relationGraphNodePojoTreeComparator).map(item -> ObjUtils.getLong(item.getCurrentString())).collect(Collectors.toList());
        // 补充图中可达但不在入参中的下游规则
        List<EbBizruleset> needSortEbBizrulesetList = LambdaUtils.get(() -> {
            // Downstream rules reachable from the inputs but not passed in are loaded too, so the
            // execution case also runs everything they feed.
            List<Long> extraRuleIdLongList = sortedNodeIdLongList.stream().filter(item -> !ruleIdLongSet.contains(item)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(extraRuleIdLongList)) return ebBizrulesetList;
            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fmodel", "fbizctrlrangeid", "fusescope").whereIn("fid", extraRuleIdLongList).toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) return ebBizrulesetList;
            return (List<EbBizruleset>) ListUtils.union(ebBizrulesetList, extraEbBizrulesetList);
        });
        // The position in the sorted node list defines the final order. A rule with no position
        // (indexOf is -1) gets key 0, so it sorts ahead of every graph-ordered rule; this is a
        // stable sort, so such rules keep their relative order.
        needSortEbBizrulesetList = needSortEbBizrulesetList.stream().sorted(Comparator.comparing(item -> sortedNodeIdLongList.indexOf(item.getIdLong()) + 1)).collect(Collectors.toList());
        EbExecutecase ebExecutecase = new EbExecutecase();
        ebExecutecase.setIdLong(GlobalIdUtil.genGlobalLongId());
        // The number and name are derived from the generated id, for example an id of 123 gives
        // "ZD-123", so they are unique whenever the id is.
        ebExecutecase.setNumberString("ZD-" + ebExecutecase.getIdLong());
        ebExecutecase.setNameString(ebExecutecase.getNumberString());
        ebExecutecase.setModelidLong(ebBizruleset.getModelLong());
        ebExecutecase.setBusinessmodelidLong(ebBizruleset.getBizctrlrangeidLong());
        // The rule count includes the appended downstream rules, not just the input size.
        ebExecutecase.setRuleamountLong(ObjUtils.getLong(needSortEbBizrulesetList.size()));
        List<EbExecutecaseRule> ebExecutecaseRuleList = needSortEbBizrulesetList.stream().map(item -> {
            EbExecutecaseRule ebExecutecaseRule = new EbExecutecaseRule();
            ebExecutecaseRule.setEntryidLong(GlobalIdUtil.genGlobalLongId());
            ebExecutecaseRule.setIdLong(ebExecutecase.getIdLong());
            ebExecutecaseRule.setBizruleidLong(item.getIdLong());
            ebExecutecaseRule.setScopeString(item.getUsescopeString());
            return ebExecutecaseRule;
        }).collect(Collectors.toList());
        Date date = TimeServiceHelper.now();
        Long userIdLong = UserUtils.getUserId();
        // The case is saved as an eb_bizruledimfilter record sharing the EbExecutecase id, so the
        // returned object and the stored record can be matched by id.
        DynamicObject bizruledimfilterDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruledimfilter");// 业务规则维度成员过滤
        bizruledimfilterDynamicObject.set("id", ebExecutecase.getIdLong());
        bizruledimfilterDynamicObject.set("name", ebExecutecase.getNameString());
        bizruledimfilterDynamicObject.set("number", ebExecutecase.getNumberString());
        bizruledimfilterDynamicObject.set("model", ebExecutecase.getModelidLong());
        bizruledimfilterDynamicObject.set("businessmodel", ebExecutecase.getBusinessmodelidLong());
        bizruledimfilterDynamicObject.set("ruleamount", ebExecutecase.getRuleamountLong());
        bizruledimfilterDynamicObject.set("createtime", date);
        bizruledimfilterDynamicObject.set("modifytime", date);
        bizruledimfilterDynamicObject.set("creator", userIdLong);
        bizruledimfilterDynamicObject.set("modifier", userIdLong);
        DynamicObjectCollection ruleentityDynamicObjectCollection = bizruledimfilterDynamicObject.getDynamicObjectCollection("ruleentity");
        ruleentityDynamicObjectCollection.clear();
        for (int i = 0; i < ebExecutecaseRuleList.size(); i++) {
            EbExecutecaseRule ebExecutecaseRule = ebExecutecaseRuleList.get(i);
            DynamicObject dynamicObject = ruleentityDynamicObjectCollection.addNew();
            dynamicObject.set("bizrule", ebExecutecaseRule.getBizruleidLong());
            dynamicObject.set("scope", ebExecutecaseRule.getScopeString());
            // seq starts at 1 and follows the sorted order, which is the execution order of the
            // case.
            dynamicObject.set("seq", ObjUtils.getLong(i + 1));
        }
        SaveServiceHelper.save(new DynamicObject[]{bizruledimfilterDynamicObject});
        return ebExecutecase;
    }

    /**
     * 获取规则自增序号
     *
     * @param modelIdLong modelIdLong
     * @param sizeInt     sizeInt
     * @return ruleAutoIncrementNumberLongList
     */
    public static List<Long> getRuleAutoIncrementNumberLongList(Long modelIdLong, int sizeInt) {
        if (ObjUtils.nullOrZero(modelIdLong)) {
            throw new KDBizException(ResManager.loadResFormat("请填写体系ID。", "RuleErrorInfo_31", "epm-eb-formplugin"));
        }
        // One blank record per requested number is built because the code rule service issues one
        // number per object; sizeInt of 0 yields no objects and then fails as an empty result.
        List<DynamicObject> dynamicObjectList = new ArrayList<>(sizeInt);
        for (int i = 0; i < sizeInt; i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("epm_rule_auto_increment");
            dynamicObject.set("modelid", modelIdLong);
            dynamicObjectList.add(dynamicObject);
        }
        List<String> numberStringList = CodeRuleServiceUtils.getNumberStringList("epm_rule_auto_increment", dynamicObjectList);
        if (CollectionUtils.isEmpty(numberStringList)) {
            throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。", "RuleErrorInfo_30", "epm-eb-formplugin"));
        }
        return numberStringList.stream().map(item -> {
            if (StringUtils.isBlank(item)) {
                throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。", "RuleErrorInfo_30", "epm-eb-formplugin"));
            }
            // Leading zeros are stripped before parsing, so "000123" becomes 123. A string of only
            // zeros becomes empty and is rejected by isCreatable below.
            item = item.replaceAll("^(0+)", StringUtils.EMPTY);
            if (!NumberUtils.isCreatable(item)) {
                throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。", "RuleErrorInfo_30", "epm-eb-formplugin"));
            }
            // isCreatable also accepts decimal and hex forms, so createLong can still throw
            // NumberFormatException on such values.
            return NumberUtils.createLong(item);
        }).collect(Collectors.toList());
    }

    /**
     * 获取体系是否为从属体系
     *
     * @param modelIdLong modelIdLong
     * @return true 为从属体系 false 不从属体系
     */
    public static boolean getSubModelBoolean(Long modelIdLong) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // Only a level above 1 counts as subordinate; a null level means not subordinate.
        return (modelCacheHelper.getModelobj().getLevelLong() != null && modelCacheHelper.getModelobj().getLevelLong() > 1L);
    }

    /**
     * 按维度顺序重新排序公式中的非主维度成员
     *
     * @param ruleManageRowPojo ruleManageRowPojo
     */
    public static void sortFormulaPojo(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        List<FormulaPojo> formulaPojoList = LambdaUtils.get(() -> {
            if (formulaPojo == null) return ruleManageRowPojo.getFormulaPojoList();
            return Lists.newArrayList(formulaPojo);
        });
        if (CollectionUtils.isEmpty(formulaPojoList)) return;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(getLeftDataSetIdLong(ruleManageRowPojo));
        // Without an account member in a formula, the left-side dimensions are used minus the
        // account dimension, since the account is placed separately.
        List<Dimension> leftDimensionList = dimensionList.stream().filter(e -> !SysDimensionEnum.Account.getNumber().equals(e.getNumber())).collect(Collectors.toList());
        for (FormulaPojo itemFormulaPojo : formulaPojoList) {
            if (!"member".equals(itemFormulaPojo.getTypeString())) continue;
            List<FormulaMembPojo> notMainMemberList = itemFormulaPojo.getNotMainMemberList();
            if (CollectionUtils.isEmpty(notMainMemberList)) continue;
            String currentFormulaPojoAccountMemberNumberString = notMainMemberList.stream().filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber())).map(FormulaMembPojo::getNumberString).findFirst().orElse(null);
            List<Dimension> rightDimensionList = LambdaUtils.get(() -> {
                if (StringUtils.isBlank(currentFormulaPojoAccountMemberNumberString)) return leftDimensionList;
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, currentFormulaPojoAccountMemberNumberString);
                // When the formula names an account member, its own dataset's dimensions define
                // the order. A member not found in the cache leads to a NullPointerException here.
                List<Dimension> rdimensionList = modelCacheHelper.getDimensionList(accountMember.getDatasetId());
                return rdimensionList;
            });
            List<Dimension> scopeOfMemberDimensionList = rightDimensionList.stream().sorted(Comparator.comparingInt(BaseCache::getSeq)).collect(Collectors.toList());
            List<String> scopeOfMemberDimensionNumberStringList = scopeOfMemberDimensionList.stream().map(Dimension::getNumber).collect(Collectors.toList());
            // Members whose dimension is not in the ordering list get index -1 and move to the
            // front; the sort is stable, so equal keys keep their prior order.
            notMainMemberList = notMainMemberList.stream().sorted(Comparator.comparing(item -> scopeOfMemberDimensionNumberStringList.indexOf(item.getDimNumber()))).collect(Collectors.toList());
            itemFormulaPojo.setNotMainMemberList(notMainMemberList);
        }
    }

    /**
     * 获取业务规则数据集id：主维度为科目时取首个公式的科目成员，否则取规则范围中的首个科目成员
     *
     * @param modelIdLong       modelIdLong
     * @param ruleManageRowPojo ruleManageRowPojo
     * @return datasetIdLong
     */
    public static Long getDatesetIdLong(Long modelIdLong, RuleManageRowPojo ruleManageRowPojo) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            // For an account main dimension this assumes at least one formula, and uses the first
            // formula's member to find the dataset; an unknown member number leads to a
            // NullPointerException.
            String accountMemberNumberString = ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
            return member.getDatasetId();
        }
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
        // Returns null when there is no account range, no range members, or no cached member, so
        // callers must handle a missing dataset.
        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) return null;
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, ruleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString());
        if (member == null) return null;
        return member.getDatasetId();
    }

    /**
     * 获取业务规则自增序号编码
     *
     * @param ruleManageRowPojo ruleManageRowPojo
     * @return orderNo
     */
    public static String getAutoIncrementRuleNumberString(RuleManageRowPojo ruleManageRowPojo) {
        return getAutoIncrementRuleNumberStringList(ruleManageRowPojo, 1).get(0);
    }

    /**
     * 获取规则自增序号基准编码
     *
     * @param ruleManageRowPojo ruleManageRowPojo
     * @return baseNumberString
     */
    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo) {
        // The base number is taken from the first formula, so the formula list must not be empty.
        return getBaseNumberString(ruleManageRowPojo, ruleManageRowPojo.getFormulaPojoList().get(0));
    }

    /**
     * 生成规则自增序号编码
     *
     * @param ruleManageRowPojo ruleManageRowPojo
     * @param sizeInteger       sizeInteger
     * @return orderNoList
     */
    public static List<String> getAutoIncrementRuleNumberStringList(RuleManageRowPojo ruleManageRowPojo, Integer sizeInteger) {
        String baseNumberString = getBaseNumberString(ruleManageRowPojo);
        List<String> ruleNumberStringList = new ArrayList<>(sizeInteger);
        for (int i = 0; i < sizeInteger; i++) {
            // Each requested number starts from the same base; the skip-existing call then assigns
            // distinct sequence values to it.
            ruleNumberStringList.add(baseNumberString);
        }
        List<Long> ruleAutoIncrementNumberLongList = getSkipExistNumberRuleAutoIncrementNumberLongList(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()), ruleNumberStringList);
        // The result is base plus sequence, for example base "R" and sequence 5 give "R5". It
        // assumes the sequence list has at least sizeInteger entries.
        return LambdaUtils.getList(sizeInteger, indexInteger -> baseNumberString + ruleAutoIncrementNumberLongList.get(indexInteger));
    }
}
