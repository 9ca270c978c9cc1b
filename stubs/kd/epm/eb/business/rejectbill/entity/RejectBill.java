// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rejectbill.entity;

import java.util.Date;

public class RejectBill {

    public Long getModifier() {
        return null;
    }

    public Date getModifyDate() {
        return null;
    }

    public Object getId() {
        return null;
    }
}
