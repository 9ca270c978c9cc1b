package kd.epm.eb.formplugin.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;

public class PropsData {

    public PropsData() {
    }

    public void setDataType(Object object) {
    }

    public void setData(JSONObject jSONObject) {
    }
}
