// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static Long sendMessage(MessageInfo messageInfo) {
        return null;
    }

    public static Map<String, Object> batchSendMessages(List messageInfos) {
        return null;
    }
}
