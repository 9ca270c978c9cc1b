// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class MemberPojo {

    public MemberPojo() {
    }

    public Boolean getVariableBoolean() {
        return null;
    }

    public String getMemberNameString() {
        return null;
    }

    public Boolean getPropBoolean() {
        return null;
    }

    public String getViewIdString() {
        return null;
    }

    public CharSequence getMemberNumberString() {
        return null;
    }

    public String getRangeString() {
        return null;
    }

    public MemberPojo setMemberNameString(Object name) {
        return this;
    }

    public MemberPojo setViewNameString(Object name) {
        return this;
    }

    public MemberPojo setViewNumberString(Object number) {
        return this;
    }

    public MemberPojo setMemberIdLong(Object longValue) {
        return this;
    }

    public String getLongMemberNumberString() {
        return null;
    }

    public MemberPojo setMemberNumberString(Object memberStr) {
        return this;
    }

    public MemberPojo setViewIdString(Object object) {
        return this;
    }

    public MemberPojo setVariableBoolean(Object object) {
        return this;
    }

    public Boolean getRemoveBoolean() {
        return null;
    }
}
