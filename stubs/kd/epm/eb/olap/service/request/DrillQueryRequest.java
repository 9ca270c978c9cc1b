// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.List;

public class DrillQueryRequest {

    public DrillQueryRequest() {
    }

    public java.util.List<kd.epm.eb.common.model.Dimension> getRowDims() {
        return null;
    }

    public java.util.List<kd.epm.eb.common.model.Dimension> getColDims() {
        return null;
    }

    public void setModelId(Long modelId) {
    }

    public void setBizModelId(Long busModelId) {
    }

    public void setDatasetId(Long datasetId) {
    }

    public void setViewMap(Object dimemsionViews) {
    }

    public void setRowDims(ArrayList arrayList) {
    }

    public void setColDims(ArrayList arrayList) {
    }

    public void setCommDims(List commonDimension) {
    }

    public void setDataRows(Object object) {
    }
}
