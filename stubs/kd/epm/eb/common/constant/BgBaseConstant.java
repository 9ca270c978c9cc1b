// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

public class BgBaseConstant {

    public static DBRoute epm;

    public static Object LINE_SEPARATOR;
}
