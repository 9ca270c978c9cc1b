// Stand-in, not the real class: only what this project calls; a plain holder of what is set.
package kd.epm.eb.common.f7;

/**
 * Setters keep their values, turning number, name and range into text and exclude into a Boolean
 * that is true only for "true" in any case. isProp counts only Boolean.TRUE. toString gives the
 * name, plus "." and the range's name when RangeEnum.getRangeByVal finds one.
 */
public class MemberCondition {
    private String range;
    private Long viewIdLong;
    private String number;
    private String name;
    private Object longnumber;
    private boolean prop;
    private Boolean removeBoolean;
    private boolean variable;
    private Long id;
    private String viewNumber;

    public MemberCondition() {
    }

    public String getRange() {
        return range;
    }

    public Long getViewIdLong() {
        return viewIdLong;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Object getLongnumber() {
        return longnumber;
    }

    public boolean isProp() {
        return prop;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public void setNumber(Object number) {
        this.number = number == null ? null : number.toString();
    }

    public void setName(Object name) {
        this.name = name == null ? null : name.toString();
    }

    public void setRange(Object range) {
        this.range = range == null ? null : range.toString();
    }

    public void setLongnumber(Object longnumber) {
        this.longnumber = longnumber;
    }

    public void setVariable(boolean isVariable) {
        variable = isVariable;
    }

    public Long getId() {
        return id;
    }

    public void setRemoveBoolean(Object exclude) {
        removeBoolean = exclude == null ? null : Boolean.valueOf(exclude.toString());
    }

    public void setProp(Object isProp) {
        prop = Boolean.TRUE.equals(isProp);
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    /** The member's name and range, as the project's own code shows a member condition ("Revenue.ONLY"). */
    @Override
    public String toString() {
        kd.epm.eb.common.enums.RangeEnum rangeEnum = kd.epm.eb.common.enums.RangeEnum.getRangeByVal(range);
        return rangeEnum == null ? name : name + "." + rangeEnum.getName();
    }
}
