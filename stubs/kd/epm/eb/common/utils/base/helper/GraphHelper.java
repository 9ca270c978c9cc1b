// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base.helper;

import java.util.Collection;

public class GraphHelper {

    public static GraphHelper init(Collection collection) {
        return null;
    }

    public int getSizeInt() {
        return 0;
    }

    public Integer getIndexInteger(Object entityNumber) {
        return null;
    }
}
