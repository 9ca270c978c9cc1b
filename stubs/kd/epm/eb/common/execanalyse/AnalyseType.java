// Stand-in, not the real class: only what this project calls; the value is the tree node prefix.
package kd.epm.eb.common.execanalyse;

public enum AnalyseType {
    EXECUTE("execute", "执行分析"), MULTI_DIM("multidim", "多维分析"), ALL("all", "全部");

    private final String value;
    private final String desc;

    AnalyseType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public static AnalyseType getEnumByValue(String type) {
        for (AnalyseType t : values()) {
            if (t.value.equals(type)) {
                return t;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
