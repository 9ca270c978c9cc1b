// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;

public class SaveRequest {

    public SaveRequest() {
    }

    public SaveRequest(Long modelId, Long datasetId, List cells, Map viewMap) {
    }

    public SaveRequest(Long modelId, Long longValue, List bgCellList) {
    }

    public SaveRequest(long modelId, Long datasetId, List bgCellList) {
    }

    public SaveRequest(Object id, long tarDatasetId, List newCells) {
    }

    public void setModelId(Long modelId) {
    }

    public void setDatasetId(Long dataSetId) {
    }

    public void setDatas(List bgCellList) {
    }

    public void setViewMap(Object dimensionView) {
    }
}
