// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.qinganalysis.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class DsDataModel {

    public DsDataModel() {
    }

    public List<DimensionDto> getTextFields() {
        return null;
    }

    public void setHideFields(List hideDims) {
    }

    public void setTextFields(List textDims) {
    }

    public void setValueFields(List valueDimNumberList) {
    }

    public void setValueFieldConf(List dtoList) {
    }

    public void setDimensionViews(JSONObject dimensionViews) {
    }

    public Object getValueFields() {
        return null;
    }

    public List<DimensionDto> getHideFields() {
        return null;
    }

    public Object getValueFieldConf() {
        return null;
    }

    public Object getDimensionViews() {
        return null;
    }
}
