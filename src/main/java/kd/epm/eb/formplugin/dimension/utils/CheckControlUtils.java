package kd.epm.eb.formplugin.dimension.utils;

import java.util.Set;

public class CheckControlUtils {

    private static final CheckControlUtils INSTANCE = new CheckControlUtils();

    public static CheckControlUtils get() {
        return INSTANCE;
    }


    public boolean checkControlMapping(Long modelId, Set busModelIds, Object[] destIdsAry) {
        return false;
    }

    public boolean checkControlRecord(Long modelId, Set busModelIds, Object[] destIdsAry) {
        return false;
    }
}
