// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class MemberPojo {
    private DimensionPojo dimensionPojo;

    private Boolean variableBoolean;
    private String memberNameString;
    private Boolean propBoolean;
    private String viewIdString;
    private String memberNumberString;
    private String rangeString;
    private String viewNameString;
    private String viewNumberString;
    private Long memberIdLong;
    private String longMemberNumberString;
    private Boolean removeBoolean;

    public MemberPojo() {
    }

    public Boolean getVariableBoolean() {
        return variableBoolean;
    }

    public String getMemberNameString() {
        return memberNameString;
    }

    public Boolean getPropBoolean() {
        return propBoolean;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public String getRangeString() {
        return rangeString;
    }

    public MemberPojo setMemberNameString(String name) {
        this.memberNameString = name;
        return this;
    }

    public MemberPojo setViewNameString(String name) {
        this.viewNameString = name;
        return this;
    }

    public MemberPojo setViewNumberString(String number) {
        this.viewNumberString = number;
        return this;
    }

    public MemberPojo setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
        return this;
    }

    public String getLongMemberNumberString() {
        return longMemberNumberString;
    }

    public MemberPojo setMemberNumberString(String memberStr) {
        this.memberNumberString = memberStr;
        return this;
    }

    public MemberPojo setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
        return this;
    }

    public MemberPojo setVariableBoolean(Boolean variableBoolean) {
        this.variableBoolean = variableBoolean;
        return this;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }
    public String getViewNameString() {
        return viewNameString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public MemberPojo setDimensionPojo(DimensionPojo dimensionPojo) {
        this.dimensionPojo = dimensionPojo;
        return this;
    }

    public DimensionPojo getDimensionPojo() {
        return dimensionPojo;
    }

    public MemberPojo setLongMemberNumberString(String longMemberNumberString) {
        this.longMemberNumberString = longMemberNumberString;
        return this;
    }

    public MemberPojo setPropBoolean(Boolean propBoolean) {
        this.propBoolean = propBoolean;
        return this;
    }

    public MemberPojo setRangeString(String rangeString) {
        this.rangeString = rangeString;
        return this;
    }

    public MemberPojo setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
        return this;
    }
}
