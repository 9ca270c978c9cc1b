// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import kd.bos.form.CloseCallBack;
import kd.epm.eb.common.pojo.DynamicAlertPojo;

public class DynamicAlertUtils {

    public static void openDynamicAlert(Object view, DynamicAlertPojo dynamicAlertPojo, CloseCallBack closeCallBack) {
    }

    public static void openDynamicAlert(Object formView, Object dynamicAlertPojo) {
    }
}
