// Stand-in, not the real class: a member (or property value) picked for a permission check or an F7 row.
package kd.epm.eb.common.permission.membPerm;

public class MemberItem {

    private boolean member = true;
    private Long memberId;
    private String memberNum;
    private Long viewId;

    public MemberItem() {
    }

    public MemberItem(Object member, Object memberId) {
        this.member = !Boolean.FALSE.equals(member);
        this.memberId = memberId instanceof Number ? ((Number) memberId).longValue() : null;
    }

    public MemberItem(boolean isMember, Object id, Object name) {
        this(isMember, id);
        this.memberNum = name == null ? null : String.valueOf(name);
    }

    public String getMemberNum() {
        return memberNum;
    }

    public boolean isMember() {
        return member;
    }

    public Long getMemberId() {
        return memberId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }
}
