// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.pojo.NotificationException;

public class NotificationUtils {

    public static void showNotification(Object view, NotificationException notificationException) {
    }
}
