// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class MemberPojo {

    public MemberPojo() {
    }

    public Object getVariableBoolean() {
        return null;
    }

    public Object getMemberNameString() {
        return null;
    }

    public Object getPropBoolean() {
        return null;
    }

    public Object getViewIdString() {
        return null;
    }

    public CharSequence getMemberNumberString() {
        return null;
    }

    public Object getRangeString() {
        return null;
    }

    public void setMemberNameString(Object name) {
    }

    public void setViewNameString(Object name) {
    }

    public void setViewNumberString(Object number) {
    }

    public void setMemberIdLong(Object longValue) {
    }

    public Object getLongMemberNumberString() {
        return null;
    }

    public void setMemberNumberString(Object memberStr) {
    }

    public void setViewIdString(Object object) {
    }

    public void setVariableBoolean(Object object) {
    }

    public Object getRemoveBoolean() {
        return null;
    }
}
