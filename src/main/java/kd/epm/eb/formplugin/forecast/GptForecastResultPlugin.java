/*
 * Hosts a custom front-end control that shows forecast results and runs the forecast in response
 * to its events. On creation it reads the forecast parameters from a shared cache using the pkId
 * custom parameter and keeps them in the page cache as req_param, from which every GptForecast is
 * built. Depending on the action, the first step either sends an init message and shows a loading
 * mask, or sends earlier results straight away. Later custom events run the prediction or switch
 * the shown target; each sends a data update to the control and hides the loading mask when
 * finished.
 */
package kd.epm.eb.formplugin.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasUtils;
import kd.epm.eb.business.forecast.gpt.GptForecast;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.analysiscanvas.constant.PropsDataType;
import kd.epm.eb.formplugin.analysiscanvas.model.PropsData;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 智能预测 预测结果
 * 
 */
public class GptForecastResultPlugin extends AbstractBasePlugIn{

    private static final Log log = LogFactory.getLog(GptForecastResultPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        log.info("customParams:{}", customParams);
        // 预测参数
        String pkId = customParams.get("pkId").toString();
        // Parameters are looked up under gptParamCache: followed by pkId. The raw string is kept
        // so later events can rebuild GptForecast from the page cache.
        String attr = CacheServiceHelper.get("gptParamCache:" + pkId, String.class);
        log.info("attrParam:{}", attr);
        this.getPageCache().put("req_param", attr);

        JSONObject paramObj = JSON.parseObject(attr);
        // compType defaults to 2 unless showPage gives another number, and it is sent with either
        // message.
        int pageComp = 2;
        String showPage = paramObj.getString("showPage");
        if(StringUtils.isNotBlank(showPage)){
            pageComp = Integer.parseInt(showPage.trim());
        }

        String action = paramObj.getString("action");
        // A missing action counts as DATA_INIT.
        if(StringUtils.isBlank(action)){
            action = PropsDataType.DATA_INIT.name();
        }

        if(PropsDataType.DATA_INIT.name().equals(action)){
            // 初始化 切换预测结果定义
            this.sendDataInitEvent(pageComp);
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在预测，请稍后。", "ForecastPlugin_46", "epm-eb-formplugin", new Object[0])));

        }else {
            // 页面切换，读取之前的预测结果
            GptForecast gptForecast = this.getGptForecast(false);
            JSONObject dataObj = gptForecast.getPredData(null);
            // 定义标记
            dataObj.fluentPut("compType", pageComp);
            sendDataUpdateEvent(dataObj);
        }

    }

    public Long getModelId(){
        return IDUtils.toLong(this.getPageCache().get("model"));
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        // Event args arrive compressed and are unpacked before they are logged and parsed.
        String eventArgs = AnalysisCanvasUtils.unCompressData(evt.getEventArgs());
        log.info("customEvent eventName:{}, arg:{}", eventName, eventArgs);
        if("predict".equals(eventName)){
            this.predict();

        } else if ("predTargetSelect".equals(eventName)
         || "reloadData".equals(eventName)){
            this.targetSelect(eventArgs);
        }
    }

    private void predict(){

        try{
            GptForecast gptForecast = this.getGptForecast(true);

            // doPredict returns target hash ids. The first id's result is shown, and an empty or
            // null list means too little training data.
            List<Long> dimHashIdLong = gptForecast.doPredict();
            if(CollectionUtils.isNotEmpty(dimHashIdLong)){
                this.refreshResultPanel(gptForecast.getPredData(dimHashIdLong.get(0)));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有足够的数据用于训练预测，请重新选择数据时间范围。", "ForecastPlugin_17",
                        "epm-eb-formplugin", new Object[0]));
            }

        } catch (Exception e){
            // Any failure is logged and shown as a tip. The finally block hides the loading mask
            // shown during initialisation, whatever the outcome.
            log.error(e.getMessage(), e);
            this.getView().showTipNotification(e.getMessage());
        }finally {

            this.getView().hideLoading();
        }
    }

    private GptForecast getGptForecast(boolean isPredictAction){
        String param = this.getPageCache().get("req_param");
        // isPredictAction is true only when called from predict(); the other callers read existing
        // results.
        return new GptForecast(param, isPredictAction);
    }


    private void targetSelect(String eventArgs) {

        try {
            //用户终端选择要预测的目标后，对目标结果切换
            JSONObject jsonObj = JSON.parseObject(eventArgs);
            // The target's hashId comes as a string and is parsed with Long.parseLong; a
            // non-numeric value ends up in the catch below.
            String dimHashId = jsonObj.getString("hashId");

            GptForecast gptForecast = this.getGptForecast(false);

            this.refreshResultPanel(gptForecast.getPredData(Long.parseLong(dimHashId)));

        }catch (Exception e){
            log.error(e.getMessage(), e);
            this.getView().showTipNotification(e.getMessage());
        } finally {
            this.getView().hideLoading();
        }
    }



    private void refreshResultPanel(JSONObject dataObj){
        sendDataUpdateEvent(dataObj);
    }

    private void sendDataInitEvent(int pageComp){

        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_INIT);
        propsData.setData(new JSONObject().fluentPut("compType", pageComp));
        // 发送
        sendData(propsData);

    }

    private void sendDataUpdateEvent( JSONObject dataObj ){

        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_UPDATE);
        propsData.setData(dataObj);
        // 发送
        sendData(propsData);
    }

    private void sendData(PropsData data) {
        // Data reaches the front end by setting a PropsData, typed DATA_INIT or DATA_UPDATE, on
        // the control keyed customcontrolap.
        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        customcontrol.setData(data);
    }
}
