// Stand-in, not the real class: only what this project calls, with plain defaults; loadReportProcessStatus gives task processes their report processes' status.
package kd.epm.eb.common.reportprocess.helper;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.utils.QFBuilder;

public class BgTaskProcessHelper {

    public static boolean loadReportProcessStatus(Long modelId, QFBuilder builder, Map processStatusMap) {
        // each task process of the filter gets the status of the model's report process of its template and organisation in its
        // task package's year, data type and version (keyed by the task process id); true: the filter holds no task process
        java.util.List<kd.bos.dataentity.entity.DynamicObject> taskProcesses = kd.bos.runner.Store.find("eb_taskprocess", builder.toArray(), null, 0);
        for (kd.bos.dataentity.entity.DynamicObject taskProcess : taskProcesses) {
            kd.bos.dataentity.entity.DynamicObject taskList = taskProcess.getDynamicObject("task").getDynamicObject("tasklist");
            kd.bos.runner.Store.find("eb_reportprocess", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model.id", "=", modelId),
                    new kd.bos.orm.query.QFilter("template.id", "=", taskProcess.getLong("template.id")), new kd.bos.orm.query.QFilter("entity.id", "=", taskProcess.getLong("org.id")),
                    new kd.bos.orm.query.QFilter("period.id", "=", taskList.getLong("year.id")), new kd.bos.orm.query.QFilter("datatype.id", "=", taskList.getLong("datatype.id")),
                    new kd.bos.orm.query.QFilter("version.id", "=", taskList.getLong("version.id"))}, null, 0)
                    .forEach(reportProcess -> processStatusMap.put(taskProcess.getLong("id"), reportProcess.getString("status")));
        }
        return taskProcesses.isEmpty();
    }

    public static boolean loadReportProcessStatus(long modelId, QFBuilder builder, Map reportProcessStatusMap) {
        return loadReportProcessStatus(Long.valueOf(modelId), builder, reportProcessStatusMap);
    }

    public static Map<String, Long> getTaskProcessIdSetFromRptProcess(Set sourceIds, Set reportProcessIds, Long modelId) {
        return null;
    }
}
