/*
 * Scheduled job that sends one reminder message built from its job parameters: "executorid" holds
 * a Base64 set of user id strings, "sendid" an optional sender id and "message" the content. The
 * title, type, entity number and public account are fixed, and the message goes out through the
 * message center.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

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
 * 发送消息提醒的调度任务
 */
public class MessageCalTaskNew extends AbstractTask {

    /**
     * Keys of the job parameter map read in execute.
     */
    private static final String EXECUTORID = "executorid";

    private static final String SENDID = "sendid";

    private static final String MESSAGE = "message";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        MessageInfo messageInfo = new MessageInfo();
        String executorid = (String) map.get(EXECUTORID);

        ArrayList<Long> receiver = new ArrayList<>(16);
        // Without executorid the receiver list stays empty and the message is still sent; each id
        // string is parsed with Long.valueOf.
        if (StringUtils.isNotEmpty(executorid)) {
            Set<String> receiversList = (Set<String>) SerializationUtils.deSerializeFromBase64(executorid);
            receiversList.forEach((e) -> receiver.add(Long.valueOf(e)));
        }

        String sendId = (String) map.get(SENDID);
        String message = (String) map.get(MESSAGE);
        messageInfo.setContent(message);
        messageInfo.setUserIds(receiver);
        // An empty sendid falls back to the user of the current context as sender.
        if (StringUtils.isNotEmpty(sendId)) {
            messageInfo.setSenderId(Long.valueOf(sendId));
        } else {
            messageInfo.setSenderId(UserUtils.getUserId());
        }
        messageInfo.setTitle(ResManager.loadKDString("消息提醒", "BgTaskPersonRemindNewPlugin_4",
                "epm-eb-formplugin", new Object[0]));
        // Type, entity number and public account are the same for every reminder this job sends.
        messageInfo.setType("message");
        messageInfo.setEntityNumber("eb_task_msg_reminder");
        messageInfo.setPubaccNumber("systempubacc");
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}
