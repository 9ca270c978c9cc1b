// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

public class SelectionPojo {

    public Integer getClientHeightInteger() {
        return null;
    }

    public Integer getActualTopInteger() {
        return null;
    }

    public Integer getActualLeftInteger() {
        return null;
    }
}
