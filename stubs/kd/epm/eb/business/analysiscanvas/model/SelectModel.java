// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;

public class SelectModel {

    public SelectModel() {
    }

    public void setAdd(boolean add) {
    }

    public void setEdit(boolean edit) {
    }

    public void setModel(String modelId) {
    }

    public void setDataset(String dataSetId) {
    }

    public void setRelationId(List relationId) {
    }

    public void setDim(DimensionModel dim) {
    }

    public void setDimensionViews(JSONObject viewMap) {
    }

    public java.util.List<String> getRelationId() {
        return null;
    }

    public DimensionModel getDim() {
        return null;
    }

    public DynamicObject getDimensionViews() {
        return null;
    }

    public Set getDataset() {
        return null;
    }

    public String getModel() {
        return null;
    }
}
