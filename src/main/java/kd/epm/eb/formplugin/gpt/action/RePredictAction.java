/*
 * Reruns the forecast on the page whose custom control is "customcontrolap". The year total is
 * computed from the page's previous parameters first. The new attr is then stored in the page
 * cache under req_param, and the new forecast is run. The control is told to reload its data, and
 * the page's action results are returned as JSON along with both totals and the title. Any
 * exception is logged and reported as a formatted failure message.
 */
package kd.epm.eb.formplugin.gpt.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.business.forecast.gpt.GptForecast;
import kd.epm.eb.formplugin.analysiscanvas.constant.PropsDataType;
import kd.epm.eb.formplugin.analysiscanvas.model.PropsData;

import org.apache.commons.lang3.StringUtils;

public class RePredictAction implements IGPTEbAction {

    private final static Log log = LogFactory.getLog(RePredictAction.class);

    private final static String LOG_PREFIX = "EB-FORECAST-GPT";

    @Override
    public Map<String, String> doAction(String pageId, String action, JSONObject paramObj, Map<String, String> pageParams) {
        Map<String, String> ret = new HashMap<>(2);
        IFormView formView = getFormView(pageId, ret);
        if (formView == null) {
            return ret;
        }
        try {
            String formId = ((FormView) formView).getFormId();
            CustomControl customcontrol = (CustomControl) formView.getControl("customcontrolap");
            // The page is judged by the presence of the custom control, not by its form id. The
            // form id is only logged.
            if (customcontrol == null) {
                log.info("{} currPage is not eb_predict_gpt, formId:{}", LOG_PREFIX, formId);
                ret.put("msginfo", ResManager.loadKDString("请切换至预测结果页面。", "ForecastPlugin_49", "epm-eb-formplugin"));
            } else {
                // 获取上次预测的累计值
                String lastYearTotalStr = "";
                // The old parameters must be read before req_param is overwritten below; otherwise
                // the previous total would be computed from the new request.
                String lastAttr = formView.getPageCache().get("req_param");
                log.info("{} formId:{} lastAttrParam:{}", LOG_PREFIX, formId, lastAttr);
                if (StringUtils.isNotBlank(lastAttr)) {
                    GptForecast lastGptForecast = new GptForecast(lastAttr, false);
                    // 获取预测数据
                    JSONObject lastDataObj = lastGptForecast.getPredData(null);
                    lastYearTotalStr = getYearTotal(lastDataObj);
                }
                // 发起预测
                String attr = paramObj.getString("attr");
                log.info("{} formId:{} attrParam:{}", LOG_PREFIX, formId, attr);
                // The new parameters are cached before prediction runs, so a failed prediction
                // still leaves the page cache holding the new attr.
                formView.getPageCache().put("req_param", attr);
                GptForecast gptForecast = new GptForecast(attr, true);
                // 执行预测
                gptForecast.doPredict();
                // 获取预测结果
                JSONObject dataObj = gptForecast.getPredData(null);
                // 获取预测累计值
                String yearTotalStr = getYearTotal(dataObj);

                PropsData propsData = new PropsData();
                // 刷新表格数据
                propsData.setDataType(PropsDataType.DATA_RELOAD);
                // The reload request is set on the control before the action results are read, so
                // the serialized result reflects it.
                customcontrol.setData(propsData);
                List<Object> actionResult = formView.getActionResult();
                String value = SerializationUtils.toJsonString(actionResult);
                ret.put("actionresult", value);
                ret.put("yearTotal", yearTotalStr);
                // With no earlier parameters the previous total stays an empty string.
                ret.put("lastYearTotal", lastYearTotalStr);
                ret.put("msginfo", paramObj.getString("title"));
                log.info("{} RE_PREDICT actionResult:{}", LOG_PREFIX, value);
            }
        } catch (Exception e) {
            ret.put("msginfo", String.format(ResManager.loadKDString("处理失败，原因：%s。", "ForecastPlugin_50", "epm-eb-formplugin"), e.getMessage()));
            log.error(e.getMessage(), e);
        }
        return ret;
    }
}
