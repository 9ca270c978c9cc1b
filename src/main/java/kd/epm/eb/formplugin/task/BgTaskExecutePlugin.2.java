package kd.epm.eb.formplugin.task;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.business.userselect.TaskExecuteUserSelect;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
		BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
		EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {

	private static final String[] LAB_KEYS = new String[] { "lab_all", "lab_notprepared", "lab_prepared",
			"lab_submitted", "lab_checked", "lab_overdue", "lab_readonly", "lab_incomplete" };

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

}
