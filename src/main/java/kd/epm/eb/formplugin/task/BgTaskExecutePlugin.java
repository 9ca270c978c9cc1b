package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.business.examinev2.service.ExamineCheckDataServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.business.userselect.TaskExecuteUserSelect;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.compress.object.node.Node2Array;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTaskOrg;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormDynamicReportProcess;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormFixReportProcess;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTab;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTabAp;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.forecast.helper.ForecastHelper;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import kd.epm.eb.formplugin.task.command.BgCurrencyConvertCommand;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.task.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.formplugin.task.command.TaskTreePanelDraw;
import kd.epm.eb.formplugin.task.dto.TaskReportDto;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.EbBaseDataEditUtil;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastExportHelper;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.VarException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;


/**
 * Plugin for the budget task execution list, which shows a task's reports and sets their buttons
 * from task, approval and lock state.
 * 报表任务
 * Task-execution list plugin: opens the show-setting, RPA, import and export pages and keeps
 * page-cache entries keyed by the current report process id.
 * 报表填报
 * This is the list page for executing budget tasks. The left tree "tasktree" holds task lists,
 * organisations and subtasks, and each node id carries "_"-separated ids plus a trailing
 * one-character node type.
 * 任务执行插件：多个报表切页，每个页签显示一个报表
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
		BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
		EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {

	// 报表插件辅助操作类
	protected AbstractReportPlugin abstractReportPlugin = null;
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,BgTaskExecutePlugin.class);

	private static final String EXPAND_ALL = "expand_all";
	private static final String SHRINK_ALL = "shrink_all";

	private static final String EXPAND_CURRENT = "expand_current";
	private static final String SHRINK_CURRENT = "shrink_current";

	private static final int MAXLEVEL = 20;

	private static final String BATCH_COMMIT = "batch_commit";

	private static final String[] BTNKEY_STATUS_REJECT = {"commit","flexpanelap5",BATCH_COMMIT,"submits1","addrow",
			"drillthrough","btn_import_data","btn_export_template"};

	private static final String[] BTNKEY_STATUS_NOTREJECT = {"flexpanelap5",BATCH_COMMIT,"submits1","addrow",
			"drillthrough","btn_import_data","btn_export_template","examine_check","commit","approved",
			"cancelcommit","delattachement","submits","currency_convert"};

	private static final String[] LAB_KEYS = {"lab_all","lab_notprepared","lab_prepared","lab_submitted","lab_checked",
			"lab_overdue","lab_readonly","lab_incomplete"};

	private TabManager taskTabManager = null;
	private static final String[] STATUSPANEL_CONTROL_KEYS
			= {"submittedpanel","notsubmittedpanel","allpanel","overduepanel"};
	private static final  Set<String> MUTEX_REPORT_STATUS = Sets.newHashSet(
			BgTaskStateEnum.UNPREPARED.getNumber(),
			BgTaskStateEnum.UNSTARTED.getNumber(),
			BgTaskStateEnum.TEMPSAVE.getNumber(),
			BgTaskStateEnum.INCOMPLETE.getNumber());

    @Override
	public void initialize() {
		super.initialize();
		// The helper is chosen by the report type kept in the page cache. If that type is neither
		// fixed nor dynamic, no new helper is created.
		initReportPlugin(getPageCache().get("current_rpt_type"));

		 // 左侧树型
        TreeView tree = getControl("tasktree");
        if(tree != null) {
            tree.addTreeNodeClickListener(new TreeNodeClickListener() {
				@Override
				public void treeNodeClick(TreeNodeEvent evt) {
					String searchClick = getPageCache().get("searchClick");
					String needCheckSelect = getPageCache().get("needCheckSelect");
					// The selection check is skipped for clicks that come from a search or follow
					// a needCheckSelect flag.
					boolean needNodeCheck = StringUtils.isEmpty(searchClick) && StringUtils.isEmpty(needCheckSelect);

					// The flag is cleared before any early return, so it exempts only one click.
					getPageCache().remove("needCheckSelect");
					if(needNodeCheck && !beforeNodeClickCheck((TreeView) evt.getSource(), evt.getNodeId() + "", false)){
						evt.setCancel(true);
						return;
					}

					//校验操作环境
					if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
						evt.setCancel(true);
						return;
					}
					// 点击的树节点是不是跟之前一样的，如果是的话，不执行[请重算]或者报表重新加载逻辑
					if (isClickedTheSameNode(evt) && StringUtils.isEmpty(searchClick)) {
						return;
					}
					// searchClick is cleared only after the same-node test, so that test can still
					// see it.
					getPageCache().remove("searchClick");
					// 报表数据是否发生变化
					if (isModified() && canSaveReport()) {
						// 缓存点击的节点，确认后再处理
						getPageCache().put("nodeId", evt.getNodeId().toString());
						getPageCache().put("parentId", evt.getParentNodeId() == null ? "" : evt.getParentNodeId().toString());
						showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化,确定保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin"), "treeNodeClickCallback");
					} else {
						clickTreeNode(evt);
						updateStateCount();
					}

				}
			});

			tree.addTreeNodeCheckListener(evt ->{

				// Outside org-commit-check mode, checking a node has no effect and does not
				// refresh.
				if(!ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(getView())){
					return;
				}
				if(evt.getChecked() && !beforeNodeClickCheck((TreeView) evt.getSource(), evt.getNodeId() + "", true)){
					evt.setCancel(true);
					return;
				}

				if(evt.getChecked()) {
					// After a check, focus and check return to the left focus node.
					getPageCache().put("current_node_id", evt.getNodeId() + "");

					TreeNode leftFocusNode = getLeftFocusNode();
					tree.focusNode(leftFocusNode);
					tree.checkNode(leftFocusNode);
				}

				// Runs on both check and uncheck.
				doRefresh();
			});
        }
        FilterContainer fc = getControl("filtercontainerap");
        if(fc != null) {
        	fc.getContext();
        	fc.setBillFormId("eb_taskprocess");
        	fc.addFilterContainerInitListener(this);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
            boolean isApproveBill = isApproveBill();
            if(isApproveBill) {
            	fc.setTitle(new LocaleString(ResManager.loadKDString("预算审核", "ApproveBillEditPlugin_001", "epm-eb-formplugin")));
            }
        }
        // The runtime class name is stored, so a subclass records its own name.
        getPageCache().put("thisPluginNameKey", ((Object)this).getClass().getName());
        EntryGrid eg = getControl("entryentity");
        if(eg!=null) {
        	eg.addDataBindListener(this);
        }
    }

	private boolean beforeNodeClickCheck(TreeView source, String nodeIdStr, boolean showTips) {
		if(!ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(getView())){
			return true;
		}

		List<String> checkedNodeIds = source.getTreeState().getCheckedNodeIds();
		// The node being checked may not be in the tree's checked list yet, so it is added here to
		// make the limits below count it.
		checkedNodeIds.add(nodeIdStr);
		Set<String> selectOrgIds = new HashSet<>(16);
		Set<String> taskListIds = new HashSet<>(16);
		for(String checkedNodeId : checkedNodeIds){
			if(StringUtils.isEmpty(checkedNodeId)){
				continue;
			}
			// The last character of a node ID gives its type, and only type "2" is an organization
			// node; the ID "T1_O1_2" yields task list "T1" and org "O1". A type-2 ID with no
			// underscore would make the split throw.
			String nodeType = checkedNodeId.substring(checkedNodeId.length() - 1);
			if("2".equals(nodeType)){
				selectOrgIds.add(checkedNodeId.split("_")[1]);
				taskListIds.add(checkedNodeId.split("_")[0]);
			}
		}
		// nodeIdStr must not be empty here, or substring throws.
		String nodeType = nodeIdStr.substring(nodeIdStr.length() - 1);
		if(!"2".equals(nodeType)){
			source.uncheckNode(nodeIdStr + "");

			TreeNode leftFocusNode = getLeftFocusNode();
			source.focusNode(leftFocusNode);

			// The click listener passes false, so a rejected click is cancelled silently; only a
			// rejected check shows a tip.
			if(showTips) {
				getView().showTipNotification(ResManager.loadKDString("请勾选组织节点。", "", "epm-eb-formplugin"));
			}
			return false;
		}else if(CollectionUtils.isNotEmpty(selectOrgIds) && selectOrgIds.size() > 100){
			source.uncheckNode(nodeIdStr + "");

			TreeNode leftFocusNode = getLeftFocusNode();
			source.focusNode(leftFocusNode);

			if(showTips) {
				getView().showTipNotification(ResManager.loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "epm-eb-formplugin"));
			}
			return false;
		}else if(taskListIds.size() > 1){
			source.uncheckNode(nodeIdStr);

			TreeNode leftFocusNode = getLeftFocusNode();
			source.focusNode(leftFocusNode);

			if(showTips) {
				getView().showTipNotification(ResManager.loadKDString("不允许勾选不同任务包下的组织进行提交，请重新选择提交组织范围。", "", "epm-eb-formplugin"));
			}
			return false;
		}
		return true;
	}

	// 初始化报表插件辅助操作类
	@Override
	public void initReportPlugin(String reporttype){
		// 固定表
		if(BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {
			// Budget forms get their own fixed or dynamic processors.
			if(BudgetFormHelper.isBudgetForm(getView())) {
				abstractReportPlugin = new BudgetFormFixReportProcess(this);
			}else {
				abstractReportPlugin = new FixReportProcess(this);
			}
		}
		// 动态表
		else if(BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {
			if(BudgetFormHelper.isBudgetForm(getView())) {
				abstractReportPlugin = new BudgetFormDynamicReportProcess(this) ;
			}else {
				abstractReportPlugin = new DynamicReportProcess(this) ;
			}
		}
		// Any other report type leaves the field unchanged, null unless set by an earlier call.
		if(abstractReportPlugin!=null) {
			abstractReportPlugin.setView(getView());
			abstractReportPlugin.initialize();
			abstractReportPlugin.setProcessId(getReportProcessId());
			// ebtask的id
			abstractReportPlugin.setTaskProcessId(getProcessId());
			abstractReportPlugin.setProcessType(ProcessTypeEnum.TASK.getNumber());
			final Object pointMap = getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
			if (pointMap != null) {
				// The custom parameter must be a JSON string; another type fails the cast.
				abstractReportPlugin.setRelationGraphPointMemberMap(SerializationUtils.fromJsonString((String)pointMap, Map.class));
			}
		}
	}

	private Long modelId = 0L;

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 设置上报范围控件可见性
		ReportSubmitRangeController.getInstance().setVisible(getView());
		
		boolean isApproveBill = isApproveBill(); // 审批单入口或审批单录入
		boolean isCentralBill = isCentralBill(); // 集中审批入口
		boolean isBudgetForm = BudgetFormHelper.isBudgetForm(getView()); //立项编制
		boolean isTaskFlow = TaskFlowServiceHelper.isTaskFlow(getView()); //事务单录入
		// 审批单、关系图、立项编制、事务单入口
		if(isApproveBill || isFromRelationGraph() || isBudgetForm || isTaskFlow) {
			// 优先取传过来模型
			this.getView().getFormShowParameter().setAppId("bgm");
			// The "model" parameter passed by these entries takes precedence; the user-select
			// lookup below runs only if it yields an empty id.
			this.modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
			String curAuditNodeName = this.getCurAuditNodeName();
			if(StringUtils.isNotEmpty(curAuditNodeName)) {
				this.getPageCache().put("curAuditNodeName", curAuditNodeName);
			}
		}
		
		// 页面默认带出选中的体系
		if (IDUtils.isEmptyLong(modelId)) {
			modelId = IDUtils.toLong(UserSelectUtil.getModelIdAfterCreateNewData(
					getView(), "model", false));
		}

		// 根据用户任务数据，确认模型是否是自己有任务权限的体系
		Set<Long> modelIds = getModelIdsByTasks();
		// With no task-derived models, the model object, cached model id and saved user selection
		// are all left untouched, and modelId keeps whatever the earlier steps produced.
		if (!modelIds.isEmpty()) {
			if (!modelIds.contains(modelId)) {
				// 优先取用户选择
				DynamicObjectCollection userSelects = UserSelectServiceHelperNew.queryUserSelectByTask(getView());
				if(userSelects != null && userSelects.size() > 0) {
					for(DynamicObject userSelect : userSelects) {
						if(modelIds.contains(userSelect.getLong("model"))) {
							modelId = userSelect.getLong("model");
							break;
						}
					}
				}	
				
				// 若用户选择的不在任务权限内，取任务权限的最后一个
				if(IDUtils.isEmptyLong(modelId) || !modelIds.contains(modelId)) {
					// Reached only when the set is non-empty (checked above), so index size - 1 is
					// at least 0; this picks the element that comes last in the set's iteration
					// order.
					modelId = modelIds.toArray(new Long[0])[modelIds.size() - 1];
				}
			}
			// 查询体系数据
			DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model",
					"id", IDUtils.toLong(modelId), "id,number,name");
			//设置体系
			setModelObject(modelObj);
			// 缓存模型id
			cacheModelId(modelId);
			//保存用户选择
			UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
		}
		
		//审批单入口：隐藏退出按钮
		if(isApproveBill && isFromAuditPage() && !ApproveUtils.getInstance().isExtClassExist()) {
			setItemvisible(false, "exit");
		}

		// 隐藏维度内容面板
		this.getView().setVisible(Boolean.FALSE, new String[] {"eb_dimcontentpanel"});
		//点击"已审批"页签才会查询传阅件，默认为否
		getPageCache().put("isExamineVisible", "false");
		//先隐藏加锁图标、左树切换面板、反审核和解锁
		this.setItemvisible(false, "lockicon", "treepanelswitchpanelrpt", "unaudit","unlock");
		//隐藏审核按钮
		BgTaskExecuteHelper.hideExamineBtn(getView(),this.getModelId());

		//年版本下拉框
		queryYear();

		//设置年度和版本
		getModel().setValue("year", getOrCacheLastYearId(null));
		getModel().setValue("version", getOrCacheLastVersionIds(null));

		Object showtype = this.getView().getFormShowParameter().getCustomParam("isFormBegin");
		// The isFormBegin parameter decides the initial status tab and overrides the
		// default-filter rule below.
		if (showtype != null) {
			//表单启动
			setStatus(showtype);
		} else if (!isApproveBill && !isFromRelationGraph() && !isBudgetForm) {
			List<FilterScheme> filterSchemes = FilterServiceHelper.getSchemeList("eb_taskprocess");
			QFilter defaultFilter = null;
			Optional<FilterScheme> first = filterSchemes.stream().filter(FilterScheme::isDefault).findFirst();
			if (first.isPresent()) {
				defaultFilter = FilterServiceHelper.getQFilterByFilterScheme(first.get(), "eb_taskprocess", null);
			}
			// With no default filter scheme on eb_taskprocess, the page opens on the not-submitted
			// count; with one, it opens on all.
			if (defaultFilter == null) {
				statusNumberClick("notsubmittednum");
			} else {
				statusNumberClick("allnum");
			}
		} else {
			statusNumberClick("allnum");
		}
		this.setVisibleAndEnable();

		this.setVisibleAndEnableByMag();

		this.setVisibleAndEnableByRelationGraph();

		//主管角色隐藏任务转交
		if ("supervisor".equals(this.getUserRole())) {
			this.getView().setVisible(false,new String[]{"lab_tasktransfer"});
		}

		if (modelId == null || modelId == 0L){
			this.getView().showTipNotification(ResManager.loadKDString(
					"请选择体系。",
					"BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]));
		}
		// sourceFrom is cached before the simulated toolbar click so the value is already in the
		// page cache when that click is handled.
		if (isApproveBill && "excel".equals(getView().getFormShowParameter().getCustomParam("sourceFrom"))) {  //从excel审批
			getPageCache().put("sourceFrom", "excel");
			itemClick(new ItemClickEvent(this, "examinereport_inlist", ""));
		}
		// 更新审批单状态label
		if (isInProcessApproveBill()) {
			updateApproveBillStatusLabel();
		}
		boolean fromAuditPage = isFromAuditPage();
		if (isApproveBill || isBudgetForm) {
			// 审批单录入与审批单入口之间的切换
			IFormView parentView = this.getView().getParentView();
			// Without a parent view, the method ends here, so none of the button visibility set
			// below is applied.
			if (parentView == null) {
				return;
			}
			String isShowList = parentView.getPageCache().get("isShowList");//审批单入口携带的参数
			// isShowList comes from the parent page's cache. When it is set and this is not a
			// central-approval entry, the left list is collapsed and the back-to-list button is
			// hidden.
			if (StringUtils.isNotEmpty(isShowList) && !isCentralBill()) {
				// 收起左边列表
				this.setCollapsible("splitcontainerap", "splitpanelap", true);
				this.getView().setVisible(false, new String[]{"btn_tolist"});
			} else {
				Boolean showReport = (Boolean)this.getView().getFormShowParameter().getCustomParam("showReport");
				if (!showReport) {
					this.switchLeftSplitContainer(false);
				} else {
					openRpt(true);
				}

				this.getView().setVisible(true, new String[]{"btn_tolist"});
			}
			if (CentralOptimization.getInstance().isFromCentralList(getView())) {
				// 从集中审批列表打开时隐藏按钮
				getView().setVisible(false, "btn_tolist", "approve", "unaudit");
			}
		} else {
			this.getView().setVisible(false, new String[]{"btn_tolist","approve","unaudit"});
		}

		//审批意见模板按钮
		this.setItemvisible(isApproveBill, "btn_approveopinion");
		//数据导入相关下载模板
		this.setItemvisible(!isApproveBill, "btn_import_data", "btn_export_template");

		//预算编制按钮
		this.setItemvisible(!(isBudgetForm), "flexpanelap16","flexpanelap62");

		//驳回编辑时不需要显示驳回和退回报表
		String billStatus = BgTaskExecuteHelper.getBillStatus(0L, this.getApproveBillId());
		boolean rejectOpinion = ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG007);
		// Approve and reject buttons show only when opened from an audit page and the bill is not
		// in reject status.
		if (fromAuditPage && !ApproveBillStatus.REJECT.getNumber().equals(billStatus)) {
			this.getView().setVisible(ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG008), new String[]{"btn_approve"});
			boolean rejectOnReport = ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG034);
			boolean fromHasDealPage = isFromHasDealPage();
			// Reject actions apply only to a bill in status "B" that was not opened from the
			// already-handled page.
			boolean isSubmit = "B".equals(billStatus) && !fromHasDealPage;
			// The reject button is visible if either parameter is on, but clickable only when
			// BG007 is on.
			this.getView().setVisible(isSubmit && (rejectOnReport || rejectOpinion), new String[]{"btn_reject"});
			this.getView().setEnable(isSubmit && rejectOpinion, new String[]{"btn_reject"});
			this.getView().setVisible(isSubmit && rejectOnReport && !isCentralBill(), new String[]{"btn_rejectonreport"});
			// 审批单优化设置初始按钮可见性
			ApproveOptimization.getInstance().setWfRefBtnVisible(this.getView().getParentView(), this.getView());
		} else {
			this.getView().setVisible(false, new String[]{"btn_approve", "btn_reject", "btn_rejectonreport"});
			// 隐藏工作流相关按钮
			this.getView().setVisible(false, ApproveOptimization.getInstance().getWFRefBtnKeys());
		}

		//设置长名称相关控件可见性
		ReportHelper.setLongNameNumDisVisible(modelId,this.getView());

		// Recalculation is offered only outside approve-bill and central-approval entries.
		boolean reCalcVisible =  !isCentralBill && !isApproveBill && CommonUtils.btnReCalcVisible(getModelId());   //是否显示报表重算
		this.getView().setVisible(reCalcVisible,new String[]{"btn_recalc"});

	}

	private void updateApproveBillStatusLabel() {
		// 显示审批单状态
		String billStatus = this.getBillStatus();
		// Only statuses "B", "C" and "E" show a status label; any other status shows none. The
		// tree switch button is hidden in every case.
		if ("B".equals(billStatus)) {
			this.getView().setVisible(true, new String[]{"approvebillstatus", "unapprovestatus"});
		} else if ("C".equals(billStatus)) {
			this.getView().setVisible(true, new String[]{"approvebillstatus", "incompletestatus"});
		} else if ("E".equals(billStatus)) {
			this.getView().setVisible(true, new String[]{"approvebillstatus", "completestatus"});
		}
		// 隐藏左树切换按钮
		getView().setVisible(false, "treepanelswitchrpt");
	}

	/**
	 * 查询年度
	 */
	private void queryYear() {
		// Supervisors see rows where they are the entry supervisor. Other users see rows where
		// they are an executor, except in approve-bill and budget-form views, which apply no user
		// restriction.
		QFBuilder builder = new QFBuilder("task.model", "=", getModelId());
		if ("supervisor".equals(getUserRole())) {
			builder.add("entryentity.supervisor", "=", UserUtils.getUserId());
		} else if (!isApproveBill() && !BudgetFormHelper.isBudgetForm(getView())) {
			builder.add("executors.fbasedataid_id", "=", UserUtils.getUserId());
		}

		String idStr = (String) this.getView().getFormShowParameter().getCustomParam("taskProcessIds");
		if (StringUtils.isNotEmpty(idStr)) {
			builder.add("templatetype", "=", "eb_templateentity");
			List<Long> ids = IDUtils.toLongs(SerializationUtils.fromJsonString(idStr, List.class));
			// 查询填报任务需要过滤
			if (CollectionUtils.isNotEmpty(ids)) {
				// An empty or unparsable id list adds no id restriction; only the template-type
				// condition applies.
				builder.and("id","in",ids);
			}
		} else {
			// Without explicit task process ids, rows whose task.isclosed equals the UNABLE value
			// are excluded.
			builder.and("task.isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue());
		}

		//初始化下拉
		initUserSelectYearAndVersion(builder);
	}

	/**
	 * 获取或者缓存最后一次切换的年
	 * 和上次关闭后的年
	 * @param yearId
	 */
	private Long getOrCacheLastYearId(Long yearId) {
		String cacheKey = "lastYear";
		// A null argument means read. A non-null argument means write, and the returned 0L is then
		// ignored by the caller.
		if (yearId == null) {
			Long id = IDUtils.toLong(getPageCache().get(cacheKey));
			if (IDUtils.isEmptyLong(id)) {
				id = null;
			}
			return id;
		}
		getPageCache().put(cacheKey, String.valueOf(yearId));
		return 0L;
	}

	/**
	 * 获取或者缓存最后一次切换的版本
	 * 和上次关闭后的版本
	 * @param versionIds
	 */
	private Object[] getOrCacheLastVersionIds(Object[] versionIds) {
		String cacheKey = "lastVersionIds";
		if (versionIds == null) {
			String cache = getPageCache().get(cacheKey);
			if (notEmpty(cache)) {
				return (Object[]) SerializationUtils.deSerializeFromBase64(cache);
			}
		} else {
			getPageCache().put(cacheKey, SerializationUtils.serializeToBase64(versionIds));
		}
		// Returned after every write, and on a read when nothing has been cached.
		return new Object[0];
	}

	/**
	 * 初始化用户自定义的年和版本
	 * 规则：
	 * 1. 获取用户最后勾选的年和版本
	 * 2. 若用户最后勾选的年和版本不符合，取按照更新时间排序的第一个年
	 */
	private void initUserSelectYearAndVersion(QFBuilder builder) {
		// key:年id  value: 版本id
		Map<Long, Set<Long>> canSelectYearToVersionMap = new LinkedHashMap<>(16);
		// Rows come newest-first by modifydate, and the LinkedHashMap/LinkedHashSet keep
		// first-seen order. For rows (y1,v1,March), (y2,v2,February), (y1,v3,January) the map is
		// {y1:[v1,v3], y2:[v2]}, so its first key is the year of the most recently modified task
		// process.
		DataSet ds = QueryServiceHelper.queryDataSet("queryYear", "eb_taskprocess", "id,task.tasklist.year as year,task.tasklist.version as version,modifydate", builder.toArray(), "modifydate desc");
		if(ds != null){
			while(ds.hasNext()) {
				Row next = ds.next();
				Set<Long> versionIds = canSelectYearToVersionMap.computeIfAbsent(next.getLong("year"), e -> new LinkedHashSet<>(16));
				versionIds.add(next.getLong("version"));
			}
		}

		Long lastYear = 0L;
		Set<Long> lastVersionIds = new LinkedHashSet<>(16);
		TaskExecuteUserSelect userSelect = UserSelectUtils.getWholeUserSelect(getView(), TaskExecuteUserSelect.class);
		// 存在用户选择时并且选择的年和版本符合规则显示
		if (userSelect != null) {
			Long _periodId = userSelect.getPeriodId();
			Set<Long> _versionIds = userSelect.getVersionIds();
			Set<Long> mVersionIds = canSelectYearToVersionMap.get(_periodId);
			// The saved choice is kept only if its year is available here and every saved version
			// belongs to that year. An empty saved version set passes containsAll, so the year
			// alone is then enough.
			if (mVersionIds != null && mVersionIds.containsAll(_versionIds)) {
				lastYear = _periodId;
				lastVersionIds = _versionIds;
			}

			if (StringUtils.isNotEmpty(userSelect.getShowType())) {
				this.getModel().setValue("showtype", userSelect.getShowType());
			}
		}

		// 若不符合规则则取第一个更新时间的年度
		if (IDUtils.isEmptyLong(lastYear) && canSelectYearToVersionMap.size() > 0) {
			// The fallback sets only the year; lastVersionIds stays empty in that case.
			lastYear = canSelectYearToVersionMap.entrySet().iterator().next().getKey();
		}

		// 赋值
		getOrCacheLastYearId(lastYear);
		getOrCacheLastVersionIds(lastVersionIds.toArray());
		getOrCacheCanSelectYearToVersionMap(canSelectYearToVersionMap);
	}

	/**
	 * 获取或者缓存年和版本的对应关系
	 */
	private Map<Long, Set<Long>> getOrCacheCanSelectYearToVersionMap(Map<Long, Set<Long>> canSelectYearToVersionMap) {
		String cacheKey = "canSelectYearToVersionMapCache";
		if (canSelectYearToVersionMap == null) {
			String canSelectYearToVersionMapCache = getPageCache().get(cacheKey);
			if (StringUtils.isNotEmpty(canSelectYearToVersionMapCache)) {
				return (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64(canSelectYearToVersionMapCache);
			}
		} else {
			getPageCache().put(cacheKey, SerializationUtils.serializeToBase64(canSelectYearToVersionMap));
		}
		// Same read/write convention: a null argument reads; otherwise the map is written and an
		// empty map is returned.
		return new HashMap<>(0);
	}

	/**
	 * 注册监听器
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "floatmenuap", "toolbaraprpt", "toolbaraptask1", "toolbaraptemplate"});
		this.addClickListeners(new String[] { "expand_all", "shrink_all", "expand_current","shrink_current","orgcommit","lab_tasktransfer","designer_float","designer_switchlist" });
		this.addClickListeners(new String[]{"searchbefore", "searchnext"});
		this.addClickListeners(new String[] { "submittednum", "notsubmittednum", "allnum", "overduenum" , "modelswitch"
				,"treepanelswitch","treepanelswitchrpt", "lockicon", "unlockicon" });
		this.addClickListeners(new String[] { "showhidedetail" , "btn_pagedim_float" });
		this.addClickListeners(new String[] { "btn_orgcommit_cancel", "btn_orgcommit_ok", "btn_batchcommit",
				"orgbatchcommit" });
		this.addItemClickListeners(new String[]{"btn_exportvc"});
		this.addClickListeners(BgTaskConstant.getInstance().getFilterKeys());
		this.addClickListeners(BgTaskExecutePlugin.LAB_KEYS);

		for (String key : BgTaskConstant.getInstance().getF7Keys()) {
			// 依次添加对应监听器
			BasedataEdit basedataEdit_eb = this.getView().getControl(key);
			// Each F7 key may be absent from this form, so a missing control is skipped rather
			// than failing.
			if(basedataEdit_eb!=null) {
				basedataEdit_eb.addBeforeF7SelectListener(this);
				basedataEdit_eb.addAfterF7SelectListener(this::afterF7Select);
			}
		}
		BasedataEdit year = this.getControl("year");
		if(year!=null) {
			year.addBeforeF7SelectListener(this);
		}
		this.addF7SelectListener(this, new String[] { "version" });
		Search search = this.getControl("searchap");
		search.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				// A null or empty search text only shows a tip. Otherwise the text is lowercased
				// and trimmed before matching.
				if (event.getText() == null || "".equals(event.getText())) {
					getView().showTipNotification(ResManager.loadKDString(
							"请输入名称，按回车键确认。",
							"BgTaskExecutePlugin_9", "epm-eb-formplugin", new Object[0]));
				} else {
					TreeSearchUtil.TreeSearchParam searchParam =
							new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree");
					searchParam.setNodeCompress(true);
					// 查询选中并展开
					TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(), searchParam);
					afterSearchTree();
				}
			}
		});

		// 分录超链接点击
		EntryGrid eg = this.getControl("entryentity");
		eg.addHyperClickListener(this);
		//报表页签切换事件
		Tab reporttab = this.getControl("reporttab");
		if(reporttab!=null){
			reporttab.addTabSelectListener(this::reportTabSelected);
		}
	}

	/**
	 * 搜索后定位树节点
	 */
	private void afterSearchTree() {
		String resultList = getPageCache().get("resultList");
		if (StringUtils.isNotEmpty(resultList)) {
			List<TreeNode> nodes =(List<TreeNode>) SerializationUtils.deSerializeFromBase64(resultList);
			if (CollectionUtils.isNotEmpty(nodes)) {
				TreeView control = getControl("tasktree");
				String focusStr = getPageCache().get("focus");
				// The focus index defaults to 0 when nothing is cached, so the first matched node
				// is used.
				int focus = 0;
				if (StringUtils.isNotEmpty(focusStr)) {
					focus = Integer.parseInt(focusStr);
				}
				TreeNode treeNode = nodes.get(focus);
				String parentId = treeNode.getParentid();
				String id = treeNode.getId();
				// The last character of the node id is read as the node type.
				String type = id.substring(id.length() - 1);
				// 节点类型为4时只聚焦，否则触发节点点击
				if("4".equals(type)) {
					control.focusNode(treeNode);
				} else {
					// The searchClick flag is put in the page cache before the click is triggered,
					// so it is already present when the node click is handled.
					getPageCache().put("searchClick","true");
					control.treeNodeClick(parentId, id);
				}
			}
		}
	}

	/**
	 * 页面加载数据初始化
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 主管角色或审批单：禁用并隐藏删除附件，隐藏批量导入
		if (this.isSupervisorView() || isApproveBill()) {
			this.getView().setEnable(Boolean.FALSE, new String[] {"delattachement"});
			this.getView().setVisible(Boolean.FALSE, new String[] {"delattachement","btn_batch_import_data"});
		} else {
			// 从关系图跳过来，隐藏批量相关按钮，打开第一行的报表
			if (isFromRelationGraph()) {
				this.getView().setEnable(Boolean.FALSE, new String[] {"delattachement"});
				this.getView().setVisible(Boolean.FALSE,
						new String[] {"btn_batch_export_template", "btn_batch_import_data", "orgcommit",
								"orgbatchcommit", "btn_attachement","delattachement","btn_batch_import_data" });
				// Only the first entry row is read. Its submit info is cached before its report is
				// opened, and nothing happens when that row has no task process id.
				Object processid = this.getModel().getValue("ls_taskprocessid", 0);
				if (processid != null) {
					this.cacheSubmitInfo(0);
					this.openReportPage(processid.toString());
				}
			}
		}

		this.initStatusTabs();
		hideNoBgmdItem();
	}

    @Override
    public Set<String> getOnlyBgmd() {
        Set<String> items = new HashSet<>();
        items.add("btn_exportvc");
        items.add("btn_versionconstrast");
        return items;
    }

    private void reportTabSelected(TabSelectEvent tabSelectEvent) {
        TabManager tabManager = getTaskTabManager();
        if (tabManager != null) {
            TabInfo prevSelectedTab = tabManager.getSelectedTabInfo();
            if (prevSelectedTab != null) {
                // The last selected cell is stored under the previous tab's key before the new
                // tab's node is clicked, so the stored cell belongs to the tab being left.
                getRptPluginCommonLogic().cacheLastSelectCell(prevSelectedTab.getTabKey());
            }
        }
        // 如果有未保存的数据，则缓存待切换的tab
        if (isModified() && canSaveReport()) {
            // The target tab is kept here only when there are unsaved changes that can be saved.
            getPageCache().put("pendingSwitchTabKey", tabSelectEvent.getTabKey());
        }
        // This is set before the tree click below, the same order closeTabs uses when it reselects
        // the first tab.
        getPageCache().put("needCheckSelect", "false");
        fireClickTreeNodeAndFocus(tabSelectEvent.getTabKey());
        if (isApproveBill() || isFromRelationGraph()) {
            List<String> cacheAuditList = getCacheAuditList();
            if ((cacheAuditList != null && cacheAuditList.contains(getProcessIdStr())) || StringUtil.equals(getBillStatus(), "C")) {
                getView().setVisible(true, new String[]{"save"});
            }
        }
        String json = getPageCache().get("currentFloatId");
        // The designer is shown again only when the cached float id differs from the current
        // process id.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(json) && !getReportProcessPlugin().getProcessId().toString().equals(json)) {
            showInContainerDesigner(ShowType.InContainer, Collections.singletonList(getCurrentReportProcessId()));
        }
        new VersionConstrastHelper().tabSelected(this, getReportProcessPlugin());
        AdjustRecordHelper.tabSelected(this, getReportProcessPlugin());
    }

    private RptPluginCommonLogic rptPluginCommonLogic = null;

    /**
     * This is created on first use and reused for the life of this plugin instance.
     */
    public RptPluginCommonLogic getRptPluginCommonLogic() {
        if (rptPluginCommonLogic == null) {
            rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
        }
        return rptPluginCommonLogic;
    }

    private void fireClickTreeNodeAndFocus(String nodeid) {
        if (nodeid == null) {
            return;
        }
        TreeNode root = getCacheLeftRoot();
        if (root != null) {
            TreeView tree = (TreeView) this.getControl("tasktree");
            TreeNode currentNode = root.getTreeNode(nodeid, 20);
            if (currentNode == null) {
                // 当前过滤下找不到节点时，切换到全部并刷新任务树后重新查找
                getPageCache().put("filterCache", "allnum");
                updateStatusNumberBC("allpanel");
                refreshTaskTree(false, true);
                root = getCacheLeftRoot();
                if (root != null) {
                    currentNode = root.getTreeNode(nodeid, 20);
                }
            }
            if (currentNode != null) {
                tree.focusNode(currentNode);
                tree.treeNodeClick(root.getId(), currentNode.getId());
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String key = e.getEventArgs();
        if ("closeTab".equals(name)) {
            closeTab(key);
            if (isNeedMutexLock()) {
                getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
            }
            clearAjdustCache();
        } else if ("closeTabs".equals(name)) {
            // The event args are expected to be a JSON list of objects that each have an "id".
            // Anything that is not a list, and any item with no id, is ignored. Ids are turned
            // into strings to match tab keys.
            Set<String> keys = new HashSet<>(16);
            Object keys_obj = JSONUtils.parse(key, Object.class);
            if (keys_obj instanceof List) {
                List key_list = (List) keys_obj;
                for (Object item : key_list) {
                    Object id_obj;
                    if (item instanceof Map && (id_obj = ((Map) item).get("id")) != null) {
                        keys.add(String.valueOf(id_obj));
                    }
                }
            }
            // When no id was parsed, no tab is closed and no lock is released, but the adjust
            // cache is still cleared.
            if (keys.size() > 0) {
                closeTabs(keys);
                if (isNeedMutexLock()) {
                    getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
                }
            }
            clearAjdustCache();
        } else {
            if (name.startsWith("statusTab")) {
                // A close click on a status tab while there are unsaved changes is held back. The
                // event is serialized into the page cache, the "tabclose" confirm is shown, and
                // the method returns so the tab is not closed yet.
                if (isModified() && canSaveReport() && "statusTabCloseClick".equals(name)) {
                    Map<String, String> map = new HashMap<>(3);
                    map.put("key", e.getKey());
                    map.put("eventName", e.getEventName());
                    map.put("eventArgs", e.getEventArgs());
                    getPageCache().put("eventMap", ObjectSerialUtil.toByteSerialized(map));
                    showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化,确定保存当前报表？",
                            "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "tabclose");
                    return;
                }
                statusTabCustomEvent(e);
            }
        }
    }

    /**
     * Closes every tab whose key is in keys, rebuilds the tab container from the tabs left, and
     * then either leaves the page when none remain or keeps a valid tab selected. A null or empty
     * set does nothing.
     */
    private void closeTabs(Set<String> keys) {
        if(keys != null && !keys.isEmpty()) {
            TabManager tabManager = getTaskTabManager();
            TabAp tabap = new TabAp();
            tabap.setKey("reporttab");
            tabap.setName(new LocaleString("reporttab"));
            tabap.setGrow(0);
            List<TabInfo> tabs = tabManager.getTabs();
            if (CollectionUtils.isNotEmpty(tabs)) {
                // This must run before releaseTabByKey below, while the closing tabs are still
                // listed and their reportProcessId can still be read.
                tabs.forEach((tabInfo) -> {
                    if (keys.contains(tabInfo.getTabKey())) {
                        CacheUtils.remove(getPageCache(), "RUNEXAMINEWHENOPEN_SIGN" + tabInfo.getUserObjects().get("reportProcessId")+"");
                    }
                });
            }
            List<TabInfo> removedTabs = new LinkedList();
            List<String > removedReportIds=new LinkedList<>();
           // releaseTabByKey can return null for a key the manager does not hold, so nulls are
           // skipped below. The id is joined with "" so it is always a string; a missing
           // reportProcessId becomes "null".
           keys.forEach(k->   removedTabs.add(tabManager.releaseTabByKey(k)));
           for(TabInfo tabInfo:removedTabs){
               if(tabInfo!=null&&tabInfo.getUserObjects()!=null){
                   removedReportIds.add(tabInfo.getUserObjects().get("reportProcessId")+"");
               }
           }
            new VersionConstrastHelper().closeTab(this,new HashSet<>(removedReportIds));
            AdjustRecordHelper.closeTab(this,keys);
            BgTaskExecuteHelper.removeUserSelectF7FromCache(getView(), removedReportIds);
            BgTaskExecuteHelper.removeLoadedReportIdFromCache(getView(), removedReportIds);
            // The container metadata is rebuilt from only the tabs still held, so the closed pages
            // drop out of "reporttab".
            Iterator<TabInfo> it = tabManager.iterator();

            while (it.hasNext()) {
                TabInfo tab = it.next();
                TabPageAp page = new TabPageAp();
                page.setKey(tab.getTabKey());
                page.setName(new LocaleString(tab.getTabName()));
                tabap.getItems().add(page);
            }

            Map<String, Object> features = tabap.createControl();
            Map<String, Object> busyTips = new HashMap(1);
            busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。", "BgTaskExecutePlugin_5",
                    "epm-eb-formplugin", new Object[0]));
            features.put("busyTip", busyTips);
            getView().updateControlMetadata("reporttab", features);
            Map<String, Object> closeMap = new HashMap(16);
            closeMap.put("closable", true);
            keys.forEach((key) -> {
                getView().updateControlMetadata(key, closeMap);
            });
            // The manager is cached right after the release and before clickBack or the reselect
            // below, so later reads of the page cache no longer see the closed tabs.
            cacheTaskTabManager();
            if (tabManager.getTabCount() == 0) {
                clickBack();
            } else {
                String currentTabKey = (String) getPageCache().get("current_node_id");
                String currentReportId = (String) getPageCache().get("current_report_id");
                // These per-report entries are cleared for the current report even when its tab
                // stays open.
                getPageCache().remove("openByHyperLink_" + currentReportId);
                getPageCache().remove(currentReportId + "cellMemberInfo");
                getPageCache().remove(currentReportId + "cellMemberInfoOld");
                // If the tab being shown was closed, the first remaining tab is selected and its
                // tree node is clicked. Otherwise the current tab stays and only the status tabs
                // are closed.
                if (keys.contains(currentTabKey)) {
                    TabInfo firstTabInfo = tabManager.getFirstTabInfo();
                    if (firstTabInfo != null) {
                        tabManager.setSelectTabInfo(firstTabInfo.getTabKey());
                        getPageCache().put("needCheckSelect", "false");
                        fireClickTreeNodeAndFocus(firstTabInfo.getTabKey());
                    }
                } else {
                    closeStatusTabs(getStatusTabControlKey(), keys, currentTabKey);
                }
            }
        }
    }

    private void closeTab(String key) {
        // This removes the sign of current_report_id, which can belong to a different tab than
        // key. closeTabs then removes the signs of the tabs it closes.
        CacheUtils.remove(getPageCache(), "RUNEXAMINEWHENOPEN_SIGN" + getPageCache().get("current_report_id"));
        this.closeTabs(Collections.singleton(key));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Only controls with these key prefixes are passed to the report process plugin.
        if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name")
                || e.getKey().startsWith("cellf7")) {
            getReportProcessPlugin().onGetControl(e);
        }
    }

    private void setModelObject(Object modelObject) {
        // The model field holds the id taken from the object, not the object itself.
        getModel().setValue("model", Long.valueOf(((DynamicObject) modelObject).getLong("id")));
        updateModelLables();
    }

    private void updateModelLables() {
        String modelname = ((DynamicObject) getModel().getValue("model")).getString("name");
        ((Label) getControl("modellabel")).setText(modelname);
        ((Label) getControl("modellabelrpt")).setText(modelname);
    }

    public void clickTreeNode(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        TreeNode root = getCacheLeftRoot();
        TreeNode node = null;
        if (root != null) {
            node = root.getTreeNode(nodeId, 10);
        }
        if (isCentralBill() && node != null && node.getData() != null) {
            Map<String, Object> data = (Map)node.getData();
            Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));
            if (centralBill != 0L) {
                // In central bill mode the node id carries a "!<centralBill>" part, and it is
                // stripped so the last character is the type digit. For example "55_77_4!9"
                // becomes "55_77_4". A value of 0 means there is nothing to strip.
                nodeId = nodeId.replace("!" + centralBill, "");
            }
        }

        this.setExportBtnEnableByNodeId(nodeId);
        if (root != null && node != null) {
            this.cacheNodeInfo(node, root);
            // The last character of the id is the node type, "1" to "4". The id must not be empty
            // here.
            String type = nodeId.substring(nodeId.length() - 1);
            getView().setVisible(true,new String[]{"flexpanelap14"});
            switch(type) {
            case "1":
            case "2":
            case "3":
                if (type.equalsIgnoreCase("1")) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"batch_commit", "examinecheck_inlist"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"batch_commit", "examinecheck_inlist"});
                }

                // Supervisors lose the assigner column and everyone else loses the executor
                // column.
                if ("supervisor".equals(this.getUserRole())) {
                    getView().setVisible(false, new String[]{"ls_assigner"});
                } else {
                    getView().setVisible(false, new String[]{"ls_executor"});
                }

                // In org commit check mode the list is drawn for the checked left orgs. Otherwise
                // it is drawn for the cached current org and filter. The last argument is true
                // only for type "1" nodes.
                if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(getView())) {
                    new ListPanelDraw(getModelId(), getUserRole(), (String) getPageCache().get("current_taskp"), getCheckedLeftOrgIds(), (String) getPageCache().get("current_task"), getView(), Boolean.valueOf(node.getId().endsWith("1"))).build(true);
                } else {
                    new ListPanelDraw(getModelId(), getUserRole(), (String) getPageCache().get("current_taskp"), (String) getPageCache().get("current_org"), (String) getPageCache().get("current_task"), (String) getPageCache().get("filterCache"), getView(), Boolean.valueOf(node.getId().endsWith("1"))).build(true);
                }

                resetOtherLab("lab_all");
                getView().updateView("entryentity");
                if (isShowExamineReportList()) {
                    treeNodeForExamineReport();
                }

                if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(getView())) {
                    ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), false);
                }
                break;
            case "4":
                // A VarException closes the bad tab and then goes on to the steps below. A
                // KDBizException hides the panels and returns, which skips the visibility updates.
                // Any other error is rethrown as a KDBizException.
                try {
                    getView().setVisible(true,new String[]{"flexpanelap9","flexpanelap10"});
                    showFinReport(node);
                } catch (VarException e) {
                    log.error(e);
                    closeNovalidTab(e);
                } catch (KDBizException ex) {
                    log.error(ex);
                    getView().setVisible(false,new String[]{"flexpanelap9","flexpanelap10"});
                    getView().showErrorNotification(ex.getMessage());
                    return;
                } catch (Exception ex) {
                    log.error(ex);
                    throw new KDBizException(ThrowableHelper.getMessage(ex));
                }
                this.setParentPageItemVisible(false);
            }
            if (isSupervisorView()) {
                this.setItemvisible(false, new String[]{"save", "commit", "batch_commit", "cancelcommit", "approved", "examine_check", "currency_convert", "btn_export_template", "btn_import_data", "btn_batch_import_data", "orgcommit", "orgbatchcommit", "lab_tasktransfer"});
            } else {
                this.setItemvisible(false, new String[]{"submits", "submits1"});
            }
            this.setVisibleAndEnable();
            this.setWeaveVisible(node);
            this.updateStateCount();
        }
    }

    /**
     * A blank id hides and disables export and import. Otherwise they are shown and enabled only
     * for type "2" nodes, and left as they are when the page was opened from the relation graph.
     */
    private void setExportBtnEnableByNodeId(String nodeId) {
        if (org.apache.commons.lang3.StringUtils.isBlank(nodeId)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_export_data", "btn_batch_import_data"});
            this.getView().setVisible(false,new String[]{"btn_export_data", "btn_batch_import_data"});
        } else {
            String type = nodeId.substring(nodeId.length() - 1);
            if (!isFromRelationGraph()) {
                this.getView().setEnable(Boolean.valueOf("2".equals(type)), new String[]{"btn_export_data", "btn_batch_import_data", "btn_batch_export_template"});
                this.getView().setVisible("2".equals(type), new String[]{"btn_export_data", "btn_batch_import_data", "btn_batch_export_template"});
            }
        }
    }

    /**
     * If only one tab is left after the close, that tab is released too and the error is thrown
     * instead of shown as a notification.
     */
    private void closeNovalidTab(VarException e) {
        String noteid = (String) getPageCache().get("current_node_id");
        closeTab(noteid);
        TabManager tabManager = getTaskTabManager();
        if (tabManager != null && tabManager.getTabCount() == 1) {
            tabManager.releaseTabByKey(noteid);
            cacheTaskTabManager();
            throw new KDBizException(e.getMessage());
        } else {
            getView().showErrorNotification(e.getMessage());
        }
    }

    private void cacheNodeInfo(TreeNode node, TreeNode root) {
        if (node != null && root != null) {
            String nodeId = node.getId();
            IPageCache pageCache = getPageCache();
            // The full tree id is cached before the central bill part is stripped, so it can still
            // be found in the tree later.
            pageCache.put("current_node_id", nodeId);
            if (isCentralBill()) {
                if (node.getData() != null) {
                    Map<String, Object> data = (Map)node.getData();
                    Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));
                    if (centralBill != 0L) {
                        nodeId = nodeId.replace("!" + centralBill, "");
                    }
                }
            }

            String parentId = node.getParentid();
            TreeNode parentNode = root.getTreeNode(parentId, 10);
            // The id parts depend on the type. "1": first part is the task list. "2":
            // "<taskp>_<org>". "3": "<org>_<task>", with the task list taken from the parent id.
            // "4": the report is the second part, org and task come from the parent's id, and the
            // task list from the grandparent's id. For example, under parent "100_200_3" a report
            // node gives org "100" and task "200".
            String type = nodeId.substring(nodeId.length() - 1);
            switch(type) {
            case "1":
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.put("currentOrgViewId", String.valueOf(getCurrentOrgViewId()));
                // Choosing a higher level clears every lower level cached before, so no stale
                // task, org or report stays behind.
                pageCache.remove("current_task");
                pageCache.remove("current_org");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "2":
                pageCache.put("current_org", nodeId.split("_")[1]);
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.put("currentOrgViewId", String.valueOf(getCurrentOrgViewId()));
                pageCache.remove("current_task");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "3":
                pageCache.put("current_taskp", parentId.split("_")[0]);
                pageCache.put("currentOrgViewId", String.valueOf(getCurrentOrgViewId()));
                pageCache.put("current_org", nodeId.split("_")[0]);
                pageCache.put("current_task", nodeId.split("_")[1]);
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "4":
                // A type "4" node must have a parent in the tree, or this throws.
                String taskp = parentNode.getParentid().split("_")[0];
                String org = parentId.split("_")[0];
                String task = parentId.split("_")[1];
                String rpt = nodeId.split("_")[1];
                pageCache.put("current_taskp", taskp);
                pageCache.put("current_org", org);
                pageCache.put("current_task", task);
                pageCache.put("current_rpt", rpt);
                Map<String, Object> dataMpa = (Map)node.getData();
                pageCache.put("CURRENT_RPT_TEMPLATE_TYPE", "eb_templateentity");
                pageCache.put("current_rpt_type", (String)dataMpa.get("rp"));
                pageCache.put("current_processid", (String) IDUtils.toString(dataMpa.get("pi")));
            }

        }
    }

    private void openUserPage(String id) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_personmessage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("executorid", id);
        this.getView().showForm(formShowParameter);
    }

    private void openSubmitDetailPage(String taskid, String templateId, String orgId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("taskId", taskid);
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.setCustomParam("orgId", orgId);
        formShowParameter.setCustomParam("tasklistId", IDUtils.toLong((String) this.getPageCache().get("current_taskp")));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开【出报表详情页面】
     *
     * @param qFilters 数据报表的Qfilter
     */
    private void openSubmitDetailPage(List<QFilter> qFilters) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("modelId", getModelId());
        // The filters are passed as a Base64 string under the key "Qfilters", which the opened
        // page must read with the same key.
        formShowParameter.setCustomParam("Qfilters", SerializationUtils.serializeToBase64(qFilters));
        getView().showForm(formShowParameter);
    }

    /**
     * 显示财务报表
     */
    public void showFinReport(TreeNode node) {
        // A null node does nothing.
        if (node == null) {
            return;
        }
        /* 若树节点是审核报告 */
        if (isShowExamineReportList()) {
            treeNodeForExamineReport();
            return;
        }
        // This checks the current task's predecessor tasks for the edit operation before anything
        // is shown.
        Long curTaskId = IDUtils.toLong(this.getPageCache().get("current_task"));
        Long currentOrgViewId = getCurrentOrgViewId();
        Set<Long> set = Sets.newHashSet(curTaskId);
        checkPreTask(set, ReportOperationEnum.EDIT, currentOrgViewId);
        showExamineReportListPanel(false);

        getView().setVisible(true, "floatmenuap");
        // 显示报表相关面板，以及保存按钮
        this.setItemvisible(true, "multrptpanel", "eb_dimpanel", "btn_save");
        // When the left tree is locked, the panel keeps its state.
        if (!isLeftTreeLocked()) {// 左树锁定时不隐藏
            switchShowLeftPanel(false);
        }
        // 清除基础资料过滤缓存
        EbBaseDataEditUtil.clearBaseDataQfilterCache(getView());
        getView().updateView("multrptpanel");
        enableAllReportToolbar();
        getView().updateView("eb_dimpanel");
        this.setItemvisible(false, this.enableToolbarItemList());
        this.setItemvisible(false, "flexpanelap21", "flexpanelap1", "flexpanelap2", "fieldsetpanelap");
        // This repeats the earlier call after the hides above, so these three controls stay
        // visible whatever those calls hid.
        this.setItemvisible(true, "multrptpanel", "eb_dimpanel", "btn_save");
        this.setItemvisible(false, "adjustremark");
        // Both cache writers must run before loadReport, and "current_report_id" must be set
        // before it is read further down. Each one writes only when a match is found, so otherwise
        // the earlier cached values are left as they were.
        cacheCurrentReportId(node);
        cacheCurrentSubTaskId(node);
        loadReport(node);
        RptPluginCommonLogic.getInstance(this).addContextMenuItems();// 右键菜单

        this.workFlowStatusChanged();

        // 如果主体在审批中，不允许编辑
        Long modelId = this.getModelId();
        // An entity whose parent is in approval cannot be saved.
        if (ApproveOptimization.getInstance().isParentEntityInApprove(getView(), getTemplateId(), modelId)) {
            getView().setEnable(Boolean.FALSE, "save");
        }

        Long reportProcessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
        // Attachments are enabled when the status check passes or an attachment already exists for
        // this report's page members.
        boolean attachFlag = this.checkReportProcessStatus() || getReportProcessPlugin()
                .getAttachementPk(modelId, reportProcessId, getReportProcessPlugin().getPageMembersKey(),
                        AttachementTypeEnum.TEMPLATE.getValue()) != null;
        getView().setEnable(attachFlag, "btn_attachement");

        Long approveBillId = this.getApproveBillId();
        String status = ApproveBillQuery.getInstance().getProcessStatusStr(reportProcessId, approveBillId);
        // The approval opinion is shown only for under way, completed or incomplete reports.
        getView().setVisible(
                BgTaskStateEnum.UNDERWAY.getNumber().equals(status)
                        || BgTaskStateEnum.COMPLETED.getNumber().equals(status)
                        || BgTaskStateEnum.INCOMPLETE.getNumber().equals(status), "btn_approveopinion");

        if (this.isReadonly()) {
            getView().setVisible(false, "commit");
            getView().setEnable(Boolean.FALSE, "save", "btn_import_data", "currency_convert");
        }
        if (this.isRptReadonly()) {
            getView().setEnable(Boolean.FALSE, "save", "btn_import_data", "currency_convert");
        }
        // A disabled task blocks save and commit, except for an approval bill that is still in
        // process.
        if (BgTaskExecuteHelper.isTaskNotEnable(curTaskId) && !isInProcessApproveBill()) {
            getView().setEnable(Boolean.FALSE, "save", "commit");
        }
        // 动态报表才显示全部展开按钮
        this.setItemvisible(this.abstractReportPlugin instanceof DynamicReportProcess, "btn_expandall");
        // 审批流才有按钮
        RejectStatus processRejectStatus = this.approveCanEdit(reportProcessId, approveBillId);
        Boolean approveAdjust = CommonUtils.approveAdjust(modelId);
        // Bills opened from the central list skip the approval button handling.
        if (this.isApproveBill() && !CentralOptimization.getInstance().isFromCentralList(getView())) {
            ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(getReportProcessId(), getApproveBillInfo());
            // Save and commit are shown only when no approval bill exists yet or the existing one
            // was rejected.
            if (ApproveBillExistInfo.EMPTY == existApproveBill
                    || ApproveBillExistInfo.REJECT == existApproveBill) {
                // 审批流保存、提交按钮
                getView().setVisible(true, "commit", "save");
            }
            if (processRejectStatus.getCanEdit() && approveAdjust) {
                // 流程中支持审批调整，直接开放编辑
                getView().setEnable(true, "save", "btn_import_data", "btn_export_template", "delattachement");
            }
            // 审批中不支持审核
            getView().setVisible(false, "btn_auditreview");
            if (this.isFromHasDealPage() && ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG034)) {
                if (processRejectStatus.isRejectOnReport()) {
                    if (processRejectStatus.isReportCurDeal() || processRejectStatus.isSubmitNode()) {
                        getView().setVisible(true, "commit");
                        getView().setVisible(false, "cancelcommit");
                    }
                }
            }
            // 从工作流中打开的界面隐藏撤回按钮
            boolean fromWfApp = ApproveUtils.getInstance().isFromWfApp(getView());
            if (fromWfApp) {
                getView().setVisible(false, "cancelcommit");
            }
            // Approve shows only for an auditor who is not on the submit node, and never when
            // opened from the workflow app.
            getView().setVisible(!fromWfApp && processRejectStatus.isAuditor() && !processRejectStatus.isSubmitNode(), "approve");
            // A completed report keeps approve visible but disabled, and offers unaudit instead.
            if (!fromWfApp && BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                getView().setVisible(true, "approve");
                getView().setEnable(Boolean.FALSE, "approve");
                getView().setVisible(true, "unaudit");
            } else {
                getView().setVisible(false, "unaudit");
                getView().setEnable(Boolean.TRUE, "approve");
            }
        } else if (this.isFromRelationGraph()) {
            // 隐藏保存按钮
            getView().setVisible(false, "save");
            getView().setVisible(false, "btn_auditreview");
        } else {
            getView().setVisible(false, "btn_auditreview");
        }

        // Mutex handling runs after the button states have been set above.
        processMutex();
        // 定位上次打开的格子
        getRptPluginCommonLogic().restoreCellSelect(node.getId());

        // 支持审批调整，则下发可编辑
        if (approveAdjust) {
            getView().setVisible(true, "adjustremark");
            if (this.isApproveBill()) {
                // 可调整时单据可编辑，报表锁定时除外
                if (processRejectStatus.getCanAdjust()) {
                    // The key is used exactly as spelled. A missing value or "false" both count as
                    // unlocked.
                    if (getPageCache().get("reoportIsLock") == null || "false".equals(getPageCache().get("reoportIsLock"))) {
                        setItemvisible(true, "save");
                        getView().setEnable(true, "adjustremark", "save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                    } else {
                        getView().setEnable(false, "adjustremark", "save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                    }
                } else if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)) {
                    setItemvisible(true, "save");
                    getView().setEnable(true, "adjustremark", "save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                } else {
                    getView().setEnable(Boolean.FALSE, "adjustremark", "save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                }
            } else {
                getView().setEnable(Boolean.FALSE, "adjustremark");
            }
            // This is placed after the branch above so that unprepared or temp-saved reports
            // always end with the remark disabled.
            if (BgTaskStateEnum.UNPREPARED.getNumber().equals(status) || BgTaskStateEnum.TEMPSAVE.getNumber().equals(status)) {
                getView().setEnable(Boolean.FALSE, "adjustremark");
            }
        }

        /* 非中央预算单据、非审批单据、任务可用且报表未在审批中或已完成时，才显示重新计算按钮 */
        boolean reCalcVisible =
                !this.isCentralBill()
                        && !this.isApproveBill()
                        && !BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(this.getPageCache().get("current_task")))
                        && CommonUtils.btnReCalcVisible(getModelId())
                        && !BgTaskStateEnum.UNDERWAY.getNumber().equals(status)
                        && !BgTaskStateEnum.COMPLETED.getNumber().equals(status);

        getView().setVisible(reCalcVisible, "btn_recalc");
        boolean isLockReport = getPageCache().get("lockReportCache") != null;
        // This comes last so that no earlier enable, such as the approval-adjust branch, can
        // reopen save or commit on a locked report. Only the key's presence counts, not its value.
        if (isLockReport) {
            getView().setEnable(Boolean.FALSE, "save", "commit", "currency_convert", "btn_import_data");
        }
    }

    /**
     * 缓存当前节点所属流程的子任务ID
     */
    private void cacheCurrentSubTaskId(TreeNode node) {
        Object data = node.getData();
        // Node data is read as a map. "pi" holds the process id, whose owning task is cached as
        // "subtaskid".
        if (data != null && ((Map<String, Object>) data).get("pi") != null) {
            Long processId = IDUtils.toLong(((Map<String, Object>) data).get("pi"));
            DynamicObject object = QueryServiceHelper.queryOne("eb_taskprocess", "task",
                    new QFilter("id", "=", processId).toArray());
            if (object != null) {
                this.getPageCache().put("subtaskid", object.getString("task"));
            }
        }
    }

    private void cacheCurrentReportId(TreeNode node) {
        // 组织
        String orgId = this.getPageCache().get("current_org");
        // 任务分发
        String taskListIds = this.getPageCache().get("current_taskp");
        Map<String, Object> nodeData = (Map<String, Object>) node.getData();
        // This returns without caching anything when the org, the task list id or the node data is
        // missing.
        if (!StringUtils.isNotEmpty(orgId) || !StringUtils.isNotEmpty(taskListIds)
                || nodeData == null || nodeData.isEmpty())
            return;

        QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(taskListIds));
        DynamicObject tasklist = QueryServiceHelper.queryOne("eb_tasklist",
                "id, year, version, datatype", qFilter.toArray());
        if (tasklist == null) {
            // The task list behind the cached id no longer exists, so the user is asked to reopen
            // the page.
            throw new KDBizException(ResManager.loadKDString("数据已变更，请重新进入页面。", "BgTaskExecutePlugin_92", "epm-eb-formplugin", new Object[0]));
        }
        // 年份
        Long year = tasklist.getLong("year");
        // 版本
        Long version = tasklist.getLong("version");
        // 数据类型
        Long datatype = tasklist.getLong("datatype");
        // 树节点携带的模板id
        Long template = IDUtils.toLong(nodeData.get("ti"));

        QFilter reportProcessFilter = new QFilter("model", "=", getModelId());
        reportProcessFilter.and("entity", "=", IDUtils.toLong(orgId));
        // The report's period is matched against the task list's year.
        reportProcessFilter.and("period", "=", year);
        reportProcessFilter.and("version", "=", version);
        reportProcessFilter.and("datatype", "=", datatype);
        reportProcessFilter.and("template", "=", template);
        DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess", "id,status",
                reportProcessFilter.toArray());
        if (report != null) {
            this.getPageCache().put("current_report_id", report.getString("id"));
            // 报表状态
            String status = report.getString("status");
            // For a central bill saved as a draft, only the cached status is replaced with
            // TEMPSAVE. The report id stays the real one.
            if (this.isCentralBill()) {
                // 如果是中央预算单据，且单据状态为暂存，则将状态改成暂存
                ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
                if (approveBillInfo != null && approveBillInfo.isCentralBill()
                        && ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus())) {
                    status = BgTaskStateEnum.TEMPSAVE.getNumber();
                }
            }
            this.getPageCache().put("current_report_status", status);
        }
    }

    /**
     * The supervisor view is chosen by the "supervisor" role custom parameter.
     */
    private boolean isSupervisorView() {
        return "supervisor".equals(getView().getFormShowParameter().getCustomParam("role"));
    }

    /**
     * A null builder adds no filter. The supervisor view filters by supervisor, while approval
     * pages and budget forms get no user filter.
     */
    @Override
    public void filterCurrentUser(QFBuilder qb) {
        if (qb == null) {
            return;
        }
        if (isSupervisorView()) {
            // 分管人视图按分管人过滤
            qb.add("entryentity.supervisor", "=", this.getUserId());
        } else if (!this.isApproveBill() && !BudgetFormHelper.isBudgetForm(this.getView())) {
            // 非审批页面添加执行人过滤
            qb.add("executors.fbasedataid_id", "=", this.getUserId());
        }
    }

    /**
     * This passes an empty list with every non-merge toolbar item and every context menu item of
     * the spread.
     */
    private void enableAllReportToolbar() {
        SpreadContainer spreadContainer = new SpreadContainer(getView(), this.getSpreadKey());
        spreadContainer.lockToolbarItems(new ArrayList<>(16), ToolBarItemsEnum.getValuesNoMerge());
        spreadContainer.hideContextMenuItems(new ArrayList<>(16), Arrays.asList(ContextMenuItemsEnum.values()));
    }

    /**
     * Opens the report instance behind one tree node in the task page. It loads the template,
     * fills in the default dimension members, stores the page state, and then hands everything to
     * the report plugin. A null node does nothing.
     */
    public void loadReport(TreeNode node) {
        if (node == null) {
            return;
        }
        //报表信息
        Long tempId = IDUtils.toLong(this.getPageCache().get("current_rpt"));
        // The template id comes from the cached "current_rpt". The "templateId" custom parameter
        // is used only when that cache gives 0 and the page was opened from the relation graph.
        if (tempId == 0L && isFromRelationGraph()) {
            tempId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("templateId"));
        }
        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,dataset.businessmodel," +
                "isreadonly,isrelation,"+"dimrelationinfo2,data,dimmemdefaultdisplaytype,floatcalculate,varbaseforeb";
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields,
                new QFilter("id", "=", tempId).toArray());
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model_id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog_id"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset_id"));
        // These flags are kept as "1"/"0" strings, and the read-only check below compares against
        // "1".
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));
        DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
        // Only the referenced base data ids of the relation entries are kept, in entry order.
        List<Long> dimRelations = (List<Long>) dimrelationinfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        this.getPageCache().put("varbaseforeb", dyna.getString("varbaseforeb"));
        Long busModelId = dyna.getLong("dataset.businessmodel_id");
        templateBaseInfo.setBizModel(busModelId);
        ITemplateModel templateModel = null;
        String data = dyna.getString("data");
        // Stored template JSON takes precedence. An empty data column falls back to a new model
        // built from the template type.
        if (!StringUtils.isEmpty(data)) {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        } else {
            templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }
        templateModel.setTemplateBaseInfo(templateBaseInfo);

        // A type 1 template must have both row and column partitions. A missing partition setting
        // or an empty list stops the opening before the template info and read-only flag are
        // cached.
        if (templateBaseInfo.getTemplatetype() == 1) {
            if (templateModel.getPartitionSetting() == null
                    || templateModel.getPartitionSetting().getColPartition().size() == 0
                    || templateModel.getPartitionSetting().getRowPartition().size() == 0) {
                throw new KDBizException(ResManager.loadKDString("报表无法打开，模板未设置行或列分区。", "BgTaskExecutePlugin_3", "epm-eb-formplugin", new Object[0]));
            }
        }

        // The current report process must be of the TASK type within the template's model.
        // Otherwise the report is refused.
        Set<Long> set = ReportProcessQuoteService.getInstance().filterReportProcessByProcessType(Collections.singleton(this.getReportProcessId()), ProcessTypeEnum.TASK, templateBaseInfo.getModelID());
        if (CollectionUtils.isEmpty(set)) {
            throw new KDBizException(ResManager.loadKDString("报表实例来源未找到，无法打开报表。", "BgTaskExecutePlugin_85", "epm-eb-formplugin", new Object[0]));
        }
        Long processId = this.getReportProcessId();
        this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        // The flag is rewritten on every load, so a read-only state from a previously opened
        // report does not carry over.
        if ("1".equals(templateBaseInfo.getIsReadOnly()) || isFromHyperLink(processId)) {
            this.getPageCache().put("isreadonly", "1");
        } else {
            this.getPageCache().put("isreadonly", "0");
        }
        //同报表的data对象  区分于taskp的templatemodel
        this.getPageCache().put("TemplateModel", data);
        //模型的年份要确认,此处取任务的年份
        String taskListIds = this.getPageCache().get("current_taskp");
        // The year comes from the task list, not from the model.
        DynamicObject tasklist = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(taskListIds), "eb_tasklist", "year, version, datatype");
        Long year = tasklist.getLong("year.id");
        this.getPageCache().put("CURRENT_PERIOD", String.valueOf(year));
        // First-open detection is keyed by the process id as a string. The id is recorded at once,
        // so later loads of the same report in this view skip the virtual process cleanup and the
        // last-selected page members.
        boolean isFirstOpen = !BgTaskExecuteHelper.getLoadedReportIdsFromCache(this.getView()).contains(processId + "");
        if (isFirstOpen) {
            BgTaskExecuteHelper.addLoadedReportIdToCache(this.getView(), processId + "");
            cleanVirtualReportProcess();
        }

        // Members passed as custom parameters take precedence. The user's cached F7 selections are
        // used only when no parameters are returned, and last-selected page members only on a
        // first open with that model option on.
        Map<String, Long> defaultDimMember = getDefaultFromCustomParam();//relationgraph或者filterform传参
        if (defaultDimMember == null) {
            defaultDimMember = BgTaskExecuteHelper.getUserSelectF7FromCache(this.getView(), true,
                    isFirstOpen && CommonUtils.lastSelectPageMem(this.getModelId()));
        }
        //获取操作组织
        Long hasPermOrg = this.getHasPermOrg(busModelId, isFirstOpen);
        //审批单报表有且仅一个组织
        if (isApproveBill() || BudgetFormHelper.isBudgetForm(this.getView()) || IDUtils.isNotNull(hasPermOrg)) {
            defaultDimMember.put(SysDimensionEnum.Entity.getNumber(), hasPermOrg);
        }
        // 审批单判断修改，跟审批单、报表所在的页面相关
        boolean bFromCentralList = CentralOptimization.getInstance().isFromCentralList(this.getView());
        boolean isInProcessApproveBill = isInProcessApproveBill();
        if (!bFromCentralList && isInProcessApproveBill) {
            // 总览页修改审批单会重新创建报表，并有一份新的报表实例；因此，这种情况下不能处理读取状态
            ApproveUtils.getInstance().saveCurApproveBillReadRecord(ApproveBillHelper.getAppBillIdFromPage(this.getView()), this.getReportProcessId());
        }
        // 缓存审批的状态
        this.getPageCache().put("inProcessApproveBill", isInProcessApproveBill ? "true" : null);

        Map<Long, Set<Long>> lockedOrgIds = TaskFlowServiceHelper.getLockedOrgIds(Collections.singleton(processId));
        // Any locked org for this process marks the whole report as locked.
        boolean isLockReport = !lockedOrgIds.isEmpty();
        // 给报表中是否有锁标识进行缓存，其他的地方快速判断
        this.getPageCache().put("lockReportCache", isLockReport ? "true" : null);
        List<TabInfo> tabInfos = getTabInfos(Lists.newArrayList(node));//单个节点
        handleTab(tabInfos);

        this.activeSelectedTab(); //跳转到tab
        this.statusTabReLoad();

        // DataType, Version and BudgetPeriod always end up set. Values already present win, and
        // each missing one is taken from the task list's data type, version and year.
        if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber()) || !defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())
                || !defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
            DynamicObject taskP = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(this.getPageCache().get("current_taskp")), "eb_tasklist", "datatype.id, datatype.number, version.id, version.number,year.id,year.number");
            if (!defaultDimMember.containsKey(SysDimensionEnum.DataType.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype.id"));
            }
            if (!defaultDimMember.containsKey(SysDimensionEnum.Version.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version.id"));
            }
            if (!defaultDimMember.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                defaultDimMember.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getLong("year.id"));
            }
        }
        // Members handed over by the relation graph override the defaults, but only for the
        // template's page dimensions. Numbers are resolved in the template's view for that
        // dimension, and unknown numbers are ignored.
        if (this.isFromRelationGraph()) {
            Object pointMap = this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
            if (pointMap != null) {
                List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
                Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
                Set<String> pageDimember = pagemembentry.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toSet());
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                Map<String, String> memberMap = SerializationUtils.fromJsonString((String) pointMap, Map.class);
                for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                    if (!pageDimember.contains(entry.getKey())) {
                        continue;
                    }
                    Member member = orCreate.getMember(entry.getKey(), dimemsionViews.get(entry.getKey()), entry.getValue());
                    if (member != null) {
                        defaultDimMember.put(entry.getKey(), member.getId());
                    }
                }
            }
        }
        // These default to empty strings, so a node without data passes an empty entity number,
        // long number and view to the report plugin.
        String orgNumber = "";
        String orgLongNumber = "";
        String orgViewId = "";
        if (node.getData() != null) {
            Map<String, Object> dataMap = (Map<String, Object>) node.getData();
            if (dataMap.containsKey("ovi")) {
                orgViewId = IDUtils.toString(dataMap.get("ovi"));
            }
            if (dataMap.containsKey("on")) {
                orgNumber = (String) dataMap.get("on");
            }
            // An explicit long number in the node data wins. Otherwise it is looked up by number
            // in the org view, and a failed lookup is only logged.
            if (dataMap.containsKey("orgLongNumber")) {
                orgLongNumber = (String) dataMap.get("orgLongNumber");
            } else {
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(orgNumber)) {
                    IModelCacheHelper modelCache = this.getReportProcessPlugin().getModelCacheHelper();
                    Member orgMember = modelCache.getMember("Entity", IDUtils.toLong(orgViewId), orgNumber);
                    if (orgMember != null) {
                        orgLongNumber = orgMember.getLongNumber();
                    }
                }
            }
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(orgLongNumber)) {
                log.info(String.format("orgViewId=%s;orgNumber=%s", orgViewId, orgNumber));
            }
        }
        Map<String, QFilter> extraFilters = new HashMap<>(16);
        // The Account dimension is limited to the template's dataset.
        extraFilters.put(SysDimensionEnum.Entity.getNumber(), this.setEntityFilter());
        extraFilters.put(SysDimensionEnum.Account.getNumber(), new QFilter("dataset", "=", templateBaseInfo.getDatasetID()));
        // The report plugin is created once per page. Later loads only switch its process id.
        if (abstractReportPlugin == null) {
            initReportPlugin(String.valueOf(templateBaseInfo.getTemplatetype()));
        } else {
            abstractReportPlugin.setProcessId(processId);
        }


        this.getReportProcessPlugin().setTaskProcessId(this.getProcessId());//任务实例id带给报表实例
        Object pointMap = this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
        if (pointMap != null) {
            this.getReportProcessPlugin().setRelationGraphPointMemberMap(SerializationUtils.fromJsonString((String) pointMap, Map.class));
        }
        this.getReportProcessPlugin().setExtraQfilter(extraFilters);
        this.getReportProcessPlugin().setDefaultDimMember(defaultDimMember);
        this.getPageCache().put("defaultMember" + processId, ObjectSerialUtil.toByteSerialized(defaultDimMember));
        this.getReportProcessPlugin().setCurrentEntityNumber(orgNumber);
        this.getReportProcessPlugin().setCurrentEntityLongNumber(orgLongNumber);
        this.getReportProcessPlugin().setCurrentEntityViewId(orgViewId);
        this.getReportProcessPlugin().setTemplateModel(null);
        //筛选条件特殊处理
        String filterMemberStr = this.getPageCache().get(processId + "filterMemberCache");
        Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(filterMemberStr, this.getIModelCacheHelper()
                , orgNumber, this.getReportProcessPlugin().getTemplateModel(), this.getPageCache(), processId, IDUtils.toLong(orgViewId));

        // 单元格带入聚焦方式
        String cellMemberInfoStr = this.getPageCache().get(processId + "cellMemberInfo");
        Map<String, String> filterContextMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(cellMemberInfoStr)) {
            Map<String, String> cellMember = SerializationUtils.fromJsonString(cellMemberInfoStr, Map.class);

            // 用来判断明细账户穿透有多个单元格时是否为同一个单元格，若为同一个，不处理筛选方案内容
            String oldCellMemberInfo = this.getPageCache().get(processId + "cellMemberInfoOld");
            // An unchanged cell string means the same drill-through cell, so the filter scheme is
            // left as it is. The cell members are still passed on.
            boolean isNewCell = !cellMemberInfoStr.equals(oldCellMemberInfo);
            this.getReportProcessPlugin().setCellMember(cellMember);
            if (CollectionUtils.isNotEmpty(templateModel.getFilterDims()) && isNewCell) {
                boolean modelManager = ModelServiceHelper.isModelManager(modelId);
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                // Each filter dimension either gets the cell's member as its only condition, or
                // its filter entry is removed.
                for (String filterDim : templateModel.getFilterDims()) {
                    Long viewId = 0l;
                    int templatetype = templateModel.getTemplateBaseInfo().getTemplatetype();
                    IEbSpreadManager spreadManager = null;
                    // A spread manager is built for each filter dimension to read its view. Type 1
                    // needs a one-sheet workbook before building, and other types use the fixed
                    // manager.
                    if (templatetype == 1) {
                        spreadManager = new EbSpreadManager();
                        spreadManager.setProcessId(this.getProcessId());
                        spreadManager.setVarFlagStr("1");
                        spreadManager.setProcessType(this.getReportProcessPlugin().getProcessType());
                        spreadManager.initModelObj(templateModel);
                        IEBook ieBook = new EBook(new String[]{"Sheet1"});
                        spreadManager.setEbook(ieBook);
                        spreadManager.buildReportManager(templateModel);
                    } else {
                        spreadManager = new FixSpreadManager();
                        spreadManager.setProcessId(this.getProcessId());
                        spreadManager.setVarFlagStr("1");
                        spreadManager.setProcessType(this.getReportProcessPlugin().getProcessType());
                        spreadManager.initModelObj(templateModel);
                        spreadManager.buildReportManager(templateModel);
                    }

                    if (spreadManager != null) {
                        if (spreadManager.getDimemsionViews() != null) {
                            viewId = spreadManager.getDimemsionViews().get(filterDim);
                        }
                    }

                    // Entity always uses the org view of the tree node, whatever the spread
                    // manager reported.
                    if (SysDimensionEnum.Entity.getNumber().equals(filterDim)) {
                        viewId = IDUtils.toLong(orgViewId);
                    }

                    Set<Long> filterId = ReportDimFilterUtils.getFilterId(viewId, filterDim, defaultDimMember, templateModel, spreadManager, this.getReportProcessPlugin().getTaskProcessId(), this.getReportProcessPlugin().getProcessType());
                    Member member = null;
                    Set<Long> viewIds = new HashSet<>(16);
                    Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
                    // Views of the dimension itself and of keys derived from it all qualify. For
                    // "Entity", both "Entity" and "Entity_1" would match. The first view in which
                    // the member resolves is used, and set order gives no fixed priority.
                    for (Map.Entry<String, Long> stringLongEntry : dimemsionViews.entrySet()) {
                        if (stringLongEntry.getKey().equals(filterDim) || stringLongEntry.getKey().startsWith(filterDim + "_")) {
                            viewIds.add(stringLongEntry.getValue());
                        }
                    }
                    if (CollectionUtils.isNotEmpty(viewIds)) {
                        for (Long id : viewIds) {
                            member = orCreate.getMember(filterDim, id, cellMember.get(filterDim));
                            if (member != null) {
                                break;
                            }
                        }
                    } else {
                        // With no template view for the dimension, the member is looked up without
                        // a view.
                        member = orCreate.getMember(filterDim, null, cellMember.get(filterDim));
                    }
                    // The filter is replaced only when the cell's member resolves and lies within
                    // the allowed filter ids. Any other outcome drops the filter for that
                    // dimension.
                    if (member != null && !CollectionUtils.isEmpty(filterId)) {
                        if (filterId.contains(member.getId())) {
                            // Model managers and dimensions without data permission checks skip
                            // this step. Otherwise the cell's member number must be readable in at
                            // least one candidate view, or the filter is dropped.
                            if (!modelManager && DimMembPermUtil.needCheckDataPerm(filterDim, this.getModelId())) {
                                //权限校验
                                Set<String> permMembs = new HashSet<>(16);
                                if (CollectionUtils.isNotEmpty(viewIds)) {
                                    for (Long id : viewIds) {
                                        Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(filterDim, this.getModelId(), busModelId, id, DimMembPermType.READ, true);
                                        if (CollectionUtils.isNotEmpty(permMembNumbers)) {
                                            permMembs.addAll(permMembNumbers);
                                        }
                                    }
                                } else {
                                    Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(filterDim, this.getModelId(), busModelId, viewId, DimMembPermType.READ, true);
                                    if (CollectionUtils.isNotEmpty(permMembNumbers)) {
                                        permMembs.addAll(permMembNumbers);
                                    }
                                }
                                if (CollectionUtils.isEmpty(permMembs) || !permMembs.contains(cellMember.get(filterDim))) {
                                    filterMember.remove(filterDim);
                                    continue;
                                }
                            }
                            if (SysDimensionEnum.Entity.getNumber().equals(filterDim)) {
                                // The default entity filter entry is removed so it does not remain
                                // alongside the cell's org.
                                filterMember.remove(filterDim + "$default");
                                //财务组织处理
                                viewId = IDUtils.toLong(orgViewId);
                            }
                            // A single condition with range ALL and no property flag. Its display
                            // text is the member name followed by the range name.
                            MemberCondition memberCondition = new MemberCondition(member.getNumber(), member.getName(), "", RangeEnum.ALL.getIndex() + "");
                            memberCondition.setId((member.getId() + ""));
                            memberCondition.setProp(Boolean.FALSE);
                            memberCondition.setViewId(viewId + "");
                            List<MemberCondition> tempList = new ArrayList<>(16);
                            tempList.add(memberCondition);
                            filterMember.put(filterDim, tempList);
                            filterContextMap.put(filterDim, member.getName() + RangeEnum.ALL.getName());
                        } else {
                            filterMember.remove(filterDim);
                            continue;
                        }
                    } else {
                        filterMember.remove(filterDim);
                    }
                }
            }
        }
        // All filter conditions are passed as a single-element list.
        this.getReportProcessPlugin().setFilterMemberMap(Collections.singletonList(filterMember));
        this.getReportProcessPlugin().afterCreateNewData(null);
        this.getReportProcessPlugin().handleFilterHidden(this.getReportProcessPlugin().getFilterWithFilterAndCentralized());
        // This writes the cell-derived filter text into the report's filter fields. The cache maps
        // field key to dimension number. The first field found for a dimension receives the text,
        // and dimensions with no field are skipped.
        if (filterContextMap.size() > 0) {
            // 设置报表集中+筛选上下文
            String filterToDimMapStr = this.getPageCache().get("filterToDimCache");
            Map<String, String> filterToDimMap = StringUtils.isNotEmpty(filterToDimMapStr) ? (Map<String, String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr) : new HashMap<>(16);
            for (Map.Entry<String, String> entry : filterContextMap.entrySet()) {
                Optional<Map.Entry<String, String>> first = filterToDimMap.entrySet().stream().filter(x -> x.getValue().equals(entry.getKey())).findFirst();
                if (first.isPresent()) {
                    this.getReportProcessPlugin().getView().getModel().setValue(first.get().getKey(), entry.getValue());
                }
            }
        }

        // Cached so other page features can find the current report, model and task list.
        ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
        reportOrTaskPojo.setModelIdLong(this.getModelId());
        reportOrTaskPojo.setBusinessModelIdLong(templateBaseInfo.getBizModel());
        reportOrTaskPojo.setReportProcessIdLong(processId);
        reportOrTaskPojo.setTitleString(templateBaseInfo.getName());
        reportOrTaskPojo.setBudgetPeriodIdLong(templateBaseInfo.getBizModel());
        reportOrTaskPojo.setEnableMatchReportBoolean(true);
        reportOrTaskPojo.setTypeString(ProcessTypeEnum.TASK.name());
        reportOrTaskPojo.setTaskListIdLong(ObjUtils.getLong(taskListIds));
        CacheUtils.put(this.getPageCache(), reportOrTaskPojo);

        new VersionConstrastHelper().tabSelected(this, this.getReportProcessPlugin());
        AdjustRecordHelper.tabSelected(this, this.getReportProcessPlugin());
    }


    /**
     * Resolves the entity member to show. It returns the cached selection, or, when the user lacks
     * permission on it, the first descendant that is permitted and inside the current report's org
     * range. It returns null when the org has no descendants or none qualifies. An id not found in
     * this model is returned unchanged.
     */
    private Long getHasPermOrg(Long busModelId, boolean isFirstOpen) {
        Long orgid = IDUtils.toLong(BgTaskExecuteHelper.getUserSelectF7FromCache(getView(), SysDimensionEnum.Entity.getNumber(), isFirstOpen));
        QFilter orgFilter = new QFilter("id", "=", orgid);
        orgFilter.and("model", "=", getModelId());
        DynamicObject org1 = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", "id, number, longnumber", orgFilter.toArray());
        if (org1 != null) {
            // 当前组织无权限时
            if (BgTaskExecuteHelper.isNopermOrg(getModelId(), busModelId, org1.getString("number"), getCurrentOrgViewId())) {
                // 从子节点获取一个有权限的来展示
                orgid = null;
                // The "!" after the parent's long number matches descendants only, never the org
                // itself. The first match in load order wins.
                QFilter qFilter = new QFilter("longnumber", "like", org1.getString("longnumber") + "!%");
                qFilter.and("model", "=", getModelId());
                DynamicObject[] orgs = BusinessDataServiceHelper.load("epm_entitymembertree", "id,number,longnumber", qFilter.toArray());
                if (ArrayUtils.isEmpty(orgs)) {
                    return null;
                }
                // 获取当前报表封装的组织
                Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
                Long processId = getProcessId();
                Set<Long> tmplOrgs = TemplateModelHelper.parseOrgIdRange(getModelId(), templateId, processId,
                        ProcessTypeEnum.TASK);
                //是否拥有 org 根权限
                boolean isHasRootPerm = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), getModelId());
                // With root permission the no-permission set stays null, and every child passes
                // that check.
                Set<String> noPermOrgs =  isHasRootPerm ? null
                        : MemberPermCacheServiceHelper.build(null, getModelId(), busModelId, new String[]{SysDimensionEnum.Entity.getNumber()})
                        .getNopermMems(SysDimensionEnum.Entity.getNumber(), getCurrentOrgViewId());
                // 获取第一个有权限的子级
                for (DynamicObject d : orgs) {
                    if (noPermOrgs == null || !noPermOrgs.contains(d.getString("number"))) {
                        // An empty template org range means no restriction, so the first permitted
                        // child is taken.
                        if(CollectionUtils.isEmpty(tmplOrgs)  || tmplOrgs.contains(d.getLong("id"))){
                            orgid = d.getLong("id");
                            break;
                        }
                    }
                }
            }
        }
        return orgid;
    }

    private List<TabInfo> getTabInfos(List<TreeNode> nodes) {
        List<TabInfo> tabInfos = new ArrayList<>(16);
        // 流程关联的笔据
        Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(getView());
        // 笔据对应的实体名称
        Map<Long, String> centralBillEntityMap = new HashMap<>(16);
        // Bill entity names are only looked up when some process has linked bills.
        if (processBillMap.size() != 0) {
            Set<Long> centralBills = new HashSet<>(16);
            processBillMap.values().forEach(centralBills::addAll);
            centralBillEntityMap.putAll(CentralOptimization.getInstance().getCentralBillEntityMap(centralBills, getModelId()));
        }
        for (TreeNode node : nodes) {
            if (node.getData() != null) {
                Map<String, Object> data = (Map) node.getData();
                String processStatus = (String) data.get("reportProcessStatus");
                String reportProcessId = data.get("reportProcessId") != null ?
                        String.valueOf(data.get("reportProcessId")) : null;
                // If either value is missing, both come from the page cache, so status and process
                // id always stay a pair.
                if (StringUtils.isEmpty(processStatus) || StringUtils.isEmpty(reportProcessId)) {
                    processStatus = getPageCache().get("current_report_status");
                    reportProcessId = getPageCache().get("current_report_id");
                }
                String tabKey = node.getId();
                // In read-only mode every tab name carries the analysis prefix.
                String tabName = isReadonly() ?  ResManager.loadResFormat("报表分析:%1", "RptPluginCommonLogic_1", "epm-eb-formplugin", new Object[]{node.getText()})
                        : node.getText();

                Long processId = ConvertUtils.toLong(reportProcessId);
                // 这个流程关联的笔据
                List<Long> centralBills = processBillMap.get(String.valueOf(processId));
                Map<String, Object> userObjects = new HashMap<>(16);
                if (centralBills != null) {
                    Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));
                    // 笔据名字
                    String entityName = centralBillEntityMap.getOrDefault(centralBill, "");
                    // 会出现没有数据的笔据
                    if (StringUtils.isNotEmpty(entityName)) {
                        // For example, a tab "Plan" whose bill entity is "Expense" becomes "Plan
                        // 【Expense】". A bill with no entity name keeps the plain tab name.
                        tabName = String.format("%s 【%s】", tabName, entityName);
                    }
                    userObjects.put(CentralOptimization.CENTRAL_BILL, centralBill);
                    userObjects.put("centralEntity", entityName);
                }
                TabInfo tabInfo = new TabInfo(tabKey, tabName);
                userObjects.put("orgNumber", data.get("on"));
                userObjects.put("reportProcessStatus", processStatus);
                userObjects.put("reportProcessId", reportProcessId);
                tabInfo.setUserObjects(userObjects);
                tabInfos.add(tabInfo);
            }
        }
        return tabInfos;
    }

    /**
     * Merges the new tabs into the cached tab manager and then rebuilds the whole tab container
     * from it. Tabs opened earlier stay open.
     */
    private void handleTab(List<TabInfo> tabInfos) {
        //create tab container
        TabAp tabap = new TabAp();
        tabap.setKey("reporttab");
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0);
        TabManager tabManager = getTaskTabManager();
        tabInfos.forEach(e -> {
            TabInfo tabInfo = tabManager.searchTab(e.getTabKey());
            if (tabInfo == null) {
                // 只添加不存在的
                tabManager.addTabInfo(e);
            } else {
                // An existing tab keeps its position; only its name and user objects are
                // refreshed.
                tabInfo.setUserObjects(e.getUserObjects());
                tabInfo.setTabName(e.getTabName());

            }
            // Set on every pass, so the last entry of the list ends up selected.
            tabManager.setSelectTabInfo(e.getTabKey());
        });

        List<String> keys = new ArrayList<>(16);
        for (Iterator<TabInfo> it = tabManager.iterator(); it.hasNext(); ) {
            TabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN",
                ResManager.loadKDString("数据加载中，请稍侯。", "BgTaskExecutePlugin_5", "epm-eb-formplugin"));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata("reporttab", features);

        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", true);
        // Sent per page key after the container update that adds those pages.
        keys.forEach(key -> {
            getView().updateControlMetadata(key, closeMap);
        });
        // Stored so the next call merges into this tab list instead of an empty one.
        cacheTaskTabManager();
    }

    private void setItemvisible(boolean isVisible, String... items) {
        getView().setVisible(isVisible, items);
    }

    private String[] enableToolbarItemList() {
        return new String[]{"btn_save", "btn_commit", "btn_calculate"};
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if ("year".equals(name)) {
            Long modelId = getModelId();
            // A model id of 0 means no model has been chosen yet.
            if (modelId.longValue() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "BgTaskExecutePlugin_88", "epm-eb-formplugin"));
            }
            Map<Long, Set<Long>> canSelectYearToVersionMap = getOrCacheCanSelectYearToVersionMap(null);
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber()),
                    ListSelectedRow.class.getName());
            // Only years with at least one selectable version can be picked, and only one year at
            // a time.
            f7Param.addCustomFilter(new QFilter("id", "in", canSelectYearToVersionMap.keySet()));
            NewF7Utils.openF7(e, f7Param);
        } else if ("version".equals(name)) {
            Long modelId = this.getModelId();
            if (modelId.longValue() == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "BgTaskExecutePlugin_88", "epm-eb-formplugin"));
            }
            DynamicObject year = (DynamicObject) this.getModel().getValue("year");
            if (year == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择预算期间。", "BgTaskExecutePlugin_107", "epm-eb-formplugin"));
            }
            Map<Long, Set<Long>> canSelectYearToVersionMap = getOrCacheCanSelectYearToVersionMap(null);
            // A year with no entry in the map gives an empty set, so no version can be picked.
            Set<Long> versionIds = canSelectYearToVersionMap.getOrDefault(year.getLong("id"), new HashSet<>(0));
            // Unlike the year, several versions can be picked.
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Version.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.addCustomFilter(new QFilter("id", "in", versionIds));
            NewF7Utils.openF7(e, f7Param);
        } else {
            RptPluginCommonLogic.getInstance(this).beforeF7Select(e);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        String name = ((BasedataEdit) afterF7SelectEvent.getSource()).getFieldKey();
        List<String> f7Keys = Arrays.asList(BgTaskConstant.getInstance().getF7Keys());
        if (f7Keys.contains(name)) {
            // The attachment button is enabled when the status check passes or a template
            // attachment exists for the current page members.
            getView().setEnable(checkReportProcessStatus() || getReportProcessPlugin().getAttachementPk(
                    getModelId(),
                    getCurrentReportProcessId(),
                    getReportProcessPlugin().getPageMembersKey(),
                    AttachementTypeEnum.TEMPLATE.getValue()) != null, "btn_attachement");
        }

    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // The spread F7 dimension is not fixed and is read from the page cache.
        if (controlKey.equals("spreadf7")) {
            return getPageCache().get("spreadf7_dimNumber");
        }
        if ("year".equals(controlKey)) {
            return "BudgetPeriod";
        }
        if ("version".equals(controlKey)) {
            return "Version";
        }
        // Any other key is resolved from the F7 key mapping.
        return BgTaskExecuteHelper.getDimNumberFromF7Key(this.getView(), controlKey);
    }

    public Set<Long> getModelIdsByTasks() {
        QFBuilder qb = new QFBuilder();
        filterCurrentUser(qb);
        Set<Long> modelIds = new HashSet<>(16);
        // try-with-resources closes the DataSet even when reading a row fails.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"eb_taskprocess",
                "task.model as model", qb.toArray(),null)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    modelIds.add(row.getLong("model"));
                }
            }
        }
        return modelIds;
    }

    @Override
    public Long getModelId() {
        if (modelId != 0L) {
            return modelId;
        }
        String modelIdStr = getPageCache().get("KEY_MODEL_ID");
        // A cached "0" is treated like a missing value, and the field stays 0.
        if ( StringUtils.isNotEmpty(modelIdStr) && !"0".equals( modelIdStr ) ) {
            modelId = Long.parseLong( modelIdStr );
        }
        return modelId;
    }


    /**
     * Writes both the page cache and the field so they agree. modelId must not be null, because
     * toString is called on it.
     */
    public void cacheModelId(Long modelId) {
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
        this.modelId = modelId;
    }


    @Override
    public Long getUserId() {
        return UserUtils.getUserId();
    }

    public String getUserRole() {
        return (String) getView().getFormShowParameter().getCustomParam("role");
    }

    @Override
    public String getBizAppId() {
        String appId = getBizAppId4BGRP();
        if (ApplicationTypeEnum.BGRP.getAppnum().equals(appId)) {
            return appId;
        }
        // Any app other than BGRP is reported as "bgm".
        return "bgm";
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        checkPermission(getView(), evt.getItemKey());
        // 体系处于管理员模式时单独校验
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("exit1", "exit"));

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        //按钮权限校验
        if (evt.getSource() instanceof Control) {
            checkPermission(getView(), ((Control) evt.getSource()).getKey());
        }
        // 体系处于管理员模式时单独校验
        AdminModelUtil.checkAdminModeBeforeClick(evt, getModelId(), this.getView(),Sets.newHashSet("modelswitch", "treepanelswitchrpt"));
        //清空调整表缓存的值
        clearAjdustCache();
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

    /**
     * Dispatches toolbar and menu clicks by item key. A handled key that fails a check returns
     * early, so it skips the removal of "approveAdjust" at the end. Keys that end with break
     * always reach that removal. Unknown keys go to the report process plugin when one exists,
     * otherwise to the base class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String  itemKey = evt.getItemKey();
        // This message is loaded once because both currency_convert and save show it.
        String curPageProcessErrorMsg = ResManager.loadKDString("页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_25",
                "epm-eb-formplugin", new Object[0]);
        switch (itemKey) {
            case "submits":
                openSubmitDetailPage(this.getPageCache().get("current_task"), this.getPageCache().get("current_rpt"), this.getPageCache().get("current_org"));
                break;
            case "examine_check":
                // The remark column cache is cleared before the check command runs. examine_remark
                // does the same.
                removeExamineRemarkColCache();
                new BgExamineCheckCommand(itemKey).execute(this);
                break;
            case "examine_report":
                new BgExamineReportCommand(itemKey).execute(this);
                break;
            case "examinereport_inlist" :
                // The list panel is shown before the report command runs in list mode.
                showExamineReportListPanel(true);
                new BgExamineReportCommand(itemKey).execute(this);
                break;
            case "examine_remark":
                removeExamineRemarkColCache();
                new BgExamineCheckCommand(itemKey).execute(this);
                // Remark mode also opens the designer in a container, scoped to the current report
                // process only.
                showInContainerDesigner(ShowType.InContainer, Lists.newArrayList(getCurrentReportProcessId()));
                break;
            case "currency_convert":
                // Conversion is blocked when the report process status check fails and also when
                // the current task is not enabled.
                if (!checkReportProcessStatus()) {
                    getView().showTipNotification(curPageProcessErrorMsg);
                    return;
                }
                // 任务未启用
                if(BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(this.getPageCache().get("current_task")))){
                    getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "SaveCommand_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                RptPluginCommonLogic.getInstance(this).openCurrencyCounvertParamPage();
                break;
            case "btn_import":
            // Import and export do nothing here, and they do not reach the default branch, so the
            // report plugin never receives them.
            case "btn_export":
                break;
            case "submits1":
                submitsDetailClick();
                break;
            case "btn_refresh":
                refreshTaskTree();
                break;
            case "btn_close":
                // 关闭当前报表,如果有修改且可保存,提示是否保存
                removeExamineRemarkColCache();
                // The answer is handled in "btncloseCallback". The filter member cache, keyed by
                // report id plus "filterMemberCache", is removed only on the path without a
                // prompt. The view is closed in both cases right after this.
                if (isModified() && canSaveReport()) {
                    showConfirmWithCancel(
                            ResManager.loadKDString("数据已经发生变化,确定保存当前报表？",
                                    "BgTaskExecutePlugin_0", "epm-eb-formplugin",
                                    new Object[]{}),
                            "btncloseCallback");
                } else {
                    this.getPageCache().remove(this.getPageCache().get("current_report_id") + "filterMemberCache");
                }
                this.getView().close();
                break;
            case "floatmenuitemap":// 维度排布
                RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
                break;

            case "examinecheck_inlist":
            case "batch_commit":
                // 批量提交前,遍历选中的报表,如果存在未准备状态,弹出提示提醒
                if ("batch_commit".equals(itemKey) && !"excel".equals(this.getPageCache().get("sourceFrom"))) {
                    EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
                    int[] rows = entryGrid.getSelectRows();
                    // An empty selection stops before any reject or commit work starts.
                    if (rows == null || rows.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择报表。",
                                "CommitCommandCommon_1", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // If reject-on-report handling takes over the submit, the tree is refreshed
                    // and the commit command does not run.
                    if (RejectOnReportService.getInstance().handleRejectOnReportForSubmit(this.getView(), getModelId(), "task", true)) {
                        refreshTaskTree();
                        return;
                    }

                    boolean noAgainPrompt = ApproveBillUtil.isNoAgainPrompt(getModelId(), UserUtils.getUserId());
                    boolean isUnWeaveReportConfirm = ControlParamsSettingUtil.getUnWeaveReportConfirm(getModelId());
                    //只有非免提示 并且需要提示的才去做准备状态判断
                    boolean needCheckPrepared = !noAgainPrompt && isUnWeaveReportConfirm;
                    List<ApproveBillRptTemp> rptTemps =  new ArrayList<>();
                    if (needCheckPrepared) {
                        // One temp is built per selected row, holding name, state, report process
                        // id and org id. States are tested only after updateRptInfos has been
                        // called on these temps.
                        for (int selectRow : rows) {
                            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", selectRow);
                            ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                            approveBillRptTemp.setTempName(entryRowEntity.getString("ls_reportname"));
                            approveBillRptTemp.setStatus(entryRowEntity.getString("ls_taskstate"));
                            approveBillRptTemp.setRptId(entryRowEntity.getLong("reportprocess.id"));
                            approveBillRptTemp.setOrgId(entryRowEntity.getLong("ls_orgid"));
                            rptTemps.add(approveBillRptTemp);
                        }
                    }
                    if (needCheckPrepared) {
                        ApproveBillUtil.updateRptInfos(rptTemps);
                    }
                    // Any UNPREPARED row sends the user to a confirm dialog that lists only those
                    // rows. If the commit happens at all, it continues from the
                    // "batchcommit_notpromptconfirm" callback.
                    boolean hasUnPrepared = rptTemps.stream().anyMatch(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()));
                    if (hasUnPrepared) {
                        List<ApproveBillRptTemp> unPreparedList = rptTemps.stream().filter(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus())).collect(Collectors.toList());
                        CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(unPreparedList, this.getView(), "eb_notprompt_confirm", this, "", "batchcommit_notpromptconfirm",getModelId(),getCurrentOrgViewId());
                        return;
                    }
                }
                // 批量提交前校验 报表指标
                this.getPageCache().remove("select_org");
                this.getPageCache().put("submitType","batchCommit");
                this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
                getCommitPlugin(itemKey).execute(this);
                break;
            case "commit":
                // Bill-scoped permission is checked only when an approve bill is linked.
                if (isApproveBill()) { //关联了流程，需要判断当前用户的权限
                    RptPluginCommonLogic.getInstance(this).checkPerm();
                }
                if (RejectOnReportService.getInstance().handleRejectOnReportForSubmit(this.getView(), getModelId(), "task", false)) {
                    doRefresh();
                    return;
                }
                this.getPageCache().remove("select_org");
                // 提交前比较数据顺序，若有变化，提示用户保存后再做提交
                String sortInfo = this.getView().getPageCache().get(getSortInfoKey());
                if (StringUtils.isNotEmpty(sortInfo)) {
                    this.getView().showConfirm( ResManager.loadKDString("数据顺序已改变，是否保存报表后再提交？",
                            "FixReportProcess_35", "epm-eb-formplugin", new Object[]{}),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("sortInfoConfirm", this));
                    break;
                }
                handleCommit(itemKey);
                break;
            case "cancelcommit":
                if (isApproveBill()) {
                    RptPluginCommonLogic.getInstance(this).checkPerm();
                }
                // Cancel also checks btn_cancel permission on eb_approvebill for every report.
                // afterCancelCommit runs after the command.
                checkPermission("eb_approvebill", "btn_cancel");
                getCommitPlugin(itemKey).execute(this);
                afterCancelCommit();
                break;
            case "save":
                // Save is refused only when both the status check and canSaveReport fail. In that
                // case a synthetic "refresh" click reloads the report before the message is shown.
                if (!checkReportProcessStatus()
                        && !canSaveReport()) {
                    itemClick(new ItemClickEvent(this, "refresh", ""));
                    getView().showTipNotification(curPageProcessErrorMsg);

                    return;
                }
                // This flag is set before updateReportStatus and SaveCommand run.
                this.getView().getPageCache().put("isFromItemClickSave","true");
                updateReportStatus();
                new SaveCommand().execute(this);
                if (isApproveBill()) {
                    // For a bill-linked report, auditRefresh(false) runs unless the bill status is
                    // REJECT or SAVE. The buttons are hidden only when the status is also not
                    // SUBMIT.
                    removeAuditId(getProcessIdStr());//保存后，审核状态改为已保存
                    String billStatus = getBillStatus();
                    if (!StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber())
                            && !StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber())){
                        auditRefresh(false); //界面元素
                    }
                    if (!StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber())
                            && !StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber())
                            && !StringUtil.equals(billStatus, ApproveBillStatus.SUBMIT.getNumber())){
                        //审核状态为已审核时,不能打显示保存按钮及过程上传,导出下载按钮
                        getView().setVisible(false, "save", "btn_import_data", "btn_export_template");

                    }
                }
                // This runs after every save, whether or not the report is linked to a bill.
                ApproveUtils.getInstance().updateRejectOpinionStatus(getReportProcessId(), getApproveBillId());
                // Cell styles cached as a Base64 list under "remarkAdjrecord" plus the current
                // process id are applied again after the save. A null or empty list is skipped.
                if (getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()) != null) {
                    List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()));
                    if (lastAreaStyles != null && !lastAreaStyles.isEmpty())
                        getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles);
                }
                break;
            case "drillthrough": //下钻
                new ShowInfoCommand(itemKey).execute(this);
                break;
            case "ruleexecution":
                // The flag goes into the report plugin's page cache, not this page's, and it is
                // set before doRefresh.
                this.getReportProcessPlugin().getPageCache().put("isRuleExecution", "true");
                doRefresh();
                break;
            case "refresh":
            case "refresh1":
                doRefresh();
                break;
            // 批量打开，弹出报表列表，选中的都打开
            case "btn_batchopen":
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
                int[] rows = entryGrid.getSelectRows();
                if (rows != null && rows.length != 0) {
                    openRpt(false);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择报表。",
                            "CommitCommandCommon_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                break;
            case "exit":
                showConfirm(
                        ResManager.loadKDString("是否关闭当前所有已打开报表并退出？",
                                "ReportPreparationListPlugin_10",
                                "epm-eb-formplugin",
                                new Object[] {}),
                        itemKey);
                break;
            case "exit1":
                // This dispatches the click again as btn_close with the same source, where the
                // close logic lives.
                itemClick(new ItemClickEvent(evt.getSource(), "btn_close", ""));
                break;
            case "btnclose":  // 关闭 报表关闭时提示是否保存
                removeRunExamineWhenOpenSign();
                // A report opened from the relation graph closes without a save prompt, after its
                // remark and relation caches are cleared.
                if (isFromRelationGraph()) {
                    removeExamineRemarkColCache();// 报表关系图打开时清空客户缓存的 批注数据
                    removeRelationCache();
                    this.getView().close();
                    break;
                }
                // A modified report that can be saved prompts through "rptclose". Otherwise it
                // closes through rptCloseConfirm.
                if (isModified() && canSaveReport()) {
                    this.showConfirmWithCancel(
                            ResManager.loadKDString("数据已更新，是否保存当前报表？",
                                    "ReportBySchemePlugin_1",
                                    "epm-eb-formplugin", new Object[] {}),
                            "rptclose");
                } else {
                    rptCloseConfirm();
                }
                break;
            // Bill-linked reports use the export page, and all others use the export list.
            case "exportdata" :
                if (isApproveBill()) {
                    openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                } else {
                    openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
                }
                break;
            case "btn_export_data":
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                break;
            case "btn_export_template":
                openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_recalc":
                openReportRuleExecList();
                break;
            case "btn_batch_export_template":
                openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_batch_import_data":

                //如果导入的报表所属组织的任务未启动就阻止导入
                Set<Long> processIds = new HashSet<>(16);
                Map<Long,String> reportTaskMap = new HashMap<>(16);
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                for (DynamicObject entryRowEntity : entryEntity) {
                    Long reportId = entryRowEntity.getLong("reportprocess.id");
                    processIds.add(reportId);
                    String taskName = entryRowEntity.getString("ls_taskname");
                    reportTaskMap.put(reportId , taskName);
                }
                // Keys are org ids and values are the locked report process ids under each org.
                // Any locked org blocks the whole batch import.
                Map<Long, Set<Long>> lockedOrgRptMap = TaskFlowServiceHelper.getLockedOrgIds(processIds);
                if (!lockedOrgRptMap.isEmpty()) {
                    StringBuilder tips = new StringBuilder();
                    tips.append(ResManager.loadKDString("不能导入数据：以下组织的任务未启动，请检查前置任务是否已完成。",
                            "BgTaskExecutePlugin_112",
                            "epm-eb-formplugin",
                            new Object[0]))
                            .append("\r\n");
                    // One query fetches the names for all locked org ids. An org with no row in
                    // epm_entitymembertree adds no line to the tip.
                    final DynamicObjectCollection orgList = QueryServiceHelper.query("epm_entitymembertree",
                            "id,name",
                            new QFilter[] {new QFilter("id", "in", lockedOrgRptMap.keySet())});
                    Set<String> names = new HashSet<>(16);
                    int i = 0;
                    for (DynamicObject org : orgList) {
                        Long orgId = org.getLong("id");
                        String orgName = org.getString("name");
                        Set<Long> lockedRptIds = lockedOrgRptMap.get(orgId);
                        for (Long lockedRptId : lockedRptIds) {
                            String taskName = reportTaskMap.get(lockedRptId);
                            // names removes repeated org name plus task name pairs so each pair is
                            // listed once. i counts only the lines actually added. For example,
                            // two locked reports under the same org and task give a single line
                            // numbered 1, and a second pair becomes line 2.
                            if (names.add(orgName + taskName)) {
                                Object[] os = new Object[3];
                                i++;
                                os[0] = i;
                                os[1] = orgName;
                                os[2] = taskName;
                                // %1 is the running number, %2 the org name and %3 the task name.
                                tips.append(ResManager.loadResFormat("%1.组织：“%2”，子任务:“%3”。",
                                        "BgTaskExecutePlugin_111",
                                        "epm-eb-formplugin",
                                        os));
                                tips.append("\n\r");
                            }
                        }
                    }
                    this.getView().showTipNotification(tips.toString());
                    return;
                }
                importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
                break;
            case "btn_import_data":
                // Single import checks only that the current task is enabled, not the locked orgs.
                if(BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(this.getPageCache().get("current_task")))){
                    getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "BgTaskExecutePlugin_23", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
                break;
            case "btn_exportdownloadlist_1":
            case "btn_exportdownloadlist":
            case "exportdownloadlist":
                ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
                break;
            case "btn_attachement": // 过程附件
            case "upattachement":
                RptPluginCommonLogic.getInstance(this).showAttchement(!checkReportProcessStatus());
                break;
            case "delattachement":
                RptPluginCommonLogic.getInstance(this).deleteAttachment();
                break;
            case "btn_auditreview":
                // The audit list is cached before the preview refresh. After that, save is shown
                // again.
                cacheAuditList(getProcessIdStr());
                auditRefresh(true);
                //部分按钮非审核预览模式下不可用
                getView().setVisible(true,"save");
                if(!isApproveBill()){
                    getView().setVisible(true,"btn_import_data", "btn_export_template"); //按钮设置由页面状态统一控制，关联报表时需要动态控制
                }
                break;
            case "updatetask":
                updateProcessStatus();
                break;
            case "btn_weavedesc":
                getRptPluginCommonLogic().openWeaveDesPage();
                break;
            case "btn_viewflow":
                ApproveOptimization.getInstance().viewRptFlowChart(this.getView(), "entryentity", "reportprocess_id");
                break;
            case "btn_viewchart":
                Long taskApproveBill = getApproveBillId();
                // The task's bill id is used first. When it is empty, the first bill linked to the
                // current report is used, and with several linked bills which one comes first
                // depends on the set's iteration order.
                if (IDUtils.isEmptyLong(taskApproveBill)) {
                    // 当前无单据时，查找报表关联的单据
                    Set<Long> approveBillIds = ApproveBillServiceHelper.getReportBillMap(IDUtils.toLong(getPageCache().get("current_report_id")));
                    if (CollectionUtils.isNotEmpty(approveBillIds)) {
                        taskApproveBill = approveBillIds.iterator().next();
                    }
                }
                if (taskApproveBill != 0) {
                    WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), taskApproveBill);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前报表不在流程中，无法查看审核流程。",
                            "ReportPreparationListPlugin_47",
                            "epm-eb-formplugin",
                            new Object[0]));
                }
                break;
            case "btn_approveopinion":
                ApproveOptimization.getInstance().viewApproveOpinion(this.getView(),
                        getCurrentReportProcessId(),
                        getApproveBillId(),
                        getModelId(),
                        getPluginName());
                break;
            case "btn_circulation":
                invokeParentOperation("circulation");
                break;
            case "btn_circulationrecord":
                invokeParentOperation("circulationrecord");
                break;
            case "btn_allowaddsign":
                invokeParentOperation("allowaddsign");
                break;
            case "btn_transfer": // 这些函数，列表在父界面，命令在子界面，因此执行被委托方法
                invokeParentOperation("transfer");
                break;
            case "btn_coordinate":
                invokeParentOperation("coordinate");
                break;
            case "btn_coortransfer":
                invokeParentOperation("coortransfer");
                break;
            case "btn_tolist":
                clickBack();
                break;
            case "btn_approve":
                invokeParentOperation("openapprovepanel");
                break;
            case "btn_reject":
                // Without a parent view the reject does nothing. The reject page is opened on the
                // parent view, and sendFormAction forwards the parent view's actions from this
                // request.
                IFormView parentView = this.getView().getParentView();
                if(parentView == null) {
                    return;
                }
                Long currentReportProcessId = getCurrentReportProcessId();
                ApproveOptimization.getInstance().openRejectPage(
                        parentView, new ApproveBillEditPlugin().getPluginName(),
                        getApproveBillId(),
                        getModelId(),
                        Sets.newHashSet(currentReportProcessId)
                );
                this.getView().sendFormAction(parentView);
                break;
            case "btn_rejectonreport":
                // Unlike btn_reject, this opens on this view using this plugin's name.
                Long _currentReportProcessId = getCurrentReportProcessId();
                ApproveOptimization.getInstance().openSingleRejectPage(
                        this.getView(), this.getPluginName(),
                        getApproveBillId(),
                        getModelId(),
                        Sets.newHashSet(_currentReportProcessId)
                );
                break;
            case "approve":
                Long processId = getCurrentReportProcessId();
                Long _approveBillId = getApproveBillId();
                Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
                // billno and billstatus are aliased to reportname and status.
                String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid";
                DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill",
                        fields,
                        new QFilter[]{new QFilter("id", "=", _approveBillId)});
                // Without a linked bill the approve page is not opened.
                if (bill != null) {
                    approveInfos.put(_approveBillId, bill);
                    // The one-element index array holds 0, matching the single bill and single
                    // process id lists.
                    ApproveOptimization.getInstance().checkAuditAndShowApprovePage(
                            getView(),
                            new int[1],
                            Collections.singletonList(_approveBillId),
                            Collections.singletonList(processId), approveInfos, "",
                            this.getPluginName(),
                            getModelId(),
                            false,
                            true);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前报表无关联单据，无法审核",
                            "BgTaskExecutePlugin_106", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                break;
            case "unaudit":
                // 判断反审核权限
                RptPluginCommonLogic.getInstance(this).checkUnApprovePerm();
                Long _approveBill = getApproveBillId();
                OperateOption op = OperateOption.create();
                op.setVariableValue("currbizappid", getBizAppId());
                // The operation carries currbizappid. Reject opinions are updated only after
                // success, for every report process linked to the bill.
                OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", "eb_approvebill", new Object[]{_approveBill}, op);
                if (!operationResult.isSuccess()) {
                    this.getView().showOperationResult(operationResult);
                } else {
                    Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(Collections.singletonList(_approveBill));
                    ApproveUtils.getInstance().updateRejectOpinionInstance(reportProcessIds, Collections.singletonList(_approveBill));
                    this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功", "BgTaskExecutePlugin_101", "epm-eb-formplugin", new Object[0]));
                }
                break;
            case "btn_viewcentralreport_l":
                List<Long> selectedProcessIds = getSelectedProcessIds();
                // An empty selection stops before any bill lookup.
                if (selectedProcessIds.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据","BgTaskExecutePlugin_102", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Every selected process must map to a main bill, and 0 marks a process without
                // one. All selected processes must share the same bill: selections mapping to
                // bills 7 and 7 pass, while 7 and 9 stop here.
                Map<Long, Long> processRefApproveBillIds = ApproveUtils.getInstance().getProcessRefMainApproveBillIds(selectedProcessIds);
                Set<Long> approveBills = new HashSet<>(processRefApproveBillIds.values());
                if (approveBills.contains(0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的报表存在未关联单据的报表。", "BgTaskExecutePlugin_103", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                if (approveBills.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能同时查看多个单据的归口审核表", "BgTaskExecutePlugin_104", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                CentralOptimization.getInstance().openCentralApproveList(this.getView(),getModelId(),processRefApproveBillIds, this.getPluginName(),false);
                break;
            case "batchcheck_inlist":
                EntryGrid reportLs = (EntryGrid) this.getView().getControl("entryentity");
                int[] selectRows = reportLs.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择报表。",
                            "CommitCommandCommon_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Batch check needs both a selected report and a left-tree org.
                if (getCurrentOrgId() == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择左树组织",
                            "CommitCommandCommon_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                Long viewId = getCurrentOrgViewId();
                CloseCallBack closeCallBack = new CloseCallBack(this,
                        "batch_examine");
                // The entity F7 allows multiple picks and no root. It is limited to ids returned
                // for the current org and view with range VALUE_50, and the picks arrive in
                // "batch_examine".
                MemberF7Parameter f7Param = NewF7Utils.multipleF7(this.getModelId(),
                        NewF7Utils.getDimension(this.getModelId(), SysDimensionEnum.Entity.getNumber()),
                        ListSelectedRow.class.getName());
                f7Param.setCanSelectRoot(false);
                f7Param.setViewId(viewId);
                Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(getIModelCacheHelper(), viewId, getCurrentOrgId(),
                        kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_50.getValue());
                f7Param.setSelectRangeIds(entityIdSetByRange);

                NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
                break;
            case "btn_versionconstrast":
                new VersionConstrastHelper().versionconstast(this, this.getReportProcessPlugin());
                break;
            case "btn_exportvc":
                new VersionConstrastExportHelper("0", true, false, getCurrentOrgViewId())
                        .exportBatch(this, this.getModel());
                break;
            case "btn_showsetting"://显示设置
                this.openShowSettingPage();
                break;
            case "btn_rpa_export":
                this.openRpaSchemePage();
                break;
            case "adjustremark":
                AdjustRecordHelper.adjudtRecord(this, this.getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJREMARK.getCode(), false);
                break;
            case "adjustrecord":
                // 调整记录
                List<AdjustSaveDto> adjustCache = AdjustRecordCacheHelper.getAdjustRecordCache(this.getView().getPageId() + "#" + getCurrentReportProcessId());
                if (adjustCache != null && !adjustCache.isEmpty()) {
                    // 有未保存的
                    showConfirm(
                            ResManager.loadKDString("未保存的调整记录不会被更新显示，是否保存？",
                                    "ReportPreparationListPlugin_57",
                                    "epm-eb-formplugin",
                                    new Object[] {}),
                            "saveAdjustActionId");
                } else {
                    AdjustRecordHelper.adjudtRecord(this, this.getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
                }
                break;
            default:
                // Keys not listed above are handled by the report process plugin.
                AbstractReportPlugin plugin = this.getReportProcessPlugin();
                if (plugin != null) {
                    plugin.itemClick(evt);
                    if ("btn_showemptyrows".equals(itemKey)) { // 重新加载报表
                        clickRefresh();
                    }
                } else {
                    super.itemClick(evt);
                }
                break;
        }

        // 单次处理完成后清空
        this.getPageCache().remove("approveAdjust");
    }

    private void openRpaSchemePage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_rpa_scheme_inh");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void openShowSettingPage() {
        // Any plugin other than DynamicReportProcess, including none, is treated as a fixed
        // report.
        String reportType = this.abstractReportPlugin instanceof DynamicReportProcess ? BgTemplateTypeEnum.DYNAMIC.getNumber() : BgTemplateTypeEnum.EBFIX.getNumber();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bgm_report_showsetting");
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("reportType", reportType);
        showParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
        DynamicObject templateDyObj = this.getTemplateDynamicObj();
        // "0" is sent as the default unit when the template record is not found.
        showParameter.setCustomParam("defaultUnit", null == templateDyObj ? "0" : templateDyObj.getString("dataunit"));
        showParameter.setCustomParam("dimShowType", this.getReportProcessPlugin().getMemberDisplayType());
        // The close handler must match on "btn_showsetting" to receive this page's result.
        showParameter.setCloseCallBack(new CloseCallBack(this, "btn_showsetting"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 报表页面关闭确认框回调
     */
    private void rptCloseConfirm() {
        final TabManager tabManager = getTaskTabManager();
        if (tabManager != null && tabManager.getSelectedTabInfo() != null) {
            // 关闭前清空外部过滤条件
            getPageCache().remove(getPageCache().get("current_report_id") + "filterMemberCache");
            // The filter cache key is built from current_report_id as it stands before closeTab is
            // dispatched.
            customEvent(new CustomEventArgs(this, "reporttab", "closeTab", tabManager.getSelectedTabInfo().getTabKey()));
        }
        // Sort, relation and adjustment caches are cleared whether or not a tab was selected.
        getView().getPageCache().remove(this.getSortInfoKey());
        //清除报表维度关系缓存
        this.removeRelationCache();
        this.clearAjdustCache();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.removeRelationCache();
    }

    /**
     * 刷新列表
     */
    private void doRefresh() {
        // Relation caches are dropped first so the refresh rebuilds them.
        this.removeRelationCache();
        if (this.isApproveBill()) {
            this.clickRefresh();
            List<String> cacheAuditList = this.getCacheAuditList();
            if (cacheAuditList != null && cacheAuditList.contains(this.getProcessIdStr())) {
                this.getView().setVisible(true, new String[]{"save"});
                if (!this.isApproveBill()) {
                    this.getView().setVisible(true, new String[]{"btn_import_data", "btn_export_template"});
                }
            }
            //恢复缓存的单元格样式
            if (this.getView().getPageCache().get("remarkAdjrecord" + this.getCurrentReportProcessId()) != null) {
                List<AreasStyle> lastAreaStyles = (List) SerializationUtils.deSerializeFromBase64(this.getView().getPageCache().get("remarkAdjrecord" + this.getCurrentReportProcessId()));
                if (lastAreaStyles != null && !lastAreaStyles.isEmpty()) {
                    this.getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles);
                }
            }
        } else {
            this.clickRefresh();
        }
        // A stored float id makes the designer reopen in its container for the current report
        // process.
        String json = this.getPageCache().get("currentFloatId");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(json)) {
            showInContainerDesigner(ShowType.InContainer, Collections.singletonList(getCurrentReportProcessId()));
        }
    }

    /**
     * 删除维度关系缓存
     */
    private void removeRelationCache() {
        // Relation caches and remarkColRel are keyed by report process id; approveAdjust has one
        // key for the whole page.
        Long processId = this.getCurrentReportProcessId();
        //删除维度关系缓存
        ReportHelper.removeDimRelationCache(this.getView().getPageCache(), processId);
        //删除维度成员关系缓存
        ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), processId);
        this.getView().getPageCache().remove("approveAdjust");
        this.getView().getPageCache().remove("remarkColRel" + processId);
    }

    /**
     * 删除调整数数据缓存
     */
    private void clearAjdustCache() {
        Long processId = this.getCurrentReportProcessId();
        //删除调整数信息缓存
        AdjustRecordCacheHelper.clearCache(this.getView().getPageId() + "#" + processId);
        //删除强化风格缓存
        if (this.getView().getPageCache().get("remarkAdjrecord" + processId) != null) {
            this.getView().getPageCache().remove("remarkAdjrecord" + processId);
        }

        // A failure while telling the preparation page to close its adjustment panel is swallowed,
        // so the adjPageModel_ entry below is still removed.
        try {
            // 执行命令
            CommandParam commandParam = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "closeadjustpanel");
            sendMsg(this.getView(), commandParam);
        } catch (Exception e) {
            // 容错
        }

        //删除调整数页面model相关缓存
        if (this.getView().getPageCache().get("adjPageModel_" + processId) != null) {
            this.getView().getPageCache().remove("adjPageModel_" + processId);
        }
    }


    /**
     * 删除检查结果相关缓存
     */
    private void removeExamineRemarkColCache() {
        Long processId = this.getCurrentReportProcessId();
        AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
        // The remark column is removed only if a report plugin is open; the cache entries are
        // removed either way.
        if (reportProcessPlugin != null) {
            reportProcessPlugin.removeRemarkCol("remarkColpr", true);
        }
        //删除检查结果缓存
        this.getView().getPageCache().remove("examineCheckResult" + processId);
        //删除检查标记颜色缓存
        this.getView().getPageCache().remove("examineSignColor" + processId);

        //删除打开页面执行的检查标记
        removeRunExamineWhenOpenSign();
    }


    /**
     * 删除打开页面执行的校验标记
     */
    private void removeRunExamineWhenOpenSign() {
        Long processId = this.getCurrentReportProcessId();

        // Without this flag the examine run on opening is not marked for this report process.
        this.getView().getPageCache().remove("RUNEXAMINEWHENOPEN_SIGN" + processId);
    }


    /**
     * 检查当前单据的审批状态
     */
    private Boolean checkReportProcessStatus() {
        Long reportProcessId = this.getCurrentReportProcessId();
        //超链接打开的报表直接返回false
        if (isFromHyperLink(reportProcessId)) {
            return false;
        }

        Long approveBillId = this.getApproveBillId();
        if (getReportProcessPlugin() != null) {
            IEbSpreadManager spreadManager = getReportProcessPlugin().getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(getTemplateId(),
                    getPeriodId(), getVersionId(), getDataTypeId(), getCurrentOrgViewId());
            // With a report plugin open, the id is swapped for the one ReportHelper resolves from
            // the template, period, version, data type and org view, and that id is then used for
            // the status check.
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, approveBillId, spreadManager, processQInfo);
        }

        // A resolved id of 0 means no report process exists, which counts as editable; otherwise
        // only a submitted or audited bill makes the result false.
        if (reportProcessId != 0L) {
            //已提交或已审核时返回false
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId, approveBillId);
            return !ApproveBillStatus.SUBMIT.getNumber().equals(approveBillStatus) &&
                    !ApproveBillStatus.AUDIT.getNumber().equals(approveBillStatus);
        }

        return true;
    }

    /**
     * 返回操作
     */
    private void clickBack() {
        //中央调整单据：返回集中列表或直接关闭
        if (this.isCentralBill()) {
            // A central bill goes back to the central list only when it was opened from that list
            // and not through open-all; every other case closes the view.
            if (CentralOptimization.getInstance().isFromCentralList(getView())
                    && !CentralOptimization.getInstance().isCentralOpenAll(getView())) {
                getRptPluginCommonLogic().invokeParentOperation(CentralOptimization.SHOW_CENTRAL_LIST, false);
            } else {
                this.getView().close();
            }
        } else {
            String currentNodeId = getCacheCurrentNodeID();
            TreeNode treeNode = getCacheLeftRoot();
            if (StringUtils.isNotEmpty(currentNodeId) && treeNode != null) {
                // If the cached node still exists, its parent is focused, which moves one level up
                // from the current report.
                TreeNode currentTreeNode = treeNode.getTreeNode(currentNodeId, 5);
                switchShowLeftPanel(true);
                if (currentTreeNode != null) {
                    // The flag is written before the click is fired so the click handler sees it.
                    this.getPageCache().put("needCheckSelect", "false");
                    this.fireClickTreeNodeAndFocus(currentTreeNode.getParentid());
                } else if(CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                    fireClickTreeNodeAndFocus(treeNode.getChildren().get(0).getId());
                }else{
                    //当左侧树被清空时，需要显示panel面板
                    this.getView().setVisible(true, new String[]{"lefttreepanel"});
                    this.getView().setVisible(false, new String[]{"flexpanelap14"});
                }
            }
        }
        // Runs on every path, including after the view was closed.
        setParentPageItemVisible(true);
    }

    /**
     * 提交审核报表的状态
     */
    private void updateReportStatus(){
        // Read-only reports never change status.
        if(this.isRptReadonly()){
            return;
        }
        String task = this.getPageCache().get("current_task");
        Long taskId = IDUtils.toLong(task);
        Long orgId = IDUtils.toLong(this.getPageCache().get("current_org"));
        Long reportProcessId = this.getReportProcessId();
        QFilter qfilter = new QFilter("taskid", "=", taskId).and(new QFilter("distorg", "=", orgId));
        // The org view comes first from the dispatch-save record for this task and org, then from
        // the decomposition entry; if neither exists, no status and no tab is updated.
        DynamicObject taskOrgSaveDy = BusinessDataServiceHelper.loadSingle("eb_taskdispatchsave", "id,distorg,orgview", qfilter.toArray());
        if (taskOrgSaveDy != null) {
            Long orgViewId = IDUtils.toLong( taskOrgSaveDy.getLong("orgview.id") );
            ApproveBillUtil.updateReportStatus(this.getModelId(), reportProcessId, orgViewId);
            updateReportTabStatus();
        } else {
            QFilter qf = new QFilter("task", "=", taskId).and(new QFilter("org", "=", orgId));
            DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_taskdecompose_entity", "orgview", qf.toArray());
            if (object != null) {
                ApproveBillUtil.updateReportStatus(this.getModelId(), reportProcessId, object.getLong("orgview.id"));
                updateReportTabStatus();
            }
        }
    }

    private String getCurrentDataUnitKey() {
        return this.getPageCache().get("cacheDataUnit" + this.getCurrentReportProcessId());
    }

    /**
     * 获取导出实体名称
     */
    private String getExportDataEntityName() {
        Long currentReportProcessId = this.getCurrentReportProcessId();
        // An empty id or a missing report process yields an empty name rather than null.
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("entity.name");
    }

    private String getExportDataVersionName() {
        Long currentReportProcessId = this.getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        // Same fallback as the entity name: an empty string when there is no id or record.
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("version.name");
    }

    /**
     * 获取当前关联模板ID
     */
    private Long getTemplateId() {
        return IDUtils.toLong(this.getPageCache().get("current_rpt"));
    }

    /**
     * 获取当前关联模板对象
     */
    private DynamicObject getTemplateDynamicObj() {
        return BusinessDataServiceHelper.loadSingle(getTemplateId(), "eb_templateentity");
    }

    /**
     * 获取当前关联模板Model
     */
    protected ITemplateModel getTemplateModel() {
        DynamicObject templateDynamicObj = this.getTemplateDynamicObj();

        if (templateDynamicObj == null)
            return null;

        return TemplateHelper.parseTemplateModel(templateDynamicObj);
    }

    /**
     * 组织
     */
    private Long getCurrentOrgId() {
        return IDUtils.toLong(this.getPageCache().get("current_org"));
    }

    public Long getProcessId() {
        return IDUtils.toLong(this.getProcessIdStr());
    }

    private String getProcessIdStr() {
        return this.getPageCache().get("current_processid");
    }

    private Long getCurrentReportProcessId() {
        return this.getReportProcessId();
    }

    private Long getOrgViewId() {
        return IDUtils.toLong(this.getPageCache().get("current_entity_view_id"));
    }

    private Long getPeriodId() {
        // A dimension missing from the map yields null.
        Map<String, Long> dvbMap = this.getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    private Long getDataTypeId() {
        Map<String, Long> dvbMap = this.getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.DataType.getNumber());
    }

    private Long getVersionId() {
        Map<String, Long> dvbMap = this.getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.Version.getNumber());
    }

    /**
     * 导入数据
     * 批量导入或是单个表导入
     */

    private void importBatchData(ReportImportTypeEnum importTypeEnum) {
        // Batch imports need an org selected in the left tree; single-report import does not.
        if (importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE && !this.checkCurrentLeftNodeIsOrg()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "BgTaskExecutePlugin_excel_01", "epm-eb-formplugin"));
            return;
        }
        // Single import takes the org from the page cache, batch import from the left tree.
        long leftCurrentEntityId = importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE ? IDUtils.toLong(this.getPageCache().get("current_org")) : this.getLeftCurrentEntityId();
        Boolean nopagenumber = ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG018);
        // With BG018 on, batch import accepts only leaf orgs; an org not found in the model cache
        // is let through.
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_BATCH && nopagenumber) {
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
            Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), getCurrentOrgViewId(), leftCurrentEntityId);
            if (member != null && !member.isLeaf()) {
                this.getView().showTipNotification(ResManager.loadKDString("开启\"导出模板不含页面维\"按钮，仅允许导入明细组织。", "ReportPreparationListPlugin_excel_14", "epm-eb-formplugin"));
                return;
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_importdata");
        formShowParameter.setCustomParam("modelId", this.getModelId());
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE) {
            //导入单个表
            formShowParameter.setCustomParam("maxfile", 1);
            formShowParameter.setCustomParam("taskprocessId", this.getProcessId());
            formShowParameter.setCustomParam("processId", this.getCurrentReportProcessId());

            DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
            // The raw template and its parsed model are both required; either missing stops the
            // import with the same message.
            if (templateDynamicObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "BgTaskExecutePlugin_excel_02", "epm-eb-formplugin"));
                return;
            }
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));

            ITemplateModel templateModel = this.getTemplateModel();
            if (templateModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "BgTaskExecutePlugin_excel_03", "epm-eb-formplugin"));
                return;
            }

            formShowParameter.setCustomParam("defaultPageDimMap", SerializationUtils.serializeToBase64(
                    this.getCurrentDefaultPageDimMemberMap(templateModel)));

            //获取当前数据单位
            String currentDataUnitKey = getCurrentDataUnitKey();
            if (org.apache.commons.lang3.StringUtils.isNotBlank(currentDataUnitKey)) {
                // Only the last character of the cached data-unit value is passed on, e.g. a
                // cached "ab5" sends "5", so the unit must fit in one character.
                String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
                formShowParameter.setCustomParam("currentDataUnit", changeunit);
            } else if (templateModel.getTemplateBaseInfo() != null) {
                formShowParameter.setCustomParam("currentDataUnit", templateModel.getTemplateBaseInfo().getDataunit());
            }
        } else {
            //批量导入报表
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entryentity)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前列表无报表，不允许导入。", "BgTaskExecutePlugin_excel_04", ""));
                return;
            }
            // Batch import passes only the first row's ls_taskprocessid, so every listed row is
            // taken to share one task process.
            long taskProcessId = entryentity.get(0).getLong("ls_taskprocessid");
            formShowParameter.setCustomParam("taskprocessId", taskProcessId);
        }
        formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
        formShowParameter.setCustomParam("currentEntityViewId", this.getCurrentOrgViewId());
        formShowParameter.setCustomParam("currentPeriodId", this.getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", this.getDataTypeId());
        formShowParameter.setCustomParam("currentVersionId", this.getVersionId());
        formShowParameter.setCustomParam("userRole", this.getUserRole());
        formShowParameter.setCustomParam("current_taskp", this.getPageCache().get("current_taskp"));
        formShowParameter.setCustomParam("current_task", this.getPageCache().get("current_task"));
        formShowParameter.setCustomParam("filterCache", this.getPageCache().get("filterCache"));
        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.TASK.getNumber());
        // The import type is sent Base64-serialized, so the import page must deserialize it.
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "BgTaskExecutePlugin_excel_05", "epm-eb-formplugin"));
        // The form config is looked up from the metadata cache and attached explicitly.
        FormConfig formConfig = FormMetadataCache.getFormConfig("bgm_importdata");
        formShowParameter.setFormConfig(formConfig);
        // The import page's close is handled under the "importData" key.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 导出报表数据
     */
    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        // Delegates with true as the second argument.
        this.openExportDataPage(exportTypeEnum, true);
    }


    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum, boolean isNotFromApprovePage){
    	boolean isApproveBill = isApproveBill();
        // 当前获取组织节点
    	if(!checkCurrentLeftNodeIsOrg() && !isApproveBill){
    		this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "BgTaskExecutePlugin_excel_06", "epm-eb-formplugin"));
    		return;
    	}
    	Map<Long,Long> taskProcessIdMap = new HashMap<>(16);
    	List<Long> selectedReportProcessIdSet = this.getSelectedReportProcessIdSet(taskProcessIdMap);
    	if(CollectionUtils.isEmpty(selectedReportProcessIdSet) && !isApproveBill){
    		this.getView().showTipNotification(ResManager.loadKDString("请选择要导出数据的报表。", "BgTaskExecutePlugin_excel_07", "epm-eb-formplugin"));
    		return;
    	}
    	FormShowParameter formShowParameter = new FormShowParameter();
    	if(isApproveBill){
    		formShowParameter.setFormId("bgm_addexportreport");
			formShowParameter.setCaption(ResManager.loadKDString("导出报表选择","ReportPreparationListPlugin_excel_13", "epm-eb-formplugin", new Object[0]));
			formShowParameter.setCustomParam("pageType", "export");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            Long currentReportProcessId = 0L;
            // curProcessId is the current report process only when the caller is not the approve
            // page; otherwise it stays 0.
            if(isNotFromApprovePage){
            	currentReportProcessId = this.getCurrentReportProcessId();
            }
            formShowParameter.setCustomParam("curProcessId", currentReportProcessId);
    		// For an approve bill, the map is rebuilt from every entry row, not just the selected
    		// ones. The selection check above is also skipped, so an empty selection still opens
    		// the page.
    		taskProcessIdMap = this.getAllTaskProcessIds();
    	}else{
    		formShowParameter.setFormId("bgm_reportexport");
    		formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
    		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    	}
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(this.getAllProcessIds(true)));
    	formShowParameter.setCustomParam("schemeId", IDUtils.toLong(this.getPageCache().get("current_taskp")));
    	formShowParameter.setCustomParam("sourceType", "eb_tasklist");
    	formShowParameter.setCustomParam("model", this.getModelId());
    	formShowParameter.setCustomParam("period", this.getPeriodId());
    	formShowParameter.setCustomParam("dataType", this.getDataTypeId());
    	formShowParameter.setCustomParam("version", this.getVersionId());
    	formShowParameter.setCustomParam("orgViewId", this.getCurrentOrgViewId());
    	// Here the process type is sent Base64-serialized, while the export list sends
    	// ProcessTypeEnum.TASK.getNumber().
    	formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.TASK));
    	if(taskProcessIdMap.size() != 0){
    		// This takes the value of whichever entry the HashMap iterates first. Its order does
    		// not follow row order, so with several selected rows the row that supplies processId
    		// is not fixed.
    		formShowParameter.setCustomParam("processId", taskProcessIdMap.entrySet().iterator().next().getValue());
    	}
    	formShowParameter.setCustomParam("taskProcessIdMap", SerializationUtils.serializeToBase64(taskProcessIdMap));
    	formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(selectedReportProcessIdSet));
    	formShowParameter.setCustomParam("exportType", exportTypeEnum);
    	if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
    		formShowParameter.setCaption(ResManager.loadKDString("模板导出", "BgTaskExecutePlugin_excel_08", "epm-eb-formplugin"));
    	}
    	// The filter is attached only for data export, and only when the report process plugin has
    	// a non-empty filter.
    	if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA
				&& this.getReportProcessPlugin() != null
        		&& CollectionUtils.isNotEmpty(this.getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
			formShowParameter.setCustomParam("filterInfo",
					ObjectSerialUtil.toByteSerialized(this.getReportProcessPlugin().getFilterWithFilterAndCentralized()));
		}
    	// The close callback id must match the id checked when this page's close event is handled.
    	formShowParameter.setCloseCallBack(new CloseCallBack(this,"reportExportAddActionId"));
    	this.getView().showForm(formShowParameter);
    }


	private MemberDisplayTypeEnum getShowDimType() {
		// The display type is cached per report process id, so switching reports reads a different
		// key.
		final String dimTypeText = this.getPageCache().get("MemberDisplayType" + this.getCurrentReportProcessId());
		if (dimTypeText != null) {
			// The cached text must be an integer, or parseInt throws NumberFormatException. A
			// number that matches no enum index falls through to NAME.
			final int dimTypeIndex = Integer.parseInt(dimTypeText);
			for (final MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
				if (value.index == dimTypeIndex) {
					return value;
				}
			}
		}
		return MemberDisplayTypeEnum.NAME;
	}


	private boolean isShowEmptyRow() {
		final String isEmptyrowsVisible = this.getPageCache().get("isEmptyrowsVisible");
		if (org.apache.commons.lang3.StringUtils.isEmpty(isEmptyrowsVisible)) {
			// 默认是显示空行的
			return true;
		}
		// Only the exact lowercase text "true" counts; any other non-empty value, such as "TRUE",
		// hides empty rows.
		return org.apache.commons.lang3.StringUtils.equals("true", isEmptyrowsVisible);
	}

	private boolean isShowEmptyCol() {
		final String isEmptycolsVisible = this.getPageCache().get("isEmptycolsVisible");
		if (org.apache.commons.lang3.StringUtils.isEmpty(isEmptycolsVisible)) {
			// 默认是显示空列的
			return true;
		}
		// Same rule as for rows: empty means shown, and only "true" keeps columns shown.
		return org.apache.commons.lang3.StringUtils.equals("true", isEmptycolsVisible);
	}


	private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParam("modelId", this.getModelId());
		formShowParameter.setCustomParam("templateId", this.getTemplateId());
		formShowParameter.setCustomParam("entityId", this.getCurrentOrgId());

		formShowParameter.setCustomParam("processId", this.getProcessId());
		formShowParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
		formShowParameter.setCustomParam("entityName", this.getExportDataEntityName());
		formShowParameter.setCustomParam("versionName", this.getExportDataVersionName());
		formShowParameter.setCustomParam("orgViewId", this.getCurrentOrgViewId());
		formShowParameter.setCustomParam("exportType", exportTypeEnum);
		formShowParameter
				.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据",
						"BgTaskExecutePlugin_excel_09", "epm-eb-formplugin")
						: ResManager.loadKDString("导出模板", "BgTaskExecutePlugin_excel_10", "epm-eb-formplugin"));

		// 加入是否打印 空行 和显示维度类型
		formShowParameter.setCustomParam("isShowEmptyRow", this.isShowEmptyRow());
		formShowParameter.setCustomParam("isShowEmptyCol", this.isShowEmptyCol());
		// When nothing is cached for the current report, this falls back to NAME.
		final MemberDisplayTypeEnum showDimType = this.getShowDimType();
		formShowParameter.setCustomParam("showDimType", showDimType.index);
		ITemplateModel templateModel = this.getTemplateModel();
		// Without a template model the method returns silently. The parameters already set are
		// dropped and no form opens.
		if (templateModel == null) {
			return;
		}

		String currentDataUnitKey = this.getCurrentDataUnitKey();
		if (org.apache.commons.lang3.StringUtils.isNotBlank(currentDataUnitKey)) {
			// Only the last character of the data-unit key is passed on; for example, a key
			// "unit3" sends "3". Without a key, the template's own data unit is used.
			String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
			formShowParameter.setCustomParam("dataUnit", changeunit);
		} else {
			formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
		}
		formShowParameter.setCustomParam("processType", ProcessTypeEnum.TASK.getNumber());
		Map<String, String> defaultDimMemberMap = null;

		defaultDimMemberMap = this.getCurrentDefaultPageDimMemberMap(templateModel);

		formShowParameter.setCustomParam("defaultDimMemberMap",
				SerializationUtils.toJsonString(defaultDimMemberMap));
		formShowParameter.setFormId("bgm_exportreportlist");
		// The close event is routed by this callback id.
		formShowParameter.setCloseCallBack(new CloseCallBack(this,"exportReportList"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("billstatus", this.getBillStatus());
		if (this.getReportProcessPlugin() != null
				&& CollectionUtils.isNotEmpty(this.getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
			formShowParameter.setCustomParam("filterInfo",
					ObjectSerialUtil.toByteSerialized(this.getReportProcessPlugin().getFilterWithFilterAndCentralized()));
		}
		if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
			formShowParameter.setCaption(ResManager.loadKDString("模板导出", "BgTaskExecutePlugin_excel_11", "epm-eb-formplugin"));
		}
		formShowParameter.setShowTitle(true);
		this.getView().showForm(formShowParameter);
	}


	// 打开规则执行记录列表
	 public void openReportRuleExecList() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParam("modelId", this.getModelId());
		// Sent as "number-name" of the template, for example "T01-Budget".
		formShowParameter.setCustomParam("template", this.getReportProcessPlugin().getTemplateModel()
				.getTemplateBaseInfo().getNumber()
				+ "-"
				+ this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo()
						.getName());
		formShowParameter.setCustomParam("entityId", this.getCurrentOrgId());
		formShowParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
		// 当前要打开的表的范围

		Map<String, Set<String>> allMembers = this.getReportProcessPlugin().getSpreadManager()
				.getAlldimensionWithMembers();
		formShowParameter.setCustomParam("allMembers", JsonUtils.getJsonString(allMembers));

		Map<String, Long> viewMap = this.getReportProcessPlugin().getTemplateModel().getDimemsionViews();
		formShowParameter.setCustomParam("viewMap", JsonUtils.getJsonString(viewMap));

		formShowParameter.setCustomParam("bizModelId", this.getReportProcessPlugin().getTemplateModel()
				.getTemplateBaseInfo().getBizModel());

		formShowParameter.setFormId("eb_reportruleexeccase");
		formShowParameter.setCaption(
				ResManager.loadKDString("规则执行记录列表", "BgTaskExecutePlugin_excel_13", "epm-eb-formplugin"));
		// The close event is routed by this callback id.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportRuleExec"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}

   

    /**
     * 获取当前组织视图ID
     */
    private Long getCurrentOrgViewId(){
        Long taskListId = IDUtils.toLong(this.getPageCache().get("current_taskp"));
        Long bizModeId = this.getBizModelByTaskPack(taskListId);
        // The default view depends on the model, the task pack's business model and the task pack
        // itself.
        return BgTaskDeployListService.getInstance().getDefaultViewId(this.getModelId(),bizModeId,taskListId);
    }

    /**
     * 返回当前任务的预算期间、版本、数据类型
     */
    private Map<String,Long> getDVBByCurrentTaskp(){
        Map<String,Long> map = new HashMap<>(3);
        // Only the three id fields are loaded. If the task pack is not found, the map comes back
        // empty, so callers must handle missing keys.
        DynamicObject taskP = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(this.getPageCache().get("current_taskp")), "eb_tasklist", "datatype.id,version.id,year.id");
        if(taskP != null){
            map.put(SysDimensionEnum.DataType.getNumber(),taskP.getLong("datatype.id"));
            map.put(SysDimensionEnum.Version.getNumber(),taskP.getLong("version.id"));
            map.put(SysDimensionEnum.BudgetPeriod.getNumber(),taskP.getLong("year.id"));
        }
        return map;
    }
    
    
	protected Map<String, String> getDVBNameByCurrentTaskp() {
		Map<String, String> map = new HashMap<>(3);
		DynamicObject taskP = BusinessDataServiceHelper.loadSingle(
				IDUtils.toLong(this.getPageCache().get("current_taskp")), "eb_tasklist",
				"datatype.name,version.name,year.name");
		// Same contract as the id version: keyed by dimension number, and empty when the task pack
		// is not found.
		if (taskP != null) {
			map.put(SysDimensionEnum.DataType.getNumber(), taskP.getString("datatype.name"));
			map.put(SysDimensionEnum.Version.getNumber(), taskP.getString("version.name"));
			map.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getString("year.name"));
		}
		return map;
	}

    
    private List<Long> getSelectedReportProcessIdSet(final Map<Long, Long> taskProcessIdMap){
        List<Long> result = new ArrayList<>(16);
        EntryGrid control = this.getControl("entryentity");
        int[] selectRows = control.getSelectRows();
        // With no selection this returns an empty list, never null.
        if(selectRows == null || selectRows.length == 0){
            return result;
        }
        List<Long> processIds = new ArrayList<>(16);
        for(int selectRow : selectRows){
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", selectRow);
            long taskProcessId = entryRowEntity.getLong("ls_taskprocessid");
            // Rows lacking either a task process id or a report process id are skipped. Because
            // the map is keyed by report process id, a repeated report process keeps the last task
            // process seen.
            if(IDUtils.isEmptyLong(taskProcessId)){
                continue;
            }
            long reportProcessId = entryRowEntity.getLong("reportprocess.id");
            if(IDUtils.isEmptyLong(reportProcessId)){
                continue;
            }
            processIds.add(reportProcessId);
            taskProcessIdMap.put(reportProcessId, taskProcessId);
        }
        return processIds;
    }
    
    /**
     * Maps report process id to task process id over all entry rows, with the same skip rules as
     * the selected-row version.
     */
    private Map<Long, Long> getAllTaskProcessIds() {
		Map<Long, Long> taskProcessIdMap = new HashMap<>(16);
		DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
		if (entity.size() == 0) {
			return taskProcessIdMap;
		}
		for (DynamicObject entryRowEntity : entity) {
			long taskProcessId = entryRowEntity.getLong("ls_taskprocessid");
			if (IDUtils.isEmptyLong(taskProcessId)) {
				continue;
			}
			long reportProcessId = entryRowEntity.getLong("reportprocess.id");
			if (IDUtils.isEmptyLong(reportProcessId)) {
				continue;
			}
			taskProcessIdMap.put(reportProcessId, taskProcessId);
		}
		return taskProcessIdMap;
	}

    /**
     * 判断是否点击组织
     */
    private boolean checkCurrentLeftNodeIsOrg(){
    	TreeView tree = this.getControl("tasktree");
        Map<String, Object> focusNode =  tree.getTreeState().getFocusNode();
        if(focusNode == null || focusNode.size() == 0){
            return false;
        }
        String nodeId = focusNode.get("id").toString();
        String[] s = nodeId.split("_");
        // The node id must split on "_" into exactly three parts, and the third must be "2". For
        // example, "a_1001_2" passes, while "a_1001" or "a_1001_1" give false.
        if(s.length != 3){
            return false;
        }
        if(!"2".equals(s[2])){
            return false;
        }
        return true;
    }

    private long getLeftCurrentEntityId(){
        TreeView tree = this.getControl("tasktree");
        Map<String, Object> focusNode =  tree.getTreeState().getFocusNode();
        if(focusNode == null || focusNode.size() == 0){
        	return 0L;
        }
        String nodeId = focusNode.get("id").toString();
        String[] s = nodeId.split("_");
        if(s.length != 3){
            return 0L;
        }
        if(!"2".equals(s[2])){
            return 0;
        }
        // This returns the middle segment as the id, so "a_1001_2" yields 1001. Every rejected
        // shape yields 0.
        return IDUtils.toLong(s[1]);
    }


    /**
	 * 返回获取到的默认的切片依赖的维度的成员编码，即切片成员编码
	 */
	private Map<String, String> getCurrentDefaultPageDimMemberMap(final ITemplateModel templateModel) {
		Map<String, String> result = new HashMap<String, String>(16);

		// 模板模型中的切片维度
		final List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
		for (final IPageDimensionEntry dimensionEntry : pagemembentry) {
			String number = dimensionEntry.getDimension().getNumber();
			Object value = null;
			String f7serial = this.getPageCache().get("f7_mapping_cache");
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(f7serial)) {
				// The F7 mapping is deserialized again for each page dimension. The first F7 key
				// whose mapped dimension number matches wins.
				@SuppressWarnings("unchecked")
				Map<String, String> f7KeyMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
				for (Map.Entry<String, String> entry : f7KeyMap.entrySet()) {
					String entryValue = entry.getValue();
					String key = entry.getKey();
					if (org.apache.commons.lang3.StringUtils.equals(entryValue, number)) {
						value = this.getModel().getValue(key);
						break;
					}
				}
			}
			// Dimensions with no F7 mapping, or with an empty field, are left out of the result
			// rather than mapped to null.
			if (value == null) {
				continue;
			}
			// A non-null field value is assumed to be a DynamicObject that carries a "number"
			// property.
			DynamicObject dynamicObject = (DynamicObject) value;
			result.put(number, dynamicObject.getString("number"));
		}
		return result;
	}
	
	public String getMoreModelNumber() {
		kd.epm.eb.common.ebcommon.common.util.QFBuilder qfBuilder = new kd.epm.eb.common.ebcommon.common.util.QFBuilder();
		String qfilter = "name,number";

		qfBuilder.add(new QFilter("id", "=", this.getModelId()));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", qfilter, qfBuilder.toArray());
		return dynamicObject.getString("number");
	}
	
    private void submitsDetailClick() {
    	//提交详情

        EntryGrid entryGrid = this.getControl("entryentity");
		int[] rows = entryGrid.getSelectRows();

		
		// At least one selected row is required before the submit detail page opens.
		if (rows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一行数据。", "BgTaskExecutePlugin_69", "epm-eb-formplugin"));
			return;
		}
		Set<Long> processids = new HashSet<>(16);
		Set<Long> templateids = new HashSet<>(16);
		Set<Long> tasks = new HashSet<>(16);
		Set<Long> orgs = new HashSet<>(16);
		for (int row : rows) {
			DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", row);
			// A zero task process id is not collected, and neither is an org id of 0.
			if (dynamicObject.getLong("ls_taskprocessid") != 0) {
			processids.add(dynamicObject.getLong("ls_taskprocessid"));
			}
			tasks.add((Long) dynamicObject.get("ls_taskid"));
			templateids.add((Long) dynamicObject.get("ls_reportid"));
			if (!Objects.equals(dynamicObject.get("ls_orgid"), 0L))
				orgs.add((Long) dynamicObject.get("ls_orgid"));

		}
		List<QFilter> qFilters = new ArrayList<>(16);
		// The supervisor view filters by supervisor, current task pack, and the rows' tasks,
		// templates and non-zero orgs. Other views filter by the selected task process ids and the
		// current user as executor.
		if (isSupervisorView()) {
			qFilters.add(new QFilter("entryentity.supervisor", "=", this.getUserId()));
			qFilters.add(new QFilter("task.tasklist.id", "=", IDUtils.toLong(this.getPageCache().get("current_taskp"))));
			// Empty id sets add no condition, so they widen the query instead of matching nothing.
			if (!tasks.isEmpty()) {
				qFilters.add(new QFilter("task", "in", tasks));
			}
			if (!templateids.isEmpty()) {
				qFilters.add(new QFilter("template.id", "in", templateids));
			}
			if (!orgs.isEmpty()) {
				qFilters.add(new QFilter("org", "in", orgs));
			}
		} else {
			qFilters.add(new QFilter("id", "in", processids));
			qFilters.add(new QFilter("executors.fbasedataid_id", "=", this.getUserId()));
		}
		openSubmitDetailPage(qFilters);
    
    }
    private TreeNode cacheLeftRoot = null;

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "searchbefore":
                TreeSearchUtil.TreeSearchParam leafParam = new TreeSearchUtil.TreeSearchParam("tasktree",
                        "tasktree", TreeSearchUtil.SearchBtnStatus.LEFT);
                leafParam.setNodeCompress(true);
                // The search keeps its position in the page cache, so repeated clicks step through
                // the matches.
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), leafParam);
                afterSearchTree();
                break;
            case "searchnext":
                TreeSearchUtil.TreeSearchParam rightParam = new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree", TreeSearchUtil.SearchBtnStatus.RIGHT);
                rightParam.setNodeCompress(true);
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), rightParam);
                afterSearchTree();
                break;
            case "expand_all":
                spreadAll();
                break;
            case "shrink_all":
                collapseAll();
                break;
            case "expand_current":
                expandCurrentNode();
                break;
            case "shrink_current":
                shrinkCurrentNode();
                break;
            case "submittednum":
            case "notsubmittednum":
            case "allnum":
            case "overduenum":
                statusNumberClick(key);
                break;
            case "modelswitch":
                showModelForm();
                break;
            case "treepanelswitch":
            case "treepanelswitchrpt":
                switchShowLeftPanel(true);
                break;
            case "lockicon":
            case "unlockicon":
                lockunlockLeftTree(key);
                break;
            case "hasattachementicon":
                getReportProcessPlugin().showAttchement("", "callback_upload_attchement", AttachementTypeEnum.TEMPLATE.getValue());
                break;
            case "orgbatchcommit":
                TreeNode focusNode = getLeftFocusNode();
                String nodeType = "";
                if (focusNode != null) {
                    // The last character of a tree node id is its node type, and "2" marks an
                    // organisation node. Any other focused node is dropped, so the submit range is
                    // only narrowed when an organisation is focused.
                    nodeType = focusNode.getId().substring(focusNode.getId().length() - 1);
                    if (!"2".equals(nodeType)) {
                        focusNode = null;
                    }
                }
                ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "tasktree", false, true, focusNode);
                // With no focused node, nodeType stays empty, so the refresh still runs. Only a
                // focused node of type "4" skips it.
                if (!"4".equals(nodeType)) {
                    doRefresh();
                }
                ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), false);
                // Entering batch organisation selection hides the examine report list panel.
                showExamineReportListPanel(false);
                break;
            case "btn_orgcommit_cancel":
                TreeNode currentNode = getLeftFocusNode();
                boolean isPackNode = false;
                if (currentNode != null) {
                    String currentType = currentNode.getId().substring(currentNode.getId().length() - 1);
                    isPackNode = "1".equals(currentType);
                    if (!"2".equals(currentType)) {
                        currentNode = null;
                    }
                }
                ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "tasktree", true, true, currentNode);
                doRefresh();
                ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), true);
                if (isPackNode) {
                    // After cancelling, a focused node of type "1" keeps batch_commit disabled
                    // even though the organisation commit buttons are enabled again.
                    getView().setEnable(false, new String[]{"batch_commit"});
                }
                break;
            case "btn_orgcommit_ok":
                TreeView treeView = getView().getControl("tasktree");
                List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
                // The same tip is repeated after the loop, in case the checked nodes yield no
                // organisation ids.
                if (CollectionUtils.isEmpty(checkedNodeIds)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要提交的组织。", "ReportSubmitRangePlugin_1", "epm-eb-formplugin"));
                    return;
                }
                Set<Long> selectedLeftOrgIds = new HashSet<>(16);
                String taskListId = null;
                for (String checkedNodeId : checkedNodeIds) {
                    String type = checkedNodeId.substring(checkedNodeId.length() - 1);
                    if (taskListId == null) {
                        // Node ids are split on "_", and the first segment is the task list id.
                        // The first checked node fixes it, and every other checked node must carry
                        // the same one or the whole commit stops.
                        taskListId = checkedNodeId.split("_")[0];
                    }
                    if (!org.apache.commons.lang3.StringUtils.equals(taskListId, checkedNodeId.split("_")[0])) {
                        getView().showTipNotification(ResManager.loadKDString("只能选择同一个任务列表下的组织节点进行提交。", "", "epm-eb-formplugin"));
                        return;
                    }
                    // 组织节点
                    if ("2".equals(type)) {
                        // For an organisation node, the second "_" segment is the organisation id.
                        selectedLeftOrgIds.add(IDUtils.toLong(checkedNodeId.split("_")[1]));
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("只能选择组织节点进行提交。", "", "epm-eb-formplugin"));
                        return;
                    }
                }
                if (CollectionUtils.isEmpty(selectedLeftOrgIds)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要提交的组织。", "ReportSubmitRangePlugin_1", "epm-eb-formplugin"));
                    return;
                }
                // At most 100 distinct organisations per batch. Duplicates are already folded by
                // the set, so 100 checked nodes for the same org count once.
                if (selectedLeftOrgIds.size() > 100) {
                    getView().showTipNotification(ResManager.loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "epm-eb-formplugin"));
                    return;
                }

                // The panel state is rebuilt from the page cache so the task process rows match
                // the filters currently shown.
                ListPanelDraw listPanelDraw = new ListPanelDraw(getModelId(), getUserRole(), getPageCache().get("current_taskp"), getPageCache().get("current_org"), getPageCache().get("current_task"), getPageCache().get("filterCache"), getView(), false);
                List<Map<String, Object>> taskProcessList = listPanelDraw.getTaskProcessList(selectedLeftOrgIds, 0L);
                Set<Long> hasRptEntityIds = new HashSet<>(16);
                Set<Long> hasRptTemplateIds = new HashSet<>(16);
                Map<Long, List<Map<String, Object>>> entityTaskProcessListMap = new HashMap<>(16);
                Set<Long> taskIds = new HashSet<>(16);
                Map<Long, Long> tempTaskMap = new HashMap<>(16);
                for (Map<String, Object> row : taskProcessList) {
                    Long orgid = IDUtils.toLong(row.get("orgid"));
                    Long templateid = IDUtils.toLong(row.get("template"));
                    Long taskId = IDUtils.toLong(row.get("taskid"));
                    // A template maps to one task only. If a template shows up under several
                    // tasks, the last row read wins, and the lock message below names that task.
                    tempTaskMap.put(templateid, taskId);
                    hasRptEntityIds.add(orgid);
                    hasRptTemplateIds.add(templateid);
                    taskIds.add(taskId);
                    List<Map<String, Object>> maps = entityTaskProcessListMap.computeIfAbsent(orgid, t -> new ArrayList<>(16));
                    maps.add(row);
                }
                Long periodId = getPeriodId();
                Long dataTypeId = getDataTypeId();
                Long versionId = getVersionId();

                // 获取已填报的报表关联情况
                Map<ReportProcess, ReportProcess> reportProcessMap = ReportSubmitRangeController.getInstance().getReportProcessMap(modelId, periodId, dataTypeId, versionId, hasRptEntityIds, hasRptTemplateIds);
                Set<Long> reportIds = reportProcessMap.keySet().stream().map(ReportProcess::getId).collect(Collectors.toSet());

                // 判断是否有能够提交的报表
                Set<Long> hasNotRptEntityIds = new HashSet<>(16);
                for (Map.Entry<Long, List<Map<String, Object>>> entry : entityTaskProcessListMap.entrySet()) {
                    Long orgId = entry.getKey();
                    List<Map<String, Object>> value = entry.getValue();
                    boolean flag = false;
                    for (Map<String, Object> row : value) {
                        Long templateId = IDUtils.toLong(row.get("template"));
                        // The lookup only hits if the map keys compare equal to a ReportProcess
                        // built from these six values. The model id here comes from the field, not
                        // from getModelId().
                        ReportProcess reportProcess = new ReportProcess(modelId, templateId, orgId, periodId, dataTypeId, versionId);
                        ReportProcess reportProcessFromDb = reportProcessMap.get(reportProcess);
                        // An organisation passes as soon as one of its reports has a status in
                        // RPTFILTERSTATUS. Orgs where no report qualifies, including those with no
                        // stored report at all, are collected, and the whole submit is refused.
                        if (reportProcessFromDb != null && ReportSubmitRangeController.RPTFILTERSTATUS.contains(reportProcessFromDb.getStatus())) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        hasNotRptEntityIds.add(orgId);
                    }
                }
                if (CollectionUtils.isNotEmpty(hasNotRptEntityIds)) {
                    DynamicObjectCollection query = QueryServiceHelper.query("epm_entitymembertree",
                            "name", new QFilter[]{new QFilter("id", "in", hasNotRptEntityIds)});
                    getView().showTipNotification(ResManager.loadResFormat("组织”%1“没有可提交的报表。",
                            "BgTaskExecutePlugin_108", "epm-eb-formplugin", String.join(";", query.stream().map(t -> t.getString("name")).collect(Collectors.toSet()))));
                    return;
                }
                // The result is keyed by organisation id, with the locked report ids of that
                // organisation as values. Any locked report blocks the whole batch, not just its
                // own organisation.
                Map<Long, Set<Long>> lockedOrgRptMap = TaskFlowServiceHelper.getLockedOrgIds(reportIds);
                if (!lockedOrgRptMap.isEmpty()) {
                    // 获取任务名称
                    Map<Long, String> taskMap = new HashMap<>(16);
                    DynamicObjectCollection taskList = QueryServiceHelper.query("eb_task", "id,name", new QFilter[]{new QFilter("id", "in", taskIds)});
                    for (DynamicObject task : taskList) {
                        taskMap.put(task.getLong("id"), task.getString("name"));
                    }
                    // 获取填报模板ID
                    Map<Long, Long> reportTempMap = new HashMap<>(16);
                    DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,template", new QFilter[]{new QFilter("id", "in", reportIds)});
                    for (DynamicObject report : reportList) {
                        reportTempMap.put(report.getLong("id"), report.getLong("template"));
                    }
                    StringBuilder tips = new StringBuilder();
                    tips.append(ResManager.loadKDString("提交失败：以下组织的任务未启动，请检查前置任务是否已完成。", "BgTaskExecutePlugin_110", "epm-eb-formplugin")).append("\r\n");
                    DynamicObjectCollection orgList = QueryServiceHelper.query("epm_entitymembertree", "id,name",
                            new QFilter[]{new QFilter("id", "in", lockedOrgRptMap.keySet())});
                    Set<String> names = new HashSet<>(16);
                    int i = 0;
                    for (DynamicObject org : orgList) {
                        Long orgId = org.getLong("id");
                        String orgName = org.getString("name");
                        Set<Long> lockedRptIds = lockedOrgRptMap.get(orgId);
                        for (Long lockedRptId : lockedRptIds) {
                            Long tempId = reportTempMap.get(lockedRptId);
                            Long taskId = tempTaskMap.get(tempId);
                            String taskName = taskMap.get(taskId);
                            // Each org and task pair is reported once, keyed by plain
                            // concatenation of the two names. The counter i only advances for
                            // lines actually appended, giving 1, 2, 3 with no gaps.
                            if (!names.add(orgName + taskName)) {
                                continue;
                            }
                            tips.append(ResManager.loadResFormat("%1.组织：“%2”，子任务:“%3”。", "BgTaskExecutePlugin_111", "epm-eb-formplugin", ++i, orgName, taskName));
                            tips.append("\n\r");
                        }
                    }
                    getView().showTipNotification(tips.toString());
                    return;
                }
                ReportSubmitRangeViewParam reportSubmitRangeViewParam = new ReportSubmitRangeViewParam(
                        ReportSubmitTypeEnum.batch_org_commit, getModelId(),
                        getBizModelByTaskPack(getTaskListId()),
                        getCurrentOrgViewId(), getPeriodId(), getVersionId(), getDataTypeId());
                reportSubmitRangeViewParam.setTaskListId(getTaskListId());
                reportSubmitRangeViewParam.setReportSubmitEnterEnum(ProcessTypeEnum.TASK);
                reportSubmitRangeViewParam.setSelectedOrgIds(selectedLeftOrgIds);
                reportSubmitRangeViewParam.setRole(getUserRole());
                // The task ids are taken from every task process row, not only from the rows of
                // reports that passed the checks above.
                reportSubmitRangeViewParam.setTaskIds(taskIds);

                ReportSubmitRangeController.getInstance().openSubmitRangeView(this, getView(), reportSubmitRangeViewParam);
                break;
            case "orgcommit":
                TreeView orgtree = getView().getControl("tasktree");
                // This is written before any check, so it stays in the page cache even when the
                // method returns early below.
                getPageCache().put("submitType", "batchCommit");
                if (orgtree != null) {
                    TreeNode leftFocusNode = getLeftFocusNode();
                    if (leftFocusNode == null) {
                        getView().showMessage(ResManager.loadKDString("请先选中组织，再点击按组织提交。", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    String nodeId = leftFocusNode.getId();
                    String type = nodeId.substring(nodeId.length() - 1);
                    if (!"2".equals(type)) {
                        getView().showMessage(ResManager.loadKDString("请先选中组织，再点击按组织提交。", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    Long orgViewId = getCurrentOrgViewId();
                    IModelCacheHelper helper = getIModelCacheHelper();

                    String[] ids = nodeId.split("_");
                    // An organisation node id must have exactly three "_" segments. The middle one
                    // is resolved as an Entity member in the current organisation view.
                    if (ids.length != 3) {
                        getView().showMessage(ResManager.loadKDString("请先选中组织，再点击按组织提交。", "BgTaskExecutePlugin_86", "epm-eb-formplugin"));
                        return;
                    }
                    Member member = helper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, Long.valueOf(ids[1]));
                    getPageCache().put("select_org", member.getNumber());

                    DynamicObject year = (DynamicObject) getModel().getValue("year");
                    String yearNumber = "";
                    if (year != null) {
                        yearNumber = year.getString("number");
                    }
                    JSONObject paramMap = ParamQueryServiceHelper.getJSON(this.getModelId(), ParamEnum.BG011);

                    TreeNode cacheLeftRoot = this.getCacheLeftRoot();
                    StringBuilder stringBuilder = new StringBuilder();
                    Set<Long> subTaskIds = new HashSet<>(16);
                    if (cacheLeftRoot != null) {
                        // The children of the focused organisation node are its subtasks. Their
                        // ids also have three segments, with the subtask id in the middle. A child
                        // with any other shape still adds its text to the task name list but is
                        // left out of the enable check.
                        TreeNode treeNode = cacheLeftRoot.getTreeNode(nodeId, 20);
                        List<TreeNode> children = treeNode.getChildren();
                        if (CollectionUtils.isNotEmpty(children)) {
                            for (TreeNode child : children) {
                                stringBuilder.append(child.getText()).append("、");
                                String[] split = child.getId().split("_");
                                if (split.length == 3) {
                                    subTaskIds.add(IDUtils.toLong(split[1]));
                                }
                            }
                        }
                    }
                    // If any listed subtask is not enabled, nothing is submitted.
                    String notEnableTaskNameStr = BgTaskExecuteHelper.isTaskNotEnable(subTaskIds);
                    if (StringUtils.isNotEmpty(notEnableTaskNameStr)) {
                        getView().showErrorNotification(ResManager.loadResFormat("任务“%1”未启用，不允许进行此操作。", "SaveCommand_2", "epm-eb-formplugin", notEnableTaskNameStr));
                        return;
                    }
                    String taskName = "";
                    if (StringUtils.isNotEmpty(stringBuilder.toString())) {
                        // This drops the trailing "、" separator. For children "A" and "B" the
                        // builder holds "A、B、", which gives "A、B".
                        taskName = stringBuilder.deleteCharAt(stringBuilder.length() - 1).toString();
                    }
                    Map<String, String> dvbNameByCurrentTaskp = getDVBNameByCurrentTaskp();
                    String dataType = dvbNameByCurrentTaskp.get(SysDimensionEnum.DataType.getNumber());
                    String version = dvbNameByCurrentTaskp.get(SysDimensionEnum.Version.getNumber());
                    String
                            tip =
                            ResManager.loadResFormat("确定批量提交组织“%1”及下级组织所有未提交的预算表？（其中子任务为“%2”、期间为“%3”、版本为“%4”、数据类型为“%5”）", "BgTaskExecutePlugin_90", "epm-eb-formplugin", member.getName(),
                                    taskName, yearNumber, version, dataType);
                    // When the BG011 parameter has datalockswitch on, the prompt also names the
                    // audit trail member whose data will be locked. If that member is not found,
                    // the name passed in is null.
                    if (Objects.nonNull(paramMap) && paramMap.getBoolean("datalockswitch")) {
                        Long audittrail = paramMap.getLong("audittrail");
                        Member auditMember = helper.getMember("AuditTrail", 0L, audittrail);
                        String auditName = auditMember != null ? auditMember.getName() : null;
                        tip =
                                ResManager.loadResFormat("确定批量提交组织“%1”及下级组织所有未提交的预算表？（其中子任务为“%2”、期间为“%3”、版本为“%4”、数据类型为“%5”，对应线索为“%6”的数据同步锁定）",
                                        "BgTaskExecutePlugin_91", "epm-eb-formplugin", member.getName(), taskName, yearNumber, version, dataType,
                                        auditName);
                    }

                    // If nothing is selected in the tree, the focused organisation node is checked
                    // first, so the commit command finds at least that organisation.
                    if (CollectionUtils.isEmpty(orgtree.getTreeState().getSelectedNodes())) {
                        orgtree.getTreeState().check(Lists.newArrayList(new Map[]{ImmutableMap.of("id", nodeId)}));
                    }
                    CommitCommandBGMTaskOrg commitCommandBGMTaskOrg = new CommitCommandBGMTaskOrg("orgcommit");
                    // beforeExecute has to run before getRptTemps, because both work on the same
                    // command instance.
                    commitCommandBGMTaskOrg.beforeExecute(this);
                    Collection<ApproveBillRptTemp> rptTemps = commitCommandBGMTaskOrg.getRptTemps("orgcommit", getView(), this,
                            getPageCache());
                    // With no reports to commit, this returns without showing a message of its
                    // own.
                    if (CollectionUtils.isEmpty(rptTemps)) {
                        return;
                    }
                    ApproveBillUtil.doEntityCommitClick(rptTemps, this, getView(), getPageCache(), getModelId(), getUserId(), tip,
                            key, getCurrentOrgViewId());
                }
                break;
            case "showhidedetail":
                RptPluginCommonLogic.getInstance(this).showOrHideDetailLabelClick();
                break;
            case "btn_pagedim_float":
                String pageId = getPageIdAndCache(getPageCache(), "eb_rptpagedim_float");
                // 打开维度参数设置界面
                RptPluginCommonLogic.getInstance(this).openFloatPageDimForm(pageId);
                break;
            case "lab_tasktransfer":
                showTaskTransferDialog();
                break;
            case "lab_all":
            case "lab_notprepared":
            case "lab_prepared":
            case "lab_finish":
            case "lab_submitted":
            case "lab_checked":
            case "lab_overdue":
            case "lab_readonly":
            case "lab_incomplete":
                clickStatusLab(key);
                break;
            default:
                // Any other key is only handled when it starts with "filter_". Everything else is
                // ignored.
                if (key.startsWith("filter_")) {
                    RptPluginCommonLogic.getInstance(this).filterClick(key);
                }
        }
    }
	/**
	 * Null when no current node id is cached.
	 */
	private TreeNode getLeftFocusNode() {
		TreeNode root =getCacheLeftRoot();
		String cacheCurrentNodeID =getCacheCurrentNodeID();
		TreeNode focusNode=null;
		if (StringUtils.isNotEmpty(cacheCurrentNodeID)) {
			focusNode = root.getTreeNode(cacheCurrentNodeID);
		}
		return focusNode ;
	}

	private Set<Long> getCheckedLeftOrgIds() {
		Set<Long> result=new HashSet<>(16);
		TreeView treeView = (TreeView)this.getControl("tasktree");
		List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
		if(CollectionUtils.isEmpty(checkedNodeIds)){
			return result;
		}
		for (String checkedNodeId : checkedNodeIds) {
			// 节点id的最后一位为节点类型，"2" 为组织节点
			String nodeType = checkedNodeId.substring(checkedNodeId.length() - 1);
			if("2".equals(nodeType)){
				result.add(IDUtils.toLong(checkedNodeId.split("_")[1]));
			}
		}
		return result;
	}

	/**
	 * 根据任务包id获取模型id
	 *
	 * @param taskPackId 任务包id
	 * @return 模型id，找不到任务包时为 0
	 */
	protected long getBizModelByTaskPack(long taskPackId) {
		// Returns 0 when no task list row matches the id.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_tasklist", "id,bizmodel",
				new QFilter("id", "=", taskPackId).toArray());
		if (dynamicObject != null) {
			return dynamicObject.getLong("bizmodel.id");
		}
		return 0;
	}

	private Long getTaskListId() {
		return ConvertUtils.toLong(this.getPageCache().get("current_taskp"));
	}

	private void lockunlockLeftTree(String key) {
		// The flag holds the state after the click: the "lockicon" key unlocks (stores "false")
		// and then shows "unlockicon", and any other key locks.
		this.getPageCache().put("lockLeftTree", "lockicon".equals(key) ? "false" : "true");
		this.getView().setVisible(true, new String[] { "lockicon".equals(key) ? "unlockicon" : "lockicon" });
		this.getView().setVisible(false, new String[] { "lockicon".equals(key) ? "lockicon" : "unlockicon" });
	}

	private boolean isLeftTreeLocked() {
		// An absent flag counts as unlocked.
		return "true".equals(this.getPageCache().get("lockLeftTree"));
	}

	private void expandCurrentNode() {
		TreeView tree = this.getControl("tasktree");
		if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选中节点后再展开当前下级。", "BgTaskExecutePlugin_32", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// 获取树根
		TreeNode tree_root = getCacheLeftRootContainsUnableSign();
		if (tree_root == null)
			return;
		// 获取当前节点
		TreeNode nodeCurrent = tree_root.getTreeNode(tree.getTreeState().getFocusNodeId(), 20);

		// 操作树节点，展开
		this.spreadOrcollapseAllNode(nodeCurrent, true);
		// 刷新树
		tree.updateNode(nodeCurrent);
		tree.focusNode(TreeNodeUtils.getBaseClone(nodeCurrent));
	}

	private void shrinkCurrentNode() {
		TreeView tree = this.getControl("tasktree");
		if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选中节点后再收缩当前下级。", "BgTaskExecutePlugin_33", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// 获取树根
		TreeNode tree_root = getCacheLeftRootContainsUnableSign();
		if (tree_root == null)
			return;
		// 获取当前节点
		TreeNode nodeCurrent = tree_root.getTreeNode(tree.getTreeState().getFocusNodeId(), 20);

		// 操作树节点，收缩
		this.spreadOrcollapseAllNode(nodeCurrent, false);
		// 刷新树
		tree.updateNode(nodeCurrent);
		tree.focusNode(TreeNodeUtils.getBaseClone(nodeCurrent));
	}

	private void spreadAll() {
		// 获取树根
		TreeNode tree_root = getCacheLeftRootContainsUnableSign();
		if (tree_root == null)
			return;
		tree_root.setIsOpened(true);
		this.spreadOrcollapseAllNode(tree_root, true);

		TreeView tree = this.getControl("tasktree");
		tree.updateNode(tree_root);
		focusFirstChildNode(tree, tree_root);
	}

	private void collapseAll() {
		// 获取树根
		TreeNode tree_root = getCacheLeftRootContainsUnableSign();
		if (tree_root == null)
			return;
		// 树根设为展开状态，只收缩下一级及其以下的节点
		tree_root.setIsOpened(true);
		if (null != tree_root.getChildren()) {
			tree_root.setIsOpened(true);
			List<TreeNode> secondLevelNodes = tree_root.getChildren();
			for (TreeNode node : secondLevelNodes) {
				this.spreadOrcollapseAllNode(node, false);
			}
		}

		TreeView tree = this.getControl("tasktree");
		tree.updateNode(tree_root);
		focusFirstChildNode(tree, tree_root);
	}

	private void focusFirstChildNode(TreeView tree, TreeNode treeRoot) {
		if (treeRoot.getChildren() == null || treeRoot.getChildren().isEmpty()) {
			return;
		}
		if (treeRoot.getChildren().get(0) == null) {
			return;
		}
		tree.focusNode(TreeNodeUtils.getBaseClone(treeRoot.getChildren().get(0)));
		// Focusing alone does not select the node, so a click on the first child is also fired.
		tree.treeNodeClick(treeRoot.getId(),treeRoot.getChildren().get(0).getId());
	}


	// 压缩树数据
	public static final String[] PROPERTIES = {"rp","ti","ovi","ona","on","osn","pi","pia", CentralOptimization.CENTRAL_BILL};

	public static final String[] COMPRESS_PROPERTIES = {"ti","ovi"};

	public void cacheLeftRoot(TreeNode rootleft) {

		LogStats stats =new LogStats("budget-tree-log : ");
		try {
			stats.addInfo("begin-toArray.");
			// Only the keys in PROPERTIES are passed when the tree is flattened, and "ti" and
			// "ovi" are passed again as the ones to compress.
			List<Object[]> arrays= Node2Array.get().toArray(rootleft, PROPERTIES, COMPRESS_PROPERTIES);
			stats.add("end-toArray.size="+arrays.size());
			F7TreeUtils.cacheData(getPageCache(),"tasktree", SerializationUtils.toJsonString(arrays),stats);

		}catch (KDException e){
			// If the serialized tree is over the Redis size limit, the user gets a message asking
			// to reduce the selected tasks or released organizations.
			if(e.getErrorCode() !=null && "bos.redisCacheOverMaxSize".equals(e.getErrorCode().getCode())){
				throw new KDBizException(ResManager.loadKDString("当前任务大小超出限制，请减少任务下达已选择的任务或已下达的组织数量或联系运维人员增加系统缓存最大值限制。",
						"BgTaskExecutePlugin_100",
						"epm-eb-formplugin",
						new Object[0]));
			}
		}
		catch (Throwable e) {
			log.error("my_task_cacheLeftRoot_error:",e);
			throw  new KDBizException(e.getMessage());
		} finally {
			log.info(stats.toString());

		}
	}

	/**
	 * Marks closed sub-task nodes with the disabled icon directly on the memoized tree, so the
	 * icon stays on later reads in this instance. Task nodes are looked for three levels down:
	 * root, then task package, then organization, then task.
	 */
	public TreeNode getCacheLeftRootContainsUnableSign() {
		TreeNode cacheLeftRoot = getCacheLeftRoot();
		if (cacheLeftRoot == null) {
			return null;
		}
		String cache = getPageCache().get("closeTaskNodeIdsCache");
		if (StringUtils.isEmpty(cache)) {
			return cacheLeftRoot;
		}
		Set<String> closeSubTaskNodeIds = (Set<String>) SerializationUtils.deSerializeFromBase64(cache);
		if (CollectionUtils.isEmpty(closeSubTaskNodeIds)) {
			return cacheLeftRoot;
		}
		List<TreeNode> taskPackageNodes = cacheLeftRoot.getChildren();
		if (CollectionUtils.isEmpty(taskPackageNodes)) {
			return cacheLeftRoot;
		}
		for (TreeNode taskPackageNode : taskPackageNodes) {
			List<TreeNode> orgNodes = taskPackageNode.getChildren();
			if (CollectionUtils.isEmpty(orgNodes)) {
				return cacheLeftRoot;
			}
			for (TreeNode orgNode : orgNodes) {
				List<TreeNode> taskNodes = orgNode.getChildren();
				if (CollectionUtils.isEmpty(taskNodes)) {
					return cacheLeftRoot;
				}
				for (TreeNode taskNode : taskNodes) {
					if (!closeSubTaskNodeIds.contains(taskNode.getId())) {
						continue;
					}
					taskNode.setIcon("kdfont kdfont-jinzhi");
				}
			}
		}
		return cacheLeftRoot;
	}

	public TreeNode getCacheLeftRoot() {
		if(cacheLeftRoot!=null){
			return cacheLeftRoot;
		}
		LogStats stats =new LogStats("budget-tree-log : ");
		try {

			String _cacheTreeNode= F7TreeUtils.getCacheData(getPageCache(),"tasktree",stats);
			if(_cacheTreeNode!=null) {
				List<Object[]> nodes = SerializationUtils.fromJsonStringToList(_cacheTreeNode, Object[].class);
				stats.add("begin-fromArray.size="+nodes.size());
				cacheLeftRoot = Node2Array.get().fromArray(nodes);
			}

		}catch (KDException e){
			// Same size-limit message as when the tree is written, here raised while reading it
			// back.
			if(e.getErrorCode() !=null && "bos.redisCacheOverMaxSize".equals(e.getErrorCode().getCode())){
				throw new KDBizException(ResManager.loadKDString("当前任务大小超出限制，请减少任务下达已选择的任务或已下达的组织数量或联系运维人员增加系统缓存最大值限制。",
						"BgTaskExecutePlugin_100",
						"epm-eb-formplugin",
						new Object[0]));
			}
		}
		catch (Throwable e) {
			log.error("my_task_getCacheLeftRoot_error:",e);
			throw  new KDBizException(e.getMessage());
		} finally {
			log.info(stats.toString());

		}
		return cacheLeftRoot;
	}

	/**
	 * 展开/收缩所有节点
	 *
	 * @param treenode 需要展开/收缩的节点
	 * @param state    true为展开,false为收缩；
	 */
	private void spreadOrcollapseAllNode(TreeNode treenode, boolean state) {
		if (treenode == null) {
			return;
		}

		treenode.setIsOpened(state);
		/** 判断节点是否有子集，有子集需要重新递归 */
		if (null != treenode.getChildren()) {
			List<TreeNode> nodes = treenode.getChildren();
			for (TreeNode node : nodes) {
				this.spreadOrcollapseAllNode(node, state);
			}
		}
	}
	private void statusNumberClick(String key) {
		//状态过滤
		List<QFilter> qFilters=new ArrayList<>(2);
		String state=this.getPageCache().get("state");
		if(StringUtils.isNotEmpty(state)) {// 对应的 抽屉状态
			QFilter qFilter = transStateFilter(state);
			qFilters.add(qFilter);
		}
		// 存在 qFilters
		if (!qFilters.isEmpty()) {
			// Written only when a drawer state is cached; otherwise the value from an earlier
			// click stays in the page cache.
			this.getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));// 抽屉 需要的 过滤项
		}
		// 数字 点击 的过滤
		String panelKey = kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil.getPanelKey(key) ;
		this.updateStatusNumberBC(panelKey);
		this.getPageCache().put("filterCache", key);// 放入数据缓存
		refreshTaskTree();
	}

	/**
	 * 更新类型对应的背景颜色
	 */
	private void updateStatusNumberBC(String panelKey) {
		// 清空 bc
		Map<String, Object> parmClearBc = new HashMap<String, Object>(16);
		parmClearBc.put("bc", "");
		// 设置bc
		Map<String, Object> parmSetBc = new HashMap<String, Object>(16);
		parmSetBc.put("bc", "#e5e5e5"); // 灰色

		// At most one panel gets the grey background and every other panel's "bc" is cleared, so a
		// panel key not in the list clears them all.
		for (String ctrlKey : STATUSPANEL_CONTROL_KEYS) {
			if (ctrlKey.equals(panelKey)) {
				this.getView().updateControlMetadata(ctrlKey, parmSetBc);
			} else {
				this.getView().updateControlMetadata(ctrlKey, parmClearBc);
			}
		}
	}
	@Override
	public void workFlowStatusChanged() {
		// Button states change only when there is a process id and a report is open.
		if (notEmpty(getProcessId()) && StringUtils.isNotEmpty(this.getPageCache().get("current_rpt"))) {
			// Reports opened from the relation graph or a hyperlink are read-only: editing buttons
			// are disabled and commit, cancelcommit and approved are hidden.
			if (this.isFromRelationGraph() || this.isFromHyperLink(getCurrentReportProcessId())) {
				this.getView().setEnable(false, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement"});
				this.getView().setVisible(false, new String[]{"cancelcommit"});
				this.getView().setVisible(false, new String[]{"commit","approved"});
			} else {
				ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(this.getReportProcessId(),this.getApproveBillInfo());

				// Every branch sets the visibility of commit, cancelcommit and approved. COMPLETED
				// and REJECT leave the enabled state of "commit" unchanged, and COMPLETED also
				// leaves "btn_attachement" unchanged.
				switch (existApproveBill) {
					case EMPTY:
						this.getView().setEnable(true, new String[]{"save", "commit", "delattachement", "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement"});
						this.getView().setVisible(true, new String[]{"commit"});
						this.getView().setVisible(false, new String[]{"cancelcommit", "approved"});
						break;
					case SUBMIT:
						this.getView().setEnable(false, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert"});
						this.getView().setVisible(true, new String[]{"cancelcommit"});
						this.getView().setVisible(false, new String[]{"commit", "approved"});
						break;
					case COMPLETED:
						this.getView().setVisible(true, new String[]{"approved"});
						this.getView().setVisible(false, new String[]{"commit", "cancelcommit"});
						this.getView().setEnable(false, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "approved", "currency_convert"});
						break;
					case REJECT:
						this.getView().setEnable(true, new String[]{"save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement"});
						this.getView().setVisible(false, new String[]{"cancelcommit", "approved"});
						this.getView().setVisible(true, new String[]{"commit"});
						break;
					default:
						throw new KDBizException("");
				}
			}
		}
	}
	/**
	 * When an approve bill is loaded, the status comes from it and a null result becomes an empty
	 * RejectStatus. Otherwise the status is looked up by approveBillId and returned without that
	 * substitution.
	 */
	private RejectStatus approveCanEdit(Long reportProcessId, Long approveBillId) {
		RejectStatus processRejectStatus = null;
		ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
		if (approveBillInfo != null) {
			processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId,approveBillInfo);
			if (processRejectStatus == null) {
				processRejectStatus = new RejectStatus();
			}
		} else {
			processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId, approveBillId);
		}
		return processRejectStatus;
	}

	/**
	 * 确认回调方法。根据回调标识和用户选择进行保存、提交、关闭等处理。
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();// 获取回调标识
		if ("exit".equals(callBackId)) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				// Unsaved, savable data asks a second time with the "confirmexit" id, which goes
				// through the save branch below.
				if (this.isModified() && this.canSaveReport()) {
					this.showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1",
							"epm-eb-formplugin", new Object[0]), "confirmexit");
				} else {
					this.clearAjdustCache();
					this.getView().close();
				}
			}
		} else if ("treeNodeClickCallback".equals(callBackId) || "btncloseCallback".equals(callBackId)
				|| "confirmexit".equals(callBackId) || "saveTipCallback".equals(callBackId)
				|| "tabclose".equals(callBackId) || "rptclose".equals(callBackId)
				|| "saveAdjustActionId".equals(callBackId)) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				// The task's enabled state is checked before any save, so a disabled task never
				// writes report data.
				if (BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(this.getPageCache().get("current_task")))) {
					// 报错并返回
					getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "BgTaskExecutePlugin_23",
							"epm-eb-formplugin", new Object[0]));
					// Returning here skips the save, the replay and the forwarding below.
					return;
				}
				AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();
				// The fixed-report processor is told which callback started the save, so it can
				// repeat the check and completion with that id; repeatConfirmAction later replays
				// the action named in CustomVaule.
				if (reportProcessPlugin instanceof FixReportProcess) {
					((FixReportProcess) reportProcessPlugin).setRepeatConfirmAction(callBackId);
					((FixReportProcess) reportProcessPlugin).setNeedCheckRepeatAndComplete(true);
				}
				// The flag is reset before the save so that prompts raised while saving are
				// treated as a fresh callback.
				this.getView().getPageCache().put("callbackflag", "false");
				boolean saveSuccess = this.getReportProcessPlugin().saveReportData();
				if (saveSuccess) {
					if ("treeNodeClickCallback".equals(callBackId)) {
						treeNodeConfirm();
					} else if ("saveTipCallback".equals(callBackId)) {
						this.handleCommit("commit");
					} else if ("rptclose".equals(callBackId)) {
						this.rptCloseConfirm();
					} else if ("tabclose".equals(callBackId)) {
						this.tabCloseConfirm();
					} else if (!"saveAdjustActionId".equals(callBackId)) {
						this.updateReportStatus();
						getView().close();
					}
				}
			} else if (e.getResult().equals(MessageBoxResult.No)) {
				// Choosing No throws away the edits by clearing the modified flag. The navigation
				// that follows will then not prompt again.
				if (this.isModified()) {
					this.getReportProcessPlugin().setModified(false);
				}
				if ("treeNodeClickCallback".equals(callBackId)) {
					this.fireClickNodeEvent();
				} else if ("saveTipCallback".equals(callBackId)) {
					this.clickRefresh();
				} else if ("rptclose".equals(callBackId)) {
					this.rptCloseConfirm();
				} else if ("tabclose".equals(callBackId)) {
					this.tabCloseConfirm();
				} else {
					this.getView().close();
				}
			} else {
				// 取消保存后，恢复选中节点状态
				if ("treeNodeClickCallback".equals(callBackId)) {
					RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
					rptPluginCommonLogic.focusStatusTab(getStatusTabControlKey(),
							this.getPageCache().get("current_node_id"));
					rptPluginCommonLogic.statusTabSelected(getStatusTabControlKey(),
							this.getPageCache().get("current_node_id"));
				}
			}
		} else if ("callback_delete_attachement".equals(callBackId)
				|| "callback_delete_cell_attachement".equals(callBackId)) {
			RptPluginCommonLogic.getInstance(this).confirmCallBack(e);
		} else if ("orgcommit".equals(callBackId)) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				doOrgCommit();
			}
			// An early return skips repeatConfirmAction and the forwarding to the report process
			// plugin for org commit.
			return;
		} else if ("sortInfoConfirm".equals(callBackId)) {
			// 排序信息保存确认框
			if (MessageBoxResult.Yes == e.getResult()) {
				this.getView().getPageCache().put("isFromItemClickSave", "true");
				new SaveCommand().execute(this);
			} else {
				// 直接提交
				this.handleCommit("commit");
			}
		}
		// 保存调整金额说明
		if ("saveAdjustActionId".equals(callBackId)) {
			AdjustRecordHelper.adjudtRecord(this, this.getReportProcessPlugin(),
					AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
		}
		// 此方法会根据标识CustomVaule重新触发
		repeatConfirmAction(e);
		// Every callback that reaches this point is also passed to the report process plugin.
		this.getReportProcessPlugin().confirmCallBack(e);
	}

	private void tabCloseConfirm() {
		String eventMap = getPageCache().get("eventMap");
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(eventMap)) {
			// The cache holds a serialized map with key, eventName and eventArgs. It replays the
			// tab event that was held back for the save prompt.
			Map<String, String> eventArgs = (Map) ObjectSerialUtil.deSerializedBytes(eventMap);
			CustomEventArgs customEventArgs = new CustomEventArgs(this.getView(), eventArgs.get("key"),
					eventArgs.get("eventName"), eventArgs.get("eventArgs"));
			getRptPluginCommonLogic().tabCustomEvent(customEventArgs);
		}
	}

	/**
	 * 根据标识CustomVaule重新触发对应的确认动作
	 *
	 * @param e 消息框关闭事件
	 */
	private void repeatConfirmAction(MessageBoxClosedEvent e) {
		String repeatConfirmAction = e.getCustomVaule();
		MessageBoxResult messageBoxResult = e.getResult();
		// Only Cancel counts as backing out here. Both Yes and No go ahead with the deferred
		// action, because the save has already been decided by then.
		boolean result = messageBoxResult.getValue() == MessageBoxResult.Cancel.getValue();
		if (StringUtils.isNotEmpty(repeatConfirmAction)) {
			switch (repeatConfirmAction) {
				case "treeNodeClickCallback":
					if (!result) {
						treeNodeConfirm();
					} else {
						// 取消保存后，恢复选中节点状态
						RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
						rptPluginCommonLogic.focusStatusTab(getStatusTabControlKey(),
								this.getPageCache().get("current_node_id"));
						rptPluginCommonLogic.statusTabSelected(getStatusTabControlKey(),
								this.getPageCache().get("current_node_id"));
					}
					break;
				case "saveTipCallback":
					if (!result) {
						this.getReportProcessPlugin().setModified(false);
						this.handleCommit("commit");
					}
					break;
				case "rptclose":
					if (!result) {
						this.getReportProcessPlugin().setModified(false);
						this.rptCloseConfirm();
					}
					break;
				case "tabclose":
					if (!result) {
						this.getReportProcessPlugin().setModified(false);
						this.tabCloseConfirm();
					}
					break;
				case "btncloseCallback":
				case "confirmexit":
					if (!result) {
						this.updateReportStatus();
						getView().close();
					}
					break;
				default:
					break;
			}
		}
	}

	private void treeNodeConfirm() {
		updateReportStatus();
		// Any tab switch that was waiting on the prompt is applied before the node click fires
		// again, so the new node opens on that tab.
		String pendingSwitchTabKey = this.getPageCache().get("pendingSwitchTabKey");
		if (StringUtils.isNotEmpty(pendingSwitchTabKey)) {
			this.getRptPluginCommonLogic().getTabManager().setSelectTabInfo(pendingSwitchTabKey);
			updateReportTabStatus();
		}
		this.fireClickNodeEvent();
	}


	/**
	 * 属性改变事件。当模型、年份、版本、过滤字段、显示方式变化时进行相应的处理。
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The first change entry is read directly, so this handler expects at least one entry for
		// every property.
		Object ob = e.getChangeSet()[0].getNewValue();
		Object obOld = e.getChangeSet()[0].getOldValue();
		if (e.getProperty().getName().equals("model")) {
			// 获取模型变化后的模型id。如果id为null，将修改前的模型ob赋给model属性
			Long modelId = ob == null ? null : ((DynamicObject) ob).getLong("id");
			// A cleared model is put back to the previous object. If there was no previous model
			// either, modelId stays null and the reset below still runs.
			if (IDUtils.isNull(modelId) && obOld != null) {
				modelId = ((DynamicObject) obOld).getLong("id");
				this.setModelObject(obOld);
			}

			UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
			if (obOld != null) {// 清空之前选择模型的用户偏好（年、版本）
				Long oldModelId = ((DynamicObject) obOld).getLong("id");
				UserSelectUtils.clearUserSelectByModel(getView(), oldModelId);
			}
			// Keys are gathered first and removed afterwards, so removal never happens while the
			// cache's key set is being walked.
			Set<String> keys = new HashSet<>(16);
			Set<String> cacheToReserve = Sets.newHashSet(
					"FormShowParameter",//页面参数
					"lockLeftTree",// 左侧节点锁定解锁信息
					"isPageDimsVisible", // 页面维是否可见
					"qFilters",//查询条件
					"isShowExamineReportList",
					"filtercontainerap_cachedFilterValues");
			addStatusTabNeedReserveKey(cacheToReserve);
			getPageCache().getAll().keySet().forEach((key) -> {
				if (!cacheToReserve.contains(key)) {
					keys.add(key);
				}
			});
			keys.forEach((key) -> {
				getPageCache().remove(key);
			});
			this.setItemvisible(false, "flexpanelap1", "flexpanelap2", "flexpanelap21", "multrptpanel");
			this.showExamineReportListPanel(this.isShowExamineReportList());
			this.cacheModelId(modelId);
			this.updateModelLables();
			this.queryYear();
			// Values set between beginInit and endInit do not fire the year and version branches
			// again. updateView is then needed to show them.
			this.getModel().beginInit();
			this.getModel().setValue("year", this.getOrCacheLastYearId(null));
			this.getModel().setValue("version", this.getOrCacheLastVersionIds(null));
			this.getModel().endInit();
			this.getView().updateView("year");
			this.getView().updateView("version");
			this.statusNumberClick("notsubmittednum");
			ReportHelper.setLongNameNumDisVisible(modelId, getView());
			IBgTaskExecutePlugin.hideNoBgmdItem(getView(), modelId, getOnlyBgmd());
		} else if ("year".equals(e.getProperty().getName())) {
			ChangeData[] changeSet = e.getChangeSet();
			Object newValue = changeSet[0].getNewValue();
			Object oldValue = changeSet[0].getOldValue();
			// Clearing version in init mode keeps the version branch from saving a half-reset
			// selection.
			this.getModel().beginInit();
			this.getModel().setValue("version", null);
			this.getModel().endInit();
			this.getView().updateView("version");
			// A cleared year is set back to the old id. That call is made outside init mode, so
			// this handler runs again with a non-null value. It assumes an old year existed.
			if (newValue == null) {
				this.getModel().setValue("year", ((DynamicObject) oldValue).getLong("id"));
			} else {
				this.statusNumberClick("notsubmittednum");
				this.saveUserSelect((DynamicObject) newValue, null, this.getModel().getValue("showtype"));
			}
		} else if ("version".equals(e.getProperty().getName())) {
			this.statusNumberClick("notsubmittednum");
			this.saveUserSelect((DynamicObject) this.getModel().getValue("year"),
					(DynamicObjectCollection) this.getModel().getValue("version"), this.getModel().getValue("showtype"));
		} else if (e.getProperty().getName().startsWith("filter_")) {
			if (ob == null || "".equals(ob)) {
				RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset(e.getProperty().getName());
			}
		} else if ("showtype".equals(e.getProperty().getName())) {
			Object newValue = e.getChangeSet()[0].getNewValue();
			this.showTypeChange(newValue);
			this.saveUserSelect((DynamicObject) this.getModel().getValue("year"),
					(DynamicObjectCollection) this.getModel().getValue("version"), newValue);
		}
		// This check runs after every branch above, including model and year, whenever a non-null
		// base data object was chosen for an F7 field.
		if (ob instanceof DynamicObject && ((DynamicObject) ob).getString("id") != null
				&& BgTaskExecuteHelper.isF7Key(e.getProperty().getName())) {
			// F7字段选中值后交给报表公共逻辑处理
			RptPluginCommonLogic.getInstance(this).propertyChanged(e);
		}
	}

	/**
	 * 保存用户选择的关键信息
	 *
	 * @param year     年份
	 * @param version  版本集合
	 * @param showType 显示方式
	 */
	private void saveUserSelect(DynamicObject year, DynamicObjectCollection version, Object showType) {
		// Nothing is stored while no year is selected. Version and show type are optional.
		if (year != null) {
			TaskExecuteUserSelect userSelect = new TaskExecuteUserSelect();
			userSelect.setPeriodId(year.getLong("id"));
			if (showType != null) {
				userSelect.setShowType(showType.toString());
			}
			if (CollectionUtils.isNotEmpty(version)) {
				// A LinkedHashSet keeps the order the user picked and drops repeated version ids.
				LinkedHashSet<Long> versionIds = new LinkedHashSet<>(version.size());
				version.forEach((v) -> versionIds.add(v.getLong("fbasedataid_id")));
				userSelect.setVersionIds(versionIds);
			}
			UserSelectUtils.saveWholeUserSelect(getView(), this.getModelId(), userSelect);
		}
	}

	private void showTypeChange(Object newValue) {
		if (newValue != null) {
			TreeNode focusNode = getLeftFocusNode();
			TreeNode rootNode = getCacheLeftRoot();
			// Without a cached tree there is nothing to relabel, and the tree control is left as
			// it is.
			if (rootNode == null) {
				return;
			}
			this.doShowTypeChange(rootNode.getChildren(), String.valueOf(newValue));
			TreeSearchUtil.clearSearchPageCache(this.getPageCache(),
					new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree"));
			// The root is cached again so that later rebuilds use the relabelled texts.
			this.cacheLeftRoot(rootNode);
			TreeView tree = (TreeView) this.getView().getControl("tasktree");
			// The tree is rebuilt from the root so the changed texts appear, and focus goes back
			// to the node that had it before.
			tree.deleteAllNodes();
			rootNode.setIsOpened(true);
			tree.addNode(rootNode);
			tree.focusNode(focusNode);
		}
	}

	private void doShowTypeChange(List<TreeNode> nodeList, String value) {
		if (CollectionUtils.isEmpty(nodeList)) {
			return;
		}
		nodeList.forEach(node -> {
			// A node id such as "10052" ends in "2", which marks an org leaf. An empty id would
			// make substring throw. The children of a leaf are never visited.
			String nodeType = node.getId().substring(node.getId().length() - 1);//节点id末位表示节点类型，2为组织叶子节点
			if ("2".equals(nodeType)) {
				if (node.getData() != null && node.getData() instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> dataMap = (Map<String, Object>) node.getData();
					String orgName = Objects.toString(dataMap.get("ona"), "");
					if (ShowTypeEnum.NAME.getValue().equals(value)) {
						node.setText(orgName);
					} else {
						String showNumber = Objects.toString(dataMap.get("osn"), "");
						if (ShowTypeEnum.NUMBER.getValue().equals(value)) {
							node.setText(showNumber);
						} else if (ShowTypeEnum.NUMNAME.getValue().equals(value)) {
							// NUMNAME joins number and name with one space, for example "A01
							// Sales". A missing "ona" or "osn" becomes an empty string. Any other
							// show type leaves the text unchanged.
							node.setText(showNumber + " " + orgName);
						}
					}
				}
				return;
			}
			if (CollectionUtils.isNotEmpty(node.getChildren())) {
				doShowTypeChange(node.getChildren(), value);
			}
		});
	}

	/**
	 * 添加关键页面元素,也就是不能被清除的缓存
	 *
	 * @param cacheToReserve 需保留的缓存key集合
	 */
	private void addStatusTabNeedReserveKey(Set<String> cacheToReserve) {
		//页签初始化标识缓存
		String statusTabInitializedCache = "cache_initialize_" + getStatusTabControlKey();
		//页签配置信息缓存
		String statusTabInfoCache = "cache_custom_tab_info_" + getStatusTabControlKey();
		cacheToReserve.add(statusTabInitializedCache);
		cacheToReserve.add(statusTabInfoCache);
	}


	/**
	 * 点击刷新按钮，需要校验是否有数据已编辑未保存
	 */
	@Override
	public void clickRefresh() {
		// A refresh is refused while edits are pending and could be saved. Otherwise the current
		// tree node is clicked again to reload it.
		if (isModified() && canSaveReport()) {
			//先保存
			this.getView()
					.showErrorNotification(
							ResManager.loadKDString("请先保存再执行刷新。", "BgTaskExecutePlugin_31",
									"epm-eb-formplugin", new Object[0]));
			return;
		}

		fireCurrTreeNodeClick();
	}

	public void checkPreTask(Set<Long> taskIds, ReportOperationEnum reportOperation, Long entityViewId) {
		String errInfo = BgTaskDeployListService.getInstance().checkTaskMonitor(getModelId(), taskIds, reportOperation,
				getCurrentOrgId(), entityViewId);
		// Any non-empty message from the monitor check aborts the caller's operation with that
		// message.
		if (StringUtils.isNotEmpty(errInfo)) {
			throw new KDBizException(errInfo);
		}
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if ("DIM_FORM_CLOSE".equals(key)) {
            Object res = evt.getReturnData();
            if (res != null && (Boolean) res) {
                this.getView().showSuccessNotification(ResManager.loadKDString("审批单创建成功。",
                        "BgTaskExecutePlugin_17", "epm-eb-formplugin", new Object[0]));// 审批单创建成功。
            }
            // After the dimension form closes, the workflow status is updated first and then the
            // current node is clicked again. The status tabs are then redrawn and reset to "all",
            // whether or not a bill was created.
            workFlowStatusChanged();
            fireCurrTreeNodeClick();
            // 刷新状态页签
            refreshStatusPanel();
            clickStatusAll();
        } else if ("modelclick".equals(key)) {
            if ((evt.getReturnData()) instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if (returnData.size() > 0) {
                    // Only the first selected row is used as the model.
                    this.getModel().setValue("model", returnData.get(0).getPrimaryKeyValue());
                    BgTaskExecuteHelper.hideExamineBtn(getView(), getModelId());
                }
            }
        } else if ("floatpasteupdate".equals(key) || "insertFloatRows".equals(key) || "customSort".equals(key)) {
            getReportProcessPlugin().closedCallBack(evt);
        }else
        if ("currency_convert".equals(key)) {// 执行货币折算
            Object res = evt.getReturnData();
            // Only a non-empty return value starts the conversion. A CurrencyConvertException is
            // shown as a tip, while any other error is logged and rethrown with its message. The
            // refresh runs only after a successful conversion.
            if (res != null && StringUtils.isNotEmpty(res.toString())) {
                try {
                    new BgCurrencyConvertCommand(res.toString()).execute(this);
                    this.getView().showTipNotification(
                            ResManager.loadKDString(
                                    "折算完毕，请在折算表中检查数据准确性。",
                                    "BgTaskExecutePlugin_72", "epm-eb-formplugin", new Object[0]));
                    clickRefresh();
                } catch (CurrencyConvertException e) {
                    this.getView().showTipNotification(e.getMessage());
                } catch (Exception e) {
                    BgTaskExecutePlugin.log.error("bg-currency-convert-log : ",e);
                    throw new KDBizException(ResManager.loadResFormat(
                            "执行货币折算出错“%1”,详情请查看货币折算日志。", "BgTaskExecutePlugin_73", "epm-eb-formplugin",
                            new Object[] { e.getMessage() }));

                }
            }
        } else if ("callback_upload_cell_attchement".equals(key)) {
            Object backData = evt.getReturnData();
            setCellTag(backData);
        } else if ("callback_upload_attchement".equals(key)) {
            long reportProcessId = getReportProcessId();
            String pageMembersKey = getReportProcessPlugin().getPageMembersKey();
            getReportProcessPlugin().setTaskAttachementTag(reportProcessId, pageMembersKey);
        } else if ("exportReport".equals(key)) {
            // 此回调无需处理
        } else if (key.equals("perioddistribution")) {
            this.itemClick(new ItemClickEvent(evt.getSource(), "refresh", ""));
        } else if ("importData".equals(key)) {
            handleImportCloseCallBack(evt);
        } else if (StringUtil.equals(key, "exportReportList")) {
            exportReportList(evt);
        } else if (("refreshCell").equals(key)) {
            // Reads the field directly instead of calling getReportProcessPlugin, so a refresh
            // never creates a report plugin. It only re-clicks when one is already loaded.
            if (abstractReportPlugin != null) {
                fireCurrTreeNodeClick();
            }
        }else if ("commit".equals(key) ) {
            Object returnData = evt.getReturnData();
            this.afterCommitRpt(returnData);
        } else if ("importDataCloseCallBack".equals(key)) {
            endImportDataCloseCallBack(evt);
        } else if ("exportCloseCallBack".equals(key)) {
            handleExportCloseCallBack(evt.getReturnData());
        } else if("examineCheckReport".equals(key)) {
            examineCheckReportCallBack(evt);
        } else if ("callback_float_pagedim".equals(key)) {
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        } else if("needCheckMetricNotNull".equals(key)) {
            Object returnData = evt.getReturnData();
            // The commit is run again only when the form returned the same key.
            if(returnData != null && "needCheckMetricNotNull".equals((String) returnData)){
                this.handleCommit("needCheckMetricNotNull");
            }
        } else if (key.startsWith("filter_")) {
            RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        } else if("transfer_callback".equals(key)) {
            Object returnData = evt.getReturnData();
            if (returnData != null){
                this.getView().showSuccessNotification(ResManager.loadKDString("任务转交消息已发送；接收人同意后，任务转交成功。", "BgMyTaskTransferSettingPlugin_3", "epm-eb-formplugin", new Object[0]));
            }
        } else if("examineCheckResult".equals(key)){
            String returnData = (String) evt.getReturnData();
            // Nothing happens unless the check returned "success" and a current bill is cached.
            if(!"success".equals(returnData)){
                return;
            }
            String currBill = getPageCache().get("currBill");
            if(org.apache.commons.lang3.StringUtils.isEmpty(currBill)){
                return;
            }
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            // Central bills commit directly. Other bills are deserialized from the cache and
            // confirmed through the bgm_dimrangeselect form.
            if(null != approveBillInfo &&  approveBillInfo.isCentralBill()){
                handleCommit("commit",true);
            }else{
                ApproveBillSubMitInfo bgmBill = SerializationUtils.fromJsonString(currBill, ApproveBillSubMitInfo.class);
                CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill,this.getView(),"bgm_dimrangeselect", this);
            }
        } else if("notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if(returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
                CommitCommandUtil.doCommitByNotPromptConfirm(returnDataMap, getModelId(), getUserId(), getPageCache(), this.getView(), this);
            }
        } else if("orgcommit_notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if(returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, getModelId(), getUserId());
                // The "do not prompt" choice is saved before the result is checked, so it is kept
                // even when the user declines.
                String result = (String) returnDataMap.get("result");
                if("true".equals(result)) {
                    this.doOrgCommit();
                }
            }
        } else if("examineFloatClose".equals(key) || "examineResultClose".equals(key)){
            // getReportProcessPlugin may build a plugin from the cached type. Without one there is
            // no float state to clear.
            if(getReportProcessPlugin() == null){
                return;
            }
            getPageCache().remove("currentFloatId");
            this.getView().setVisible(false, new String[]{"eb_dimcontentpanel"});
            changeSplRuleStatus(true);
        } else if ("reportExportAddActionId".equals(key)) {
            ApproveOptimization.getInstance().handleCloseCallback(getView(),getModelId(),evt.getReturnData());
        } else if ("batch_examine".equals(key)){
            // A null return means the selection was cancelled.
            ListSelectedRowCollection retData = (ListSelectedRowCollection) evt.getReturnData();
            if(retData == null){
                return;
            }
            getPageCache().put("examineOrgIds",JsonUtils.getJsonString(retData.getPrimaryKeyValues()));
            // The org ids go through the page cache because the command reads them from there. The
            // finally block removes them even if the command throws, so later commits never see
            // them.
            try{
                this.getCommitPlugin("examinecheck_inlist").execute(this);
            }finally {
                //清除缓存的待检查组织id
                getPageCache().remove("examineOrgIds");
            }
        } else if("submitRangeCallBackId".equals(key)) {
            Object returnData = evt.getReturnData();
            if(returnData instanceof String) {
                // The return value is JSON for an RptSubmitResult, and its opResult is itself JSON
                // for an OperationResult. The view is refreshed whether or not the submit
                // succeeded.
                RptSubmitResult rptSubmitResult = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
                OperationResult operationResult = SerializationUtils.fromJsonString(rptSubmitResult.getOpResult(), OperationResult.class);
                this.getView().showOperationResult(operationResult);
                // Org commit is shown and enabled again only after a successful submit.
                if(operationResult.isSuccess()) {
                    TreeNode leftFocusNode = getLeftFocusNode();
                    ReportSubmitRangeController.getInstance().orgCommitVisible(this.getView(),"tasktree", true, true, leftFocusNode);
                    ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), true);
                }
                this.doRefresh();
            }
        } else if("batchcommit_notpromptconfirm".equals(key)) {
            Object returnData = evt.getReturnData();
            if(returnData instanceof Map) {
                Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
                // The choice is stored first, whatever the result. A confirmed batch commit then
                // clears select_org and marks submitType before the command runs, because the
                // command reads both from the cache.
                ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, getModelId(), getUserId());
                String result = (String) returnDataMap.get("result");
                if("true".equals(result)) {
                    getPageCache().remove("select_org");
                    getPageCache().put("submitType", "batchCommit");
                    getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
                    this.getCommitPlugin("batch_commit").execute(this);
                }
            }
        } else if ("btn_showsetting".equals(key)) {
            showSettingCallback(evt.getReturnData());
        } else if ("closeAdjustRecord".equals(key) && getPageCache().get("adjustrecord_page_id") == null) {
            getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
        }
    }

    private void showSettingCallback(Object returnData) {
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, String> map = (Map) returnData;
        AbstractReportPlugin plugin = getReportProcessPlugin();
        if (plugin != null) {
            // Each map value is replayed as a toolbar item click on the report plugin. The map
            // keys are ignored.
            map.values().forEach(key -> plugin.itemClick(new ItemClickEvent(this, key, "")));
        }
    }

    private void doOrgCommit() {
        // Sets the flag on the show parameter before the command runs. The tree is refreshed after
        // the commit whether or not it succeeded.
        this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
        new CommitCommandBGMTaskOrg("orgcommit").execute(this);
        this.doRefresh();
    }

    private void refreshStatusPanel() {
        TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(getModelId(), getUserRole(),
                getPageCache().get("filterCache"), this.getView());
        taskTreePanelDraw.refreshStatusPanel();
    }

    public void refreshTaskTree(boolean defaultFocus, boolean isClick) {
        TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(getModelId(), getUserRole(),
                getPageCache().get("filterCache"), this.getView());
        taskTreePanelDraw.build();
        TreeNode root = taskTreePanelDraw.getRoot();
        // The tree has just been rebuilt, so any cached search state would point to old nodes.
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam("tasktree","tasktree"));
        this.cacheLeftRoot(root);
        // An empty tree only hides the toolbar and panels when a click was requested.
        if ((root == null || root.getChildren() == null || root.getChildren().size() == 0) && isClick) {
            setItemvisible(false, this.enableToolbarItemList());
            setItemvisible(false, "flexpanelap1", "flexpanelap2", "flexpanelap21", "multrptpanel");
        }

        ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), true);
        // The focus node is passed as null because the tree has just been rebuilt.
        ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "tasktree", true, true, null);
        // 更新树, 自动展开第一个节点并设置默认值
        TreeView tree = this.getControl("tasktree");
        if (defaultFocus && root != null
                && root.getChildren() != null && root.getChildren().size() > 0 && root.getChildren().get(0) != null
                && isClick) {

            // Cleared before the default click so the id of a node from the previous tree is not
            // kept.
            this.getPageCache().put("current_node_id", null);
            if (!isApproveBill() && !isFromRelationGraph()) {
                TreeNode taskPkgNode = root.getChildren().get(0);
                TreeNode defaultClickNode = taskPkgNode;
                // The default is the first org under the first task package. If the package has no
                // children, the package itself is clicked.
                if (taskPkgNode.getChildren().size() > 0 && taskPkgNode.getChildren().get(0) != null) {
                    defaultClickNode = taskPkgNode.getChildren().get(0);
                }
                treeNodeClick(root, tree, defaultClickNode);
            } else {
                // When opened from an approval bill or the relation graph, the node is chosen from
                // the orgid and taskListId parameters. If no node matches, the first top-level
                // node is clicked instead.
                if (!clickTreeNodeByApprove(root, tree)) {
                    treeNodeClick(root, tree, root.getChildren().get(0));
                }
            }
        }
        Object showType = this.getModel().getValue("showtype");
        // Show type "2" is left as is. Any other non-null value is applied again after the
        // rebuild.
        if (showType != null && !"2".equals(showType.toString())) {
            this.showTypeChange(showType);
        }
    }

    /**
     * 左侧树选中某个节点
     */
    private void treeNodeClick(TreeNode root, TreeView tree, TreeNode node){
        // A base clone is focused, then the click is fired by root and node id so the normal click
        // handling runs.
        tree.focusNode(TreeNodeUtils.getBaseClone(node));
        tree.treeNodeClick(root.getId(), node.getId());
    }

    /**
     * 根据组织和任务单进入，判断左侧树是否需要选中
     */
    private boolean clickTreeNodeByApprove(TreeNode root, TreeView tree){
        Object orgid = this.getView().getFormShowParameter().getCustomParam("orgid");
        Object taskListId = this.getView().getFormShowParameter().getCustomParam("taskListId");
        if(orgid instanceof String && taskListId instanceof String){
            List<TreeNode> children = root.getChildren();
            if(children != null && children.size() > 0){
                for(TreeNode cln : children){
                    // Task-list node ids split into two parts on "_", with the task list id first.
                    // Org node ids split into three parts, with the org id in the middle, so
                    // "a_b_c" gives org "b".
                    String[] split = cln.getId().split("_");
                    if(split.length == 2 && StringUtil.equals(split[0],(String)taskListId)){
                        for(TreeNode orgcln : cln.getChildren()){
                            String[] strings = orgcln.getId().split("_");
                            if (strings.length == 3 && StringUtil.equals((String)orgid,strings[1])){
                                tree.expand(root.getChildren().get(0).getId());
                                treeNodeClick(root,tree,orgcln);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public void refreshTaskTree() {
        refreshTaskTree(true, true);
    }

    private void switchLeftSplitContainer(Boolean showLeftSplit) {
        SplitContainer splitcontainerap = (SplitContainer) this.getControl("splitcontainerap");
        // The panel is hidden when the left tree is not shown.
        splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);
    }

    /**
     * 控制视图上左侧树和穿透树的显示
     * @param showLeftTree true 显示左侧树；false 显示穿透树；
     */
    @Override
    public void switchShowLeftPanel(boolean showLeftTree) {
        this.getView().setVisible(true, new String[]{showLeftTree
                ? "lefttreepanel" : "treepanelswitchpanelrpt"}); // 任务节点树
        this.getView().setVisible(false, new String[]{showLeftTree
                ? "treepanelswitchpanelrpt" : "lefttreepanel"}); // 任务节点树
        this.switchLeftSplitContainer(showLeftTree);
    }


    private void fireClickNodeEvent() {
        String nodeId = getPageCache().get("nodeId");
        String parentNodeId = getPageCache().get("parentNodeId");
        TreeNodeEvent event = new TreeNodeEvent("", parentNodeId, nodeId);
        this.clickTreeNode(event);
    }

    /**
     * 重新触发当前节点的点击
     */
    @Override
    public void fireCurrTreeNodeClick() {
        String nodeid = this.getPageCache().get("current_node_id");
        // Nothing is re-clicked when no current node is cached. The parent id is sent empty.
        if (StringUtils.isNotEmpty(nodeid)) {
            TreeNodeEvent event = new TreeNodeEvent("", "", nodeid);
            clickTreeNode(event);
        }
    }

    @Override
    public QFilter setEntityFilter() {
        Long current_org = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
        Long processId = getProcessId();
        QFilter qFilter = null;
        // A filter is built only when both the current org and the template are cached. Otherwise
        // null is returned.
        if ((IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId))) {
            qFilter = new QFilter("model", "=", getModelId());
            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(getModelId(),templateId,processId, ProcessTypeEnum.TASK);
            if(CollectionUtils.isNotEmpty(tmplOrgs)){

                //穿透 + 分组组织过滤
                QFilter qFilter2 = new QFilter("id", "=",current_org)
                        .or(new QFilter("number","in",tmplOrgs));

                // The result is model = current model AND (id = current org OR number in the
                // template's org range). An empty range leaves only the model filter.
                qFilter = qFilter.and(qFilter2);
            }
        }
        return qFilter;
    }

    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
        // The cached plugin is rebuilt when it is missing or no longer fits the report type in the
        // page cache, so switching between a dynamic and a fixed report never reuses the wrong
        // processor.
        if (abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)) {
            initReportPlugin(getPageCache().get("current_rpt_type"));
        }
        return this.abstractReportPlugin;
    }

    /**
     * Returns false only for a DYNAMIC type held by a non-DynamicReportProcess plugin, or an EBFIX
     * type held by a non-FixReportProcess plugin. A null plugin, a missing type or any other type
     * counts as a match.
     */
    private boolean matchPluginType(AbstractReportPlugin plugin) {
        String rpt_type = null;
        if (plugin != null && (rpt_type = getPageCache().get("current_rpt_type")) != null) {
            if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)) {
                return plugin instanceof DynamicReportProcess;
            } else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)) {
                return plugin instanceof FixReportProcess;
            }
            return true;
        }
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // In admin mode the helper may take over the click, and then no link action runs.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
            return;
        }
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        switch (key) {
            case "ls_reportname": {
                Object processid = this.getModel().getValue("ls_taskprocessid", rowIndex);
                if (processid != null) {
                    this.cacheSubmitInfo(rowIndex);
                    this.openReportPage(processid.toString());
                }
                break;
            }
            case "ls_assigner": {
                Object userId = this.getModel().getValue("ls_assignerid", rowIndex);
                if (userId != null) {
                    this.openUserPage(userId.toString());
                }
                break;
            }
            case "ls_executablecount":
            case "ls_completedcount": {
                List<QFilter> qFilters = new ArrayList<>(16);
                Object templateid = this.getModel().getValue("ls_reportid", rowIndex);
                Object taskId = this.getModel().getValue("ls_taskid", rowIndex);
                Object orgId = this.getModel().getValue("ls_orgid", rowIndex);
                // The completed link lists only completed processes, and the executable link lists
                // every other state.
                if ("ls_completedcount".equals(key)) {
                    qFilters.add(new QFilter("state", "=", BgTaskStateEnum.COMPLETED.getNumber()));
                }
                if ("ls_executablecount".equals(key)) {
                    qFilters.add(new QFilter("state", "!=", BgTaskStateEnum.COMPLETED.getNumber()));
                }
                // The task id cached for the page takes precedence over the task id of the clicked
                // row.
                if (getPageCache().get("current_task") != null) {
                    qFilters.add(new QFilter("task", "=", IDUtils.toLong(getPageCache().get("current_task"))));
                } else {
                    if (taskId != null) {
                        qFilters.add(new QFilter("task", "=", IDUtils.toLong(taskId)));
                    }
                }
                // An org id of 0 means no org restriction, so the org filter is skipped.
                if (!Objects.equals(orgId, 0L)) {
                    qFilters.add(new QFilter("org", "=", IDUtils.toLong(orgId)));
                }
                if (getPageCache().get("current_taskp") != null) {
                    //当前报表任务页签
                    qFilters.add(new QFilter("task.tasklist.id", "=", IDUtils.toLong(getPageCache().get("current_taskp"))));
                }
                if(templateid != null) {
                    qFilters.add(new QFilter("template.id", "=", IDUtils.toLong(templateid)));
                }
                
                // Supervisors see processes they supervise; everyone else sees processes where
                // they are an executor.
                if(isSupervisorView()) {
                	qFilters.add(new QFilter("entryentity.supervisor", "=", this.getUserId()));
                } else {
                	qFilters.add(new QFilter("executors.fbasedataid_id", "=", this.getUserId()));
                }
                openSubmitDetailPage(qFilters);
                break;
            }
            case "splitbills":
                //校验是否有查看集中审批报表权限
                RptPluginCommonLogic.getInstance(this).checkPerm("btn_viewcentralreport_l",this.getView().getFormShowParameter().getFormId());
                // The process id comes from the focused row of "entryentity", not from the clicked
                // row index, and must be a Long.
                Long processId = (Long) getFocusEntryValue("entryentity", "reportprocess", "id");
                Long billId = ApproveUtils.getInstance().getProcessRefMainApproveBillId(processId);
                // A null or 0 bill id means the process has no main approval bill, so nothing is
                // opened.
                if (billId != null && billId != 0L) {
                    Map<Long, Long> approveMap = new HashMap<>(16);
                    approveMap.put(processId, billId);
                    CentralOptimization.getInstance().openCentralApproveList(this.getView(), getModelId(), approveMap, getPluginName(), true);
                }
                break;
            default:
                break;
        }
    }

    public void cleanVirtualReportProcess() {
        // The cache key combines the current report id, "lastselect_" and the entity dimension
        // number, so it only clears the last selection for the current report.
        getPageCache().remove(getPageCache().get("current_report_id") + "lastselect_" + SysDimensionEnum.Entity.getNumber());
    }

    public void openReportPage(String processid) {
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        List<TreeNode> allnodes = TreeSearchUtil.getNodeList(root);
        // Nodes match when their "pia" value contains the process id as a substring; the first
        // match in list order is opened.
        List<TreeNode> nodes = allnodes.stream().filter(e -> {
            if (e.getData() != null && e.getData() instanceof Map) {
                Map dataMap = (Map) e.getData();
                return dataMap.containsKey("pia") && dataMap.get("pia").toString().contains(processid);
            }
            return false;
        }).collect(Collectors.toList());

        if (nodes != null && !nodes.isEmpty()) {
            this.cleanVirtualReportProcess();
            // This flag is written before the click is fired so it is already in the cache while
            // the click is handled.
            getPageCache().put("needCheckSelect", "false");
            TreeView tree = ((TreeView) this.getControl("tasktree"));
            // The node is focused first and then clicked so the report opens with the tree
            // highlight in place.
            tree.focusNode(TreeNodeUtils.getBaseClone(nodes.get(0)));
            tree.treeNodeClick(root.getId(), nodes.get(0).getId());
        }
    }

    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl(this.getModelSign())).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        // Only models returned for the user's tasks can be picked; the filter is added to the list
        // taken from the model field.
        qFilterList.add(new QFilter("id", "in", getModelIdsByTasks()));
        if (listShowParameter.getCustomParams() != null) {
            // The custom parameter stops the default list filter from being added on top of these
            // filters.
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
        }

        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    protected void showConfirmWithCancel(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener(callBackId, this));
    }


    public String getSpreadKey() {
        return "report";
    }

    public String getModelSign() {
        return "model";
    }

    public boolean isReportNode() {
        return this.getPageCache().get("current_rpt") != null;
    }

    protected boolean isModified() {

        if (isReportNode()) {
            try {
                AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
                if (abstractReportPlugin == null) {
                    return false;
                }

                return abstractReportPlugin.isModified();
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
                return false;
            }

        }

        return false;
    }

    /**
     * Loaded lazily: the instance is restored from the page cache when present, otherwise a new
     * empty manager is created.
     */
    public TabManager getTaskTabManager() {
        if (this.taskTabManager != null) {
            return this.taskTabManager;
        }

        String str = this.getPageCache().get("TASKTAB_MANAGER_CACHEKEY");
        if (StringUtils.isNotEmpty(str)) {
            this.taskTabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        } else {
            this.taskTabManager = new TabManager();
        }

        return this.taskTabManager;
    }

    /**
     * Changes to the tab manager outlast the current request only after this writes the serialized
     * form back to the page cache.
     */
    protected void cacheTaskTabManager() {
        if (this.taskTabManager != null) {
            this.getPageCache().put("TASKTAB_MANAGER_CACHEKEY", ObjectSerialUtil.toByteSerialized(taskTabManager));
        }
    }

    private String getCacheCurrentNodeID() {
        return this.getPageCache().get("current_node_id");
    }

    private boolean isClickedTheSameNode(TreeNodeEvent evt) {
        // Compares the clicked node id with the id cached for the current node, so a missing cache
        // entry never matches.
        return evt.getNodeId().toString().equals(this.getCacheCurrentNodeID());
    }

    private void setStatus(Object showtype) {
        try {
            String status = showtype.toString();
            // "pendingnum" caches the states "0,7" and "submitnum" caches "3,5". Any other value
            // selects all, and the cached state is left as it was.
            if ("pendingnum".equals(status)) {
                statusNumberClick("notsubmittednum");
                getPageCache().put("state", "0,7");
            } else if ("submitnum".equals(status)) {
                statusNumberClick("submittednum");
                getPageCache().put("state", "3,5");
            } else {
                statusNumberClick("allnum");
            }
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    private Long getReportProcessId() {
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }

    private void setCellTag(Object backData) {
        if (backData != null) {
            // The callback data must be a Base64 string of a serialized map holding "memberskey"
            // and "remark"; any other type fails the cast.
            Map<String, Object> data = (Map) SerializationUtils.deSerializeFromBase64((String) backData);
            String memberskey = (String) data.get("memberskey");
            String remark = (String) data.get("remark");
            if (!StringUtils.isEmpty(memberskey)) {
                getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        } else {
            String memberskey = getPageCache().get("memberskey");
            if (StringUtils.isNotEmpty(memberskey)) {
                Long reportProcessId = getReportProcessId();
                if (notEmpty(reportProcessId)) {
                    Long modelId = this.getModelId();
                    QFilter filter = new QFilter("modelid", "=", modelId);
                    filter.and(new QFilter("reportprocess", "=", reportProcessId));
                    filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                    // Only the single most recently modified cell attachment of this report
                    // process is fetched. If it belongs to a different cell, the filter below
                    // finds nothing and no tag changes.
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment", "id,memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {//刷新单元格批注标记
                        Iterator<DynamicObject> iterator = dynamicObjects.stream().filter(e -> e.getString("memberskey") != null && e.getString("memberskey").equals(memberskey)).iterator();
                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String memberskey1 = next.getString("memberskey");
                            // The tag is cleared only when the attachment has neither a remark nor
                            // any files left.
                            if (StringUtils.isEmpty(remark) && attachmentcount == 0) {
                                getReportProcessPlugin().refreCellTags(memberskey1, "", false);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isApproveBill() {
        boolean flag = false;
        String idstr = (String) getView().getFormShowParameter().getCustomParam("approveBill");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(idstr)) {
            flag = true;
            // Side effect: every positive check writes "isApproveBill" to the page cache, and
            // nothing here clears it.
            this.getPageCache().put("isApproveBill", "1");
        }
        return flag;
    }

    private boolean isFromRelationGraph() {
        String idstr = (String) getView().getFormShowParameter().getCustomParam("relationGraph");
        return StringUtils.isNotEmpty(idstr);
    }

    /**
     * 判断该页是否通过超链接打开
     */
    private boolean isFromHyperLink(Long processId){
        String s = this.getPageCache().get("openByHyperLink_" + processId);
        return StringUtils.isNotEmpty(s);
    }

    //判断是否是中央审批传递过来进行中的单据
    private boolean isInProcessApproveBill() {
        String param = (String) this.getCustomFormParam("approveBill");
        if (notEmpty(param)) {
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            if (approveBillInfo != null) {
                // Any status other than save counts as in process.
                return !ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus());
            }
        }
        return false;
    }

    private String getBillStatus() {
        ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
            return approveBillInfo.getBillStatus();
        }

        // Non-central case: the approval bill is found through the report process's template,
        // entity, version, data type and period.
        Long reportProcessId = getReportProcessId();
        QFilter qFilter = new QFilter("id", "=", reportProcessId);
        DynamicObject reportprocess = QueryServiceHelper.queryOne("eb_reportprocess", "template,entity,version,datatype,period", qFilter.toArray());
        // With no report process, or no matching approval bill, the status falls back to the
        // "billstatus" form parameter and may be null.
        if (reportprocess == null) {
            return (String) getView().getFormShowParameter().getCustomParam("billstatus");
        }
        QFilter approveBillQFilter = new QFilter("entryentity.tempid", "=", reportprocess.getLong("template"));
        approveBillQFilter.and("eborgid", "=", reportprocess.getLong("entity"));
        approveBillQFilter.and("dim_version", "=", reportprocess.getLong("version"));
        approveBillQFilter.and("dim_datatype", "=", reportprocess.getLong("datatype"));
        approveBillQFilter.and("dim_period", "=", reportprocess.getLong("period"));
        DynamicObject approvebill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", approveBillQFilter.toArray());
        if (approvebill != null) {
            return approvebill.getString("billstatus");
        } else {
            return (String) getView().getFormShowParameter().getCustomParam("billstatus");
        }
    }

    private void setVisibleAndEnable() {
        String billStatus = getBillStatus();

        if (isApproveBill()) {


            if (StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber())
                    || StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber())) {
                this.getView().setVisible(Boolean.FALSE, BTNKEY_STATUS_REJECT);
                //中央审批打开
                ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(getReportProcessId(), this.getApproveBillInfo());
                // When no approval bill exists yet, or the existing one is rejected, commit is
                // shown again after the bulk hide above.
                if (ApproveBillExistInfo.EMPTY == existApproveBill || ApproveBillExistInfo.REJECT == existApproveBill) {
                    this.getView().setVisible(true, "commit");
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, BTNKEY_STATUS_NOTREJECT);
                // Cancel commit stays hidden when the page was opened from the workflow app.
                this.getView().setVisible(!ApproveUtils.getInstance().isFromWfApp(this.getView()), "cancelcommit");

            }

            this.getView().setVisible(Boolean.FALSE, "modelswitch");

            this.getView().setVisible(Boolean.FALSE, "orgcommit", "orgbatchcommit");

            this.getView().setVisible(false, "lab_tasktransfer");//隐藏任务转移按钮

        }

        // In submit or audit status, import stays disabled and export enabled, even when the
        // buttons were hidden for an approval bill.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(billStatus) && (ApproveBillStatus.SUBMIT.getNumber().equalsIgnoreCase(billStatus) || ApproveBillStatus.AUDIT.getNumber().equalsIgnoreCase(billStatus))) {
            if (!isApproveBill()) {
                this.getView().setVisible(Boolean.TRUE, "btn_import_data","btn_export_template");
            }
            getView().setEnable(Boolean.FALSE, "btn_import_data");getView().setEnable(Boolean.TRUE, "btn_export_template");
        }

        // This block runs last so that, for central bills, it overrides the import and export
        // visibility set by the status block above.
        if (this.isCentralBill()) {//中央审批
            this.getView().setVisible(CentralOptimization.getInstance().isFromCentralList(this.getView()) && !CentralOptimization.getInstance().isCentralOpenAll(this.getView()), "btn_tolist");
            this.getView().setVisible(false, "btn_import_data","btn_export_template");
        }
    }

    private void setVisibleAndEnableByRelationGraph() {
        // Opened from the relation graph, the page is view-only: every edit, submit and import
        // button is hidden.
        if (isFromRelationGraph()) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap5", "batch_commit", "submits1", "commit", "cancelcommit",
                    "approved", "submits", "examine_check", "currency_convert", "addrow", "drillthrough",
                    "btn_import_data", "btn_export_template");
            this.getView().setVisible(Boolean.FALSE, "modelswitch");
        }
    }

    private void setVisibleAndEnableByMag() {
        String approveBill = (String) getView().getFormShowParameter().getCustomParam("approveBill");
        // Value "2" of the approval bill parameter hides the task toolbar, org commit buttons and
        // model switch.
        if (!StringUtil.isEmptyString(approveBill) && "2".equals(approveBill)) {
            this.getView().setVisible(Boolean.FALSE, "tasktool1");

            this.getView().setVisible(Boolean.FALSE, "orgcommit", "orgbatchcommit");

            this.getView().setVisible(Boolean.FALSE, "modelswitch");
        }
    }

    private boolean canSaveReport() {
        // Any of these read-only conditions blocks saving before approval status is looked at.
        if (isSupervisorView() || "true".equals(getPageCache().get("lockedbymutex"))
                || BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(getPageCache().get("current_task")))
                || isFromRelationGraph()
                || isReadonly()
        || isRptReadonly()) {
            return false;
        }

        if (isApproveBill()) {

            ApproveBillInfo approveBillInfo = this.getApproveBillInfo();

            RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getReportProcessId(), approveBillInfo);
            // Without a reject status for this process, only the current auditor may save.
            if (processRejectStatus == null) {
                return currentUserIsAuditor();
            }
            boolean approveEditNoLeaf = CommonUtils.approveEditNoLeafCell(modelId);
            // Saving is allowed when the reject status permits editing, when the model allows
            // editing non-leaf cells, or while the bill is still in save status.
            return processRejectStatus.getCanEdit() || approveEditNoLeaf || (approveBillInfo != null && ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus()));
        } else {
            ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(getReportProcessId(), this.getApproveBillInfo());
            // Outside approval bills, saving is allowed only when the helper reports value 0 for
            // the existing approval bill.
            return existApproveBill.getValue() == 0;
        }

    }

    private String getCurAuditNodeName() {
        String nodeName = (String) getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
        // An empty node name is returned as null.
        if (StringUtils.isNotEmpty(nodeName)) {
            return nodeName;
        }
        return null;
    }

    private boolean currentUserIsAuditor() {
        return RptPluginCommonLogic.getInstance(this).currentUserIsAuditor();
    }

    /**
     * The page cache holds the clicked audit ids as a JSON list; it is rewritten only when the id
     * was actually present.
     */
    private void removeAuditId(String taskProId) {
        if(StringUtils.isEmpty(taskProId))return;

        if(this.getPageCache().get("clickAuditIds")!=null){
            List<String> clickAuditIds = getCacheAuditList();
            if(clickAuditIds!=null&&clickAuditIds.contains(taskProId)){
                clickAuditIds.remove(taskProId);

                getPageCache().put("clickAuditIds",SerializationUtils.toJsonString(clickAuditIds));
            }
        }
    }

    private List<String> getCacheAuditList() {
        if(this.getPageCache().get("clickAuditIds")==null)return null;
        List<String> clickAuditIds = SerializationUtils.fromJsonString(this.getPageCache().get("clickAuditIds"),List.class);
        return clickAuditIds;
    }

    /**
     * Ids are added without duplicates; an empty cache starts a new list holding just this id.
     */
    private void cacheAuditList(String taskProId) {
        if(StringUtils.isEmpty(taskProId))return;

       List<String> clickAuditIds=null;
        if(this.getPageCache().get("clickAuditIds")!=null){
            clickAuditIds = getCacheAuditList();
            if(clickAuditIds!=null&&!clickAuditIds.contains(taskProId)){
                clickAuditIds.add(taskProId);
            }
        }else{
            clickAuditIds=new ArrayList<>(16);
            clickAuditIds.add(taskProId);
        }
        getPageCache().put("clickAuditIds",SerializationUtils.toJsonString(clickAuditIds));

    }

    public  void auditRefresh(boolean isAudit){
        // Refuses an audit refresh while there are unsaved changes; otherwise the current tree
        // node is re-clicked to reload.
        if(isAudit&&isModified()){
            getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。","BgTaskExecutePlugin_75","epm-eb-formplugin",new Object[0]));
            return;
        }
        fireCurrTreeNodeClick();
    }
    private void updateProcessStatus() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。","BgTaskExecutePlugin_76","epm-eb-formplugin",new Object[0]));
            return;
        }
        Map<String, String> map = new HashMap<>();
        for (int row : rows) {
            Long taskProcessid = (Long) this.getModel().getValue("ls_taskprocessid", row);
            Long templateId = (Long) this.getModel().getValue("ls_reportid", row);
            // Rows missing either the task process id or the template id are skipped and keep
            // their stored state.
            if (taskProcessid != null && templateId != null) {
                DynamicObject reportProcess = (DynamicObject) this.getModel().getValue("reportprocess", row);
                // A result of 1 maps to UNDERWAY, 2 to COMPLETED, and anything else to UNSTARTED.
                // A row with no report process passes null.
                int existApproveBill = BgTaskExecuteHelper.isExistApproveBill(reportProcess == null ? null : reportProcess.getLong("id"));
                if (existApproveBill == 1) {
                    // Keys are string ids so they match process.getString("id") below.
                    map.put(taskProcessid + "", BgTaskStateEnum.UNDERWAY.getNumber());
                } else if (existApproveBill == 2) {
                    map.put(taskProcessid + "", BgTaskStateEnum.COMPLETED.getNumber());
                } else {
                    map.put(taskProcessid + "", BgTaskStateEnum.UNSTARTED.getNumber());
                }
            }
        }

        Set<String> taskProcessIdSet = map.keySet();
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("eb_taskprocess").getDynamicObjectType();
        DynamicObject[] taskProcess = BusinessDataServiceHelper.load(taskProcessIdSet.toArray(new Object[taskProcessIdSet.size()]), dynamicObjectType);
        List<DynamicObject> taskProcessSave = new ArrayList<>(16);
        for (DynamicObject process : taskProcess) {
            String id = process.getString("id");
            // Only processes whose state actually changes are saved.
            if (StringUtils.isNotEmpty(map.get(id)) && !map.get(id).equals(process.getString("state"))) {
                process.set("state", map.get(id));
                taskProcessSave.add(process);
            }
        }
        if(taskProcessSave.size()>0){
            SaveServiceHelper.save(taskProcessSave.toArray(new DynamicObject[taskProcessSave.size()]));

        }
        // The success message is shown even when no row needed saving.
        this.getView().showSuccessNotification(ResManager.loadKDString("状态修复成功","BgTaskExecutePlugin_77","epm-eb-formplugin",new Object[0]));
    }

    private void clickStatusAll() {
        String isBatchCommit = this.getPageCache().get("isBatchCommit");
        // Runs only when isBatchCommit is "true" in any letter case; a missing value parses as
        // false.
        if(Boolean.parseBoolean(isBatchCommit)){
            statusNumberClick("allnum");
        }
    }

    private void setWeaveVisible(TreeNode node) {
        Map<String, Object> data = (Map<String, Object>) node.getData();
        // A node with no data always hides the button; otherwise it is shown only when a weave
        // description exists for the template id stored under "ti".
        if(data==null||data.size()==0){
            setItemvisible(false,"btn_weavedesc");
            return;
        }
        Long templateId = IDUtils.toLong(data.get("ti"));
        boolean exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template", "=",templateId)});


        this.setItemvisible(exist,"btn_weavedesc");
    }

    /**
     * 是否需要页面锁定
     */
    @Override
    public boolean isNeedMutexLock() {
        // Passing "false" as the custom parameter, in any letter case, turns locking off; a
        // supervisor view is never locked.
        if("false".equalsIgnoreCase((String)this.getView().getFormShowParameter().getCustomParam("isNeedMutexLock"))){
            return false;
        }
        if(!isSupervisorView() && MUTEX_REPORT_STATUS.contains(this.getPageCache().get("current_report_status"))) {
            return true;
        }
        return false;
    }

    /**
     * 页面锁 值
     * <p>
     * {组织id},{报表模板id},{版本},{数据类型},{期间}
     */
    @Override
    public String getMutexKey() {
        // Example with no task list found: "1001,2002,null,null,null", because %s prints null
        // references as "null". The period part is taken from year.id.
        String orgId = this.getPageCache().get("current_org");
        String templateId = this.getPageCache().get("current_rpt");
        String versionId=null;
        String dataTypeId=null;
        String periodId=null;
        this.getPageCache().get("current_taskp");
        DynamicObject taskP = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(this.getPageCache().get("current_taskp")), "eb_tasklist");
        if(taskP!=null){
            versionId= taskP.getString("version.id");
            dataTypeId=taskP.getString("datatype.id");
            periodId = taskP.getString("year.id");
        }
        String key = addCentralBillInfo(String.format("%s,%s,%s,%s,%s", orgId, templateId, versionId, dataTypeId, periodId));
        return key;
    }


    /**
     * 解锁
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The lock condition is checked again at release time against the current page cache, and
        // the key comes from "eb_rpt_mutexkey".
        if(isNeedMutexLock()) {
            this.getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

    @Override
    public void destory() {
        // Only the nested report plugin is released here, and only when one was set.
        if(abstractReportPlugin!=null){
            abstractReportPlugin.destory();
        }
    }

    private  Map<String,Long> getDefaultFromCustomParam(){
        String defDimMemberStr = (String)this.getView().getFormShowParameter().getCustomParam("defalutValue");
        // Returns null when the parameter is absent or empty.
        if(defDimMemberStr==null||StringUtils.isEmpty(defDimMemberStr)){
           return null;
        }
       Map<String,Long> defvalueMap= SerializationUtils.fromJsonString(defDimMemberStr,Map.class);
       return defvalueMap;

    }
    /**
     * 将选中行的值缓存下来
     *
     * @param rowIndex 行索引
     */
    private void cacheSubmitInfo(int rowIndex) {
        // Requires ls_orgid on the row. curOrgId is written before the report check below, so it
        // is already updated when that check throws.
        this.getPageCache().put("curOrgId", this.getModel().getValue("ls_orgid", rowIndex).toString());//缓存组织信息
        Object reportprocess = this.getModel().getValue("reportprocess", rowIndex);
        if (reportprocess == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例不存在。","BgTaskExecutePlugin_105","epm-eb-formplugin",new Object[0]));
        }
        DynamicObject reportProcessObj = (DynamicObject)reportprocess;

        this.getPageCache().put("current_report_id", reportProcessObj.getLong("id") + "");//缓存报表实例id

    }


    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        if ((rows == null) || (rows.isEmpty()))
            return;

        List<CellStyle> styleList = new ArrayList(16);
        int i = e.getStartIndex();

        // All process ids are collected so version comparison is queried once per bound page
        // rather than once per row.
        Set<Long> queryids = new HashSet<>(rows.size());

        for (RowDataEntity entity : rows) {
            DynamicObject dataEntity = entity.getDataEntity();
            Long processId = dataEntity.getLong("reportprocess.id");
            if(IDUtils.isNotNull(processId)){
                queryids.add(processId);
            }
        }


        // queryids now holds only the ids that have a version comparison.
        queryids = new VersionConstrastHelper().queryHasVersionConstrast(queryids);

        boolean isReload = false;
        for (RowDataEntity entity : rows) {
            DynamicObject dataEntity = entity.getDataEntity();
            Long processId = dataEntity.getLong("reportprocess.id");
            if (queryids.contains(processId)) {
                isReload = true;
                dataEntity.set("versionconstrast", true);

            }
            String color;
            final String status = dataEntity.getString("ls_taskstate");

            // UNPREPARED and INCOMPLETE use COLOR[0], COMPLETED uses COLOR[1], and every other
            // state uses COLOR[2].
            if ((BgTaskStateEnum.UNPREPARED.getNumber().equals(status)) || (BgTaskStateEnum.INCOMPLETE.getNumber().equals(status))) {
                color = BgConstant.COLOR[0];
            } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                color = BgConstant.COLOR[1];
            } else {
                color = BgConstant.COLOR[2];
            }
            CellStyle style = new CellStyle();
            style.setFieldKey("ls_taskstate");
            // Row indices start at the event's start index so styles line up with the page being
            // bound.
            style.setRow(i);
            style.setForeColor(color);
            styleList.add(style);

            i++;
        }
        // Rows are reloaded only when versionconstrast was set on at least one row, so the grid
        // shows the new value.
        if (isReload) {
            e.setReloadRows(true);
        }
        EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
        entryGrid.setCellStyle(styleList);
    }
    public void filterContainerInit(FilterContainerInitEvent evt) {
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        CommonFilterColumn taskState = new CommonFilterColumn("state");
        SchemeFilterColumn schemeState = new SchemeFilterColumn("state");
        List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();
        schemeState.setCaption(new LocaleString(ResManager.loadKDString("任务状态","BgTaskExecutePlugin_87","epm-eb-formplugin",new Object[0])));
        String state = this.getPageCache().get("state");
        taskState.setCaption(new LocaleString(ResManager.loadKDString("任务状态","BgTaskExecutePlugin_87","epm-eb-formplugin",new Object[0])));
        taskState.setMulti(true);
        List<ComboItem> combos = new ArrayList<>(10);
        for (BgTaskStateEnum value : BgTaskStateEnum.values()) {
            if(value.isShow()){
                ComboItem item = new ComboItem();
                // INCOMPLETE is shown as "审核未通过" instead of its enum name.
                if (value==BgTaskStateEnum.INCOMPLETE){
                    item.setCaption(new LocaleString(ResManager.loadKDString("审核未通过","BgTaskExecutePlugin_98","epm-eb-formplugin",new Object[0])));
                }else{
                    item.setCaption(new LocaleString(value.getName()));
                }
                item.setValue(value.getNumber());
                combos.add(item);
            }
        }
        // The same item list backs both the scheme column and the common column, so both offer
        // identical choices.
        schemeState.setComboItems(combos);
        taskState.setComboItems(combos);

        // A comma-separated state preset from the page cache is applied once. It is then cleared,
        // and the default query is suppressed.
        if (StringUtils.isNotEmpty(state)) {
            String[] split = state.split(",");
            taskState.setDefaultValues(Arrays.asList(split));
            handleStatusLabVisible(Arrays.asList(split));
            this.getPageCache().put("state","");
            this.getPageCache().put("needDefaultQuery", "false");
        }

        schemeFilterColumns.add(schemeState);
        commonFilterColumns.add(taskState);
    }

    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {

        this.getPageCache().put("needDefaultQuery","false");
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        List<String> reportStates = null;
        QFilter transStateFilter=null;
        List<QFilter> templateFilter=new ArrayList<>(10);
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            if ("state".equals(next.getProperty())) {
                Object value = next.getValue();
                // 状态可能是字符串，也可能是列表
                if (value instanceof String) {
                    reportStates = new ArrayList<>(1);
                    reportStates.add((String) value);
                } else if (value instanceof List) {
                    reportStates = (List<String>) value;
                    // Overdue may only be chosen on its own; a list holding it together with any
                    // other state is rejected.
                    if (reportStates.size() > 1 && reportStates.contains(ReportQueryStatusEnum.OVERDUE.getNumber())) {
                        throw new KDBizException(ResManager.loadKDString("不支持多选“已逾期”。","BgTaskExecutePlugin_96","epm-eb-formplugin",new Object[0]));
                    }
                }

                // The raw value is turned into text such as "[a, b]" or a single "a", and
                // transStateFilter strips the brackets and splits on commas, so strings and lists
                // both end up as one ls_taskstate filter.
                String valueStr= String.valueOf(next.getValue());
                transStateFilter = transStateFilter(valueStr);
                // The "state" filter is dropped through the iterator, because removing it from the
                // list directly while iterating would throw ConcurrentModificationException; its
                // replacement is added after the loop.
                iterator.remove();
            }
            if ("template.id".equals(next.getProperty())) {
                // A nested filter is rebuilt from its deduplicated in-values only, so its nests
                // are not carried over.
                if(CollectionUtils.isNotEmpty(next.getNests(false))){
                    Object[] values = QFilterUtil.getWithoutDuplicateInValues(next.getValue());
                    QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), values);
                    iterator.remove();
                    templateFilter.add(qFilter);
                    continue;
                }
                Object value = next.getValue();
                // Multi-select ids are converted to Long before the filter is rebuilt, so the
                // template filter always compares against Long ids.
                if(value instanceof MultiBaseDataFilterValue){
                    Object trueValue = ((MultiBaseDataFilterValue) value).getValue();
                    if(trueValue instanceof ArrayList){
                        List<Long> ids=new ArrayList<>(10);
                        for (Object id : ((ArrayList) trueValue)) {
                            ids.add(IDUtils.toLong(id));
                        }
                        trueValue=ids;
                    }
                    QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), trueValue);

                    iterator.remove();
                    templateFilter.add(qFilter);
                }
            }
        }

        // 选了逾期状态时缓存逾期标记，否则清除
        if(reportStates!=null && reportStates.contains(ReportQueryStatusEnum.OVERDUE.getNumber())){
            this.getView().getPageCache().put("overdue","1");
        }else{
            this.getView().getPageCache().remove("overdue");
        }
        if(transStateFilter!=null){
            qFilters.add(transStateFilter);
        }
        // Template filters are added only after iteration ends, so the iterator above is never
        // invalidated.
        if(CollectionUtils.isNotEmpty(templateFilter))
            qFilters.addAll(templateFilter);



        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        if(CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                // Filters are stored as Base64 in the page cache; an empty string means there are
                // none.
                this.getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                this.getPageCache().put("fastFilters", "");
            }
        }else{
            this.getPageCache().put("fastFilters", "");
        }
        if(CollectionUtils.isNotEmpty(qFilters)){
            this.getPageCache().put("qFilters",SerializationUtils.serializeToBase64(qFilters));
        }else{
            this.getPageCache().put("qFilters","");
        }
        //左侧树节点为空 需要自定重置（点击默认第一个节点）
        TreeView control = (TreeView) this.getControl("tasktree");
        TreeNode leftFocusNode = getLeftFocusNode();
        // With no focused node, the first child of the cached root is selected, then clicked using
        // the focus state that selection produced.
        if(leftFocusNode==null){
            TreeNode cacheLeftRoot=getCacheLeftRoot();
            if(cacheLeftRoot!=null) {
                List<TreeNode> children = cacheLeftRoot.getChildren();
                if (CollectionUtils.isNotEmpty(children)) {
                    treeNodeClick(cacheLeftRoot, control, cacheLeftRoot.getChildren().get(0));
                    Map<String, Object> focusNode = control.getTreeState().getFocusNode();
                    String parentId = (String)focusNode.get("parentId");
                    String id = (String)focusNode.get("id");
                    control.treeNodeClick(parentId,id);
                }
            }

        }else{

            String parentId = leftFocusNode.getParentid();
            String id = leftFocusNode.getId();
            // The last character of the node id marks the node type; nodes of type "4" are not
            // clicked again on search.
            String type = id.substring(id.length() - 1);
            if(!"4".equals(type)){
                // This flag is set before the click so the click handler can tell it came from a
                // search.
                this.getPageCache().put("searchClick","true");
                control.treeNodeClick(parentId,id);
            }
        }

        handleStatusLabVisible(reportStates);
    }

    /**
     * Entries equal to the overdue number are dropped because overdue is kept as a page cache
     * flag, not as a column filter. Returns null when nothing is left, for example when only
     * overdue was chosen.
     */
    private QFilter transStateFilter(String value) {
        value=value.replace("[","");
        value=value.replace("]","");
        String[] split = value.split(",");

        List<String> strings=new ArrayList<>(10);
        for (String s : split) {
            if(ReportQueryStatusEnum.OVERDUE.getNumber().equals(s)){
                continue;
            }else{
                strings.add(s.trim());
            }
        }
        QFilter qFilter=null;
        if(strings.size()>0){
            qFilter  =new QFilter("ls_taskstate","in",strings);
        }

        return qFilter;
    }

    /**
     * Each fast filter value is expected as "property#value". The property part may list several
     * fields separated by commas, and the value part may hold several terms separated by "\b".
     * Every field is paired with every term. For example, "a.name,b.name#x\by" gives four LIKE
     * filters: a x, a y, b x, b y.
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            // The value is cast to String, so every fast filter passed in must carry a String
            // value.
            String valueStr = (String) fastQFilter.getValue();
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(valueStr)){
                String property = valueStr.substring(0,valueStr.indexOf("#"));
                String value = valueStr.substring(valueStr.indexOf("#") + 1);
                if(property.contains(",")){
                    String[] propertySplit = property.split(",");
                    for (String s : propertySplit) {
                        if(value.contains("\b")){
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(s,"LiKe",string);
                                filters.add(qFilter);
                            }
                        }else{
                            QFilter qFilter = new QFilter(s,"LiKe",value);
                            filters.add(qFilter);
                        }
                    }
                }else{
                    if(value.contains("\b")){
                        String[] strings = value.split("\b");
                        for (String string : strings) {
                            QFilter qFilter = new QFilter(property,"LiKe",string);
                            filters.add(qFilter);
                        }
                    }else{
                        QFilter qFilter = new QFilter(property,"LiKe",value);
                        filters.add(qFilter);
                    }
                }
            }
            // One list is added per input filter, even when its value is empty. This keeps the
            // result aligned by position with fastQFilters.
            qFilters.add(filters);
        }
        return qFilters;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        //方案查询
        setSchemeSearchFilter(fieldName, args);
    }

    /**
     * 方案的查询过滤
     * @param fieldName
     * @param args
     */
    private void setSchemeSearchFilter(String fieldName, BeforeFilterF7SelectEvent args) {
        List<QFilter> filters = new ArrayList<>(10);
        String cacheKey = "";
        switch (fieldName){
            case "template.name":
                cacheKey = "templateIdSetFilter";
                break;
            case "task.name":
                cacheKey = "taskIdSetFilter";
                break;
            case "org.name":
                cacheKey = "entityIdSetFilter";
                break;
            case "assigner.name":
                cacheKey = "assignerIdSetFilter";
                break;
        }
        // For a field name not listed above, the cache key stays empty and the F7 receives an
        // empty filter list.
        if(StringUtils.isNotEmpty(cacheKey)){
            String cacheStr = getPageCache().get(cacheKey);
            if (StringUtils.isNotEmpty(cacheStr)) {
                // The cached value is a Base64-serialised Set<Long> of ids, which limits the F7 to
                // those ids.
                Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        }
        args.setQfilters(filters);
    }


    private boolean isReadonly() {
        String isreadonly = getPageCache().get("isreadonly");
        // Only the cached value "1" means read-only. A missing or any other value means editable.
        if ("1".equals(isreadonly)) {
            return true;
        }
        return false;
    }


    /**
     * 导入数据的弹窗回调
     * @param event
     */
    private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if(returnData == null)
            return;
        Map<String,Object> returnMap = (Map<String,Object>)returnData;
        if(returnMap != null && returnMap.size() > 0 ){
            // The return map holds "taskinfo" as a JSON string, and its "data" entry is another
            // JSON string, so both levels are parsed in turn.
            Map<String,Object> taskInfo = (Map<String,Object>)SerializationUtils.fromJsonString((String)returnMap.get("taskinfo"),HashMap.class);
            if(taskInfo != null && taskInfo.size() > 0 && taskInfo.containsKey("data") && taskInfo.get("data") != null){
                Map<String,Object> data = (Map<String,Object>) SerializationUtils.fromJsonString((String)taskInfo.get("data"),HashMap.class);
                // When "data" carries a "status" key, the page closes with no message and no tree
                // refresh.
                if(data.containsKey("status")){
                    getView().close();
                    return;
                }
                // "success" is read as a boolean, so every data map that reaches this point must
                // contain it.
                boolean success = (boolean)data.get("success");
                if(success){
                    getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ReportPreparationListPlugin_excel_01",
                            "epm-eb-formplugin", new Object[0]));
                } else {
                    String errorMessage = (String)data.get("errorMessage");
                    String errorFileId = (String)data.get("errorFileId");
                    if(org.apache.commons.lang3.StringUtils.isNotEmpty(errorFileId)){
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId, "eb_exportfilelist");
                        if(dynamicObject != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))){
                            // The file is registered with addTempFileCheck before the download
                            // action is sent, so the same order is used on both the import and
                            // export paths.
                            ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "eb_executetask", ApplicationTypeEnum.BGM.getAppnum(),10000);
                            ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));
                            // Each download of the error file adds one to its downloadcount, which
                            // is saved right away.
                            int download = dynamicObject.getInt("downloadcount") + 1;
                            dynamicObject.set("downloadcount", download);
                            // The stored error message is cut to its first 2000 characters. A null
                            // message is stored as null.
                            dynamicObject.set("errormsg", errorMessage != null && errorMessage.length() > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
                            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        }
                    }
                    getView().showErrorNotification(org.apache.commons.lang3.StringUtils.isEmpty(errorMessage)?ResManager.loadKDString("导入失败","BgTaskExecuteImportPlugin_1",
                            "epm-eb-formplugin", new Object[0]):errorMessage);
                }
                //导入后刷新下当前节点
                fireCurrTreeNodeClick();
            }
        }
    }

    /**
     * 处理导入文件后的回调逻辑
     * @param event 回调事件
     */
    private void handleImportCloseCallBack(ClosedCallBackEvent event) {
        Object backData = event.getReturnData();
        if (backData != null) {
            Map<String, Object> returnMap = (Map<String, Object>) backData;
            // A job is dispatched only when the dialog returned both "fileUrl" and "customParams".
            // Otherwise the callback does nothing.
            if (returnMap.containsKey("fileUrl") && returnMap.containsKey("customParams")) {
                JobFormInfo jobFormInfo = BgmReportImportDataController.getInstance().getJobFormInfo(returnMap,getView(),getModelId());
                // The id "importDataCloseCallBack" is what tags this job's result when the job
                // form closes.
                CloseCallBack closeCallBack = new CloseCallBack(this, "importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                JobForm.dispatch(jobFormInfo, getView());
            }
        }
    }

    /**
     * 导出弹窗返回后处理
     * @param event 事件回调参数
     */
    private void exportReportList(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if(returnData != null){
            List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
            Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests, getView(),new CloseCallBack(this, "exportCloseCallBack"));
            if (returnTipsMap != null) {
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                // The success message takes precedence. The failure text is shown only when no
                // success text came back, and the download page opens only on success.
                if (org.apache.commons.lang3.StringUtils.isNotBlank(success)) {
                    getView().showSuccessNotification(success);
                    ApproveOptimization.getInstance().openDownloadPage(getView(), getModelId());
                } else {
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(failed)) {
                        getView().showTipNotification(failed);
                    }
                }
            }
        }
    }

    /**
     * 导出回调
     */
    private void handleExportCloseCallBack(Object returnData) {
        if(returnData == null)
            return;
        Map<String,Object> returnMap = (Map<String,Object>)returnData;
        if(returnMap != null && returnMap.size() > 0 ){
            Map<String,Object> taskInfo = (Map<String,Object>)SerializationUtils.fromJsonString((String)returnMap.get("taskinfo"),HashMap.class);
            if(taskInfo != null && taskInfo.size() > 0){
                Map<String,String> data = (Map<String,String>) SerializationUtils.fromJsonString((String)taskInfo.get("data"),HashMap.class);
                if(data!= null && data.size() > 0){
                    String errorMessage = data.get("errorMessage");
                    String exportFileId = data.get("exportFileId");
                    // A non-empty errorMessage wins over exportFileId, so no download happens when
                    // both are present.
                    if(org.apache.commons.lang3.StringUtils.isNotEmpty(errorMessage)){
                        getView().showErrorNotification(errorMessage);
                    } else {
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(exportFileId)) {
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
                            if(dynamicObject != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))){
                                ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "eb_executetask", ApplicationTypeEnum.BGM.getAppnum(),10000);
                                ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("download", dynamicObject.getString("url"));
                                getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "BgmReportExportDataPlugin_10",
                                        "epm-eb-formplugin", new Object[0]));
                                // The download count is raised only after the download action has
                                // been queued for a file with a non-empty url.
                                int download = dynamicObject.getInt("downloadcount") + 1;
                                dynamicObject.set("downloadcount", download);
                                SaveServiceHelper.update(new DynamicObject[]{ dynamicObject });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 显示勾稽报告列表
     */
    private void treeNodeForExamineReport() {
        showExamineReportListPanel(true);
        new BgExamineReportCommand("examinereport_inlist").execute(this);
    }

    private void examineCheckReportCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // A null return closes this whole view. Any other value only switches back from the
        // examine report list to the main panel.
        if (returnData == null) {
            getView().close();
            return;
        }
        showExamineReportListPanel(false);
    }

    protected void showExamineReportListPanel(boolean isShowExamineReportListPanel) {
        // The two panels are always set to opposite visibility, so exactly one of them is shown.
        getView().setVisible(isShowExamineReportListPanel, new String[]{"flexpanelexalist"});
        getView().setVisible(!isShowExamineReportListPanel, new String[]{"flexpanelap1"});
        // The flag is either "1" or null. isShowExamineReportList treats anything other than "1"
        // as false.
        getPageCache().put("isShowExamineReportList", isShowExamineReportListPanel ? "1" : null);
    }

    private boolean isShowExamineReportList() {
        return "1".equals(this.getPageCache().get("isShowExamineReportList"));
    }

    @Override
    public void sendMsg(CommandParam com) {
        this.sendMsg(getView(), com);
    }

    @Override
    public void dealMsg(CommandParam com) {
        if ("refreshData".equals(com.getOperation())) {
            // The modified flag is cleared before doRefresh, so the reloaded report starts out
            // unmodified.
            AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                abstractReportPlugin.setModified(false);
            }
            this.doRefresh();
        } else if ("switchFloating".equals(com.getOperation())) {
            String data = (String) com.getParam().get(0);
            Map<String, Object> param = (Map<String, Object>) com.getParam().get(1);
            ForecastHelper.switchFloating(data, param, getView(), this);
        }else if ("switchFloatingVersion".equals(com.getOperation())) {
            VersionConstrastHelper.switchFloating(com,getView(),this);
        }else if ("refreshVersionConstrast".equals(com.getOperation())) {
            new VersionConstrastHelper().versionconstast(this,this.getReportProcessPlugin(),true);
        }else if("remarkVersionConstrastColor".equals(com.getOperation())&&!com.getParam().isEmpty()&&com.getParam().get(0) instanceof kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto){
            // The float-rows custom parameter for this process id is blanked before the cells are
            // recoloured.
            this.getReportProcessPlugin().getView().getFormShowParameter().setCustomParam("reportfloatrows" + this.getReportProcessPlugin().getProcessId(), "");
            this.getReportProcessPlugin().updateCellColorByVersionConstrast((kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto) com.getParam().get(0), true);
        }else if("versionConstrastRowClick".equals(com.getOperation())&& com.getParam().size()>=2) {
            AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                // The parameters are (row, col). They select a single 1x1 cell without firing a
                // selection notification.
                final int row = Convert.toInt(com.getParam().get(0));
                final int col = Convert.toInt(com.getParam().get(1));
                abstractReportPlugin.setSelectionsWithoutNotify(new kd.epm.eb.spread.command.rangedefined.CellArea(row, col, 1, 1), true);
            }
        }  else if ("clearVersionConstrast".equals(com.getOperation())) {
            AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                abstractReportPlugin.clearVersionConstrastResult();
            }
        } else if ("removeVersionMark".equals(com.getOperation())) {
            AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                abstractReportPlugin.removeVersionMark();
            }
        }else if("switchFloatingAdjustRecord".equals(com.getOperation())){
            AdjustRecordHelper.switchFloating(com,getView(), this);
        }else if("adjustRecordChanged".equals(com.getOperation())){
            // Row and col are cast directly here, so they must arrive as Integer. The other
            // handlers convert through Convert.toInt instead.
            int row = (int) com.getParam().get(0);
            int col = (int) com.getParam().get(1);
            Object value = com.getParam().get(2);
            Map<String, Object> valMap = new HashMap<>(16);
            valMap.put(kd.epm.eb.spread.domain.view.js.SpreadProperties.UpdataValueMethod.R.k(), row);
            valMap.put(kd.epm.eb.spread.domain.view.js.SpreadProperties.UpdataValueMethod.C.k(), col);
            valMap.put(kd.epm.eb.spread.domain.view.js.SpreadProperties.UpdataValueMethod.V.k(), value);
            getReportProcessPlugin().getSpreadContainer().updateCellValue(Collections.singletonList(valMap));
        } else if ("showAdjustRecord".equals(com.getOperation())) {
            // 清除原来有的调整批注序列
            getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
            Boolean isShowAll = Convert.toBool(com.getParam().get(0));
            String jsonStr = getView().getPageCache().get("basePageJson_" + getCurrentReportProcessId());
            Map<String, String> pageJson = JSONUtils.parse(jsonStr, HashMap.class);
            pageJson.put("isShowAll", String.valueOf(isShowAll));
            AdjustRecordHelper.showAllRecords(this, getReportProcessPlugin(), pageJson);
        } else if ("adjustRecordClick".equals(com.getOperation())) {
            AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
            final int row = Convert.toInt(com.getParam().get(0));
            final int col = Convert.toInt(com.getParam().get(1));
            abstractReportPlugin.setSelectionsWithoutNotify(new kd.epm.eb.spread.command.rangedefined.CellArea(row, col, 1, 1), true);
        } else if ("adjustRecordHasChanged".equals(com.getOperation())) {
            getReportProcessPlugin().setModified(true);
        }  else{
            // 其余消息交给报表通用逻辑处理
            RptPluginCommonLogic.getInstance(this).dealMsg(com);
        }
    }

    @Override
    public void examineRemark(String number) {
        // Nothing is marked until the report has a spread manager.
        if (this.getReportProcessPlugin().getSpreadManager() == null) {
            return;
        }

        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(this.getCurrentReportProcessId());
        // With no check reports, the method returns before removeRemarkCol, so any existing marks
        // stay as they are.
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            return;
        }
        if (StringUtils.isNotEmpty(number)) {
            // A non-empty number narrows the marking to check reports with exactly that examine
            // number.
            examineCheckReportV1List = examineCheckReportV1List.stream().filter(x -> x.getExamineNumber().equals(number)).collect(Collectors.toList());
        }
        Set<String> examineNumbers = examineCheckReportV1List.stream().map(x -> x.getExamineNumber()).collect(Collectors.toSet());
        Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers, getModelId());
        // The remark column is removed before recolouring so that marks from an earlier run do not
        // remain.
        this.getReportProcessPlugin().removeRemarkCol();
        this.getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
    }

    @Override
    public void versionConstrastRemark(Object versionConstrastDto) {
        new VersionConstrastHelper().versionConstrastRemark(versionConstrastDto);
    }

    @Override
    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {
        // Pages opened from an excel source never show the examine panel.
        if ("excel".equals(getView().getPageCache().get("sourceFrom"))) {
            return;
        }
        // The current float id is cached before the query, so it is set even when no check reports
        // exist.
        getPageCache().put("currentFloatId", getReportProcessPlugin().getProcessId().toString());
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(reportIds);
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            // With no check reports, the rule status is switched with true and no panel is shown
            // or updated.
            changeSplRuleStatus(true);
            return;
        }
        QFilter filter = new QFilter("reportprocess", "in", reportIds);
        // When the examine panel is already visible, the existing eb_examine_cross page is told to
        // reload with the new filter instead of opening a new page.
        if (Boolean.parseBoolean(getPageCache().get("isExamineVisible"))) {
            changeSplRuleStatus(false);
            CommandParam commandParam = new CommandParam(this.getView().getFormShowParameter().getFormId(), "eb_examine_cross", "loadOtherTemplate",
                    new Object[]{SerializationUtils.toJsonString(Collections.singletonList(filter))});
            this.sendMsg(getView(), commandParam);
        } else {
            changeSplRuleStatus(false);
            FormShowParameter showParameter = new FormShowParameter();
            // The page pool is reset to an empty map before the page id is taken, so a fresh pool
            // entry backs the new panel.
            setCache("pagePool", SerializationUtils.toJsonString(new HashMap<>()));
            String pageId = getPageIdAndCache(getPageCache(), "eb_examine_cross");
            // The panel opens inside the "showbizrulepanel" container as a single unpaged list,
            // 270 high, and reports its close through "examineFloatClose".
            showParameter.getOpenStyle().setTargetKey("showbizrulepanel");
            showParameter.setPageId(pageId);
            showParameter.setCustomParam("model", getModelId());
            showParameter.setCustomParam("filter", SerializationUtils.toJsonString(Collections.singletonList(filter)));
            showParameter.setCustomParam("pagination", "false");
            showParameter.setCustomParam("single", "true");
            showParameter.setCustomParam("height", "270");
            showParameter.setFormId("eb_examine_cross");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.setCloseCallBack(new CloseCallBack(this, "examineFloatClose"));
            showParameter.setShowClose(true);
            showParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61",
                    "epm-eb-formplugin", new Object[0]));
            getView().showForm(showParameter);
        }
    }

    /**
     * 规则面板: 是否隐藏
     */
    public void changeSplRuleStatus(boolean hidden) {

        // 缓存审核面板是否显示
        getPageCache().put("isExamineVisible", String.valueOf(!hidden));

        SplitContainer splRptRule = getControl("split_rpt_rule");
        // Forms without the rule split container only toggle the status button, and only on the
        // eb_reportquery_new form.
        if (splRptRule != null) {
            // 是否隐藏
            splRptRule.hidePanel(SplitDirection.down, hidden);
            // 是否收缩
            splRptRule.setCollapse("split_rule", hidden);
            // 底部状态
            getView().setVisible(!hidden, new String[]{"showbizrulepanel"});
        } else {

            // 报表查询
            String formId = getView().getFormShowParameter().getFormId();
            if ("eb_reportquery_new".equals(formId)) {

                // 底部状态
                getView().setVisible(!hidden, new String[]{"showbizrulepanel"});
            }
        }
    }

    /**
     * 清除缓存
     *
     * @param cacheKey 缓存key
     */
    private void clearCache(String cacheKey) {
        getPageCache().remove(cacheKey);
    }

    /**
     * 获取缓存
     *
     * @param cacheKey 缓存key
     * @return 缓存值
     */
    private String getCache(String cacheKey) {
        return getPageCache().get(cacheKey);
    }

    /**
     * 设置缓存
     *
     * @param cacheKey   缓存key
     * @param cacheValue 缓存值
     */
    private void setCache(String cacheKey, String cacheValue) {
        getPageCache().put(cacheKey, cacheValue);
    }

    /**
     * 排序信息的缓存key
     *
     * @return 排序信息的缓存key
     */
    private String getSortInfoKey() {
        // The key includes the current report process id, so each report process keeps its own
        // sort info. For example, process 100 uses sortInfo100.
        return "sortInfo" + getCurrentReportProcessId();
    }

    private void handleCommit(String commit) {
        // By default the examine check is not skipped.
        handleCommit(commit, false);
    }

    private void handleCommit(String commit, boolean notCheckExamine) {

        if (isModified() && canSaveReport()) {
            // In this case no commit runs here; the user is asked to save first, and the answer
            // comes back through the saveTipCallback id.
            showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化,确定保存当前报表？",
                    "BgTaskExecutePlugin_0", "epm-eb-formplugin"), "saveTipCallback");
        } else if (isFromHasDealPage()) {
            // On the already-handled page nothing is committed; only the reject status is updated
            // and the buttons are swapped.
            ApproveUtils.getInstance().updateRejectStatusByProcessId(getReportProcessId(), getApproveBillId());
            // 已办页面：隐藏提交按钮，显示撤回按钮
            getView().setVisible(false, "commit");
            getView().setVisible(true, "cancelcommit");
        } else if ("needCheckMetricNotNull".equals(commit)) {

            // The flag set by the first pass is removed before the command runs again, so this
            // second run happens without it. The cached submitType picks the batch or single
            // commit command.
            getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
            CommitCommandBGMTask bgmTask;
            if ("batchCommit".equals(getPageCache().get("submitType"))) {
                bgmTask = getCommitPlugin("batch_commit");
            } else {
                bgmTask = getCommitPlugin("commit");
            }

            bgmTask.setNotCheckExamine(notCheckExamine);
            bgmTask.execute(this);
        } else {

            // 提交保存
            getPageCache().put("submitType", "commit");

            updateReportStatus();
            // 提交时需要判断下 指标值是否都填了，不为空
            getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
            CommitCommandBGMTask bgmTask = getCommitPlugin("commit");

            bgmTask.setNotCheckExamine(notCheckExamine);
            bgmTask.execute(this);

            getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
        }
    }

    /**
     * 获取提交的操作命令
     *
     * @param key 命令key
     * @return 命令
     */
    protected CommitCommandBGMTask getCommitPlugin(String key) {
        return new CommitCommandBGMTask(key);
    }

    /**
     * 撤回提交之后的操作
     */
    protected void afterCancelCommit() {
        workFlowStatusChanged();
        // 第一条选中
        fireCurrTreeNodeClick();
        refreshStatusPanel();
        refreshTaskTree(true, false);
    }

    /**
     * 获取任务id
     *
     * @return 获取任务id
     */
    protected Set<Long> getTaskIds() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请至少选择一行。", "BgTaskExecutePlugin_76", "epm-eb-formplugin"));
            // This returns null rather than an empty set when nothing is selected, so callers must
            // check for null. Duplicate task ids from several rows collapse into one.
            return null;
        }
        Set<Long> set = new HashSet<>(16);
        for (int row : rows) {
            Long taskId = (Long) this.getModel().getValue("ls_taskid", row);
            set.add(taskId);
        }
        return set;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "refresh":
                refreshTaskTree();
                break;
            case "open":
                // 打开报表
                Donothing operate = (Donothing) args.getSource();
                OperateOption option = operate.getOption();
                // The default is an empty string, so when the option is absent the cached
                // process-bill map is left as it was.
                String params = option.getVariableValue(CentralOptimization.EPM_OP_PARAM, "");

                if (StringUtils.isNotEmpty(params)) {
                    getPageCache().put(CentralOptimization.PROCESS_BILL_MAP, params);
                }
                // When opened from the central list, all rows are used instead of only the
                // selected ones.
                openRpt(CentralOptimization.getInstance().isFromCentralList(getView()));
                break;
            case "export":
                // 导出
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA, false);
                break;
            case "reject":
                // 驳回
                IFormView parentView = this.getView().getParentView();
                if (parentView == null) {
                    // The reject page opens on the parent view, so without a parent this operation
                    // does nothing.
                    return;
                }

                // 根据选择的审批报告过程实例
                List<Long> selectedProcessIds = getSelectedProcessIds();

                ApproveOptimization.getInstance()
                        .openRejectPage(parentView, new ApproveBillEditPlugin().getPluginName(), getApproveBillId(), getModelId(), selectedProcessIds);
                // This pushes the actions queued on the parent view so the reject page is shown
                // there.
                this.getView().sendFormAction(parentView);
                break;
            case "rejectonreport":
                // 驳回-报表维度
                List<Long> _selectedProcessIds = getSelectedProcessIds();

                ApproveOptimization.getInstance()
                        .openSingleRejectPage(this.getView(), getPluginName(), getApproveBillId(), getModelId(), _selectedProcessIds);
                break;
            default:
                break;
        }
    }

    /**
     * 打开报表： 新增标签页，然后选中对应的标签页
     *
     * @param isAll 是否是所有的报表
     */
    @SuppressWarnings("unchecked")
    private void openRpt(boolean isAll) {

        // 任务实例对应的任务状态：key 任务实例，value 任务状态
        Map<Long, String> taskProcessStatusMap = getTaskProcessStatus(isAll);
        // With no rows chosen there is nothing to open, and the tabs are left as they are.
        if (taskProcessStatusMap.size() == 0) {
            return;
        }

        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }

        // 所有行的报表过程实例
        Set<Long> processIds = new HashSet<>(getAllProcessIds(true));

        // 过滤条件选中的审批单据
        Set<Long> bills = new HashSet<>(16);

        // 过滤条件选中的报告实例
        List<Long> filterProcessIds = new ArrayList<>(16);

        // 过滤条件的报告实例及其审批单据
        Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(getView());

        // 收集过滤条件的报告实例和审批单据
        processBillMap.forEach((key, value) -> {
            filterProcessIds.add(ConvertUtils.toLong(key));
            bills.addAll(value);
        });

        // An empty filter map means no filter is applied, so every row's report process stays
        // eligible. Otherwise only ids present in both sets remain.
        if (processBillMap.size() != 0) {
            // 过滤条件，且过滤条件结果不为空时：需要取筛选条件的交集作为新的过程实例id
            processIds.retainAll(filterProcessIds);
        }

        // 任务过程实例对应的报表过程实例
        Map<Long, Long> taskProcessToReportProcessMap = ReportProcessUtil.getTaskProcessToReportProcessMap(modelId,
                taskProcessStatusMap.keySet());
        String centralBillStatus = getCentralBillStatus();
        List<TreeNode> allNodes = TreeSearchUtil.getNodeList(root);
        List<TreeNode> nodes = allNodes
                .stream().filter(e -> {
                    // The filter writes into each node's data map before deciding whether to keep
                    // it. So nodes with a matching pia get reportProcessStatus even when the
                    // checks below drop them.
                    if (e.getData() != null && e.getData() instanceof Map) {
                        Map<String, Object> dataMap = (Map<String, Object>) e.getData();
                        if (dataMap.containsKey("pia")) {
                            if (contains(dataMap.get("pia").toString(), taskProcessStatusMap.keySet())) {
                                // A non-empty central bill status overrides the row status for
                                // every matching node. Only when it is empty is the status looked
                                // up by the node's pi.
                                if (notEmpty(centralBillStatus)) {

                                    // 中心审批改变了状态
                                    dataMap.put("reportProcessStatus", centralBillStatus);
                                } else {

                                    // 初始化状态
                                    dataMap.put("reportProcessStatus",
                                            taskProcessStatusMap.get(IDUtils.toLong(dataMap.get("pi"))));
                                }

                                Long reportProcessId =
                                        taskProcessToReportProcessMap.get(IDUtils.toLong(dataMap.get("pi")));
                                Long bill = ConvertUtils.toLong(dataMap.get(CentralOptimization.CENTRAL_BILL));
                                // A bill of 0 means the node carries no central bill and is kept
                                // whatever the filter holds. A non-zero bill must be among the
                                // filter's bills, so with no filter every node that carries a bill
                                // is dropped.
                                if (reportProcessId != null && reportProcessId != 0L && processIds.contains(reportProcessId)
                                        && (bill == 0L || bills.contains(bill))) {
                                    // This keeps the report process id on the node data for
                                    // building the tab info below.
                                    dataMap.put("reportProcessId", reportProcessId);
                                    return true;
                                } else {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }).collect(Collectors.toList());

        List<TabInfo> tabInfos = getTabInfos(nodes);

        handleTab(tabInfos);

        // 激活选中的页签，fire click事件
        Tab reporttab = getControl("reporttab");
        TabInfo selectedTabInfo = getTaskTabManager().getSelectedTabInfo();
        if (selectedTabInfo != null) {
            String currentTab = reporttab.getCurrentTab();
            String toSelectTab = selectedTabInfo.getTabKey();

            // Activating a tab that is already current would not switch tabs, so the node click is
            // raised directly, with the tab key passed as the node id.
            if (currentTab.equals(toSelectTab)) {

                // 页签已是当前页签，直接触发节点点击
                clickTreeNode(new TreeNodeEvent(getControl("tasktree"), "0", toSelectTab));
            } else {

                // 激活
                reporttab.activeTab(toSelectTab);
            }
        }
    }

    /**
     * 激活选中的tab
     */
    private void activeSelectedTab() {
        Tab reporttab = getControl("reporttab");
        TabInfo selectedTabInfo = getTaskTabManager().getSelectedTabInfo();
        if (selectedTabInfo != null) {

            reporttab.activeTab(selectedTabInfo.getTabKey());

            Long centralBill = ConvertUtils.toLong(selectedTabInfo.getUserObject(CentralOptimization.CENTRAL_BILL));
            // A value of 0 means the selected tab has no central bill, so no bill is cached and no
            // read record is written.
            if (centralBill != 0L) {

                cacheApproveBillId(centralBill);

                Map<Long, Boolean> inProcessApproveBills = getRptPluginCommonLogic().isInProcessApproveBills(
                        Sets.newHashSet(centralBill));

                // A bill missing from the result counts as not in process, so no read record is
                // saved for it.
                boolean isInProcess = inProcessApproveBills.getOrDefault(centralBill, false);

                if (isInProcess) {
                    // 更新下阅读记录
                    ApproveUtils.getInstance().saveCurApproveBillReadRecord(centralBill, getReportProcessId());
                }
            }
        }
    }

    /**
     * 过程实例串中是否包含任一过程实例id
     *
     * @param processIdAll 过程实例串
     * @param processIds   过程实例id
     * @return 是否包含
     */
    private boolean contains(String processIdAll, Set<Long> processIds) {
        for (Long processId : processIds) {
            // This matches when the decimal text of any id occurs anywhere in the string; no
            // separator is checked. An empty id set always gives false.
            if (processIdAll.contains(processId.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置父页面的面板和按钮是否显示
     *
     * @param visible 显示、隐藏
     */
    private void setParentPageItemVisible(boolean visible) {
        if (isApproveBill()) {
            IFormView parentView = this.getView().getParentView();
            if (parentView == null) {
                return;
            }

            // 左边预览部分
            parentView.setVisible(visible, "flexpanelap");

            Set<String> visibleKeys = new HashSet<>(16);
            Set<String> inVisibleKeys = new HashSet<>(16);

            if (isFromHasDealPage()) {
                // 已办页面
                inVisibleKeys.add("btn_cancel");
                inVisibleKeys.add("btn_submit");
            }

            if (isFromAuditPage()) {
                // 审核页面, 当审批单是驳回态，则按钮操作为提交

                inVisibleKeys.add("btn_cancel");
                // On the audit page, submit shows only while the approve bill is in reject status;
                // the cancel button is always in the opposite set.
                if (ApproveBillStatus.REJECT.getNumber()
                        .equals(BgTaskExecuteHelper.getBillStatus(0L, getApproveBillId()))) {
                    // 提交
                    visibleKeys.add("btn_submit");
                } else {
                    // 隐藏提交
                    inVisibleKeys.add("btn_submit");
                }

            }

            if (inVisibleKeys.size() != 0) {
                // Keys in this set get the opposite of visible. So showing the panel hides these
                // buttons, and hiding it shows them again.
                parentView.setVisible(!visible, inVisibleKeys.toArray(new String[0]));
            }

            if (visibleKeys.size() != 0) {
                parentView.setVisible(visible, visibleKeys.toArray(new String[0]));
            }

            // 操作之后刷新下页面
            getView().sendFormAction(parentView);

            // The parent split panel collapses when visible is true, in step with the preview
            // panel.
            setCollapsible("splitcontainerap", "splitpanelap", visible);
        }
    }

    /**
     * 设置面板是否折叠
     *
     * @param containerKey  分割容器key
     * @param panelKey      面板key
     * @param collapsible 是否折叠
     */
    private void setCollapsible(String containerKey, String panelKey, boolean collapsible) {
        SplitContainer splitContainerAp = this.getControl(containerKey);
        splitContainerAp.setCollapse(panelKey, collapsible);
    }

    /**
     * 是否 来自于审核页面
     */
    private boolean isFromAuditPage() {
        return ApproveUtils.getInstance().isFromAuditPage(this.getView());
    }

    /**
     * 是否 来自于已办页面
     */
    private boolean isFromHasDealPage() {
        return ApproveUtils.getInstance().isFromHasDealPage(this.getView());
    }

    private List<Long> getSelectedProcessIds() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        return getSelectedProcessIds(rows, true);
    }

    private List<Long> getSelectedProcessIds(int[] rows, boolean isReportProcessId) {
        // 根据选择的审批报告过程实例
        List<Long> processIds = new ArrayList<>(16);

        // Empty rows give an empty list; this path is also used by getAllProcessIds when the entry
        // has rows.
        if (rows.length == 0) {
            return processIds;
        }

        for (int row : rows) {

            // 报表任务过程实例id
            String fieldName = "ls_taskprocessid";
            String propertyName = null;

            // For report process ids the reportprocess reference is read and unwrapped to its id.
            // Otherwise ls_taskprocessid is taken as a plain value.
            if (isReportProcessId) {
                // 报表过程实例
                fieldName = "reportprocess";
                propertyName = "id";
            }

            // 根据行取出过程实例
            Object fieldValue = this.getModel().getValue(fieldName, row);

            if (fieldValue instanceof DynamicObject) {
                fieldValue = ((DynamicObject) fieldValue).getLong(propertyName);
            }
            processIds.add(ConvertUtils.toLong(fieldValue));
        }

        return processIds;
    }

    private List<Long> getAllProcessIds(boolean isReportProcessId) {

        // 所有行的过程实例
        int rowCount = getModel().getEntryRowCount("entryentity");
        if (rowCount == 0) {
            return new ArrayList<>(16);
        }

        // This builds the indexes 0 to rowCount-1 so all rows go through the same path as a
        // selection. For example, 3 rows give {0, 1, 2}.
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }

        return getSelectedProcessIds(rows, isReportProcessId);
    }

    /**
     * 调用父页面的方法
     * @param operateKey 操作key
     */
    private void invokeParentOperation(String operateKey) {
        RptPluginCommonLogic.getInstance(this).invokeParentOperation(operateKey);
    }

    /**
     * 状态栏：填充初始状态栏的信息
     * 
     * @return data
     */
    @Override
    public Map<String, CustomStatusTabAp> fillInitTabsInfo() {

        // There is a single entry, keyed by the status tab control.
        Map<String, CustomStatusTabAp> map = new HashMap<>(1);

        CustomStatusTabAp customStatusTabAp = new CustomStatusTabAp();

        TabManager tabManager = getTaskTabManager();
        List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);

        customStatusTabAp.setCustomStatusTabs(customStatusTabs);

        // The focus tab is set only when the tab manager has a selected tab.
        if (tabManager.getSelectedTabInfo() != null) {
            customStatusTabAp.setFocusTabId(tabManager.getSelectedTabInfo().getTabKey());
        }

        map.put(getStatusTabControlKey(), customStatusTabAp);

        return map;
    }

    /**
     * 状态栏：状态栏选中事件
     *
     * @param cusControlKey 控件key
     * @param statusTabId   状态栏id
     */
    @Override
    public void statusTabSelected(String cusControlKey, String statusTabId) {
        Tab reportTab = getControl("reporttab");
        if (StringUtils.isNotEmpty(statusTabId) && reportTab != null) {

            reportTab.activeTab(statusTabId);

            // 状态栏中选中了报告，则将对应报告的阅读状态进行修改
            updateCurReportReadStatus(cusControlKey, statusTabId);
        }
    }

    /**
     * 更新报告阅读状态
     *
     * @param cusControlKey 控件key
     * @param statusTabId   状态栏id
     */
    private void updateCurReportReadStatus(String cusControlKey, String statusTabId) {

        // 判断是否已经打开状态栏
        if (isOpenStatusTab() && curCustomInitialized(cusControlKey) && isInProcessApproveBill()) {
            CustomStatusTabAp customStatusTabInfo = getCustomStatusTabInfo(cusControlKey);
            CustomStatusTab tabItemInfo = customStatusTabInfo.getStatusTabByTabId(statusTabId);
            // Tabs that are missing or have no name are left unchanged.
            if (tabItemInfo == null || StringUtils.isEmpty(tabItemInfo.getTabName())) {
                return;
            }
            // 更新前台已读状态
            tabItemInfo.setTabStatusName("");

            updateStatusTabs(cusControlKey, tabItemInfo, tabItemInfo.getTabId());
        }
    }

    /**
     * 状态栏：页签关闭回调
     *
     * @param cusControlKey 自定义控件key
     * @param statusTabIds  状态栏的value
     */
    @Override
    public void statusTabCloseClick(String cusControlKey, Set<String> statusTabIds) {

        if (CollectionUtils.isEmpty(statusTabIds)) {
            return;
        }

        // Each closed tab is sent as an id with closable set to true. The list is passed through
        // customEvent as a closeTabs event, the same path as a page-side close.
        List<Map<String, Object>> closeInfo = new ArrayList<>(statusTabIds.size());
        for (String tabId : statusTabIds) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("id", tabId);
            map.put("closable", true);
            closeInfo.add(map);
        }

        customEvent(new CustomEventArgs(getView().getControl(getStatusTabControlKey()), cusControlKey,
                "closeTabs", SerializationUtils.toJsonString(closeInfo)));
    }

    /**
     * 获取任务流程实例id 对应的 状态
     * 
     * @param isAll 是否是所有的
     * @return map
     */
    private Map<Long, String> getTaskProcessStatus(boolean isAll) {

        // 当前选中的实例
        Map<Long, String> processStatusMap = new HashMap<>(16);

        // 获取选中行的报告任务状态
        int rowCount = getModel().getEntryRowCount("entryentity");
        EntryGrid entryGrid = this.getControl("entryentity");
        // The selected rows are turned into a set so each row index is a constant-time lookup.
        Set<Integer> selectRows = Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toSet());

        for (int i = 0; i < rowCount; i++) {

            // 根据行取出过程实例
            if (isAll || selectRows.contains(i)) {

                // 报表任务过程实例id
                String fieldName = "ls_taskprocessid";
                String propertyName = null;
                Object fieldValue = this.getModel().getValue(fieldName, i);

                if (fieldValue instanceof DynamicObject) {
                    fieldValue = ((DynamicObject) fieldValue).getLong(propertyName);
                }

                String processStatus = (String) this.getModel().getValue("ls_taskstate", i);

                // The key is the task process id, so if two rows share an id, the later row's
                // status wins.
                processStatusMap.put(ConvertUtils.toLong(fieldValue), processStatus);
            }
        }

        return processStatusMap;
    }

    /**
     * 状态栏：按页签管理器重新加载状态栏
     */
    public void statusTabReLoad() {

        TabManager tabManager = getTaskTabManager();
        String statusTabControlKey = getStatusTabControlKey();

        // 判断是否已经打开状态栏
        if (!isOpenStatusTab() || !curCustomInitialized(statusTabControlKey)) {
            return;
        }

        // 缓存中的状态栏选中的tabId
        String sourceFocusTabKey = getCurSelStatusTabId(statusTabControlKey);

        // 激活页签对应的tabId
        String targetFocusTabKey = tabManager.getSelectedTabInfo() != null
                ? tabManager.getSelectedTabInfo().getTabKey() : null;

        // 页签管理器中的状态栏信息，以及当前状态栏的信息
        List<CustomStatusTab> customStatusTabs = getStatusTabsInfoByTabManager(tabManager);
        List<CustomStatusTab> sourceCustomStatusTabs = getCustomStatusTabInfo(statusTabControlKey).getCustomStatusTabs();

        boolean focusChange = !StringUtil.equals(sourceFocusTabKey, targetFocusTabKey);
        // Change is detected by comparing the JSON of both lists, so the same tabs in a different
        // order also count as a change.
        boolean tabInfoChange = !StringUtil.equals(SerializationUtils.toJsonString(sourceCustomStatusTabs),
                SerializationUtils.toJsonString(customStatusTabs));

        // 状态栏信息有变化
        if (tabInfoChange && CollectionUtils.isNotEmpty(customStatusTabs)) {

            // The status bar is fully reloaded only when the set of tab ids differs. Otherwise the
            // existing tabs are updated in place and the focus is moved.
            if (compareTabIdsChange(customStatusTabs, sourceCustomStatusTabs)) {

                // 页签有改变，重新加载
                statusTabReLoad(statusTabControlKey, customStatusTabs, targetFocusTabKey);
            } else {

                // 页签未改变，只更新页签信息
                updateStatusTabs(statusTabControlKey, new HashSet<>(customStatusTabs), targetFocusTabKey);
            }

        } else if (!tabInfoChange && focusChange) {

            // 无需更新现有的标签页信息，只需要激活焦点即可
            focusStatusTab(statusTabControlKey, targetFocusTabKey);
        }
    }

    /**
     * Builds one status tab per open report tab, in tab order, and returns an empty list when
     * there are no tabs. Read records and in-process flags are looked up once for the single
     * approval bill on the page. Report status rows and process states are fetched in one batch
     * for all tabs, not per tab.
     */
    private List<CustomStatusTab> getStatusTabsInfoByTabManager(TabManager tabManager) {
        String reportTitleShowType = ParamQueryServiceHelper.getChildString(getModelId(), ParamEnum.BG012, "reporttitle");
        // 是否显示页签的报表状态
        boolean isShowReportStatus = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG013);
        // 获取审批单
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(getView());
        // 获取个人查看历史
        Map<Long, List<Long>> readReportProcessIds = ApproveUtils.getInstance()
                .queryUserApproveBillReadRecords(Sets.newHashSet(approveBillId), UserUtils.getUserId());
        // 审批单是否在流程中
        Map<Long, Boolean> inProcessApproveBill = getRptPluginCommonLogic().
                isInProcessApproveBills(Sets.newHashSet(approveBillId));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<TabInfo> tabs = tabManager.getTabs();
        if (CollectionUtils.isNotEmpty(tabs)) {
            // 是否来自集团审核
            boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(getView());

            // Tabs whose reportProcessId does not convert to a Long are left out of the batch
            // queries.
            List<Long> reportProcessIds = tabs.stream()
                    .map(tab -> IDUtils.toLong(tab.getUserObject("reportProcessId"))).filter(Objects::nonNull).collect(Collectors.toList());
            // 批量取出报表附加信息
            DynamicObjectCollection reports = ExamineCheckDataServiceImpl.getInstance()
                    .getReportStatus(reportProcessIds);
            // 批量获取报表流程真实状态
            Map<Long, String> reportProcessStatus = getRptPluginCommonLogic().getReportProcessStatus(Sets.newHashSet(reportProcessIds));
            List<CustomStatusTab> customStatusTabs = new ArrayList<>(tabs.size());
            String entityName = "";
            for (TabInfo tab : tabs) {
                Long reportProcessId = IDUtils.toLong(tab.getUserObject("reportProcessId"));
                Member member = modelCacheHelper.getMember("Entity", getCurrentOrgViewId(), (String) tab.getUserObject("orgNumber"));
                if (member != null) {
                    // The short name is used only when the "reporttitle" child value is "1" and
                    // the member has a non-empty simple name. Otherwise the full name is used.
                    entityName = "1".equals(reportTitleShowType) && StringUtils.isNotEmpty(member.getSimpleName()) ? member.getSimpleName() : member.getName();
                }
                String tabName = entityName + " " + tab.getTabName();

                String statusName;
                String statusColor;
                // Tabs opened from the central audit list show no status name or color.
                if (!fromCentralList) {
                    List<Long> hasReadProcessIds = readReportProcessIds.getOrDefault(approveBillId, new ArrayList<>(16));
                    Boolean isInProcess = inProcessApproveBill.getOrDefault(approveBillId, false);
                    String statusNumber;
                    // Status precedence: if the bill is not in a process, the tab shows the report
                    // process's own state. If it is in a process, a tab that is neither read nor
                    // selected shows UNREAD, and any other tab shows no status. The hyperlink
                    // read-only check below overrides all of these.
                    if (!isInProcess) {
                        statusNumber = reportProcessStatus.get(reportProcessId);
                    } else if (!hasReadProcessIds.contains(reportProcessId) && !tab.isSelected()) {
                        statusNumber = BgTaskStateEnum.UNREAD.getNumber();
                    } else {
                        statusNumber = null;
                    }

                    // 是否来自超链接查看（只读状态）
                    if (isFromHyperLink(reportProcessId)) {
                        statusNumber = BgTaskStateEnum.REPORT_LINK_READONLY.getNumber();
                    }
                    // With BG013 off only the status name is hidden; the color is still set from
                    // the status number.
                    statusName = isShowReportStatus ? BgTaskStateEnum.getNameByNumber(statusNumber) : null;
                    statusColor = BgTaskStateEnum.getColorByNumber(statusNumber);
                } else {
                    statusName = null;
                    statusColor = null;
                }

                CustomStatusTab customStatusTab = new CustomStatusTab();
                customStatusTab.setTabId(tab.getTabKey());
                customStatusTab.setTabName(tabName);
                customStatusTab.setTabStatusName(statusName);
                customStatusTab.setTabStatusBackColor(statusColor);
                customStatusTab.setShowClose(true);

                List<DynamicObject> reportStatus = reports.stream()
                        .filter(e -> reportProcessId == e.getLong("reportprocess")).collect(Collectors.toList());
                // When several status rows match one report process, any 50 wins over any 45, and
                // any 45 wins over any 40. Any other mix gets the default icon. If no row matches,
                // the tab gets no icon at all.
                if (CollectionUtils.isNotEmpty(reportStatus)) {//取色
                    if (reportStatus.stream().anyMatch(e -> 50 == e.getInt("status"))) {
                        customStatusTab.setIconClass("kdfont kdfont-jinzhi AqJLx0Mm _2QnPOn2h");
                        customStatusTab.setIconColor("#f56c6c");
                    } else if (reportStatus.stream().anyMatch(e -> 45 == e.getInt("status"))) {
                        customStatusTab.setIconClass("kdfont kdfont-bianji AqJLx0Mm _2QnPOn2h");
                        customStatusTab.setIconColor("#409EFF");
                    } else if (reportStatus.stream().anyMatch(e -> 40 == e.getInt("status"))) {
                        customStatusTab.setIconClass("kdfont kdfont-Toast-jinggao AqJLx0Mm _2QnPOn2h");
                        customStatusTab.setIconColor("#E6A23C");
                    } else {
                        customStatusTab.setIconClass("kdfont kdfont-danliexuanze AqJLx0Mm _2QnPOn2h");
                        customStatusTab.setIconColor("#5CB87A");
                    }
                }

                customStatusTabs.add(customStatusTab);
            }
            return customStatusTabs;
        }
        return new ArrayList<>(0);
    }

    /**
     * Initialises the status tab layout only once per control key. It also requires the status tab
     * to be on and a model id to be present.
     */
    private void initStatusTabs() {
        if (isOpenStatusTab() && IDUtils.isNotEmptyLong(getModelId())
                && !curCustomInitialized(getStatusTabControlKey())) {
            initStatusTabAp();
        }
    }

    /**
     * Refreshes only the currently selected tab. Central bills take the status from the bill info.
     * Other bills read eb_reportprocess for the current report process and stop if no row is
     * found. A status number with no matching enum leaves the tab unchanged.
     */
    private void updateReportTabStatus() {
        if (!isOpenStatusTab()) {
            return;
        }

        String statusTabControlKey = getStatusTabControlKey();
        String curSelStatusTabId = getCurSelStatusTabId(statusTabControlKey);

        // 获取报表状态
        String statusStr;
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
            statusStr = approveBillInfo.getStatus4Rpt();
        } else {
            DynamicObject query = QueryServiceHelper.queryOne("eb_reportprocess",
                    "status", new QFilter("id", "=", getReportProcessId()).toArray());
            if (query == null) {
                return;
            }
            statusStr = query.getString("status");
        }

        CustomStatusTab curSelStatusTab = getCustomStatusTabItemInfo(statusTabControlKey, curSelStatusTabId);
        BgTaskStateEnum status = BgTaskStateEnum.getEnumByNumber(statusStr);
        if (curSelStatusTab != null && status != null) {
            curSelStatusTab.setTabStatusName(status.getName());
            curSelStatusTab.setTabStatusBackColor(status.getColor());
            updateStatusTabs(statusTabControlKey, curSelStatusTab, curSelStatusTabId);
            // 更新当前报表状态
            TabInfo tabInfo = getTaskTabManager().searchTab(curSelStatusTab.getTabId());
            if (tabInfo != null) {
                // Re-cache the tab manager so the stored copy holds the new status.
                tabInfo.putUserObject("reportProcessStatus", status.getNumber());
                cacheTaskTabManager();
            }
        }
    }

    private String getStatusTabControlKey() {
        return "customcontrolap";
    }

    private boolean isOpenStatusTab() {
        return (boolean) getModel().getValue("isOpenStatusTab");
    }

    /**
     * The task list comes from page cache "myTaskList" as a Base64-serialized list, and nothing
     * opens when it is missing or empty. With no year selected, the period name is "" and the
     * period id is 0L. The modal's result returns through the "transfer_callback" close callback.
     */
    private void showTaskTransferDialog() {
        String listDataStr = getView().getPageCache().get("myTaskList");
        if (StringUtils.isEmpty(listDataStr)) {
            return;
        }
        List<TaskReportDto> myTaskList = (List<TaskReportDto>) SerializationUtils.deSerializeFromBase64(listDataStr);
        if (CollectionUtils.isEmpty(myTaskList)) {
            log.error("[showTaskTransferDialog] taskList is empty");
            return;
        }

        DynamicObject budgetPeriod = getModel().getDataEntity().getDynamicObject("year");
        String periodName = budgetPeriod == null ? "" : budgetPeriod.getString("name");
        List<TaskTransferDto> taskTransferList = BgTaskExecuteHelper.getTaskTransferList(myTaskList, periodName);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_transfertask_setting");
        Map<String, Object> paramMap = new HashMap<>(3);
        paramMap.put("modelId", getModelId());
        paramMap.put("periodId", budgetPeriod == null ? 0L : budgetPeriod.getLong("id"));
        paramMap.put("taskTransferList", taskTransferList);
        parameter.setCustomParam("taskParam", SerializationUtils.serializeToBase64(paramMap));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("转交设置", "BgTaskTransferFormPlugin_3", "epm-eb-formplugin", new Object[0]));
        parameter.setCloseCallBack(new CloseCallBack(this, "transfer_callback"));
        getView().showForm(parameter);
    }

    private void updateStateCount(){//更新各状态数量
        // Every label is reset to a zero count, with "lab_all" highlighted, before the cache is
        // read. A missing or empty task list therefore still leaves consistent zero labels.
        resetOtherLab("lab_all");
        for (String labKey : LAB_KEYS){
            Label label = getView().getControl(labKey);
            label.setText(ReportQueryStatusEnum.getMessage(labKey,0));
        }
        String listDataStr = getView().getPageCache().get("myTaskList");
        if (StringUtils.isEmpty(listDataStr)){
            return;
        }
        List<TaskReportDto> myTaskList = (List<TaskReportDto>) SerializationUtils.deSerializeFromBase64(listDataStr);
        if (CollectionUtils.isEmpty(myTaskList)){
            return;
        }
        Map<String,Integer> stateCountMap = BgTaskExecuteHelper.getStateCountMap(myTaskList,LAB_KEYS);
        for (String labKey : LAB_KEYS){
            ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
            if (enumByKey != null){
                // Counts are keyed by the enum number, not the label key. A label with no matching
                // enum keeps its zero text.
                Integer integer = stateCountMap.getOrDefault(enumByKey.getNumber(), 0);
                Label label = getView().getControl(labKey);
                label.setText(ReportQueryStatusEnum.getMessage(labKey,integer));
            }
        }
    }

    private void handleStatusLabVisible(List<String> reportStates) {
        //明细-查询条件的状态标签
        if (reportStates == null || reportStates.contains(ReportQueryStatusEnum.ALL.getNumber())) {
            getView().setVisible(true, LAB_KEYS);
            resetOtherLab("lab_all");
        } else {
            getView().setVisible(false, LAB_KEYS);
            List<String> keys = new ArrayList<>(reportStates.size());
            for (String reportState : reportStates) {
                String keyByNumber = ReportQueryStatusEnum.getKeyByNumber(reportState);
                keys.add(keyByNumber);
            }
            getView().setVisible(true, keys.toArray(new String[0]));
        }
    }

    private void clickStatusLab(String labKey){//点击标签
        resetOtherLab(labKey);
        fillEntryEntity(labKey);
    }

    /**
     * 重置其他标签状态
     */
    private void resetOtherLab(String key){
        // Exactly one label, the one equal to key, gets "themeColor"; every other label gets
        // "#212121".
        for (String labKey : LAB_KEYS){
            if (!key.equals(labKey)) {
                setLabelForceColor(labKey, "#212121");
            } else {
                setLabelForceColor(labKey, "themeColor");
            }
        }
    }

    private void setLabelForceColor(String oldKey, String colorCode) {
        Map<String, Object> oldMap = new HashMap(1);
        oldMap.put("fc", colorCode);
        getView().updateControlMetadata(oldKey, oldMap);
    }

    private void fillEntryEntity(String labKey) {
        // Rows are cleared before the cache is checked, so a missing or empty task list leaves the
        // grid empty.
        getModel().deleteEntryData("entryentity");
        String listDataStr = getView().getPageCache().get("myTaskList");
        if (StringUtils.isEmpty(listDataStr)) {
            return;
        }
        List<TaskReportDto> myTaskList = (List<TaskReportDto>) SerializationUtils.deSerializeFromBase64(listDataStr);
        if (CollectionUtils.isEmpty(myTaskList)) {
            return;
        }
        // The return value is not used, so filtering acts on the deserialized list itself. The
        // cached string in "myTaskList" is not rewritten.
        BgTaskExecuteHelper.filterMyTaskList(myTaskList,labKey);
        Map<String, Set<Integer>> colorMap = new HashMap<>(myTaskList.size());
        // Rows are created between beginInit and endInit, and the grid is then redrawn with
        // updateView. getTableValueSetter fills colorMap, so it must run before setStateColor
        // reads that map.
        getModel().beginInit();
        TableValueSetter setter = BgTaskExecuteHelper.getTableValueSetter(myTaskList, colorMap);
        setStateColor(colorMap);
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", setter);
        getModel().endInit();

        getView().updateView("entryentity");
    }

    private void setStateColor(Map<String, Set<Integer>> colorMap) {
        List<CellStyle> styleList = BgTaskExecuteHelper.getStyleList(colorMap);
        if (CollectionUtils.isEmpty(styleList)) {
            return;
        }

        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.setCellStyle(styleList);
    }
    @Override
    public Long getApproveBillId() {
        // Quick approval uses the default from ApproveBillEditSupport; otherwise the id is read
        // from the view by ApproveOptimization.
        if (isApproveBill()) {
            //快速审核
            return ApproveBillEditSupport.super.getApproveBillId();
        }
        //审核管理
        return ApproveOptimization.getInstance().getApproveId(getView());
    }

    /**
     * Returns null unless the approval bill exists and is a central bill.
     */
    private String getCentralBillStatus() {
        String status = null;
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
            status = approveBillInfo.getStatus4Rpt();
        }
        return status;
    }

    @Override
    public void afterCommitRpt(Object returnData){
        // Null return data does nothing. The list, status panel and task tree are refreshed before
        // any message is shown. The task tree's second argument is true only for the "batchCommit"
        // submit type.
        if (returnData != null) {
            RptSubmitResult returnDataMap = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
            String operationResultStr = returnDataMap.getOpResult();
            clickRefresh();
            refreshStatusPanel();
            refreshTaskTree(true, "batchCommit".equals(returnDataMap.getSubmitType()));
            // Shows the operation result when one was returned, otherwise a plain success notice.
            // A passive commit message, if any, is shown in addition.
            if (operationResultStr != null) {
                OperationResult operationResult = SerializationUtils.fromJsonString(operationResultStr, OperationResult.class);
                getView().showOperationResult(operationResult);
            }else {
                getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin", new Object[0]));
            }
            String passiveCommitMsg = returnDataMap.getPassiveCommitMsg();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(passiveCommitMsg)) {
                getView().showMessage("", passiveCommitMsg, MessageTypes.Default);
            }
        }
    }

    @Override
    public void checkViewPermPreOpen(PreOpenFormEventArgs e) {
        FormShowParameter fs = (FormShowParameter) e.getSource();
        String parentFormId = fs.getParentFormId();
        // 从添加行页面打开时跳过查看权限校验
        if ("bgm_adjust_addrow".equals(parentFormId)) {
            return;
        }
        super.checkViewPermPreOpen(e);
    }

    private boolean isRptReadonly() {
        // A cached "rptreadonly" value takes precedence. Otherwise the template decides: the
        // report is read-only only when the template itself is not read-only and its rptreadonly
        // flag is set. With no template the report is not read-only.
        String rptReadOnly = getPageCache().get("rptreadonly");
        if (StringUtils.isEmpty(rptReadOnly)) {
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            if (templateDynamicObj == null) {
                rptReadOnly = "0";
            } else {
                boolean isRptReadOnly = !templateDynamicObj.getBoolean("isreadonly") && templateDynamicObj.getBoolean("rptreadonly");
                rptReadOnly = isRptReadOnly ? "1" : "0";
            }

        }
        return "1".equals(rptReadOnly);
    }
}
