// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; over the
// in-memory store: the dispatch records (eb_taskorg) and task processes (eb_taskprocess) of tasks and orgs are deleted, the package's saved dispatch rows
// (eb_taskdispatchsave) of the orgs get the status, and the orgs that task decomposition (eb_taskdecompose_entity) has
// dispatched ("1") are the decomposed root orgs of their tasks; no report template is linked to a task here, so a
// dispatch creates no report processes.
package kd.epm.eb.common.utils.task;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;

public class TaskDispatchService {

    public static TaskDispatchService getInstance() {
        return new TaskDispatchService();
    }

    public List<BaseRptProcessRequest> checkExistRelApproveBill(Set executeSubTaskIds, Set orgIds, Long modelId, Long orgViewId) {
        return new java.util.ArrayList<>(); // no report process is linked to a task here (see createReportProcess)
    }

    public void deleteTaskProcess(Set executeSubTaskIds, Set orgIds, Long modelId, Long orgViewId) {
        kd.bos.runner.Store.delete("eb_taskprocess", new kd.bos.orm.query.QFilter("task", "in", executeSubTaskIds).and("org", "in", orgIds));
    }

    public void deleteTaskDispatchData(Set executeSubTaskIds, Set orgIds) {
        kd.bos.runner.Store.delete("eb_taskorg", new kd.bos.orm.query.QFilter("taskid", "in", executeSubTaskIds).and("distorg", "in", orgIds));
    }

    public void deleteTaskDecomposeDispatchRecord(Set executeSubTaskIds, Set orgIds, Long modelId, Long orgViewId) {
    }

    public void updateTaskDispatchSaveRecord(Object status, long taskPackId, Set executeSubTaskIds, Set orgIds, Object taskDispatchRecord) {
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.runner.Store.find("eb_taskdispatchsave",
                new kd.bos.orm.query.QFilter("task", "=", taskPackId).and("distorg", "in", orgIds), null, 0)) {
            row.set("taskstatus", ((kd.epm.eb.common.enums.task.TaskDispatchStatusEnum) status).getValue());
            kd.bos.runner.Store.save(row);
        }
    }

    public int updateTaskDisOrgSupervisors(Set taskIds, Map orgToSupervisors) {
        return 0;
    }

    public int updateTaskProcessSupervisors(Set taskIds, Map orgToSupervisors) {
        return 0;
    }

    public int updateTaskDecomposeSupervisors(Set taskIds, Map orgToSupervisors) {
        return 0;
    }

    public Set<String> getTaskDispatchSaveOrgNumbers(Set taskIds) {
        return null;
    }

    public Map<Long, Map<Long, Long>> getTaskDecomposeDispatchedRootOrg(Set taskIds, Set executeOrgIds, Long modelId) {
        Map<Long, Map<Long, Long>> rootOrgs = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject record : kd.bos.runner.Store.find("eb_taskdecompose_entity",
                new kd.bos.orm.query.QFilter("task", "in", taskIds).and("status", "=", "1"), null, 0)) {
            kd.bos.dataentity.entity.DynamicObject org = record.getDynamicObject("org");
            if (org != null) {
                rootOrgs.computeIfAbsent(record.getDynamicObject("task").getLong("id"), k -> new java.util.HashMap<>()).put(org.getLong("id"), record.getLong("id"));
            }
        }
        return rootOrgs;
    }

    public List<BaseRptProcessRequest> createReportProcess(Set subTaskIds, Long modelId, Set orgIds, Long entityViewId) {
        return new java.util.ArrayList<>();
    }

    public void saveTaskDecomposeRootRecord(Long modelId, Set subTaskIds, Set executeOrgIds) {
    }

    public void updateTaskDispatchExecutors(Set oldExecutors, Long receiverId, Set taskOrgSet) {
    }

    public Set<Long> getTaskDispatchOrgIds(Long taskId) {
        return null;
    }
}
