// Stand-in, not the real class: only what this project calls, with plain defaults; getReportBillMap answers from the store's
// approval bills (eb_approvebill, its entries' reportprocess).
package kd.epm.eb.business.approveBill;

import java.util.HashSet;
import java.util.Set;

public class ApproveBillServiceHelper {

    public static void unauditReportsForLocal(Set reportIds) {
    }

    public static void unauditReportsForWF(Set approveBillIds, Set reportIds) {
    }

    public static void unLockDimMemForLocalApprove(HashSet approveBillIds) {
    }

    public static void saveLocalApproveBill(HashSet approveBillIds) {
    }

    /** The approval bills (the store's eb_approvebill) whose entries hold the report: per report of a set, or those of one report. */
    @SuppressWarnings("unchecked")
    public static <T> T getReportBillMap(Object reportProcessId) {
        java.util.Map<Long, Set<Long>> bills = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject bill : kd.bos.runner.Store.find("eb_approvebill", null, null, -1)) {
            for (kd.bos.dataentity.entity.DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                bills.computeIfAbsent(row.getLong("reportprocess"), k -> new HashSet<>()).add(bill.getLong("id"));
            }
        }
        if (reportProcessId instanceof java.util.Collection) {
            bills.keySet().retainAll((java.util.Collection<?>) reportProcessId);
            return (T) bills;
        }
        return (T) bills.getOrDefault(kd.epm.eb.common.utils.IDUtils.toLong(reportProcessId), new HashSet<>());
    }

    public static void unLockDimMemForLocalApprove(Set toUpdateApproveIds) {
    }

    public static void unauditReportsForLocal(HashSet processIds) {
    }

    public static void unauditReportsForWF(HashSet unauditBillIds, Set reportIds) {
    }
}
