// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;

public class WorkflowServiceHelper {

    public static void viewFlowchart(Object pageId, Long taskApproveBill) {
    }

    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] ids) {
        return null;
    }

    public static boolean inProcess(String billId) {
        return false;
    }

    public static List<Long> getApproverByBusinessKey(String businessKey) {
        return null;
    }

    public static List<WFFlowElement> getProcessElements(DynamicObject dynamicObject, String string) {
        return null;
    }

    public static Long getTaskIdByBusinessKeyAndUserId(String businessKey, Object userId) {
        return null;
    }

    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        return null;
    }

    public static void abandonByBusienssKey(String businessKey) {
    }

    public static List<Map<String, Object>> getNextUserTaskNodeByBusinessKey(Object string) {
        return null;
    }

    public static List<IApprovalRecordGroup> getAllApprovalRecord(Object string) {
        return null;
    }

    public static Object findTaskById(Long taskId) {
        return null;
    }
}
