package kd.epm.eb.formplugin.dimension.utils;

import java.util.Set;

public class CheckApplyUtils {

    private static final CheckApplyUtils INSTANCE = new CheckApplyUtils();

    public static CheckApplyUtils get() {
        return INSTANCE;
    }


    public boolean checkApplyTemplate(Long modelId, Long dimensionId, Set datasetIds, Object[] destIdsAry) {
        return false;
    }
}
