// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.constant;

import java.util.List;

public class TempUserPermConstant {

    public static List<String> HIDE_COLS;
}
