// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.utils;

import kd.bos.form.IFormView;

public class ApproveAdjustUtils {

    public static ApproveAdjustUtils getInstance() {
        return new ApproveAdjustUtils();
    }

    public boolean approveAdjust(Long modelId, Long reportProcessId, IFormView view, Long approveBillId) {
        return false;
    }

    public boolean approveAdjust(Long modelId, long reportProcessId, IFormView view, Long approveBillId) {
        return false;
    }
}
