package kd.epm.eb.formplugin.report.excel.entity;

import java.util.List;

public class ExportLogMessage {

    private Object modelId;

    private Object filename;

    private Object exportLogTypeEnum;

    private Long queueId;

    private List exportDataRequests;

    private long timeout;

    private Integer order;

    public ExportLogMessage() {
    }

    public void setModelId(Object modelId) {
        this.modelId = modelId;
    }

    public void setFilename(Object fileName) {
        this.filename = fileName;
    }

    public void setExportLogTypeEnum(Object object) {
        this.exportLogTypeEnum = object;
    }

    public void setQueueId(Long currentQueueId) {
        this.queueId = currentQueueId;
    }

    public void setExportDataRequests(List exportDataRequests) {
        this.exportDataRequests = exportDataRequests;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Long create() {
        return null;
    }

    public static class ExportLogTypeEnum {

        public static Object report_export;

        public static Object template_export;
    }
}
