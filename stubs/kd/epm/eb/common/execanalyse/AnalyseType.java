// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

public enum AnalyseType {
    EXECUTE, MULTI_DIM, ALL;

    public static AnalyseType getEnumByValue(String type) {
        return null;
    }

    public String getValue() {
        return null;
    }

    public Object getDesc() {
        return null;
    }
}
