// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;

public class CustomItem {

    public CustomItem() {
    }

    public String getTitle() {
        return null;
    }

    public String getName() {
        return null;
    }

    public JSONObject getC() {
        return null;
    }

    public String getId() {
        return null;
    }

    public String getType() {
        return null;
    }

    public void setC(JSONObject c) {
    }

    public void setType(String string) {
    }

    public void setId(Object object) {
    }
}
