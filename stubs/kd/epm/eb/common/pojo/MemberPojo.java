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

    public MemberPojo setMemberIdLong(Long longValue) {
        this.memberIdLong = longValue;
        return this;
    }

    public String getLongMemberNumberString() {
        return longMemberNumberString;
    }

    public MemberPojo setMemberNumberString(String memberStr) {
        this.memberNumberString = memberStr;
        return this;
    }

    public MemberPojo setViewIdString(String object) {
        this.viewIdString = object;
        return this;
    }

    public MemberPojo setVariableBoolean(Boolean object) {
        this.variableBoolean = object;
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

    public MemberPojo setDimensionPojo(DimensionPojo p0) {
        this.dimensionPojo = p0;
        return this;
    }

    public DimensionPojo getDimensionPojo() {
        return dimensionPojo;
    }

    public MemberPojo setLongMemberNumberString(String p0) {
        this.longMemberNumberString = p0;
        return this;
    }

    public MemberPojo setPropBoolean(Boolean p0) {
        this.propBoolean = p0;
        return this;
    }

    public MemberPojo setRangeString(String p0) {
        this.rangeString = p0;
        return this;
    }

    public MemberPojo setRemoveBoolean(Boolean p0) {
        this.removeBoolean = p0;
        return this;
    }
}
