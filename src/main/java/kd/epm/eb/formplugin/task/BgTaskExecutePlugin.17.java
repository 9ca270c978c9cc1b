package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTab;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTabAp;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务执行插件：多个报表切页，每个页签显示一个报表
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {

    private Long modelId = 0L;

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
}
