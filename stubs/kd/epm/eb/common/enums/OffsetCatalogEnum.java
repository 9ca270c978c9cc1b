// Stand-in, not the real class: only what this project calls; number and name are the constant's name.
package kd.epm.eb.common.enums;

public enum OffsetCatalogEnum {
    INTEROFFSET, TRADEOFFSET;

    public String getNumber() {
        return name();
    }

    public String getName() {
        return name();
    }
}
