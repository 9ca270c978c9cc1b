// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.message;

import java.util.List;

public class MessageUtils {

    public static MessageUtils get() {
        return null;
    }

    public void sendMessageWithSender(String string, String string2, String string3, List senders, Object object, Long userId, String string4) {
    }

    public static class MessageType {

        public static Object YUNZHIJIA;
    }
}
