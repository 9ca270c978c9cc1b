// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.permission.cache.util;

import java.util.List;
import java.util.Map;
import kd.bos.algo.DataSet;

public class PermCommonUtil {

    public static Map<String, String> getAllEntNumAndNameMap() {
        return null;
    }

    public static void ifCtrlAndMatchDim(String dimension, Map ifControlMap) {
    }

    public static Map<String, String> getEntityNumsByFormNums(List formNums) {
        return null;
    }

    public static void closeDataSet(DataSet[] dataSets) {
    }
}
