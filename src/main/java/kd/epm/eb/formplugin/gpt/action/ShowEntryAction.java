/*
 * Handles a GPT action that caches a table head and data from the JSON params, then returns the
 * title as the message along with a redirect URL. Both cache entries and the URL share one pkId,
 * which falls back to the current time when none is given.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.CacheServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ShowEntryAction implements IGPTEbAction{

    private static final Log log = LogFactory.getLog(ShowEntryAction.class);

    private static final String LOG_PREFIX = "EB-FORECAST-GPT";

    @Override
    public Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {

        Map<String, String> ret = new HashMap<>(2);
        try {
            String pkId = paramObj.getString("pkId");
            if (StringUtils.isBlank(pkId)) {
                pkId = String.valueOf(System.currentTimeMillis());
            }

            final String url = buildRedirectUrl(paramObj, pkId);

            // The keys embed the same pkId used for the URL, which ties the cached head and data
            // to that redirect.
            CacheServiceHelper.put("gptDynamicCache:head:" + pkId, paramObj.getString("head"));
            CacheServiceHelper.put("gptDynamicCache:data:" + pkId, paramObj.getString("data"));

            ret.put("msginfo", paramObj.getString("title"));

            // The url is put last, so any earlier exception leaves no url in the result.
            ret.put("url", url);

        } catch (Exception e) {
            ret.put("msginfo", String.format(ResManager.loadKDString("处理失败，原因：%s。", "ForecastPlugin_50", "epm-eb-formplugin", new Object[0]), e.getMessage()));
            log.error(e.getMessage(), e);
        }

        return ret;
    }


}
