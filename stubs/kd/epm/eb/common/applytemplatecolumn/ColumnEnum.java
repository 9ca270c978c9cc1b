// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

public enum ColumnEnum {
    Cal, NumberC, DimensionData, Measure, Dimension, RelationDimension, RowDimension, FixedValue, Text, Date, Enum, RelationValue;

    public static Object Others;

    public static Object CheckBox;

    public String getName() {
        return null;
    }

    public int getValue() {
        return 0;
    }

    public static ColumnEnum getByValue(int value) {
        return null;
    }

    public static class RelationDimension {
    }

    public static class Dimension {
    }

    public static class RowDimension {
    }

    public static class DimensionData {
    }

    public static class Cal {
    }

    public static class FixedValue {
    }
}
