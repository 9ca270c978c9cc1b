// Stand-in, not the real class: only what this project calls, with plain defaults; the workflow is played plainly: a bill
// (any store record of the business key's id) is in process while submitted (billstatus B), and then its one pending task
// has the bill's id (WorkFlowUtil.batchAgreeTaskWithUserId agrees it, recorded as a wf_approvalrecord: businesskey, activityid,
// activityname, decisiontype, userid, message, result, time); getAllApprovalRecord gives those records.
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

    public static List<WFFlowElement> getProcessElements(DynamicObject dynamicObject, String operation) {
        return null;
    }

    /**
     * The user is ignored here; the platform looks the task up for that user.
     */
    public static Long getTaskIdByBusinessKeyAndUserId(String businessKey, Object userId) {
        return inProcess(businessKey) ? Long.valueOf(businessKey) : null;
    }

    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        return null;
    }

    public static void abandonByBusienssKey(String businessKey) {
    }

    public static List<Map<String, Object>> getNextUserTaskNodeByBusinessKey(Object businessKey) {
        return null;
    }

    /** The approval records of the bill: its wf_approvalrecord rows in time order, one group per run of the same activity. */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(Object businessKey) {
        List<IApprovalRecordGroup> groups = new java.util.ArrayList<>();
        List<kd.bos.workflow.component.approvalrecord.IApprovalRecordItem> items = null;
        String activity = null;
        for (DynamicObject r : kd.bos.runner.Store.find("wf_approvalrecord", new kd.bos.orm.query.QFilter("businesskey", "=", String.valueOf(businessKey)), "time", 0)) {
            if (items == null || !r.getString("activityid").equals(activity)) {
                activity = r.getString("activityid");
                List<kd.bos.workflow.component.approvalrecord.IApprovalRecordItem> children = items = new java.util.ArrayList<>();
                groups.add(new IApprovalRecordGroup() {
                    public String getGroupDecisionType() {
                        return r.getString("decisiontype");
                    }

                    public List<kd.bos.workflow.component.approvalrecord.IApprovalRecordItem> getChildren() {
                        return children;
                    }

                    public Object getActivityName() {
                        return r.getString("activityname");
                    }
                });
            }
            items.add(new kd.bos.workflow.component.approvalrecord.IApprovalRecordItem() {
                public Long getUserId() {
                    return r.get("userid") == null ? null : r.getLong("userid");
                }

                public String getActivityName() {
                    return r.getString("activityname");
                }

                public String getActivityId() {
                    return r.getString("activityid");
                }

                public String getTime() {
                    return r.getString("time");
                }

                public Object getMessage() {
                    return r.get("message");
                }

                public String getDecisionType() {
                    return r.getString("decisiontype");
                }

                public Object getResult() {
                    return r.get("result");
                }
            });
        }
        return groups;
    }

    public static Object findTaskById(Long taskId) {
        return null;
    }
}
