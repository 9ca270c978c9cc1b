// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum BgBillTreeTypeEnum {
    APPLICATION, BILL, CLOUD, ROOT, ALL;

    public String getNumber() {
        return null;
    }
}
