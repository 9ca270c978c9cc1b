// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache;

import java.util.Set;

public class DimMembPermVerHelper {

    public static void updateVer4DimShortNums(Set toDelShortNumStrs, Long modelId, boolean flag) {
    }

    public static void updateVer4refViewChanged(Object bizModelId, Set changedDimId, Long modelId) {
    }

    public static void updateVer4BatDimension(Object dimensionIds, Object id, boolean flag) {
    }

    public static void updateVer4MembChanged(Long viewId, Long modelId, Long dimensionId, String source) {
    }
}
