package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * An action the assistant asks the budget forms to run. doAction returns what the assistant
 * shows: "msginfo" (the message) and, for actions that open a page, "url".
 */
public interface IGPTEbAction {

    /**
     * Implementations fill "msginfo", and actions that open a page also fill "url".
     */
    Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams);

    /**
     * The open page the action works on. When it is not open, a message is put into ret and
     * null is returned.
     */
    default IFormView getFormView(String pageId, Map<String, String> ret) {
        IFormView current = SessionManager.getCurrent();
        // A missing current view and a null page id both count as a closed page.
        IFormView formView = current == null || pageId == null ? null : current.getView(pageId);
        if (formView == null) {
            ret.put("msginfo", ResManager.loadKDString("页面已关闭，请重新打开页面。", "IGPTEbAction_0", "epm-eb-formplugin"));
        }
        return formView;
    }

    /**
     * The URL that opens the form named in the request ("formId") for the cached data under pkId.
     */
    default String buildRedirectUrl(JSONObject paramObj, String pkId) {
        String domain = System.getProperty("domain.contextUrl");
        // Example: context "ctx", formId "f1" and pkId "9" give "ctx?formId=f1&pkId=9".
        return domain + "?formId=" + paramObj.getString("formId") + "&pkId=" + pkId;
    }

    /**
     * The year total of a prediction as text; empty when there is none.
     */
    default String getYearTotal(JSONObject dataObj) {
        // A missing key and an explicit null both give empty text, so callers can append the
        // result directly.
        if (dataObj == null || dataObj.get("yearTotal") == null) {
            return "";
        }
        return dataObj.getString("yearTotal");
    }
}
