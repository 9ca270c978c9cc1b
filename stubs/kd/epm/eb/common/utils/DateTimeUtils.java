// Stand-in, not the real class: only what this project calls; dates are read from their texts (yyyy-MM-dd[ HH:mm[:ss]],
// yyyy/MM/dd[ HH:mm:ss], or a Date's own text) and shown as yyyy-MM-dd HH:mm:ss; the period maps give the startDate and
// endDate (the first and the last moment) of the day, week, month, quarter or year of now; parse is a plain default.
package kd.epm.eb.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

public class DateTimeUtils {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd",
        "EEE MMM dd HH:mm:ss zzz yyyy"};

    /** The date a text gives, or null. */
    static Date read(Object text) {
        if (text instanceof Date || text == null) {
            return (Date) text;
        }
        for (String pattern : PATTERNS) {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern, java.util.Locale.US);
            format.setLenient(false);
            java.text.ParsePosition at = new java.text.ParsePosition(0);
            Date date = format.parse(text.toString().trim(), at);
            if (date != null && at.getIndex() == text.toString().trim().length()) {
                return date;
            }
        }
        return null;
    }

    private static Date at(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** The first moment of the first day and the last moment of the last day. */
    private static Map<String, Date> period(LocalDate first, LocalDate last) {
        Map<String, Date> period = new java.util.HashMap<>();
        period.put("startDate", at(first.atStartOfDay()));
        period.put("endDate", at(last.atTime(23, 59, 59)));
        return period;
    }

    public static String formatFromStr(Object text) {
        return (String) format(read(text));
    }

    public static Date getDayStartTime(String text) {
        Date day = read(text);
        return day == null ? null : at(day.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay());
    }

    public static Date getDayEndTime(String text) {
        Date day = read(text);
        return day == null ? null : at(day.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atTime(23, 59, 59));
    }

    public static Map getTodayTime() {
        return period(LocalDate.now(), LocalDate.now());
    }

    public static Map getThisWeekTime() {
        LocalDate monday = LocalDate.now().with(java.time.DayOfWeek.MONDAY);
        return period(monday, monday.plusDays(6));
    }

    public static Map getThisMonthTime() {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        return period(first, first.plusMonths(1).minusDays(1));
    }

    public static Map getLastMonthTime() {
        LocalDate first = LocalDate.now().withDayOfMonth(1).minusMonths(1);
        return period(first, first.plusMonths(1).minusDays(1));
    }

    public static Map<String, Date> getLastThreeMonthTime() {
        return period(LocalDate.now().minusMonths(3), LocalDate.now());
    }

    public static Object format(Object date) {
        return date instanceof Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) date) : null;
    }

    public static Object parse(Date bizTime) {
        return null;
    }

    public static Date parseToDate(String cellValue, boolean flag) {
        return read(cellValue);
    }

    public static Date parseToDate(Object time) {
        return read(time);
    }

    public static Map<String, Date> getThisQuarter() {
        LocalDate first = LocalDate.now().withDayOfMonth(1).withMonth((LocalDate.now().getMonthValue() - 1) / 3 * 3 + 1);
        return period(first, first.plusMonths(3).minusDays(1));
    }

    public static Map<String, Date> getThisYear() {
        return period(LocalDate.now().withDayOfYear(1), LocalDate.now().withDayOfYear(1).plusYears(1).minusDays(1));
    }
}
