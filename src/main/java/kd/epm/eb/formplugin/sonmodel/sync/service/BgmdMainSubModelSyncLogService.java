package kd.epm.eb.formplugin.sonmodel.sync.service;

import java.util.Map;

public class BgmdMainSubModelSyncLogService {

    public static BgmdMainSubModelSyncLogService getInstance() {
        return null;
    }

    public void saveMainSubSyncLog(Map subModelSyncLogListMap, long subModelId) {
    }
}
