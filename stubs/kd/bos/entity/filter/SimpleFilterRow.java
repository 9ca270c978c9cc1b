// Stand-in, not the real class: only what this project calls; a row of a filter: its field, compare type (here the operator
// of a QFilter, e.g. ">=") and values.
package kd.bos.entity.filter;

import java.util.ArrayList;

public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private java.util.List<FilterValue> value = new ArrayList<>();

    public SimpleFilterRow() {
    }

    /**
     * This constructor keeps none of its arguments here: the field and compare type stay null, and
     * the values stay empty.
     */
    public SimpleFilterRow(Object beforeMark, String compareTypeId, String field, Object afterMark, String logic, ArrayList values) {
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldKey) {
        fieldName = fieldKey;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public java.util.List<FilterValue> getValue() {
        return value;
    }

    public void setValue(java.util.List<FilterValue> value) {
        this.value = value;
    }
}
