/*
 * Builds, refreshes and stores rule execution cases for a business model, where a case is an
 * ordered list of rule ids saved as entries of an eb_ruleexeccase record. For range-based cases,
 * the path runs from member ranges (genGraph with a request) to a per-dimension set of member
 * numbers. That set and the business model's rule DAG go to LeafRuleTraceHelper, which yields a
 * subgraph. getSortedRuleId then turns the subgraph into a topological order, and updateCaseEntity
 * or genVirtualCase stores or returns that order. createExecCase instead starts from hand-picked
 * rule ids, orders them with getRelationSortedNodeIds, and adds the unselected rules that order
 * pulls in. The remaining methods save an explicitly ordered case, rewrite a case's status and
 * entries, load rule data for execution and cancel an execution record.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.LeafRuleTraceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecGenCaseRequest;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.ExecCaseWizardStepEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 规则方案
 */

public class RuleCaseService {
    /**
     * Shared logger; genVirtualCase and updateCaseEntity use it to record failures they swallow.
     */
    private static final Log log = LogFactory.getLog(RuleCaseService.class);

    /**
     * Eagerly created single instance; the class keeps no mutable fields, so all callers share it
     * through getInstance.
     */
    private static final RuleCaseService instance = new RuleCaseService();

    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private RuleCaseService() {
    }

    public static RuleCaseService getInstance() {
        return instance;
    }

    /**
     * 获取rule方案
     */
    public RuleCase genVirtualCase(Long modelId, Long bizModelId, Long datasetId, Map<String, Set<String>> execMemberMap) {
       // Builds an in-memory case that is never saved; the caller gets it back even on failure,
       // with only the ids and the status set.
       RuleCase ruleCase =new RuleCase();
        ruleCase.setModelId(modelId);
        ruleCase.setBizModelId(bizModelId);
        ruleCase.setDataSetId(datasetId);
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // Rules come from the local rule cache of the business model; the same list supplies
            // both the trace input and the id-to-rule lookup below.
            List<RuleDto>  ruleDtoList = RuleCacheService.getInstance().listRuleFromLocalCache((bizModelId)).getRuleDtoList();
            MutableGraph<GraphNode> resultGraph = genGraph(bizModelId, modelCache, ruleDtoList, execMemberMap);

            // Consumes resultGraph: getSortedRuleId removes every node it emits.
            List<Long> sortedRuleId = RuleCaseService.getInstance().getSortedRuleId(resultGraph);

            // Collectors.toMap throws on a repeated rule id; like any other exception here, that
            // lands in the catch block and marks the case UPDATE_FAIL.
            Map<Long, RuleDto> objectMap = ruleDtoList.stream().collect(Collectors.toMap(RuleDto::getId, Function.identity()));
            List<RuleRow> ruleRowList = sortedRuleId.stream().map(objectMap::get)
                    .map(RuleRow::new)
                    .collect(Collectors.toList());
            ruleCase.setRowList(ruleRowList);
            ruleCase.setStatus(CaseUpdateStatusEnum.UPDATE_END);
        } catch (Exception e) {
            // Errors are logged and turned into a status rather than rethrown, so callers must
            // check getStatus to tell a failed case from an empty one.
            log.error(e);
            ruleCase.setStatus(CaseUpdateStatusEnum.UPDATE_FAIL);
        }

        return ruleCase;
    }

    public void updateStatus(Long modelId, Long bizModelId) {
        // Moves every case of this model and business model that has status code 'E' to code 'C'
        // in a single statement, without loading the entities.
        String sql = "update t_eb_ruleexeccase set fupdatestatus = 'C' where fmodelid = ? and fbizmodelid = ? and fupdatestatus in ('E')";
        DB.execute(DBRoute.of("epm"), sql, new Object[]{modelId, bizModelId});
    }

    public MutableGraph<GraphNode> genGraph(RuleExecGenCaseRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(request.getModelId());
        // View ids per dimension number for the business model; a range condition that names no
        // view of its own falls back to these.
        Map<String, Long> viewIds = modelCache.getViewsByBusModel(request.getBizModelId());

        //member多种。
        //1。有member属性，存到范围；
        //2。全部选项，存到范围；
        //3.具体成员，存到范围；
        Map<String, List<MemberCondition>> ranges = request.getRanges();
        Map<String, Set<String>> leafScope = new HashMap<>(16);
        List<MemberCondition> metList = ranges.getOrDefault(SysDimensionEnum.Metric.getNumber(), Collections.emptyList());
        // hasAgg is true only when every metric condition's member reports hasAgg. With no metric
        // conditions, allMatch on an empty stream returns true, so every non-property range is
        // then reduced to leaf members.
        boolean hasAgg = metList.stream().allMatch(e ->
                modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, e.getNumber()).hasAgg());

        // Each dimension's conditions are merged into one set of member numbers; a duplicate
        // number across conditions counts once.
        ranges.forEach((dimensionNum, v) -> {
            Long viewId = viewIds.get(dimensionNum);
            Set<String> dimRef = new HashSet<>();
            for (MemberCondition memberCondition : v) {
                Long tempViewId = IDUtils.toLong(memberCondition.getViewId());
                if (IDUtils.isEmptyLong(tempViewId)) {
                    tempViewId = viewId;
                }
                // A property condition is expanded to the members carrying that property value in
                // the chosen view, and only its leaf members are kept, whatever hasAgg is.
                if (memberCondition.isProp()) {
                    CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNum, memberCondition.getLongnumber());
                    List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, tempViewId, customPropertyValue);
                    //只取叶子节点
                    Set<String> memberRef = propMemberList.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                    dimRef.addAll(memberRef);
                } else {
                    //全部选中，或者直接选中。都按照成员处理
                    String number = memberCondition.getNumber();
                    // A plain or "all" condition is expanded with ALL_DETAIL_INCLUDE, which
                    // returns the member together with its descendants in the resolved view.
                    List<Member> member = modelCache.getMember(dimensionNum, tempViewId, number, RangeEnum.ALL_DETAIL_INCLUDE.getIndex());
                    Stream<Member> stream = member.stream();
                    // Example: metric range {M1}, where M1 has hasAgg true. Entity member E
                    // expands to E plus its children, and only the leaves survive. With hasAgg
                    // false, E itself stays in the scope too.
                    if (hasAgg) {
                        stream = stream.filter(Member::isLeaf);
                    }
                    Set<String> memberRef = stream.map(BaseCache::getNumber).collect(Collectors.toSet());
                    dimRef.addAll(memberRef);
                }
            }
            // One dimension that resolves to no members aborts the whole generation, so no partial
            // graph is built from the other dimensions.
            if (dimRef.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("成员范围中维度：%1没有明细成员，生成执行方案失败。", "RuleCase_48", "epm-eb-formplugin", dimensionNum));
            }
            leafScope.put(dimensionNum, dimRef);
        });

        List<RuleDto> ruleDtoList = RuleCacheService.getInstance().listRuleFromLocalCache((request.getBizModelId())).getRuleDtoList();
        // The private overload does the tracing; this method only turns conditions into member
        // numbers.
        return genGraph(request.getBizModelId(), modelCache, ruleDtoList, leafScope);
    }

    private MutableGraph<GraphNode> genGraph(Long bizModelId, IModelCacheHelper modelCache, List<RuleDto> ruleDtoList, Map<String, Set<String>> leafScope) {
        // Starts from the full rule dependency DAG of the business model; the trace helper keeps
        // only the part that touches the leaf scope.
        MutableGraph<GraphNode> totalGraph = RuleGraphService.getInstance().getDagGraphByBizmodel(bizModelId);
        //规则成员范围追溯
        LeafRuleTraceHelper.LeafRuleTraceContext leafRuleTraceContext = new LeafRuleTraceHelper.LeafRuleTraceContext(leafScope, ruleDtoList, totalGraph, modelCache);
        MutableGraph<GraphNode> resultGraph = LeafRuleTraceHelper.findRuleToGraph(leafRuleTraceContext);

        return resultGraph;
    }


    /**
     * Topological sort by layers. Each pass asks RuleGraphService for the nodes it reports as zero
     * nodes, appends their ids in that set's iteration order, and removes them from the graph.
     * When the loop ends, the graph passed in is empty, so callers must not reuse it.
     */
    public List<Long> getSortedRuleId(MutableGraph<GraphNode> resultGraph) {
        //拓扑排序
        List<Long> sortedRuleId = new LinkedList<>();
        while (!resultGraph.nodes().isEmpty()) {
            Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(resultGraph);
            for (GraphNode zeroNode : zeroNodes) {
                sortedRuleId.add(zeroNode.getNodeId());
                resultGraph.removeNode(zeroNode);
            }
        }
        return sortedRuleId;
    }

    public DynamicObject updateCaseEntity(Long modelId, String caseNumber) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("number", "=", caseNumber);
        // Looks the case up by model and case number, which this query treats as identifying a
        // single record.
        DynamicObject doj = BusinessDataServiceHelper.loadSingle("eb_ruleexeccase", qfBuilder.toArray());
        return updateCaseEntity(doj);
    }


    //待更新或更新失败的方案重新生成规则分录，并记录更新状态
    public DynamicObject updateCaseEntity(DynamicObject doj) {
        // Only cases waiting for an update or whose last update failed are regenerated; for any
        // other status the entity is returned unchanged and nothing is saved.
        if (CaseUpdateStatusEnum.UPDATE_WAIT.getCode().equals(doj.getString("updatestatus")) || CaseUpdateStatusEnum.UPDATE_FAIL.getCode().equals(doj.getString("updatestatus"))) {
            Date beforeDate = TimeServiceHelper.now();
            doj.set("updatestatus", CaseUpdateStatusEnum.UPDATE_ING.getCode());
            // The old rule entries are cleared and the in-progress status is saved before the slow
            // graph work. Other readers then see the case as updating rather than reading stale
            // entries.
            doj.getDynamicObjectCollection("selectruleentity").clear();
            // The saved copy replaces doj, so later changes apply to the object returned by the
            // save.
            doj = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{doj})[0];
            try {
                //获取规则执行方案
                Map<String, List<MemberCondition>> maps = new HashMap<>();
                DynamicObjectCollection rangeentity = doj.getDynamicObjectCollection("rangeentity");
                for (DynamicObject dynamicObject : rangeentity) {
                    String dimnumber = dynamicObject.getString("dimnumber");
                    String memberjson = dynamicObject.getString("memberjson");
                    // Range rows with empty member JSON are skipped, so their dimension
                    // contributes no condition to the request.
                    if (StringUtils.isNotEmpty(memberjson)) {
                        List<MemberCondition> memberList = JsonUtils.readValue(memberjson, new TypeReference<List<MemberCondition>>() {
                        });
                        maps.put(dimnumber, memberList);
                    }
                }

                // The request is rebuilt from the saved entity's model, business model and dataset
                // references; the ranges saved on the case are the only member input.
                RuleExecGenCaseRequest request = new RuleExecGenCaseRequest(doj.getLong("model.id"), doj.getLong("bizmodel.id"), doj.getLong("dataset.id"));
                request.setRanges(maps);

                MutableGraph<GraphNode> resultGraph = genGraph(request);
                List<Long> sortedRuleId = RuleCaseService.getInstance().getSortedRuleId(resultGraph);

                DynamicObjectCollection entity = doj.getDynamicObjectCollection("selectruleentity");
                // Entries are written in topological order; the entry order is the stored
                // execution order.
                for (Long ruleId : sortedRuleId) {
                    DynamicObject dynamicObject = entity.addNew();
                    dynamicObject.set("rulename", ruleId);
                }
                doj.set("updatestatus", CaseUpdateStatusEnum.UPDATE_END.getCode());
            } catch (Exception e) {
                log.error("updateCaseError", e);
                doj.set("updatestatus", CaseUpdateStatusEnum.UPDATE_FAIL.getCode());
            }
            Date now = TimeServiceHelper.now();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String formattedDate = sdf.format(now);

            // Elapsed time is rounded up to whole seconds: 1001 ms gives (1001 + 999) / 1000 = 2,
            // 1000 ms gives 1 and 0 ms gives 0.
            long diffInSeconds = (now.getTime() - beforeDate.getTime() + 999) / 1000;
            doj.set("updatedetail",ResManager.loadResFormat("更新时间：%1，耗时：%2s。", "RuleCase_49", "epm-eb-formplugin", formattedDate, diffInSeconds));
            doj.set("ruleupdatetime", now);
            // Second save; it runs on both success and failure, so the timestamp and duration text
            // are always stored.
            doj = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{doj})[0];
        }
        return doj;
    }

    public DynamicObject createExecCase(Set<Long> ruleIdLongCollection) {
        // An empty or null selection is rejected before any query is made.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空", "RuleManagePlugin3_31", "epm-eb-formplugin"));
        }
        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        // The first id in the set's iteration order must resolve to a rule; otherwise the method
        // stops with an error naming that id.
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field("fmodel")
                .whereEqual("fid", firstRuleIdLong)
                .getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("找不到ID为%1的规则。", "RuleManagePlugin3_34", "epm-eb-formplugin", firstRuleIdLong));
        }

        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fmodel", "fbizctrlrangeid", "fusescope")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空", "RuleManagePlugin3_31", "epm-eb-formplugin"));
        }
        // Ids that were actually found. Selected ids with no rule drop out here and are not
        // treated as selected when extra rules are computed.
        Set<Long> ruleIdLongSet = ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());

        // 生成规则执行方案的逻辑：
        // 1）按规则依赖关系排序，被依赖的规则（无依赖或者依赖在规则方案里）的序号在前面；
        // 2）如果被依赖的规则未勾选时，将该被依赖的规则插入到依赖的规则之前。
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(ebBizruleset.getBizctrlrangeidLong());
        // The returned list holds the found ids plus any rule ids reachable from them in the
        // dependency graph, already in execution order.
        List<Long> sortedNodeIdLongList = getRelationSortedNodeIds(ruleIdLongCollection, ruleIdLongSet, graph);

        List<EbBizruleset> needSortEbBizrulesetList = LambdaUtils.get(() -> {
            // 加入未勾选的被依赖的规则
            List<Long> extraRuleIdLongList = sortedNodeIdLongList.stream()
                    .filter(item -> !ruleIdLongSet.contains(item))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(extraRuleIdLongList)) {
                return ebBizrulesetList;
            }
            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fmodel", "fbizctrlrangeid", "fusescope")
                    .whereIn("fid", extraRuleIdLongList)
                    .toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                return ebBizrulesetList;
            }
            // ListUtils.union appends the extra rules after the loaded ones; the sort below fixes
            // the final order.
            return ListUtils.union(ebBizrulesetList, extraEbBizrulesetList);
        });
        // 生成规则执行方案时保持规则的序号
        needSortEbBizrulesetList = needSortEbBizrulesetList.stream()
                .sorted(Comparator.comparing(item -> sortedNodeIdLongList.indexOf(item.getIdLong()) + 1))
                .collect(Collectors.toList());

        DynamicObject doj = BusinessDataServiceHelper.newDynamicObject("eb_ruleexeccase");
        doj.set("id", GlobalIdUtil.genGlobalLongId());
        // Number and name both derive from the generated id, e.g. "ZD-" followed by that id, which
        // makes the number unique per case.
        doj.set("number", "ZD-" + doj.get("id"));
        doj.set("name", doj.get("number"));
        doj.set("model", ebBizruleset.getModelLong());
        doj.set("bizmodel", ebBizruleset.getBizctrlrangeidLong());
        // Status NONE marks the entries as fixed by the user's selection rather than generated
        // from member ranges.
        doj.set("updatestatus", CaseUpdateStatusEnum.NONE.getCode());
        doj.set("type", RuleExecCaseTypeEnum.RULE.getCode());
        doj.set("currstep", ExecCaseWizardStepEnum.Rule.getNumber());
        doj.set("creator", RequestContext.getOrCreate().getCurrUserId());
        DynamicObjectCollection ruleEntity = doj.getDynamicObjectCollection("selectruleentity");
        for (EbBizruleset bizruleset : needSortEbBizrulesetList) {
            DynamicObject childDoj = ruleEntity.addNew();
            childDoj.set("rulename", bizruleset.getIdLong());
        }
        doj = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{doj})[0];
        return doj;
    }

    /**
     * 获取与关系链相关的规则的排序的id列表
     *
     * @param ruleIdLongCollection 勾选规则的id集合
     * @param ruleIdLongSet        已查到的规则的id集合
     * @param graph                关系链
     * @return 与关系链相关的规则的排序的id列表
     */
    public List<Long> getRelationSortedNodeIds(Set<Long> ruleIdLongCollection, Set<Long> ruleIdLongSet, MutableGraph<GraphNode> graph) {
        // Copies the rule graph into a directed graph keyed by the string form of each node id.
        // Self loops are not allowed, so a source edge from a node to itself makes putEdge throw.
        MutableGraph<String> mutableGraph = GraphBuilder.directed()
                .allowsSelfLoops(false)
                .build();
        for (GraphNode graphNode : graph.nodes()) {
            mutableGraph.addNode(ObjUtils.getString(graphNode.getNodeId()));
        }
        for (EndpointPair<GraphNode> edge : graph.edges()) {
            mutableGraph.putEdge(ObjUtils.getString(edge.nodeU().getNodeId()), ObjUtils.getString(edge.nodeV().getNodeId()));
        }

        // Found rules whose id has no node in the graph are set aside; they get no dependency
        // ordering and are appended at the end.
        Set<Long> notInGraphSet = new HashSet<>(16);
        ruleIdLongSet.forEach(e -> {
            // 规则的节点并不一定在graph中
            if (!mutableGraph.nodes().contains(IDUtils.toString(e))) {
                notInGraphSet.add(e);
            }
        });
        // Graphs.reachableNodes includes the start node, so every found rule that is in the graph
        // appears in the set, together with all nodes reachable from it along edge direction.
        Set<String> reachableNodeSet = ruleIdLongSet.stream()
                .filter(e -> !notInGraphSet.contains(e))
                .map(item -> Graphs.reachableNodes(mutableGraph, ObjUtils.getString(item)))
                .flatMap(item -> item.stream())
                .collect(Collectors.toSet());
        // The induced subgraph keeps only those nodes and the edges among them, so unrelated rules
        // of the business model do not affect the ordering.
        MutableGraph<String> subGraph = Graphs.inducedSubgraph(mutableGraph, reachableNodeSet);
        RelationGraphNodePojoTree relationGraphNodePojoTree = RelationGraphUtils.getRelationGraphNodePojoTree(subGraph);
        // Positions come from the caller's set in its iteration order; this is the only user order
        // the comparator can honour.
        List<String> ruldIdStringList = ruleIdLongCollection.stream()
                .map(item -> ObjUtils.getString(item))
                .collect(Collectors.toList());
        // Sort keys in order: tree depth, then 1-based position among the selected ids, then the
        // tree node's own order value. Example: selected A and B at the same depth sort as A (1)
        // before B (2), and an unselected dependency C at that depth gets Integer.MAX_VALUE and
        // comes after both.
        Comparator<RelationGraphNodePojoTree> relationGraphNodePojoTreeComparator = Comparator.comparing(RelationGraphNodePojoTree::getDeepInteger)
                .thenComparing(item -> {
                    int indexInt = ruldIdStringList.indexOf(item.getCurrentString());
                    if (indexInt < 0) {
                        // 不在选中的ruleIdLongCollection中的
                        return Integer.MAX_VALUE;
                    }
                    return indexInt + 1;
                })
                .thenComparing(RelationGraphNodePojoTree::getOrderInteger);
        List<Long> sortedNodeIdLongList = RelationGraphUtils.getItemRelationGraphNodePojoTreeList(relationGraphNodePojoTree)
                .stream()
                .filter(item -> !"DEFAULT_ROOT_NODE_ID_STRING".equals(item.getCurrentString()))
                .sorted(relationGraphNodePojoTreeComparator)
                .map(item -> ObjUtils.getLong(item.getCurrentString()))
                .collect(Collectors.toList());
        // 加入不在规则关系图中的规则的id列表
        sortedNodeIdLongList.addAll(notInGraphSet);
        return sortedNodeIdLongList;
    }

    /**
     * Saves a case whose entries keep exactly the order of bizRuleIds, with no graph lookup or
     * sorting.
     */
    public void createExecCaseByOrder(List<Long> bizRuleIds, Long model, Long bizModel) {
        if (CollectionUtils.isEmpty(bizRuleIds)) {
            throw new KDBizException(ResManager.loadKDString("无可生成执行方案的规则", "RuleManagePlugin3_59", "epm-eb-formplugin"));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = sdf.format(new Date());
        DynamicObject doj = BusinessDataServiceHelper.newDynamicObject("eb_ruleexeccase");
        doj.set("id", GlobalIdUtil.genGlobalLongId());
        // The number comes from the current time to the second, in yyyyMMddHHmmss form.
        doj.set("number", "ZD-ORDER-" + date);
        doj.set("name", ResManager.loadKDString("按顺序执行规则", "RuleManagePlugin3_60", "epm-eb-formplugin"));
        doj.set("model", model);
        doj.set("bizmodel", bizModel);
        doj.set("updatestatus", CaseUpdateStatusEnum.NONE.getCode());
        doj.set("type", RuleExecCaseTypeEnum.RULE.getCode());
        doj.set("currstep", ExecCaseWizardStepEnum.Rule.getNumber());
        doj.set("creator", RequestContext.getOrCreate().getCurrUserId());
        DynamicObjectCollection ruleEntity = doj.getDynamicObjectCollection("selectruleentity");
        for (Long ruleId : bizRuleIds) {
            DynamicObject childDoj = ruleEntity.addNew();
            childDoj.set("rulename", ruleId);
        }
        SaveServiceHelper.save(new DynamicObject[]{doj});
    }


    /**
     * 更新状态和排序后的规则
     */
    public DynamicObject updateCaseStatus(Long caseId, CaseUpdateStatusEnum updateStatus, List<Long> sortedRuleId, Date beforeDate) {
        // Returns null without touching storage for a null or zero id, and also when no case with
        // that id exists.
        if (caseId == null || caseId == 0) {
            return null;
        }
        DynamicObject doj = BusinessDataServiceHelper.loadSingle(caseId, "eb_ruleexeccase");
        if (doj == null) {
            return null;
        }
        doj.set("updatestatus", updateStatus.getCode());
        // With sortedRuleId null only the status changes. Otherwise the entries are replaced, the
        // update time is stamped and a duration text is built, which also requires beforeDate to
        // be non-null.
        if (sortedRuleId != null) {
            DynamicObjectCollection entity = doj.getDynamicObjectCollection("selectruleentity");
            entity.clear();
            for (Long ruleId : sortedRuleId) {
                DynamicObject dynamicObject = entity.addNew();
                dynamicObject.set("rulename", ruleId);
            }
            doj.set("ruleupdatetime", TimeServiceHelper.now());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String formattedDate = sdf.format(doj.getDate("ruleupdatetime"));

            // Same round-up as in updateCaseEntity: elapsed milliseconds plus 999, integer-divided
            // by 1000.
            long diffInSeconds = (doj.getDate("ruleupdatetime").getTime() - beforeDate.getTime() + 999) / 1000;
            doj.set("updatedetail",ResManager.loadResFormat("更新时间：%1，耗时：%2s。", "RuleCase_49", "epm-eb-formplugin", formattedDate, diffInSeconds));

        }
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{doj});
        return (DynamicObject) save[0];
    }

    /**
     * 获取规则
     */
    public List<ExecuteVo> queryExecuteVos(List<Long> selectIds) {
        List<ExecuteVo> executeVos = new ArrayList<>();
        QFilter qFilter = new QFilter("id", "in", selectIds);
        // Loads the selected rules from the business-data cache as a map keyed by id; the lookups
        // below use that map and ignore its iteration order.
        Map<Object, DynamicObject> returnMap = BusinessDataServiceHelper.loadFromCache("eb_bizruleset",
                "datasetid,number,usescope,account,metric",
                qFilter.toArray());
        if (returnMap != null) {
            // Full rule definitions are fetched in one query for all ids; an empty selection or
            // empty result gives an empty map, and those rules then get a VO without a RuleDto.
            Map<Long, RuleDto> ruleDtoMap = LambdaUtils.get(() -> {
                if (CollectionUtils.isEmpty(selectIds)) {
                    return Collections.emptyMap();
                }
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(new QFilter("id", "in", selectIds), false, null);
                if (CollectionUtils.isEmpty(ruleDtoList)) {
                    return Collections.emptyMap();
                }
                return ruleDtoList.stream().collect(Collectors.toMap(item -> item.getId(), item -> item));
            });
            // Output follows the order of selectIds, and ids missing from the cache are skipped,
            // so the list can be shorter than the input.
            for (Long selectId : selectIds) {
                DynamicObject doj = returnMap.get(selectId);
                if (doj == null) {
                    continue;
                }
                ExecuteVo vo = new ExecuteVo();
                long ruleId = doj.getLong("id");
                vo.setRuleId(ruleId);

                RuleDto ruleDto = ruleDtoMap.get(ruleId);
                if (ruleDto != null) {
                    vo.setRuleDto(ruleDto);
                }
                executeVos.add(vo);
            }
        }
        return executeVos;
    }

    /**
     * 用作取消当前正在执行的记录
     */
    public String setRecordCancelExecute(Long focusRowPkId) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(focusRowPkId, "eb_executecaserecord");
        String executestatus = record.getString("executestatus");
        ExecuteStatusEnum enumByIndex = ExecuteStatusEnum.getEnumByIndex(executestatus);
        // An unrecognised status code yields an empty string and leaves the record unchanged.
        if (enumByIndex == null) {
            return "";
        }
        // Success, failure and partial failure are final states; for those the method returns a
        // message instead of cancelling.
        if (ExecuteStatusEnum.SUCCESS.getIndex().equals(executestatus) || ExecuteStatusEnum.FAILED.getIndex().equals(executestatus) || ExecuteStatusEnum.PARTFAILED.getIndex().equals(executestatus)) {
            return ResManager.loadKDString("非执行中的记录不允许修改为取消执行。", "ExecuteRuleServiceImpl_15", "epm-eb-formplugin", enumByIndex.getName());
        }
        // Records who cancelled and sets the CANCEL status; a null return tells the caller the
        // cancel was saved.
        record.set("cancelor", UserUtils.getUserId());
        record.set("executestatus", ExecuteStatusEnum.CANCEL.getIndex());
        SaveServiceHelper.save(new DynamicObject[]{record});
        return null;
    }
}
