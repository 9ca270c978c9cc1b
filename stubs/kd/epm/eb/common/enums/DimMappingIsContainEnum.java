// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum DimMappingIsContainEnum {
    PARALLEL_STRUCTURE, UPPER_AND_LOWER_STRUCTURE;

    public String getName() {
        return null;
    }

    public String getIndex() {
        return null;
    }
}
