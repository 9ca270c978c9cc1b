package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTaskOrg;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This is the list page for executing budget tasks. The left tree "tasktree" holds task lists,
 * organisations and subtasks, and each node id carries "_"-separated ids plus a trailing
 * one-character node type.
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener,
        EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp,
        ApproveBillEditSupport {

    private Long modelId = 0L;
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

}
