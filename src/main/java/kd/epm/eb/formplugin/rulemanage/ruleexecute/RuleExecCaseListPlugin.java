/*
 * Shows rule execution cases for the chosen model and business model, and runs the selected cases
 * as a background job. A JSON ExecuteRuleCasePojo passed as a custom parameter is cached in the
 * page cache by afterCreateNewData, and afterBindData reads it back to preselect a case row.
 * Running goes from itemClick to barExec, which checks update statuses and may ask for
 * confirmation, then to execCase, either directly or through confirmCallBack. execCase creates log
 * records, updates the cases, submits them to a remote service and dispatches a job form.
 * beforeDoOperation stores the selected rows so that afterDoOperation can remove member quote
 * records after a delete.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCaseExecContext;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *
 * description 执行规则方案列表
 */
public class RuleExecCaseListPlugin extends AbstractListPlugin implements BeforeF7SelectListener,CommonMethod, SetFilterListener , CreateListDataProviderListener{

	/**
	 * Holds the rows selected when any operation starts; set in beforeDoOperation and read in
	 * afterDoOperation, so it reflects the most recent operation, not only deletes.
	 */
	private ListSelectedRowCollection delData;
	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		// Wires the list's hyperlink, filter and data provider events and the F7 selection of both
		// base data fields to this plugin; any exception goes to dealException instead of
		// propagating.
		try {
			super.registerListener(e);
			BillList billList = this.getControl("billlistap");
			billList.addHyperClickListener(this);
			billList.addSetFilterListener(this);
			billList.addCreateListDataProviderListener(this);

			BasedataEdit modelEdit = this.getControl("model");
			modelEdit.addBeforeF7SelectListener(this);

			BasedataEdit bizmodel = this.getControl("bizmodel");
			bizmodel.addBeforeF7SelectListener(this);

		} catch (Exception ex) {
			CommonServiceHelper.dealException(this , "RuleExecCaseListPlugin#registerListener", ex);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		try {
			Long modelId = this.getModelId();
			Long bizModelId = this.getBizModelId();
			// The filter "1 != 1" matches no rows, so the list stays empty until both a model and
			// a business model are chosen.
			if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(bizModelId)) {
				e.getQFilters().add(new QFilter("1", "!=", 1));
			} else {
				// 设置过滤条件为当前选中的模型id
				e.getQFilters().add(new QFilter("model", "=", modelId));
				// 设置过滤条件为当前选中的业务模型id
				e.getQFilters().add(new QFilter("bizmodel", "=", bizModelId));
			}
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#setFilter", ex);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			// The pojo arrives as a JSON string keyed by the class's full name; when the page is
			// opened without it, nothing is cached and the fields are left unset.
			String executeRuleCasePojoStr = ObjUtils.getString(this.getView().getFormShowParameter().getCustomParam(ExecuteRuleCasePojo.class.getName()));

			if (StringUtils.isBlank(executeRuleCasePojoStr)) {
				return;
			}

			ExecuteRuleCasePojo executeRuleCasePojo = JsonUtils.readValue(executeRuleCasePojoStr, ExecuteRuleCasePojo.class);

			// Cached so that afterBindData, which runs later, can find the case to preselect.
			CacheUtils.put(this.getPageCache(), executeRuleCasePojo);

			this.getModel().setValue("model", executeRuleCasePojo.getModelIdLong());
			this.getModel().setValue("bizmodel", executeRuleCasePojo.getBusinessModelIdLong());
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#afterCreateNewData", ex);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		try {
			super.afterBindData(e);

			ExecuteRuleCasePojo executeRuleCasePojo = CacheUtils.get(this.getPageCache(), ExecuteRuleCasePojo.class);

			CacheUtils.put(this.getPageCache(), executeRuleCasePojo);

			if (executeRuleCasePojo == null) {
				return;
			}

			Long selectedExecuteRuleCaseIdLong = executeRuleCasePojo.getSelectedExecuteRuleCaseIdLong();

			BillList billList = this.getControl("billlistap");

			// A null or zero case id means there is no row to preselect.
			if (billList == null || ObjUtils.nullOrZero(selectedExecuteRuleCaseIdLong)) {
				return;
			}

			ListSelectedRowCollection listSelectedRowCollection = billList.getCurrentListAllRowCollection();

			if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
				return;
			}

			// Finds the position of the row whose primary key equals the cached id; for example,
			// if that case is the third row loaded, index 2 is selected. Null means the case is
			// not among the loaded rows.
			Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(listSelectedRowCollection, item -> selectedExecuteRuleCaseIdLong.equals(ObjUtils.getLong(item.getPrimaryKeyValue())));

			if (targetIndexInteger == null) {
				return;
			}

			billList.selectRows(new int[]{targetIndexInteger});
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#afterBindData", ex);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		try {
			super.propertyChanged(e);
			final String propertyName = e.getProperty().getName();
			if("model".equals(propertyName) || "bizmodel".equals(propertyName)){
				// Runs for a change of either the model or the business model, since the list
				// filter in setFilter depends on both.
				BillList billList = this.getControl("billlistap");
				// 清除单据列表勾选行：保证切换模型之后不做保留
				billList.clearSelection();

				// 刷新单据列表：切换不同业务模型显示方案不一样
				billList.refresh();
			}
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#propertyChanged", ex);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		try {
			String key = e.getProperty().getName();
			// The model picker's filter is delegated to PluginUtils; only the business model
			// picker is filtered here.
			if (key.equals("model")) {
				PluginUtils.setModelFilter(e, this.getView());
			} else if (key.equals("bizmodel")) {
				Long modelId = this.getModelId();
				// With no model chosen, the "1 = 0" filter leaves the business model picker empty;
				// otherwise existing custom filters are cleared and replaced, so only business
				// models of the chosen model are offered.
				if(modelId == null) {
					e.getCustomQFilters().add(new QFilter("1", "=", 0));
				} else {
					e.getCustomQFilters().clear();
					e.getCustomQFilters().add(new QFilter("model", "=", modelId));
				}
			}
		} catch (Exception ex) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#beforeF7Select", ex);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		try {
			super.itemClick(evt);
			// Toolbar keys handled by this plugin; other keys fall through to the parent's
			// handling only.
			switch (evt.getItemKey()) {
				case "bar_exec":
					barExec();
					break;
				case "bar_log":
					openLogPage();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#itemClick", e);
		}
	}

	/**
	 * Validates the selected cases before running them; rejection is shown as a tip or a
	 * confirmation and nothing runs in that call.
	 */
	private void barExec() {
		BillList billList = this.getControl("billlistap");
		Object[] billListPk = billList.getSelectedRows().getPrimaryKeyValues();
		if (billListPk == null || billListPk.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条方案。", "bizRuleGroupListPlugin_41", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// Loads full entities for the selected keys so their updatestatus and rows can be checked.
		DynamicObject[] dojColl = BusinessDataServiceHelper.load(billListPk, billList.getEntityType());
		// If any selected case is staged, updating or failed to update, the whole run is refused,
		// even if the other cases are fine.
		Optional<CaseUpdateStatusEnum> statusEnumOptional = Arrays.stream(dojColl)
				.map( doj -> CaseUpdateStatusEnum.getStatusByCode(doj.getString("updatestatus")))
				.filter(status -> CaseUpdateStatusEnum.STAGING == status
							|| CaseUpdateStatusEnum.UPDATE_ING == status
							|| CaseUpdateStatusEnum.UPDATE_FAIL == status )
				.findAny();
		if (statusEnumOptional.isPresent()){
			this.getView().showTipNotification(ResManager.loadKDString("您选择的行中有暂存/更新中/更新失败状态的方案，请检查。", "bizRuleGroupListPlugin_42", "epm-eb-formplugin", new Object[0]));
			return;
		}

		// Cases waiting for update need consent: for example, selecting one normal case and one
		// UPDATE_WAIT case opens a Yes/No prompt whose answer arrives in confirmCallBack under the
		// id "barExec".
		Optional<CaseUpdateStatusEnum> statusEnumOptional2 = Arrays.stream(dojColl)
				.map( doj -> CaseUpdateStatusEnum.getStatusByCode(doj.getString("updatestatus")))
				.filter(status -> CaseUpdateStatusEnum.UPDATE_WAIT == status )
				.findAny();
		if (statusEnumOptional2.isPresent()){
			this.getView().showConfirm(ResManager.loadKDString("您选择的行中有待更新状态的方案，请确认是否自动更新。", "DataReleaseSchemeEditPlugin_22", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("barExec",this));
			return;
		}
		execCase(dojColl);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		try {
			super.confirmCallBack(event);
			String callBackId = event.getCallBackId();
			if(!"barExec".equals(callBackId)){
				return;
			}
			MessageBoxResult result = event.getResult();
			this.getPageCache().remove("dataChange");
			if (!MessageBoxResult.Yes.equals(result)) {
				return;
			}
			BillList billList = this.getControl("billlistap");
			// The selection is read again at confirmation time instead of reusing the objects
			// loaded in barExec, so it reflects the rows selected when Yes is clicked.
			Object[] billListPk = billList.getSelectedRows().getPrimaryKeyValues();
			if (billListPk == null || billListPk.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条方案。", "bizRuleGroupListPlugin_41", "epm-eb-formplugin", new Object[0]));
				return;
			}
			DynamicObject[] dojColl = BusinessDataServiceHelper.load(billListPk, billList.getEntityType());
			execCase(dojColl);
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#confirmCallBack", e);
		}

	}

	/**
	 * Works in two phases: a check for unreleased rules that stops the whole run if any are found,
	 * then per-case log creation, update and submission. Nothing is submitted unless the first
	 * phase passes.
	 */
	private void execCase(DynamicObject[] dojColl) {
		Map<String, Set<String>> unReleaseRuleMap = new LinkedHashMap<>(16);
		for (DynamicObject _doj:dojColl){
			RuleCase ruleCase = RuleCase.of(_doj);
			// Only rule-type cases whose allowDisable is false are checked for unreleased rules;
			// other types and disable-allowed cases skip this phase.
			if (!RuleExecCaseTypeEnum.RULE.getCode().equals(ruleCase.getType()) || ruleCase.getAllowDisable()){
				continue;
			}
			List<RuleRow> rowList = ruleCase.getRowList();
			if (CollectionUtils.isEmpty(rowList)){
				continue;
			}
			// Collects the numbers of rules in the case whose status flag is false, meaning they
			// are not released.
			Set<String> unReleaseRules = rowList.stream().filter(e -> !e.getRuleDto().getStatus()).map(e -> e.getRuleDto().getNumber()).collect(Collectors.toSet());
			if (!CollectionUtils.isEmpty(unReleaseRules)){
				// Keyed by case number in a LinkedHashMap, so the alert lists cases in selection
				// order; rule numbers for the same case number are merged without duplicates.
				Set<String> unReleaseRuleSet = unReleaseRuleMap.computeIfAbsent(ruleCase.getCaseNumber(), k->new LinkedHashSet<>(16));
				unReleaseRuleSet.addAll(unReleaseRules);
			}
		}
		if (!unReleaseRuleMap.isEmpty()){
			List<String> tipNotificationStringList = new ArrayList<>(16);
			// Builds one alert line per case, for example "case C1 ... R1,R2", and the lines are
			// joined with newlines below.
			unReleaseRuleMap.forEach((caseNum, rules) -> tipNotificationStringList.add(ResManager.loadResFormat("规则执行方案：%1，未发布的业务规则：%2", "bizRuleGroupListPlugin_45", "epm-eb-formplugin",caseNum,StringUtils.join(rules,","))));
			DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
			dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("业务提示", "bizRuleGroupListPlugin_46", "epm-eb-formplugin", new Object[0]));
			dynamicAlertPojo.setDescriptionString(ResManager.loadKDString("规则执行方案中存在未发布的业务规则，无法执行", "bizRuleGroupListPlugin_47", "epm-eb-formplugin", new Object[0]));
			dynamicAlertPojo.setMessageString(String.join("\n", tipNotificationStringList));
			dynamicAlertPojo.setOperationTypeString("know");
			DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo);
			return;
		}
		Long modelId = this.getModelId();
		List<Long> logIds = new LinkedList<>();
		// A log record is created for every case up front, so logIds.get(i) belongs to dojColl[i]
		// in the loop below.
		for (DynamicObject doj : dojColl) {
			Long jobLog = RuleExecLogService.getInstance().createJonLog(modelId, doj.getString("number") + "-" + doj.getString("name"));
			logIds.add(jobLog);
		}
		List<Long> successSubmitLogIds = new LinkedList<>();
		List<RuleCaseExecContext> ruleCaseExecContexts = Lists.newArrayList();
		// Each case is updated through updateCaseEntity and wrapped with its log id. A failure in
		// one case marks its log EXEC_FAIL with the exception message and shows a tip, and the
		// remaining cases still proceed.
		for (int i = 0; i < dojColl.length; i++) {
			Long logId = logIds.get(i);
			DynamicObject doj = dojColl[i];
			try {
				DynamicObject _doj = RuleCaseService.getInstance().updateCaseEntity(doj);
				RuleCase ruleCase = RuleCase.of(_doj);
				ruleCaseExecContexts.add(new RuleCaseExecContext(ruleCase, logId));
				successSubmitLogIds.add(logId);
				writeLog("executeScheme", new MultiLangEnumBridge("执行规则方案", "BizRuleGroupListPlugin2_54", "epm-eb-formplugin"), new MultiLangEnumBridge("执行规则方案[%1$s、%2$s]成功。", "BizRuleGroupListPlugin2_59", "epm-eb-formplugin"), new String[]{doj.getString("number"), doj.getString("name")});
			} catch (Exception e) {
				this.getView().showTipNotification(ResManager.loadResFormat("任务%1提交失败，请稍后重试。", "", "epm-eb-formplugin", doj.getString("number")));
				RuleExecLogService.getInstance().updateExecStatus(logId, null, ReportRuleExecStatusEnum.EXEC_FAIL.getCode(), e.getMessage());
				writeLog("executeScheme", new MultiLangEnumBridge("执行规则方案", "BizRuleGroupListPlugin2_54", "epm-eb-formplugin"), new MultiLangEnumBridge("执行规则方案[%1$s、%2$s]失败。", "BizRuleGroupListPlugin2_60", "epm-eb-formplugin"), new String[]{doj.getString("number"), doj.getString("name")});
			}
		}
		// Runs only when at least one case was prepared; the remote app id is read from the
		// BCS_SERVICE_APPID parameter with "eb" passed along, and only the successful log ids are
		// tracked by the job.
		if (!successSubmitLogIds.isEmpty()) {
			String appId = "eb";
			String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
			// Sends all prepared contexts to submitRuleCase in one call; the job form dispatched
			// next tracks their progress.
			DispatchServiceHelper.invokeBizService("epm", _appId, "RuleExecCaseService", "submitRuleCase", new Object[]{ruleCaseExecContexts});
			JobInfo jobInfo = createJobInfo(successSubmitLogIds);
			JobFormInfo jobFormInfo = createJobFormInfo(jobInfo);
			JobForm.dispatch(jobFormInfo, this.getView());
		}
	}

	/**
	 * The progress form may be sent to the background, times out after 3600, and reports its
	 * closing back to this plugin under the callback id "jobClose".
	 */
	private JobFormInfo createJobFormInfo(JobInfo jobInfo) {
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setJobInfo(jobInfo);
		String caption = ResManager.loadKDString("规则执行", "BgExecuteRulePlugin2_3", "epm-eb-formplugin");
		jobFormInfo.setCaption(caption);
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setTimeout(3600);
		jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getPageId());
		jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
		jobFormInfo.setCloseCallBack(new CloseCallBack(this, "jobClose"));
		return jobFormInfo;
	}

	/**
	 * Builds a realtime job that runs the named task class with the current user and language. The
	 * log ids are serialized as JSON under "logId" so the task can find the submitted cases.
	 */
	private JobInfo createJobInfo(List<Long> logIdList) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setTaskClassname("kd.epm.eb.formplugin.ruleexec.task.JobExecRuleTask");
		String jobName = ResManager.loadKDString("等待执行业务规则", "RuleCase_5", "epm-eb-formplugin");
		jobInfo.setName(jobName);
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setCanStop(true);
		jobInfo.setFailNotify(true);
		jobInfo.setTimeout(3600);
		jobInfo.setOverTime(true);
		jobInfo.setExecuteTime(3600);
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(UserUtils.getUserId());
		jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
		jobInfo.setFailNotify(true);
		jobInfo.setSuccessNotify(true);
		Map<String, Object> customParams = new HashMap<>(16);
		// Both pageId and parentPageId are set to this list page's id.
		customParams.put("pageId", this.getView().getPageId());
		customParams.put("appId", this.getView().getFormShowParameter().getServiceAppId());
		FormConfig formConfig = this.getView().getFormShowParameter().getFormConfig();
		customParams.put("formConfig", formConfig.getEntityTypeId());
		customParams.put("parentPageId", this.getView().getFormShowParameter().getPageId());
		customParams.put("rootPageId", this.getView().getFormShowParameter().getRootPageId());
		customParams.put("logId", JsonUtils.getJsonString(logIdList));
		jobInfo.setParams(customParams);
		return jobInfo;
	}

	/**
	 * Opens the execution log list in a new main tab and passes the current model id, which may be
	 * null if no model is chosen.
	 */
	public void openLogPage(){
		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.setFormId("bos_list");
		formShowParameter.setBillFormId("eb_ruleexeccaselog");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setCustomParam("modelId", this.getModelId());
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCaption(ResManager.loadKDString("规则方案执行日志列表", "bizRuleGroupListPlugin_43", "epm-eb-formplugin", new Object[0]));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		try {
			super.beforeDoOperation(args);
			// Captures the selection for every operation, because the operation source is only
			// known in afterDoOperation.
			this.delData = args.getListSelectedData();
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#beforeDoOperation", e);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		try {
			super.afterDoOperation(args);
			// After a Delete, removes the member quote records of type RuleCase for the ids
			// captured beforehand, through the remote MemberQuoteService.
			if (args.getSource() instanceof Delete && this.delData != null) {
				final List<Object> ids = (List<Object>)this.delData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
				DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[] { MemberQuoteResourceEnum.RuleCase.getType(), ids });
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleExecCaseListPlugin#afterDoOperation", e);
		}
	}

	/**
	 * 打开方案前传入体系和业务模型，更新中的方案不允许编辑
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent args) {
		// Only BaseShowParameter forms are handled. A missing model or business model cancels
		// opening with a tip.
		try {
			BillShowParameter billShowParameter =args.getParameter();
			if(!(billShowParameter instanceof BaseShowParameter)) {
				return;
			}

			Long modelId = this.getModelId();
			Long bizModelId = this.getBizModelId();
			if(IDUtils.isEmptyLong(modelId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "EbShareDimensionList2Plugin_0", "epm-eb-formplugin", new Object[0]));
				args.setCancel(true);
			} else if(IDUtils.isEmptyLong(bizModelId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "DiffAnalyzeSchemeListPlugin_15", "epm-eb-formplugin", new Object[0]));
				args.setCancel(true);
			}
			// The opened form receives the model and business model ids through custom parameters.
			billShowParameter.setCustomParam("modelId", modelId);
			billShowParameter.setCustomParam("bizmodelid", this.getBizModelId());

			Object pkId = billShowParameter.getPkId();
			// Reads the case's current updatestatus from the database by its primary key; if no
			// row is found or the status is not updating, the form opens normally.
			DynamicObject doj = QueryServiceHelper.queryOne("eb_ruleexeccase","updatestatus",new QFilter("id","=",pkId).toArray());
			if (doj==null || !CaseUpdateStatusEnum.UPDATE_ING.getCode().equals(doj.getString("updatestatus"))){
				return;
			}
			this.getView().showTipNotification(ResManager.loadKDString("方案更新中，请更新完后再编辑。", "EbShareDimensionList2Plugin_3", "epm-eb-formplugin", new Object[0]));
			args.setCancel(true);

		} catch (Exception e) {
			CommonServiceHelper.dealException(this , "RuleExecCaseListPlugin#beforeShowBill", e);
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		super.hyperLinkClick(event);
	}

	@Override
	public Long getModelId() {
		// Reads the id of the selected model base data; the value is null when no model is chosen,
		// which callers test with IDUtils or a null check.
		return (Long)this.getValue("model", "id");
	}

	public Long getBizModelId() {
		return (Long)this.getValue("bizmodel", "id");
	}

	/**
	 * 范围类型的方案不允许禁用：列表取数时将其 allowdisable 置为否并回写数据库
	 * @param args
	 */
	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
		try{
			// Wraps the default provider so every page of rows is post-processed before being
			// shown.
			args.setListDataProvider(new ListDataProvider(){
				@Override
				public DynamicObjectCollection getData(int start, int limit) {
					DynamicObjectCollection allRows = super.getData(start, limit);
					List<Object[]> updateParameters = new ArrayList<>(16);
					// For range-type rows with allowdisable true, the flag is set to false in the
					// returned rows and an update is queued. For example, a page with two range
					// rows where one is true yields a single parameter pair of "0" and that row's
					// id.
					allRows.forEach(row -> {
						String type = row.getString("type");
						if(RuleExecCaseTypeEnum.RANGE.getCode().equals(type)) {
							boolean allowDisable = row.getBoolean("allowdisable");
							if (allowDisable){
								row.set("allowdisable", false);
								updateParameters.add(new Object[]{"0", row.getLong("id")});
							}
						}
					});
					if (!updateParameters.isEmpty()){
						// The queued changes are written in one batch per page through the epm
						// route, so the database matches the values shown.
						DB.executeBatch(BgBaseConstant.epm, "update t_eb_ruleexeccase set fallowdisable = ? where fid = ?", updateParameters);
					}
					return allRows;
				}
			});
		}catch (Exception e) {
			CommonServiceHelper.dealException(this , "RuleExecCaseListPlugin#createListDataProvider", e);
		}
	}
}
