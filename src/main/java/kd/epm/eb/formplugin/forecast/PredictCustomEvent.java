/*
 * Sends messages to the forecast sidebar's custom control. Each public method picks a
 * PropsDataType, builds the payload where one is needed and hands both to send, which wraps them
 * in a PropsData and sets it as the control's data. The instance holds no fields, so it shares
 * nothing between views; the view passed in decides which page receives the message.
 */
package kd.epm.eb.formplugin.forecast;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.business.forecast.model.PredParam;
import kd.epm.eb.business.forecast.model.PredTarget;
import kd.epm.eb.formplugin.forecast.constant.ForecastPluginConstants;
import kd.epm.eb.formplugin.forecast.constant.PropsDataType;
import kd.epm.eb.formplugin.forecast.model.PropsData;

/**
 * Singleton that sends the forecast sidebar's data to its custom control "customcontrolap".
 */
public class PredictCustomEvent {

    /**
     * Holder idiom: the JVM creates instance when InnerClass is first used, which is the first
     * getInstance call, and class initialisation runs only once even under concurrent calls.
     */
    private static class InnerClass {
        private static final PredictCustomEvent instance = new PredictCustomEvent();
    }

    public static PredictCustomEvent getInstance() {
        return InnerClass.instance;
    }

    private PredictCustomEvent() {
    }

    /** Clears the loading state and the selection of the control. */
    public void sendCleanEvent(IFormView view) {
        send(view, PropsDataType.LOADING_CLEAN, null);
    }

    public void sendDataSwitchEvent(IFormView view, JSONObject jsonObject) {
        send(view, PropsDataType.DATA_SWITCH, jsonObject);
    }

    public void sendDataInitEvent(IFormView view, PredParam predParam) {
        send(view, PropsDataType.DATA_INIT, predParam);
    }

    public void sendCloseFloatingEvent(IFormView view) {
        send(view, PropsDataType.CLOSE_FLOATING, null);
    }

    public void sendDataUpdateRow(IFormView view, Integer rowIndex, PredTarget target) {
        // The row index and the target travel together in one JSON object, under the keys rowIndex
        // and target.
        JSONObject data = new JSONObject();
        data.put("rowIndex", rowIndex);
        data.put("target", target);
        send(view, PropsDataType.DATA_UPDATE_ROW, data);
    }

    public void sendDataBpStartEvent(IFormView view, MemberDto memberDto) {
        send(view, PropsDataType.DATA_BP_START, memberDto);
    }

    public void sendDataBpEndEvent(IFormView view, MemberDto memberDto) {
        send(view, PropsDataType.DATA_BP_END, memberDto);
    }

    public void sendDataFactorsEvent(IFormView view, List<?> factors) {
        send(view, PropsDataType.DATA_FACTOR, factors);
    }

    /**
     * The caller chooses the kind, which covers kinds such as PREV_RESULT that have no method of
     * their own here.
     */
    public void sendDataEvent(IFormView view, JSONObject data, PropsDataType dataType) {
        send(view, dataType, data);
    }

    public void sendCellClickData(IFormView view, JSONObject json) {
        send(view, PropsDataType.DATA_CELL_CLICK, json);
    }

    private void send(IFormView view, PropsDataType type, Object data) {
        PropsData propsData = new PropsData();
        propsData.setDataType(type);
        propsData.setData(data);
        // The control is looked up again on every call, so the view passed in must contain a
        // control under CTRL_CUSTOM_AP.
        CustomControl control = view.getControl(ForecastPluginConstants.CTRL_CUSTOM_AP);
        control.setData(propsData);
    }
}
