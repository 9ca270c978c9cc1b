// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.util;

import java.util.List;

public class CollectionUtils {

    public static boolean isNotEmpty(List items) {
        return false;
    }

    public static boolean isEmpty(Object selectedRows) {
        return false;
    }
}
