/*
 * Moves budget tasks from their current executors to one chosen receiver. The opener passes custom
 * params: "taskParam" (a Base64 list of task DTOs), "source", and optionally "canSelectExecutors"
 * (a Base64 set of user ids). On OK, click works out which executors are replaced
 * (getOldExecutors), then swaps them for the receiver in decompose records, approve bills, task
 * process rows (updateTaskExecutor) and dispatch records, in that order. It then writes an
 * operation log and sends a message to the receiver on a thread pool. The transfer_users field is
 * shown only when the source is "taskDecompose".
 */
package kd.epm.eb.formplugin.task;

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
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.common.utils.task.TaskDispatchService;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;

/**
 * 任务转交
 */
public class BgTaskTransferSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Registers the OK button for clicks and this plugin as the F7 listener of transfer_users, so
     * beforeF7Select can narrow that field's choices.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        BasedataEdit executors = this.getControl("transfer_users");
        executors.addBeforeF7SelectListener(this);
    }

    /**
     * When exactly one selectable executor is passed in, it is preset in transfer_users so the
     * user need not pick; with none or several the field stays empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
        //预算编制任务分解入口显示
        this.getView().setVisible("taskDecompose".equals(source), "transfer_users");
        String canSelectExecutors = (String) this.getView().getFormShowParameter().getCustomParam("canSelectExecutors");
        if (StringUtils.isNotEmpty(canSelectExecutors)) {
            //只有一个可选执行人时，默认设置执行人
            Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(canSelectExecutors);
            if (CollectionUtils.isNotEmpty(ids) && ids.size() == 1) {
                this.getModel().setValue("transfer_users", ids.toArray());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // "receiver.id" reads 0 when no receiver is picked, and that is rejected before any
            // data is changed.
            Long receiverId = (Long) this.getModel().getDataEntity().getLong("receiver.id");
            if (receiverId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择接收人", "BgTaskTransferSettingPlugin_8", "epm-eb-formplugin", new Object[0]));
            }
            String taskParam = (String) this.getView().getFormShowParameter().getCustomParam("taskParam");
            List<TaskTransferDto> taskList = (List<TaskTransferDto>) SerializationUtils.deSerializeFromBase64(taskParam);
            // Keys are "taskId_orgId", e.g. task 101 in org 7 gives "101_7"; the set collapses
            // duplicate pairs, and the same keys drive both the decompose query and the dispatch
            // update, while package names are deduplicated for the log and message text.
            Set<String> taskPackageNameSet = new HashSet<>(taskList.size());
            Set<String> taskOrgSet = new HashSet<>(taskList.size());
            for (TaskTransferDto value : taskList) {
                Long orgId = value.getOrgId();
                Long taskId = value.getTaskId();
                taskOrgSet.add(taskId + "_" + orgId);
                taskPackageNameSet.add(value.getTaskPackageName());
            }

            //转交原因
            OrmLocaleValue localeValue = (OrmLocaleValue) this.getModel().getValue("transfer_reason");
            // An empty reason becomes "" so the log and message text never show null.
            String transferReason = localeValue.getLocaleValue() == null ? "" : localeValue.getLocaleValue();
            String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
            TaskDecomposeService taskDecomposeService = TaskDecomposeService.getInstance();
            List<Long> decomposeIds = taskDecomposeService.queryDecomposeByTaskAndOrg(taskOrgSet);
            //被转交人
            Set<Long> oldExecutors = getOldExecutors(taskList, source);
            // The id list returned by updateDecompose, not the queried decomposeIds, is what the
            // approve bill update receives, so these two calls must stay in this order.
            List<Long> updateDecomposeIds = taskDecomposeService.updateDecompose(oldExecutors, receiverId, decomposeIds);
            taskDecomposeService.updateApproveBill(updateDecomposeIds, receiverId, oldExecutors);
            // Every update in this block replaces the same oldExecutors set with the receiver, so
            // the decompose, bill, task process and dispatch records end up with matching
            // executors.
            updateTaskExecutor(taskList, receiverId, oldExecutors);
            TaskDispatchService.getInstance().updateTaskDispatchExecutors(oldExecutors, receiverId, taskOrgSet);

            String taskPackageNames = String.join(",", taskPackageNameSet);
            //保存操作记录
            saveLog(taskPackageNames, receiverId, transferReason);
            //发送消息通知
            EpmThreadPools.CommPools.execute(() -> sendMessage(taskPackageNames, receiverId, transferReason));
            // The parent form receives "success" so it can react to the completed transfer before
            // this dialog closes.
            this.getView().returnDataToParent("success");
            this.getView().close();
        }
    }

    /**
     * The receiver name falls back to "" when no user info is found; the four arguments fill %1$s
     * to %4$s in order: current user, comma-joined package names, receiver name and reason.
     */
    private void saveLog(String taskPackageNames, Long receiverId, String transferReason) {
        UserInfo receiverUser = UserUtils.getUserInfo(receiverId);
        String receiverUserName = receiverUser == null ? "" : receiverUser.getName();
        writeLog(
                null,
                "save",
                new MultiLangEnumBridge("任务转交", "BgTaskTransferSettingPlugin_4", "epm-eb-formplugin"),
                new MultiLangEnumBridge("%1$s将%2$s的任务转交给%3$s，转交原因：%4$s", "BgTaskTransferFormPlugin_6", "epm-eb-formplugin"),
                new String[]{RequestContext.get().getUserName(), taskPackageNames, receiverUserName, transferReason});
    }

    /**
     * Builds a message for the receiver alone, with the current user as sender and the current
     * time as send time; the content placeholders %1 to %3 take the current user name, the package
     * names and the reason.
     */
    private void sendMessage(String taskPackageNames, Long receiverId, String transferReason) {
        ILocaleString title = new LocaleString();
        title.setLocaleValue(ResManager.loadKDString("预算编制任务转交确认", "BgTaskTransferSettingPlugin_2",
                "epm-eb-formplugin", new Object[0]));
        ILocaleString content = new LocaleString();
        content.setLocaleValue(ResManager.loadResFormat("%1将%2的任务转交给你，转交原因：%3。",
                "BgTaskTransferSettingPlugin_3", "epm-eb-formplugin",
                new Object[]{RequestContext.get().getUserName(), taskPackageNames, transferReason}));
        ILocaleString tag = new LocaleString();
        tag.setLocaleValue(ResManager.loadKDString("任务转交", "BgTaskTransferSettingPlugin_4",
                "epm-eb-formplugin", new Object[0]));
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(receiverId);
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(content);
        messageInfo.setUserIds(userIds);
        messageInfo.setSenderId(UserUtils.getUserId());
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setMessageTag(tag);
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * From "taskDecompose" the replaced executors are the ones picked in transfer_users, and an
     * empty pick is rejected; from any other source they are the union of every task's
     * comma-separated id string, e.g. "3,5" and "5,8" give {3,5,8}, with null or empty strings
     * skipped.
     */
    private Set<Long> getOldExecutors(List<TaskTransferDto> taskList, String source) {
        Set<Long> oldExecutorIds = new HashSet<>(16);
        if ("taskDecompose".equals(source)) {
            DynamicObjectCollection executors = (DynamicObjectCollection) this.getModel().getValue("transfer_users");
            if (CollectionUtils.isEmpty(executors)) {
                throw new KDBizException(ResManager.loadKDString("请先选择执行人", "BgTaskTransferSettingPlugin_7", "epm-eb-formplugin", new Object[0]));
            }
            for (DynamicObject executor : executors) {
                oldExecutorIds.add(executor.getLong("fbasedataid_id"));
            }
        } else {
            Set<String> executors = taskList.stream().map(TaskTransferDto::getExecutorIds)
                    .collect(Collectors.toSet());
            for (String executorIdStr : executors) {
                if (StringUtils.isEmpty(executorIdStr)) {
                    continue;
                }
                String[] executorIdArr = executorIdStr.split(",");
                Set<String> taskExecutorIds = Arrays.stream(executorIdArr).collect(Collectors.toSet());
                for (String executorId : taskExecutorIds) {
                    oldExecutorIds.add(Long.valueOf(executorId));
                }
            }
        }
        return oldExecutorIds;
    }

    /**
     * For each task and org pair, loads the matching eb_taskprocess rows and rewrites their
     * executors: old ids are dropped and the receiver is added, e.g. {3,4} with old {3} and
     * receiver 9 becomes {4,9}.
     */
    private void updateTaskExecutor(List<TaskTransferDto> taskList, Long receiverId, Set<Long> oldExecutorIds) {
        List<DynamicObject> taskProcessList = new ArrayList<>(16);
        for (TaskTransferDto taskTransferDto : taskList) {
            Long taskId = taskTransferDto.getTaskId();
            Long orgId = taskTransferDto.getOrgId();
            QFilter qFilter = new QFilter("task.id", "=", taskId);
            qFilter.and(new QFilter("org.id", "=", orgId));
            Map<Object, DynamicObject> taskProcessMap = BusinessDataServiceHelper.loadFromCache("eb_taskprocess", qFilter.toArray());
            for (DynamicObject taskProcess : taskProcessMap.values()) {
                DynamicObjectCollection executors = taskProcess.getDynamicObjectCollection("executors");
                Set<Long> updateExecutorIds = executors.stream()
                        .map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                        .collect(Collectors.toSet());
                // The collection is cleared and rebuilt from the id set, so a receiver who was
                // already an executor is not added twice.
                executors.clear();
                updateExecutorIds.removeIf(oldExecutorIds::contains);
                updateExecutorIds.add(receiverId);
                for (Long userid : updateExecutorIds) {
                    DynamicObject executor = executors.addNew();
                    executor.set("fbasedataid_id", userid);
                }
                taskProcessList.add(taskProcess);
            }
        }
        // All changed rows from every task are saved together in one call.
        SaveServiceHelper.save(taskProcessList.toArray(new DynamicObject[0]));
    }

    /**
     * When canSelectExecutors is given, the transfer_users lookup is limited to those user ids by
     * an "id in" filter; without it the lookup is not narrowed.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if ("transfer_users".equals(key)) {
            String canSelectExecutors = (String) this.getView().getFormShowParameter().getCustomParam("canSelectExecutors");
            if (StringUtils.isNotEmpty(canSelectExecutors)) {
                //只可选指定的执行人
                Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(canSelectExecutors);
                List<QFilter> customQFilters = event.getCustomQFilters();
                customQFilters.add(new QFilter("id", "in", ids));
            }
        }
    }
}
