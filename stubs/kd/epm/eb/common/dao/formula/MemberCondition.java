// Stand-in, not the real class: only what this project calls, with plain defaults; id, number, name, long number, range, view id and the property flag are kept.
package kd.epm.eb.common.dao.formula;

public class MemberCondition implements java.io.Serializable {

    private String number;
    private String name;
    private String range;
    private String id;
    private boolean prop;
    private String viewId;
    private String longnumber;

    public MemberCondition() {
    }

    public MemberCondition(Object memberNumber, Object memberName, Object relation, Object scope) {
        setNumber(memberNumber);
        setName(memberName);
        setRange(scope);
    }

    public MemberCondition(Object memberId) {
        setId(memberId);
    }

    public MemberCondition(Object mid, String scope, boolean isProp) {
        setId(mid);
        setRange(scope);
        setProp(isProp);
    }

    public MemberCondition(Object memberId, Object memberNumber, Object memberName, Object memberViewId, Object scope) {
        setNumber(memberNumber);
        setName(memberName);
        setRange(scope);
    }

    public String getViewId() {
        return viewId;
    }

    public String getId() {
        return id;
    }

    public boolean isVariable() {
        return false;
    }

    public void setViewId(Object memberViewId) {
        viewId = memberViewId == null ? null : memberViewId.toString();
    }

    public void setProp(Object isProp) {
        prop = Boolean.TRUE.equals(isProp);
    }

    public void setRange(Object scope) {
        range = scope == null ? null : scope.toString();
    }

    public String getName() {
        return name;
    }

    public String getRange() {
        return range;
    }

    public void setRangeLevel(Object childLevel) {
    }

    public boolean isProp() {
        return prop;
    }

    public String getNumber() {
        return number;
    }

    public Boolean getRemoveBoolean() {
        return null;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setId(Object memberId) {
        id = memberId == null ? null : memberId.toString();
    }

    public void setRemoveBoolean(Object exclude) {
    }

    public void setVariable(Object variable) {
    }

    public void setNumber(Object number) {
        this.number = number == null ? null : number.toString();
    }

    public void setLongnumber(Object memberLongNumber) {
        longnumber = memberLongNumber == null ? null : memberLongNumber.toString();
    }

    public void setName(Object memberName) {
        name = memberName == null ? null : memberName.toString();
    }

    public Object getRelation() {
        return null;
    }

    /** The member's name and range, as the project's own code shows a member condition ("Revenue.ONLY"). */
    @Override
    public String toString() {
        kd.epm.eb.common.enums.RangeEnum rangeEnum = kd.epm.eb.common.enums.RangeEnum.getRangeByVal(range);
        return rangeEnum == null ? name : name + "." + rangeEnum.getName();
    }
}
