/*
 * Runs one scheduled data collection for an execute scheme. execute reads the scheme and model ids
 * from the job parameters and stops early when either is missing; otherwise it clears
 * GlobalVar.fetch, hands the single scheme id to DataGatherRunService, and then, if asked,
 * messages the supervisors. Progress 100 is reported on both the early exit and the normal end. An
 * exception from the run skips both the message and that report.
 */
package kd.epm.eb.formplugin.dataAcquisition.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.epm.eb.business.dataGather.service.DataGatherRunService;
import kd.epm.eb.common.utils.datagather.GlobalVar;

import org.apache.commons.collections4.MapUtils;

/**
 * 执行数据采集定时任务：由采集执行方案启用时创建的调度作业按计划调起（参数见
 * ExecuteCollectionListPlugin.createJob：executeId、modelId、remind、supervisors、senderId）。
 */
public class ExecuteCollectionTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ExecuteCollectionTask.class);

    /**
     * Runs the data gathering of the execute scheme without a hand-call parameter (the scheduled
     * run), then, when the scheme asks for a reminder, sends the supervisors a message.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // MapUtils.getLong gives null when the key is absent or its value cannot be read as a
        // number; the check below treats that as nothing to run.
        Long executeId = MapUtils.getLong(map, "executeId");
        Long modelId = MapUtils.getLong(map, "modelId");
        if (executeId == null || modelId == null) {
            log.info("ExecuteCollectionTask: executeId or modelId is missing, nothing to run.");
            feedbackProgress(100);
            return;
        }
        GlobalVar.fetch.remove();
        DataGatherRunService.getInstance().doDataGatherRun(modelId, new ArrayList<>(Collections.singletonList(executeId)), null);
        // getBooleanValue reads a missing or null remind as false, so no message goes out unless
        // the job sets it.
        if (MapUtils.getBooleanValue(map, "remind")) {
            sendMessage(map.get("supervisors"), MapUtils.getLong(map, "senderId"));
        }
        feedbackProgress(100);
    }

    /**
     * Takes a receiver id from the fbasedataid_id value of each DynamicObject entry of supervisors
     * and skips other entries. For example, two entries holding 1001 and 1002 give receivers
     * [1001, 1002]. A supervisors value that is not Iterable leaves the list empty, and the
     * message is still sent.
     */
    private void sendMessage(Object supervisors, Long senderId) {
        List<Long> receiver = new ArrayList<>(16);
        if (supervisors instanceof Iterable) {
            for (Object supervisor : (Iterable<?>) supervisors) {
                if (supervisor instanceof DynamicObject) {
                    receiver.add(((DynamicObject) supervisor).getLong("fbasedataid_id"));
                }
            }
        }
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTitle(ResManager.loadKDString("执行数据采集", "ExecuteCollectionTask_0", "epm-eb-formplugin"));
        messageInfo.setContent(ResManager.loadKDString("有一个正在执行的数据采集，请查看。", "ExecuteCollectionTask_1", "epm-eb-formplugin"));
        messageInfo.setUserIds(receiver);
        messageInfo.setSenderId(senderId);
        messageInfo.setType("message");
        messageInfo.setEntityNumber("eb_collectionexecute");
        messageInfo.setNotifyType("sms");
        messageInfo.setPubaccNumber("systempubacc");
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}
