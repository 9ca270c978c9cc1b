// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval.entity;

public class AuditorRoleEntity {

    public String getBillorgkey() {
        return null;
    }

    public String getRoleName() {
        return null;
    }

    public Integer getRow() {
        return null;
    }

    public Long getRoleId() {
        return null;
    }
}
