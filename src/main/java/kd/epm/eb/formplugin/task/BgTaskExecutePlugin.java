package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormDynamicReportProcess;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormFixReportProcess;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;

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

}
