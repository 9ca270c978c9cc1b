// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.report.events;

public class CellStyleRule {

    public CellStyleRule() {
    }

    public void setFieldKey(String string) {
    }

    public void setForeColor(Object object) {
    }

    public void setCondition(String string) {
    }
}
