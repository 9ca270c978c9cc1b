// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

public class MutexLockInfo {

    public String getBillNo() {
        return null;
    }

    public String getCurNode() {
        return null;
    }

    public Long getUserId() {
        return null;
    }

    public String getUniqueKey() {
        return null;
    }
}
