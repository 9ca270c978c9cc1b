// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.impl.model;

public class AbstractBgControlRecord {

    public String getBizId() {
        return null;
    }

    public String getEntityNumber() {
        return null;
    }

    public Long getReqOrgUnitId() {
        return null;
    }

    public Long getReqAccountId() {
        return null;
    }
}
