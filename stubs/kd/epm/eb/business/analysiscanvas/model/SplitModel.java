// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class SplitModel {

    public SplitModel() {
    }

    public Object getModel() {
        return null;
    }

    public Object getDataset() {
        return null;
    }

    public JSONObject getDimensionViews() {
        return null;
    }

    public String getDim() {
        return null;
    }

    public MemberModel getMember() {
        return null;
    }

    public List<DimensionModel> getDims() {
        return null;
    }

    public void setDims(List dimModels) {
    }

    public void setModel(Object model) {
    }

    public void setDataset(Object dataset) {
    }

    public void setDimensionViews(Object dimensionViews) {
    }

    public void setDim(Object serDim) {
    }

    public void setMember(Object member) {
    }
}
