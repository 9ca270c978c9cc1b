// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.approveBill;

public class ApproveUpdata {

    public static ApproveUpdata getInstance() {
        return new ApproveUpdata();
    }

    public boolean updata() {
        return false;
    }
}
