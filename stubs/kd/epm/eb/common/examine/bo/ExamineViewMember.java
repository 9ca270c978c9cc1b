// Stand-in, not the real class: only what this project calls; keeps the member number it is made with.
package kd.epm.eb.common.examine.bo;

public class ExamineViewMember {

    private String memberNum;

    public ExamineViewMember(String memberNum) {
        this.memberNum = memberNum;
    }

    public String getMemberNum() {
        return memberNum;
    }
}
