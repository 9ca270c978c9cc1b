// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.rulecontrol;

public class OboMemberRangePojo {

    public OboMemberRangePojo() {
    }

    public OboMemberRangePojo(Object longValue, Object string, Object string2, Object string3, Object longValue2) {
    }

    public void setOboDim(Long oboDimId) {
    }

    public void setOboMember(Long oboMemberId) {
    }

    public void setMemRange(String memRange) {
    }

    public Object getOboMember() {
        return null;
    }

    public String getMemRange() {
        return null;
    }

    public Object getOboDim() {
        return null;
    }

    public Object getOboMemberNumber() {
        return null;
    }

    public String getOboMemberName() {
        return null;
    }
}
