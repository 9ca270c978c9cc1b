// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.impl.model;

import kd.epm.eb.common.model.Dimension;

public class BgControlScheme {

    public Long getBizModelKey() {
        return null;
    }

    public Object getCondition() {
        return null;
    }

    public Object getFilter() {
        return null;
    }

    public boolean hasMapping(Object bizModel) {
        return false;
    }

    public void loadMapping(Object bizModel) {
    }

    public static Object getUserDefendKey(Dimension dimension) {
        return null;
    }
}
