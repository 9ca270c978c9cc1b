/*
 * Runs a new forecast from the "attr" parameters. It then returns the request's title and a
 * redirect URL built from paramObj and a pkId. The attr text is cached under that pkId. Any
 * exception is logged and reported as a formatted failure message under msginfo.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.forecast.gpt.GptForecast;
import kd.epm.eb.common.utils.CacheServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PredictAction implements IGPTEbAction {

    private final static Log log = LogFactory.getLog(PredictAction.class);

    private final static String LOG_PREFIX = "EB-FORECAST-GPT";

    @Override
    public Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {
        Map<String, String> ret = new HashMap<>(2);
        try {
            String attr = paramObj.getString("attr");
            log.info("{} attrParam:{}", LOG_PREFIX, attr);
            GptForecast gptForecast = new GptForecast(attr, true);
            // 执行预测
            gptForecast.doPredict();

            String pkId = paramObj.getString("pkId");
            if (StringUtils.isBlank(pkId)) {
                // Without a pkId the current millisecond time is used, and the same value goes
                // into both the URL and the cache key.
                pkId = String.valueOf(System.currentTimeMillis());
            }
            String url = buildRedirectUrl(paramObj, pkId);
            // 保存预测参数
            CacheServiceHelper.put("gptParamCache:" + pkId, paramObj.getString("attr"));
            ret.put("msginfo", paramObj.getString("title"));
            ret.put("url", url);
            log.info("{} PREDICT returnUrl:{}", LOG_PREFIX, url);
        } catch (Exception e) {
            ret.put("msginfo", String.format(ResManager.loadKDString("处理失败，原因：%s。", "ForecastPlugin_50", "epm-eb-formplugin"), e.getMessage()));
            log.error(e.getMessage(), e);
        }
        return ret;
    }
}
