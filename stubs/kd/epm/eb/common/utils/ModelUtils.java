// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import kd.epm.eb.common.model.BizModel;

public class ModelUtils {

    public static void updateDataSourceState() {
    }

    public static BizModel getBizModel(Long modelId) {
        return null;
    }

    public static String getDetailedPeriod(Object modelid) {
        return null;
    }

    public static <T> T getModel(Object set) {
        return null;
    }
}
