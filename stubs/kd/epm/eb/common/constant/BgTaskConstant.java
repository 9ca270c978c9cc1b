// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.constant;

import java.util.List;

public class BgTaskConstant {

    public static BgTaskConstant getInstance() {
        return null;
    }

    public List<String> getF7Keys() {
        return null;
    }

    public Object getFilterKeys() {
        return null;
    }
}
