// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.message;

import java.util.List;

public class MessageUtils {

    public static MessageUtils get() {
        return null;
    }

    public void sendMessageWithSender(String entityNumber, String title, String content, List senders, Object messageType, Long userId, String tag) {
    }

    public static class MessageType {

        public static Object YUNZHIJIA;
    }
}
