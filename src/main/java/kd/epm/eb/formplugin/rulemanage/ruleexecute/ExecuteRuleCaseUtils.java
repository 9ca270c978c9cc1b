/*
 * Opens the rule-case list as a new tab of the main page, for either the current form or the older
 * one, and registers a callback that runs when that tab closes. open and openOld differ only in
 * the form id they pass, and both build the same show parameter in getListShowParameter.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * Opens the rule-case list (RuleExecCaseListPlugin, or the older case list); the request travels as
 * JSON in the custom parameters under its class name, where the list reads it back.
 */
public class ExecuteRuleCaseUtils {

    /**
     * Form id of the current rule-case list, used by open.
     */
    public static final String BILL_FORM_ID = "eb_ruleexeccase";

    /**
     * Form id of the older case list, used by openOld.
     */
    public static final String OLD_BILL_FORM_ID = "eb_executecase";

    public static void open(IFormView view, ExecuteRuleCasePojo executeRuleCasePojo, CloseCallBack closeCallBack) {
        view.showForm(getListShowParameter(view, BILL_FORM_ID, executeRuleCasePojo, closeCallBack));
    }

    public static void openOld(IFormView view, ExecuteRuleCasePojo executeRuleCasePojo, CloseCallBack closeCallBack) {
        view.showForm(getListShowParameter(view, OLD_BILL_FORM_ID, executeRuleCasePojo, closeCallBack));
    }

    private static ListShowParameter getListShowParameter(IFormView view, String billFormId,
                                                          ExecuteRuleCasePojo executeRuleCasePojo, CloseCallBack closeCallBack) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(billFormId);
        // Ties the list to the calling view, so the close callback is routed back to this view's
        // plug-in.
        listShowParameter.setParentPageId(view.getPageId());
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A null pojo is still serialized and stored under the key, so the list always finds the
        // parameter.
        listShowParameter.setCustomParam(ExecuteRuleCasePojo.class.getName(), JsonUtils.getJsonString(executeRuleCasePojo));
        listShowParameter.setCloseCallBack(closeCallBack);
        return listShowParameter;
    }
}
