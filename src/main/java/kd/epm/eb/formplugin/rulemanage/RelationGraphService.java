/*
 * Builds rule relation graphs from the DAG that RuleGraphService keeps for each business model and
 * sends them to the graph page through RelationGraphUtils. Each open path first turns its input (a
 * rule, a report rule, a rule instance or one instance detail) into a business model id and a set
 * of rule id strings; openRelationGraph then cuts the needed nodes out of the full graph. Node
 * actions rebuild both graphs from the model the page sends back, change the set of shown node ids
 * and push the result through updateModelPojo. Data tracking stores matched report processes in
 * the page cache under REPORT_PROCESS_LIST and in the static per-model REPORT_PROCESS_CACHE.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.MutableGraph;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphLinkPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;

/**
 * The rule relation graph: opens it for a rule, a rule instance or a report rule, and answers the
 * graph page's node actions. Nodes are rules (id strings), links run from a rule to the rules that
 * use its result. The page gets the whole graph of the business model
 * (fullRelationGraphDataPojo) and shows a part of it (relationGraphDataPojo).
 */
public class RelationGraphService {

    /**
     * Static, so it is shared by all pages and users. It holds one list per model id, and each new
     * match for a model replaces the earlier list; an entry stays until
     * clearReportProcessPojoListFromCache removes it.
     */
    private static final Map<Long, List<ReportProcessPojo>> REPORT_PROCESS_CACHE = new ConcurrentHashMap<>(16);

    public static void openRelationGraphByRuleIdLong(IFormView view, Long ruleIdLong) {
        // Loads only the id and business-model columns of the rule; a missing rule is caught by
        // the null check below.
        EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fbizctrlrangeid")
                .whereEqual("fid", ruleIdLong)
                .getTarget();
        if (ebBizruleset == null) {
            view.showTipNotification(ResManager.loadKDString("规则不存在。", "RelationGraphService_0", "epm-eb-formplugin"));
            return;
        }
        // The rule's business model picks the graph. The single rule is shown with the rules
        // before and after it and becomes the focus node.
        openRelationGraph(view, ebBizruleset.getBizctrlrangeidLong(), Collections.singleton(ObjUtils.getString(ruleIdLong)), true);
    }

    public static void openRelationGraphByReportShowBizRuleBo(IFormView view, ReportShowBizRuleBo reportShowBizRuleBo, Long modelId) {
        // A missing report rule or a missing id does nothing, and no tip is shown.
        if (reportShowBizRuleBo == null || reportShowBizRuleBo.getId() == null) {
            return;
        }
        // The business model is taken from the report rule's data set.
        openRelationGraph(view, reportShowBizRuleBo.getBusModelByDataSet(),
                Collections.singleton(ObjUtils.getString(reportShowBizRuleBo.getId())), true);
    }

    /** The rules one rule instance (a run) executed, with the links between them. */
    public static void openRelationGraphByRuleInstanceIdLong(IFormView view, Long ruleInstanceIdLong) {
        DynamicObject ruleLog = QueryServiceHelper.queryOne("eb_rule_instance", "id,model,bizmodel",
                new QFilter("id", "=", ruleInstanceIdLong).toArray());
        if (ruleLog == null) {
            view.showTipNotification(ResManager.loadKDString("规则实例不存在。", "RelationGraphService_1", "epm-eb-formplugin"));
            return;
        }
        DynamicObjectCollection details = QueryServiceHelper.query("eb_rule_instance_detail", "rule",
                new QFilter("logid", "=", ruleInstanceIdLong).toArray());
        // Each detail row of the instance gives one rule, and the set drops duplicates, so a rule
        // run twice becomes one node. An instance with no details ends in the not-in-graph tip.
        Set<String> ruleIdStringSet = details.stream().map(item -> ObjUtils.getString(item.getLong("rule")))
                .collect(Collectors.toSet());
        // withRelated is false, so only the executed rules themselves are shown. When several
        // rules were run, no node gets focus.
        openRelationGraph(view, ruleLog.getLong("bizmodel"), ruleIdStringSet, false);
    }

    public static void openRelationGraphByRuleInstanceDetailIdLong(IFormView view, Long ruleInstanceIdDetailLong) {
        DynamicObject ruleLogDetail = QueryServiceHelper.queryOne("eb_rule_instance_detail", "id,rule,logid",
                new QFilter("id", "=", ruleInstanceIdDetailLong).toArray());
        if (ruleLogDetail == null) {
            view.showTipNotification(ResManager.loadKDString("规则实例不存在。", "RelationGraphService_1", "epm-eb-formplugin"));
            return;
        }
        // The detail's logid points to its instance, which supplies the business model. A detail
        // whose instance is gone shows the same tip as a missing detail.
        DynamicObject ruleLog = QueryServiceHelper.queryOne("eb_rule_instance", "id,bizmodel",
                new QFilter("id", "=", ruleLogDetail.get("logid")).toArray());
        if (ruleLog == null) {
            view.showTipNotification(ResManager.loadKDString("规则实例不存在。", "RelationGraphService_1", "epm-eb-formplugin"));
            return;
        }
        openRelationGraph(view, ruleLog.getLong("bizmodel"), Collections.singleton(ObjUtils.getString(ruleLogDetail.getLong("rule"))), true);
    }

    /**
     * Opens the graph of the business model showing the given rules and, when withRelated is set,
     * every rule before or after them.
     */
    private static void openRelationGraph(IFormView view, Long bizModelIdLong, Set<String> ruleIdStringSet, boolean withRelated) {
        // The graph of the whole business model is built on every open. fullRelationGraphDataPojo
        // keeps all of it so that later node actions can expand into it.
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(bizModelIdLong);
        RelationGraphDataPojo fullRelationGraphDataPojo = getRelationGraphDataPojo(graph);
        MutableGraph<String> fullGraph = RelationGraphUtils.getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
        Set<String> neededNodeIdStringSet = new HashSet<>(16);
        for (String ruleIdString : ruleIdStringSet) {
            // A rule missing from the graph is skipped silently. The tip appears only when every
            // given rule is missing.
            if (!fullGraph.nodes().contains(ruleIdString)) {
                continue;
            }
            neededNodeIdStringSet.add(ruleIdString);
            // The previous and later sets come from the full graph, e.g. with links A→B→C and B
            // given, A and C are added along with B.
            if (withRelated) {
                neededNodeIdStringSet.addAll(RelationGraphUtils.getPreviousGraphNodeIdStringSet(fullGraph, ruleIdString));
                neededNodeIdStringSet.addAll(RelationGraphUtils.getLaterGraphNodeIdStringSet(fullGraph, ruleIdString));
            }
        }
        if (neededNodeIdStringSet.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("规则不在已发布规则的关系图中。", "RelationGraphService_2", "epm-eb-formplugin"));
            return;
        }
        RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo();
        relationGraphModelPojo.setFullRelationGraphDataPojo(fullRelationGraphDataPojo);
        relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(fullRelationGraphDataPojo, neededNodeIdStringSet));
        // With exactly one requested rule, reaching this point means that rule is in the graph, so
        // the focus node is always one that is shown.
        if (ruleIdStringSet.size() == 1) {
            relationGraphModelPojo.setFocusNodeIdString(ruleIdStringSet.iterator().next());
        }
        RelationGraphUtils.openRelationGraph(view, relationGraphModelPojo);
    }

    /** Nodes are the graph's rules (id as id, number as text); links are its edges. */
    public static RelationGraphDataPojo getRelationGraphDataPojo(MutableGraph<GraphNode> graph) {
        RelationGraphDataPojo relationGraphDataPojo = new RelationGraphDataPojo();
        List<RelationGraphNodePojo> relationGraphNodePojoList = new ArrayList<>(16);
        List<RelationGraphLinkPojo> relationGraphLinkPojoList = new ArrayList<>(16);
        // A null graph gives empty node and link lists rather than an error.
        if (graph != null) {
            for (GraphNode graphNode : graph.nodes()) {
                RelationGraphNodePojo relationGraphNodePojo = new RelationGraphNodePojo();
                // Links use the same id-to-string conversion, so their from and to values match
                // the node ids.
                relationGraphNodePojo.setIdString(ObjUtils.getString(graphNode.getNodeId()));
                relationGraphNodePojo.setTextString(graphNode.getNodeNumber());
                relationGraphNodePojoList.add(relationGraphNodePojo);
            }
            // Each edge from source to target becomes one link. A Guava Graph holds no parallel
            // edges, so no link is duplicated.
            for (EndpointPair<GraphNode> edge : graph.edges()) {
                RelationGraphLinkPojo relationGraphLinkPojo = new RelationGraphLinkPojo();
                relationGraphLinkPojo.setFromString(ObjUtils.getString(edge.source().getNodeId()));
                relationGraphLinkPojo.setToString(ObjUtils.getString(edge.target().getNodeId()));
                relationGraphLinkPojoList.add(relationGraphLinkPojo);
            }
        }
        relationGraphDataPojo.setRelationGraphNodePojoList(relationGraphNodePojoList);
        relationGraphDataPojo.setRelationGraphLinkPojoList(relationGraphLinkPojoList);
        return relationGraphDataPojo;
    }

    /**
     * Node actions of the graph page. The event carries the page's graph model and the node acted
     * on (each under its class's front-end name); the changed model goes back to the page.
     */
    public static void actionMethod(CustomControl customControl, CustomEventArgs customEventArgs,
                                    RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum) {
        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
        RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)), RelationGraphModelPojo.class);
        RelationGraphNodePojo relationGraphNodePojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphNodePojo.class)), RelationGraphNodePojo.class);
        // Both pojos are read under their front-end names, and if either comes back null nothing
        // is sent to the page.
        if (relationGraphModelPojo == null || relationGraphNodePojo == null) {
            return;
        }
        // A model without a full graph falls back to the shown graph, so expanding can then reach
        // only nodes already shown. The graph chosen is stored back as the full graph below.
        RelationGraphDataPojo fullRelationGraphDataPojo = relationGraphModelPojo.getFullRelationGraphDataPojo() == null
                ? relationGraphModelPojo.getRelationGraphDataPojo() : relationGraphModelPojo.getFullRelationGraphDataPojo();
        MutableGraph<String> fullGraph = RelationGraphUtils.getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
        MutableGraph<String> currentGraph = RelationGraphUtils.getWithoutDefaultRootGraph(relationGraphModelPojo.getRelationGraphDataPojo());
        String idString = relationGraphNodePojo.getIdString();
        // Starts from the nodes shown now, and each case adds to or removes from this set.
        Set<String> neededNodeIdStringSet = new HashSet<>(currentGraph.nodes());
        switch (relationGraphInteractionTypeEnum) {
            case NODE_PREVIOUS_EXPANDE:
                // Expands one step only, to direct predecessors in the full graph. Guava's
                // predecessors throws IllegalArgumentException when idString is not a node of
                // fullGraph; the same holds for successors below.
                neededNodeIdStringSet.addAll(fullGraph.predecessors(idString));
                break;
            case NODE_LATER_EXPANDE:
                neededNodeIdStringSet.addAll(fullGraph.successors(idString));
                break;
            case NODE_EXPAND_ALL_RELATED_NODES:
                neededNodeIdStringSet.addAll(RelationGraphUtils.getPreviousGraphNodeIdStringSet(fullGraph, idString));
                neededNodeIdStringSet.addAll(RelationGraphUtils.getLaterGraphNodeIdStringSet(fullGraph, idString));
                break;
            // Keeps the node and whatever is linked before or after it within the shown graph, and
            // drops the rest. The related sets come from currentGraph, not from the full graph.
            case NODE_HIDE_NO_RELATED_NODES:
                Set<String> relatedNodeIdStringSet = new HashSet<>(16);
                relatedNodeIdStringSet.add(idString);
                relatedNodeIdStringSet.addAll(RelationGraphUtils.getPreviousGraphNodeIdStringSet(currentGraph, idString));
                relatedNodeIdStringSet.addAll(RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph, idString));
                neededNodeIdStringSet.retainAll(relatedNodeIdStringSet);
                break;
            // Removes the node and what follows it in the shown graph, e.g. with A→B→C shown and B
            // acted on, only A stays.
            case NODE_REMOVE_CURRENT:
                neededNodeIdStringSet.removeAll(RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph, idString));
                neededNodeIdStringSet.remove(idString);
                break;
            // Removes only this node and keeps its neighbours.
            case NODE_DELETE_CURRENT_NODE:
                neededNodeIdStringSet.remove(idString);
                break;
            // Any other interaction type returns without sending an update.
            default:
                return;
        }
        relationGraphModelPojo.setFullRelationGraphDataPojo(fullRelationGraphDataPojo);
        relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(fullRelationGraphDataPojo, neededNodeIdStringSet));
        // Focus follows the node acted on while it is still shown and is cleared once that node is
        // removed.
        relationGraphModelPojo.setFocusNodeIdString(neededNodeIdStringSet.contains(idString) ? idString : null);
        RuleJsUtils.invokeCustom(customControl, "updateModelPojo", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo), null);
    }

    /** Opens the rule of the node for editing. */
    public static void bizRuleActionMethod(IFormView view, CustomEventArgs customEventArgs) {
        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
        RelationGraphNodePojo relationGraphNodePojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphNodePojo.class)), RelationGraphNodePojo.class);
        // Nothing opens when the node id's Long value is null or zero.
        if (relationGraphNodePojo == null || ObjUtils.nullOrZero(ObjUtils.getLong(relationGraphNodePojo.getIdString()))) {
            return;
        }
        OpenRulePojo openRulePojo = new OpenRulePojo();
        openRulePojo.setTypeString(OpenRulePojoTypeEnum.EDIT.name());
        // Wrapped in an ArrayList, so the id list can still be changed afterwards, unlike the
        // fixed singleton list.
        openRulePojo.setRuleIdLongList(new ArrayList<>(Collections.singletonList(ObjUtils.getLong(relationGraphNodePojo.getIdString()))));
        RuleUtils.openRule(view, openRulePojo);
    }

    /*
     * Data tracking: the graph page follows a datum of the report it was opened from (the tracking pojo of its custom
     * parameters names the report or task, CUSTOM_PARAM_MAP in the page cache). A cell or a rule stands for member
     * combinations (dimension number -> member number); one combination is matched to the report processes holding
     * it, several are offered in the dimension-combination dialog first. The matches are kept in the page cache
     * (and by model in REPORT_PROCESS_CACHE): one opens at once, several go to the page, which jumps to the one
     * chosen by its id.
     */
    public static void clickCellActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
        List<Map<String, String>> combinationList = getCombinationList(customEventArgs);
        // One combination is matched at once and several go to the dialog first. An empty or
        // missing list does nothing.
        if (combinationList.size() == 1) {
            matchReport(relationGraphPlugin, combinationList.get(0));
        } else if (combinationList.size() > 1) {
            openDimensionCombination(relationGraphPlugin, combinationList);
        }
    }

    public static void dataTrackingJumpToReportNumberActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
        RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = getRelationGraphDataTrackingPojo(relationGraphPlugin);
        // The id comes as text under reportProcessIdLong; when the field is missing, asText(null)
        // gives null, which matches no process.
        Long reportProcessIdLong = ObjUtils.getLong(JsonUtils.readTree(customEventArgs.getEventArgs()).path("reportProcessIdLong").asText(null));
        // Without a tracking pojo in the page's custom parameters, the cached list is not read and
        // nothing opens.
        List<ReportProcessPojo> reportProcessPojoList = relationGraphDataTrackingPojo == null ? null
                : CacheUtils.get(relationGraphPlugin.getPageCache(), "REPORT_PROCESS_LIST", new TypeReference<List<ReportProcessPojo>>() {
                });
        if (reportProcessPojoList == null) {
            return;
        }
        // The first process with that id opens. Unlike the single-match open in matchReport, no
        // member combination is passed here.
        reportProcessPojoList.stream().filter(item -> item.getReportProcessIdLong().equals(reportProcessIdLong)).findFirst()
                .ifPresent(item -> ReportOpenUtil.openReoprt(relationGraphPlugin.getView(), item));
    }

    public static void ruleSelectDimensionCombinationActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
        List<Map<String, String>> combinationList = getCombinationList(customEventArgs);
        // Unlike clickCellActionMethod, even a single combination goes to the dialog.
        if (!combinationList.isEmpty()) {
            openDimensionCombination(relationGraphPlugin, combinationList);
        }
    }

    /** The row chosen in the dimension-combination dialog is matched. */
    public static void ruleSelectDimensionCombinationCallback(RelationGraphPlugin relationGraphPlugin, DynamicEntryEntityPojo dynamicEntryEntityPojo) {
        List<Integer> selectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
        if (selectRowIndexIntegerList == null || selectRowIndexIntegerList.isEmpty()) {
            return;
        }
        // Only the first selected index is used, and it indexes the row list carried by the
        // returned pojo.
        matchReport(relationGraphPlugin, dynamicEntryEntityPojo.getRowMapList().get(selectRowIndexIntegerList.get(0)));
    }

    public static void matchReportActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
        Map<String, String> dimensionAndMemberNumberMap = JsonUtils.readValue(JsonUtils.readTree(customEventArgs.getEventArgs()).get("dimensionAndMemberNumberMap"),
                new TypeReference<Map<String, String>>() {
                });
        // Nothing is matched when the map reads as null.
        if (dimensionAndMemberNumberMap != null) {
            matchReport(relationGraphPlugin, dimensionAndMemberNumberMap);
        }
    }

    private static void matchReport(RelationGraphPlugin relationGraphPlugin, Map<String, String> dimensionAndMemberNumberMap) {
        RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = getRelationGraphDataTrackingPojo(relationGraphPlugin);
        if (relationGraphDataTrackingPojo == null || relationGraphDataTrackingPojo.getReportOrTaskPojo() == null) {
            return;
        }
        // No extra conditions are passed (an empty list), so the match uses only the report or
        // task and the member combination.
        List<ReportProcessPojo> reportProcessPojoList = RelationGraphService2.getMatchedReportProcessPojoListNew(
                relationGraphDataTrackingPojo.getReportOrTaskPojo(), dimensionAndMemberNumberMap, Collections.emptyList());
        // Both caches are overwritten even when no process matches, so an earlier match for the
        // model is replaced by an empty list.
        REPORT_PROCESS_CACHE.put(relationGraphDataTrackingPojo.getModelIdLong(), reportProcessPojoList);
        relationGraphPlugin.getPageCache().put("REPORT_PROCESS_LIST", JsonUtils.getJsonString(reportProcessPojoList));
        if (reportProcessPojoList.isEmpty()) {
            relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("未匹配报表实例。", "BgExamineCheckCommand_10", "epm-eb-formplugin"));
        } else if (reportProcessPojoList.size() == 1) {
            ReportOpenUtil.openReoprt(relationGraphPlugin.getView(), reportProcessPojoList.get(0), dimensionAndMemberNumberMap);
        } else {
            RuleJsUtils.invokeCustom(relationGraphPlugin.getCustomControl(), "updateReportProcessPojoList", JsonUtils.getJsonString(reportProcessPojoList), null);
        }
    }

    /** The dialog lists the combinations, a column per dimension; its OK comes back as "btnok". */
    private static void openDimensionCombination(RelationGraphPlugin relationGraphPlugin, List<Map<String, String>> combinationList) {
        Map<String, String> headerMap = new LinkedHashMap<>(16);
        // The header keys are the union of all combinations' dimension numbers in first-seen
        // order, each titled by itself. A combination lacking a dimension has no entry for that
        // column.
        combinationList.forEach(item -> item.keySet().forEach(key -> headerMap.put(key, key)));
        DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
        dynamicEntryEntityPojo.setRowMapList(combinationList);
        dynamicEntryEntityPojo.setHeaderMap(headerMap);
        // Exactly one row must be picked, which fits the callback reading only the first selected
        // index.
        dynamicEntryEntityPojo.setMustSelectBoolean(true);
        dynamicEntryEntityPojo.setMultiBoolean(false);
        dynamicEntryEntityPojo.setPageTitleString(ResManager.loadKDString("选择维度组合", "RelationGraphService_3", "epm-eb-formplugin"));
        DynamicEntryEntityUtils.openDynamicEntryEntity(relationGraphPlugin.getView(), dynamicEntryEntityPojo, new CloseCallBack(relationGraphPlugin, "btnok"));
    }

    private static List<Map<String, String>> getCombinationList(CustomEventArgs customEventArgs) {
        List<Map<String, String>> combinationList = JsonUtils.readValue(JsonUtils.readTree(customEventArgs.getEventArgs()).get("dimensionAndMemberNumberMapList"),
                new TypeReference<List<Map<String, String>>>() {
                });
        // Never returns null, so callers can test the size directly.
        return combinationList == null ? Collections.emptyList() : combinationList;
    }

    private static RelationGraphDataTrackingPojo getRelationGraphDataTrackingPojo(RelationGraphPlugin relationGraphPlugin) {
        // CUSTOM_PARAM_MAP holds the page's custom parameters as JSON. The tracking pojo is itself
        // a JSON string in that map, under its class name.
        Map<String, String> customParamMap = CacheUtils.get(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP", new TypeReference<Map<String, String>>() {
        });
        return customParamMap == null ? null
                : JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
    }

    public static List<ReportProcessPojo> getReportProcessPojoListFromCache(Long modelIdLong) {
        // Returns the last list matched for the model by any page, or null if there was none or it
        // has been cleared.
        return REPORT_PROCESS_CACHE.get(modelIdLong);
    }

    public static void clearReportProcessPojoListFromCache(Long modelIdLong) {
        // Removing a model that is not in the cache does nothing.
        REPORT_PROCESS_CACHE.remove(modelIdLong);
    }
}
