// Stand-in, not the real class: only what this project calls, with plain defaults; unCompressData gives the event text as sent.
package kd.epm.eb.business.analysiscanvas;

import java.util.Map;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class AnalysisCanvasUtils {

    public static String unCompressData(Object eventArgs) {
        return eventArgs == null ? null : eventArgs.toString(); // the front end's text; the runner sends it uncompressed
    }

    public static RuleDto getCellRule(Object modelId, Object datasetId, Map viewMap, Object memberInfo) {
        return null;
    }

    public static void checkPermRead(Object modelId, Object datasetId, Object memInfo, Map viewMap) {
    }
}
