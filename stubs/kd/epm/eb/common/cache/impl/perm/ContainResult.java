// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.impl.perm;

public class ContainResult {

    public boolean isMatchMembPerm() {
        return false;
    }
}
