package kd.epm.eb.formplugin.dimension.utils;

import java.util.Set;

public class CheckOffsetUtils {

    private static final CheckOffsetUtils INSTANCE = new CheckOffsetUtils();

    public static CheckOffsetUtils get() {
        return INSTANCE;
    }


    public boolean checkParent(Long modelId, Long dimensionId, Set _srcNodeIds) {
        return false;
    }
}
