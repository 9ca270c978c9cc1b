// Stand-in, not the real class: only what this project calls; a value of a filter row.
package kd.bos.entity.filter;

public class FilterValue {

    private String value;

    public FilterValue() {
    }

    public void setValue(String val) {
        value = val;
    }

    public String getValue() {
        return value;
    }
}
