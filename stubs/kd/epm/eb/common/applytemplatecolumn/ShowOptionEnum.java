// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class ShowOptionEnum {

    public static List<ShowOptionEnum> values() {
        return null;
    }

    public int getValue() {
        return 0;
    }
}
