// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rejectbill.entity;

import java.util.Date;

public class RejectUserDto {

    public Long getUserId() {
        return null;
    }

    public Object getBillNo() {
        return null;
    }

    public Object getPlanCodeSet() {
        return null;
    }

    public Date getApproveDate() {
        return null;
    }
}
