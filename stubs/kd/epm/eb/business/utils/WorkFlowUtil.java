// Stand-in, not the real class: only what this project calls, with plain defaults; the workflow is played plainly: a task is
// the submitted bill of its id (see WorkflowServiceHelper), agreeing it audits the bill (billstatus C) and makes the report
// processes of its entry rows read-only, and is recorded as the bill's approval record (see WorkflowServiceHelper), which
// getAllApprovalRecord and getApprovalRecords give; completing it with a reject sends the bill back (billstatus D), recorded so.
package kd.epm.eb.business.utils;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;

public class WorkFlowUtil {

    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return kd.bos.servicehelper.workflow.WorkflowServiceHelper.getAllApprovalRecord(businessKey);
    }

    public static List<IApprovalRecordGroup> getApprovalRecords(String entityNumber, Object businessKey, boolean flag) {
        return kd.bos.servicehelper.workflow.WorkflowServiceHelper.getAllApprovalRecord(businessKey);
    }

    public static String getRejectOptionNumber(Long taskId) {
        return null;
    }

    public static List<WFRejectNodesModel> getRejectNodes(Long taskId, String rejectOptionNumber) {
        return null;
    }

    public static String getCurNodeId(Long taskId) {
        return null;
    }

    /** A reject (variables dynType "dynReject") sends the submitted bill of the task back (billstatus D) and records it. */
    public static void completeTask(String businessKey, String curNodeId, Long userId, String rejectOptionNumber, String opinion, boolean flag, Map variables) {
        kd.bos.dataentity.entity.DynamicObject bill = kd.bos.runner.Store.recordOfId(Long.valueOf(businessKey));
        if (bill == null || !"B".equals(bill.getString("billstatus")) || variables == null || !"dynReject".equals(variables.get("dynType"))) {
            return;
        }
        bill.set("billstatus", "D");
        kd.bos.runner.Store.save(bill);
        kd.bos.dataentity.entity.DynamicObject record = kd.bos.runner.Store.newObject("wf_approvalrecord");
        record.set("businesskey", businessKey);
        record.set("activityid", curNodeId);
        record.set("decisiontype", "reject");
        record.set("userid", userId);
        record.set("message", opinion);
        record.set("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        kd.bos.runner.Store.save(record);
    }

    public static String batchAgreeTaskWithUserId(String taskIds, LocaleString opinion, Object userId) {
        List<String> agreed = new java.util.ArrayList<>();
        for (String taskId : taskIds.split(",")) {
            kd.bos.dataentity.entity.DynamicObject bill = taskId.trim().isEmpty() ? null : kd.bos.runner.Store.recordOfId(Long.valueOf(taskId.trim()));
            if (bill == null || !"B".equals(bill.getString("billstatus"))) {
                continue;
            }
            bill.set("billstatus", "C");
            kd.bos.runner.Store.save(bill);
            kd.bos.dataentity.entity.DynamicObject record = kd.bos.runner.Store.newObject("wf_approvalrecord");
            record.set("businesskey", taskId.trim());
            record.set("activityid", "approve");
            record.set("decisiontype", "approve");
            record.set("userid", userId);
            record.set("message", opinion == null ? null : opinion.getLocaleValue());
            record.set("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
            kd.bos.runner.Store.save(record);
            if (bill.getValues().containsKey("entryentity")) {
                for (kd.bos.dataentity.entity.DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                    kd.bos.dataentity.entity.DynamicObject process = row.getDynamicObject("reportprocess");
                    if (process != null) {
                        process.set("status", "readonly");
                        kd.bos.runner.Store.save(process);
                    }
                }
            }
            agreed.add(taskId.trim());
        }
        return String.join(",", agreed);
    }
}
