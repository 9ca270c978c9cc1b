// Stand-in, not the real class: only what this project calls; a member of a reject configuration (its dimension, number,
// name and range), as its JSON keeps it.
package kd.epm.eb.business.rejectbill.entity;

public class RejectMember {

    private String dimNumber;

    private Object memberNumber;

    private Object memberName;

    private Object memberRange;

    public RejectMember() {
    }

    public RejectMember(String dimNumber, String number, String name, int range) {
        this(dimNumber, number, name, Integer.valueOf(range));
    }

    public RejectMember(String dimNumber, Object number, Object name, Integer value) {
        this.dimNumber = dimNumber;
        this.memberNumber = number;
        this.memberName = name;
        this.memberRange = value;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Object getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(Object memberNumber) {
        this.memberNumber = memberNumber;
    }

    public Object getMemberName() {
        return memberName;
    }

    public void setMemberName(Object memberName) {
        this.memberName = memberName;
    }

    public Object getMemberRange() {
        return memberRange;
    }

    public void setMemberRange(Object memberRange) {
        this.memberRange = memberRange;
    }
}
