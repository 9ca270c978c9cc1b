// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.approveBill;

import java.util.HashSet;
import java.util.Set;

public class ApproveBillServiceHelper {

    public static void unauditReportsForLocal(Set set) {
    }

    public static void unauditReportsForWF(Set set, Set set2) {
    }

    public static void unLockDimMemForLocalApprove(HashSet hashSet) {
    }

    public static void saveLocalApproveBill(HashSet hashSet) {
    }

    public static <T> T getReportBillMap(Object reportProcessId) {
        return null;
    }

    public static void unLockDimMemForLocalApprove(Set toUpdateApproveIds) {
    }

    public static void unauditReportsForLocal(HashSet hashSet) {
    }

    public static void unauditReportsForWF(HashSet hashSet, Set reportIds) {
    }
}
