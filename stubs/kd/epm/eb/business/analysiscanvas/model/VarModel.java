// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class VarModel extends BaseModel {

    public VarModel() {
    }

    public JSONObject getDimensionViews() {
        return null;
    }

    public String getVarDim() {
        return null;
    }

    public List<VarRange> getVars() {
        return null;
    }

    public List<DimensionModel> getDims() {
        return null;
    }

    public void setModel(String model) {
    }

    public void setDataset(String datasetId) {
    }

    public void setVarDim(String varDim) {
    }

    public void setVars(List varRanges) {
    }

    public void setDims(List dimModels) {
    }

    public void setAdd(boolean add) {
    }

    public void setEdit(boolean edit) {
    }

    public void setDimensionViews(JSONObject dimensionViews) {
    }
}
