package kd.epm.eb.formplugin.rulemanage;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.RuleReleaseAlertPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * Opens the release alert page (RuleReleaseAlertPlugin); the alert travels as JSON in the custom
 * parameters under its class name, where that page reads it back.
 */
public class RuleReleaseAlertUtils {

    public static final String FORM_ID = "eb_rule_release_alert";

    /**
     * The form opens modal as a new page; closeCallBack receives its result on close.
     */
    public static void open(IFormView view, RuleReleaseAlertPojo ruleReleaseAlertPojo, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(FORM_ID);
        formShowParameter.setParentPageId(view.getPageId());
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(RuleReleaseAlertPojo.class.getName(), JsonUtils.getJsonString(ruleReleaseAlertPojo));
        formShowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formShowParameter);
    }
}
