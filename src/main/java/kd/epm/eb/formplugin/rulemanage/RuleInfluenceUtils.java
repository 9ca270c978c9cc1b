package kd.epm.eb.formplugin.rulemanage;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.RuleInfluenceModelPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * Opens the rule-influence page (RuleInfluencePlugin); the model travels as JSON in the custom
 * parameters under its class name, where that page reads it back.
 */
public class RuleInfluenceUtils {

    /**
     * This is the form id the page is registered under.
     */
    public static final String FORM_ID = "eb_rule_influence";

    /**
     * The form opens modal as a new page. There is no close callback, so nothing returns to the
     * caller.
     */
    public static void open(IFormView view, RuleInfluenceModelPojo ruleInfluenceModelPojo) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(FORM_ID);
        formShowParameter.setParentPageId(view.getPageId());
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(RuleInfluenceModelPojo.class.getName(), JsonUtils.getJsonString(ruleInfluenceModelPojo));
        view.showForm(formShowParameter);
    }
}
