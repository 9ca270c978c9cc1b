// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.report;

public class FilterItemInfo {

    public String getCompareType() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public Object getPropName() {
        return null;
    }
}
