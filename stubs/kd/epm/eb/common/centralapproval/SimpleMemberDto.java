// Stand-in, not the real class: only what this project calls; a member (id, number, name) with its range, keeping what is set.
package kd.epm.eb.common.centralapproval;

import kd.epm.eb.common.enums.RangeEnum;

public class SimpleMemberDto {

    private Object id;
    private String number;
    private String name;
    private RangeEnum range;

    public SimpleMemberDto() {
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public RangeEnum getRange() {
        return range;
    }

    public void setNumber(Object string) {
        number = string == null ? null : String.valueOf(string);
    }

    public void setName(Object string) {
        name = string == null ? null : String.valueOf(string);
    }

    public void setRange(RangeEnum rangeByVal) {
        range = rangeByVal;
    }

    public void setId(Object longValue) {
        id = longValue;
    }
}
