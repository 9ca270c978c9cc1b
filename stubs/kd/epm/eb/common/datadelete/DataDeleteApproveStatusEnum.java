// Stand-in, not the real class: only what this project calls; getNumber is the position, 1 up (stand-in values), getNameByNumber the constant's name of a number.
package kd.epm.eb.common.datadelete;

public enum DataDeleteApproveStatusEnum {
    SUBMIT, APPROVE, REJECT, RESUBMIT;

    public static Object getNameByNumber(String approveStatus) {
        return java.util.Arrays.stream(values()).filter(e -> e.getNumber().equals(approveStatus)).map(Enum::name).findFirst().orElse(null);
    }

    public String getNumber() {
        return String.valueOf(ordinal() + 1);
    }
}
