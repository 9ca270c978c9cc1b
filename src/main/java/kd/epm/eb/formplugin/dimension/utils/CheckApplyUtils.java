package kd.epm.eb.formplugin.dimension.utils;

import java.util.Set;

public class CheckApplyUtils {

    public static CheckApplyUtils get() {
        return null;
    }

    public boolean checkApplyTemplate(Long modelId, Long dimensionId, Set datasetIds, Object[] destIdsAry) {
        return false;
    }
}
