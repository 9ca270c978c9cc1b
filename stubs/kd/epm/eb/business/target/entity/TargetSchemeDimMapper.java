// Stand-in, not the real class: a source member that the dimension mapping of a target issue does not map (its dimension's
// name, its number and name, why), a JSON bean.
package kd.epm.eb.business.target.entity;

/**
 * Getters return Object over String fields; equality and hash use only dimName and memberNumber,
 * so entries differing only in memberName or desc are equal.
 */
public class TargetSchemeDimMapper {

    private String dimName;
    private String memberNumber;
    private String memberName;
    private String desc;

    public TargetSchemeDimMapper() {
    }

    public TargetSchemeDimMapper(String dimName, String memberNumber, String memberName, String desc) {
        this.dimName = dimName;
        this.memberNumber = memberNumber;
        this.memberName = memberName;
        this.desc = desc;
    }

    public Object getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public Object getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public Object getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public Object getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TargetSchemeDimMapper && java.util.Objects.equals(dimName, ((TargetSchemeDimMapper) o).dimName)
                && java.util.Objects.equals(memberNumber, ((TargetSchemeDimMapper) o).memberNumber);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(dimName, memberNumber);
    }
}
