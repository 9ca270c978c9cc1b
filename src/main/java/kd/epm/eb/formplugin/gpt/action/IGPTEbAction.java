package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;
import kd.bos.form.IFormView;

public interface IGPTEbAction {

    default Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {
        return null;
    }

    default IFormView getFormView(String pageId, Map ret) {
        return null;
    }

    default String buildRedirectUrl(JSONObject paramObj, String pkId) {
        return null;
    }

    default String getYearTotal(JSONObject lastDataObj) {
        return null;
    }
}
