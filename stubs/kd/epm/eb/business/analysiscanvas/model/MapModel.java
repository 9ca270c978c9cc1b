// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

public class MapModel {

    public MapModel() {
    }

    public List<DimensionModel> getDims() {
        return null;
    }

    public String getMapDim() {
        return null;
    }

    public List<MapValue> getMapValues() {
        return null;
    }

    public void setDims(List dimModels) {
    }

    public void setArea(String area) {
    }

    public void setMapDim(String mapDim) {
    }

    public void setMapValues(List mapModels) {
    }

    public Object getArea() {
        return null;
    }
}
