/*
 * Writes the model transport log records through the platform data services. createLog saves a new
 * record and returns its id, updateProgress rewrites the progress, and updateLog sets the final
 * status, error message and result url. The last two load the record by id on every call and stamp
 * modifytime. Both do nothing when the id is null, 0 or matches no record.
 */
package kd.epm.eb.formplugin.dataModelTrans.controller;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 模型传输日志（bgmd_modeltransport_log）：传输开始时建一条“进行中”（status 2）的记录，传输中更新进度，
 * 结束时写成功（1）或失败（0）、错误信息与结果文件地址。
 */
public class DataModelTransportLogController {

    public static final String LOG_ENTITY = "bgmd_modeltransport_log";

    /**
     * Created eagerly and holds no state, so one instance serves every caller.
     */
    private static final DataModelTransportLogController INSTANCE = new DataModelTransportLogController();

    public static DataModelTransportLogController getInstance() {
        return INSTANCE;
    }

    /** A new log record in progress for the model; returns its id. */
    public Long createLog(String modelNumber, String modelName, String type) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        Date now = TimeServiceHelper.now();
        log.set("modelnumber", modelNumber);
        log.set("modelname", modelName);
        log.set("type", type);
        // New records start at status 2 (in progress) with progress 0, and the created and
        // modified times share one now value.
        log.set("status", "2");
        log.set("progress", 0);
        log.set("creater", UserUtils.getUserId());
        log.set("createtime", now);
        log.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getLong("id");
    }

    public void updateProgress(Long transportLogId, int progress) {
        DynamicObject log = load(transportLogId);
        if (log != null) {
            log.set("progress", progress);
            log.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }

    /**
     * Ends the transport: status "1" success or "0" failure, the error message and the url of the
     * result file; a progress below 0 leaves the progress as it is.
     */
    public void updateLog(Long transportLogId, String status, String errorMessage, String url, int progress) {
        DynamicObject log = load(transportLogId);
        if (log == null) {
            return;
        }
        log.set("status", status);
        log.set("errormsg", errorMessage);
        log.set("url", url);
        // For example, progress -1 keeps whatever updateProgress last wrote, while 100 overwrites
        // it.
        if (progress >= 0) {
            log.set("progress", progress);
        }
        log.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private DynamicObject load(Long transportLogId) {
        // An id of 0 is handled like null and never reaches loadSingle.
        return transportLogId == null || transportLogId == 0L ? null
                : BusinessDataServiceHelper.loadSingle(transportLogId, LOG_ENTITY);
    }
}
