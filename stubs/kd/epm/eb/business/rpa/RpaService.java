// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.rpa;

import java.util.List;
import java.util.Map;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import org.apache.commons.lang3.tuple.Pair;

public class RpaService {

    public static RpaService getInstance() {
        return new RpaService();
    }

    public String getTaskLogUrl(String taskId) {
        return null;
    }

    public Map<String, Object> getTaskInfo(String taskId) {
        return null;
    }

    public List<Map<String, Object>> getProcessList() {
        return null;
    }

    public Object getProcessComboId(String procId, String procCode) {
        return null;
    }

    public Pair<String, String> getProcessIdAndCode(String procValue) {
        return null;
    }

    public List<Map<String, Object>> getRobotList(String procId) {
        return null;
    }

    public Pair<String, String> getProcessIdAndCode(CharSequence rpaProcess) {
        return null;
    }

    public void addTask(String processCode, Object rpaRobot, String downloadFile, List fileNames, RpaScheme rpaScheme) {
    }
}
