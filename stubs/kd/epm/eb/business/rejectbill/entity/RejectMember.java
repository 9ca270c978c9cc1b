// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rejectbill.entity;

public class RejectMember {

    public RejectMember() {
    }

    public RejectMember(String dimNumber, String number, String name, int range) {
    }

    public RejectMember(String dimNumber, Object number, Object name, Integer value) {
    }

    public String getDimNumber() {
        return null;
    }

    public Object getMemberNumber() {
        return null;
    }

    public Object getMemberName() {
        return null;
    }

    public Object getMemberRange() {
        return null;
    }
}
