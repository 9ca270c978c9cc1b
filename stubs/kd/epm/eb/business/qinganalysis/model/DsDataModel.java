// Stand-in, not the real class: only what this project calls; a plain data holder.
package kd.epm.eb.business.qinganalysis.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class DsDataModel {

    private List<DimensionDto> textFields = new java.util.ArrayList<>();

    private List<DimensionDto> hideFields = new java.util.ArrayList<>();

    private List<String> valueFields = new java.util.ArrayList<>();

    private List<ValueFieldConfigDto> valueFieldConf = new java.util.ArrayList<>();

    private JSONObject dimensionViews;

    public DsDataModel() {
    }

    public List<DimensionDto> getTextFields() {
        return textFields;
    }

    public void setHideFields(List<DimensionDto> hideDims) {
        this.hideFields = hideDims;
    }

    public void setTextFields(List<DimensionDto> textDims) {
        this.textFields = textDims;
    }

    public void setValueFields(List<String> valueDimNumberList) {
        this.valueFields = valueDimNumberList;
    }

    public void setValueFieldConf(List<ValueFieldConfigDto> dtoList) {
        this.valueFieldConf = dtoList;
    }

    public void setDimensionViews(JSONObject dimensionViews) {
        this.dimensionViews = dimensionViews;
    }

    public List<String> getValueFields() {
        return valueFields;
    }

    public List<DimensionDto> getHideFields() {
        return hideFields;
    }

    public List<ValueFieldConfigDto> getValueFieldConf() {
        return valueFieldConf;
    }

    public JSONObject getDimensionViews() {
        return dimensionViews;
    }
}
