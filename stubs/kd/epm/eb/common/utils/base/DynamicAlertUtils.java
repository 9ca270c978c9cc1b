// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import kd.bos.form.CloseCallBack;
import kd.epm.eb.common.pojo.DynamicAlertPojo;

public class DynamicAlertUtils {

    /** Shows the alert page (eb_dynamic_alert), its content as JSON under the pojo's class name, where that page reads it. */
    public static void openDynamicAlert(Object view, DynamicAlertPojo dynamicAlertPojo, CloseCallBack closeCallBack) {
        kd.bos.form.FormShowParameter formShowParameter = new kd.bos.form.FormShowParameter();
        formShowParameter.setFormId("eb_dynamic_alert");
        formShowParameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        formShowParameter.setCustomParam(DynamicAlertPojo.class.getName(), JsonUtils.getJsonString(dynamicAlertPojo));
        formShowParameter.setCloseCallBack(closeCallBack);
        ((kd.bos.form.IFormView) view).showForm(formShowParameter);
    }

    public static void openDynamicAlert(Object formView, Object dynamicAlertPojo) {
    }
}
