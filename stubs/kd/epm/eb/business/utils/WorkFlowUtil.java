// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.utils;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;

public class WorkFlowUtil {

    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return null;
    }

    public static List<IApprovalRecordGroup> getApprovalRecords(String string, Object string2, boolean flag) {
        return null;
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

    public static void completeTask(String string, String curNodeId, Long userId, String rejectOptionNumber, String opinion, boolean flag, Map variables) {
    }

    public static String batchAgreeTaskWithUserId(String string, LocaleString localeString, Object userId) {
        return null;
    }
}
