// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.util;

public class ShrekDataUtils {

    public static void syncData(Long modelId, String dimensionNumber, Long datasetId, Long viewId) {
    }
}
