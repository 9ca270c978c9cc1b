// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dao.formula;

public class MemberCondition {

    public MemberCondition() {
    }

    public MemberCondition(Object string, Object string2, Object string3, Object string4) {
    }

    public MemberCondition(Object memberId) {
    }

    public MemberCondition(Object mid, String scope, boolean isProp) {
    }

    public MemberCondition(Object object, Object string, Object string2, Object object2, Object string3) {
    }

    public String getViewId() {
        return null;
    }

    public String getId() {
        return null;
    }

    public boolean isVariable() {
        return false;
    }

    public void setViewId(Object string) {
    }

    public void setProp(Object object) {
    }

    public void setRange(Object string) {
    }

    public String getName() {
        return null;
    }

    public String getRange() {
        return null;
    }

    public void setRangeLevel(Object childLevel) {
    }

    public boolean isProp() {
        return false;
    }

    public String getNumber() {
        return null;
    }

    public Boolean getRemoveBoolean() {
        return null;
    }

    public String getLongnumber() {
        return null;
    }

    public void setId(Object string) {
    }

    public void setRemoveBoolean(Object booleanValue) {
    }

    public void setVariable(Object flag) {
    }

    public void setNumber(Object number) {
    }

    public void setLongnumber(Object string) {
    }

    public void setName(Object string) {
    }

    public Object getRelation() {
        return null;
    }
}
