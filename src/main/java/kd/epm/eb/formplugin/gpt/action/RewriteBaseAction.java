/*
 * Handles a GPT action that rewrites base data from one of two comparison sandboxes on the page's
 * form view, then returns a message and a redirect URL. doAction finds the form view, picks the
 * sandbox number and calls GptForecastService. It then fills a small map with msginfo and url, and
 * any exception swaps these for a failure message.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.forecast.gpt.GptForecastService;

import org.apache.commons.lang3.StringUtils;

public class RewriteBaseAction implements IGPTEbAction {

    private static final Log log = LogFactory.getLog(RewriteBaseAction.class);

    private static final String LOG_PREFIX = "EB-FORECAST-GPT";

    @Override
    public Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {

        Map<String, String> ret = new HashMap<>(2);

        final IFormView formView = getFormView(pageId, ret);

        // With no form view nothing is rewritten, and ret is returned as getFormView left it.
        if (formView == null) {
            return ret;
        }

        try {

            // The sandbox comes from the page params first, then from the JSON params, and
            // otherwise defaults to "2".
            String sandboxIndex = pageParams.get("sandbox");
            if (StringUtils.isBlank(sandboxIndex)) {
                sandboxIndex = paramObj.getString("sandbox");
                if (StringUtils.isBlank(sandboxIndex)) {
                    sandboxIndex = "2";
                }
            }
            int sandbox;
            try {
                // For example, " 1 " gives 1 and "3" is rejected with a message, while non-numeric
                // text such as "x" falls back to 2.
                sandbox = Integer.parseInt(sandboxIndex.trim());
                if (sandbox != 1 && sandbox != 2) {
                    ret.put("msginfo", ResManager.loadKDString("请选择对比方案中的一个。", "ForecastPlugin_52", "epm-eb-formplugin", new Object[0]));
                    return ret;
                }
            } catch (Exception e) {
                sandbox = 2;
            }

            // This runs before msginfo and url are set, so a failure here returns only the failure
            // message.
            GptForecastService.getInstance().rewriteBaseUseBox(sandbox, formView);

            // 标题
            final String sandboxStr = sandbox == 1 ?
                    ResManager.loadKDString("一", "ForecastPlugin_53", "epm-eb-formplugin", new Object[0]) :
                    ResManager.loadKDString("二", "ForecastPlugin_54", "epm-eb-formplugin", new Object[0]);
            // title is a format string whose %s receives the localized sandbox label.
            ret.put("msginfo", String.format(paramObj.getString("title"), sandboxStr));
            String pkId = paramObj.getString("pkId");
            if (StringUtils.isBlank(pkId)) {
                pkId = String.valueOf(System.currentTimeMillis());
            }

            // 打开页面
            ret.put("url", buildRedirectUrl(paramObj, pkId));

        } catch (Exception e) {

            ret.put("msginfo", String.format(ResManager.loadKDString("处理失败，原因：%s。", "ForecastPlugin_50", "epm-eb-formplugin", new Object[0]), e.getMessage()));
            log.error(e.getMessage(), e);
        }

        return ret;
    }
}
