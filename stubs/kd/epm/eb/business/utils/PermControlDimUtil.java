// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.utils;

import java.util.List;
import kd.epm.eb.common.cache.impl.Dimension;

public class PermControlDimUtil {

    public static void prePermControlDim(Object toModelID) {
    }

    public static List<Dimension> getPermControlDim(Long modelId) {
        return null;
    }

    public static void savePermControlDim(Long modelId, String string) {
    }
}
