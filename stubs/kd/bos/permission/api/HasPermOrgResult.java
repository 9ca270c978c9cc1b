// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    public boolean hasAllOrgPerm() {
        return false;
    }

    public List<Long> getHasPermOrgs() {
        return null;
    }
}
