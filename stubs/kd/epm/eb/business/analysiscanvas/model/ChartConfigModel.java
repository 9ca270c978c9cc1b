// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class ChartConfigModel {

    public ChartConfigModel() {
    }

    public List<DimensionModel> getDims() {
        return null;
    }

    public String getSerDim() {
        return null;
    }

    public List<MemberModel> getSerMems() {
        return null;
    }

    public JSONObject getDimensionViews() {
        return null;
    }

    public List<ChartValueModel> getSerRange() {
        return null;
    }

    public CharSequence getDataset() {
        return null;
    }

    public void setDataset(String leftDatasetId) {
    }

    public void setType(String type) {
    }

    public void setSerDim(String dimensionString) {
    }

    public void setSerRange(List chartValueModels) {
    }

    public void setSerMems(List right) {
    }

    public void setDims(List dimModels) {
    }

    public void setDimensionViews(JSONObject dimensionView) {
    }
}
