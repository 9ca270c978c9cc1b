// Stand-in, not the real class: only what this project calls, with plain defaults; getValue gives the value below, getName
// the name.
package kd.epm.eb.common.applytemplatecolumn;

public enum ColumnEnum {
    // the values the project's switches on getValue() name (Dimension 1, Measure 2, Text 3, RelationDimension 4,
    // RelationValue 5, Cal 6, NumberC 7, RowDimension 11, DimensionData 12); FixedValue, Date, Enum, Others, CheckBox take 8, 9,
    // 10, 0, 13 (stand-in)
    Cal(6), NumberC(7), DimensionData(12), Measure(2), Dimension(1), RelationDimension(4), RowDimension(11), FixedValue(8), Text(3), Date(9), Enum(10), RelationValue(5),
    Others(0), CheckBox(13);

    private final int value;

    ColumnEnum(int value) {
        this.value = value;
    }

    public String getName() {
        return name();
    }

    public int getValue() {
        return value;
    }

    public static ColumnEnum getByValue(int value) {
        for (ColumnEnum c : values()) {
            if (c.value == value) {
                return c;
            }
        }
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
