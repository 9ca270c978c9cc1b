// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class DataModel {

    public DataModel() {
    }

    public com.alibaba.fastjson.JSONObject getDimensionViews() {
        return null;
    }

    public List<DimensionDto> getHideFields() {
        return null;
    }

    public List<DimensionDto> getRowFields() {
        return null;
    }

    public List<DimensionDto> getColFields() {
        return null;
    }

    public void setModel(Long modelId) {
    }

    public void setDataset(Long dataSetId) {
    }

    public void setHideFields(List hideDims) {
    }

    public void setRowFields(List rowDims) {
    }

    public void setColFields(List colDims) {
    }

    public void setDimensionViews(JSONObject dimensionViews) {
    }
}
