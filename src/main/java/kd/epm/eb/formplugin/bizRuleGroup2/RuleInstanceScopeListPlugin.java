/*
 * Backs a list of rule-execution instance details: it orders rows by id, fills an entry grid with
 * a dimension scope passed in by the caller, and handles two toolbar buttons. When the form is
 * created, the "exescope" and "model" parameters are decoded into one entry row per dimension,
 * showing the dimension's name and number and the scope members as names and as keys. The
 * "relation_graph" button opens a relation graph for the single selected detail. The "recalculate"
 * button reloads that detail and its parent instance, rebuilds the rule graph from the cached
 * enabled rules, recalculates the stored scope and reruns the rule chain. Errors from both flows
 * go to CommonServiceHelper.dealException.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.graph.MutableGraph;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleExecutionContext;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;

public class RuleInstanceScopeListPlugin extends AbstractListPlugin implements HyperLinkClickListener {
    @Override
    public void setFilter(SetFilterEvent e) {
        // Sorting by primary key gives the list a fixed id order.
        e.setOrderBy("id");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar is what routes its button clicks to itemClick below.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            super.afterCreateNewData(e);
            // Both parameters arrive as strings; exescope is JSON mapping a dimension key,
            // resolved with getDimension, to a list of member keys.
            String exescope =
                    (String) this.getView().getFormShowParameter().getCustomParams().get("exescope");
            String model = (String) this.getView().getFormShowParameter().getCustomParams().get("model");

            // If either parameter is missing, the grid and the model field are left as they are.
            if (StringUtils.isEmpty(exescope)) {
                return;
            }
            if (StringUtils.isEmpty(model)) {
                return;
            }
            Map<String, List<String>> exescopeMap = JsonUtils.readValue(exescope,
                    new TypeReference<Map<String, List<String>>>() {
                    });
            Iterator<Map.Entry<String, List<String>>> iterator = exescopeMap.entrySet().iterator();
            // model must be numeric text; Long.valueOf throws otherwise, and the exception is
            // handled by the catch at the end.
            this.getView().getModel().setValue("model", Long.valueOf(model));
            // 获取模型缓存工具
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.valueOf(model));

            // The grid is cleared and one row is pre-created per map entry inside
            // beginInit/endInit, so the rows exist before any of them is filled.
            this.getModel().beginInit();
            this.getModel().deleteEntryData("entryentity");
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", exescopeMap.size());
            // i indexes the pre-created rows and advances only after a row is filled, so an entry
            // whose dimension is not found leaves its row for the next entry.
            int i = 0;
            this.getModel().endInit();

            while (iterator.hasNext()) {
                Map.Entry<String, List<String>> next = iterator.next();
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rows[i]);
                Dimension dimension = modelCache.getDimension(next.getKey());
                if (dimension == null) {
                    continue;
                }
                // Each member key is resolved through any view of the dimension; a missing member
                // shows a localized "member deleted" text carrying its key, so the name list keeps
                // the same length and order as the stored keys.
                List<String> scopeNames = next.getValue().stream().map(x -> {
                    Member member = modelCache.getMemberByAnyView(dimension.getNumber(), x);
                    return member != null ? member.getName() :
                            ResManager.loadResFormat("%1成员已被删除", "RuleInstanceScopeListPlugin_0", "epm-eb-formplugin", new Object[]{x});
                }).collect(Collectors.toList());

                rowEntity.set("dimsion", dimension.getName());
                rowEntity.set("dimnumber", dimension.getNumber());
                // scopename holds the display names and scope holds the original keys, both as
                // JSON arrays in matching order.
                rowEntity.set("scopename", JsonUtils.getJsonString(scopeNames));
                rowEntity.set("scope", JsonUtils.getJsonString(next.getValue()));
                i++;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleInstanceScopeListPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();

            // Item keys other than these two do nothing; a null key throws in the switch and is
            // handled by the catch below.
            switch (itemKeyString) {
                case "relation_graph":
                    // 关联视图
                    //获取选中行
                    BillList billList = (BillList) this.getControl("billlistap");
                    ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                    // Exactly one selected row is required; no selection or several rows fall
                    // through to the tip notification.
                    if (!CollectionUtils.isEmpty(listSelectedRowCollection) && listSelectedRowCollection.size() == 1) {
                        // The list's primary key is passed on as the rule-instance detail id.
                        Long ruleInstanceIdDetailLong = ObjUtils.getLong(listSelectedRowCollection.get(0).getPrimaryKeyValue());
                        // 打开关系图
                        RelationGraphService.openRelationGraphByRuleInstanceDetailIdLong(this.getView(), ruleInstanceIdDetailLong);
                        return;
                    }
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行查看规则执行实例详情。",
                            "RelationGraphPlugin_12", "epm-eb-formplugin", new Object[0]));
                    return;
                case "recalculate":
                    // 重新计算
                    BillList billList2 = (BillList) this.getControl("billlistap");
                    ListSelectedRowCollection listSelectedRowCollection2 = billList2.getSelectedRows();
                    if (!CollectionUtils.isEmpty(listSelectedRowCollection2) && listSelectedRowCollection2.size() == 1) {
                        // With exactly one selected row this set holds a single id, so queryOne
                        // returns that detail row.
                        Set<Long> ids = listSelectedRowCollection2.stream().map(x -> ObjUtils.getLong(x.getPrimaryKeyValue())).collect(Collectors.toSet());
                        DynamicObject ruleLogDetail = QueryServiceHelper.queryOne("eb_rule_instance_detail",
                                "logid,rule.id,exescope",
                                new QFilter("id", "in", ids).toArray());
                        // The detail's logid points to the parent instance, which supplies the
                        // model, dataset (bizmodel), template, template scope and current
                        // organization used below.
                        DynamicObject ruleLog = QueryServiceHelper.queryOne("eb_rule_instance",
                                "templatescope,bizmodel,model,template,curentorg",
                                new QFilter("id", "=", ruleLogDetail.get("logid")).toArray());
                        Long modelId = ruleLog.getLong("model");
                        Long datasetId = ruleLog.getLong("bizmodel");
                        Long templateId = ruleLog.getLong("template");
                        String json = ruleLog.getString("templatescope");
                        Map<String, Set<String>> tempScope = JsonUtils.readValue(json,
                                new TypeReference<Map<String, Set<String>>>() {
                                });
                        String currentOrg = ruleLog.getString("curentorg");
                        // Only the text before the first '-' is used as the entity member key,
                        // e.g. "A-B" gives "A"; it is looked up in the entity view bound to this
                        // dataset.
                        String[] split = currentOrg.split("-");
                        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                        Map<String, Long> viewIds = modelCache.getViewsByDataSet(datasetId);
                        Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(),
                                viewIds.get(SysDimensionEnum.Entity.getNumber()), split[0]);
                        if (member == null) {
                            throw new KDBizException(
                                    ResManager.loadKDString("当前组织不存在。", "RuleInstanceListPlugin_5",
                                            "epm-eb-formplugin", new Object[0]));
                        }

                        // Rules come from the local cache for the business model linked to the
                        // dataset; Collectors.toMap throws if two cached rules share an id.
                        Long bizCtrlId = modelCache.getBusModelByDataSet(datasetId);
                        List<RuleDto> allEnableRuleDto = RuleCacheService
                                .getInstance().listRuleFromLocalCache(bizCtrlId).getRuleDtoList();
                        List<RuleBo> allEnableRule =
                                allEnableRuleDto.stream().map(RuleBo::new).collect(Collectors.toList());

                        Map<Long, RuleBo> allEnableRuleMap =
                                allEnableRule.stream().collect(Collectors.toMap(RuleBo::getId, e -> e));
                        RuleBo exeRule = allEnableRuleMap.get(ruleLogDetail.getLong("rule.id"));

                        // The dependency graph is built from all enabled rules, not only the
                        // executed one, and is used to collect the rules that run with it.
                        MutableGraph<GraphNode> graph =
                                RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);
                        String exeScopeJson = ruleLogDetail.getString("exescope");
                        // Recalculation needs the stored execution scope; without it the action
                        // stops with a business error.
                        if (StringUtils.isEmpty(exeScopeJson)) {
                            throw new KDBizException(ResManager.loadKDString("执行范围为空:", "RuleInstanceDetailListPlugin_7",
                                    "epm-eb-formplugin", new Object[0]));
                        }
                        Map<String, Set<String>> leafScope = JsonUtils.readValue(exeScopeJson,
                                new TypeReference<Map<String, Set<String>>>() {
                                });

                        RuleExecutionContext ctx = new RuleExecutionContext();
                        ctx.setTotalGraph(graph);
                        // The same graph is passed as the working graph and, through ctx, as the
                        // total graph; the result is the set of rule ids to calculate.
                        Set<Long> ruleIds = RuleExecutionService.getInstance().
                                getOffsetRuleId(exeRule, graph, graph, ctx);
                        // Ids other than the executed rule's are handed to unionOffsetLeft
                        // together with leafScope, the rule map and the model cache.
                        if (ruleIds.size() > 1) {
                            Set<Long> offsetRuleIds =
                                    ruleIds.stream().filter(e -> !e.equals(exeRule.getId())).collect(Collectors.toSet());
                            RuleExecutionService.getInstance().unionOffsetLeft(offsetRuleIds, leafScope, exeRule,
                                    allEnableRuleMap, modelCache);
                        }
                        // Only rules whose ids were returned are calculated, kept in the order of
                        // the cached list.
                        List<RuleDto> ruleDtos = allEnableRule.stream().filter(e -> ruleIds.contains(e.getId()))
                                .map(RuleBo::getRuleDto).collect(Collectors.toList());
                        // The scope is calculated and saved first; its leaf cells are queried only
                        // afterwards, so the chain started below gets cells read after the save.
                        OlapCommService.getInstance().calcAndSave(new AlgoCalcRequest(modelId, datasetId,
                                leafScope, ruleDtos));
                        List<BGCell> leafCells = OlapCommService.getInstance().queryLeafList(new QueryRequest(modelId,
                                datasetId, leafScope));
                        // The chain runs in REPEAT_CALC mode with the instance's template, the
                        // resolved organization member id and the template scope.
                        RuleExecutionService.getInstance().executeRuleChain(new RuleTemplateInfo(modelId, templateId,
                                member.getId(), tempScope), datasetId, modelId, leafCells,
                                RuleExecuteTypeEnum.REPEAT_CALC.getType());
                        this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。",
                                "ExecuteRuleProcessPlugin_1", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条规则执行实例。",
                            "RelationGraphPlugin_2", "epm-eb-formplugin", new Object[0]));
                    return;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleInstanceScopeListPlugin#itemClick", e);
        }
    }
}
