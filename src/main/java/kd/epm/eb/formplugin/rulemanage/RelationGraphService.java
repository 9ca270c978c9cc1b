package kd.epm.eb.formplugin.rulemanage;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.MutableGraph;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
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
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphLinkPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

/**
 * The rule relation graph: opens it for a rule, a rule instance or a report rule, and answers the
 * graph page's node actions. Nodes are rules (id strings), links run from a rule to the rules that
 * use its result. The page gets the whole graph of the business model
 * (fullRelationGraphDataPojo) and shows a part of it (relationGraphDataPojo).
 */
public class RelationGraphService {

    private static final Map<Long, List<ReportProcessPojo>> REPORT_PROCESS_CACHE = new ConcurrentHashMap<>(16);

    public static void openRelationGraphByRuleIdLong(IFormView view, Long ruleIdLong) {
        EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fbizctrlrangeid")
                .whereEqual("fid", ruleIdLong)
                .getTarget();
        if (ebBizruleset == null) {
            view.showTipNotification(ResManager.loadKDString("规则不存在。", "RelationGraphService_0", "epm-eb-formplugin"));
            return;
        }
        openRelationGraph(view, ebBizruleset.getBizctrlrangeidLong(), Collections.singleton(ObjUtils.getString(ruleIdLong)), true);
    }

    public static void openRelationGraphByReportShowBizRuleBo(IFormView view, ReportShowBizRuleBo reportShowBizRuleBo, Long modelId) {
        if (reportShowBizRuleBo == null || reportShowBizRuleBo.getId() == null) {
            return;
        }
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
        Set<String> ruleIdStringSet = details.stream().map(item -> ObjUtils.getString(item.getLong("rule")))
                .collect(Collectors.toSet());
        openRelationGraph(view, ruleLog.getLong("bizmodel"), ruleIdStringSet, false);
    }

    public static void openRelationGraphByRuleInstanceDetailIdLong(IFormView view, Long ruleInstanceIdDetailLong) {
        DynamicObject ruleLogDetail = QueryServiceHelper.queryOne("eb_rule_instance_detail", "id,rule,logid",
                new QFilter("id", "=", ruleInstanceIdDetailLong).toArray());
        if (ruleLogDetail == null) {
            view.showTipNotification(ResManager.loadKDString("规则实例不存在。", "RelationGraphService_1", "epm-eb-formplugin"));
            return;
        }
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
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(bizModelIdLong);
        RelationGraphDataPojo fullRelationGraphDataPojo = getRelationGraphDataPojo(graph);
        MutableGraph<String> fullGraph = RelationGraphUtils.getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
        Set<String> neededNodeIdStringSet = new HashSet<>(16);
        for (String ruleIdString : ruleIdStringSet) {
            if (!fullGraph.nodes().contains(ruleIdString)) {
                continue;
            }
            neededNodeIdStringSet.add(ruleIdString);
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
        if (graph != null) {
            for (GraphNode graphNode : graph.nodes()) {
                RelationGraphNodePojo relationGraphNodePojo = new RelationGraphNodePojo();
                relationGraphNodePojo.setIdString(ObjUtils.getString(graphNode.getNodeId()));
                relationGraphNodePojo.setTextString(graphNode.getNodeNumber());
                relationGraphNodePojoList.add(relationGraphNodePojo);
            }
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
        if (relationGraphModelPojo == null || relationGraphNodePojo == null) {
            return;
        }
        RelationGraphDataPojo fullRelationGraphDataPojo = relationGraphModelPojo.getFullRelationGraphDataPojo() == null
                ? relationGraphModelPojo.getRelationGraphDataPojo() : relationGraphModelPojo.getFullRelationGraphDataPojo();
        MutableGraph<String> fullGraph = RelationGraphUtils.getWithoutDefaultRootGraph(fullRelationGraphDataPojo);
        MutableGraph<String> currentGraph = RelationGraphUtils.getWithoutDefaultRootGraph(relationGraphModelPojo.getRelationGraphDataPojo());
        String idString = relationGraphNodePojo.getIdString();
        Set<String> neededNodeIdStringSet = new HashSet<>(currentGraph.nodes());
        switch (relationGraphInteractionTypeEnum) {
            case NODE_PREVIOUS_EXPANDE:
                neededNodeIdStringSet.addAll(fullGraph.predecessors(idString));
                break;
            case NODE_LATER_EXPANDE:
                neededNodeIdStringSet.addAll(fullGraph.successors(idString));
                break;
            case NODE_EXPAND_ALL_RELATED_NODES:
                neededNodeIdStringSet.addAll(RelationGraphUtils.getPreviousGraphNodeIdStringSet(fullGraph, idString));
                neededNodeIdStringSet.addAll(RelationGraphUtils.getLaterGraphNodeIdStringSet(fullGraph, idString));
                break;
            case NODE_HIDE_NO_RELATED_NODES:
                Set<String> relatedNodeIdStringSet = new HashSet<>(16);
                relatedNodeIdStringSet.add(idString);
                relatedNodeIdStringSet.addAll(RelationGraphUtils.getPreviousGraphNodeIdStringSet(currentGraph, idString));
                relatedNodeIdStringSet.addAll(RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph, idString));
                neededNodeIdStringSet.retainAll(relatedNodeIdStringSet);
                break;
            case NODE_REMOVE_CURRENT:
                neededNodeIdStringSet.removeAll(RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph, idString));
                neededNodeIdStringSet.remove(idString);
                break;
            case NODE_DELETE_CURRENT_NODE:
                neededNodeIdStringSet.remove(idString);
                break;
            default:
                return;
        }
        relationGraphModelPojo.setFullRelationGraphDataPojo(fullRelationGraphDataPojo);
        relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(fullRelationGraphDataPojo, neededNodeIdStringSet));
        relationGraphModelPojo.setFocusNodeIdString(neededNodeIdStringSet.contains(idString) ? idString : null);
        RuleJsUtils.invokeCustom(customControl, "updateModelPojo", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo), null);
    }

    /** Opens the rule of the node for editing. */
    public static void bizRuleActionMethod(IFormView view, CustomEventArgs customEventArgs) {
        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
        RelationGraphNodePojo relationGraphNodePojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphNodePojo.class)), RelationGraphNodePojo.class);
        if (relationGraphNodePojo == null || ObjUtils.nullOrZero(ObjUtils.getLong(relationGraphNodePojo.getIdString()))) {
            return;
        }
        OpenRulePojo openRulePojo = new OpenRulePojo();
        openRulePojo.setTypeString(OpenRulePojoTypeEnum.EDIT.name());
        openRulePojo.setRuleIdLongList(new ArrayList<>(Collections.singletonList(ObjUtils.getLong(relationGraphNodePojo.getIdString()))));
        RuleUtils.openRule(view, openRulePojo);
    }

    /*
     * The data-tracking actions below (cell click, jump to report, dimension combination, report
     * match) work on tracking data the graph page gets from the report side; nothing in this
     * project says what they do with it, so they have no behaviour yet.
     */
    public static void clickCellActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
    }

    public static void dataTrackingJumpToReportNumberActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
    }

    public static void ruleSelectDimensionCombinationActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
    }

    public static void ruleSelectDimensionCombinationCallback(RelationGraphPlugin relationGraphPlugin, DynamicEntryEntityPojo dynamicEntryEntityPojo) {
    }

    public static void matchReportActionMethod(RelationGraphPlugin relationGraphPlugin, CustomEventArgs customEventArgs) {
    }

    public static List<ReportProcessPojo> getReportProcessPojoListFromCache(Long modelIdLong) {
        return REPORT_PROCESS_CACHE.get(modelIdLong);
    }

    public static void clearReportProcessPojoListFromCache(Long modelIdLong) {
        REPORT_PROCESS_CACHE.remove(modelIdLong);
    }
}
