package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The scheduled task reminder (cloud-hub or SMS) that the reminder form and the supervision setting
 * create: it sends the job's message to its receivers with the job's notify type.
 * <p>
 * The supervision setting (param "plugin" = BgTaskSupervisionSetPlugin) passes the receivers as a JSON
 * array of user ids and sends as the system; the reminder form passes them as a Base64-serialized set
 * of user ids and the sender in "sendId".
 */
public class MessageCalTask extends AbstractTask {

    private static final String SUPERVISION_PLUGIN = "BgTaskSupervisionSetPlugin";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        boolean supervision = SUPERVISION_PLUGIN.equals(map.get("plugin"));
        String executorId = (String) map.get("executorid");
        List<Long> receivers = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(executorId)) {
            // The supervision setting sends a JSON list and the reminder form sends a
            // Base64-serialized collection. An empty executorid means no receivers at all.
            Collection<?> ids = supervision ? SerializationUtils.fromJsonString(executorId, List.class)
                    : (Collection<?>) SerializationUtils.deSerializeFromBase64(executorId);
            // Ids may come as numbers or strings, so each is turned into text before it is parsed.
            // A non-numeric id throws and no message is sent.
            ids.forEach(id -> receivers.add(Long.valueOf(String.valueOf(id))));
        }
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setUserIds(receivers);
        messageInfo.setContent((String) map.get("message"));
        messageInfo.setNotifyType((String) map.get("type"));
        messageInfo.setType("message");
        messageInfo.setPubaccNumber("systempubacc");
        if (supervision) {
            messageInfo.setTitle(ResManager.loadKDString("任务通知", "BgTaskSupervisionSetPlugin_2", "epm-eb-formplugin"));
            // A null sender leaves the message to be sent as the system.
            messageInfo.setSenderId(null);
            messageInfo.setEntityNumber("eb_messageandset");
        } else {
            String sendId = (String) map.get("sendId");
            messageInfo.setTitle(ResManager.loadKDString("消息提醒", "BgTaskPersonRemindNewPlugin_4", "epm-eb-formplugin"));
            // Without "sendId", the sender falls back to the user given by UserUtils.getUserId().
            messageInfo.setSenderId(StringUtils.isNotEmpty(sendId) ? Long.valueOf(sendId) : UserUtils.getUserId());
            messageInfo.setEntityNumber("eb_task_msg_reminder");
        }
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}
