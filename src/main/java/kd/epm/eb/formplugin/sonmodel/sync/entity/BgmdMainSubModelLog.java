package kd.epm.eb.formplugin.sonmodel.sync.entity;

import java.util.Date;

public class BgmdMainSubModelLog {

    public BgmdMainSubModelLog() {
    }

    public BgmdMainSubModelLog(Long id, Long mainModelId, Long subModelId, String moduleName, String syncbasedata, Object number, Date syncDate, String syncStatus, Long syncUserId) {
    }

    public void setSyncfailedreason(String exceptionInfo) {
    }
}
