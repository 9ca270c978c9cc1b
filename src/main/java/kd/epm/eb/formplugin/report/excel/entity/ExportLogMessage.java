package kd.epm.eb.formplugin.report.excel.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The values of one queued export, saved as a single log row by create.
 */
public class ExportLogMessage {

    private Object modelId;

    private Object filename;

    private Object exportLogTypeEnum;

    private Long queueId;

    /**
     * The requests are stored through SerializationUtils as JSON, so their elements must
     * serialize.
     */
    private List exportDataRequests;

    private long timeout;

    /** First in its queue unless the service gives the next order. */
    private Integer order = 1;

    public ExportLogMessage() {
    }

    public void setModelId(Object modelId) {
        this.modelId = modelId;
    }

    public void setFilename(Object fileName) {
        this.filename = fileName;
    }

    public void setExportLogTypeEnum(Object exportLogTypeEnum) {
        this.exportLogTypeEnum = exportLogTypeEnum;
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

    /**
     * Saves the export log row (eb_exportfilelist) in the queued status, with the requests kept as JSON in its
     * message (read back by ExportLogService.clearExportLogCache), and returns its id.
     */
    public Long create() {
        // The id is read after save, which assigns it.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_exportfilelist");
        log.set("model", modelId);
        log.set("fileName", filename);
        log.set("filetype", exportLogTypeEnum);
        log.set("queueid", queueId);
        log.set("message", SerializationUtils.toJsonString(exportDataRequests));
        log.set("timeout", timeout);
        log.set("order", order);
        // A new log always starts queued, with no downloads.
        log.set("status", ExportFileStatusEnum.QUEUE.getIndex());
        log.set("downloadcount", 0);
        // The creator is the current user. ReportExportTaskClick filters the log list on this
        // creater field.
        log.set("creater", UserUtils.getUserId());
        log.set("createdate", TimeServiceHelper.now());
        log.set("modifier", UserUtils.getUserId());
        log.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getLong("id");
    }

    /** The log's file type: a report export or a template export (an import log is '2'). */
    public static class ExportLogTypeEnum {

        public static Object report_export = "0";

        public static Object template_export = "1";
    }
}
