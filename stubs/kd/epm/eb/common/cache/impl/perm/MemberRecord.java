// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.impl.perm;

public class MemberRecord {

    public boolean isMember() {
        return false;
    }

    public Long getId() {
        return null;
    }

    public Long getViewId() {
        return null;
    }
}
