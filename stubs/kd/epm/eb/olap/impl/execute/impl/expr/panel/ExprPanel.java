// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

public class ExprPanel {

    public Object getType() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public String getShowString() {
        return null;
    }

    public String getValue() {
        return null;
    }

    public boolean isCanClick() {
        return false;
    }
}
