// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.report;

public class CellStyle {

    public CellStyle() {
    }

    public void setRow(Integer it) {
    }

    public void setRow(int i) {
    }

    public void setFieldKey(Object fieldKey) {
    }

    public void setForeColor(Object color) {
    }

    public void setBackColor(String backColor) {
    }

    public void setStyles() {
    }
}
