// Stand-in, not the real class: only what this project calls, with plain defaults; the workflow is played plainly: a bill
// (any store record of the business key's id) is in process while submitted (billstatus B), and then its one pending task
// has the bill's id (WorkFlowUtil.batchAgreeTaskWithUserId agrees it).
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
        kd.bos.dataentity.entity.DynamicObject bill = billId == null ? null : kd.bos.runner.Store.recordOfId(Long.valueOf(billId));
        return bill != null && "B".equals(bill.getString("billstatus"));
    }

    public static List<Long> getApproverByBusinessKey(String businessKey) {
        return new java.util.ArrayList<>(); // the plain workflow assigns its tasks to no one in particular
    }

    public static List<WFFlowElement> getProcessElements(DynamicObject dynamicObject, String string) {
        return null;
    }

    public static Long getTaskIdByBusinessKeyAndUserId(String businessKey, Object userId) {
        return inProcess(businessKey) ? Long.valueOf(businessKey) : null;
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
