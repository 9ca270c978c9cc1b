package kd.epm.eb.formplugin.report.excel.entity;

import java.util.List;

public class ExportLogMessage {

    public ExportLogMessage() {
    }

    public void setModelId(Object modelId) {
    }

    public void setFilename(Object fileName) {
    }

    public void setExportLogTypeEnum(Object object) {
    }

    public void setQueueId(Long currentQueueId) {
    }

    public void setExportDataRequests(List exportDataRequests) {
    }

    public void setTimeout(long timeout) {
    }

    public void setOrder(Integer order) {
    }

    public Long create() {
        return null;
    }

    public static class ExportLogTypeEnum {

        public static Object report_export;

        public static Object template_export;
    }
}
