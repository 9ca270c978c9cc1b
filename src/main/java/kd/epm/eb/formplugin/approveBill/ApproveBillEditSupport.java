package kd.epm.eb.formplugin.approveBill;

import kd.epm.eb.common.approveBill.Entity;

public interface ApproveBillEditSupport {

    default Long getApproveBillId() {
        return null;
    }

    default Entity.ApproveBillInfo getApproveBillInfo() {
        return null;
    }

    default void afterCommitRpt(Object object) {
    }
}
