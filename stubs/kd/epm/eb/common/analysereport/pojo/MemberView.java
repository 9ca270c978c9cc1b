// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo;

public class MemberView {

    public MemberView() {
    }

    public MemberView(String memberNumber, Long viewId) {
    }

    public MemberView(Long varValId, Long viewId) {
    }

    public Long getViewId() {
        return null;
    }

    public void setViewId(Long viewId) {
    }

    public Object getMemberId() {
        return null;
    }
}
