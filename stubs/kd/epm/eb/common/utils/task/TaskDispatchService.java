// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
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
        return null;
    }

    public void deleteTaskProcess(Set executeSubTaskIds, Set orgIds, Long modelId, Long orgViewId) {
    }

    public void deleteTaskDispatchData(Set executeSubTaskIds, Set orgIds) {
    }

    public void deleteTaskDecomposeDispatchRecord(Set executeSubTaskIds, Set orgIds, Long modelId, Long orgViewId) {
    }

    public void updateTaskDispatchSaveRecord(Object object, long taskPackId, Set executeSubTaskIds, Set orgIds, Object object2) {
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
        return null;
    }

    public List<BaseRptProcessRequest> createReportProcess(Set subTaskIds, Long modelId, Set orgIds, Long entityViewId) {
        return null;
    }

    public void saveTaskDecomposeRootRecord(Long modelId, Set subTaskIds, Set executeOrgIds) {
    }

    public void updateTaskDispatchExecutors(Set oldExecutors, Long receiverId, Set taskOrgSet) {
    }

    public Set<Long> getTaskDispatchOrgIds(Long taskId) {
        return null;
    }
}
