// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.approveBill;

import java.util.Set;

public class CentralBillRptSubmitHelper {

    public static void markRptSubmit(Long billId, Set toSubmitProcessIds) {
    }

    public static <T> T getNotSubmitRptProcessIds(Object billId) {
        return null;
    }

    public static void markRptSubmit(Object billId, Long currentRptProcessId) {
    }
}
