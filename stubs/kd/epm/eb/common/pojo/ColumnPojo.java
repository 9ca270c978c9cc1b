// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class ColumnPojo {

    private String numberString;
    private String columnString;

    public String getNumberString() {
        return numberString;
    }

    public String getColumnString() {
        return columnString;
    }

    public ColumnPojo setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public ColumnPojo setColumnString(String columnString) {
        this.columnString = columnString;
        return this;
    }
}
