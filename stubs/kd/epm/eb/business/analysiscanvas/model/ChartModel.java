// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.Collection;
import java.util.List;

public class ChartModel extends BaseModel {

    public ChartModel() {
    }

    public String getType() {
        return null;
    }

    public MapModel getMap() {
        return null;
    }

    public java.util.List<ChartConfigModel> getChartConfig() {
        return null;
    }

    public String getHorDim() {
        return null;
    }

    public List<MemberModel> getHorMems() {
        return null;
    }

    public Object getRelationId() {
        return null;
    }

    public void setModel(String model) {
    }

    public void setDataset(String datasetId) {
    }

    public void setChartConfig(List chartConfigs) {
    }

    public void setRelationId(List relationId) {
    }

    public void setAdd(boolean add) {
    }

    public void setEdit(boolean edit) {
    }

    public void setDimensionViews(JSONObject dimensionViews) {
    }

    public JSONObject getDimensionViews() {
        return null;
    }

    public List<ChartValueModel> getHorRange() {
        return null;
    }

    public void setType(Object type) {
    }

    public void setMap(MapModel mapModel) {
    }

    public void setHorDim(String dimensionString) {
    }

    public void setHorRange(List chartValueModels) {
    }

    public void setHorMems(List right) {
    }
}
