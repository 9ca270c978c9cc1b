// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.approveBill;

import kd.epm.eb.common.approveBill.Entity;

public class ApproveBillAutoCreateEB {

    public ApproveBillAutoCreateEB() {
    }

    public Object[] createApproveBillAuto(Entity.ApproveBillSubMitInfo rptInfo) {
        return null;
    }
}
