// Stand-in, not the real class: sendMessage prints the message ([message sent]) and keeps it in SENT; the rest are plain defaults.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static final List<MessageInfo> SENT = new java.util.ArrayList<>();

    public static Long sendMessage(MessageInfo messageInfo) {
        SENT.add(messageInfo);
        System.out.println("[message sent] to " + messageInfo.getUserIds() + " (" + messageInfo.getNotifyType() + ") "
                + messageInfo.getTitle() + ": " + messageInfo.getContent());
        return (long) SENT.size();
    }

    public static Map<String, Object> batchSendMessages(List messageInfos) {
        return null;
    }
}
