// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class ReportModel extends BaseModel {

    public ReportModel() {
    }

    public void setCommands(List commands) {
    }

    public List<DimensionModel> getDims() {
        return null;
    }

    public String getTempId() {
        return null;
    }

    public JSONObject getDimensionViews() {
        return null;
    }

    public void setModel(String model) {
    }

    public void setDataset(String datasetId) {
    }

    public void setDims(List dimModels) {
    }

    public void setTempId(String templateId) {
    }

    public void setAdd(boolean add) {
    }

    public void setEdit(boolean edit) {
    }

    public void setDimensionViews(JSONObject dimensionViews) {
    }
}
