// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

public class ApproveBillEntry {

    public String getSumBillNo() {
        return null;
    }

    public String getReportBillNo() {
        return null;
    }

    public Long getCentralEntity() {
        return null;
    }

    public Long getEntity() {
        return null;
    }

    public Long getTemplate() {
        return null;
    }
}
