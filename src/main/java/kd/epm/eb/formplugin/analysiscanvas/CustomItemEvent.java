package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.PageConfig;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasPluginConstants;

public class CustomItemEvent {

    public static CustomItemEvent getInstance() {
        return null;
    }

    public void sendDataInitEvent(IFormView view, List itemList, PageConfig pageConfig, boolean designMode, String canvasStatus, Object type) {
    }

    public void sendEvent(IFormView view, AnalysisCanvasPluginConstants.Event event) {
    }

    public void sendDataRemoveEvent(IFormView view, List list) {
    }

    public void sendDataUpdateEvent(IFormView view, List list) {
    }

    public void sendPageConfigEvent(IFormView view, PageConfig pageConfig) {
    }

    public void sendDataSplitEvent(IFormView view, CustomItem item) {
    }

    public void sendEventWithData(IFormView view, AnalysisCanvasPluginConstants.Event event, JSONObject data) {
    }
}
