// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.report.events;

public class CellStyleRule {

    public CellStyleRule() {
    }

    public void setFieldKey(String fieldKey) {
    }

    public void setForeColor(Object foreColor) {
    }

    public void setCondition(String condition) {
    }
}
