/*
 * Drives a wizard-style edit form for a rule-execution case, where the chosen case type decides
 * the path. Type "1" goes from the start page to a Rule page for picking business rules and
 * narrowing each rule's member range. Any other type goes to a Range page of dimension member
 * ranges, then to a Generate page that saves and dispatches rule generation. State lives in the
 * data model: the currStep field, three entry grids and JSON columns of member conditions. Events
 * rebuild grids, recount members and refresh the Cartesian-product label. Saving validates the
 * current step, checks that the number is unique and rule status, and rewrites member-quote
 * references.
 */
package kd.epm.eb.formplugin.ruleexec;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GenCopyUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecGenCaseRequest;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.ExecCaseWizardStepEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.util.ExecuteRuleUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Besides the form events, the plugin is also the F7 listener for the rule name field and the
 * row-click listener for the selected-rule grid; registerListener wires both roles to this
 * instance.
 */
public class RuleExecCaseEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
	private static final String CURR_CARD = "currCard";

	/**
	 * Entry key of the dimension range grid on the Range page; each row holds dimnumber, a display
	 * string in members, the member count, the view and the conditions serialized in memberjson.
	 */
	private static final String RANGEENTITY = "rangeentity";

	/**
	 * Entry key of the selected-rule grid; each row stores rulename, rulenumber, rulestatus and
	 * rangejson, the JSON map of per-dimension member conditions the user narrowed for that rule.
	 */
	private static final String SELECTRULEENTITY = "selectruleentity";

	/**
	 * Entry key of the per-rule range grid, rebuilt from whichever selected-rule row has focus and
	 * cleared again on stepping back, on row deletion and before the form closes.
	 */
	private static final String RULERANGEENTITY = "rulerangeentity";

	/**
	 * Shared by the toolbar item key and the close-callback action id, so the template picker's
	 * result is routed back by the same string.
	 */
	private static final String SELECT_TEMPLATE = "select_template";
	private static final String RELATION_SORT = "relation_sort";

	/**
	 * Key of the boolean switch allowing unreleased rules: while it is false the rule pickers list
	 * only rules with status true, and saving with an unreleased rule is cancelled.
	 */
	private static final String ALLOW_DISABLE = "allowdisable";

	/**
	 * The three id getters read the id of a basedata field; the model and business-model ids feed
	 * every rule filter and cache lookup, and the dataset id drives how the range grid is rebuilt.
	 */
	@Override
	public Long getModelId() {
		return (Long) getValue("model", "id");
	}

	public Long getBizModelId() {
		return (Long) getValue("bizmodel", "id");
	}

	public Long getDataSetId() {
		Long dataSetId = (Long) getValue("dataset", "id");
		return dataSetId;
	}

	/**
	 * Registers the three toolbars, the click buttons, the F7 hook on rulename and both row-click
	 * and hyperlink listeners on the selected-rule grid; an exception is passed to
	 * CommonServiceHelper.dealException rather than thrown out of the event, the pattern each
	 * handler below follows.
	 */
	@Override
	public void registerListener(EventObject e) {
		try {
			super.registerListener(e);
			addItemClickListeners("toolbarap1", "toolbarap2", "toolbarap3");
			addClickListeners("members", "rulemembers", "updaterule");
			BasedataEdit bizrules = this.getControl("rulename");
			bizrules.addBeforeF7SelectListener(this);
			EntryGrid eg = (EntryGrid) this.getControl("selectruleentity");
			eg.addRowClickListener(this);
			eg.addHyperClickListener(this);
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this,
					"RuleExecCaseEditPlugin#registerListener", ex);
		}
	}

	@Override
	public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
		try {
			String key = beforeF7SelectEvent.getProperty().getName();
			// Only the rule name field gets extra filtering; every other F7 opens with its default
			// list.
			if ("rulename".equals(key)) {
				beforeF7BizRule(beforeF7SelectEvent);
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseEditPlugin#beforeF7Select",
					e);
		}
	}

	/**
	 * Reuses the filters already on the basedata edit, creating a list when there are none, then
	 * restricts the pick list to rules whose control range holds the current business model and
	 * which belong to the same model.
	 */
	public void beforeF7BizRule(BeforeF7SelectEvent event) {
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		List<QFilter> filters = ((BasedataEdit) event.getSource()).getQFilters();
		if (filters == null) {
			filters = new ArrayList<>(16);
		}
		//只查产品范围包含该业务模型的规则
		filters.add(new QFilter("bizctrlrange", "=", this.getBizModelId()));
		//同一个模型下的规则
		filters.add(new QFilter("model", "=", this.getModelId()));
		// With the switch off the list also requires status true, matching the check in
		// beforeDoOperation that refuses to save unreleased rules.
		Boolean allowDisable = (Boolean) this.getModel().getValue(ALLOW_DISABLE);
		if (!allowDisable) {
			filters.add(new QFilter("status", "=", true));
		}

		showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
	}

	/**
	 * Clicking a selected-rule row rebuilds the rule range grid for the newly focused rule, but
	 * only on the Rule page, where that grid is visible.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		try {
			// 当前卡片
			ExecCaseWizardStepEnum currStep = this.getCurrStep();

			//刷新规则执行范围
			if (currStep == ExecCaseWizardStepEnum.Rule) {
				proChangeRuleNamesToRuleRangeEntity();
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseEditPlugin#entryRowClick", e);
		}

	}

	/**
	 * For a new record, starts the wizard at the first step of the list for the chosen type and
	 * fills model and business model from the custom form parameters modelId and bizmodelid; the
	 * step number is stored in currStep, which getCurrStep reads back.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			// 类型
			String type = (String) this.getModel().getValue("type");
			RuleExecCaseTypeEnum typeEnum = RuleExecCaseTypeEnum.getByType(type);
			// 向导
			List<ExecCaseWizardStepEnum> stepEnumList = ExecCaseWizardStepEnum.getWizardStepList(
					typeEnum);
			ExecCaseWizardStepEnum currStep = stepEnumList.get(0);
			// 设置默认值
			this.getModel().setValue("model", this.getCustomFormParam("modelId"));
			this.getModel().setValue("bizmodel", this.getCustomFormParam("bizmodelid"));
			this.getModel().setValue("currStep", currStep.getNumber());

			setAllowDisAbleVisible(typeEnum);
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this,
					"RuleExecCaseEditPlugin#afterCreateNewData", ex);
		}
	}

	/**
	 * Only the RULE type shows the switch and RANGE hides it; any other type leaves the visibility
	 * unchanged.
	 */
	private void setAllowDisAbleVisible(RuleExecCaseTypeEnum typeEnum) {
		if (typeEnum == RuleExecCaseTypeEnum.RULE) {
			this.getView().setVisible(true, ALLOW_DISABLE);
		} else if (typeEnum == RuleExecCaseTypeEnum.RANGE) {
			this.getView().setVisible(false, ALLOW_DISABLE);
		}
	}

	/**
	 * Builds the step bar from the step list of the current type, appending to the options the
	 * control returns, and highlights the given step by its seq; a null step falls back to the
	 * first step of that list, which is also returned.
	 */
	private ExecCaseWizardStepEnum setWizard(ExecCaseWizardStepEnum currStep) {
		// 类型
		String type = (String) this.getModel().getValue("type");
		RuleExecCaseTypeEnum typeEnum = RuleExecCaseTypeEnum.getByType(type);
		List<ExecCaseWizardStepEnum> stepEnumList = ExecCaseWizardStepEnum.getWizardStepList(
				typeEnum);
		if (currStep == null) {
			currStep = stepEnumList.get(0);
		}

		Wizard wizard = this.getControl("wizardap");
		List<StepsOption> stepsOptions = wizard.getStepsOptions();
		this.createStepOption(stepsOptions, stepEnumList);
		wizard.setWizardStepsOptions(stepsOptions);

		this.setCurrWizardStep(currStep.getSeq());

		setAllowDisAbleVisible(typeEnum);
		return currStep;
	}

	/**
	 * Only edit and add-new modes rebuild the page; the order matters because setPageVisible and
	 * setToolbarVisible read the step that setWizard may have defaulted, and the recount and rule
	 * refresh write into the grids shown afterwards.
	 */
	@Override
	public void afterBindData(EventObject e) {
		try {
			super.afterBindData(e);
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			if (OperationStatus.EDIT.equals(status)
					|| OperationStatus.ADDNEW.equals(status)) {
				// 设置页面
				this.setWizard(this.getCurrStep());

				this.setBizModelLabelName();
				// 设置可视
				this.setPageVisible();
				// 设置按钮可用
				this.setToolbarVisible();
				// 重新生成成员集合
				this.rebuildRangeEntityMembersAndSize();
				// 刷新已选规则
				this.rebuildSelectRuleEntity();
				// 生成默认编码、名称
				if (IDUtils.isEmptyLong((Long) this.getModel().getValue("id"))) {
					if (StringUtils.isNotEmpty((String) this.getModel().getValue("number"))) {
						this.setDefaultNameAndNumber();
					}
				}
			}
			// The setValue calls above mark the model as dirty; clearing the flag keeps a form the
			// user has not touched from asking to save on close.
			this.getModel().setDataChanged(false);
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleExecCaseEditPlugin#afterBindData", ex);
		}
	}

	/**
	 * 设置默认编码、名称
	 */
	private void setDefaultNameAndNumber() {
		Set<String> numberSet = new HashSet<>(16);
		Set<String> nameSet = new HashSet<>(16);
		QFilter modelQfilter = new QFilter("model", "=", getModelId());
		DataSet allData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"eb_ruleexeccase", "name, number", new QFilter[]{modelQfilter}, null);
		// The try-with-resources closes the queried DataSet once all rows are read.
		try (DataSet _dataset = allData) {
			while (_dataset.hasNext()) {
				Row row = _dataset.next();
				numberSet.add(row.getString("number"));
				nameSet.add(row.getString("name"));
			}
		}

		OrmLocaleValue oldName = (OrmLocaleValue) this.getModel().getValue("name");
		// Each locale of the multilingual name is adjusted on its own, so every language gets its
		// own distinct value.
		for (Map.Entry<String, String> entry : oldName.entrySet()) {
			oldName.put(entry.getKey(),
					GenCopyUtils.generateCopy(entry.getValue(), nameSet, 50));
		}
		this.getModel().setValue("name", oldName);

		String oldNumber = (String) this.getModel().getValue("number");
		this.getModel().setValue("number",
				GenCopyUtils.generateCopy(oldNumber, numberSet, 50));
	}

	/**
	 * 设置业务模型label名称
	 */
	private void setBizModelLabelName() {
		DynamicObject doj = (DynamicObject) this.getModel().getValue("bizmodel");
		if (doj != null) {
			String bizModelName = doj.getString("name");

			Label label1 = this.getControl("label1");
			label1.setText(ResManager.loadResFormat("业务模型：%1", "RuleCase_8",
					"epm-eb-formplugin", new Object[]{ bizModelName }));

			Label label3 = this.getControl("label3");
			label3.setText(ResManager.loadResFormat("业务模型：%1", "RuleCase_8",
					"epm-eb-formplugin", new Object[]{ bizModelName }));

		}
	}

	/**
	 * 设置可视性
	 */
	private void setToolbarVisible() {
		this.getView().setVisible(false, "btn_up", "btn_down", "btn_save",
				"btn_saveaddnew", "updaterulepanel");

		ExecCaseWizardStepEnum currStep = this.getCurrStep();
		if (currStep == ExecCaseWizardStepEnum.Establish) {
			this.getView().setVisible(true, "btn_down");
		} else if (currStep == ExecCaseWizardStepEnum.Rule) {
			this.getView().setVisible(true, "btn_up", "btn_save", "btn_saveaddnew");
		} else if (currStep == ExecCaseWizardStepEnum.Range) {
			this.getView().setVisible(true, "btn_up", "btn_down", "btn_save");
		} else if (currStep == ExecCaseWizardStepEnum.Generate) {
			this.getView().setVisible(true, "btn_up", "btn_save", "btn_saveaddnew", "updaterulepanel");
		}
	}

	/**
	 * Hides the panel of each wizard step and shows only the current one; changePanel3 then
	 * adjusts the panel the Rule and Generate steps share.
	 */
	private void setPageVisible() {
		// 隐藏所有
		for (ExecCaseWizardStepEnum value : ExecCaseWizardStepEnum.values()) {
			this.getView().setVisible(false, value.getPanelName());
		}
		// 显示当前面板
		ExecCaseWizardStepEnum currStep = this.getCurrStep();
		this.getView().setVisible(true, currStep.getPanelName());
		changePanel3(currStep);
	}

	/**
	 * Rule and Generate reuse childpanel3: Rule shows the selection tools, the rule range grid,
	 * the Cartesian label and the checkbox column, and opens the right split; Generate relabels
	 * it, hides those tools, shows the graph and update controls with the op column, locks the
	 * grid and collapses the right split.
	 */
	private void changePanel3(ExecCaseWizardStepEnum currStep) {
		if (currStep == ExecCaseWizardStepEnum.Rule) { // 规则
			Label label = this.getControl("label2");
			label.setText(ResManager.loadKDString("已选规则", "RuleCase_9",
					"epm-eb-formplugin", new Object[0]));

			Label label4 = this.getControl("label4");
			label4.setText(ResManager.loadKDString("规则执行范围", "RuleCase_10",
					"epm-eb-formplugin", new Object[0]));

			this.getView().setVisible(true, "label5");
			this.getView().setVisible(true, "buttonpanel2");
			this.getView().setVisible(true, "select_rule", "delrow", "moveup", "movedown", SELECT_TEMPLATE, RELATION_SORT);

			this.getView().setVisible(false, "topologygraph", "updaterule", "updatedetail");

			this.getView().setVisible(true, RULERANGEENTITY);
			this.getView().setVisible(false, "ruleop");

			this.getView().setVisible(true, "rulestatus");
			this.getView().setEnable(true, SELECTRULEENTITY);
			SplitContainer splitContainer = this.getControl("childpanel3");
			splitContainer.hidePanel(SplitDirection.right, false);
			// The checkbox column of the selected-rule grid is toggled through a control-metadata
			// update keyed selchexkbox; Generate turns it off below.
			Map map = new HashMap();
			map.put("selchexkbox", true);
			this.getView().updateControlMetadata(SELECTRULEENTITY, map);
		} else if (currStep == ExecCaseWizardStepEnum.Generate) { // 生成
			Label label = this.getControl("label2");
			label.setText(ResManager.loadKDString("关联业务规则", "RuleCase_11",
					"epm-eb-formplugin", new Object[0]));

			Label label4 = this.getControl("label4");
			label4.setText(ResManager.loadKDString("计算表达式", "RuleCase_12",
					"epm-eb-formplugin", new Object[0]));

			this.getView().setVisible(false, "label5");
			this.getView().setVisible(false, "buttonpanel2");
			this.getView().setVisible(false, "select_rule", "delrow", "moveup", "movedown", SELECT_TEMPLATE, RELATION_SORT);

			this.getView().setVisible(true, "topologygraph", "updaterule", "updatedetail");

			this.getView().setVisible(false, RULERANGEENTITY);
			this.getView().setVisible(true, "ruleop");

			this.getView().setVisible(false, "rulestatus");
			this.getView().setEnable(false, SELECTRULEENTITY);

			SplitContainer splitContainer = this.getControl("childpanel3");
			splitContainer.hidePanel(SplitDirection.right, true);

			Map map = new HashMap();
			map.put("selchexkbox", false);
			this.getView().updateControlMetadata(SELECTRULEENTITY, map);
		}
	}

	/**
	 * Only the two member buttons are handled here, each opening a member selector for the focused
	 * row of its grid.
	 */
	@Override
	public void click(EventObject evt) {
		try {
			String clickKey = ((Control) (evt.getSource())).getKey();
			switch (clickKey) {
				case "members":
					this.clickMembers();
					break;
				case "rulemembers":
					this.clickRuleMembers();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseEditPlugin#click", e);
		}
	}

	/**
	 * Refuses to start another generation while the status is in progress or already finished,
	 * showing the status name; otherwise dispatherUpdateRule sends the task, or marks the case as
	 * staged when it has no id yet.
	 */
	private void updateRule() {
		String updatestatus = (String) this.getModel().getValue("updatestatus");
		if (CaseUpdateStatusEnum.UPDATE_ING.getCode().equals(updatestatus)
				|| CaseUpdateStatusEnum.UPDATE_END.getCode().equals(updatestatus)) {
			this.getView().showTipNotification(ResManager.loadResFormat(
					"当前更新状态为%1，无需再次更新。", "RuleCase_13", "epm-eb-formplugin",
					new Object[]{
							CaseUpdateStatusEnum.getStatusByCode(updatestatus).getName()
					}));
			return;
		}
		this.dispatherUpdateRule();
	}

	/**
	 * Opens the range member selector for the focused dimension row, preselecting the conditions
	 * parsed from its memberjson; the view comes from the row, else from the business model's
	 * default view for that dimension, else 0.
	 */
	private void clickMembers() {
		// 获取当前聚焦维度名称和编码
		EntryGrid entry = this.getControl(RANGEENTITY);
		DynamicObject entryData = this.getModel()
				.getEntryRowEntity(RANGEENTITY, entry.getEntryState().getFocusRow());
		// No focused row yields a null entity, so the user is asked to pick a dimension first.
		if (entryData == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一个维度。", "BgExecuteRulePlugin2_0",
							"epm-eb-formplugin", new Object[0]));
			return;
		}
		String dimNumber = entryData.getString("dimnumber");

		// 成员转换
		List<MemberCondition> con_list = null;
		String memberjson = entryData.getString("memberjson");
		if (StringUtils.isNotEmpty(memberjson)) {
			con_list = (List<MemberCondition>) JsonUtils.readValue(memberjson,
					new TypeReference<List<MemberCondition>>() { });
		}

		// 视图ID获取
		Long viewId = 0L;
		DynamicObject view = entryData.getDynamicObject("view");
		if (view == null) {
			// 取默认的
			Map<String, Long> views = this.getIModelCacheHelper()
					.getViewsByBusModel(this.getBizModelId());
			viewId = views.get(dimNumber) == null ? 0L : views.get(dimNumber);
		} else {
			viewId = view.getLong("id");
		}

		// 打开自定义的
		RangeF7Param rangeF7Param = new RangeF7Param();
		rangeF7Param.setBizModelId(this.getBizModelId());
		rangeF7Param.setCon_list(con_list);
		rangeF7Param.setRangeType(F7RangeTypeEnum.MINI); // range
		// Dimensions listed in View.NoViewDimNums open without view support.
		if (!View.NoViewDimNums.contains(dimNumber)) {
			rangeF7Param.setEnableView(true); // 使用视图
		}
		// The close callback id clickMembers routes the picked members to clickMembersBack.
		rangeF7Param.setCloseCallBack(new CloseCallBack(this, "clickMembers"));
		rangeF7Param.setOpenProperty(true); // 启用属性

		rangeF7Param.setMultiVariable(true);

		CustomF7utils.openCustomF7Range(this.getModelId(), dimNumber, viewId, this.getView(),
				rangeF7Param);
	}

	/**
	 * 打开成员选择器
	 */
	public void clickRuleMembers() {
		EntryGrid entry = this.getControl(RULERANGEENTITY);
		DynamicObject entryData = this.getModel()
				.getEntryRowEntity(RULERANGEENTITY, entry.getEntryState().getFocusRow());
		if (entryData == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一个维度。", "BgExecuteRulePlugin2_0",
							"epm-eb-formplugin", new Object[0]));
			return;
		}
		String dimNumber = entryData.getString("ruledimnumber");

		// 成员转换
		ExecuteVo currRule = getCurrRule();
		List<MemberCondition> con_list = currRule == null ? null :(List)currRule.getMemberListMap().get(dimNumber);

		// 视图转换
		Map<String, Long> viewMap = this.getIModelCacheHelper()
				.getViewsByBusModel(this.getBizModelId());
		if(currRule!=null && currRule.getRuleDto()!=null) {
			viewMap = currRule.getRuleDto().getViewMap();
		}
		Long viewId = viewMap.get(dimNumber) == null ? 0L : viewMap.get(dimNumber);

		// 打开自定义的
		RangeF7Param rangeF7Param = new RangeF7Param();
		rangeF7Param.setBizModelId(this.getBizModelId());
		rangeF7Param.setCon_list(con_list);
		rangeF7Param.setRangeType(F7RangeTypeEnum.MINI); // range
		if (!View.NoViewDimNums.contains(dimNumber)) {
			rangeF7Param.setEnableView(true); // 使用视图
		}

		String back = "clickRuleMembers";

		rangeF7Param.setCloseCallBack(new CloseCallBack(this, back));
		rangeF7Param.setOpenProperty(true); // 启用属性

		rangeF7Param.setMultiVariable(true);
		// Only the budget period dimension is opened with the isNeedVar flag.
		if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
			rangeF7Param.setIsNeedVar("isNeedVar");
		}

		CustomF7utils.openCustomF7Range(this.getModelId(), dimNumber, viewId, this.getView(),
				rangeF7Param);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		try {
			String propKey = e.getProperty().getName();
			switch (propKey) {
				// 单选框
				case "type":
					String radioValue = (String) this.getModel().getValue("type");
					RuleExecCaseTypeEnum typeEnum = RuleExecCaseTypeEnum.getByType(radioValue);
					setAllowDisAbleVisible(typeEnum);
					if ("1".equals(radioValue)) {
						ExecCaseWizardStepEnum nextStep = ExecCaseWizardStepEnum.Rule;
						List<ExecCaseWizardStepEnum> nextList = ExecCaseWizardStepEnum.getNextList(
								nextStep);
						Wizard wizard = this.getControl("wizardap");
						List<StepsOption> stepsOptions = wizard.getStepsOptions();
						stepsOptions.clear();
						this.createStepOption(stepsOptions, nextList);
						wizard.setWizardStepsOptions(stepsOptions);
					} else {
						ExecCaseWizardStepEnum nextStep = ExecCaseWizardStepEnum.Range;
						List<ExecCaseWizardStepEnum> nextList = ExecCaseWizardStepEnum.getNextList(
								nextStep);
						Wizard wizard = this.getControl("wizardap");
						List<StepsOption> stepsOptions = wizard.getStepsOptions();
						stepsOptions.clear();
						this.createStepOption(stepsOptions, nextList);
						wizard.setWizardStepsOptions(stepsOptions);
					}

					break;

				// Other property keys fall through to the default branch and are ignored.
				case "number":
					this.propChangeNumber(e);
					break;

				case "members": // 执行范围——成员
					proChangeMembers(e);
					break;

				case "rulemembers": // 执行规则——成员
					proChangeRuleMembers(e);
					break;

				case "rulename": // 执行规则
					proChangeRuleNames(e);
					break;

				// A new dataset rebuilds the range grid to its dimensions, keeping members already
				// chosen for dimensions that still exist.
				case "dataset":
					this.reBuildRangeEntity(this.getDataSetId());
					break;

				default:
					break;
			}
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleExecCaseEditPlugin#propertyChanged", ex);
		}
	}

	/**
	 * 针对编码修改监听
	 * 
	 * @param e
	 */
	private void propChangeNumber(PropertyChangedArgs e) {
		Object id = this.getModel().getValue("id");
		if (id == null || IDUtils.isEmptyLong((Long) id)) {
			return;
		} else {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("编码已更改，请手动修改该方案对应的定时任务。",
									"RuleCase_14", "epm-eb-formplugin", new Object[0]));
		}
	}
	/**
	 * Guard flag raised while an old rule is written back, so the property change that write
	 * raises returns at once instead of being handled again.
	 */
	private boolean putBack = false;

	/**
	 * Handles only the first change in the set; clearing a rule cell is not allowed and the
	 * previous rule is restored inside beginInit and endInit.
	 */
	private void proChangeRuleNames(PropertyChangedArgs e) {
		if(putBack){// 回填旧值时不再处理
			return;
		}
		ChangeData[] datas = e.getChangeSet();
		if (datas != null && datas.length > 0) {
			ChangeData data = datas[0];
			Object newValue = data.getNewValue();
			int rowIndex = data.getRowIndex();
			Object oldValue = data.getOldValue();
			if (newValue == null || "".equals(data.getNewValue())) { // 置空
				this.getModel().beginInit();
				this.putBack = true;
				this.getModel().setValue("rulename", oldValue, rowIndex);
				this.getModel().endInit();
				this.putBack = false;
				return;
			}
			//选择规则，回填相关信息

			DynamicObject newValue1 = (DynamicObject) newValue;
			// Picking a rule copies its current status and number into the row and empties
			// rangejson, since member conditions narrowed for the previous rule do not apply to
			// the new one.
			DynamicObject dbObj = QueryServiceHelper.queryOne("eb_bizruleset", "status",
					new QFilter[]{ new QFilter("id", "=", newValue1.get("id")) });
			this.getModel().setValue("rulestatus", dbObj.get("status"), rowIndex);
			this.getModel().setValue("rulenumber", newValue1.get("number"), rowIndex);
			this.getModel().setValue("rangejson","",rowIndex);
			proChangeRuleNamesToRuleRangeEntity();
		}
	}

	/**
	 * 规则选择，改变执行规则范围
	 */
	public void proChangeRuleNamesToRuleRangeEntity() {


		ExecuteVo executeVo = this.getCurrRule();

		IModelCacheHelper modelCache = this.getIModelCacheHelper();
		this.getModel().deleteEntryData(RULERANGEENTITY);
		if (executeVo == null) {
			this.putLabelDescartes(new BigInteger("0"));
			this.getView().updateView(RULERANGEENTITY);
			return;
		} else {
			List<Dimension> dimensionList = modelCache.getDimensionList(executeVo.ruleDataSetId());
			// One row less than the dimension count, because the rule's main dimension is skipped
			// below; with 8 dimensions the grid gets 7 rows.
			this.getModel().batchCreateNewEntryRow(RULERANGEENTITY, dimensionList.size() - 1);
			// Maps each dimension number of the rule's own conditions to its member list;
			// Collectors.toMap throws IllegalStateException if two conditions share a dimension
			// number.
			Map<String, List<kd.epm.eb.common.f7.MemberCondition>> dim2ConditionMapping =
					executeVo.getConditionList().stream().collect(Collectors.toMap(FormulaCondition::getDimensionNumber, FormulaCondition::getMemberList));
			Map<String, List<MemberCondition>> memberListMap = executeVo.getMemberListMap();
			int index = 0;
			Map<String, Integer> descarteMap = new HashMap<>(16);


			RuleDto ruleDto = executeVo.getRuleDto();

			// The rule's first left-side Metric member decides the aggregation flag passed to
			// every range count below.
			String metNumber = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
			Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);
			if (CollectionUtils.isNotEmpty(dimensionList) && ruleDto!=null) {
				MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
				Map<String/*可变值类型*/, Map<String/*变量维度*/, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), this.getModelId());
				for (Dimension dimension : dimensionList) {
					// The main dimension gets no row, and index only advances for rows actually
					// written, keeping rows contiguous.
					if (ruleDto.getMainDimensionId().equals(dimension.getId())) { //范围中没有执行维
						continue;
					}

					DynamicObject row = this.getModel().getEntryRowEntity(RULERANGEENTITY, index++);
					row.set("ruledimname", dimension.getName());
					row.set("ruledimnumber", dimension.getNumber());

					List<MemberCondition> memberConditions1 = memberListMap.get(dimension.getNumber());
					List<kd.epm.eb.common.f7.MemberCondition> memberConditions2 = dim2ConditionMapping.get(dimension.getNumber());
					int range;
					// Precedence per dimension: conditions the user narrowed (rangejson or the
					// rule's member map) win, then the rule's own conditions, and a dimension with
					// neither counts every detail member the rule covers.
					if(memberConditions1!=null){
						row.set("rulemembers", ExecuteRuleUtils.buildMemberConditionString2(memberConditions1));
						range = ExecuteRuleUtils.calcConditionRange2(modelCache, memberPropCache, varValues, dimension, memberConditions1, ruleDto.getLeftMembers().get(dimension.getNumber()), metMember.hasAgg());
					}else if(memberConditions2 != null){
						row.set("rulemembers", ExecuteRuleUtils.buildMemberConditionString(memberConditions2));
						range = ExecuteRuleUtils.calcConditionRange(modelCache, memberPropCache, varValues, dimension, memberConditions2, ruleDto.getLeftMembers().get(dimension.getNumber()), metMember.hasAgg());
					}
					else
					{
						range = ExecuteRuleUtils.calcAllDetailMembers(dimension, ruleDto);
					}
					row.set("rulemembercount", range);
					descarteMap.put(dimension.getNumber(), range);
				}
			}

			// Storing the counts on the ExecuteVo keeps them with the rule object; the label is
			// then the product of the counts in the grid.
			executeVo.setDescarteMap(descarteMap);
			this.putLabelDescartes(this.calcDesCartes());
			this.getView().updateView(RULERANGEENTITY);
		}

	}

	/**
	 * When the members text of a range row is cleared, its count and memberjson on the focused row
	 * are emptied too, so checkCardPage reports that dimension as missing.
	 */
	public void proChangeMembers(PropertyChangedArgs event) {
		ChangeData[] datas = event.getChangeSet();
		if (datas != null) {
			ChangeData data = datas[0];
			if (data != null && (data.getNewValue() == null || "".equals(data.getNewValue()))) {
				EntryGrid entry = this.getControl(RANGEENTITY);
				int rowIndex = entry.getEntryState().getFocusRow();
				this.getModel().setValue("membercount", 0, rowIndex);
				this.getModel().setValue("memberjson", "", rowIndex);
			}
		}
	}

	/**
	 * When a rule range cell is cleared, its count returns to all detail members for the rule, the
	 * label is recalculated, and the dimension is dropped from the rule row's rangejson so later
	 * rebuilds fall back to the rule's own conditions.
	 */
	public void proChangeRuleMembers(PropertyChangedArgs event) {
		ChangeData[] datas = event.getChangeSet();
		if (datas != null) {

			ChangeData data = datas[0];
			if (data != null && (data.getNewValue() == null || "".equals(data.getNewValue()))) { // 置空

				EntryGrid entry = this.getControl(RULERANGEENTITY);

				int rowIndex = entry.getEntryState().getFocusRow();
				this.getModel().setValue("rulemembercount", 0, rowIndex);
				ExecuteVo executeVo = getCurrRule();

				if (executeVo != null) {
					// 重新计算值，更新json
					String dimNumber = (String) this.getModel()
							.getValue("ruledimnumber", rowIndex);
					IModelCacheHelper modelCache = this.getIModelCacheHelper();
					Dimension dimension = modelCache.getDimension(dimNumber);
					Integer range = ExecuteRuleUtils.calcAllDetailMembers(dimension, executeVo.getRuleDto());
					this.getModel().setValue("rulemembercount", range, rowIndex);
					this.putLabelDescartes(this.calcDesCartes());
					// rangejson lives on the selected-rule row, whose index getCurrRule recorded,
					// not on the rule range row being edited.
					String rangeJson = (String) this.getModel().getValue("rangejson",
							executeVo.getRowIndex());
					if (StringUtils.isNotEmpty(rangeJson)) {
						Map<String, List<MemberCondition>> memberListMap = (Map<String, List<MemberCondition>>) JsonUtils.readValue(
								rangeJson, new TypeReference<Map<String, List<MemberCondition>>>() { });
						memberListMap.remove(dimNumber);
						this.getModel().setValue("rangejson", JsonUtils.getJsonString(memberListMap),
								executeVo.getRowIndex());
					}
				}
			}
		}
	}

	/**
	 * Adds one step option per enum, all with status process; the caller decides whether the list
	 * was cleared first.
	 */
	private void createStepOption(List<StepsOption> stepsOptions,
			List<ExecCaseWizardStepEnum> stepEnumList) {
		// 设置步骤条
		String process = "process";
		for (int i = 0; i < stepEnumList.size(); i++) {
			ExecCaseWizardStepEnum stepEnum = stepEnumList.get(i);
			StepsOption stepsOption0 = getStepsOption(stepEnum, process);
			stepsOptions.add(stepsOption0);
		}
	}

	/**
	 * 设置当前步骤
	 * 
	 * @param index
	 */
	private void setCurrWizardStep(int index) {
		Wizard wizard = this.getControl("wizardap");
		Map<String, Object> currentStepMap = new HashMap<>(2);
		currentStepMap.put("currentStep", index);
		currentStepMap.put("currentStatus", "process");
		wizard.setWizardCurrentStep(currentStepMap);
	}

	/**
	 * Uses the step's name as title and leaves the description empty.
	 */
	private StepsOption getStepsOption(ExecCaseWizardStepEnum _enum, String status) {
		StepsOption stepsOption0 = new StepsOption();
		stepsOption0.setTitle(new LocaleString(_enum.getName()));
		stepsOption0.setDescription(new LocaleString(""));
		stepsOption0.setStatus(status);
		return stepsOption0;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		try {
			super.itemClick(evt);
			String itemKey = evt.getItemKey();
			switch (itemKey) {
				case "btn_down":
					this.btnDown();
					break;
					
				// After going back the type radio is disabled.
				case "btn_up":
					this.btnUp();
					this.getView().setEnable(false, "type");
					break;
					
				case "updaterule":
					this.updateRule();
					break;
					
				// Opens a modal list of business rules with the same model, control-range and
				// status filters as the rule F7, newest first; the chosen rows come back through
				// the select_rule branch of closedCallBack.
				case "select_rule":
					LambdaUtils.run(() -> {
						ListShowParameter showParameter = new ListShowParameter();
						showParameter.setFormId("bos_listf7");
						showParameter.setBillFormId("eb_bizruleset");
						showParameter.setLookUp(true);
						showParameter.setCloseCallBack(new CloseCallBack(this, "select_rule"));
						StyleCss styleCss = new StyleCss();
						styleCss.setWidth("950");
						styleCss.setHeight("600");
						showParameter.getOpenStyle().setInlineStyleCss(styleCss);

						List<QFilter> qFilterList = new ArrayList<>(16);
						qFilterList.add(new QFilter("model", "=", this.getModelId()));
						qFilterList.add(new QFilter("bizctrlrange", "=", this.getBizModelId()));
						Boolean allowDisable = (Boolean) this.getModel().getValue(ALLOW_DISABLE);
						if (!allowDisable) {
							qFilterList.add(new QFilter("status", "=", true));
						}
						showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "createdate desc"));
						showParameter.setShowTitle(false);
						showParameter.getOpenStyle().setShowType(ShowType.Modal);
						showParameter.setCaption(ResManager.loadKDString("请选择规则", "ExecuteRuleCasePlugin_21", "epm-eb-formplugin", new Object[0]));
						this.getView().showForm(showParameter);
					});

					break;
					
				// Shows the dependency graph limited to the selected rules, with a focus node
				// chosen and an info panel filled from the tracking data.
				case "topologygraph":
					LambdaUtils.run(() -> {
						DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(SELECTRULEENTITY);
						if((dynamicObjectCollection == null) || dynamicObjectCollection.isEmpty()) {
							return;
						}
						Set<Long> graphRuleIdLongSet = dynamicObjectCollection.stream().map(item -> item.getLong("rulename_id")).collect(Collectors.toSet());
						MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(this.getBizModelId().longValue());
						// Works on a copy so removing nodes never changes the graph
						// RuleGraphService returned.
						graph = Graphs.copyOf(graph);
						// Iterates over a snapshot of the nodes, because removing nodes while
						// walking the graph's live node view is not allowed; every node whose id
						// is not a selected rule is dropped.
						for(GraphNode graphNode : new HashSet<>(graph.nodes())) {
							if(graphRuleIdLongSet.contains(graphNode.getNodeId())) {
								continue;
							}
							graph.removeNode(graphNode);
						}
						// Each remaining edge becomes an EdgePojo of source and target ids as
						// strings.
						List<EdgePojo> edgePojoList = graph.edges().stream().map(item -> new EdgePojo().setFromString(ObjUtils.getString(item.source().getNodeId())).setToString(ObjUtils.getString(item.target().getNodeId()))).collect(Collectors.toList());
						RuleExecContext ruleExecContext = new RuleExecContext();
						ruleExecContext.setModelIdLong(this.getModelId());
						ruleExecContext.setBusinessModelIdLong(this.getBizModelId());
						ruleExecContext.setGraphRuleIdLongSet(graphRuleIdLongSet);
						ruleExecContext.setGraphEdgePojoList(edgePojoList);
						
						// 设置规则行信息
						List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ruleExecContext.getGraphRuleIdLongSet());
						Map<String, RuleManageRowPojo> ruleManageRowPojoMap = ruleManageRowPojoList.stream().collect(Collectors.toMap(item -> item.getIdString(), item -> item));
						
						// 获取拓扑图数据和追溯按钮数据
						RelationGraphDataPojo relationGraphDataPojo = RuleExecGraphUtils.getRelationGraphDataPojo(ruleExecContext.getGraphRuleIdLongSet(), ruleExecContext.getGraphEdgePojoList());
						List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList = RuleExecGraphUtils.getRelationGraphDataTrackingItemPojoList(ruleManageRowPojoMap, relationGraphDataPojo);
						ruleExecContext.setRelationGraphDataTrackingItemPojoList(relationGraphDataTrackingItemPojoList);
						
						// 设置拓扑图信息
						RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo().setRelationGraphDataPojo(relationGraphDataPojo);
						relationGraphModelPojo.setClickToExpandBoolean(false);
						relationGraphModelPojo.setDisableContextmenuBoolean(true);
						relationGraphModelPojo.setEnableCloseNodeBoolean(false);
						relationGraphModelPojo.setCustomParamMap(MapPlusUtils.getStringMap(RuleExecContext.class.getName(), JsonUtils.getJsonString(ruleExecContext)));
						// Focus order: the first checked row's rule; if none is checked and more
						// than 10 rules are shown, the first grid row; if still blank after
						// reorganizing, the node nearest the top-left by x plus y other than the
						// default root, so (1,0) wins over (0,2).
						relationGraphModelPojo.setFocusNodeIdString(ObjUtils.getString(getFocusRuleIdLong(dynamicObjectCollection)));
						if(org.apache.commons.lang3.StringUtils.isBlank(relationGraphModelPojo.getFocusNodeIdString()) && (graphRuleIdLongSet.size() > 10)) {
							relationGraphModelPojo.setFocusNodeIdString(ObjUtils.getString(dynamicObjectCollection.get(0).getLong("rulename_id")));
						}
						RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);
						if(org.apache.commons.lang3.StringUtils.isBlank(relationGraphModelPojo.getFocusNodeIdString())) {
							RelationGraphNodePojo relationGraphNodePojo = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().stream().filter(item -> !"DEFAULT_ROOT_NODE_ID_STRING".equals(item.getIdString())).min(Comparator.comparingInt(item -> item.getXaxisInteger() + item.getYaxisInteger())).get();
							relationGraphModelPojo.setFocusNodeIdString(relationGraphNodePojo.getIdString());
						}
						
						// 设置聚焦信息
						RuleManageRowPojo ruleManageRowPojo = LambdaUtils.getTarget(ruleManageRowPojoList, item -> item.getIdString().equals(relationGraphModelPojo.getFocusNodeIdString()));
						// The focused rule's first formula key picks its CELL tracking item, whose
						// info HTML, node and cell become the final focus of the opened graph.
						String keyString = ruleManageRowPojo.getFormulaPojoList().get(0).getKeyString();
						RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingItemPojoList, item -> {
							if(!RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())) {
								return false;
							}
							if(!ruleManageRowPojo.getIdString().equals(item.getCurrentNodeIdString())) {
								return false;
							}
							return item.getKeyString().equals(keyString);
						});
						RelationGraphUtils.updateRelationGraphModelPojoInfoHtmlString(relationGraphModelPojo, relationGraphDataTrackingItemPojo.getInfoHtmlString());
						relationGraphModelPojo.setFocusNodeIdString(relationGraphDataTrackingItemPojo.getCurrentNodeIdString());
						relationGraphModelPojo.setFocusCellIdString(relationGraphDataTrackingItemPojo.getCurrentCellIdString());
						
						// 打开拓扑图窗口
						RuleExecGraphUtils.openRelationGraph(this.getView(), relationGraphModelPojo, true);
					});
					break;
					
				// Resets the focused selected rule to its original range by emptying its rangejson
				// and rebuilding the grid; a focus row below zero means nothing is focused.
				case "reset": // 恢复初始范围
					EntryGrid entry = this.getControl("selectruleentity");

					int rowIndex = entry.getEntryState().getFocusRow();
					if (rowIndex < 0) {
						return;
					}
					this.getModel().setValue("rangejson", "", rowIndex);
					this.proChangeRuleNamesToRuleRangeEntity();
					break;

				case "collect": // 收集
					this.collect();
					break;
				case "import": // 导入
					this.btnImport();
					break;
				case SELECT_TEMPLATE:
					// 选择模板
					this.selectTemplate();
					break;
				case RELATION_SORT:
					// 按依赖排序
					this.relationSort();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseEditPlugin#itemClick", e);
		}
	}

	// 按依赖排序
	private void relationSort() {
		IDataModel dataModel = this.getModel();
		DynamicObjectCollection dynamicObjectCollection = dataModel.getEntryEntity(SELECTRULEENTITY);
		if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("请选择规则", "ExecuteRuleCasePlugin_21", "epm-eb-formplugin",
									new Object[0]));
			return;
		}

		Set<Long> existRuleSet = dynamicObjectCollection.stream().map(e -> e.getLong("rulename_id")).collect(Collectors.toSet());
		//查询已选规则的状态
		List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber", "fstatus")
				.whereIn("fid", existRuleSet).toRowList();

		// is empty or all un release
		if (CollectionUtils.isEmpty(ebBizrulesetList) || ebBizrulesetList.stream().noneMatch(e -> e.getStatusString().equals("1"))) {
			return;
		}
		//已选规则中未发布的规则，保持原有顺序
		Set<Long> unReleaseRuleSet = ebBizrulesetList.stream().filter(e -> e.getStatusString().equals("0")).map(EbBizruleset::getIdLong).collect(Collectors.toSet());
		List<Long> allUnReleaseRules = dynamicObjectCollection.stream().map(e -> e.getLong("rulename_id")).filter(unReleaseRuleSet::contains).collect(Collectors.toList());
		//已选规则中已发布的规则，按依赖查找上下游
		Set<Long> findRelationRuleSet = ebBizrulesetList.stream().filter(e -> e.getStatusString().equals("1")).map(EbBizruleset::getIdLong).collect(Collectors.toSet());
		//已发布规则在原列表中的分组
		Map<Long, List<Long>> grpExistReleaseRuleIdMap = dynamicObjectCollection.stream().map(e -> e.getLong("rulename_id")).filter(findRelationRuleSet::contains).collect(Collectors.groupingBy(k -> k));

		//按依赖重新排列
		handleRelationSortedNodeIds(Collections.emptySet(), dataModel, findRelationRuleSet, allUnReleaseRules, grpExistReleaseRuleIdMap);

		this.getView()
				.showSuccessNotification(
						ResManager.loadKDString("按依赖排序成功", "RuleCase_73", "epm-eb-formplugin",
								new Object[0]));
	}

	// 选择模板
	private void selectTemplate() {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setFormId("bos_listf7");
		showParameter.setBillFormId("eb_templateentity");
		showParameter.setLookUp(true);
		showParameter.setCloseCallBack(new CloseCallBack(this, SELECT_TEMPLATE));
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("950");
		styleCss.setHeight("600");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);

		List<QFilter> qFilterList = new ArrayList<>(16);
		Long modelId = this.getModelId();
		qFilterList.add(new QFilter("model", "=", modelId));
		qFilterList.add(new QFilter("dataset", "in", DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(this.getBizModelId())));

		showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "createtime desc"));
		showParameter.setShowTitle(false);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(ResManager.loadKDString("请选择模板", "ExecuteRuleCasePlugin_24", "epm-eb-formplugin", new Object[0]));
		this.getView().showForm(showParameter);
	}

	/**
	 * Returns the rule id of the first checked row in the selected-rule grid, or null when none is
	 * checked; the checked index is looked up in the collection passed in.
	 */
	public Long getFocusRuleIdLong(DynamicObjectCollection dynamicObjectCollection) {
		EntryGrid entryGrid = (EntryGrid) this.getControl("selectruleentity");
		int[] selectRowIndexIntArray = entryGrid.getSelectRows();
		if (ArrayUtils.isEmpty(selectRowIndexIntArray)) {
			return null;
		}
		return dynamicObjectCollection.get(selectRowIndexIntArray[0]).getLong("rulename_id");
	}

	/**
	 * 收集，传共有的过滤值
	 */
	private void collect() {
		ExecuteVo currRule = this.getCurrRule();
		if (currRule == null) {
			return;
		}
		// 收集
		FormShowParameter param = new FormShowParameter();
		param.setFormId("eb_executecaserange");
		param.setStatus(OperationStatus.ADDNEW);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("model", this.getModelId());
		param.setCustomParam("businessmodel", this.getBizModelId());

		List<FormulaCondition> newConditionList = new LinkedList<>();
		Map<String, List<MemberCondition>> memberListMap = currRule.getMemberListMap();

		memberListMap.forEach((k, v) -> {
			FormulaCondition formulaCondition = new FormulaCondition();
			formulaCondition.setDimensionNumber(k);
			formulaCondition.setMemberList(ExecuteRuleUtils.rebuildConditonList2(v, k));
			newConditionList.add(formulaCondition);
		});

		List<FormulaCondition> conditionList = currRule.getConditionList();
		for (FormulaCondition formulaCondition : conditionList) {
			// Narrowed conditions override the rule's own, so a dimension appears once in the
			// scope.
			if (!memberListMap.containsKey(formulaCondition.getDimensionNumber())) {
				newConditionList.add(formulaCondition);
			}
		}
		param.setCustomParam("scope", RuleManageJsonUtil.writeValueAsString(newConditionList));

		this.getView().showForm(param);

	}

	/**
	 * Opens the range selector; the chosen range id returns through the btnImport branch of
	 * closedCallBack.
	 */
	private void btnImport() {
		// 导入
		FormShowParameter param = new FormShowParameter();
		param.setFormId("eb_executecaserangeselect");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("model", this.getModelId());
		param.setCustomParam("businessmodel", this.getBizModelId());
		param.setCloseCallBack(new CloseCallBack(this, "btnImport"));
		this.getView().showForm(param);
	}

	/**
	 * Moves one step back, with no effect on the first step, then updates the stored step, the
	 * wizard, panels and toolbar, and empties the rule range grid so stale counts are not shown.
	 */
	private void btnUp() {
		ExecCaseWizardStepEnum currStep = this.getCurrStep();
		ExecCaseWizardStepEnum beforeStep = ExecCaseWizardStepEnum.getBeforeStep(currStep);
		if (beforeStep == null) {
			return;
		}
		this.getModel().setValue("currStep", beforeStep.getNumber());
		this.setCurrWizardStep(beforeStep.getSeq());

		this.setPageVisible();

		this.setToolbarVisible();

		// 清空规则执行范围
		this.getModel().deleteEntryData(RULERANGEENTITY);
	}

	/**
	 * Validates the current page before moving on: Establish goes to Rule for type "1" and to
	 * Range otherwise, Range goes to Generate, and any other step stays put.
	 */
	private void btnDown() {

		// 点击下一步时先校验当前页面
		ExecCaseWizardStepEnum currStep = this.getCurrStep();
		if (!this.checkCardPage(currStep)) {
			return;
		}

		ExecCaseWizardStepEnum nextStep;
		if (ExecCaseWizardStepEnum.Establish == currStep) {
			// 类型
			String type = (String) this.getModel().getValue("type");
			if ("1".equals(type)) {
				nextStep = ExecCaseWizardStepEnum.Rule;
			} else {
				nextStep = ExecCaseWizardStepEnum.Range;
			}
		} else if (ExecCaseWizardStepEnum.Range == currStep) {
			nextStep = ExecCaseWizardStepEnum.Generate;
		} else {
			return;
		}

		this.getModel().setValue("currStep", nextStep.getNumber());
		this.setCurrWizardStep(nextStep.getSeq());

		this.setPageVisible();

		this.setToolbarVisible();

		// On entering Range without a dataset, an empty grid is seeded with one required Account
		// row inside beginInit and endInit; picking Account members later fixes the dataset.
		if (nextStep == ExecCaseWizardStepEnum.Range) { // 根据数据集查询，重新构建
			Long dataSetId = this.getDataSetId();
			if (IDUtils.isEmptyLong(dataSetId)) {
				if (this.getModel().getEntryRowCount(RANGEENTITY) == 0) {
					this.getModel().beginInit();
					this.getModel().batchCreateNewEntryRow(RANGEENTITY, 1);

					DynamicObject rangeentity = this.getModel().getEntryRowEntity(RANGEENTITY, 0);

					rangeentity.set("dimname",
							ResManager.loadResFormat("%1（必填）", "RuleCase_15",
									"epm-eb-formplugin", SysDimensionEnum.Account.getChineseName()));
					rangeentity.set("dimnumber", SysDimensionEnum.Account.getNumber());
					rangeentity.set("view", null);
					this.getModel().endInit();
				}
			} else {
				// 已有数据集，维度变化时重新构建
				this.reBuildRangeEntityIfChange(dataSetId);
				this.rebuildRangeEntityMembersAndSize();
			}
			this.getView().updateView(RANGEENTITY);
		} else if (nextStep == ExecCaseWizardStepEnum.Generate) {
			this.getModel().setValue("updatestatus", CaseUpdateStatusEnum.UPDATE_ING.getCode());
			this.getModel().deleteEntryData(SELECTRULEENTITY);
			// 保存数据
			this.getView().getControl("toolbarap1");
			Toolbar bar = this.getView().getControl("toolbarap1");
			bar.addItemClickListener(this);
			this.addItemClickListeners("toolbarap1");
			bar.itemClick("btn_save", "save");

			// 生成规则
			this.dispatherUpdateRule();
		}
	}

	// 调用生成规则接口
	private void dispatherUpdateRule() {
		Object id = this.getModel().getValue("id");
		if (id == null || IDUtils.isEmptyLong((Long) id)) {
			this.getModel().setValue("updatestatus", CaseUpdateStatusEnum.STAGING.getCode());
			return;
		}
		RuleExecGenCaseRequest request = new RuleExecGenCaseRequest(this.getModelId(),
				this.getBizModelId(), this.getDataSetId());
		HashMap<String, List<MemberCondition>> ranges = new HashMap<>();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RANGEENTITY);
		for (DynamicObject doj : entryEntity) {
			// 成员转换
			String memberjson = doj.getString("memberjson");
			if (StringUtils.isNotEmpty(memberjson)) {
				ranges.put(doj.getString("dimnumber"), (List<MemberCondition>) JsonUtils.readValue(
						memberjson, new TypeReference<List<MemberCondition>>() { }));
			}
		}
		request.setRanges(ranges);
		request.setCaseId((Long) id);
		RuleExecGenCaseController.getInstance().dispatchTask(request, this.getView(), this);
	}

	/**
	 * 如果发生改变，重新构建
	 * 
	 * @param dataSetId
	 */
	private void reBuildRangeEntityIfChange(Long dataSetId) {
		IModelCacheHelper modelCache = this.getIModelCacheHelper();

		// 数据集，获取维度结构
		List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
		DynamicObjectCollection rangeEntity = this.getModel().getEntryEntity(RANGEENTITY);
		if (dimensionList.size() != rangeEntity.size()) {
			this.reBuildRangeEntity(dataSetId);
		}
	}

	/**
	 * 重新构建范围
	 * 
	 * @param dataSetId
	 */
	private void reBuildRangeEntity(Long dataSetId) {
		IModelCacheHelper modelCache = this.getIModelCacheHelper();

		// 数据集，获取维度结构
		List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
		DynamicObjectCollection rangeEntity = this.getModel().getEntryEntity(RANGEENTITY);
		// The old rows are captured by dimension number before the grid is deleted;
		// Collectors.toMap throws IllegalStateException if two rows share a dimension number.
		Map<String, DynamicObject> entityMap = rangeEntity.stream().collect(Collectors.toMap(k -> k.getString("dimnumber"), v -> v));
		this.getModel().deleteEntryData(RANGEENTITY);// 先删除
		this.getModel().batchCreateNewEntryRow(RANGEENTITY, dimensionList.size());// 重新添加
		// 科目排在首位
		dimensionList = dimensionList.stream()
				.sorted(Comparator.comparing(s -> !s.getNumber().equals("Account")))
				.collect(Collectors.toList());

		// The eight system dimensions treated as required get the %1（必填） suffix; checkCardPage
		// checks the same set.
		Map<String, String> map = new HashMap<String, String>() {
			{
				put(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Account.getChineseName());
				put(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getChineseName());
				put(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.BudgetPeriod.getChineseName());
				put(SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Version.getChineseName());
				put(SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.AuditTrail.getChineseName());
				put(SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.ChangeType.getChineseName());
				put(SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.DataType.getChineseName());
				put(SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Metric.getChineseName());
			}
		};
		for (int i = 0; i < dimensionList.size(); i++) {
			Dimension dimension = dimensionList.get(i);
			DynamicObject doj = entityMap.get(dimension.getNumber());
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(RANGEENTITY, i);
			if (map.containsKey(dimension.getNumber())) {
				entryRowEntity.set("dimname", ResManager.loadResFormat("%1（必填）", "RuleCase_15", "epm-eb-formplugin", dimension.getName()));
			} else {
				entryRowEntity.set("dimname", dimension.getName());
			}
			entryRowEntity.set("dimnumber", dimension.getNumber());
			if (doj != null) {
				entryRowEntity.set("members", doj.getString("members"));
				entryRowEntity.set("membercount", doj.getString("membercount"));
				entryRowEntity.set("memberjson", doj.getString("memberjson"));
				entryRowEntity.set("view", doj.getDynamicObject("view"));
			}
		}
	}

	/**
	 * 重新生成成员集合
	 */
	private void rebuildRangeEntityMembersAndSize() {
		DynamicObjectCollection rangeEntity = this.getModel().getEntryEntity(RANGEENTITY);
		if (rangeEntity.isEmpty()) {
			return;
		}

		IModelCacheHelper modelCache = this.getIModelCacheHelper();
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
		Map<String/*可变值类型*/, Map<String/*变量维度*/, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), this.getModelId());
		// The aggregation flag is true only when the Metric row has members and every one of them
		// has aggregation.
		boolean hasAgg = rangeEntity.stream().anyMatch(e -> {
			String memberjson = e.getString("memberjson");
			if (StringUtils.isNotEmpty(memberjson)) {
				String dimNumber = e.getString("dimnumber");
				if(SysDimensionEnum.Metric.getNumber().equals(dimNumber)){
					List<MemberCondition> memberList = (List<MemberCondition>) JsonUtils.readValue(memberjson, new TypeReference<List<MemberCondition>>() { });
					return memberList.stream().allMatch(mem -> modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, mem.getNumber()).hasAgg());
				}
			}
			return false;
		});


		for (DynamicObject doj : rangeEntity) {
			String memberjson = doj.getString("memberjson");
			if (StringUtils.isNotEmpty(memberjson)) {
				String dimNumber = doj.getString("dimnumber");
				Dimension dimension = modelCache.getDimension(dimNumber);

				List<MemberCondition> memberList = (List<MemberCondition>) JsonUtils.readValue(memberjson, new TypeReference<List<MemberCondition>>() { });
				this.setRangeMemberCount(modelCache, memberPropCache,varValues,doj, dimension, memberList, hasAgg);
			}
		}

		this.getView().updateView(RANGEENTITY);
	}

	/**
	 * Writes the display string, then counts on copies of the conditions whose range is forced to
	 * all detail members including the member itself, so the count covers all details while the
	 * stored memberjson keeps the chosen ranges.
	 */
	private void setRangeMemberCount(IModelCacheHelper modelCache, MemberPropCache memberPropCache, Map<String/*可变值类型*/, Map<String/*变量维度*/, Set<String>>> varValues, DynamicObject doj, Dimension dimension, List<MemberCondition> memberList, boolean hasAgg) {
		String members = ExecuteRuleUtils.buildMemberConditionString2(memberList);
		doj.set("members", members);
		List<MemberCondition> memberList2 = new ArrayList<>(16);
		// 范围统一按全部明细计算
		for (MemberCondition memberCondition : memberList) {
			MemberCondition memberCondition2 = new MemberCondition(memberCondition.getNumber(), memberCondition.getName(), memberCondition.getRelation(), memberCondition.getRange());
			memberCondition2.setProp(memberCondition.isProp());
			memberCondition2.setLongnumber(memberCondition.getLongnumber());
			memberCondition2.setViewId(memberCondition.getViewId());
			memberCondition2.setRange(Convert.toStr(RangeEnum.ALL_DETAIL_INCLUDE.getIndex()));
			memberList2.add(memberCondition2);
		}
		// 重新计算数量
		int size = ExecuteRuleUtils.calcConditionRange2(modelCache, memberPropCache, varValues,dimension, memberList2, null, hasAgg);
		doj.set("membercount", size);
	}

	/**
	 * 刷新已选规则的编码和状态，移除规则为空的行
	 */
	private void rebuildSelectRuleEntity() {
		DynamicObjectCollection selectRuleEntity = this.getModel().getEntryEntity("selectruleentity");
		if (selectRuleEntity.isEmpty()) {
			return;
		}
		Iterator<DynamicObject> iterator = selectRuleEntity.iterator();
		while (iterator.hasNext()) {
			DynamicObject doj = iterator.next();
			DynamicObject rule = doj.getDynamicObject("rulename");
			if (rule != null) {
				DynamicObject dbObj = this.queryData(rule);
				doj.set("rulenumber", dbObj.getString("number"));
				doj.set("rulestatus", dbObj.getBoolean("status"));
				doj.set("ruleop", ResManager.loadKDString("计算表达式", "RuleCase_12",
						"epm-eb-formplugin", new Object[0]));
			} else {
				iterator.remove();
			}
		}
		this.getView().updateView(SELECTRULEENTITY);
	}

	/**
	 * Reads number and status of the rule by id.
	 */
	private DynamicObject queryData(DynamicObject rule) {
		return QueryServiceHelper.queryOne("eb_bizruleset", "number,status",
				new QFilter[]{ new QFilter("id", "=", rule.getLong("id")) });
	}

	/**
	 * Before closing, drops the rule range grid and clears the change flags of currstep and
	 * updatedetail, so only those two programmatic changes do not count as edits of the user.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		try {
			super.beforeClosed(e);
			// 清空规则执行范围
			this.getModel().deleteEntryData("rulerangeentity");
			setBizChanged(this.getModel().getDataEntity(), Lists.newArrayList("currstep", "updatedetail"));
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleExecCaseEditPlugin#beforeClosed", ex);
		}

	}

	/**
	 * 重置值的状态,设置字段值后,字段为脏值
	 * 
	 * @param dataEntity
	 * @param propKeys
	 */
	public static void setBizChanged(DynamicObject dataEntity, List<String> propKeys) {
		DataEntityState dataEntityState = dataEntity.getDataEntityState();
		DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
		for (String propKey : propKeys) {
			IDataEntityProperty property = properties.get(propKey);
			if (property != null) {
				dataEntityState.setBizChanged(property.getOrdinal(), false);
				// 基础资料需要特殊处理
				if (property instanceof BasedataProp) {
					property = properties.get(propKey + "_id");
					Optional.ofNullable(property)
							.ifPresent(p -> dataEntityState.setBizChanged(p.getOrdinal(), false));
				}
			}
		}
	}
	
	/*
	 * 按依赖排序加入所选规则
	 */
	private void handleRelationSortedNodeIds(Set<Long> selectedRuleIdLongSet) {
		// 如果本次未添加任何选择的规则，则不进行处理
		if (CollectionUtils.isEmpty(selectedRuleIdLongSet)) {
			return;
		}

		//查询所选规则的状态
		List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
				.field("fid", "fnumber", "fstatus")
				.whereIn("fid", selectedRuleIdLongSet).toRowList();
		if (CollectionUtils.isEmpty(ebBizrulesetList)) {
			return;
		}
		Set<Long> releaseRuleSet = ebBizrulesetList.stream().filter(e -> e.getStatusString().equals("1")).map(EbBizruleset::getIdLong).collect(Collectors.toSet());
		Set<Long> unReleaseRuleSet = ebBizrulesetList.stream().filter(e -> e.getStatusString().equals("0")).map(EbBizruleset::getIdLong).collect(Collectors.toSet());
		// Keeps the caller's iteration order, which is pick order for the LinkedHashSet built in
		// closedCallBack.
		List<Long> selUnReleaseRules = selectedRuleIdLongSet.stream().filter(unReleaseRuleSet::contains).collect(Collectors.toList());

		IDataModel dataModel = this.getModel();
		DynamicObjectCollection dynamicObjectCollection = dataModel.getEntryEntity(SELECTRULEENTITY);

		Set<Long> findRelationRuleSet = new HashSet<>(16);
		List<Long> allUnReleaseRules = new ArrayList<>(16);
		Map<Long, List<Long>> grpExistReleaseRuleIdMap = new HashMap<>(16);
		// 已选择
		if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
			Set<Long> existRuleSet = dynamicObjectCollection.stream().map(e -> e.getLong("rulename_id")).collect(Collectors.toSet());
			List<EbBizruleset> _ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
					.field("fid", "fnumber", "fstatus")
					.whereIn("fid", existRuleSet).toRowList();
			if(CollectionUtils.isNotEmpty(_ebBizrulesetList)) {
				Set<Long> _releaseRuleSet = _ebBizrulesetList.stream().filter(e -> e.getStatusString().equals("1")).map(EbBizruleset::getIdLong).collect(Collectors.toSet());
				Set<Long> _unReleaseRuleSet = _ebBizrulesetList.stream().filter(e -> e.getStatusString().equals("0")).map(EbBizruleset::getIdLong).collect(Collectors.toSet());
				allUnReleaseRules.addAll(dynamicObjectCollection.stream().map(e -> e.getLong("rulename_id")).filter(_unReleaseRuleSet::contains).collect(Collectors.toList()));
				findRelationRuleSet.addAll(dynamicObjectCollection.stream().map(e -> e.getLong("rulename_id")).filter(_releaseRuleSet::contains).collect(Collectors.toSet()));
				grpExistReleaseRuleIdMap = dynamicObjectCollection.stream().map(e -> e.getLong("rulename_id")).filter(_releaseRuleSet::contains).collect(Collectors.groupingBy(k -> k));
			}
		}

		allUnReleaseRules.addAll(selUnReleaseRules);
		findRelationRuleSet.addAll(releaseRuleSet);
		handleRelationSortedNodeIds(releaseRuleSet, dataModel, findRelationRuleSet, allUnReleaseRules, grpExistReleaseRuleIdMap);

	}

	/**
	 * Final ordering: unreleased ids first, then for each id the sorter returns, the existing rows
	 * grouped under that id, the id again if it was newly selected, and ids in neither group once.
	 * Example: existing A unreleased and B released, new C released, sorter returns C then B, so
	 * the grid becomes A, C, B.
	 */
	private void handleRelationSortedNodeIds(Set<Long> releaseRuleSet, IDataModel dataModel, Set<Long> findRelationRuleSet, List<Long> allUnReleaseRules, Map<Long, List<Long>> grpExistReleaseRuleIdMap) {
		// 未发布规则在前，已发布规则按依赖排序在后
		List<Long> allRules = new ArrayList<>(16);
		allRules.addAll(allUnReleaseRules);

		//已发布规则按依赖关系排序
		if (CollectionUtils.isNotEmpty(findRelationRuleSet)) {
			// The dependency graph is built from the rules in the business model's local rule
			// cache.
			List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(this.getBizModelId()).getRuleDtoList();
			MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);
			List<Long> relationSortedNodeIds = RuleCaseService.getInstance().getRelationSortedNodeIds(findRelationRuleSet, findRelationRuleSet, graph);

			List<Long> allReleaseRelationRules = new ArrayList<>(16);
			for (Long relationSortedNodeId : relationSortedNodeIds) {
				boolean existCase = grpExistReleaseRuleIdMap.containsKey(relationSortedNodeId);
				if (existCase) {
					allReleaseRelationRules.addAll(grpExistReleaseRuleIdMap.get(relationSortedNodeId));
				}
				boolean existSelRule = releaseRuleSet.contains(relationSortedNodeId);
				if (existSelRule) {
					allReleaseRelationRules.add(relationSortedNodeId);
				}
				if (!existCase && !existSelRule) {
					allReleaseRelationRules.add(relationSortedNodeId);
				}
			}
			allRules.addAll(allReleaseRelationRules);
		}

		List<EbBizruleset> allEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
				.field("fid", "fnumber", "fstatus")
				.whereIn("fid", new HashSet<>(allRules)).toRowList();
		// The merge keeps the first entry when the query returns one id twice.
		Map<Long, EbBizruleset> ruleMap = allEbBizrulesetList.stream().collect(Collectors.toMap(EbBizruleset::getIdLong, v -> v, (v1, v2) -> v1));
		// The grid is rewritten inside beginInit and endInit, so setting rulename on each row does
		// not start proChangeRuleNames.
		dataModel.deleteEntryData(SELECTRULEENTITY);
		dataModel.beginInit();
		int[] indexIntArray = dataModel.batchCreateNewEntryRow(SELECTRULEENTITY, allRules.size());
		int sizeInt = allRules.size();
		for(int i = 0; i < sizeInt; i++) {
			Long ruleId = allRules.get(i);
			EbBizruleset ebBizruleset = ruleMap.get(ruleId);
			int indexInt = indexIntArray[i];
			dataModel.setValue("rulename", ebBizruleset.getIdLong(), indexInt);
			dataModel.setValue("rulenumber", ebBizruleset.getNumberString(), indexInt);
			// A row is shown as enabled only when its stored status equals the ENABLE status
			// string.
			dataModel.setValue("rulestatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(ebBizruleset.getStatusString()), indexInt);
		}
		dataModel.endInit();
		this.getView().updateView(SELECTRULEENTITY);
	}

	/**
	 * Routes each closed dialog by its action id; every recognized id returns after its handler.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		try {
			super.closedCallBack(closedCallBackEvent);
			String actionId = closedCallBackEvent.getActionId();
			if ("clickMembers".equals(actionId)) { // 参数配置，规则,成员选择器的回调
				this.clickMembersBack(closedCallBackEvent.getReturnData());
				return;
			}
			if ("clickRuleMembers".equals(actionId)) { // 参数配置，规则,成员选择器的回调
				this.clickRuleMembersBack(closedCallBackEvent.getReturnData());
				return;
			}
			if ("btnImport".equals(actionId)) {
				this.btnImportBack(closedCallBackEvent.getReturnData());
				return;
			}
			if ("genCase".equals(actionId)) {
				// The generation task is marked finished before its result is examined, so a
				// failed run ends as finished too.
				this.getModel().setValue("updatestatus", CaseUpdateStatusEnum.UPDATE_END.getCode());
				this.genCaseBack(closedCallBackEvent.getReturnData());
				return;
			}
			if ("select_rule".equals(actionId)
					&& closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
				LambdaUtils.run(() -> {
					ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
					// A LinkedHashSet keeps the picked order and drops repeated picks.
					Set<Long> selectedRuleIdLongSet = returnData.stream().map(e -> IDUtils.toLong(e.getPrimaryKeyValue())).collect(Collectors.toCollection(Sets::newLinkedHashSet));
					this.handleRelationSortedNodeIds(selectedRuleIdLongSet);
				});
				return;
			}
			if (SELECT_TEMPLATE.equals(actionId)
					&& closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
				List<Long> selectedTemplateIdLongList = returnData.stream().map(e -> IDUtils.toLong(e.getPrimaryKeyValue())).collect(Collectors.toList());
				// Templates are resolved to the rules directly tied to them; when none are tied a
				// tip is shown instead.
				Set<Long> selectedRuleIdLongSet = RuleService.getInstance().getDirectRuleByTempIdList(selectedTemplateIdLongList);
				if (!CollectionUtils.isEmpty(selectedRuleIdLongSet)) {
					this.handleRelationSortedNodeIds(selectedRuleIdLongSet);
				} else {
					this.getView().showTipNotification(
							ResManager.loadKDString("所选择模板未关联任何规则", "RuleCase_75", "epm-eb-formplugin",
									new Object[0]));
				}
				return;
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseEditPlugin#closedCallBack",
					e);
		}

	}

	/**
	 * Stores the picked members into the focused range row as JSON, sets its view from the first
	 * pick, recounts the row and, for Account, sets the dataset the members belong to; null or
	 * empty results change nothing.
	 */
	public void clickMembersBack(Object returnData) {
		if (returnData == null) { return; }

		DynamicObjectCollection dyObjs = (DynamicObjectCollection) returnData;
		if (dyObjs.isEmpty()) {
			return;
		}
		EntryGrid entry = this.getControl(RANGEENTITY);
		int rowIndex = entry.getEntryState().getFocusRow();
		String dimNumber = (String) this.getModel().getValue("dimnumber", rowIndex);
		Long datasetId = null;
		IModelCacheHelper modelCache = this.getIModelCacheHelper();
		if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
			// All picked Account members must belong to a single dataset, otherwise a
			// KDBizException rejects the pick.
			Set<Long> dataSetIdLongSet = dyObjs.stream().map(doj -> modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, doj.getString("number")).getDatasetId()).collect(Collectors.toSet());
			if(dataSetIdLongSet.size()!=1) {
				throw new KDBizException(ResManager.loadResFormat("成员范围中“科目”的所有成员必须属于同一个数据集，请检查。", "RuleCase_17", "epm-eb-formplugin", new Object[0]));
			}
			datasetId = dataSetIdLongSet.iterator().next();
		}

		List<MemberCondition> memberList = new ArrayList<>(dyObjs.size());
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
		Map<String/*可变值类型*/, Map<String/*变量维度*/, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), this.getModelId());

		for (DynamicObject dyObj : dyObjs) {
			String name = dyObj.getString("name");
			String number = dyObj.getString("number");
			String range = dyObj.getString("scope");
			Long viewId = dyObj.getLong("viewid");


			MemberCondition memberCondition = new MemberCondition(number, name, "", range);
			memberCondition.setViewId(IDUtils.toString(viewId));

			// 属性处理
			String typeString = dyObj.getString("type");
			// Property picks are marked as properties, with longnumber built as property number,
			// "!" and value number, for example Color!Red.
			if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
				memberCondition.setProp(true);

				CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(dyObj.getLong("mid"));
				memberCondition.setLongnumber(customPropertyValue.getProp().getNumber() + "!" + customPropertyValue.getNumber());

			}

			memberList.add(memberCondition);
		}
		Dimension dimension = modelCache.getDimension(dimNumber);

		this.getModel().setValue("memberjson", JsonUtils.getJsonString(memberList), rowIndex);
		this.getModel().setValue("view", dyObjs.get(0).getLong("viewid"), rowIndex); // 使用第一条记录的视图


		DynamicObjectCollection rangeEntity = this.getModel().getEntryEntity(RANGEENTITY);
		DynamicObject doj = (DynamicObject) rangeEntity.get(rowIndex);

		// Scans the whole grid, which now holds this row's new memberjson, so picking Metric
		// members updates the aggregation flag used for the count.
		boolean hasAgg = rangeEntity.stream().anyMatch(e -> {
			String memberjson = e.getString("memberjson");
			if (StringUtils.isNotEmpty(memberjson)) {
				String dim = e.getString("dimnumber");
				if(SysDimensionEnum.Metric.getNumber().equals(dim)){
					List<MemberCondition> members = (List<MemberCondition>) JsonUtils.readValue(memberjson, new TypeReference<List<MemberCondition>>() { });
					return members.stream().allMatch(mem -> modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, mem.getNumber()).hasAgg());
				}
			}
			return false;
		});
		this.setRangeMemberCount(modelCache, memberPropCache, varValues, doj, dimension, memberList, hasAgg);
		// The dataset is set last, after the row already holds its new members and count.
		if (datasetId != null) {
			this.getModel().setValue("dataset", datasetId);
		}
		// 更新数据模型
		this.getView().updateView(RANGEENTITY);
	}

	/**
	 * Shows the picked members as the rule range cell text and, when a rule is focused, counts
	 * them against the rule's left members and metric aggregation, then stores them in the rule's
	 * member map and writes that map to the rule row's rangejson.
	 */
	public void clickRuleMembersBack(Object returnData) {
		if (returnData == null) { return; }

		DynamicObjectCollection dyObjs = (DynamicObjectCollection) returnData;
		if (dyObjs.isEmpty()) {
			return;
		}
		EntryGrid entry = this.getControl(RULERANGEENTITY);
		int rowIndex = entry.getEntryState().getFocusRow();
		String dimNumber = (String) this.getModel().getValue("ruledimnumber", rowIndex);

		List<MemberCondition> memberList = new ArrayList<>(dyObjs.size());
		StringBuilder sb = new StringBuilder();
		IModelCacheHelper modelCache = this.getIModelCacheHelper();
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
		Map<String/*可变值类型*/, Map<String/*变量维度*/, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), this.getModelId());

		for (DynamicObject dyObj : dyObjs) {
			String name = dyObj.getString("name");
			String number = dyObj.getString("number");
			String range = dyObj.getString("scope");
			Long viewId = dyObj.getLong("viewid");

			MemberCondition memberCondition = new MemberCondition(number, name, "", range);
			memberCondition.setViewId(IDUtils.toString(viewId));
			// 属性处理
			String typeString = dyObj.getString("type");
			if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
				memberCondition.setProp(true);
				CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(dyObj.getLong("mid"));
				memberCondition.setLongnumber(customPropertyValue.getProp().getNumber() + "!"+customPropertyValue.getNumber());
			}

			memberList.add(memberCondition);
			// Conditions are joined by their string form with commas; the results are non-empty,
			// so at least one trailing comma exists to cut.
			sb.append(memberCondition).append(",");
		}
		sb.setLength(sb.length() - 1);// 去掉最后一个逗号
		String memberShow = sb.toString();

		this.getModel().setValue("rulemembers", memberShow, rowIndex); // 成员显示
		Dimension dimension = modelCache.getDimension(dimNumber);


		ExecuteVo executeVo = this.getCurrRule();
		if (executeVo != null) {
			RuleDto ruleDto = executeVo.getRuleDto();
			String metNumber = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
			Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);


			int size = ExecuteRuleUtils.calcConditionRange2(modelCache, memberPropCache, varValues,dimension, memberList,  ruleDto.getLeftMembers().get(dimension.getNumber()), metMember.hasAgg());
			this.getModel().setValue("rulemembercount", size, rowIndex);
			Map<String, List<MemberCondition>> memberListMap = executeVo.getMemberListMap();
			memberListMap.put(dimNumber, memberList);
			this.getModel().setValue("rangejson", JsonUtils.getJsonString(memberListMap), executeVo.getRowIndex());
		}

		// The label is recalculated even when no rule is focused, from whatever counts the grid
		// holds.
		this.putLabelDescartes(this.calcDesCartes());
	}

	/**
	 * Loads the ExecuteVo of the focused selected rule; no focus, no rule or a result count other
	 * than one gives null, and a non-empty rangejson on the row replaces the rule's member map
	 * with the user's narrowed conditions.
	 */
	private ExecuteVo getCurrRule() {
		EntryGrid entry = this.getControl(SELECTRULEENTITY);
		int rowIndex = entry.getEntryState().getFocusRow();
		if (rowIndex == -1) { return null; }
		DynamicObject ruleDoj = (DynamicObject) this.getModel().getValue("rulename", rowIndex);
		if (ruleDoj == null) { return null; }

		List<ExecuteVo> executeVoList = RuleCaseService.getInstance().queryExecuteVos(
				Lists.newArrayList(ruleDoj.getLong("id")));
		if (executeVoList.size() == 1) {
			ExecuteVo executeVo = executeVoList.get(0);
			executeVo.setRowIndex(rowIndex);
			// 使用已调整的执行范围
			String rangeJson = (String) this.getModel().getValue("rangejson", rowIndex);
			if (StringUtils.isNotEmpty(rangeJson)) {
				Map<String, List<MemberCondition>> memberListMap = (Map<String, List<MemberCondition>>) JsonUtils.readValue(
						rangeJson, new TypeReference<Map<String, List<MemberCondition>>>() { });
				executeVo.setMemberListMap(memberListMap);
			}
			executeVo.setRowIndex(rowIndex);
			return executeVo;
		}
		return null;
	}

	/**
	 * Shows the product grouped every four digits, so 123456789 reads 1,2345,6789; anything above
	 * 10 to the 20th is replaced by a text saying so.
	 */
	private void putLabelDescartes(BigInteger descartes) {
		DecimalFormat decimalFormat = new DecimalFormat("#,####");
		String format;
		BigInteger max = new BigInteger("100000000000000000000");
		if (descartes.compareTo(max) > 0) {
			format = ResManager.loadResFormat("超过10的20次方", "RuleCase_18_1",
					"epm-eb-formplugin", new Object[0]);
		} else {
			format = decimalFormat.format(descartes);
		}
		Label label3 = this.getControl("label5");
		label3.setText(ResManager.loadResFormat("笛卡尔积： %1", "RuleCase_18",
				"epm-eb-formplugin", format));
	}

	/**
	 * Multiplies the member counts of the rule range rows in BigInteger, since many dimensions
	 * overflow a long: 20 dimensions of 1000 members give 10 to the 60th; counts 3, 4 and 5 give
	 * 60, and an empty grid gives 0.
	 */
	private BigInteger calcDesCartes() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("rulerangeentity");
		BigInteger descartes = new BigInteger("1");
		if (entryEntity.isEmpty()) {
			return new BigInteger("0");
		}
		for (DynamicObject doj : entryEntity) {
			int rulemembercount = doj.getInt("rulemembercount");
			descartes = descartes.multiply(new BigInteger(String.valueOf(rulemembercount)));
		}
		return descartes;
	}

	/**
	 * 校验页面必填
	 * 
	 * @param stepEnum
	 */
	private boolean checkCardPage(ExecCaseWizardStepEnum stepEnum) {
		if (ExecCaseWizardStepEnum.Establish == stepEnum
				|| ExecCaseWizardStepEnum.Rule == stepEnum) {
			return true;
		} else if (ExecCaseWizardStepEnum.Range == stepEnum) {
			// 必填项目
			DynamicObjectCollection rangeEntity = this.getModel().getEntryEntity(RANGEENTITY);
			Map<String, DynamicObject> entityMap = rangeEntity.stream()
					.collect(Collectors.toMap(k -> k.getString("dimnumber"), v -> v));

			Map<String, String> map = new HashMap<String, String>() {
				{
					put(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Account.getChineseName());
					put(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getChineseName());
					put(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.BudgetPeriod.getChineseName());
					put(SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Version.getChineseName());
					put(SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.AuditTrail.getChineseName());
					put(SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.ChangeType.getChineseName());
					put(SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.DataType.getChineseName());
					put(SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Metric.getChineseName());
				}
			};

			String collectStr = map.entrySet().stream().filter(entry -> {
				DynamicObject doj = entityMap.get(entry.getKey());
				if (doj == null || doj.getInt("membercount") == 0
						|| StringUtils.isEmpty(doj.getString("memberjson"))) {
					return true;
				}
				return false;
			}).map(entry -> entry.getValue()).collect(Collectors.joining("，"));

			if (collectStr.length() != 0) {
				this.getView().showTipNotification(
						ResManager.loadResFormat("请选择%1成员。", "RuleCase_19",
								"epm-eb-formplugin", collectStr));
				return false;
			}
		} else if (ExecCaseWizardStepEnum.Generate == stepEnum) {
			return true;
		}
		return true;
	}

	/**
	 * Maps the stored step number back to its enum.
	 */
	private ExecCaseWizardStepEnum getCurrStep() {
		String stepNumber = (String) this.getModel().getValue("currStep");
		return ExecCaseWizardStepEnum.getEnumByNumber(stepNumber);
	}

	/**
	 * Runs only for Save: a failing page check cancels it, a Range save resets generation to
	 * staged and a Rule save to none, and the number must be unique within the model apart from
	 * this case itself.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		try {
			super.beforeDoOperation(args);

			Object source = args.getSource();
			if (!(source instanceof Save)) {
				return;
			}
			ExecCaseWizardStepEnum currStep = this.getCurrStep();
			if (!this.checkCardPage(currStep)) {
				args.setCancel(true);
				return;
			}
			if (currStep == ExecCaseWizardStepEnum.Range) { // 修改之后将生成置为编辑中
				this.getModel().setValue("updatestatus", CaseUpdateStatusEnum.STAGING.getCode());
			} else if (currStep == ExecCaseWizardStepEnum.Rule) {
				this.getModel().setValue("updatestatus", CaseUpdateStatusEnum.NONE.getCode());
			}

			// *********编码重复校验**********
			Object id = this.getModel().getValue("id");
			QFBuilder qfBuilder = new QFBuilder();
			// A saved case is excluded from the duplicate check so re-saving with its own number
			// passes.
			if (id != null && (Long) id != 0) {
				qfBuilder.add("id", "!=", id);
			}
			qfBuilder.add("model", "=", this.getModelId());
			qfBuilder.add("number", "=", this.getModel().getValue("number"));
			if (QueryServiceHelper.exists("eb_ruleexeccase", qfBuilder.toArray())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("编码已存在，请重新输入。", "RuleCase_20",
								"epm-eb-formplugin", new Object[0]));

				args.setCancel(true);
				return;
			}

			//按范围执行时关闭允许未发布规则；按规则执行时同步规则状态
			String type = (String) this.getModel().getValue("type");
			// A range case never keeps the unreleased switch on; a rule case has each row's status
			// synced to the database first.
			if (RuleExecCaseTypeEnum.RANGE.getCode().equals(type)) {
				this.getModel().setValue(ALLOW_DISABLE, false);
			} else {
				//按已选规则整改状态
				DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(SELECTRULEENTITY);
				// With no selected rules the save goes ahead without the status check.
				if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
					return;
				}
				Set<Long> existRuleSet = dynamicObjectCollection.stream().map(e -> e.getLong("rulename_id")).collect(Collectors.toSet());
				List<EbBizruleset> ebBizRuleSetList = OrmBuilder.clazz(EbBizruleset.class)
						.field("fid", "fnumber", "fstatus")
						.whereIn("fid", existRuleSet).toRowList();
				Map<Long, EbBizruleset> ebBizRuleSetMap = ebBizRuleSetList.stream().collect(Collectors.toMap(EbBizruleset::getIdLong, v -> v, (v1, v2) -> v1));
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					long ruleId = dynamicObject.getLong("rulename_id");
					String ruleStatus = dynamicObject.getBoolean("rulestatus") ? "1" : "0";
					// Rows whose rule no longer exists in the database, or whose status already
					// matches, are left as they are.
					if (!ebBizRuleSetMap.containsKey(ruleId) || ebBizRuleSetMap.get(ruleId).getStatusString().equals(ruleStatus)) {
						continue;
					} else {
						dynamicObject.set("rulestatus", ebBizRuleSetMap.get(ruleId).getStatusString().equals("1"));
					}
				}
				this.getView().updateView(SELECTRULEENTITY);

				//按需校验状态
				Boolean allowDisable = (Boolean) this.getModel().getValue(ALLOW_DISABLE);
				// With the switch off, any unreleased selected rule cancels the save.
				if (!allowDisable && ebBizRuleSetList.stream().anyMatch(e -> e.getStatusString().equals("0"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("“允许未发布规则执行开关”关闭时有未发布的规则不允许保存，请检查。", "RuleCase_76",
									"epm-eb-formplugin", new Object[0]));

					args.setCancel(true);
					return;
				}
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseEditPlugin#beforeDoOperation",
					e);
		}
	}

	/**
	 * After a save with an id, rewrites the case's reference records; after a row deletion,
	 * empties the rule range grid, since the focused rule may be gone.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		try {
			super.afterDoOperation(args);

			Object source = args.getSource();
			if (source instanceof Save) {
				Object id = this.getModel().getValue("id");
				if (id == null || (Long) id == 0) {
					return;
				}

				//删除引用关系
				DispatchServiceHelper.invokeBizService("epm", "eb",
						"MemberQuoteService", "delete",
						new Object[]{ MemberQuoteResourceEnum.RuleCase.getType(),
								Lists.newArrayList(id) });
				Long modelId = this.getModelId();

				//创建成员引用关系
				List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
				// Type "2" records references from the range rows; any other type records one rule
				// reference per selected rule, with business model and dimension ids left 0.
				if (this.getModel().getValue("type").equals("2")) {

					DynamicObjectCollection rangeEntity = this.getModel().getEntryEntity(RANGEENTITY);
					if (rangeEntity.isEmpty()) {
						return;
					}
					IModelCacheHelper modelCache = this.getIModelCacheHelper();
					MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
					// 收集，保存的时候去掉关联关系表里面的数据，重新写入
					for (DynamicObject doj : rangeEntity) {
						// 成员转换
						String memberjson = doj.getString("memberjson");
						if (StringUtils.isNotEmpty(memberjson)) {
							String dimNumber = doj.getString("dimnumber");
							Dimension dimension = modelCache.getDimension(dimNumber);
							List<MemberCondition> memberList = (List<MemberCondition>) JsonUtils.readValue(memberjson, new TypeReference<List<MemberCondition>>() { });

							for (MemberCondition memberCondition : memberList) {
								// A property condition quotes the property value when it resolves;
								// a variable adds no reference; a plain member is looked up in its
								// view and quoted together with that view.
								if (memberCondition.isProp()) {
									CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, memberCondition.getLongnumber());
									if (propertyValue != null) {
										memberQuoteDaoList.add(new MemberQuoteDao(modelId, this.getBizModelId(), dimension.getId(), propertyValue.getId(), MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.RuleCase, (Long) id));
									}
								} else if(memberCondition.isVariable()){
									// 变量不记录引用
								}else {
									Long viewId = IDUtils.toLong(memberCondition.getViewId());
									Member member = modelCache.getMember(dimension.getNumber(), viewId, memberCondition.getNumber());
									if (member != null) {
										MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelId, this.getBizModelId(), dimension.getId(), member.getId(), MemberQuoteResourceEnum.RuleCase, (Long) id);
										RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
										memberQuoteDaoList.add(memberQuoteDao);
									}
								}
							}
						}
					}
				} else { //增加引用规则
					DynamicObjectCollection ruleEntity = this.getModel().getEntryEntity(SELECTRULEENTITY);
					if (ruleEntity.isEmpty()) {
						return;
					}
					for (DynamicObject doj : ruleEntity) {
						long ruleId = doj.getLong("rulename.id");
						if (ruleId == 0) {
							continue;
						}
						memberQuoteDaoList.add(new MemberQuoteDao(modelId,0L, 0L, ruleId, MemberTypeEnum.RULE, MemberQuoteResourceEnum.RuleCase, (Long) id));
					}
				}

				if (!memberQuoteDaoList.isEmpty()) {
					DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
							"save", new Object[]{ memberQuoteDaoList });
				}

				// A save on the Rule page rebuilds the rule range grid so the counts match what
				// was saved.
				ExecCaseWizardStepEnum currStep = this.getCurrStep();
				if (currStep == ExecCaseWizardStepEnum.Rule) { // 修改之后刷新
					this.proChangeRuleNamesToRuleRangeEntity();
				}

				this.getModel().setDataChanged(false);

			} else if (source instanceof DeleteEntry) { // 删除行
				this.getModel().deleteEntryData(RULERANGEENTITY);
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseEditPlugin#afterDoOperation", e);
		}

	}

	/**
	 * No result means the form clears its dirty flag and closes; otherwise the taskinfo JSON holds
	 * a data JSON whose status must be "true", else an error shows its result text, and the form
	 * is refreshed through the toolbar either way.
	 */
	private void genCaseBack(Object returnData) {
		if (returnData == null) {
			this.getModel().setDataChanged(false);
			this.getView().close();
			return;
		}
		Map<String, Object> returnMap = (Map<String, Object>) returnData;
		Map<String, String> taskInfo = SerializationUtils.fromJsonString(
				(String) returnMap.get("taskinfo"), HashMap.class);
		if (taskInfo == null) {
			return;
		}

		Map<String, String> data = SerializationUtils
				.fromJsonString(taskInfo.get("data"), HashMap.class);
		if (data == null) {
			return;
		}
		String status = data.get("status");
		String result = data.get("result");
		if (!"true".equals(status)) {
			this.getView()
					.showErrorNotification(ResManager.loadResFormat(
							"规则生成失败，请查询后台日志：%1。", "RuleCase_16",
							"epm-eb-formplugin", new Object[]{ result }));
		}

		this.getView().getControl("toolbarap1");
		Toolbar bar = this.getView().getControl("toolbarap1");
		bar.addItemClickListener(this);
		this.addItemClickListeners("toolbarap1");
		bar.itemClick("refresh", "refresh");
		this.getModel().setDataChanged(false);

	}

	/**
	 * Merges an imported range into the focused rule: the id must be a Long that exists, and its
	 * scope conditions are added only for dimensions of the rule's dataset that are not already
	 * narrowed, not the main dimension and not among the rule's left members.
	 */
	private void btnImportBack(Object returnData) {

		if (!(returnData instanceof Long)) {
			return;
		}

		if (!QueryServiceHelper.exists("eb_executecaserange", returnData)) {
			return;
		}

		DynamicObject executeCaseDoj = BusinessDataServiceHelper.loadSingle(returnData,
				"eb_executecaserange", "scope");
		String scope = executeCaseDoj.getString("scope");
		List<FormulaCondition> conditions = RuleManageJsonUtil.getConditions2(scope);

		ExecuteVo executeVo = this.getCurrRule();
		if (executeVo == null) {
			return;
		}

		IModelCacheHelper modelCache = this.getIModelCacheHelper();
		Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(executeVo.ruleDataSetId());
		Long mainDimensionId = executeVo.getRuleDto().getMainDimensionId();
		Dimension mainDimension = modelCache.getDimension(mainDimensionId);


		Map<String, List<MemberCondition>> memberListMap = executeVo.getMemberListMap();
		Map<String, Set<String>> leftMembers = executeVo.getRuleDto().getLeftMembers();

		for (FormulaCondition condition : conditions) {
			String dimensionNumber = condition.getDimensionNumber();
			// For example, a scope naming Entity and the main dimension adds only Entity, and only
			// if the user has not narrowed Entity already.
			if (dimensionMap.containsKey(dimensionNumber) && !memberListMap.containsKey(dimensionNumber)
					&& !mainDimension.getNumber().equals(dimensionNumber)
					&& !leftMembers.containsKey(dimensionNumber)) {
				memberListMap.put(dimensionNumber,
						ExecuteRuleUtils.rebuildConditonList(condition.getMemberList(), dimensionNumber));
			}
		}
		// The merged map is saved on the rule row and the grid rebuilt, so the new conditions
		// appear with their counts.
		this.getModel().setValue("rangejson", JsonUtils.getJsonString(memberListMap),
				executeVo.getRowIndex());
		this.proChangeRuleNamesToRuleRangeEntity();

	}

	/**
	 * Opens the clicked row's rule read-only; rows without a rule id are ignored.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		try {
			super.hyperLinkClick(hyperLinkClickEvent);
			IDataModel dataModel = this.getModel();
			DynamicObject dynamicObject = dataModel.getEntryRowEntity("selectruleentity", hyperLinkClickEvent.getRowIndex());
			if (dynamicObject == null) {
				return;
			}
			long ruleIdLong = dynamicObject.getLong("rulename_id");
			if (IDUtils.isEmptyLong(ruleIdLong)) {
				return;
			}
			OpenRulePojo openRulePojo = new OpenRulePojo().setReadonlyBoolean(true);
			openRulePojo.singleRuleIdLong(ruleIdLong);
			RuleUtils.openRule(this.getView(), openRulePojo);
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseEditPlugin#hyperLinkClick", e);
		}

	}

}
