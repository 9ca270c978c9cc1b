/*
 * Turns a map of log-bean lists into one batch of new log rows and saves them with a single save
 * call. Map keys are never read, so the grouping matters only to the caller. Each bean's own id
 * becomes the row id, and the other fields are copied into the row one by one.
 */
package kd.epm.eb.formplugin.sonmodel.sync.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.sonmodel.sync.entity.BgmdMainSubModelLog;

/**
 * Saves the log lines of one sub-model sync (bgmd_submodelsync_log, see DataModelTransEnum.mainsubmodelsynclog).
 */
public class BgmdMainSubModelSyncLogService {

    private static final String LOG_ENTITY = "bgmd_submodelsync_log";

    private static final BgmdMainSubModelSyncLogService INSTANCE = new BgmdMainSubModelSyncLogService();

    public static BgmdMainSubModelSyncLogService getInstance() {
        return INSTANCE;
    }

    public void saveMainSubSyncLog(Map<String, List<BgmdMainSubModelLog>> subModelSyncLogListMap, long subModelId) {
        // A null or empty map returns early, so no save call is made.
        if (subModelSyncLogListMap == null || subModelSyncLogListMap.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(16);
        for (List<BgmdMainSubModelLog> logs : subModelSyncLogListMap.values()) {
            for (BgmdMainSubModelLog log : logs) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
                row.set("id", log.getId());
                row.set("mainmodel", log.getMainModelId());
                // A bean that has no sub-model id of its own takes the one passed in. For example,
                // a null sub-model with subModelId 1001 is saved as 1001.
                row.set("submodel", log.getSubModelId() == null ? subModelId : log.getSubModelId());
                row.set("modulename", log.getModuleName());
                row.set("syncbasedata", log.getSyncbasedata());
                row.set("number", log.getNumber());
                row.set("syncdate", log.getSyncDate());
                row.set("syncstatus", log.getSyncStatus());
                row.set("syncuser", log.getSyncUserId());
                row.set("syncfailedreason", log.getSyncfailedreason());
                rows.add(row);
            }
        }
        // All rows from every list go in one batch. If every list in the map is empty, an empty
        // array still reaches the save.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
