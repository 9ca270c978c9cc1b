// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.report.excel.entity.request;

import java.util.List;

public class ReportExportTaskRequest {

    public ReportExportTaskRequest() {
    }

    public ReportExportTaskRequest(Object modelId, Long exportFileInfo, List exportDataRequests) {
    }

    public Long getExportLogId() {
        return null;
    }

    public int getExportTimeout() {
        return 0;
    }

    public List<ReportExportDataRequest> getExportDataRequests() {
        return null;
    }

    public int getMaxExportFloatRowSize() {
        return 0;
    }

    public int getMaxExportSize() {
        return 0;
    }

    public Object getModelId() {
        return null;
    }

    public void setExportDataRequests(List exportDataRequests) {
    }

    public void setMaxExportSize(int value) {
    }

    public void setExportTimeout(int value) {
    }

    public void setMaxExportFloatRowSize(int value) {
    }
}
