// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class BaseModel {

    public void setRelationId(List relateIdList) {
    }

    public String getDataset() {
        return null;
    }

    public boolean getEdit() {
        return false;
    }

    public boolean getAdd() {
        return false;
    }

    public String getModel() {
        return null;
    }

    public JSONObject getDimensionViews() {
        return null;
    }
}
