/*
 * Reports the correlation list and R² of the forecast shown on the current page. The parameters
 * come from the page cache entry req_param, and the forecast is rebuilt with false instead of
 * running a new prediction. Both figures are returned as percentages with two decimals. Wrong
 * pages, missing parameters and exceptions each yield only a msginfo message.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.forecast.gpt.GptForecast;
import kd.epm.eb.business.forecast.model.PredModel;

import org.apache.commons.lang3.StringUtils;

public class PredictInfoAction implements IGPTEbAction {

    private final static Log log = LogFactory.getLog(PredictInfoAction.class);

    private final static String LOG_PREFIX = "EB-FORECAST-GPT";

    @Override
    public Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {
        Map<String, String> ret = new HashMap<>(2);
        IFormView formView = getFormView(pageId, ret);
        // Without a form view the map from getFormView is returned unchanged.
        if (formView == null) {
            return ret;
        }
        try {
            String formId = ((FormView) formView).getFormId();
            // Only these two form ids are accepted; the comparison ignores case.
            if (!"eb_predict_gpt".equalsIgnoreCase(formId) && !"eb_gpt_action_test".equalsIgnoreCase(formId)) {
                log.info("{} currPage is not eb_predict_gpt, formId:{}", LOG_PREFIX, formId);
                ret.put("msginfo", ResManager.loadKDString("请切换至预测结果页面。", "ForecastPlugin_49", "epm-eb-formplugin"));
            } else {
                String attr = formView.getPageCache().get("req_param");
                if (StringUtils.isBlank(attr)) {
                    ret.put("msginfo", ResManager.loadKDString("预测参数丢失，请重新发起预测。", "ForecastPlugin_51", "epm-eb-formplugin"));
                } else {
                    GptForecast gptForecast = new GptForecast(attr, false);
                    JSONObject dataObj = gptForecast.getPredData(null);
                    PredModel predModel = dataObj.getObject("predModel", PredModel.class);
                    // Each correlation entry becomes its name followed by its value as a
                    // percentage in full-width brackets, for example value "0.8523" gives
                    // "85.23%". Entries are joined with "、". An entry that fails to parse is
                    // logged and joined as "null".
                    String corr = predModel.getCorrList().stream().map(obj -> {
                        try {
                            // 相关系数
                            BigDecimal bigDecimal = new BigDecimal(obj.getString("value"));
                            String value = bigDecimal.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
                            return obj.getString("name") + "（" + value + "）";
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            return null;
                        }
                    }).collect(Collectors.joining("、"));

                    String r2;
                    try {
                        // An R² that cannot be parsed as a number is logged and reported as "0%"
                        // rather than failing the whole reply.
                        BigDecimal bigDecimal = new BigDecimal(predModel.getR2());
                        r2 = bigDecimal.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        r2 = "0%";
                    }

                    ret.put("corr", corr);
                    ret.put("r2", r2);
                }
            }
        } catch (Exception e) {
            ret.put("msginfo", String.format(ResManager.loadKDString("处理失败，原因：%s。", "ForecastPlugin_50", "epm-eb-formplugin"), e.getMessage()));
            log.error(e.getMessage(), e);
        }

        return ret;
    }
}
