// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.forecast.helper;

import java.util.List;

public class ForecastChartHelper {

    public static List<String> formatTime(Object sampleIndexList, Object periodType) {
        return null;
    }
}
