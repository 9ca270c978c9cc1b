/*
 * Drives the form for a task transfer record, in which a transferring user hands their executor
 * role on tasks to another user. On display it fills the transfer user's avatar, phone,
 * department, company and position. It hides the approve and reject buttons unless the bill status
 * is "A". Approving first checks that every matching task process still lists the transfer user as
 * an executor and asks for confirmation if some do not. It then swaps the transfer user for the
 * new executor in task processes, decompositions, approval bills and dispatches, sets status "B",
 * logs the action and notifies the transfer user. Rejecting opens a reason dialog; its result sets
 * status "C" and sends the reason to the transfer user.
 */
package kd.epm.eb.formplugin.task;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.common.utils.task.TaskDispatchService;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class BgMyTaskTransferRecordPlugin extends AbstractFormPlugin {
    protected final static Log log = LogFactory.getLog(BgMyTaskTransferRecordPlugin.class);

    /**
     * These keys are both toolbar item keys for itemClick and control keys for setVisible.
     */
    private final static String BTN_AUDIT = "btn_audit";
    private final static String BTN_UNAUDIT = "btn_unaudit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Without this registration on the "toolbarap" toolbar, clicks on the approve and reject
        // buttons never reach itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 用户信息展示
        setUserInfo();

        // 单据状态不为A时隐藏审批操作按钮
        String billStatus = (String) this.getModel().getValue("billstatus");
        // Only "A" keeps the buttons. updateBillStatus writes "B" or "C", so a reopened bill that
        // was already approved or rejected shows no buttons.
        if (!"A".equals(billStatus)) {
            this.getView().setVisible(false, BTN_AUDIT, BTN_UNAUDIT);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if (BTN_AUDIT.equals(itemKey)) {
            // The transfer user is the person giving up the tasks; every check and replacement
            // below keys on this id.
            Long transferUserId = this.getModel().getDataEntity().getLong("transfer_user.id");

            DynamicObject[] taskProcessArr = getTaskProcessList();
            Set<String> auditTaskSet = new HashSet<>(taskProcessArr.length);
            // Collects "taskName-orgName" for each process whose executors no longer include the
            // transfer user. The set drops repeats, so the warning names each such pair once.
            for (DynamicObject taskProcess : taskProcessArr) {
                DynamicObjectCollection executors = taskProcess.getDynamicObjectCollection("executors");
                Set<Long> oldExecutorIds = executors.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toSet());
                if (!oldExecutorIds.contains(transferUserId)) {
                    String taskName = taskProcess.getString("task.name");
                    String orgName = taskProcess.getString("org.name");
                    auditTaskSet.add(taskName + "-" + orgName);
                }
            }
            if (!auditTaskSet.isEmpty()) {
                String msg = String.join(",", auditTaskSet);
                // The confirm box carries callback id "pass_confirm", so confirmCallBack can
                // resume with doPass after the user answers.
                this.getView().showConfirm(ResManager.loadResFormat("任务：%1，执行人已变更，无法转交。", "BgMyTaskTransferRecordPlugin_8", "epm-eb-formplugin", msg), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("pass_confirm", this));
            } else {
                doPass();
            }
        } else if (BTN_UNAUDIT.equals(itemKey)) {
            // Opens the modal reject dialog; its return value is used as the rejection reason in
            // closedCallBack under "reject_callback".
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("eb_tasktransfer_reject");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("驳回说明", "BgMyTaskTransferRecordPlugin_1", "epm-eb-formplugin"));
            parameter.setCloseCallBack(new CloseCallBack(this, "reject_callback"));
            this.getView().showForm(parameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        Object returnData = closedCallBackEvent.getReturnData();
        // A null result means the dialog was closed without submitting, so the status stays
        // unchanged and no message is sent.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if ("reject_callback".equals(actionId)) {
            // 单据状态更新为驳回
            this.updateBillStatus(false);

            // 隐藏审批按钮
            this.getView().setVisible(false, BTN_AUDIT, BTN_UNAUDIT);

            this.getView().showSuccessNotification(ResManager.loadKDString("驳回成功。", "BgMyTaskTransferRecordPlugin_7", "epm-eb-formplugin"));

            // The names are read on the form thread before the pool task runs, and the returned
            // data is passed on as the reason string.
            String taskPackageNames = getTaskPackageNames();
            // 通知转交人
            EpmThreadPools.CommPools.execute(() -> sendMessage(false, taskPackageNames, (String) returnData));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        // 确认后继续执行同意
        if ("pass_confirm".equals(callBackId) && MessageBoxResult.Yes == result) {
            doPass();
        }
    }

    // 单据状态更新
    private void updateBillStatus(boolean isPass) {
        // 获取单据信息
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Saves at once: "B" for approved, "C" for rejected. Either value hides the buttons on
        // later displays.
        dataEntity.set("billstatus", isPass ? "B" : "C");
        SaveServiceHelper.save(new DynamicObject[] {dataEntity});
    }

    private void doPass() {
        // Executors are replaced before the status becomes "B", so a failure in these updates
        // leaves the bill still approvable.
        updateTaskExecutor();
        updateTaskDecoExecutor();

        // 单据状态更新为通过
        this.updateBillStatus(true);

        // 隐藏审批按钮
        this.getView().setVisible(false, BTN_AUDIT, BTN_UNAUDIT);

        this.getView().showSuccessNotification(ResManager.loadKDString("同意成功。", "BgMyTaskTransferRecordPlugin_6", "epm-eb-formplugin"));

        String taskPackageNames = getTaskPackageNames();

        // 记录操作日志
        this.saveLog(taskPackageNames);

        // 通知转交人
        EpmThreadPools.CommPools.execute(() -> sendMessage(true, taskPackageNames,""));
    }

    // 获取转交的任务包
    private String getTaskPackageNames() {
        DynamicObjectCollection entityRows = this.getModel().getEntryEntity("entryentity");
        Set<String> taskPackageNameSet = new HashSet<>(entityRows.size());
        // Duplicate packages collapse, e.g. rows P1, P1 and P2 give "P1" and "P2" joined by a
        // comma. HashSet order is not fixed.
        for (DynamicObject entityRow : entityRows) {
            taskPackageNameSet.add(entityRow.getString("task_package.name"));
        }
        return String.join(",", taskPackageNameSet);
    }

    // 记录操作日志
    private void saveLog(String taskPackageNames) {
        Long transferUserId = this.getModel().getDataEntity().getLong("transfer_user.id");
        UserInfo transferUser = UserUtils.getUserInfo(transferUserId);
        // If no user info is found, the log shows an empty name instead of failing.
        String transferUserName = transferUser == null ? "" : transferUser.getName();

        // 记录操作日志
        writeLog(null, "save",
            new MultiLangEnumBridge("我执行的任务转交", "BgMyTaskTransferRecordPlugin_9", "epm-eb-formplugin"),
            new MultiLangEnumBridge("%1$s同意了%2$s转交的任务%3$s", "BgMyTaskTransferRecordPlugin_10", "epm-eb-formplugin"),
            new String[] {RequestContext.get().getUserName(),
                         transferUserName, taskPackageNames});
    }

    // 更新任务执行人
    private void updateTaskExecutor() {
        Long transferUserId = this.getModel().getDataEntity().getLong("transfer_user.id");
        Long executorId = this.getModel().getDataEntity().getLong("executor.id");

        DynamicObject[] taskProcessArr = getTaskProcessList();
        for (DynamicObject taskProcess : taskProcessArr) {
            DynamicObjectCollection executors = taskProcess.getDynamicObjectCollection("executors");
            Set<Long> oldExecutorIds = executors.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toSet());
            // remove returns false when the transfer user is absent. Such a process is skipped
            // unchanged but is still passed to the save below.
            if (!oldExecutorIds.remove(transferUserId)) {
                log.info("[BgMyTaskTransferRecordPlugin] taskProcess#{} old executors not contains transferUser#{}", taskProcess.getLong("id"), transferUserId);
                continue;
            }

            // 清除执行人分录并重新赋值
            executors.clear();
            oldExecutorIds.add(executorId);
            for (Long userid : oldExecutorIds) {
                DynamicObject executor = executors.addNew();
                executor.set("fbasedataid_id", userid);
            }
        }
        // All loaded processes are saved in one call, including the skipped ones.
        SaveServiceHelper.save(taskProcessArr);
    }

    // 更新任务分解中执行人
    private void updateTaskDecoExecutor() {
        Long transferUserId = this.getModel().getDataEntity().getLong("transfer_user.id");
        Long executorId = this.getModel().getDataEntity().getLong("executor.id");

        DynamicObjectCollection entityRows = this.getModel().getEntryEntity("entryentity");
        Set<String> taskOrgSet = new HashSet<>(entityRows.size());

        for (DynamicObject entityRow : entityRows) {
            Long taskId = entityRow.getLong("task.id");
            Long orgId = entityRow.getLong("entity.id");
            // Keys are "taskId_orgId", for example task 10 and org 20 give "10_20". This keeps
            // exact pairs, as getTaskProcessList does.
            taskOrgSet.add(taskId + "_" + orgId);
        }

        // The same one-element set of old executors is passed to the decomposition and dispatch
        // updates.
        Set<Long> oldExecutors = new HashSet<>(1);
        oldExecutors.add(transferUserId);

        // 变更任务分解数据中的执行人
        TaskDecomposeService taskDecomposeService = TaskDecomposeService.getInstance();
        // The decomposition ids found for the exact pairs drive both the decomposition update and
        // the approval bill update.
        List<Long> decomposeIds = taskDecomposeService.queryDecomposeByTaskAndOrg(taskOrgSet);
        taskDecomposeService.updateDecompose(oldExecutors, executorId, decomposeIds);
        taskDecomposeService.updateApproveBill(decomposeIds, executorId, Sets.newHashSet(transferUserId));

        // 更换任务分派中的执行人
        TaskDispatchService.getInstance().updateTaskDispatchExecutors(oldExecutors, executorId, taskOrgSet);
    }

    // 设置转交用户信息到表单
    private void setUserInfo() {
        DynamicObject user = (DynamicObject) this.getModel().getValue("transfer_user");
        // Without a transfer user, every info control keeps its default.
        if (user == null) {
            return;
        }
        Long userId = user.getLong("id");
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(userId);
        // The avatar map is keyed by user id, so the single id is looked up again to get its path.
        Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(userIds, true);
        Image pic = getControl("userpic");
        pic.setUrl(userPics.get(userId));

        String phone = user.getString("phone");
        Label phoneLab = getControl("lab_phone");
        phoneLab.setText(phone);

        DynamicObjectCollection entryColl = user.getDynamicObjectCollection("entryentity");
        // Department and position come only from the first row of the user's entry entity.
        // Returning early leaves the department, company and position labels unset.
        if (entryColl.isEmpty()) return;

        DynamicObject department = ((DynamicObject)entryColl.get(0)).getDynamicObject("dpt");
        if (department == null) return;

        Label deptLab = getControl("lab_dept");
        deptLab.setText(department.getString("name"));

        // The company is looked up from the department id; a null result leaves the company label
        // empty.
        Map<String,Object> company = OrgUnitServiceHelper.getCompanyfromOrg(department.getLong("id"));
        if (company != null) {
            Label companyLab = getControl("lab_company");
            companyLab.setText((String) company.get("name"));
        }

        String position = ((DynamicObject)entryColl.get(0)).getString("position");
        if (position != null) {
            Label positionLab = getControl("lab_position");
            positionLab.setText(position);
        }
    }

    // 转交任务后向转交人发送消息
    private void sendMessage(boolean isPass, String taskPackageNames, String rejectReason) {
        ILocaleString title = new LocaleString();
        // 预算编制任务转交结果
        title.setLocaleValue(ResManager.loadKDString("预算编制任务转交结果", "BgMyTaskTransferRecordPlugin_2", "epm-eb-formplugin"));

        StringBuilder msgContent = new StringBuilder();
        if (isPass) {
            // Names the approving user and the transferred packages; the rejection text below adds
            // the reason on a new line.
            msgContent.append(ResManager.loadResFormat("%1同意了%2的任务转交", "BgMyTaskTransferRecordPlugin_3", "epm-eb-formplugin", RequestContext.get().getUserName(), taskPackageNames));
        } else {
            msgContent.append(ResManager.loadResFormat("%1驳回了%2的任务转交", "BgMyTaskTransferRecordPlugin_4", "epm-eb-formplugin", RequestContext.get().getUserName(), taskPackageNames)).append("\n");
            msgContent.append(ResManager.loadResFormat("驳回原因：%1", "BgMyTaskTransferRecordPlugin_5", "epm-eb-formplugin", rejectReason));
        }

        ILocaleString content = new LocaleString();
        content.setLocaleValue(msgContent.toString());

        ILocaleString tag = new LocaleString();
        tag.setLocaleValue(ResManager.loadKDString("任务转交", "BgTaskTransferSettingPlugin_4", "epm-eb-formplugin"));

        // The only recipient is the transfer user, and the sender is the user acting on this form.
        Long transferUserId = this.getModel().getDataEntity().getLong("transfer_user.id");
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(transferUserId);

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(content);
        messageInfo.setUserIds(userIds);
        messageInfo.setSenderId(UserUtils.getUserId());
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setMessageTag(tag);

        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    private DynamicObject[] getTaskProcessList() {
        DynamicObjectCollection entityRows = this.getModel().getEntryEntity("entryentity");
        Set<Long> taskIds = new HashSet<>(entityRows.size());
        Set<Long> orgIds = new HashSet<>(entityRows.size());
        Set<String> taskOrgSet = new HashSet<>(entityRows.size());
        // Gathers task ids and org ids separately for the query, and their exact pairs for the
        // filter that follows.
        for (DynamicObject entityRow : entityRows) {
            Long taskId = entityRow.getLong("task.id");
            taskIds.add(taskId);
            Long orgId = entityRow.getLong("entity.id");
            orgIds.add(orgId);
            taskOrgSet.add(taskId + "_" + orgId);
        }
        // Only the entry rows' own (task, org) pairs are kept, as in updateTaskDecoExecutor.
        QFilter qFilter = new QFilter("task.id", "in", taskIds);
        qFilter.and(new QFilter("org.id", "in", orgIds));

        // The "in" filters match any task with any org. Entry pairs (1,10) and (2,20) can load
        // processes for (1,20) and (2,10), and the pair check drops those.
        return Arrays.stream(BusinessDataServiceHelper.load("eb_taskprocess", "task.id,task.name,org.id,org.name,executors", qFilter.toArray()))
                .filter(process -> taskOrgSet.contains(process.getLong("task.id") + "_" + process.getLong("org.id"))).toArray(DynamicObject[]::new);
    }
}
