// Stand-in, not the real class: the node types of the registered-bill tree; a type's number is its name in lower case.
package kd.epm.eb.common.enums;

public enum BgBillTreeTypeEnum {
    APPLICATION, BILL, CLOUD, ROOT, ALL;

    public String getNumber() {
        return name().toLowerCase();
    }
}
