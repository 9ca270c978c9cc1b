// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.examinev2;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.business.expr.face.IExpress;

public class ExamineUtils {

    public static IExpress parse(String finalFormulaStr) {
        return null;
    }

    public static void tryOnceMockCheck(String number, IExpress express, Long modelId) {
    }

    public static Map<String, Set<String>> parseDimRangeStrToMap(String rangeDimStr, Long modelId, Long bizModelId) {
        return null;
    }
}
