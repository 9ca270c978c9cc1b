// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.shrek.util;

import java.util.Map;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.epm.eb.common.utils.LogStats;

public class ShrekIdCodeUtils {

    public static void setTraceInfo(ComputingCommandInfo computing, Object object) {
    }

    public static Map<String, String> getDefaultIdCodes(LogStats stats) {
        return null;
    }
}
