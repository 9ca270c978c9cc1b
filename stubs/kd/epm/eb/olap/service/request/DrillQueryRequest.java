// Stand-in, not the real class: only what this project calls; keeps what is set (the OLAP stand-in's drill reads it).
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.List;

public class DrillQueryRequest {

    private Long modelId;
    private Long bizModelId;
    private Long datasetId;
    private Object viewMap;
    private List<kd.epm.eb.common.model.Dimension> rowDims;
    private List<kd.epm.eb.common.model.Dimension> colDims;
    private List<kd.epm.eb.common.model.Dimension> commDims;
    private List<kd.epm.eb.olap.api.metadata.IDataRow> dataRows;

    public DrillQueryRequest() {
    }

    public java.util.List<kd.epm.eb.common.model.Dimension> getRowDims() {
        return rowDims;
    }

    public java.util.List<kd.epm.eb.common.model.Dimension> getColDims() {
        return colDims;
    }

    public List<kd.epm.eb.common.model.Dimension> getCommDims() {
        return commDims;
    }

    public List<kd.epm.eb.olap.api.metadata.IDataRow> getDataRows() {
        return dataRows;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setBizModelId(Long busModelId) {
        this.bizModelId = busModelId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setViewMap(Object dimemsionViews) {
        this.viewMap = dimemsionViews;
    }

    public void setRowDims(ArrayList rowDims) {
        this.rowDims = rowDims;
    }

    public void setColDims(ArrayList colDims) {
        this.colDims = colDims;
    }

    public void setCommDims(List commonDimension) {
        this.commDims = commonDimension;
    }

    public void setDataRows(Object dataRows) {
        this.dataRows = (List<kd.epm.eb.olap.api.metadata.IDataRow>) dataRows;
    }
}
