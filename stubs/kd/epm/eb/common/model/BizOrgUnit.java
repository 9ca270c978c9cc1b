// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.model;

public class BizOrgUnit {

    public Object getId() {
        return null;
    }

    public String getNumber() {
        return null;
    }
}
