// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.rpa.dao;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.rpa.entity.RpaScheme;

public class RpaTaskLogDao {

    public static RpaTaskLogDao getInstance() {
        return new RpaTaskLogDao();
    }

    public DynamicObject load(Long id) {
        return null;
    }

    public void updateStatus(String taskId, Map taskInfo) {
    }

    public void saveTaskLog(String string, String string2, String status, RpaScheme rpaScheme, Object logType) {
    }
}
