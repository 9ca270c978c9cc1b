// Stand-in, not the real class: calcDeadByWork: the date that many working days (Monday to Friday) after the given one.
package kd.epm.eb.common.utils;

import java.util.Date;

public class WorkdayUtils {

    public static Object calcDeadByWork(Object object, Date date, Object workDays) {
        if (date == null || workDays == null) {
            return null;
        }
        java.time.ZonedDateTime day = date.toInstant().atZone(java.time.ZoneId.systemDefault());
        for (int left = ((Number) workDays).intValue(); left > 0; ) {
            day = day.plusDays(1);
            if (day.getDayOfWeek().getValue() <= 5) {
                left--;
            }
        }
        return Date.from(day.toInstant());
    }
}
