// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.bo;

public class ExamineViewMember {

    public String getMemberNum() {
        return null;
    }
}
