// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.membPerm;

public class MemberItem {

    public MemberItem() {
    }

    public MemberItem(Object member, Object memberId) {
    }

    public MemberItem(boolean isMember, Object id, Object name) {
    }

    public boolean isMember() {
        return false;
    }

    public Long getMemberId() {
        return null;
    }

    public Long getViewId() {
        return null;
    }
}
