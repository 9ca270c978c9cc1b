package kd.epm.eb.formplugin.dimension.utils;

import java.util.Set;

public class CheckOffsetUtils {

    public static CheckOffsetUtils get() {
        return null;
    }

    public boolean checkParent(Long modelId, Long dimensionId, Set _srcNodeIds) {
        return false;
    }
}
