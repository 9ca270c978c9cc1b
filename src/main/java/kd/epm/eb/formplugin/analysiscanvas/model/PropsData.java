/*
 * A mutable bean with a no-argument constructor, so both fields stay null until their setters are
 * called.
 */
package kd.epm.eb.formplugin.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import kd.epm.eb.formplugin.analysiscanvas.constant.PropsDataType;

/**
 * One message to the canvas custom control: its kind and its data.
 */
public class PropsData {

    /**
     * Null until setDataType is called.
     */
    private PropsDataType dataType;

    private JSONObject data;

    public PropsData() {
    }

    public PropsDataType getDataType() {
        return dataType;
    }

    public void setDataType(PropsDataType dataType) {
        this.dataType = dataType;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
