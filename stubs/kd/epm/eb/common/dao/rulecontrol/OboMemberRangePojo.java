// Stand-in, not the real class: only what this project calls; a plain holder of a member range.
package kd.epm.eb.common.dao.rulecontrol;

public class OboMemberRangePojo {

    private Long oboDim;
    private Long oboMember;
    private String oboMemberNumber;
    private String oboMemberName;
    private String memRange;

    public OboMemberRangePojo() {
    }

    public OboMemberRangePojo(Long oboMemberId, String oboMemberNumber, String oboMemberName, String memRange, Long oboDimId) {
        this.oboMember = oboMemberId;
        this.oboMemberNumber = oboMemberNumber;
        this.oboMemberName = oboMemberName;
        this.memRange = memRange;
        this.oboDim = oboDimId;
    }

    public void setOboDim(Long oboDimId) {
        this.oboDim = oboDimId;
    }

    public void setOboMember(Long oboMemberId) {
        this.oboMember = oboMemberId;
    }

    public void setMemRange(String memRange) {
        this.memRange = memRange;
    }

    public Long getOboMember() {
        return oboMember;
    }

    public String getMemRange() {
        return memRange;
    }

    public Long getOboDim() {
        return oboDim;
    }

    public String getOboMemberNumber() {
        return oboMemberNumber;
    }

    public String getOboMemberName() {
        return oboMemberName;
    }
}
