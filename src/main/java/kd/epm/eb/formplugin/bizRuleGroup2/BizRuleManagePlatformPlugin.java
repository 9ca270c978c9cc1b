/*
 * Backs a business-rule console form where the user picks a model, then a business model, then
 * rules, and runs diagnostics from toolbar items. itemClick sends each item key to one private
 * action and turns any exception into a KDBizException after logging it. Actions read the
 * selection through getModelId and getBussModelId, which throw when nothing is picked, so those
 * fields must be filled before any action runs. getRuleExecSeq fills the "entryentity" grid, and
 * createRuleCase later reads rule ids from that grid in row order. propertyChanged clears the
 * outputs that depend on a selection whenever that selection changes.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.google.common.collect.Lists;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 业务规则管理操作台
 */
public class BizRuleManagePlatformPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Used by itemClick to record the full stack trace before the exception is rethrown with only
	 * its message.
	 */
	private static final Log log = LogFactory.getLog(BizRuleManagePlatformPlugin.class);

	public static final String MODEL = "model";

	public static final String BUSS_MODEL = "bussmodel";

	/**
	 * Toolbar whose items trigger get_rule_exec_seq and related actions; registered in
	 * registerListener together with the two other toolbar keys below.
	 */
	public static final String RULEEXECSEQ_TOOLBARAP = "ruleexecseqtoolbarap";
 	
	public static final String GET_RULE_EXEC_SEQ = "get_rule_exec_seq";
	
	public static final String CHECK_RULESCOPE = "checkrulescope";

	public final static String DEL_LOCKRULE = "dellockrule";
	
	/**
	 * Text field that receives the rule numbers produced by getRuleExecSeq, one per line.
	 */
	public static final String RULE_EXEC_SEQ_JSON = "rule_exec_seq_json";

	public static final String RULE_NUMBER = "rulenumber";
	public static final String RULE_NAME = "rulename";

	public static final String MUL_RULE = "mulrule";

	/**
	 * Grid column holding the rule id; createRuleCase reads it from every row.
	 */
	public static final String RULE_ID = "ruleid";
	
	public static final String GET_RULE_RANGE = "get_rule_range";
	
	/**
	 * Text field filled by getRuleRange with one JSON object per selected rule.
	 */
	public static final String RULE_RANGE_JSON = "rule_range_json";
	
	public static final String RULE_RANGE_TOOL_BAR_AP = "rulerangetoolbarap";

	public static final String CREATE_RULE_CASE = "createrulecase";
	
	
	public static final String EXEC_RULE_CASE_TOOL_BAR_AP = "execrulecasetoolbarap";
	
	/**
	 * Text field the user fills with a JSON object that execRuleCase parses into a map.
	 */
	public static final String EXEC_RULE_CASE_JSON = "exec_rule_case_json";

	public static final String EXEC_RULE_CASE = "exec_rule_case";
	



	@Override
	public void registerListener(EventObject e) {
		// Registers the three toolbars for item clicks, and this plugin as F7 listener on model,
		// bussmodel and mulrule, so that beforeF7Select can narrow each lookup list.
		super.registerListener(e);
		addItemClickListeners(new String[]{
				RULEEXECSEQ_TOOLBARAP, RULE_RANGE_TOOL_BAR_AP, EXEC_RULE_CASE_TOOL_BAR_AP
		});
		BasedataEdit model = this.getControl(MODEL);
		model.addBeforeF7SelectListener(this);

		BasedataEdit bussModel = this.getControl(BUSS_MODEL);
		bussModel.addBeforeF7SelectListener(this);

		MulBasedataEdit mulRule = this.getControl(MUL_RULE);
		mulRule.addBeforeF7SelectListener(this);
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKeyString = evt.getItemKey();
		switch (itemKeyString) {
			case GET_RULE_EXEC_SEQ:
				try {
					this.getRuleExecSeq();
				} catch (Exception e) {
					log.error("getRuleExecSeq-error:", e);
					throw new KDBizException(e.getMessage());
				}
				break;
			case GET_RULE_RANGE:
				try {
					this.getRuleRange();
				} catch (Exception e) {
					log.error("getRuleRange-error:", e);
					throw new KDBizException(e.getMessage());
				}
				break;
			case CREATE_RULE_CASE:
				try {
					this.createRuleCase();
				} catch (Exception e) {
					log.error("createRuleCase-error:", e);
					throw new KDBizException(e.getMessage());
				}
				break;
			case CHECK_RULESCOPE:
				try {
					this.checkRuleScope();
				} catch (Exception e) {
					log.error("checkRuleScope-error:", e);
					throw new KDBizException(e.getMessage());
				}
				break;
			case DEL_LOCKRULE:
				try {
					this.delLockRule();
				} catch (Exception e) {
					log.error("delLockRule-error:", e);
					throw new KDBizException(e.getMessage());
				}
				break;
			case EXEC_RULE_CASE:
				try {
					this.execRuleCase();
				} catch (Exception e) {
					log.error("execRuleCase-error:", e);
					throw new KDBizException(e.getMessage());
				}
				break;
			default:
				break;
		}
	}

	private void execRuleCase() {
		// The parameter text comes straight from the form field; an empty field stops here with a
		// tip instead of calling the service.
		String paramStr = (String) this.getModel().getValue(EXEC_RULE_CASE_JSON);
		if (StringUtils.isEmpty(paramStr)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("参数为空,请检查。", "RuleExecCaseService_0", "epm-eb-mservice"));
			return;
		}
		Map<String, Object> param = JSONUtils.parse(paramStr, Map.class);
		Object result = DispatchServiceHelper.invokeBizService("epm", "eb", "RuleExecCaseService",
				"executeRuleExecCase", new Object[]{param});
		// Feedback is shown only when the service returns an ApiResult; any other return value
		// ends the action with no notification.
		if (result instanceof ApiResult) {
			ApiResult apiResult = (ApiResult) result;
			if (apiResult.getSuccess()) {
				this.getView().showSuccessNotification(apiResult.getMessage());
			} else {
				this.getView().showTipNotification(apiResult.getMessage());
			}
		}
	}

	private void createRuleCase() {
		Long model = this.getModelId();
		Long bizModel = this.getBussModelId();
		// Depends on the grid filled by getRuleExecSeq; if that action has not been run, or the
		// selection has since changed and cleared the grid, this throws.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if (CollectionUtils.isEmpty(entryEntity)) {
			throw new KDBizException(
					ResManager.loadKDString("无可生成执行方案的规则", "RuleManagePlugin3_59", "epm-eb-formplugin"));
		}
		// Ids are collected in grid row order, which is the order passed to createExecCaseByOrder.
		List<Long> bizRuleIds = entryEntity.stream().map(e -> e.getLong(RULE_ID)).collect(Collectors.toList());
		RuleCaseService.getInstance().createExecCaseByOrder(bizRuleIds, model,bizModel);
		this.getView().showSuccessNotification(
				ResManager.loadKDString("生成规则执行方案成功", "BizRuleManagePlatformPlugin_6", "epm-eb-formplugin"));
	}

	private void getRuleRange() {
		long bussModelId = getBussModelId();
		// Only rules present in the local cache for the business model are considered; an empty
		// cache list fails before the user's selection is checked.
		List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(bussModelId)
				.getRuleDtoList();
		if (allEnableRuleDto.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("无已发布规则", "BizRuleManagePlatformPlugin_3", "epm-eb-formplugin"));
		}
		DynamicObjectCollection mulRules = (DynamicObjectCollection) this.getModel().getValue(MUL_RULE);
		if (mulRules == null || mulRules.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("请先选择规则", "BizRuleManagePlatformPlugin_4", "epm-eb-formplugin"));
		}
		// Rows of the multi-select field hold the referenced rule's id under "fbasedataid.id".
		Set<Long> mulRuleIds = mulRules.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toSet());
		// Selected ids with no matching cached rule are dropped silently, so the output can hold
		// fewer rules than were selected.
		List<RuleDto> mulRuleDtoList = allEnableRuleDto.stream().filter(e -> mulRuleIds.contains(e.getId())).collect(Collectors.toList());
		StringBuilder stringBuilder = new StringBuilder();
		for(RuleDto rule: mulRuleDtoList){
			stringBuilder.append(JSONUtils.toString(rule)).append("\n");
		}
		this.getModel().setValue(RULE_RANGE_JSON, stringBuilder.toString());
		this.getView().showSuccessNotification(
				ResManager.loadKDString("解析规则范围成功", "BizRuleManagePlatformPlugin_5", "epm-eb-formplugin"));
	}


	private void getRuleExecSeq() {
		long bussModelId = getBussModelId();
		List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(bussModelId)
				.getRuleDtoList();
		if (allEnableRuleDto.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("无已发布规则", "BizRuleManagePlatformPlugin_3", "epm-eb-formplugin"));
		}
		// Builds a graph from every cached rule of the business model, not only the selected ones.
		MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);
		List<GraphNode> sortList = Lists.newArrayList();
		// Each pass appends the nodes returned by getZeroNodes and removes them from the graph, so
		// the list grows pass by pass until the graph is empty; within one pass the order is the
		// iteration order of the returned set.
		while (!graph.nodes().isEmpty()) {
			Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(graph);
			sortList.addAll(zeroNodes);
			zeroNodes.forEach(e -> graph.removeNode(e));
		}

		List<String> collect = sortList.stream().map(GraphNode::getNodeNumber).collect(Collectors.toList());
		// The text field and the grid are filled from the same sortList, so line i of the text
		// matches row i of the grid.
		this.getModel().setValue(RULE_EXEC_SEQ_JSON, StringUtils.join(collect, "\n"));

		// Old rows are removed first so a second run does not append to the rows of the first.
		this.getModel().deleteEntryData("entryentity");
		IDataModel dataModel = this.getModel();
		// Rows are created between beginInit and endInit, then updateView pushes the refilled grid
		// to the client.
		dataModel.beginInit();
		for (GraphNode obj : sortList) {
			int newRowIndex = dataModel.createNewEntryRow("entryentity");
			dataModel.setValue(RULE_NUMBER, obj.getNodeNumber(), newRowIndex);
			dataModel.setValue(RULE_NAME, obj.getNodeName(), newRowIndex);
			dataModel.setValue(RULE_ID, obj.getNodeId(), newRowIndex);
		}
		dataModel.endInit();
		this.getView().updateView("entryentity");
		this.getView().showSuccessNotification(
				ResManager.loadKDString("获取规则执行顺序成功", "BizRuleManagePlatformPlugin_2", "epm-eb-formplugin"));
	}
	
	/**
	 * 检查规则控制范围
	 */
	private void  checkRuleScope() {
		Long modelId = this.getModelId();
		List<Long> bizmodelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId);
	    // With no business models under the model the check ends silently, without any
	    // notification.
	    if(CollectionUtils.isEmpty(bizmodelIds)) {
			return;
		}
		//逐个业务模型检查规则的适用范围是否重叠
		for (Long bussModelId : bizmodelIds) {
			List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(bussModelId, true, null);
			RuleUtils.checkScopeOfApplicationOverlap(ruleDtoList, null);
		}
	}
	
	  /**
     * 删除所选体系、业务模型下的多维锁定规则
     */
    private void delLockRule() {
    	Long modelId = this.getModelId();
    	Long bizModel = this.getBussModelId();
		// The model cache is fetched once and shared by every dropLockRule call below.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(MODEL,QCP.equals, modelId);
        qfBuilder.add("bizmodel",QCP.equals, bizModel);
		// Only lock cases matching both the selected model and business model are dropped.
		DynamicObjectCollection caseList = QueryServiceHelper.query("bgmd_datalockcase","id",qfBuilder.toArray());//查询所有多维锁定方案
		for (DynamicObject caseObj : caseList) {
			DataLockService.getInstance().dropLockRule(caseObj.getLong("id"),bizModel,modelCache);//删除多维锁定规则相关内容
		}
		// The cache is cleared once, after every case has been dropped.
		DataLockService.getInstance().clearCache(modelId,bizModel);//清理多维锁定缓存

		this.getView().showSuccessNotification(
				ResManager.loadKDString("删除多维锁定规则成功。", "BizRuleManagePlatformPlugin_7", "epm-eb-formplugin"));
    }
	
	
    private long getBussModelId() {
    	 // Returns a primitive long; a missing business model throws instead of yielding null or
    	 // zero.
    	 DynamicObject bussModel  = (DynamicObject)this.getModel().getValue(BUSS_MODEL);
         if(bussModel ==null) {
         	 throw new KDBizException(ResManager.loadKDString("请先选择业务模型", "BizRuleManagePlatformPlugin_0", "epm-eb-formplugin"));
         }
         return bussModel.getLong("id");
    }


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String nameString = e.getProperty().getName();
		switch (nameString) {
			case "model": {
				this.getModel().setValue(BUSS_MODEL, null);
				this.getModel().setValue(RULE_EXEC_SEQ_JSON, null);
				this.getModel().deleteEntryData("entryentity");
				this.getModel().setValue(MUL_RULE, null);
				this.getModel().setValue(RULE_RANGE_JSON, null);
				break;
			}
			case "bussmodel": {
				this.getModel().setValue(RULE_EXEC_SEQ_JSON, null);
				this.getModel().deleteEntryData("entryentity");
				this.getModel().setValue(MUL_RULE, null);
				this.getModel().setValue(RULE_RANGE_JSON, null);
				break;
			}
			case "mulrule":
				this.getModel().setValue(RULE_RANGE_JSON, null);
				break;
			default:
				break;
		}
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if (MODEL.equals(key)) {
			PluginUtils.setModelFilter(e, this.getView());
		}else if (BUSS_MODEL.equals(key)) {
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			// Starts from the filters already set on the control, or a new list when there are
			// none, and adds the model condition to them.
			List<QFilter> qFilterList = ((BasedataEdit)this.getControl(BUSS_MODEL)).getQFilters();
			if (qFilterList == null){
				qFilterList = new ArrayList<>(16);
			}
			qFilterList.add(new QFilter("model", QCP.equals, this.getModelId()));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}
		else if (MUL_RULE.equals(key)) {
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			 // Rules are limited to the selected model and to those whose bizctrlrange equals the
			 // selected business model.
			 QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
			 qFilter.and(new QFilter("bizctrlrange", QCP.equals,this.getBussModelId()));//控制范围
			 qFilter.and(new QFilter("status", QCP.equals,"1"));//已发布
			 // Replaces the filter of the existing list filter parameter rather than creating a
			 // new parameter as the business-model branch does.
			 showParameter.getListFilterParameter().setFilter(qFilter);

		}
		
	}
	
	
	@Override
	public Long getModelId() {
		DynamicObject model = getSelModel();
		if (model != null) {
			return model.getLong("id");
		}
		throw new KDBizException(ResManager.loadKDString("请先选择体系", "BizRuleManagePlatformPlugin_1", "epm-eb-formplugin"));
	}
	
	public DynamicObject getSelModel() {
		// Any value that is not a DynamicObject, including an empty field, is reported as no
		// selection.
		Object obj = this.getModel().getValue(MODEL);
		if (obj instanceof DynamicObject) {
			return (DynamicObject) obj;
		}
		return null;
	}
}
