// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.filter;

import java.util.List;

public class ControlFilter {

    public ControlFilter() {
    }

    /**
     * Both arguments are dropped here, so getFieldName and getValue still give null.
     */
    public ControlFilter(String fieldName, List values) {
    }

    public String getCompareType() {
        return null;
    }

    public List<Object> getValue() {
        return null;
    }

    public String getFieldName() {
        return null;
    }

    public void setCompareType(String compareType) {
    }
}
