// Stand-in, not the real class: only what this project calls, with plain defaults; keeps the model, data set and cells
// (BGCell) to write.
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;

public class SaveRequest {

    private Long modelId;
    private Long datasetId;
    private List datas;

    public SaveRequest() {
    }

    public SaveRequest(Long modelId, Long datasetId, List cells, Map viewMap) {
        this(modelId, datasetId, cells);
    }

    public SaveRequest(Long modelId, Long datasetId, List bgCellList) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.datas = bgCellList;
    }

    public SaveRequest(long modelId, Long datasetId, List bgCellList) {
        this(Long.valueOf(modelId), datasetId, bgCellList);
    }

    public SaveRequest(Object id, long tarDatasetId, List newCells) {
        this(id instanceof Number ? Long.valueOf(((Number) id).longValue()) : null, Long.valueOf(tarDatasetId), newCells);
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setDatasetId(Long dataSetId) {
        this.datasetId = dataSetId;
    }

    public void setDatas(List bgCellList) {
        this.datas = bgCellList;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    /** The cells (BGCell) to write. */
    public List getDatas() {
        return datas;
    }

    public void setViewMap(Object dimensionView) {
    }
}
