/*
 * Holds no state, so one shared instance serves every view. Each public method builds a fastjson
 * JSONObject payload and passes it to sendData with a PropsDataType; sendData wraps both in a
 * PropsData and sets that on the view's custom control. The two event methods nest the payload
 * under eventName and data. The others put items, a single item or the page config under constant
 * keys.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.PageConfig;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasPluginConstants;
import kd.epm.eb.formplugin.analysiscanvas.constant.PropsDataType;
import kd.epm.eb.formplugin.analysiscanvas.model.PropsData;

/**
 * Singleton that sends the canvas items and events to the custom control "customcontrolap" of the
 * canvas form.
 */
public class CustomItemEvent {

    /**
     * Holder idiom: this class is initialized once, on the first getInstance call, so every caller
     * gets the same object without explicit locking.
     */
    private static class InnerClass {
        private static final CustomItemEvent instance = new CustomItemEvent();
    }

    public static CustomItemEvent getInstance() {
        return InnerClass.instance;
    }

    private CustomItemEvent() {
    }

    /**
     * Besides items, page config and design mode under constant keys, this adds canvasStatus and
     * boxType under literal keys; type is stored as the given object, unconverted.
     */
    public void sendDataInitEvent(IFormView view, List<CustomItem> itemList, PageConfig pageConfig, boolean designMode, String canvasStatus, Object type) {
        JSONObject data = new JSONObject();
        data.put(AnalysisCanvasPluginConstants.CUSTOM_ITEMS, itemList);
        data.put(AnalysisCanvasPluginConstants.PAGE_CONFIG, pageConfig);
        data.put(AnalysisCanvasPluginConstants.DESIGN_MODE, designMode);
        data.put("canvasStatus", canvasStatus);
        data.put("boxType", type);
        sendData(view, PropsDataType.DATA_INIT, data);
    }

    public void sendEvent(IFormView view, AnalysisCanvasPluginConstants.Event event) {
        // Passes null data, so the event payload's data entry is null.
        sendEventWithData(view, event, null);
    }

    public void sendEventWithData(IFormView view, AnalysisCanvasPluginConstants.Event event, JSONObject data) {
        JSONObject json = new JSONObject();
        json.put("eventName", event.getName());
        json.put("data", data);
        sendData(view, PropsDataType.EVENT, json);
    }

    public void sendDataRemoveEvent(IFormView view, List<CustomItem> list) {
        sendItems(view, PropsDataType.DATA_REMOVE, list);
    }

    public void sendDataUpdateEvent(IFormView view, List<CustomItem> list) {
        sendItems(view, PropsDataType.DATA_UPDATE, list);
    }

    public void sendPageConfigEvent(IFormView view, PageConfig pageConfig) {
        JSONObject data = new JSONObject();
        data.put(AnalysisCanvasPluginConstants.PAGE_CONFIG, pageConfig);
        sendData(view, PropsDataType.PAGE_CONFIG, data);
    }

    public void sendDataSplitEvent(IFormView view, CustomItem item) {
        JSONObject data = new JSONObject();
        data.put(AnalysisCanvasPluginConstants.CUSTOM_ITEM, item);
        sendData(view, PropsDataType.DATA_SPLIT, data);
    }

    /**
     * Shared by remove and update, which differ only in the PropsDataType sent.
     */
    private void sendItems(IFormView view, PropsDataType type, List<CustomItem> list) {
        JSONObject data = new JSONObject();
        data.put(AnalysisCanvasPluginConstants.CUSTOM_ITEMS, list);
        sendData(view, type, data);
    }

    /**
     * Every send path ends here. Each call looks the control up by its key on the given view and
     * hands it this PropsData.
     */
    private void sendData(IFormView view, PropsDataType type, JSONObject data) {
        PropsData propsData = new PropsData();
        propsData.setDataType(type);
        propsData.setData(data);
        CustomControl control = view.getControl(AnalysisCanvasPluginConstants.CTRL_CUSTOM_AP);
        control.setData(propsData);
    }
}
