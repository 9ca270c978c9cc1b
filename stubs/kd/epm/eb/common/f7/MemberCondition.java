// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.f7;

public class MemberCondition {

    public MemberCondition() {
    }

    public String getRange() {
        return null;
    }

    public Long getViewIdLong() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Object getLongnumber() {
        return null;
    }

    public boolean isProp() {
        return false;
    }

    public Boolean getRemoveBoolean() {
        return null;
    }

    public void setNumber(Object number) {
    }

    public void setName(Object name) {
    }

    public void setRange(Object range) {
    }

    public void setLongnumber(Object longnumber) {
    }

    public void setVariable(boolean flag) {
    }

    public Long getId() {
        return null;
    }

    public void setRemoveBoolean(Object flag) {
    }

    public void setProp(Object flag) {
    }

    public void setId(Long id) {
    }

    public void setViewIdLong(Long viewIdLong) {
    }

    public void setViewNumber(String viewNumber) {
    }
}
