// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; the
// org numbers that task decomposition has dispatched come from the in-memory store.
package kd.epm.eb.common.utils.task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.task.TaskDecomposeRecord;

public class TaskDecomposeService {

    public static TaskDecomposeService getInstance() {
        return new TaskDecomposeService();
    }

    /** The numbers of the orgs that task decomposition (eb_taskdecompose_entity) has dispatched ("1") for the tasks. */
    public Set<String> getTaskDecomposeDispatchOrgNumbers(Set taskIds) {
        Set<String> numbers = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject record : kd.bos.runner.Store.find("eb_taskdecompose_entity",
                new kd.bos.orm.query.QFilter("task", "in", taskIds).and("status", "=", "1"), null, 0)) {
            kd.bos.dataentity.entity.DynamicObject org = record.getDynamicObject("org");
            if (org != null) {
                numbers.add(org.getString("number"));
            }
        }
        return numbers;
    }

    public List<BaseRptProcessRequest> checkBeforeCancelDecomposeDispatch(long taskId, Set longNumbers, Long modelId, boolean flag) {
        return null;
    }

    public void deleteTaskProcess(long taskId, Set longNumbers, Long modelId) {
    }

    public void deleteToLinkDecomposeRecord(List needCancelIds, QFilter qFilter) {
    }

    public void deleteToLinkDecomposeRecord(Long decomposeSelfId, QFilter queryRangeQFilter) {
    }

    public void updateProcessRelUserOfLeafDeSelf(Long currentTaskId, Long toOrgId, boolean flag, boolean flag2) {
    }

    public TaskDecomposeRecord buildTaskDecomposeRecord(DynamicObject dynamicObject, IModelCacheHelper modelCacheHelper) {
        return null;
    }

    public void distributionTaskProcess(Long modelId, ArrayList taskIds, List selOrgs, Map taskDecomposeRecordMap) {
    }

    public void updateTaskProcessSupervisors(HashSet taskIds, Map orgSupervisorMap) {
    }

    public Set<String> getCurTaskDecomposeOrgNumber(Long taskId) {
        return null;
    }

    public boolean existDecomposeRecord(Object toDecomposeId, Long taskId, Object id) {
        return false;
    }

    public List<Long> queryDecomposeByTaskAndOrg(Set taskOrgSet) {
        return null;
    }

    public List<Long> updateDecompose(Set oldExecutors, Long receiverId, List decomposeIds) {
        return null;
    }

    public void updateApproveBill(List updateDecomposeIds, Long receiverId, Set oldExecutors) {
    }

    public void updateApproveBill(List decomposeIds, Long executorId, HashSet oldExecutors) {
    }

    public Map<Long, Set<String>> getUserManageTaskOrg(Long modelId, Long userId) {
        return null;
    }
}
