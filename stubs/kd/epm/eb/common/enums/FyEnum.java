// Stand-in, not the real class: only what this project calls; PRE's index is the code "1" that a model's beginyearofmonth
// combo holds when its fiscal year begins in the previous calendar year (else "0").
package kd.epm.eb.common.enums;

public enum FyEnum {
    PRE("1");

    private final String index;

    FyEnum(String index) {
        this.index = index;
    }

    public Object getIndex() {
        return index;
    }
}
