// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

public class SelectionPojo {

    public Object getClientHeightInteger() {
        return null;
    }

    public Object getActualTopInteger() {
        return null;
    }

    public Object getActualLeftInteger() {
        return null;
    }
}
