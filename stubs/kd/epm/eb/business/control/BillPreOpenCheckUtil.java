// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.control;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.IFormView;
import kd.bos.report.IReportView;

public class BillPreOpenCheckUtil {

    public static BillPreOpenCheckUtil getInstance() {
        return new BillPreOpenCheckUtil();
    }

    public Object checkViewPerm(String entityNumber, String billId, AbstractBasePlugIn view) {
        return null;
    }

    public String checkViewPerm(String billNumber, Long bizId, IFormView view) {
        return null;
    }

    public String checkViewPerm(String entitytpye, String billid, IFormView view) {
        return null;
    }

    public String checkViewPerm(String entityNumber, String billId, IReportView view) {
        return null;
    }
}
