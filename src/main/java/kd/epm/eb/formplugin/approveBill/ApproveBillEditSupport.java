package kd.epm.eb.formplugin.approveBill;

import kd.bos.form.IFormView;
import kd.epm.eb.common.approveBill.Entity;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;

/**
 * A page that can act on the approval bill it was opened for (quick approval from the bill, or the
 * report pages of a bill): the bill id comes from the page, the bill from the id.
 */
public interface ApproveBillEditSupport {

    IFormView getView();

    default Long getApproveBillId() {
        // The id is read from the page on every call and never cached.
        return ApproveBillHelper.getAppBillIdFromPage(getView());
    }

    default Entity.ApproveBillInfo getApproveBillInfo() {
        // Each call queries the bill again, so a caller that needs it several times should keep
        // the result.
        return ApproveBillHelper.queryBill(getApproveBillId());
    }

    /**
     * Called with the returned data of the commit form once reports were committed; nothing to do by
     * default.
     */
    default void afterCommitRpt(Object returnData) {
    }
}
