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

    public MemberCondition(Object string, Object string2, Object string3, Object string4) {
        setNumber(string);
        setName(string2);
        setRange(string4);
    }

    public MemberCondition(Object memberId) {
        setId(memberId);
    }

    public MemberCondition(Object mid, String scope, boolean isProp) {
        setId(mid);
        setRange(scope);
        setProp(isProp);
    }

    public MemberCondition(Object object, Object string, Object string2, Object object2, Object string3) {
        setNumber(string);
        setName(string2);
        setRange(string3);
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

    public void setViewId(Object string) {
        viewId = string == null ? null : string.toString();
    }

    public void setProp(Object object) {
        prop = Boolean.TRUE.equals(object);
    }

    public void setRange(Object string) {
        range = string == null ? null : string.toString();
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

    public void setId(Object string) {
        id = string == null ? null : string.toString();
    }

    public void setRemoveBoolean(Object booleanValue) {
    }

    public void setVariable(Object flag) {
    }

    public void setNumber(Object number) {
        this.number = number == null ? null : number.toString();
    }

    public void setLongnumber(Object string) {
        longnumber = string == null ? null : string.toString();
    }

    public void setName(Object string) {
        name = string == null ? null : string.toString();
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
