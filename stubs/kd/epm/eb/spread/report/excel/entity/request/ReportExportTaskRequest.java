// Stand-in, not the real class: only what this project calls, with plain defaults; keeps what is set,
// Serializable.
package kd.epm.eb.spread.report.excel.entity.request;

import java.util.List;

public class ReportExportTaskRequest implements java.io.Serializable {

    private Object modelId;
    private Long exportLogId;
    private List<ReportExportDataRequest> exportDataRequests;
    private int exportTimeout, maxExportSize, maxExportFloatRowSize;

    public ReportExportTaskRequest() {
    }

    public ReportExportTaskRequest(Object modelId, Long exportFileInfo, List exportDataRequests) {
        this.modelId = modelId;
        this.exportLogId = exportFileInfo;
        this.exportDataRequests = exportDataRequests;
    }

    public Long getExportLogId() {
        return exportLogId;
    }

    public int getExportTimeout() {
        return exportTimeout;
    }

    public List<ReportExportDataRequest> getExportDataRequests() {
        return exportDataRequests;
    }

    public int getMaxExportFloatRowSize() {
        return maxExportFloatRowSize;
    }

    public int getMaxExportSize() {
        return maxExportSize;
    }

    public Object getModelId() {
        return modelId;
    }

    public void setExportDataRequests(List exportDataRequests) {
        this.exportDataRequests = exportDataRequests;
    }

    public void setMaxExportSize(int value) {
        this.maxExportSize = value;
    }

    public void setExportTimeout(int value) {
        this.exportTimeout = value;
    }

    public void setMaxExportFloatRowSize(int value) {
        this.maxExportFloatRowSize = value;
    }
}
