/*
 * Backs the list of rule execution detail rows, sorted by id, with one hyperlink and two toolbar
 * actions. Clicking the exescope cell opens a scope form in a new tab. That form receives the
 * model custom parameter this list was opened with and the row's stored scope JSON. The
 * relation_graph button opens a relation graph for one selected detail row. The recalculate button
 * reads the selected detail and its parent instance, resolves the organization and enabled rules
 * from the model cache, widens the scope with offset rules, recalculates and saves OLAP data, then
 * re-runs the rule chain over the resulting leaf cells.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.graph.MutableGraph;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleExecutionContext;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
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

public class RuleInstanceDetailListPlugin extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		// Only the sort order is set here; limiting rows to one instance comes from the logId
		// QFilter that the opening list passes in.
		e.setOrderBy("id");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without registering the toolbar, itemClick below would never receive button clicks.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// The model id arrives as a custom parameter from the form that opened this list and is
		// forwarded unchanged to the scope form.
		String model = (String)this.getView().getFormShowParameter().getCustomParam("model");
		if ("exescope".equals(args.getHyperLinkClickEvent().getFieldName())) {
			// Cancelling stops the platform's default hyperlink handling, so only the scope form
			// opens.
			args.setCancel(true);
			Object objId = this.getFocusRowPkId();
			// The scope JSON is read from a fresh load of the focused row rather than from the
			// list cell.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(objId, "eb_rule_instance_detail");
			String exescope = dynamicObject.getString("exescope");
			FormShowParameter lsp = new FormShowParameter();
			lsp.setFormId("eb_rule_scope");
			lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			lsp.setCustomParam("model", model);
			lsp.setCustomParam("exescope", exescope);
			lsp.setCloseCallBack(new CloseCallBack(this, "exescope"));
			this.getView().showForm(lsp);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Every exception in either action, including the KDBizException raised for a missing
		// organization or an empty scope, goes to CommonServiceHelper.dealException instead of
		// propagating.
		try {
		super.itemClick(evt);
		String itemKeyString = evt.getItemKey();
		switch (itemKeyString) {
		case "relation_graph":
			// 获取列表选中的数据
			final BillList billList = (BillList) getControl("billlistap");
			ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
			// Exactly one row must be selected; zero or several rows only show a tip and stop.
			if (CollectionUtils.isEmpty(listSelectedRowCollection) || listSelectedRowCollection.size() != 1) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择一行查看规则执行实例详情。", "RelationGraphPlugin_12", "epm-eb-formplugin"));
				return;
			}
			Long ruleInstanceIdDetailLong = ObjUtils.getLong(listSelectedRowCollection.get(0).getPrimaryKeyValue());
			RelationGraphService.openRelationGraphByRuleInstanceDetailIdLong(this.getView(), ruleInstanceIdDetailLong);
			break;
		case "recalculate":
			// 获取列表选中的数据
			 BillList billList1 = (BillList) getControl("billlistap");
			ListSelectedRowCollection listSelectedRowCollection1 = billList1.getSelectedRows();
			if (CollectionUtils.isEmpty(listSelectedRowCollection1) || listSelectedRowCollection1.size() != 1) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择一条规则执行实例。", "RelationGraphPlugin_2", "epm-eb-formplugin"));
				return;
			}
			// Because of the check above the set holds one id, so queryOne with the in filter
			// returns that detail row.
			Set<Long> ids = listSelectedRowCollection1
					.stream()
					.map(x -> ObjUtils.getLong(x.getPrimaryKeyValue())).collect(Collectors.toSet());
			// 重新重算
			DynamicObject ruleLogDetail = QueryServiceHelper.queryOne(
					"eb_rule_instance_detail",
					"logid,rule.id,exescope",
					new QFilter("id", "in", ids).toArray());
			// The parent instance row, found through the detail's logid, supplies the model,
			// dataset, template, template scope and current organization.
			DynamicObject ruleLog = QueryServiceHelper.queryOne(
					"eb_rule_instance",
					"templatescope,bizmodel,model,template,curentorg",
					new QFilter("id", "=", ruleLogDetail.get("logid")).toArray());
			Long modelId = ruleLog.getLong("model");
			Long datasetId = ruleLog.getLong("bizmodel");
			Long templateId = ruleLog.getLong("template");
			String json = ruleLog.getString("templatescope");
			// The template scope is parsed as a map from a key to a set of strings and is only
			// passed on to RuleTemplateInfo for the chain run.
			Map<String, Set<String>> tempScope =
					(Map<String, Set<String>>) JsonUtils.readValue(json, new TypeReference<Map<String, Set<String>>>() {});
			String currentOrg = ruleLog.getString("curentorg");
			// Only the text before the first hyphen is used as the entity member number; for
			// example A01-North gives A01, and a value with no hyphen is used whole.
			String[] split = currentOrg.split("-");

			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
			Map<String, Long> viewIds = modelCache.getViewsByDataSet(datasetId);
			// The member is looked up in the entity dimension view bound to this dataset.
			Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), viewIds.get(SysDimensionEnum.Entity.getNumber()), split[0]);
			if(member == null){
				throw new KDBizException(ResManager.loadKDString("当前组织不存在。","RuleInstanceListPlugin_5", "epm-eb-formplugin"));
			}

			// Enabled rules come from the local rule cache of the business model mapped to the
			// dataset. Each RuleDto is wrapped in a RuleBo and indexed by id, and Collectors.toMap
			// throws on a duplicate id.
			Long bizCtrlId = modelCache.getBusModelByDataSet(datasetId);
			List<RuleDto> allEnableRuleDto =
					RuleCacheService.getInstance().listRuleFromLocalCache(bizCtrlId).getRuleDtoList();
			List<RuleBo> allEnableRule =
					allEnableRuleDto.stream().map(RuleBo::new).collect(Collectors.toList());
			Map<Long, RuleBo> allEnableRuleMap =
					allEnableRule.stream().collect(Collectors.toMap(RuleBo::getId, e -> e));
			// The rule that produced this detail row is picked from that map by the detail's
			// rule.id.
			RuleBo exeRule = allEnableRuleMap.get(ruleLogDetail.getLong("rule.id"));

			// 图信息
			MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);
			String exeScopeJson = ruleLogDetail.getString("exescope");
			if(StringUtils.isEmpty(exeScopeJson)){
				throw new KDBizException(ResManager.loadKDString("执行范围为空:","RuleInstanceDetailListPlugin_7", "epm-eb-formplugin"));
			}
			// leafScope is the scope that both the recalculation and the later leaf query run on.
			Map<String, Set<String>> leafScope =
					(Map<String, Set<String>>) JsonUtils.readValue(exeScopeJson, new TypeReference<Map<String, Set<String>>>() {});
			// 规则获取
			RuleExecutionContext ctx = new RuleExecutionContext();
			ctx.setTotalGraph(graph);
			// The whole graph is passed as both graph arguments. The size check treats a single id
			// as the executed rule alone; when more come back, the others minus the executed rule
			// are merged into leafScope through unionOffsetLeft.
			Set<Long> ruleIds =
					RuleExecutionService.getInstance().getOffsetRuleId(exeRule, graph, graph, ctx);
			if (ruleIds.size() > 1) {
				Set<Long> offsetRuleIds = ruleIds.stream().filter(e -> !e.equals(exeRule.getId())).collect(Collectors.toSet());
				RuleExecutionService.getInstance().unionOffsetLeft(offsetRuleIds, leafScope, exeRule, allEnableRuleMap, modelCache);
			}
			// Rules to run keep the order of the cached rule list, filtered to the ids found
			// above.
			List<RuleBo> ruleDtos =
					allEnableRule.stream().filter(e -> ruleIds.contains(e.getId())).collect(Collectors.toList());
			// 数据重算
			List<RuleDto> executeRuleDtos = ruleDtos.stream().map(RuleBo::getRuleDto).collect(Collectors.toList());
			// Data for the scope is recalculated and saved before the leaf cells are queried, so
			// the chain below works on the recalculated values.
			OlapCommService.getInstance().calcAndSave(new AlgoCalcRequest(modelId, datasetId, leafScope, executeRuleDtos));

			List<BGCell> leafCells = OlapCommService.getInstance().queryLeafList(new QueryRequest(modelId, datasetId, leafScope));

			// The chain runs with the REPEAT_CALC execution type, using the instance's template,
			// its template scope and the resolved organization member id.
			RuleExecutionService.getInstance().executeRuleChain(
					new RuleTemplateInfo(modelId, templateId, member.getId(), tempScope),
					datasetId,modelId, leafCells, RuleExecuteTypeEnum.REPEAT_CALC.getType());
			getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "ExecuteRuleProcessPlugin_1", "epm-eb-formplugin"));
			break;
		}
		}catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleInstanceDetailListPlugin#itemClick", e);
		}
	}
}
