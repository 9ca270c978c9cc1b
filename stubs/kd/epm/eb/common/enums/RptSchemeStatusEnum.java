// Stand-in, not the real class: only what this project calls, with plain defaults; the stored status: enable "1", disable "2",
// close "0" (the codes of the scheme list's status combo); the name is the constant's name (no texts here).
package kd.epm.eb.common.enums;

public enum RptSchemeStatusEnum {
    ENABLE, DISABLE, CLOSE;

    public String getNumber() {
        return this == ENABLE ? "1" : this == DISABLE ? "2" : "0";
    }

    public String getName() {
        return name();
    }
}
