// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.applybill.util;

import java.util.Set;

public class ApplyBillAttachmentHelper {

    public static void removeApplyBillAttachments(Set billIds) {
    }

    public static void removeApproveBillAttachments(Set billNos, Long modelId) {
    }

    public static void removeApproveBillAttachments(Set billNos, long model) {
    }
}
