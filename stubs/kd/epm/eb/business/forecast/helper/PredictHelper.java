// Stand-in, not the real class: only what this project calls, with plain defaults (getViewMap reads a target's view JSON).
package kd.epm.eb.business.forecast.helper;

import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.time.Year;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.tuple.Pair;

public class PredictHelper {

    public static Map<String, Pair<Boolean, String>> getUnitSetting(JSONObject unitSettingJson) {
        return null;
    }

    public static String getMetricUnit(Object metricNumber, Map dataUnitMap) {
        return null;
    }

    public static Map<String, Long> getViewMap(Object dimView) { // a target's dimension views, its JSON {dimension number: view id}
        Map<String, Long> views = new java.util.HashMap<>();
        if (dimView != null && !String.valueOf(dimView).isEmpty()) {
            JSONObject.parseObject(String.valueOf(dimView)).forEach((k, v) -> views.put(k, v == null ? null : Long.valueOf(String.valueOf(v))));
        }
        return views;
    }

    public static Map<String, String> json2Map(Object number) {
        return null;
    }

    public static Map<String, String> getDataUnitMap(Map unitSetting, Object dataUnit) {
        return null;
    }

    public static long calcDimHashId(List dimensionList, Object v) {
        return 0L;
    }

    public static Object getDataUnitStr(Object dataUnit) {
        return null;
    }

    public static List<Year> getYearList(String bpNumStart, String bpNumEnd) {
        return null;
    }

    public static BigDecimal getDataUnit(String unitStr) {
        return null;
    }
}
