// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

public class ApproveMutex {

    public java.util.Set<Long> getCentralSchemes() {
        return null;
    }

    public Object getApproverId() {
        return null;
    }

    public Object getBillNo() {
        return null;
    }
}
