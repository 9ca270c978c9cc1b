// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.approveBill;

public class ApproveUpdata {

    public static ApproveUpdata getInstance() {
        return null;
    }

    public boolean updata() {
        return false;
    }
}
