package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.constant.EnterPageFromEnum;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationSchemeAssignFilter;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin
		implements SearchEnterListener, TabSelectListener,
		BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {
	
	protected AbstractReportPlugin abstractReportPlugin = null;


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		// 获取参数列表
		Object modeIdObj = customParams.get("model");
		Object schemeId = customParams.get("source");
		Object billProcessIdObj = customParams.get("BILL_PROCESSID");
		Object billOrgIdObj = customParams.get("BILL_ORGID");
		Object status = customParams.get("status"); //系统预算状态
		if(status != null){
			// Kept only when passed, as text.
			getPageCache().put("status", String.valueOf(status));
		}

		// Year, version and data type are locked on every entry path.
		this.getView().setEnable(false, "year","version","datatype");
		this.getView().setVisible(false, "eb_dimcontentpanel","predictpanel","versionconstrastpanel", "adjustrecordpanel");
		// Stored as text, like all page cache values.
		getPageCache().put("isExamineVisible", "false");

		boolean isApproveBill = isApproveBill();
		boolean isCentralBill = isCentralBill();
		boolean isBudgetForm = BudgetFormHelper.isBudgetForm(this.getView());
		// 如果是审批的时候的跳转
        if (isApproveBill) {
            // All four parameters are required. Returning here skips initPageData and all of the
            // visibility setup below.
            if (modeIdObj == null || billProcessIdObj == null || billOrgIdObj == null || schemeId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("审批单据参数不正确。", "ReportPreparationListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
            	// Only the value "1" counts as an in-bill approval. Any other value is treated as
            	// entry from an approval message, which locks the filters and hides the toolbar.
            	if ("1".equals(getApproveBill())){
					cacheEnterPageFrom(EnterPageFromEnum.APPROVE);
				}else{
            		cacheEnterPageFrom(EnterPageFromEnum.MSGAPPROVE);
					// 审批消息跳转过来的报表编制页面，锁定筛选条件并隐藏工具栏
					this.getView().setEnable(false, "year","version","datatype","schemecondition", "schemeassign");
					this.getView().setVisible(false, "toolbarap","templatetab");
				}

				this.getView().setVisible(false, "modelswitch","btn_batchcommit", "btn_batchopen","flexpanelap_all11");

				// 将参数中的modelid放到pagecache里
				this.getPageCache().put("modelid", modeIdObj.toString());
                // The model id is cached first, so getModelId returns the passed model rather than
                // looking up the user's last selection.
                this.getPageCache().put("source", schemeId.toString());
                this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
                this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());
				initModel();
                // 根据model id、过程id、组织id确定方案年度版本
                initSearchValueFromApprove();

				// 审批单据上 当前操作节点缓存起来
				String curAuditNodeName = getCurAuditNodeName();
				if (kd.bos.util.StringUtils.isNotEmpty(curAuditNodeName)) {
					this.getPageCache().put("curAuditNodeName", curAuditNodeName);
				}

				// 数据整理添加报表跳转到此界面
				if ("excel".equals(customParams.get("sourceFrom"))) {

					// The source is cached before the simulated click is raised.
					this.getPageCache().put("sourceFrom","excel");
					// 审批流跳转到专项整改
					itemClick(new ItemClickEvent(this,"examinereport_inlist", ""));
				}
            }
        } else if (isFromRelationGraph()) {
        	// 任务关系图传参的逻辑与审批的一样
			this.getView().setEnable(false, "year","version","datatype","schemecondition", "schemeassign");
			this.getView().setVisible(false, "toolbarap","templatetab");

			this.getView().setVisible(false, "modelswitch","btn_batchcommit", "btn_batchopen","flexpanelap_all11");

			// 将参数中的modelid放到pagecache里
			this.getPageCache().put("modelid", modeIdObj.toString());

			this.getPageCache().put("source", schemeId.toString());

			this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
			this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());
			initModel();

			// 根据model id、过程id、组织id确定方案年度版本
			initSearchValueFromApprove();

			// 缓存方案ID
			this.getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
			// The scheme id is cached before the reports are batch-opened.
			getRptPluginCommonLogic().batchOpenReports(new ArrayList<>(getRptProcessIdListFromApprove()),getOrgViewId());
		} else if (isFromExamineCheckReport()) {
			// 专项整改从报表审核界面进入编制界面 不再加载报表,不再全屏展示报表

		} else {
        	// The budget form path caches the model, scheme and process from the parameters, but
        	// not the org.
        	if(isBudgetForm) {
				//预算提报列表界面传参的逻辑与审批的一样

				// 将参数中的modelid放到pagecache里
				this.getPageCache().put("modelid", modeIdObj.toString());

				this.getPageCache().put("source", schemeId.toString());

				this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());

				initModel();

				// 根据model id、过程id、组织id确定方案年度版本
				initSearchValueFromApprove();

				getRptPluginCommonLogic().batchOpenReports(new ArrayList<>(getRptProcessIdListFromApprove()),getOrgViewId());
			}else {

				// 归类页面的显示做一部分调整
				this.getView().setVisible(true, "modelswitch","btn_batchcommit", "btn_batchopen","flexpanelap_all11");

				cacheEnterPageFrom(EnterPageFromEnum.NORMAL);
				// 非审批，初始化模型
				initModel();
				// 初始化FORM字段
				initSearchValue();
			}
		}

		// 初始化界面内容数据
		initPageData(true,true);

		// The bill status label is shown only inside an approve bill process.
		if (getRptPluginCommonLogic().isInProcessApproveBill()) {
			this.updateApproveBillStatusLabel();
		}
		// setVisible
		setVisible();

		boolean fromAuditPage = isFromAuditPage();
		// 审批流控制界面有一些变化
		if (isApproveBill) {
			IFormView iFormView = this.getView().getParentView();
			// Without a parent view, the method ends here. The approve, reject, recalc and other
			// button settings below are then left unchanged.
			if (iFormView == null) {
				return;
			}
			String isShowList = iFormView.getPageCache().get("isShowList");
			if (StringUtils.isNotEmpty(isShowList) && !isCentralBill) {
				setCollapsible("splitcontainerap1", "splitpanelap2", true);
				// 不显示返回明细按钮
				this.getView().setVisible(false, "btn_tolist");
			} else {
				Boolean showReport = (Boolean) this.getView().getFormShowParameter().getCustomParam("showReport");
				// False collapses the left list so the report fills the page. True opens all
				// reports.
				if (!showReport) {
					// 左侧数据不展示,右侧报表撑满
					switchLeftSplitContainer(false);
				} else {
					// 如果是全屏打开报表的，要向左分栏伸展
					openAllRpt();
				}

				// 集中审批，非打开全部，显示返回明细按钮
				boolean visible = !isCentralBill || (CentralOptimization.getInstance().isFromCentralList(this.getView()) &&
						!CentralOptimization.getInstance().isCentralOpenAll(this.getView()));
				this.getView().setVisible(visible, "btn_tolist");
			}

			// 将上下分割栏设置成可收缩
			setCollapsible("splitcontainerap", "splitpanelap", true);

			// 工作流跳转且不存在扩展类时，隐藏“退出”按钮
			if (fromAuditPage && !ApproveUtils.getInstance().isExtClassExist()) {
				this.getView().setVisible(false, "exit");
			}
		} else {
			this.getView().setVisible(false, "btn_tolist");
		}

		// 获取审批单据状态
		String billStatus = BgTaskExecuteHelper.getBillStatus(0L, getApproveBillId());

		// 读取预算提报单据节点是否启用提报退回意见
		boolean rejectOpinion = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG007);

		// Approve, reject and workflow buttons stay hidden unless the page came from the audit
		// page and the bill is not rejected.
		if (!fromAuditPage || ApproveBillStatus.REJECT.getNumber().equals(billStatus)) {
			this.getView().setVisible(false, "btn_approve", "btn_reject", "btn_rejectonreport");
			this.getView().setVisible(false, ApproveOptimization.getInstance().getWFRefBtnKeys());
		} else {
			// 读取系统参数, 预算单据是否启用审批征求意见功能项
			boolean visible = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG008);
			this.getView().setVisible(visible, "btn_approve");

			// 读取预算提报单据节点是否启用提报退回报表
			boolean rejectOnReport = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG034);

			boolean fromHasDealPage = isFromHasDealPage();
			// 提报退回仅在填报状态下展示
			boolean isSubmit = ApproveBillStatus.SUBMIT.getNumber().equals(billStatus) && !fromHasDealPage;

			// Reject actions apply only to a bill in SUBMIT status that was not opened from the
			// handled list.
			this.getView().setVisible(isSubmit && (rejectOnReport || rejectOpinion), "btn_reject");
			// The reject button can be shown but disabled. It is visible when either BG034 or
			// BG007 is on, but enabled only when BG007 is on.
			this.getView().setEnable(isSubmit && rejectOpinion, "btn_reject");
			// Rejecting on a report is also kept off for centralized bills, even when BG034 is on.
			this.getView().setVisible(isSubmit && rejectOnReport && !isCentralBill, "btn_rejectonreport");


			// 处理多级审批流按钮
			ApproveOptimization.getInstance().setWfRefBtnVisible(this.getView().getParentView(), this.getView());
		}

		// The opinion button appears only on approval bills. Import, template export and auditor
		// fields appear only elsewhere.
		this.getView().setVisible(isApproveBill, "btn_approveopinion");
		//如果不是审批界面，批量填报、下载模板按钮显示出来。
		this.getView().setVisible(!isApproveBill, "btn_import_data","btn_export_template","audittype","auditor");

		//控制填报区域“提报退回意见”、“已修改提报退回”是否可见
		this.getView().setVisible(rejectOpinion, "rejectopinion", "rejecthasmodify");
		//非预算提报单才显示这些面板
		setItemvisible(!isBudgetForm,"flexpanelap16", "flexpanelap62");

		//重算按钮控制
		boolean reCalcVisible = !isApproveBill && !isCentralBill && CommonUtils.btnReCalcVisible(getModelId());
		this.getView().setVisible(reCalcVisible,"btn_recalc");

		//控制不同环境，长短名称、顺序编码、和业务编码在填报界面展示
		ReportHelper.setLongNameNumDisVisible(getModelId(),getView());

	}

	/**
	 * 获取默认的方案分配过滤条件：依次取默认分配记录、上次选择的数据、最新的方案分配
	 *
	 * @return ReportPreparationSchemeAssignFilter
	 */
	private ReportPreparationSchemeAssignFilter getDefaultSchemeAssignFilter() {

		// query all records of result set
		DynamicObjectCollection schemeAssignRecord = getSchemeAssignRecord();

		// An empty assignment result returns null before the default record, the last selection or
		// the newest assignment is consulted.
		if (CollectionUtils.isEmpty(schemeAssignRecord)) {
			return null;
		}

		// Priority order: the default assignment record, then the user's last selection, then the
		// newest assignment.
		DynamicObject schemeAssignObj = getDefaultSchemeAssignRecord();

		if (schemeAssignObj != null) {
			return new ReportPreparationSchemeAssignFilter(schemeAssignObj.getLong("id"), schemeAssignObj.getLong("scheme"), schemeAssignObj.getLong("year"), schemeAssignObj.getLong("datatype"), schemeAssignObj.getLong("version"));
		} else {
			//上次选择的数据
			Map<String, Long> userSelect = UserSelectUtils.getWholeUserSelectByBusinessModelId(this.getView(), getModelId(),  Map.class);
			//尝试上次选择的模板、年、版本
			if(userSelect!=null && userSelect.get("schemeassign")!=null)
			{
				// The scheme id comes from the user's "schemecondition" entry. Only "schemeassign"
				// is checked, so the year, data type or version may be null.
				return new ReportPreparationSchemeAssignFilter(userSelect.get("schemeassign"), userSelect.get("schemecondition"), userSelect.get("year"), userSelect.get("datatype"), userSelect.get("version"));
			}

			DynamicObject newestSchemeAssign = getNewestSchemeAssign();
			if (newestSchemeAssign != null) {
				return new ReportPreparationSchemeAssignFilter(newestSchemeAssign.getLong("id"), newestSchemeAssign.getLong("scheme"), newestSchemeAssign.getLong("year"), newestSchemeAssign.getLong("datatype"), newestSchemeAssign.getLong("version"));
			}
		}
		return null;
	}

	//根据审批单据状态显示状态标签
	private void updateApproveBillStatusLabel() {

		Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(getView());

		DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", new QFilter("id", "=", approveBillId).toArray());
		if(approveBill != null) {
			String billStatus = approveBill.getString("billstatus");
			// Only statuses B, C and E show a label. Any other status shows none, but the tree
			// switch is still hidden once the bill is found.
			if("B".equals(billStatus)){
				getView().setVisible(true, "approvebillstatus","unapprovestatus");
			}else if("C".equals(billStatus)){
				getView().setVisible(true, "approvebillstatus","incompletestatus");
			}else if("E".equals(billStatus)){
				getView().setVisible(true, "approvebillstatus","completestatus");
			}

			getView().setVisible(false, "treepanelswitchrpt");
		}
	}

	private void setVisible() {
		// 审批单据显示批量导入
		if (isApproveBill()) {
			this.getView().setVisible(true, "btn_batch_import_data");
		}

		this.getView().setVisible(false, "scheme");

		// 集团控制报表提交范围设置权限按钮的显示
		ReportSubmitRangeController.getInstance().setVisible(this.getView());
	}

	@Override
	public Long getModelId() {


		String modelidStr = getPageCache().get("modelid");

		if (StringUtils.isNotEmpty(modelidStr)) {

			// A cached id takes precedence over the user selection. If the cached id is empty, a
			// tip page opens and 0L is returned instead of null.
			Long modelId = IDUtils.toLong(modelidStr);
			if (IDUtils.isEmptyLong(modelId)) {

				CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
				ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("请选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[0]), this.getView(), closeCallBack);

				return 0L;

			}
			return modelId;

		}

		// With nothing cached, the id falls back to the user's stored selection for the "model"
		// field.
		Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
		if (IDUtils.isEmptyLong(modelId)) {
			CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");

			ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("请选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[0]), this.getView(), closeCallBack);

			return 0L;

		}
		// The id is cached only after a non-empty lookup, so later calls skip the user-selection
		// lookup.
		getPageCache().put("modelid", modelId + "");
		return modelId;
	}


	@Override
	public void clickRefresh() {
		//刷新报表列表
		workFlowStatusChanged();
	}

	@Override
	public void workFlowStatusChanged(){
		refreshReportList();
		//重新刷新
		if(reportPanelIsVisible()) {
			// The open report is refreshed only when the report panel is visible. Otherwise only
			// the list is reloaded.
			itemClick(new ItemClickEvent(this, "refresh", ""));
		}
	}



	/**
	 * 按当前组织和模板申报范围过滤组织
	 * @return
	 */
	@Override
	public QFilter setEntityFilter(){

		Long current_org = IDUtils.toLong(getPageCache().get("current_org"));
		Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
		Long schemeAssignId = IDUtils.toLong(getPageCache().get("current_processid"));

		QFilter qFilter = null;
		// Returns null when no org or template is cached yet.
		if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {

			qFilter = new QFilter("model", "=", getModelId());

//			 解析模板单元格中的申报范围
			Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(getModelId(), templateId, schemeAssignId, ProcessTypeEnum.REPORT);
			// If the template declares no org range, the filter only restricts by model.
			if(CollectionUtils.isNotEmpty(tmplOrgs)){
				// The current org is always allowed, even if the template's declared range does
				// not list it.
				QFilter qFilter2 = new QFilter("id", "=", current_org).or(new QFilter("number", "in", tmplOrgs));
				qFilter = qFilter.and(qFilter2);
			}

		}


		return qFilter;
	}


	@Override
	public AbstractReportPlugin getReportProcessPlugin() {

		// The plugin is rebuilt when missing or when the cached report type no longer matches its
		// class. Otherwise the same instance is reused.
		if (abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)) {
			initReportPlugin(getPageCache().get("current_rpt_type"));
		}
		return abstractReportPlugin;
	}

	/**
	 * 检查后台的报表类型和当前界面的是否一致
	 * @param plugin
	 * @return
	 */
	private boolean matchPluginType(AbstractReportPlugin plugin) {

		// Null counts as a match here because the caller already handles the null case on its own.
		if (plugin == null) {
			return true;
		}
		String rpt_type = getPageCache().get("current_rpt_type");
		if (rpt_type == null) {
			// 当前还没有打开报表，报表类型为空时视为一致
			return true;
		}

		if(BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)){
			return plugin instanceof DynamicReportProcess;
		}
		if(BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)){
			return plugin instanceof FixReportProcess;
		}

		// 如果不是上面两种类型，就不判断类型了
		return true;
	}

	/**
	 * 缓存进入报表编制列表界面的来源
	 *
	 * @param enterPageFromEnum 枚举类型
	 */
	private void cacheEnterPageFrom(EnterPageFromEnum enterPageFromEnum) {
		// Stores the enum's code, not its name.
		getPageCache().put("enterPageFrom", enterPageFromEnum.getCode());
	}


}
