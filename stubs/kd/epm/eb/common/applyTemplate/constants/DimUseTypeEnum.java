// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.constants;

public enum DimUseTypeEnum {
    STATISTICS, BUSINESS_PLAN;

    public static DimUseTypeEnum getUseTypByValue(String usetype) {
        return null;
    }

    public String getPanelKey() {
        return null;
    }

    public String getValue() {
        return null;
    }
}
