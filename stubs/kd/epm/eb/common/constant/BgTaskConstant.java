// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; no key lists.
package kd.epm.eb.common.constant;

import java.util.List;

public class BgTaskConstant {

    public static BgTaskConstant getInstance() {
        return new BgTaskConstant();
    }

    public String[] getF7Keys() {
        return new String[0];
    }

    public String[] getFilterKeys() {
        return new String[0];
    }
}
