// Stand-in, not the real class: only what this project calls; getIndex gives the difference-handling codes its callers
// compare with ("3" the specified difference account, "1" use the larger side).
package kd.epm.eb.common.enums;

public enum VarhandleEnum {
    SPECIFYACCOUNT, USEBIG;

    public Object getIndex() {
        return this == SPECIFYACCOUNT ? "3" : "1";
    }
}
