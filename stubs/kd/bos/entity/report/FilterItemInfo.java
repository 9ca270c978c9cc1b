// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its property and value.
package kd.bos.entity.report;

public class FilterItemInfo {

    private String propName;
    private Object value;

    public FilterItemInfo() {
    }

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getCompareType() {
        return null;
    }

    public Object getValue() {
        return value;
    }

    public Object getPropName() {
        return propName;
    }
}
